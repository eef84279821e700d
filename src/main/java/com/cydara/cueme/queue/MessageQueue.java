package com.cydara.cueme.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A first-in first-out queue with one worker thread that hands each message to the processor in
 * order. Messages may be added from any thread, the worker's own included.
 */
public class MessageQueue implements Runnable {
    /**
     * This sentinel is compared by identity, so no message a caller adds can stop the worker.
     */
    private static final Object STOP = new Object();
    private final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();
    private final MessageProcessor processor;
    private Thread worker;

    public MessageQueue(MessageProcessor processor) {
        this.processor = processor;
    }

    public synchronized void startRunning() {
        // A second call leaves the running worker alone. The worker is never cleared, so this does
        // not start a queue again after it has stopped.
        if (worker == null) {
            worker = new Thread(this, "MessageQueue-" + processor.getClass().getSimpleName());
            // A daemon thread, so a worker blocked on take does not keep the JVM alive.
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void addMessageToQueue(Object message) {
        // The queue is unbounded, so add never blocks. Messages added before startRunning wait.
        messages.add(message);
    }

    /** The worker ends after the messages already queued. */
    public void stopQueue() {
        messages.add(STOP);
    }

    @Override
    public void run() {
        try {
            for (Object message = messages.take(); message != STOP; message = messages.take()) {
                try {
                    // A message that throws is logged and skipped, so the messages after it still
                    // run.
                    processor.processMessage(message);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set. The worker then ends, and messages still queued are
            // not handled.
            Thread.currentThread().interrupt();
        }
    }
}
