/*
 * Defines how an input becomes an Intent and how an Intent plus a result code become an output.
 */
package app.contract;

import android.content.Intent;

import androidx.fragment.app.O_2;

import result.SynchronousResult;

public abstract class ResultContract<I, O> {

    public abstract Intent createIntent(O_2 context, I input);

    /**
     * The base class offers no synchronous result and returns null; subclasses override this to
     * supply one.
     */
    public SynchronousResult getSynchronousResult(O_2 context, I input) {
        return null;
    }

    public abstract O parseResult(Intent intent, int resultCode);
}
