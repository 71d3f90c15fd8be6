package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.io.RxSocket;

/**
 * RX Socket layer that enables SASL wrapping and unwrapping.
 * <p>
 * The buffer sizes are taken from the negotiated SASL properties {@code javax.security.sasl.maxbuffer} and
 * {@code javax.security.sasl.rawsendsize}, capped at {@code SASL_DEFAULT_BUFFER_SIZE}. The cap is also used
 * when a property is missing or is not a valid integer.
 */
public final class SaslRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {
    /**
     * Upper bound for both buffer sizes, and the fallback when a negotiated property cannot be
     * used.
     */
    private static final int SASL_DEFAULT_BUFFER_SIZE = 66560;

    /**
     * Map the {@link SaslClient} or {@link SaslServer} implementations into a single interface.
     */
    private interface Impl {

        byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;

        byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;

        Object getNegotiatedProperty(String propName);

        void close();

        String toString(RxSocket<ByteBuffer> socket);
    }

    private static final class ClientImpl implements Impl {

        private final SaslClient saslClient;

        private ClientImpl(final SaslClient saslClient) {
            this.saslClient = saslClient;
        }

        @Override
        public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
            return saslClient.wrap(outgoing, offset, len);
        }

        @Override
        public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
            return saslClient.unwrap(incoming, offset, len);
        }

        @Override
        public Object getNegotiatedProperty(final String propName) {
            return saslClient.getNegotiatedProperty(propName);
        }

        @Override
        public void close() {
            SaslRxSocket.dispose(saslClient);
        }

        @Override
        public String toString(final RxSocket<ByteBuffer> socket) {
            return "SASL " + saslClient.getMechanismName() + " QOP (client)" + " [" + socket + "]";
        }
    }

    private static final class ServerImpl implements Impl {

        private final SaslServer saslServer;

        private ServerImpl(final SaslServer saslServer) {
            this.saslServer = saslServer;
        }

        @Override
        public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
            return saslServer.wrap(outgoing, offset, len);
        }

        @Override
        public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
            return saslServer.unwrap(incoming, offset, len);
        }

        @Override
        public Object getNegotiatedProperty(final String propName) {
            return saslServer.getNegotiatedProperty(propName);
        }

        @Override
        public void close() {
            SaslRxSocket.dispose(saslServer);
        }

        @Override
        public String toString(final RxSocket<ByteBuffer> socket) {
            return "SASL " + saslServer.getMechanismName() + " QOP (server)" + " [" + socket + "]";
        }
    }

    /**
     * Write subscriber implementation. Write operations must be accomplished sequentially.
     */
    private final class WriteCompletableObserver implements CompletableObserver {

        @Override
        public void onSubscribe(final Disposable d) {
            // Ignore since write operations are controlled through writeQueue
        }

        @Override
        public void onComplete() {
            writePackets();
        }

        @Override
        public void onError(final Throwable t) {
            // A failed socket write fails every subscriber in the current batch.
            writeQueue.tryOnError(t);
        }
    }

    private final Impl impl;
    private final int maxBuffer;
    private final int maxRawSendSize;
    private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
    private final WriteCompletableObserver writeCompletableObserver = new WriteCompletableObserver();

    private ByteBuffer inboundWrapped;
    // Scratch array for wrapping packets that are not backed by an array, allocated on first use
    private byte[] outboundUnwrapped;
    private ByteBuffer outboundWrapped;

    SaslRxSocket(final RxSocket<ByteBuffer> socket, final SaslClient saslClient) {
        this(socket, new ClientImpl(saslClient));
    }

    SaslRxSocket(final RxSocket<ByteBuffer> socket, final SaslServer saslServer) {
        this(socket, new ServerImpl(saslServer));
    }

    private SaslRxSocket(final RxSocket<ByteBuffer> socket, final Impl impl) {
        super(socket);
        this.impl = impl;
        // impl must already be assigned here, because getPropertyAsInt reads the negotiated
        // properties through it.
        this.maxBuffer = getPropertyAsInt(Sasl.MAX_BUFFER);
        this.maxRawSendSize = getPropertyAsInt(Sasl.RAW_SEND_SIZE);
        // Inbound frames are unwrapped straight from the backing array, so this must be a heap
        // buffer. Outbound frames go only to the socket, so a direct buffer is used. The extra 4
        // bytes hold the length prefix of a frame whose body is maxBuffer bytes long.
        this.inboundWrapped = ByteBuffer.allocate(maxBuffer + 4);
        this.outboundWrapped = RxIo.allocateDirectByteBuffer(maxRawSendSize);
    }

    private int getPropertyAsInt(final String propName) {
        // A missing property yields null, and Integer.parseInt(null) throws NumberFormatException,
        // so it falls back to the cap.
        final String value = (String) getNegotiatedProperty(propName);
        try {
            return Math.min(SASL_DEFAULT_BUFFER_SIZE, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return SASL_DEFAULT_BUFFER_SIZE;
        }
    }

    public Object getNegotiatedProperty(final String propName) {
        return impl.getNegotiatedProperty(propName);
    }

    @Override
    public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
        // Between calls, inboundWrapped stays in write mode so the socket can append to it.
        // tryUnwrapPacket flips it to read a frame and compacts it back afterwards.
        return RxIo.singleRead(() -> tryUnwrapPacket(bufferSupplier), socket.read(this::getInboundWrapped),
                packet -> tryRead(bufferSupplier, packet));
    }

    private ByteBuffer getInboundWrapped() {
        return inboundWrapped;
    }

    private Optional<ByteBuffer> tryRead(final Supplier<ByteBuffer> bufferSupplier, final ByteBuffer packet)
            throws SaslException {
        // A read may hand back a different buffer. Any replacement must also be array-backed,
        // because tryUnwrapPacket calls array().
        if (inboundWrapped != packet) {
            // With non-blocking reads, we need to track the returned packet
            // (which may not be the packet we originally provided).
            inboundWrapped = packet;
        }
        return Optional.ofNullable(tryUnwrapPacket(bufferSupplier));
    }

    private ByteBuffer tryUnwrapPacket(final Supplier<ByteBuffer> bufferSupplier) throws SaslException {
        // Always paired with the compact() in the finally block, so the buffer is back in write
        // mode on every exit, including null returns and exceptions.
        inboundWrapped.flip();
        try {
            // A frame is a 4-byte big-endian length followed by that many wrapped bytes.
            if (inboundWrapped.remaining() < 4) {
                // Need more data.
                return null;
            }
            final int length = inboundWrapped.getInt();
            // Checked before waiting for the body, so an oversized frame fails at once instead of
            // stalling.
            if (length > maxBuffer) {
                throw new SaslException("Received a SASL packet specifying a length " + length
                        + " which exceeds the negotiated limit of " + maxBuffer);
            }
            if (inboundWrapped.remaining() < length) {
                // Need more data: step back over the length so that compact() keeps it.
                inboundWrapped.position(inboundWrapped.position() - 4);
                return null;
            }
            final byte[] unwrappedBytes = impl.unwrap(inboundWrapped.array(),
                    inboundWrapped.arrayOffset() + inboundWrapped.position(), length);
            // Skip the consumed frame so that compact() discards it and keeps any following
            // frame's bytes.
            inboundWrapped.position(inboundWrapped.position() + length);
            ByteBuffer inboundUnwrapped = bufferSupplier.get();
            // A null from the supplier means the caller accepts a freshly allocated buffer.
            if (inboundUnwrapped == null) {
                // Optimization: use the SASL allocated array directly
                return ByteBuffer.wrap(unwrappedBytes);
            } else {
                // Cannot avoid copying
                inboundUnwrapped = RxIo.growHeapByteBufferIfNeeded(inboundUnwrapped, unwrappedBytes.length);
                return inboundUnwrapped.put(unwrappedBytes);
            }
        } finally {
            inboundWrapped.compact();
        }
    }

    @Override
    public Completable write(final ByteBuffer packet) {
        // The packet is queued only when the Completable is subscribed, once per subscription.
        return Completable.create(subscriber -> writeQueue.submit(packet, subscriber));
    }

    private void writePackets() {
        try {
            // One SASL frame is written per call. When the socket write completes, this method
            // runs again. It rescans the batch from the start and skips packets with nothing left
            // to send.
            final ByteBuffer[] drainedPackets = writeQueue.getDrainedPackets();
            final int drainedCount = writeQueue.getDrainedCount();
            for (int i = 0; i < drainedCount; i++) {
                final ByteBuffer packet = drainedPackets[i];
                if (packet.hasRemaining()) {
                    // Wrap the next chunk of the first unfinished packet and write the wrapped bytes.
                    final byte[] wrappedBytes = wrap(packet);
                    outboundWrapped.clear();
                    // Clear before growing, since the grow call may return a new buffer. The extra
                    // 4 bytes hold the length prefix.
                    outboundWrapped = RxIo.growDirectByteBufferIfNeeded(outboundWrapped, wrappedBytes.length + 4);
                    outboundWrapped.putInt(wrappedBytes.length).put(wrappedBytes).flip();
                    // Only one socket write is ever outstanding. Its completion or failure is
                    // routed back through writeCompletableObserver.
                    socket.write(outboundWrapped).subscribe(writeCompletableObserver);

                    return;
                }
            }
            // All drained packets have been fully written.
            writeQueue.onComplete();
        } catch (SaslException e) {
            // A wrap failure fails every subscriber in the drained batch, not just the current
            // packet's.
            writeQueue.tryOnError(e);
        }
    }

    private byte[] wrap(final ByteBuffer packet) throws SaslException {
        // Never more than maxRawSendSize, which is why outboundUnwrapped can be sized to
        // maxRawSendSize.
        final int length = Math.min(maxRawSendSize, packet.remaining());
        if (packet.hasArray()) {
            // Optimisation: wrap directly from the packet's backing array and advance the packet's position.
            final int offset = packet.arrayOffset() + packet.position();
            packet.position(packet.position() + length);
            return impl.wrap(packet.array(), offset, length);
        }
        // Unavoidable copy.
        if (outboundUnwrapped == null) {
            outboundUnwrapped = new byte[maxRawSendSize];
        }
        // Advances the packet's position, just as the array branch does explicitly.
        packet.get(outboundUnwrapped, 0, length);
        return impl.wrap(outboundUnwrapped, 0, length);
    }

    public void dispose() {
        impl.close();
    }

    @Override
    public Completable closeWithReason(final Throwable reason) {
        // Deferred so that nothing closes until subscription. Then SASL is disposed before the
        // underlying socket.
        return Completable.defer(() -> {
            impl.close();
            return socket.closeWithReason(reason);
        });
    }

    @Override
    public String toString() {
        return impl.toString(socket);
    }

    /**
     * Disposal failures are only logged at debug level, so closing the socket still proceeds.
     */
    static void dispose(final SaslClient saslClient) {
        try {
            saslClient.dispose();
        } catch (SaslException e) {
            Loggers.PROTOCOL_SASL.debugException(e);
        }
    }

    static void dispose(final SaslServer saslServer) {
        try {
            saslServer.dispose();
        } catch (SaslException e) {
            Loggers.PROTOCOL_SASL.debugException(e);
        }
    }
}
