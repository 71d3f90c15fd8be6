/*
 * Provides a TCP transport whose sockets use blocking NIO channels: connect and accept both yield
 * SyncTcpRxSocket instances, each with its own read thread, while writes run on whichever thread
 * drains that socket's SerializedWriteQueue. Blocking channels have no native write timeout, so
 * each socket publishes a deadline in nextWriteTimeoutMs and sits in a shared identity set. While
 * that set is non-empty, a TimeoutScheduler polls checkForTimeout every 100 ms and closes sockets
 * whose deadline has passed. Closing keeps the first reason given, writes a close notification
 * unless the reason is a write timeout, then deregisters the socket and releases its channel and
 * read thread.
 */
package org.braledex.opendj.io.rx;

import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.SerialDisposable;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.TimeoutScheduler;
import org.braledex.util.Closeables;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;

/**
 * RxTransport implementation that performs blocking reads and writes.
 */
final class SyncTcpRxTransport implements RxTransport<ByteBuffer, RxSocket<ByteBuffer>>,
        TimeoutScheduler.TimeoutEventListener {
    /** Guards access to activeSockets. */
    private final Object activeSocketsLock = new Object();

    /** Collection of active sockets for which write timeouts are enabled. */
    @GuardedBy("activeSocketsLock")
    private final Set<SyncTcpRxSocket> activeSockets = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Scheduler is used to monitor the write timeouts for NIO sockets which do not support them natively.
     */
    private final TimeoutScheduler scheduler =
            new TimeoutScheduler(StaticUtils.DEFAULT_SCHEDULER.acquire(),
                    Duration.duration(100L, TimeUnit.MILLISECONDS));

    @Override
    public Single<RxSocket<ByteBuffer>> connect(String host, int port, Options options) {
        // The Single is cold: each subscription runs connect0 on the subscribing thread, opening a
        // new channel and blocking that thread during the connect.
        return new Single<RxSocket<ByteBuffer>>() {
            @Override
            protected void subscribeActual(SingleObserver<? super RxSocket<ByteBuffer>> subscriber) {
                connect0(host, port, options, subscriber);
            }
        };
    }

    /**
     * Connect to the remote host. In the event of a connection error, the {@code subscriber} is notified via
     * {@link SingleObserver#onError}. In the event of a successful connection, the subscriber is
     * notified via {@link SingleObserver#onSuccess}.
     *
     * @param host the remote host
     * @param port the remote port
     * @param options the options
     * @param subscriber the subscriber which will be notified when the client is connected or when a problem occurs
     *                   connecting
     */
    private void connect0(String host, int port, Options options, SingleObserver<? super RxSocket<ByteBuffer>> subscriber) {
        // Holds whichever resource currently stands for the attempt, first the raw channel and
        // then the wrapping socket, so a dispose by the subscriber closes the right one.
        final SerialDisposable disposable = new SerialDisposable();

        try {
            final SocketChannel socket = SocketChannel.open();
            disposable.set(Disposable.fromAutoCloseable(socket));

            // Signalled once the channel exists, so a subscriber that disposes during the blocking
            // connect closes the channel and aborts the attempt.
            subscriber.onSubscribe(disposable);

            // Cannot set the timeout on blocking IO.
            // We will monitor write timeouts, so keep the socket in blocking mode.
            configureSocket(socket, options);

            try {
                socket.connect(new InetSocketAddress(host, port));
            } catch (final UnresolvedAddressException e) {
                // UnresolvedAddressException is unchecked; turning it into an IOException subtype
                // routes it through the onError path below.
                throw new UnknownHostException("Host '" + host + "' cannot be resolved");
            }

            String name = options.get(LdapClients.SELECTOR_THREAD_NAME);
            if (name.equals(LdapClients.SELECTOR_THREAD_NAME.getDefaultValue())) {
                name = "SyncRx TCP Client";
            }
            final SyncTcpRxSocket syncTcpRxSocket = new SyncTcpRxSocket(socket, options, name);
            // Using replace rather than set keeps the channel open, since set would dispose it; if
            // the subscriber already disposed, replace disposes the new socket and returns false,
            // so no success is signalled.
            if (disposable.replace(Disposable.fromAutoCloseable(syncTcpRxSocket))) {
                subscriber.onSuccess(syncTcpRxSocket);
            }
        } catch (final IOException e) {
            // Setting null disposes the held resource and closes it; a false result means the
            // subscriber already disposed, so the error is dropped.
            if (disposable.set(null)) {
                subscriber.onError(e);
            }
        }
    }

    /**
     * Set up the {@code socket} for use with synchronous blocking IO in a separate thread.
     *
     * @param socket the socket channel for the incoming connection
     * @param options the options for configuring the socket
     * @throws IOException in case of an I/O error while configuring the socket
     */
    private static void configureSocket(final SocketChannel socket, final Options options) throws IOException {
        // Blocking mode is required because readPacket and the writePackets loop rely on reads and
        // writes that wait rather than return early.
        socket.setOption(StandardSocketOptions.SO_REUSEADDR, options.get(LdapClients.SO_REUSE_ADDRESS))
              .setOption(StandardSocketOptions.TCP_NODELAY, options.get(LdapClients.TCP_NO_DELAY))
              .setOption(StandardSocketOptions.SO_KEEPALIVE, options.get(LdapClients.SO_KEEPALIVE))
              .setOption(StandardSocketOptions.SO_LINGER, options.get(LdapClients.SO_LINGER_IN_SECONDS))
              .configureBlocking(true);
    }

    @Override
    public RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> listen(final InetSocketAddress address,
            final Options options) throws IOException {
        // The server channel is opened and bound right away, so bind failures surface here as
        // IOException.
        return new SyncTcpRxServerSocket(address, options);
    }

    @Override
    public void close() {
        // Only the timeout scheduler is released here; sockets and server sockets are closed
        // through their own methods.
        Closeables.closeSilently(scheduler);
    }

    @Override
    public String toString() {
        return "Sync TCP";
    }

    private void registerSocketForWriteTimeouts(final SyncTcpRxSocket socket) {
        synchronized (activeSocketsLock) {
            // The polling task is scheduled only when the set goes from empty to non-empty, so one
            // task serves all sockets; deregistration removes it again when the set empties, and
            // the shared lock keeps the two transitions from interleaving.
            if (activeSockets.isEmpty()) {
                scheduler.scheduleAtFixedRate(this);
            }
            activeSockets.add(socket);
        }
    }

    private void deregisterSocketForWriteTimeouts(final SyncTcpRxSocket socket) {
        synchronized (activeSocketsLock) {
            activeSockets.remove(socket);

            if (activeSockets.isEmpty()) {
                scheduler.removeScheduledTask(this);
            }
        }
    }

    @Override
    public boolean checkForTimeout(final long currentTime) {
        // Timed-out sockets are collected under the lock and closed afterwards, because closing
        // deregisters the socket, which would modify the set during iteration, and the flush could
        // block while holding the lock.
        final List<SyncTcpRxSocket> socketsWithWriteTimeout = new ArrayList<>();
        synchronized (activeSocketsLock) {
            for (final SyncTcpRxSocket activeSocket : activeSockets) {
                // An idle socket has a deadline of Long.MAX_VALUE and never matches; with a 100 ms
                // timeout, a write started at time 1000 has deadline 1100 and is closed by a check
                // at 1150.
                if (activeSocket.nextWriteTimeoutMs < currentTime) {
                    socketsWithWriteTimeout.add(activeSocket);
                }
            }
        }

        // WRITE_TIMEOUT_ERROR makes flush skip the close notification, so no further blocking
        // write is queued behind the stuck one.
        Flowable.fromIterable(socketsWithWriteTimeout)
                .flatMapCompletable(socket -> socket.closeWithReason(RxIo.WRITE_TIMEOUT_ERROR))
                .subscribe();

        return true;
    }

    @VisibleForTesting
    int getActiveSocketCount() {
        synchronized (activeSocketsLock) {
            return activeSockets.size();
        }
    }

    /**
     * Socket performing blocking reads on a dedicated thread and serialized blocking writes.
     */
    private final class SyncTcpRxSocket implements RxSocket<ByteBuffer> {
        private final SocketChannel socket;
        private final InetSocketAddress localAddress;
        private final InetSocketAddress remoteAddress;
        private final String name;
        private final IntConsumer bytesReadProbe;
        private final IntConsumer bytesWrittenProbe;
        private final long writeTimeoutMs;
        private final int defaultBufferSize;

        /** Dedicated thread performing the blocking reads, separate from the writing thread. */
        private final ExecutorService readThread;
        /**
         * Emitter of the read in progress; it is cleared with getAndSet before signalling, so the
         * subscriber can start the next read from within its callback.
         */
        private final AtomicReference<SingleEmitter<ByteBuffer>> singleReadSubscriber = new AtomicReference<>();
        private final SerializedWriteQueue writeQueue = new SerializedWriteQueue(this::writePackets);

        private final SingleSubject<Throwable> closeReason = SingleSubject.create();
        /**
         * Once a reason arrives, the write queue is flushed, any flush error is ignored and
         * finishClose runs; cache makes this happen once, and every caller of closeWithReason
         * shares the result.
         */
        private final Completable flushWriteQueueAndClose =
                closeReason.flatMapCompletable(this::flush).onErrorComplete().doOnComplete(this::finishClose).cache();

        /**
         * Written by the thread running writePackets and read by the scheduler thread, hence
         * volatile; Long.MAX_VALUE means no write is pending.
         */
        private volatile long nextWriteTimeoutMs = Long.MAX_VALUE;

        /**
         * Creates a new socket from a connected SocketChannel.
         *
         * @param socket the socket channel
         * @param options the options for configuring the socket
         * @param name the base name to use for the socket
         * @throws IOException in case of an I/O error while reading the socket addresses
         */
        private SyncTcpRxSocket(final SocketChannel socket, final Options options, final String name) throws IOException {
            this.socket = socket;
            this.localAddress = (InetSocketAddress) socket.getLocalAddress();
            this.remoteAddress = (InetSocketAddress) socket.getRemoteAddress();
            this.name = name + " [" + HostPort.toString(localAddress) + " -> " + HostPort.toString(remoteAddress) + "]";
            this.defaultBufferSize = options.get(LdapClients.BUFFER_SIZE);
            this.bytesReadProbe = options.get(LdapClients.PROBE_BYTES_READ);
            this.bytesWrittenProbe = options.get(LdapClients.PROBE_BYTES_WRITTEN);

            // Block indefinitely on write operations if the write timeout is zero or unlimited.
            final Duration writeTimeout = options.get(LdapClients.WRITE_TIMEOUT);
            // Zero disables the deadline; other values are raised to the 100 ms polling period, so
            // 30 ms becomes 100 ms and 5 s becomes 5000 ms.
            this.writeTimeoutMs = writeTimeout.isZero() || writeTimeout.isUnlimited()
                                  ? 0
                                  : Math.max(100, writeTimeout.to(TimeUnit.MILLISECONDS));

            this.readThread = Executors.newSingleThreadExecutor(r -> new Thread(r, toString()));

            // Every socket registers, even with timeouts disabled; such sockets keep a deadline of
            // Long.MAX_VALUE and are never selected.
            registerSocketForWriteTimeouts(this);
        }

        @Override
        public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
            return Single.create(new Reader(bufferSupplier));
        }

        private final class Reader implements SingleOnSubscribe<ByteBuffer> {
            private final Supplier<ByteBuffer> bufferSupplier;

            private Reader(final Supplier<ByteBuffer> bufferSupplier) {
                this.bufferSupplier = bufferSupplier;
            }

            @Override
            public void subscribe(final SingleEmitter<ByteBuffer> subscriber) {
                RxIo.checkAndSetSubscriber(singleReadSubscriber, subscriber);

                try {
                    // After finishClose shuts the executor down, submission is rejected and the
                    // read fails with the recorded close reason, which is set before finishClose
                    // runs.
                    readThread.submit(this::readPacket);
                } catch (final RejectedExecutionException e) {
                    singleReadSubscriber.set(null);
                    subscriber.tryOnError(getCloseReason());
                }
            }

            private void readPacket() {
                try {
                    ByteBuffer readBuffer = bufferSupplier.get();
                    if (readBuffer == null) {
                        // A null from the supplier falls back to a direct buffer of the configured
                        // default size.
                        readBuffer = RxIo.allocateDirectByteBuffer(defaultBufferSize);
                    }

                    final int bytesRead = socket.read(readBuffer);
                    if (bytesRead < 0) {
                        // A negative count is end-of-stream; if the socket was already closing,
                        // the earlier reason is kept and reported instead of REMOTE_CLOSE.
                        closeWithReason(REMOTE_CLOSE).subscribe();
                        singleReadSubscriber.getAndSet(null).tryOnError(getCloseReason());
                    } else {
                        bytesReadProbe.accept(bytesRead);
                        singleReadSubscriber.getAndSet(null).onSuccess(readBuffer);
                    }
                } catch (final IOException e) {
                    // Closing the channel during a blocking read also lands here, since the read
                    // then throws an IOException.
                    closeWithReason(REMOTE_CLOSE).subscribe();
                    singleReadSubscriber.getAndSet(null).tryOnError(getCloseReason());
                }
            }
        }

        @Override
        public Completable write(final ByteBuffer packet) {
            return Completable.create(subscriber -> writeQueue.submit(packet, subscriber));
        }

        // Writes all drained packets, blocking until they have been fully written.
        private void writePackets() {
            // Only the first drainedCount entries are valid, so both the gathering write and the
            // remaining-bytes check are bounded by it.
            final int drainedCount = writeQueue.getDrainedCount();
            final ByteBuffer[] packets = writeQueue.getDrainedPackets();

            try {
                // A zero write timeout means no timeout.
                nextWriteTimeoutMs = writeTimeoutMs > 0 ? scheduler.now() + writeTimeoutMs : Long.MAX_VALUE;
                boolean hasRemaining;
                do {
                    // A gathering write may write only part of the data, so the loop repeats until
                    // no drained packet has bytes left.
                    final long bytesWritten = socket.write(packets, 0, drainedCount);
                    bytesWrittenProbe.accept((int) bytesWritten);

                    hasRemaining = false;
                    for (int i = 0; i < drainedCount; i++) {
                        hasRemaining |= packets[i].hasRemaining();
                    }
                } while (hasRemaining);

                // Resetting the deadline stops an idle socket from being timed out after a
                // finished write.
                nextWriteTimeoutMs = Long.MAX_VALUE;
                writeQueue.onComplete();
            } catch (final IOException e) {
                closeWithReason(REMOTE_CLOSE).subscribe();
                // The close runs first, so the queued writes fail with the recorded close reason
                // rather than the raw IOException.
                writeQueue.tryOnError(getCloseReason());
            }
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
        public Completable closeWithReason(final Throwable reason) {
            // Deferred so the reason is recorded only when the returned Completable is subscribed;
            // later reasons are ignored because the subject keeps its first value.
            return Completable.defer(() -> {
                closeReason.onSuccess(reason);
                return flushWriteQueueAndClose;
            });
        }

        private CompletableSource flush(final Throwable t) {
            // After a write timeout the writer is presumed stuck, so writing NOTIFY_CLOSE would
            // only queue behind it; any other reason sends the notification first.
            return (t == RxIo.WRITE_TIMEOUT_ERROR) ? Completable.complete() : write(RxIo.NOTIFY_CLOSE);
        }

        /**
         * Output is shut down before the channel closes so pending and later writes fail, closing
         * the channel unblocks a read in progress, and shutting the executor down makes later
         * reads be rejected.
         */
        private void finishClose() {
            deregisterSocketForWriteTimeouts(this);
            try {
                // Force writes to fail.
                socket.shutdownOutput();
            } catch (final IOException e) { /* Ignore. The socket will be closed anyway. */ }

            Closeables.closeSilently(socket);
            readThread.shutdown();
        }

        private Throwable getCloseReason() {
            // Only reached after a close reason has been recorded, so a null here would break the
            // close ordering.
            return Objects.requireNonNull(closeReason.getValue());
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Blocking server socket supporting a single outstanding accept() call. */
    private final class SyncTcpRxServerSocket implements RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> {
        private final ServerSocketChannel serverSocket;
        private final InetSocketAddress localAddress;
        private final String name;
        private final AtomicBoolean isClosed = new AtomicBoolean();

        private final ExecutorService acceptThread;
        private final AtomicReference<SingleEmitter<RxSocket<ByteBuffer>>> singleAcceptSubscriber =
                new AtomicReference<>();

        /**
         * Volatile because setOptions may run on another thread while the accept thread reads the
         * options for a new connection.
         */
        private volatile Options options;

        private SyncTcpRxServerSocket(final InetSocketAddress address, final Options options) throws IOException {
            this.serverSocket = ServerSocketChannel.open();
            this.options = Options.copyOf(options);

            try {
                serverSocket.configureBlocking(true);
                serverSocket.setOption(StandardSocketOptions.SO_REUSEADDR, options.get(LdapClients.SO_REUSE_ADDRESS));
                serverSocket.bind(address, options.get(LdapServer.CONNECT_MAX_BACKLOG));
                this.localAddress = (InetSocketAddress) serverSocket.getLocalAddress();
            } catch (final IOException e) {
                // The channel is closed if configuring or binding fails, so the port and
                // descriptor are not held by a half-built server socket.
                Closeables.closeSilently(serverSocket);
                throw e;
            }

            String name = options.get(LdapClients.SELECTOR_THREAD_NAME);
            if (name.equals(LdapClients.SELECTOR_THREAD_NAME.getDefaultValue())) {
                name = "SyncRx TCP Server " + HostPort.toString(localAddress);
            }
            this.name = name;

            this.acceptThread = Executors.newSingleThreadExecutor(r -> new Thread(r, toString()));
        }

        @Override
        public Single<RxSocket<ByteBuffer>> accept() {
            return Single.create(this::acceptSocket);
        }

        private void acceptSocket(final SingleEmitter<RxSocket<ByteBuffer>> subscriber) {
            // Records the accept in progress; the accept thread clears it with getAndSet before
            // signalling, so a new accept can start from the callback.
            RxIo.checkAndSetSubscriber(singleAcceptSubscriber, subscriber);

            try {
                acceptThread.submit(this::acceptSocket0);
            } catch (final RejectedExecutionException e) { // Socket closed.
                // Rejection is expected only after close has shut the executor down; otherwise it
                // is reported as an illegal state.
                Reject.rejectStateIfTrue(!isClosed.get(), "Accept thread shutdown, but socket not closed");

                singleAcceptSubscriber.set(null);
                subscriber.tryOnError(RxSocket.LOCAL_CLOSE);
            }
        }

        private void acceptSocket0() {
            final SocketChannel socket;
            try {
                // Blocks until a client connects; close unblocks it with an IOException, reported
                // as LOCAL_CLOSE.
                socket = serverSocket.accept();
            } catch (final IOException e) {
                singleAcceptSubscriber.getAndSet(null).tryOnError(RxSocket.LOCAL_CLOSE);
                return;
            }

            final SingleEmitter<RxSocket<ByteBuffer>> s = singleAcceptSubscriber.getAndSet(null);
            try {
                configureSocket(socket, options);
                // Accepted sockets take the current server options and name, and each gets its own
                // read thread and timeout registration.
                s.onSuccess(new SyncTcpRxSocket(socket, options, name));
            } catch (final IOException e) {
                Closeables.closeSilently(socket); // error occurred when trying to set up the socket
                // The error is passed on unchanged, and the server socket stays usable for later
                // accepts.
                s.tryOnError(e);
            }
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return localAddress;
        }

        @Override
        public boolean setOptions(final Options newOptions) {
            // The stored copy is replaced and only later accepts see it; true is always returned.
            this.options = Options.copyOf(newOptions);
            return true;
        }

        @Override
        public Options getOptions() {
            return Options.copyOf(options);
        }

        @Override
        public void close() {
            // The compare-and-set makes close run once; closing the channel also wakes a pending
            // accept.
            if (isClosed.compareAndSet(false, true)) {
                Closeables.closeSilently(serverSocket);
                acceptThread.shutdown();
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
