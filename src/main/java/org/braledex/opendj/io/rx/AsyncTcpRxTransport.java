/*
 * Provides TCP client connections and listening sockets on NIO2 asynchronous channels. All of them
 * are opened in one AsynchronousChannelGroup chosen at construction: either a shared,
 * reference-counted default group or a private group sized by SELECTOR_THREAD_COUNT. connect opens
 * a new client channel for each subscription and gives the observer an AsyncTcpRxSocket once the
 * connect completes. listen binds an AsyncTcpRxServerSocket, which pairs accepted channels with
 * waiting accept() subscribers. Each socket reads one buffer per subscription, sends writes
 * through a SerializedWriteQueue into gathering channel writes, and closes through one cached
 * sequence that flushes a close notice, shuts down output and closes the channel.
 */
package org.braledex.opendj.io.rx;

import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.braledex.opendj.io.rx.RxIo.allocateDirectByteBuffer;
import static org.braledex.opendj.io.rx.RxIo.checkAndSetSubscriber;
import static org.braledex.opendj.ldap.LdapClients.SELECTOR_THREAD_COUNT;
import static org.braledex.opendj.ldap.LdapClients.SELECTOR_THREAD_NAME;
import static org.braledex.opendj.ldap.LdapClients.SO_REUSE_ADDRESS;
import static org.braledex.util.Closeables.closeSilently;
import static org.braledex.util.Options.copyOf;

import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.ReferenceCountedObject;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.SerialDisposable;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.channels.ShutdownChannelGroupException;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.util.Options;
import org.braledex.util.Threads;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * TCP transport implementation using Java NIO2 that operates with {@link ByteBuffer}s.
 */
final class AsyncTcpRxTransport implements RxTransport<ByteBuffer, RxSocket<ByteBuffer>> {
    /**
     * Used only to build the shared default group; apart from the thread name, its values pass
     * through newThreadPool like any other options.
     */
    private static final Options DEFAULT_THREAD_POOL_OPTIONS =
            Options.defaultOptions().set(SELECTOR_THREAD_NAME, "LDAP SDK Default AsyncRx I/O Thread");
    /**
     * Shared group for transports configured with a non-positive thread count. Each such transport
     * acquires a reference, and the release hook given here shuts the group down with shutdownNow,
     * which also closes every channel still open in it.
     */
    private static final ReferenceCountedObject<AsynchronousChannelGroup> DEFAULT_THREAD_POOL =
            new ReferenceCountedObject<>(
                    () -> newThreadPool(DEFAULT_THREAD_POOL_OPTIONS), AsynchronousChannelGroup::shutdownNow);

    /**
     * Run by close: either releases the default-group reference or shuts down a private group, so
     * a transport never shuts down the shared group directly.
     */
    private final Closeable onClose;

    /**
     * Group that every client and server channel of this transport is opened in; its threads run
     * all the completion handlers below.
     */
    private final AsynchronousChannelGroup threadPool;

    /** Number of open sockets created by this transport, used for tests. */
    private final AtomicInteger activeSocketCount = new AtomicInteger();

    /**
     * Creates a new instance.
     *
     * @param options Options to configure the thread pool using
     * {@link org.braledex.opendj.ldap.LdapClients#SELECTOR_THREAD_COUNT}
     * and {@link org.braledex.opendj.ldap.LdapClients#SELECTOR_THREAD_NAME}.
     */
    AsyncTcpRxTransport(Options options) {
        // Zero or negative means share the default group instead of creating one for each
        // transport.
        int selectorThreadCount = options.get(SELECTOR_THREAD_COUNT);
        if (selectorThreadCount <= 0) {
            ReferenceCountedObject.Reference<AsynchronousChannelGroup> ref = DEFAULT_THREAD_POOL.acquire();
            threadPool = ref.get();
            onClose = ref;
        } else {
            threadPool = newThreadPool(options);
            onClose = threadPool::shutdownNow;
        }
    }

