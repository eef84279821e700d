package com.cydara.cueme.queue;

/**
 * Handles the messages of a MessageQueue, one at a time, on the queue's thread.
 */
public interface MessageProcessor {
    /**
     * Called on the queue's worker thread. MessageQueue does not use the value returned.
     */
    int processMessage(Object message);
}
