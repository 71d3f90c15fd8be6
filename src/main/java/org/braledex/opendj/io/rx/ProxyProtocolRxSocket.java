/*
 * Wraps a byte socket whose first packet starts with a PROXY protocol header. The acceptor reads
 * that packet, decodes the header, keeps any bytes after it for the first read, and then reports
 * the header's addresses in place of the socket's own. Writes pass straight through to the wrapped
 * socket.
 */
package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxSocket;

/**
 * An Rx socket which supports the PROXY protocol.
 */
final class ProxyProtocolRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {

    static Single<RxSocket<ByteBuffer>> acceptProxyProtocolSocket(RxSocket<ByteBuffer> socket) {
        /*
         * Delegate any failures to the parent handler by mapping errors to failed sockets.
         */
        return socket.read(() -> null)
                     .<RxSocket<ByteBuffer>>map(packet -> {
                         // Consume the first packet!
                         packet.flip();
                         // Flipping puts the freshly read buffer into reading mode; decoding
                         // leaves its position after the header.
                         return new ProxyProtocolRxSocket(socket,
                                 ProxyProtocolHeader.decodeProxyProtocolHeader(packet), packet);
                     })
                     .onErrorResumeNext(error -> Single.just(new FailedRxSocket<>(socket, error)));
    }

    private final ProxyProtocolHeader header;

    // In case the Proxy header is parsed together with the first packet from the socket buffer.
    private final AtomicReference<ByteBuffer> firstReceivedPacket = new AtomicReference<>();

    ProxyProtocolRxSocket(RxSocket<ByteBuffer> socket, ProxyProtocolHeader header, ByteBuffer firstPacket) {
        super(socket);
        this.header = header;
        // compact moves the unread bytes to the front and returns the buffer to filling mode,
        // matching a fresh read; for example, a 100-byte packet with a 40-byte header keeps 60
        // bytes, with position 60.
        this.firstReceivedPacket.set(firstPacket != null && firstPacket.hasRemaining()
                                     ? firstPacket.compact()
                                     : null);
    }

    ProxyProtocolHeader getProxyProtocolHeader() {
        return header;
    }

    @Override
    public Single<ByteBuffer> read(Supplier<ByteBuffer> bufferSupplier) {
        // The leftover bytes are taken atomically and returned only once; every later read goes to
        // the wrapped socket.
        return Maybe.fromSupplier(() -> firstReceivedPacket.getAndSet(null))
                    .switchIfEmpty(socket.read(bufferSupplier));
    }

    @Override
    public Completable write(ByteBuffer message) {
        return socket.write(message);
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        // The header's destination is preferred, and the wrapped socket's local address is used
        // when the header has none.
        return header.getDestinationAddress() != null
               ? header.getDestinationAddress()
               : socket.getLocalAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return header.getSourceAddress() != null
               ? header.getSourceAddress()
               : socket.getRemoteAddress();
    }
}
