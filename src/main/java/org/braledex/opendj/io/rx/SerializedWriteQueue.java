package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.CompletableEmitter;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.Loggers;
import org.braledex.util.Pair;

/**
 * Manage a queue of write requests to an RX Socket that gets serialized - RX Sockets do not allow concurrent
 * write operations on them.
 * <p>
 * Write requests are drained from the queue in batches of at most {@code MAX_PREFETCH} requests, and a new
 * batch is only drained once the previous one has finished.
 * <p>
 * It is also important to note that an error from a write operation will discard the whole batch of drained
 * write requests and call the error function for each of them.
 */
final class SerializedWriteQueue {

    /** Writes the currently drained packets. */
    private final Runnable packetWriter;

    private final Queue<Pair<ByteBuffer, CompletableEmitter>> writeQueue = new ConcurrentLinkedQueue<>();
    static final int MAX_PREFETCH = 32;
    private final ByteBuffer[] drainedPackets = new ByteBuffer[MAX_PREFETCH];
    private final CompletableEmitter[] drainedSubscribers = new CompletableEmitter[MAX_PREFETCH];
    private int drainedCount;

    /** Work-in-progress counter ensuring that only one thread runs the drain loop at a time. */
    private final AtomicInteger wip = new AtomicInteger();
    /** Flags indicating that a write request is in progress - never replied yet. */
    @GuardedBy("wip")
    private boolean isWriteInProgress;

    private boolean finishedWriteWithOnComplete;
    private boolean finishedWriteWithOnError;

    SerializedWriteQueue(final Runnable packetWriter) {
        this.packetWriter = packetWriter;
    }

    void submit(final ByteBuffer packet, final CompletableEmitter subscriber) {
        writeQueue.offer(Pair.of(packet, subscriber));
        drain();
    }

    private void drain() {
        // Only the caller that moves wip from 0 runs the loop. Concurrent or re-entrant callers
        // just bump wip, which forces the running loop to go round again.
        if (wip.getAndIncrement() != 0) {
            return;
        }

        int missed = 1;

        for (;;) {
            // Drain the incoming queue only if there is no write in progress
            if (!isWriteInProgress) {
                drainedCount = 0;
                while (drainedCount < MAX_PREFETCH) {
                    final Pair<ByteBuffer, CompletableEmitter> next = writeQueue.poll();
                    if (next == null) {
                        break;
                    }
                    drainedPackets[drainedCount] = next.getFirst();
                    drainedSubscribers[drainedCount] = next.getSecond();
                    drainedCount++;
                }

                if (drainedCount > 0) {
                    // These flags exist only to detect and log duplicate or unexpected completions
                    // of this batch.
                    finishedWriteWithOnComplete = false;
                    finishedWriteWithOnError = false;
                    isWriteInProgress = true;
                    // packetWriter may complete synchronously and reach finishWrite, and then
                    // drain, from inside this loop. The wip counter turns that nested call into
                    // another iteration here.
                    packetWriter.run();
                }
            }

            // Subtract the requests already accounted for. For example, if wip went from 1 to 2
            // during the pass, this leaves 1 and the loop runs once more.
            missed = wip.addAndGet(-missed);
            if (missed == 0) {
                break;
            }
        }
    }

    ByteBuffer[] getDrainedPackets() {
        return drainedPackets;
    }

    int getDrainedCount() {
        return drainedCount;
    }

    void onComplete() {
        logSpuriousCompletions("onComplete()");
        finishedWriteWithOnComplete = true;
        for (int i = 0; i < drainedCount; i++) {
            onComplete(i);
        }
        finishWrite();
    }

    private void logSpuriousCompletions(final String method) {
        // A completion is unexpected if there is no batch, if the batch already finished, or if no
        // write is in flight.
        if (drainedCount == 0 || finishedWriteWithOnError || finishedWriteWithOnComplete || !isWriteInProgress) {
            logState(method);
        }
    }

    private void logState(final String method) {
        Loggers.PROTOCOL_LDAP.error(
                LocalizableMessage.raw("Unexpected invocation of %s: drainedCount=%s, finishedWriteWithOnError=%s, "
                        + "finishedWriteWithOnComplete=%s, isWriteInProgress=%s, stack=%s",
                        method, drainedCount, finishedWriteWithOnError, finishedWriteWithOnComplete,
                        isWriteInProgress, new RuntimeException()));
    }

    void onComplete(final int i) {
        final CompletableEmitter subscriber = drainedSubscribers[i];
        if (subscriber == null) {
            logState("onComplete(" + i + ")");
        } else {
            subscriber.onComplete();
            // Clearing the slot marks the subscriber as notified, so a second notification is
            // logged rather than delivered.
            drainedSubscribers[i] = null;
            drainedPackets[i] = null;
        }
    }

    void tryOnError(final Throwable t) {
        logSpuriousCompletions("tryOnError(Throwable)");
        finishedWriteWithOnError = true;
        for (int i = 0; i < drainedCount; i++) {
            tryOnError(i, t);
        }
        finishWrite();
    }

    void tryOnError(final int i, final Throwable t) {
        final CompletableEmitter subscriber = drainedSubscribers[i];
        if (subscriber == null) {
            logState("tryOnError(" + i + ", Throwable)");
        } else if (subscriber.tryOnError(t)) {
            drainedSubscribers[i] = null;
            drainedPackets[i] = null;
        }
    }

    void finishWrite() {
        // The flag must be cleared before draining; otherwise the next batch would not be taken.
        isWriteInProgress = false;
        drain();
    }
}
