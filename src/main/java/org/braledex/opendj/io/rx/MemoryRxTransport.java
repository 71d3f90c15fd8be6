/*
 * Carries messages between in-process sockets with no network I/O, using pipes that hand each
 * message object across directly. Listening registers a server socket in a shared map keyed by
 * host and port. Connecting looks up that entry, builds two one-way pipes and wires them crosswise
 * into a client socket and a server socket, then queues the server socket on the listener's accept
 * pipe. Reads subscribe to a socket's inbound pipe and writes push to its outbound pipe, so one
 * side's writes become the other side's reads. Client ports, and server ports when 0 is requested,
 * come from one shared counter.
 */
package org.braledex.opendj.io.rx;

import com.braledex.opendj.util.Host;
import com.braledex.opendj.util.HostPort;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.util.Options;

final class MemoryRxTransport<M> implements RxTransport<M, RxSocket<M>> {

    /**
     * Listen registers under Host.valueOf of the resolved address plus port, while connect looks
     * up HostPort built from the host string, so a connect finds a listener only when these two
     * HostPort values are equal.
     */
    private final Map<HostPort, MemoryRxServerSocket> serverSockets = new ConcurrentHashMap<>();
    /**
     * Counter shared by client sockets and by listeners asked for port 0.
     */
    private final AtomicInteger nextClientPort = new AtomicInteger(1);

    @Override
    public Single<RxSocket<M>> connect(String host, int port, Options options) {
        return Single.fromSupplier(() -> connect0(host, port));
    }

    @SuppressWarnings("unchecked")
    private RxSocket<M> connect0(String host, int port) throws Throwable {
        final MemoryRxServerSocket serverSocket;
        serverSocket = serverSockets.get(new HostPort(host, port));
        if (serverSocket == null) {
            throw new UnknownHostException(host);
        }
        // The server address is left unresolved because it is only reported back as the client's
        // remote address.
        final InetSocketAddress serverAddr = InetSocketAddress.createUnresolved(host, port);
        final InetSocketAddress clientAddr = new InetSocketAddress(InetAddress.getLoopbackAddress(), getNextPort());

        final HalfDuplexPipe<M> client2Server = new HalfDuplexPipe<>();
        final HalfDuplexPipe<M> server2Client = new HalfDuplexPipe<>();
        // The server side reads what the client writes and writes what the client reads, which is
        // why the two pipes are passed in swapped order to the two sockets.
        serverSocket.onNextAccept(
                new MemoryRxSocket<>("server", serverAddr, clientAddr, client2Server, server2Client));
        return new MemoryRxSocket<>("client", clientAddr, serverAddr, server2Client, client2Server);
    }

    private int getNextPort() {
        // Returns the current value and wraps to 1 after the maximum, so when the counter holds
        // MAX_PORT_NUMBER, that value is returned and the next call gets 1; port 0 is never handed
        // out.
        return nextClientPort.getAndUpdate(p -> p < HostPort.MAX_PORT_NUMBER ? p + 1 : 1);
    }

    @Override
    public RxServerSocket<M, RxSocket<M>> listen(InetSocketAddress address, Options options) {
        return new MemoryRxServerSocket(address, options);
    }

    @Override
    public String toString() {
        return "Memory";
    }

    private final class MemoryRxServerSocket implements RxServerSocket<M, RxSocket<M>> {
        private final InetSocketAddress address;
        private final HalfDuplexPipe<RxSocket<M>> accept = new HalfDuplexPipe<>();
        private volatile Options options;

        MemoryRxServerSocket(InetSocketAddress address, Options options) {
            // Port 0 asks for a port from the shared counter, and the chosen port is kept so
            // getSocketAddress reports it.
            this.address = address.getPort() != 0
                           ? address
                           : new InetSocketAddress(address.getHostString(), getNextPort());
            this.options = options;
            // Registration happens during construction, and a later listener under the same
            // HostPort replaces this one in the map.
            MemoryRxTransport.this.serverSockets.put(asHostPort(this.address), this);
        }

        private HostPort asHostPort(InetSocketAddress address) {
            return new HostPort(Host.valueOf(address.getAddress()), address.getPort());
        }

        @Override
        public Single<RxSocket<M>> accept() {
            // Each accept subscribes to the pipe, which serves one waiting subscriber at a time
            // and gets the oldest queued socket.
            return Single.create(accept);
        }

        void onNextAccept(RxSocket<M> socket) throws Throwable {
            accept.onNext(socket);
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return address;
        }

        @Override
        public boolean setOptions(Options newOptions) {
            options = Options.copyOf(newOptions);
            return true;
        }

        @Override
        public Options getOptions() {
            return options;
        }

        @Override
        public void close() {
            // Removing the entry first makes new connects fail with UnknownHostException; sockets
            // already queued are still handed out before the error, because the pipe drains its
            // queue before reporting the error.
            MemoryRxTransport.this.serverSockets.remove(asHostPort(address));
            // Notify the pending subscriber that the server has been closed.
            accept.onError(RxSocket.LOCAL_CLOSE, RxSocket.LOCAL_CLOSE);
        }
    }

