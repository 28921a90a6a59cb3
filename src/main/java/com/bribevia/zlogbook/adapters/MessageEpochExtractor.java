/*
 * Reads the message epoch of a MessageData as a primitive long, and any other type throws
 * ClassCastException.
 */
package com.bribevia.zlogbook.adapters;

import com.bribevia.zlogbook.data.MessageData;

import java.util.function.ToLongFunction;

public final class MessageEpochExtractor implements ToLongFunction {
    @Override
    public final long applyAsLong(Object rawData) {
        return ((MessageData)rawData).getMessageEpoch();
    }
}
