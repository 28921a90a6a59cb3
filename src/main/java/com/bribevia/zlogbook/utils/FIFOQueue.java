/*
 * Runs submitted items one at a time, in submission order, on a single worker thread that the
 * constructor starts. A semaphore gains one permit per added item, so the worker sleeps while the
 * list is empty.
 */
package com.bribevia.zlogbook.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class FIFOQueue implements Runnable {

    private final List<FIFOQueueItem> queue;
    private final Semaphore lock;

    public FIFOQueue(){
        lock = new Semaphore(0, false);
        queue = Collections.synchronizedList(new ArrayList<>());
        new Thread(this).start();
    }

    public void add(FIFOQueueItem item) {

        queue.add(item);
        lock.release();

    }

    @Override
    public void run() {

        while (true){

            try {

                lock.acquire();

            } catch (InterruptedException e) {

                // An interrupt discards outstanding permits and ends the worker for good, so items
                // still listed are never processed.
                lock.drainPermits();
                return;

            }

            try {

                FIFOQueueItem item = queue.remove(0);

                if(item != null)
                    item.process();

            } catch (IndexOutOfBoundsException ignored) {}

        }

    }

}