    private static AsynchronousChannelGroup newThreadPool(Options options) {
        String threadName = options.get(SELECTOR_THREAD_NAME) + " (%d)";
        try {
            // Example for the cpu-based fallback: 12 cpus give max(2, 12 / 4 + 1) = 4 threads.
            int selectorThreadCount = options.get(SELECTOR_THREAD_COUNT);
            // The system property org.braledex.opendj.io.selectorThreads wins. Otherwise the
            // count is max(2, cpus / 4 + 1): 2 cpus give 2, 8 give 3, 16 give 5.
            if (selectorThreadCount <= 0) {
                // Use a default thread count if none is configured.
                selectorThreadCount =
                        Integer.getInteger("org.braledex.opendj.io.selectorThreads",
                                Math.max(2, Runtime.getRuntime().availableProcessors() / 4 + 1));
            }
            return AsynchronousChannelGroup.withFixedThreadPool(
                    selectorThreadCount,
                    Threads.newThreadFactory(null, threadName, true));
        } catch (IOException e) {
            // Shouldn't happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Single<RxSocket<ByteBuffer>> connect(String host, int port, Options options) {
        // Nothing happens until subscription, and each subscription opens its own channel and
        // connection.
        return new Single<RxSocket<ByteBuffer>>() {
            @Override
            protected void subscribeActual(SingleObserver<? super RxSocket<ByteBuffer>> subscriber) {
                connect0(host, port, options, subscriber);
            }
        };
    }

    private void connect0(
            String host,
            int port,
            Options options,
            SingleObserver<? super RxSocket<ByteBuffer>> subscriber) {
        // Holds first the raw channel and then the connected socket wrapper, so disposing from the
        // subscriber's side closes whichever is current: it cancels a pending connect or closes a
        // finished one.
        SerialDisposable disposable = new SerialDisposable();
        CompletionHandler<Void, AsynchronousSocketChannel> completionHandler =
                new CompletionHandler<Void, AsynchronousSocketChannel>() {
                    @Override
                    public void completed(Void unused, AsynchronousSocketChannel socket) {
                        try {
                            // If the constructor throws, for instance while reading addresses or
                            // setting options, failed runs and set(null) disposes the raw channel
                            // that is still held.
                            AsyncTcpRxSocket asyncTcpRxSocket = new AsyncTcpRxSocket(socket, options);
                            // replace does not close the raw channel it displaces, because the
                            // wrapper now owns it. If the subscriber has already disposed, it
                            // returns false and disposes the wrapper instead.
                            if (disposable.replace(Disposable.fromAutoCloseable(asyncTcpRxSocket))) {
                                subscriber.onSuccess(asyncTcpRxSocket);
                            }
                            // Else the subscriber has been disposed of, close the socket.
                        } catch (IOException e) {
                            failed(e, null);
                        }
                    }

                    @Override
                    public void failed(Throwable t, AsynchronousSocketChannel socket) {
                        // set(null) disposes whatever is held, which closes the channel. It
                        // returns false once the subscriber has disposed, and in that case the
                        // error is dropped.
                        if (disposable.set(null)) {
                            subscriber.onError(t);
                        }
                    }
                };
        try {
            AsynchronousSocketChannel socket = AsynchronousSocketChannel.open(threadPool);
            // The channel is registered before onSubscribe, so a dispose arriving during or right
            // after onSubscribe closes it.
            disposable.set(Disposable.fromAutoCloseable(socket));
            subscriber.onSubscribe(disposable);
            socket.setOption(StandardSocketOptions.SO_REUSEADDR, options.get(SO_REUSE_ADDRESS));
            try {
                // The channel itself is the attachment that is handed back to completed and
                // failed.
                socket.connect(new InetSocketAddress(host, port),
                        socket,
                        completionHandler);
            } catch (UnresolvedAddressException e) {
                // An unresolved host becomes an UnknownHostException, so the IOException catch
                // below reports it through the same failed path.
                throw new UnknownHostException("Host '" + host + "' cannot be resolved");
            }
        } catch (IOException | ShutdownChannelGroupException e) {
            // Fail immediately.
            completionHandler.failed(e, null);
        }
    }

    @Override
    public RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> listen(
            InetSocketAddress address, Options options) throws IOException {
        // Binding happens now, so bind errors are thrown from here rather than emitted as a
        // reactive error.
        return new AsyncTcpRxServerSocket(address, options);
    }

    @Override
    public void close() {
        // Errors from releasing or shutting down the group are swallowed.
        closeSilently(onClose);
    }

    @Override
    public String toString() {
        return "AsyncRx TCP";
    }

    @VisibleForTesting
    int getActiveSocketCount() {
        // Incremented when a socket wrapper is fully constructed and decremented once in
        // finishClose.
        return activeSocketCount.get();
    }

    /**
     * {@link AsynchronousSocketChannel}-based {@code RxSocket} implementation.
     */
    private final class AsyncTcpRxSocket implements RxSocket<ByteBuffer> {
        private final AsynchronousSocketChannel socket;
        private final InetSocketAddress localAddress;
        private final InetSocketAddress remoteAddress;
        private final String name;
        private final IntConsumer bytesReadProbe;
        private final IntConsumer bytesWrittenProbe;
        /**
         * Bounds each gathering write; a timeout closes the socket with WRITE_TIMEOUT_ERROR.
         */
        private final long writeTimeoutMs;
        /**
         * Size of the direct buffer allocated when a read's supplier returns null.
         */
        private final int defaultBufferSize;

        /**
         * Queue used to initiate the close sequence, consisting of possibly fatal error.
         * Typically used as follows:
         *   queue.onSuccess(closeReason)
         *   flush.andThen(close).subscribe();
         */
        private final SingleSubject<Throwable> closeReason = SingleSubject.create();

        /**
         * Waits on closeReason, so nothing runs until a reason is set. Cached so that only the
         * first subscription runs flush and finishClose, while later subscribers and later
         * closeWithReason calls get the same completion.
         */
        private final Completable flushWriteQueueAndClose =
                closeReason.flatMapCompletable(this::flush)
                        /*
                         * Errors while flushing are swallowed so that the socket is closed silently.
                         */
                        .onErrorComplete()
                        .doOnComplete(this::finishClose)
                        .cache(); // Ensure all subscribes see the same result.

        /**
         * Emitter of the read in progress; completed and failed take it back with getAndSet(null)
         * before emitting.
         */
        private final AtomicReference<SingleEmitter<ByteBuffer>> singleReadSubscriber = new AtomicReference<>();
        /**
         * The queue calls writePackets to start a channel write of the packets it has drained.
         */
        private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);
        private final WriteCompletionHandler writeCompletionHandler = new WriteCompletionHandler();

        private AsyncTcpRxSocket(AsynchronousSocketChannel socket, Options options)
                throws IOException {
            this.socket = socket;
            // Addresses are captured at construction, so they stay readable after the channel is
            // closed.
            localAddress = (InetSocketAddress) socket.getLocalAddress();
            remoteAddress = (InetSocketAddress) socket.getRemoteAddress();
            name = "Async TCP " + HostPort.toString(localAddress) + " -> " +
                    HostPort.toString(remoteAddress);
            defaultBufferSize = options.get(LdapClients.BUFFER_SIZE);
            bytesReadProbe = options.get(LdapClients.PROBE_BYTES_READ);
            bytesWrittenProbe = options.get(LdapClients.PROBE_BYTES_WRITTEN);
            writeTimeoutMs = options.get(LdapClients.WRITE_TIMEOUT).to(MILLISECONDS);

            // These setOption calls can throw IOException. In that case the count below is not
            // incremented, and the caller closes the channel.
            this.socket.setOption(StandardSocketOptions.TCP_NODELAY, options.get(LdapClients.TCP_NO_DELAY));
            this.socket.setOption(StandardSocketOptions.SO_KEEPALIVE, options.get(LdapClients.SO_KEEPALIVE));
            activeSocketCount.incrementAndGet();
        }

        /*
         * Reading.
         */

        @Override
        public Single<ByteBuffer> read(Supplier<ByteBuffer> bufferSupplier) {
            // Each subscription performs one channel read.
            return Single.create(new ReadCompletionHandler(bufferSupplier));
        }

        private final class ReadCompletionHandler
                implements SingleOnSubscribe<ByteBuffer>, CompletionHandler<Integer, ByteBuffer> {
            private final Supplier<ByteBuffer> bufferSupplier;

            private ReadCompletionHandler(Supplier<ByteBuffer> bufferSupplier) {
                this.bufferSupplier = bufferSupplier;
            }

            @Override
            public void subscribe(SingleEmitter<ByteBuffer> subscriber) {
                checkAndSetSubscriber(singleReadSubscriber, subscriber);
                ByteBuffer readBuffer = bufferSupplier.get();
                // A null from the supplier falls back to a direct buffer of defaultBufferSize.
                if (readBuffer == null) {
                    readBuffer = allocateDirectByteBuffer(defaultBufferSize);
                }
                // The buffer also serves as the attachment. It is emitted as the channel left it,
                // with the position after the last byte read, so the consumer must flip it.
                socket.read(readBuffer, readBuffer, this);
            }

            @Override
            public void completed(Integer bytesRead, ByteBuffer readBuffer) {
                SingleEmitter<ByteBuffer> subscriber = singleReadSubscriber.getAndSet(null);
                // A negative count means end of stream. The socket is closed with REMOTE_CLOSE,
                // and the read fails with the first recorded reason, which may be an earlier local
                // close.
                if (bytesRead < 0) {
                    // Remote closed before we read. No further actions required.
                    closeWithReason(REMOTE_CLOSE).subscribe();
                    subscriber.tryOnError(getCloseReason());
                } else {
                    bytesReadProbe.accept(bytesRead);
                    subscriber.onSuccess(readBuffer);
                }
            }

            @Override
            public void failed(Throwable t, ByteBuffer readBuffer) {
                SingleEmitter<ByteBuffer> subscriber = singleReadSubscriber.getAndSet(null);
                // Any read failure is treated as a remote close, and the subscriber gets the first
                // recorded reason.
                closeWithReason(REMOTE_CLOSE).subscribe();
                subscriber.tryOnError(getCloseReason());
            }
        }

        /*
         * Writing.
         */

        @Override
        public Completable write(ByteBuffer packet) {
            // The packet is not written directly: submit queues it with its observer, and the
            // queue decides when writePackets runs.
            return Completable.create(subscriber -> writeQueue.submit(packet, subscriber));
        }

        private void writePackets() {
            try {
                // Gathering write of the drained array starting at index 0; buffers already fully
                // written add nothing on a retry. Synchronous exceptions, such as a closed channel
                // or a shut-down group, take the same route as asynchronous failures.
                socket.write(writeQueue.getDrainedPackets(), 0, writeQueue.getDrainedCount(),
                        writeTimeoutMs, MILLISECONDS, null, writeCompletionHandler);
            } catch (Exception e) {
                // Propagate any other exceptions.
                writeCompletionHandler.failed(e, null);
            }
        }

        private final class WriteCompletionHandler implements CompletionHandler<Long, Void> {

            @Override
            public void completed(Long bytesWritten, Void attachment) {
                // The probe sees the bytes of this single channel write, so a retried batch is
                // reported in several parts.
                bytesWrittenProbe.accept(bytesWritten.intValue());

                // If any buffers have remaining bytes then attempt the write again.
                int drainedCount = writeQueue.getDrainedCount();
                ByteBuffer[] packets = writeQueue.getDrainedPackets();
                // Example: three packets were drained, and the channel took all of the first and
                // half of the second. Packet two still has bytes, so the write is reissued; only
                // when none remain is the queue told that the batch is done.
                for (int i = 0; i < drainedCount; i++) {
                    if (packets[i].hasRemaining()) {
                        writePackets();
                        return;
                    }
                }
                writeQueue.onComplete();
            }

            @Override
            public void failed(Throwable e, Void attachment) {
                Throwable closeReason;
                // A timeout maps to WRITE_TIMEOUT_ERROR so that flush skips the close notice
                // instead of queueing it behind a stalled write.
                if (e instanceof InterruptedByTimeoutException) {
                    closeReason = RxIo.WRITE_TIMEOUT_ERROR;
                } else if (e instanceof ShutdownChannelGroupException) {
                    // The channel group was shut down locally.
                    closeReason = LOCAL_CLOSE;
                } else {
                    closeReason = REMOTE_CLOSE;
                }
                // Starts the close sequence. The subject keeps only the first reason, so
                // getCloseReason below may return one that was set earlier.
                AsyncTcpRxSocket.this.closeWithReason(closeReason).subscribe();

                // closeReason will be propagated by flushWriteQueueAndClose, however we
                // need to feed back to the current write queue as well.
                writeQueue.tryOnError(getCloseReason());
            }
        }

        /*
         * Addressing.
         */

        @Override
        public InetSocketAddress getLocalAddress() {
            return localAddress;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return remoteAddress;
        }

        /*
         * Closing.
         */

        @Override
        public Completable closeWithReason(Throwable reason) {
            // Deferred so the reason is recorded only when the returned Completable is subscribed;
            // the subject ignores any reason after the first.
            return Completable.defer(() -> {
                closeReason.onSuccess(reason);
                return flushWriteQueueAndClose;
            });
        }

        private CompletableSource flush(Throwable t) {
            // After a write timeout the queue cannot drain, so the notice is skipped; otherwise
            // NOTIFY_CLOSE goes through the normal write path.
            return t == RxIo.WRITE_TIMEOUT_ERROR
                    ? Completable.complete() : write(RxIo.NOTIFY_CLOSE);
        }

        private void finishClose() {
            try {
                // Output is shut down before closing so the peer sees end of stream; a failure
                // here does not stop the close.
                socket.shutdownOutput();
            } catch (IOException ignore) {

            }
            closeSilently(socket);
            activeSocketCount.decrementAndGet();
        }

        private Throwable getCloseReason() {
            // Called only after closeWithReason has been subscribed, which sets the subject, so a
            // value is present.
            return requireNonNull(closeReason.getValue());
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Server-side TCP socket that receives connections on an {@link AsynchronousServerSocketChannel} and
     * creates a {@link RxSocket} wrapping each connection.
     */
    private final class AsyncTcpRxServerSocket implements
            RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>>,
            CompletionHandler<AsynchronousSocketChannel, Void> {
        private final AsynchronousServerSocketChannel serverSocket;
        /**
         * Volatile because setOptions may replace it while drain, on a group thread, builds
         * sockets from it; only connections handed out afterwards see the change.
         */
        private volatile Options options;
        private final InetSocketAddress localAddress;
        private final String name;
        private final AtomicReference<SingleEmitter<RxSocket<ByteBuffer>>>
                acceptSubscriber = new AtomicReference<>();
        /**
         * Holds at most one accepted channel waiting for a subscriber. Only one accept is
         * outstanding at a time, because drain issues the next accept only after emptying this
         * slot.
         */
        private final AtomicReference<AsynchronousSocketChannel> acceptedSocket =
                new AtomicReference<>();
        /**
         * Work-in-progress counter that serializes drain: only the caller that raises it from zero
         * runs the loop.
         */
        private final AtomicInteger wip = new AtomicInteger();
        @GuardedBy("wip")
        private boolean isClosed;

        private AsyncTcpRxServerSocket(InetSocketAddress address, Options options)
                throws IOException {
            serverSocket = AsynchronousServerSocketChannel.open(threadPool);
            this.options = copyOf(options);
            try {
                serverSocket.setOption(StandardSocketOptions.SO_REUSEADDR,
                        options.get(LdapClients.SO_REUSE_ADDRESS));
                serverSocket.bind(address, options.get(LdapServer.CONNECT_MAX_BACKLOG));
                localAddress = (InetSocketAddress) serverSocket.getLocalAddress();
            } catch (IOException e) {
                // On an option or bind failure the channel is closed before rethrowing, so a
                // failed listen does not leave it open.
                closeSilently(serverSocket);
                throw e;
            }
            name = "AsyncRx TCP Server " + HostPort.toString(localAddress);
            // The first accept starts at once; the accepted channel waits in acceptedSocket until
            // accept() is subscribed.
            serverSocket.accept(null, this);
        }

        @Override
        public Single<RxSocket<ByteBuffer>> accept() {
            // Each subscription receives one connection.
            return Single.create(this::subscribe);
        }

        private void subscribe(SingleEmitter<RxSocket<ByteBuffer>> subscriber) {
            checkAndSetSubscriber(acceptSubscriber, subscriber);
            drain();
        }

        @Override
        public void completed(AsynchronousSocketChannel socket, Void attachment) {
            // Guards the single slot, because a second completion before drain consumed the first
            // would lose a channel.
            if (acceptedSocket.getAndSet(socket) != null) {
                throw new IllegalStateException("Accepted socket before previous socket was consumed");
            }
            drain();
        }

        /**
         * An accept failure closes the server socket; a waiting subscriber then gets LOCAL_CLOSE,
         * not the failure itself.
         */
        @Override
        public void failed(Throwable t, Void attachment) {
            // TODO: Propagate error.
            close();
        }

        @Override
        public void close() {
            // The actual closing happens in drain, so it is serialized with the hand-off of
            // sockets.
            isClosed = true;
            drain();
        }

        private void drain() {
            // Example: caller A raises wip from 0 to 1 and loops. Caller B arrives meanwhile,
            // raises it to 2 and returns. A's first addAndGet(-1) leaves 1, so A loops again to
            // handle B's change, then reaches 0 and exits.
            if (wip.getAndIncrement() != 0) {
                return;
            }

            int missed = 1;
            do {
                SingleEmitter<RxSocket<ByteBuffer>> subscriber = acceptSubscriber.get();
                AsynchronousSocketChannel socket;
                if (isClosed) {
                    // Closes the listener and any accepted channel that no subscriber took.
                    closeSilently(serverSocket, acceptedSocket.getAndSet(null));
                    if (subscriber != null) {
                        acceptSubscriber.set(null);
                        subscriber.tryOnError(RxSocket.LOCAL_CLOSE);
                    }
                } else if (subscriber != null && (socket = acceptedSocket.getAndSet(null)) != null) {
                    // Clear in preparation for next complete().
                    serverSocket.accept(null, this);
                    acceptSubscriber.set(null);
                    try {
                        // Options are read here, so the latest setOptions value applies to this
                        // connection. A constructor failure closes the channel and fails only this
                        // subscriber.
                        subscriber.onSuccess(new AsyncTcpRxSocket(socket, options));
                    } catch (IOException e) {
                        // This should not happen.
                        closeSilently(socket);
                        subscriber.tryOnError(e);
                    }
                }

                missed = wip.addAndGet(-missed);
            } while (missed != 0);
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return localAddress;
        }

        @Override
        public boolean setOptions(Options newOptions) {
            // Always accepted; it takes effect for connections handed out after this call.
            this.options = copyOf(newOptions);
            return true;
        }

        @Override
        public Options getOptions() {
            return copyOf(options);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
