/*
 * Runnable that, when run, hands an integer code and a payload either to
 * MainActivity.runDeferredCall (kind 0) or to the callback of a TaskRunner (any other kind).
 */
package com.bribevia.zlogbook;

import tasks.TaskRunner;

public final class DeferredCallTask implements Runnable {

    // Selects which target the call is forwarded to.
    public final int kind;
    public final Object target;
    public final int code;
    public final Object payload;

    /**
     * The arguments come in a different order from the fields: code comes first, then kind.
     */
    public DeferredCallTask(int code, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Object payload = this.payload;
                // The cast needs the payload to be an Object array or null; any other type throws
                // ClassCastException when the task runs.
                MainActivity.runDeferredCall(activity, this.code, (Object[]) payload);
                return;
            }
            default: {
                TaskRunner taskRunner = (TaskRunner) this.target;
                Object payload = this.payload;
                // No cast is made here, so the payload, null included, reaches onResult unchanged.
                taskRunner.callback.onResult(this.code, payload);
                return;
            }
        }
    }
}