    private static final class MemoryRxSocket<M> implements RxSocket<M> {
        private final String type;
        private final HalfDuplexPipe<M> inbound;
        private final HalfDuplexPipe<M> outbound;
        private final InetSocketAddress localAddress;
        private final InetSocketAddress remoteAddress;

        private MemoryRxSocket(String type, InetSocketAddress localAddress, InetSocketAddress remoteAddress,
                       HalfDuplexPipe<M> inbound, HalfDuplexPipe<M> outbound) {
            this.type = type;
            this.localAddress = localAddress;
            this.remoteAddress = remoteAddress;
            this.inbound = inbound;
            this.outbound = outbound;
        }

        @Override
        public Single<M> read(Supplier<M> bufferSupplier) {
            // The buffer supplier is ignored: the peer's message object itself is delivered.
            return Single.create(inbound);
        }

        @Override
        public Completable write(M message) {
            // Once the outbound pipe is closed, onNext throws its publisher error, which fails
            // this Completable.
            return Completable.fromAction(() -> outbound.onNext(message));
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return localAddress;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return remoteAddress;
        }

        @Override
        public Completable closeWithReason(Throwable reason) {
            return Completable.fromRunnable(() -> {
                // Local reads fail with the given reason and the peer's writes fail with
                // REMOTE_CLOSE; on the outbound pipe the peer reads REMOTE_CLOSE after any queued
                // messages, and local writes fail with the reason. Whichever side closes a pipe
                // first fixes its errors.
                inbound.onError(reason, REMOTE_CLOSE);
                outbound.onError(REMOTE_CLOSE, reason);
            });
        }

        @Override
        public String toString() {
            return "Memory " + type + " socket";
        }
    }

    /**
     * Only supports 1 subscriber. Poor man's child pipe.
     */
    private static final class HalfDuplexPipe<M> implements SingleOnSubscribe<M> {
        private final Queue<M> queue = new ConcurrentLinkedQueue<>();
        private final AtomicReference<Throwable> subscriberError = new AtomicReference<>();
        private final AtomicReference<Throwable> publisherError = new AtomicReference<>();
        private final AtomicReference<SingleEmitter<M>> singleSubscriber = new AtomicReference<>();
        /**
         * Work-in-progress counter: whoever raises it from 0 runs the drain loop, and any other
         * caller only increments it so that thread loops again.
         */
        private final AtomicInteger wip = new AtomicInteger();

        @Override
        public void subscribe(SingleEmitter<M> subscriber) {
            RxIo.checkAndSetSubscriber(singleSubscriber, subscriber);
            // Draining on subscribe delivers a message or error that arrived before anyone was
            // waiting.
            drain();
        }

        /**
         * Emits the next event to the subscriber.
         * @param value The next event to emit.
         * @throws Throwable if the channel has been closed with an error.
         */
        void onNext(M value) throws Throwable {
            Throwable t = publisherError.get();
            if (t != null) {
                throw t;
            }
            // Fast path when no drain is running: the value goes straight to the waiting
            // subscriber, which is cleared so it receives exactly one value, or is queued if none
            // waits.
            if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
                SingleEmitter<M> r = singleSubscriber.getAndSet(null);
                if (r != null) {
                    r.onSuccess(value);
                } else {
                    queue.offer(value);
                }
                // A nonzero result means another thread called drain meanwhile and its work must
                // be done here.
                if (wip.decrementAndGet() != 0) {
                    drainLoop();
                }
            } else {
                // Slow path
                queue.offer(value);
                drain();
            }
        }

        /**
         * Closes this channel, resuming any subscribers with the given exception.
         *
         * @param subscriberError
         *            The exception to use when resuming subscribers.
         * @param publisherError
         *            The exception to use when resuming publishers.
         */
        void onError(Throwable subscriberError, Throwable publisherError) {
            // Only the first close takes effect; later calls keep the original errors and do
            // nothing.
            if (this.subscriberError.compareAndSet(null, subscriberError)) {
                this.publisherError.set(publisherError);
                drain();
            }
        }

        private void drain() {
            if (wip.getAndIncrement() == 0) {
                drainLoop();
            }
        }

        private void drainLoop() {
            int missed = 1;
            do {
                final SingleEmitter<M> r = singleSubscriber.get();
                if (r != null) {
                    final M packet = queue.poll();
                    if (packet != null) {
                        singleSubscriber.set(null);
                        r.onSuccess(packet);
                    } else {
                        // The error is reported only once the queue is empty, so messages sent
                        // before close are still read first.
                        final Throwable t = subscriberError.get();
                        if (t != null) {
                            singleSubscriber.set(null);
                            r.tryOnError(t);
                        }
                    }
                }
                // Subtracts the requests already handled; for example, with wip at 2 because
                // another drain came in during a pass, this leaves 1 and loops once more, then
                // reaches 0 and exits.
                missed = wip.addAndGet(-missed);
            } while (missed != 0);
        }
    }
}
