/*
 * Layers TLS over a byte-buffer RxSocket using an SSLEngine. The handshake runs at most once and
 * is cached, and every read and write waits for it first. Reads unwrap inbound packets into
 * caller-supplied buffers, starting with any application data that arrived during the handshake.
 * Writes go through a serialized queue that hands over batches, which writePackets wraps into one
 * outbound buffer and sends in a single socket write, and WriteCompletableObserver then settles
 * each queued write. The first failure seen anywhere is stored as the close reason and reported by
 * all later errors.
 */
package org.braledex.opendj.io.rx;

import static io.reactivex.rxjava3.core.Completable.complete;
import static io.reactivex.rxjava3.core.Completable.create;
import static io.reactivex.rxjava3.core.Completable.defer;
import static io.reactivex.rxjava3.core.Completable.error;
import static io.reactivex.rxjava3.core.Completable.fromAction;
import static io.reactivex.rxjava3.core.Completable.fromRunnable;
import static java.nio.ByteBuffer.allocate;
import static java.util.Optional.ofNullable;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
import static org.braledex.opendj.io.RxSocket.REMOTE_CLOSE;
import static org.braledex.opendj.io.rx.RxIo.NOTIFY_CLOSE;
import static org.braledex.opendj.io.rx.RxIo.singleRead;

import com.braledex.opendj.ldap.CoreMessages;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.braledex.opendj.io.RxSocket;

/** RxJava3 facade for SSL/TLS support. */
public final class SslRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {
    /**
     * Empty source for wrap calls during the handshake, where the engine emits handshake records
     * but consumes no application data.
     */
    private static final ByteBuffer HANDSHAKE = allocate(0);

    private final SSLEngine sslEngine;

    /**
     * Holds the first failure only; compareAndSetCloseReason returns the stored value, so later
     * errors report that same cause.
     */
    private final AtomicReference<Throwable> closeReason = new AtomicReference<>();
    /**
     * Cached so the handshake runs once; every read and write subscribes to the same result.
     */
    private final Completable handshakeCompletable;

    /**
     * The queue calls writePackets with each drained batch, and WriteCompletableObserver settles
     * that batch once its socket write ends.
     */
    private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
    private final WriteCompletableObserver writeCompletableObserver = new WriteCompletableObserver();

    /** Read: wrapped inbound buffer. */
    private ByteBuffer inboundWrapped;
    /**
     * Read: application data unwrapped during the handshake. Null after this has been read by the
     * first call to {@link #read(java.util.function.Supplier)}.
     */
    private ByteBuffer inboundUnwrappedAfterHandshake;
    /** Write: wrapped outbound buffer. */
    private ByteBuffer outboundWrapped;

    /**
     * Wrapped buffers are direct and sized to the session packet size; the handshake's unwrapped
     * buffer is heap and sized to the application buffer size.
     */
    SslRxSocket(RxSocket<ByteBuffer> socket, SSLEngine sslEngine) {
        super(socket);

        this.sslEngine = sslEngine;
        final SSLSession session = sslEngine.getSession();
        this.inboundWrapped = RxIo.allocateDirectByteBuffer(session.getPacketBufferSize());
        this.outboundWrapped = RxIo.allocateDirectByteBuffer(session.getPacketBufferSize());
        this.inboundUnwrappedAfterHandshake = allocate(session.getApplicationBufferSize());

        // Steps are deferred so each one re-reads the engine status, and repeatUntil stops once
        // the engine reports NOT_HANDSHAKING. Any failure becomes the recorded close reason before
        // it is re-emitted.
        handshakeCompletable = fromAction(sslEngine::beginHandshake)
                .andThen(defer(this::doSingleHandshake).repeatUntil(this::isHandshakeCompleted))
                .onErrorResumeNext(throwable -> error(compareAndSetCloseReason(throwable)))
                .cache();
    }

    /**
     * Example: if the handshake fails with A and a later close passes B, both calls return A.
     */
    private Throwable compareAndSetCloseReason(Throwable throwable) {
        closeReason.compareAndSet(null, throwable);
        return closeReason.get();
    }

    /**
     * Completed on successful completion of the handshake, or with an error on failure.
     */
    public Completable handshake() {
        return handshakeCompletable;
    }

    private boolean isHandshakeCompleted() {
        return sslEngine.getHandshakeStatus() == NOT_HANDSHAKING;
    }

    /**
     * Runs every pending engine task synchronously on the calling thread until the engine has none
     * left.
     */
    private void runDelegatedTasks() {
        for (Runnable t = sslEngine.getDelegatedTask(); t != null; t = sslEngine.getDelegatedTask()) {
            t.run();
        }
    }

