/*
 * A unit of work that FIFOQueue's worker thread runs through process().
 */
package com.bribevia.zlogbook.utils;

public interface FIFOQueueItem {

    void process();

}