    /** Does a single step of the handshake. */
    private Completable doSingleHandshake() throws SSLException {
        // Each call performs one step and returns a Completable that ends when that step's socket
        // I/O ends; returning complete() without I/O just lets repeatUntil check the status again.
        try {
            switch (sslEngine.getHandshakeStatus()) {
            case NEED_TASK:
                runDelegatedTasks();
                break;
            case NEED_WRAP:
                final SSLEngineResult wrapResult = sslEngine.wrap(HANDSHAKE, outboundWrapped);
                switch (wrapResult.getStatus()) {
                case BUFFER_OVERFLOW:
                    // Need more outbound buffer space. Handshake will be retried after growing it
                    outboundWrapped = growPacketByteBufferIfNeeded(outboundWrapped);
                    break;
                case OK:
                    // Writes only if the wrap produced bytes, then clears the buffer so the next
                    // step starts empty.
                    if (outboundWrapped.position() > 0) {
                        outboundWrapped.flip();
                        return socket.write(outboundWrapped).andThen(fromRunnable(outboundWrapped::clear));
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected SSL handshake wrap result: " + wrapResult);
                }
                break;
            case NEED_UNWRAP:
            case NEED_UNWRAP_AGAIN:
                // inboundWrapped is kept in fill mode with data before its position; flip exposes
                // the data to unwrap, and compact returns it to fill mode.
                inboundWrapped.flip();
                // Application data arriving with the last handshake flight lands in
                // inboundUnwrappedAfterHandshake, which the first read hands out.
                final SSLEngineResult unwrapResult = sslEngine.unwrap(inboundWrapped, inboundUnwrappedAfterHandshake);
                // Do a reading-friendly compact() to reduce subsequent buffer reallocations
                inboundWrapped.compact();
                switch (unwrapResult.getStatus()) {
                case BUFFER_OVERFLOW:
                    // Need more inbound buffer space. Handshake will be retried after growing it
                    inboundUnwrappedAfterHandshake =
                            growApplicationByteBufferIfNeeded(inboundUnwrappedAfterHandshake);
                    break;
                case BUFFER_UNDERFLOW:
                    // Need more inbound wrapped data
                    inboundWrapped = growPacketByteBufferIfNeeded(inboundWrapped);
                    // The socket read may return a different buffer than the one supplied, so the
                    // result replaces inboundWrapped.
                    return socket.read(this::getInboundWrapped)
                            .doOnSuccess(this::setInboundWrapped)
                            .ignoreElement();
                case OK:
                    break;
                default:
                    throw new IllegalStateException(
                            "Unexpected SSL handshake unwrap result:" + unwrapResult);
                }
                break;
            default:
                break;
            }
            return complete();
        } catch (SSLException e) {
            // On engine failure, closes the outbound side and wraps close notifications until the
            // engine reports outbound done, growing the buffer on overflow, then sends them and
            // fails with the original exception.
            sslEngine.closeOutbound();
            while (!sslEngine.isOutboundDone()) {
                final SSLEngineResult wrapResult = sslEngine.wrap(NOTIFY_CLOSE, outboundWrapped);
                if (wrapResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    outboundWrapped = growPacketByteBufferIfNeeded(outboundWrapped);
                }
            }
            return socket.write(outboundWrapped.flip())
                    .andThen(fromRunnable(outboundWrapped::clear))
                    .andThen(error(e));
        }
    }

    private ByteBuffer growPacketByteBufferIfNeeded(ByteBuffer buffer) {
        return RxIo.growDirectByteBufferIfNeeded(buffer, sslEngine.getSession().getPacketBufferSize());
    }

    private ByteBuffer growApplicationByteBufferIfNeeded(ByteBuffer buffer) {
        return RxIo.growHeapByteBufferIfNeeded(buffer, sslEngine.getSession().getApplicationBufferSize());
    }

    /**
     * Supplier handed to the socket read so it fills the current inbound buffer.
     */
    private ByteBuffer getInboundWrapped() {
        return inboundWrapped;
    }

    private void setInboundWrapped(ByteBuffer newInboundWrapped) {
        this.inboundWrapped = newInboundWrapped;
    }

    @Override
    public Single<ByteBuffer> read(Supplier<ByteBuffer> bufferSupplier) {
        // Waits for the handshake, then gives singleRead an attempt on already buffered data, the
        // socket read into inboundWrapped, and tryRead for each packet that arrives.
        return handshake()
                .andThen(singleRead(
                        () -> tryUnwrapPacket(bufferSupplier),
                        socket.read(this::getInboundWrapped),
                        packet -> tryRead(bufferSupplier, packet)))
                .onErrorResumeNext(throwable -> Single.error(compareAndSetCloseReason(throwable)));
    }

    private Optional<ByteBuffer> tryRead(Supplier<ByteBuffer> bufferSupplier, ByteBuffer packet)
            throws SSLException {
        // Stores the received buffer as the inbound buffer before unwrapping from it.
        setInboundWrapped(packet);
        return ofNullable(tryUnwrapPacket(bufferSupplier));
    }

    /**
     * Returns a buffer holding application data, or null when more wrapped input is needed or the
     * inbound side is done.
     */
    private ByteBuffer tryUnwrapPacket(Supplier<ByteBuffer> bufferSupplier) throws SSLException {
        ByteBuffer readBuffer = bufferSupplier.get();
        if (readBuffer == null) {
            // A null supplier result falls back to a fresh heap buffer of the application buffer
            // size.
            readBuffer = allocate(sslEngine.getSession().getApplicationBufferSize());
        }
        if (inboundUnwrappedAfterHandshake != null) {
            // Grows the read buffer to fit the leftover handshake data, copies it in, then nulls
            // the field so the copy happens only once.
            readBuffer = RxIo.growHeapByteBufferIfNeeded(readBuffer, inboundUnwrappedAfterHandshake.position());
            readBuffer.put(inboundUnwrappedAfterHandshake.flip());
            inboundUnwrappedAfterHandshake = null;
        }
        // Unwraps one record per pass until data is produced, input runs short, or the engine's
        // inbound side is done.
        while (!sslEngine.isInboundDone()) {
            inboundWrapped.flip();
            final SSLEngineResult unwrapResult = sslEngine.unwrap(inboundWrapped, readBuffer);
            // Do a reading-friendly compact() to reduce subsequent buffer reallocations
            inboundWrapped.compact();
            rejectRenegotiationAttempts(unwrapResult);
            switch (unwrapResult.getStatus()) {
            case BUFFER_OVERFLOW:
                // Need more inbound buffer space
                readBuffer = RxIo.growHeapByteBufferIfNeeded(readBuffer, readBuffer.capacity() * 2);
                break;
            case BUFFER_UNDERFLOW:
                // Need more inbound packet data
                inboundWrapped = growPacketByteBufferIfNeeded(inboundWrapped);
                // Null tells the caller to read more wrapped bytes from the socket.
                return null;
            case CLOSED:
                // Peer closed: answer with our own close notification unless already sent
                sslEngine.closeInbound();
                if (!sslEngine.isOutboundDone()) {
                    // Fire-and-forget close notification whose errors are dropped.
                    write(NOTIFY_CLOSE).onErrorComplete().subscribe();
                }
                // Data unwrapped before the close is still returned.
                return readBuffer.position() > 0 ? readBuffer : null;
            case OK:
                // An OK result with nothing written means the record carried only protocol data,
                // so the loop continues.
                if (readBuffer.position() > 0) {
                    return readBuffer;
                }
                // Else unwrapped only protocol data, can be ignored
                break;
            }
        }
        // Once inbound is done, leftover wrapped bytes are discarded.
        inboundWrapped.clear();
        return null;
    }

    /**
     * Rejects renegotiation attempts: fails when the engine asks for a new handshake task after
     * the initial handshake.
     */
    private void rejectRenegotiationAttempts(SSLEngineResult engineResult) throws SSLException {
        if (engineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            runDelegatedTasks();
            throw new SSLException("Rejecting renegotiation attempt");
        }
    }

    @Override
    public Completable write(ByteBuffer packet) {
        // Each write waits for the handshake, then hands its packet and observer to the queue,
        // which batches concurrent writes.
        return handshake().andThen(
                create(subscriber -> writeQueue.submit(packet, subscriber)));
    }

    private void writePackets() {
        try {
            // Starts each batch with an empty outbound buffer.
            outboundWrapped.clear();
            final ByteBuffer[] drainedPackets = writeQueue.getDrainedPackets();
            final int drainedCount = writeQueue.getDrainedCount();
            for (int i = 0; i < drainedCount; i++) {
                // A close notification ends the batch: packets before it are wrapped, the outbound
                // side is closed, the notification is wrapped and sent, and packets after it are
                // never wrapped; WriteCompletableObserver fails them afterwards.
                if (drainedPackets[i] == NOTIFY_CLOSE) {
                    if (i > 0) {
                        wrapPackets(drainedPackets, 0, i);
                    }
                    sslEngine.closeOutbound();
                    wrapPackets(drainedPackets, i, 1);
                    socket.write(outboundWrapped.flip()).subscribe(writeCompletableObserver);
                    return;
                }
            }
            wrapPackets(drainedPackets, 0, drainedCount);
            socket.write(outboundWrapped.flip()).subscribe(writeCompletableObserver);
        } catch (SSLException e) {
            writeCompletableObserver.onError(e);
        }
    }

    private void wrapPackets(ByteBuffer[] packets, final int offset, final int length) throws SSLException {
        int remaining = 0;
        final int end = offset + length;
        for (int i = offset; i < end; i++) {
            remaining += packets[i].remaining();
        }
        // Pre-grows the buffer for the total plaintext; example: packets of 100, 200 and 50 bytes
        // give 350.
        outboundWrapped = RxIo.growDirectByteBufferIfNeeded(outboundWrapped, remaining);

        while (true) {
            // Wraps the slice in a loop, because one wrap call may consume only part of the data.
            final SSLEngineResult wrapResult = sslEngine.wrap(packets, offset, length, outboundWrapped);
            rejectRenegotiationAttempts(wrapResult);
            // Tracks unconsumed plaintext; the loop ends when it reaches zero.
            remaining -= wrapResult.bytesConsumed();

            switch (wrapResult.getStatus()) {
            case BUFFER_OVERFLOW:
                // Need more outbound buffer space
                outboundWrapped = growPacketByteBufferIfNeeded(outboundWrapped);
                break;
            case BUFFER_UNDERFLOW:
                // This should not happen on the outbound packets
                throw new IllegalStateException("Unexpected SSL write wrap result: " + wrapResult);
            case CLOSED:
                // A closed engine accepts no more data, so unconsumed bytes fail the write.
                if (remaining > 0) {
                    throw new SSLException(CoreMessages.ERR_SSL_ENGINE_CLOSED.get().toString());
                }
                return;
            case OK:
                break;
            }

            if (remaining <= 0) {
                return;
            }
        }
    }

    /** Returns the {@link SSLSession} object of the underlying SSL engine. */
    public SSLSession getSslSession() {
        return sslEngine.getSession();
    }

    /**
     * Closes the connection, sending the close notification first. Failures to send the close
     * notification are ignored.
     */
    @Override
    public Completable closeWithReason(Throwable reason) {
        // Deferred so the close reason is recorded only when the returned Completable is
        // subscribed; the socket closes after the close notification write, even if that write
        // fails.
        return defer(() -> {
            final Completable closeSocket = socket.closeWithReason(compareAndSetCloseReason(reason));
            return write(NOTIFY_CLOSE).onErrorComplete().andThen(closeSocket);
        });
    }

    @Override
    public String toString() {
        String protocol = sslEngine.getSession().getProtocol();
        // The engine reports protocol NONE before a handshake has completed.
        if (protocol.equals("NONE")) {
            protocol = "TLS handshaking";
        }
        return protocol + (sslEngine.getUseClientMode() ? " (client) [" : " (server) [") + socket + ']';
    }

    private final class WriteCompletableObserver implements CompletableObserver {
        @Override
        public void onSubscribe(Disposable d) {
            // No need to dispose since this will be disposed after completing the single write after
            // which there will be an onComplete or onError
        }

        @Override
        public void onComplete() {
            // Completes each queued write in order; on reaching a close notification, the writes
            // after it fail with the recorded close reason, or REMOTE_CLOSE if none is stored.
            final int drainedCount = writeQueue.getDrainedCount();
            final ByteBuffer[] drainedPackets = writeQueue.getDrainedPackets();
            for (int i = 0; i < drainedCount; i++) {
                final boolean isCloseNotification = drainedPackets[i] == NOTIFY_CLOSE;
                writeQueue.onComplete(i);
                if (isCloseNotification) {
                    final Throwable t = compareAndSetCloseReason(REMOTE_CLOSE);
                    for (int j = i + 1; j < drainedCount; j++) {
                        writeQueue.tryOnError(j, t);
                    }
                    break;
                }
            }
            // Called last so the queue learns the batch is finished only after every observer is
            // settled.
            writeQueue.finishWrite();
        }

        @Override
        public void onError(Throwable t) {
            // A failed socket write or SSL error fails the queued writes with the recorded close
            // reason, which may predate this error.
            writeQueue.tryOnError(compareAndSetCloseReason(t));
        }
    }
}
