/*
 * Adapts a byte-buffer socket into a socket of decoded LDAP messages, and watches the message
 * stream for bind, StartTLS, unbind and disconnection exchanges so it can add SASL or TLS layers
 * while the connection is open. Reads decode from a growable direct buffer that the wrapped socket
 * fills, one repeated Maybe pass at a time. Writes encode through pooled writers kept per protocol
 * version. Pending StartTLS and SASL requests are held in volatile fields shared by the read and
 * write paths, and reads are suspended on the switchable layers until the matching result has been
 * handled, so a new layer is in place before more bytes are decoded.
 */
package org.braledex.opendj.io.rx;

import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSession;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslServer;

import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.io.Asn1Writer;
import org.braledex.opendj.io.Ldap;
import org.braledex.opendj.io.LdapReader;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.LdapWriter;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.StartTlsExtendedRequest;
import org.braledex.opendj.ldap.messages.StartTlsExtendedResult;
import org.braledex.util.Options;
import org.braledex.util.Supplier;

/**
 * Layers from the wire upward are the given socket, then a switchable slot where StartTLS can
 * install an SSL socket (only when the given socket is not already SSL), then a switchable slot
 * where a SASL security layer can be installed; the inherited socket field points at the outermost
 * slot.
 */
final class LdapRxSocket extends TransformedRxSocket<LdapMessage, ByteBuffer> implements LdapSocket {
    /**
     * Limit passed to clearAndTruncate when a pooled writer is recycled.
     */
    private static final int MAX_BUFFER_SIZE = 16384;
    private final Options options;
    private final SslRxSocket sslSocket;
    private final ProxyProtocolHeader proxyProtocolHeader;
    private final SwitchableRxSocket<ByteBuffer> switchableSslSocketForStartTls;
    private final SwitchableRxSocket<ByteBuffer> switchableSaslSocket;
    /**
     * Receives the close reason; a SingleSubject keeps only the first value, so later calls to
     * closeWithReason do not change the reason.
     */
    private final SingleSubject<Throwable> closeReason = SingleSubject.create();
    private final Completable onClose;
    private final Supplier<LdapMessage, IOException> ldapMessageReader;
    private final LdapReader ldapReader;
    /**
     * Kept in read mode between passes, so position to limit holds bytes not yet decoded; it is
     * flipped right after allocation so that it starts in read mode.
     */
    private ByteBuffer readByteBuffer = RxIo.allocateDirectByteBuffer(4096).flip();
    // LDAP v3 is used until a bind request specifies another version.
    private volatile int ldapVersion = 3;
    /**
     * Holds the StartTLS or SASL bind request whose result has not been handled yet, and null when
     * none is pending; results are matched against these by message ID, and only one of each kind
     * is tracked at a time.
     */
    private volatile LdapMessage pendingStartTlsRequest;
    private volatile LdapMessage pendingSaslBindRequest;
    // Set to true on unbind request or disconnect notification.
    private volatile boolean zombieMode;

    /**
     * When the given socket is already SSL there is nothing for StartTLS to switch, so only the
     * SASL slot is created and the StartTLS slot stays null; the StartTLS paths check for that
     * null.
     */
    LdapRxSocket(final RxSocket<ByteBuffer> socket, final Options options, final boolean isServer) {
        super(socket);
        this.options = options;
        if (socket instanceof SslRxSocket) {
            sslSocket = (SslRxSocket) socket;
            // The proxy header is looked up only one level down, on the socket directly beneath
            // the SSL layer, or on the given socket itself otherwise.
            proxyProtocolHeader = extractProxyProtocolHeaderOrNull(sslSocket.socket);
            switchableSslSocketForStartTls = null;
            switchableSaslSocket = new SwitchableRxSocket<>(socket);
        } else {
            sslSocket = null;
            proxyProtocolHeader = extractProxyProtocolHeaderOrNull(socket);
            switchableSslSocketForStartTls = new SwitchableRxSocket<>(socket);
            switchableSaslSocket = new SwitchableRxSocket<>(switchableSslSocketForStartTls);
        }

        // Replaces the socket set by the super constructor, so reads and writes go through the
        // SASL slot and pick up any layer installed later.
        this.socket = switchableSaslSocket;
        // Closing goes through the outermost slot with the first reason given; cache() makes the
        // close run once and replays its outcome to every subscriber.
        this.onClose = closeReason.<Throwable>flatMapCompletable(switchableSaslSocket::closeWithReason).cache();

        // The decoder pulls bytes through the inner stream class, which reads the readByteBuffer
        // field on each call, so it also sees a buffer that was swapped in after growth.
        this.ldapReader = Ldap.getReader(Asn1.getReader(new ByteBufferInputStream(),
                options.get(LdapClients.MAX_MSG_SIZE_IN_BYTES)), options.get(LdapClients.DECODE_OPTIONS));
        if (isServer) {
            // Server side must read LDAP requests only
            ldapMessageReader = ldapReader::readLdapRequestMessage;
        } else if (Boolean.getBoolean("org.braledex.opendj.ldap.ignoreResponses")) {
            // Responses are to be ignored, so only decode them minimally.
            ldapMessageReader = ldapReader::readMinimalResponseMessage;
        } else {
            // Client side which should only read LDAP response (result).
            ldapMessageReader = ldapReader::readLdapResponseMessage;
        }
    }

    private ProxyProtocolHeader extractProxyProtocolHeaderOrNull(final RxSocket<ByteBuffer> socket) {
        return socket instanceof ProxyProtocolRxSocket ? ((ProxyProtocolRxSocket) socket).getProxyProtocolHeader()
                : null;
    }

    @Override
    public Single<LdapMessage> read(final java.util.function.Supplier<LdapMessage> bufferSupplier) {
        // Completes with the first message produced by read(); taking it cancels the repeat loop.
        return read().firstOrError();
    }

    @Override
    public Flowable<LdapMessage> read() {
        // Each pass first tries to decode from bytes already buffered; only when that yields
        // nothing does it compact the buffer, read from the socket once and try again. repeat()
        // then starts the next pass, so a single socket read that holds several messages yields
        // them one per pass without touching the socket. A pass that ends empty emits nothing and
        // is followed by another pass.
        return Maybe.defer(this::tryReadMessageFromBuffer)
                .switchIfEmpty(Completable.fromRunnable(this::prepareReadFromSocket)
                        .andThen(socket.read(this::getReadByteBuffer))
                        .flatMapMaybe(this::tryReadFromSocket))
                .repeat();
    }

    // Reads the next LDAP message from the buffer, intercepting BIND, START TLS and UNBIND messages.
    private Maybe<LdapMessage> tryReadMessageFromBuffer() throws IOException {
        // After an unbind request has been read or a disconnect notice written, buffered input is
        // thrown away instead of being decoded.
        if (zombieMode) { // ZOMBIE-MODE
            readByteBuffer.position(readByteBuffer.limit()); // Discard any buffered bytes.
            return Maybe.empty(); // Don't continue reading from the socket.
        }

        // While the reader reports no message available, the empty result sends the pass to the
        // socket, and any partial message stays buffered until more bytes arrive.
        if (!ldapReader.hasMessageAvailable()) {
            return Maybe.empty();
        }
        final LdapMessage message = ldapMessageReader.get();
        // Order matters here: bind requests are tested first, and a StartTLS request is
        // intercepted only when none is pending, otherwise it passes through as an ordinary
        // message. Results are intercepted only when their message ID matches the pending request.
        if (isInstanceOfBindRequest(message)) {
            return readBindRequest(message);
        } else if (isStartTlsExtendedRequest(message) && pendingStartTlsRequest == null) {
            return readStartTlsRequest(message);
        } else if (isUnbindRequest(message)) {
            return readUnbindRequest(message);
        } else if (isInstanceOfBindResult(message) && isResponseOf(pendingSaslBindRequest, message)) {
            return readSaslBindResult(message);
        } else if (isStartTlsExtendedResult(message) && isResponseOf(pendingStartTlsRequest, message)) {
            return readStartTlsResult(message);
        }
        return Maybe.just(message);
    }

    // Ensures the buffer is compacted and has reasonable capacity before reading additional bytes.
    private void prepareReadFromSocket() {
        // compact moves the unread bytes to the front and leaves the buffer in write mode for the
        // socket read.
        readByteBuffer.compact();
        // Growth may return a different, larger buffer, which is why the field is reassigned and
        // must not be cached.
        readByteBuffer = RxIo.growDirectByteBufferIfNeeded(readByteBuffer, 4096);
    }

    // The ByteBuffer to read data from the socket. Must not be cached because a new buffer instance may be allocated
    // when growing capacity.
    private ByteBuffer getReadByteBuffer() {
        return readByteBuffer;
    }

    // Switches the buffer from write-mode to read-mode and tries to read an LDAP message.
    // If a message could not be produced, then provide more bytes from the socket.
    private Maybe<LdapMessage> tryReadFromSocket(final ByteBuffer byteBuffer) throws IOException {
        // The socket may have provided a different buffer.
        if (readByteBuffer != byteBuffer) {
            readByteBuffer = byteBuffer;
        }
        // The socket filled the buffer in write mode; flip exposes the old and new bytes together
        // from position 0 to the decoder.
        readByteBuffer.flip();
        return tryReadMessageFromBuffer();
    }

    /**
     * Bind requests are only decoded on the server side, since only that side reads requests.
     */
    private Maybe<LdapMessage> readBindRequest(final LdapMessage ldapBindRequest) {
        final BindRequest bindRequest = (BindRequest) ldapBindRequest.getProtocolOp();
        // Remember the bind version so that subsequent operations are encoded using the correct version.
        ldapVersion = bindRequest.getVersion();
        // Only the first SASL bind is tracked while one is pending. Reads stay suspended until
        // writeSaslBindResult resumes them, so no bytes sent after the bind are decoded before a
        // SASL layer may have been installed.
        if (bindRequest.isSaslBindRequest() && pendingSaslBindRequest == null) {
            pendingSaslBindRequest = ldapBindRequest;
            // Suspend the flow of reads until the outcome of this SaslBind interaction is known.
            switchableSaslSocket.suspendReads();
        }
        return Maybe.just(ldapBindRequest);
    }

    /**
     * The request is recorded as pending even when the socket began as SSL, so its result is still
     * routed to writeStartTlsResult; only the suspension is skipped in that case.
     */
    private Maybe<LdapMessage> readStartTlsRequest(final LdapMessage ldapStartTlsRequest) {
        // Suspend the flow of read events until the outcome of this StartTLS interaction is known.
        pendingStartTlsRequest = ldapStartTlsRequest;
        if (switchableSslSocketForStartTls != null) {
            switchableSslSocketForStartTls.suspendReads();
        }
        return Maybe.just(ldapStartTlsRequest);
    }

    /**
     * Client-side handling of a result that answers the pending SASL bind: a failure ends the
     * exchange, and a success either sends the next stage of the bind or completes it.
     */
    private Maybe<LdapMessage> readSaslBindResult(final LdapMessage ldapBindResult) {
        final BindRequest bindRequest = (BindRequest) pendingSaslBindRequest.getProtocolOp();
        BindResult bindResult = (BindResult) ldapBindResult.getProtocolOp();
        SaslClient saslClient = bindRequest.getSaslClient();
        if (!bindResult.isSuccess()) {
            pendingSaslBindRequest = null;
            SaslRxSocket.dispose(saslClient);
            return Maybe.just(ldapBindResult);
        }

        final ByteString serverSaslCredentials = bindResult.getServerSaslCredentials();
        final BindRequest nextBindRequest;
        try {
            // Missing server credentials are passed on as an empty challenge.
            nextBindRequest = bindRequest.evaluateSaslChallenge(serverSaslCredentials != null
                    ? serverSaslCredentials.toByteArray() : StaticUtils.EMPTY_BYTES);
        } catch (final IOException e) {
            pendingSaslBindRequest = null;
            SaslRxSocket.dispose(saslClient);

            // Override the current bind result.
            bindResult = Responses.newBindResult(ResultCode.CLIENT_SIDE_LOCAL_ERROR)
                    .setDiagnosticMessage(CoreMessages.ERR_SASL_BIND_MULTI_STAGE.get(e.getMessage()))
                    .setCause(e);
            // The replacement result keeps the original message ID so the caller can still match
            // it, and it uses the same type code that isInstanceOfBindResult tests for.
            return Maybe.just(LdapMessage.newLdapMessage(ldapBindResult.getMessageId(),
                    (byte) 97, bindResult));
        }

        // The next stage is written under the result's message ID and the result itself is
        // swallowed, so read() emits nothing for this stage and a write error is dropped. The
        // pending request is left set, and because the new request reuses its message ID the next
        // result still matches isResponseOf.
        if (nextBindRequest != null) {
            return write(LdapMessage.newRequestMessage(ldapBindResult.getMessageId(), nextBindRequest))
                    .onErrorComplete()
                    .toMaybe();
        }
        // Bind complete.
        pendingSaslBindRequest = null;
        // Without a negotiated integrity or privacy QOP, no layer is installed and the SASL client
        // is released.
        if (!bindRequest.hasNegotiatedSaslQop()) {
            SaslRxSocket.dispose(saslClient);
            return Maybe.just(ldapBindResult);
        }

        // Any earlier SASL layer is disposed before the new one is set into the slot.
        final SaslRxSocket oldSaslRxSocket = getSaslRxSocketOrNull();
        if (oldSaslRxSocket != null) {
            // Dispose of any previously installed SASL socket.
            oldSaslRxSocket.dispose();
        }
        // Install the SASL socket.
        switchableSaslSocket.setSocket(RxIo.saslClientSocket(switchableSaslSocket.getSocket(), saslClient));

        return Maybe.just(ldapBindResult);
    }

    /**
     * Client side: on success an SSL client layer is installed in the StartTLS slot, and the
     * result is emitted only after the handshake completes, so the caller sees it once TLS is up.
     * On failure the plain socket stays in place.
     */
    private Maybe<LdapMessage> readStartTlsResult(final LdapMessage ldapStartTlsResult) {
        final ExtendedResult extendedResult = (ExtendedResult) ldapStartTlsResult.getProtocolOp();
        if (extendedResult.isSuccess()) {
            final StartTlsExtendedRequest startTlsRequest = (StartTlsExtendedRequest) pendingStartTlsRequest
                    .getProtocolOp();
            pendingStartTlsRequest = null;
            if (switchableSslSocketForStartTls == null) {
                throw new IllegalStateException("SSL is already enabled on this socket");
            }
            // Install an SSL rxSocket.
            final Options sslOptions = Options.copyOf(options)
                    .set(LdapClients.SSL_OPTIONS, startTlsRequest.getSslOptions());
            final SslRxSocket sslRxSocket = RxIo.sslClientSocket(switchableSslSocketForStartTls.getSocket(), sslOptions);
            switchableSslSocketForStartTls.setSocket(sslRxSocket);
            return sslRxSocket.handshake().andThen(Maybe.just(ldapStartTlsResult));
        } else {
            return Maybe.just(ldapStartTlsResult);
        }
    }

    /**
     * The unbind request itself is still emitted; only the input after it is discarded.
     */
    private Maybe<LdapMessage> readUnbindRequest(final LdapMessage ldapUnbindRequest) {
        zombieMode = true; // ZOMBIE-MODE
        return Maybe.just(ldapUnbindRequest);
    }

    @Override
    public Completable write(final LdapMessage message) {
        // Deferred, so the interception checks and ldapVersion are read at subscription time
        // rather than when write is called.
        return Completable.defer(() -> writeMessage(message));
    }

    private Completable writeMessage(final LdapMessage ldapMessage) {
        // Mirrors the read dispatch for writing: a client records the pending requests it sends,
        // and a server applies layers after sending the matching result. Unlike on the read side,
        // results here are matched by pending state alone, not by message ID.
        if (isInstanceOfBindRequest(ldapMessage)) {
            return writeBindRequest(ldapMessage);
        } else if (isStartTlsExtendedRequest(ldapMessage) && pendingStartTlsRequest == null) {
            return writeStartTlsRequest(ldapMessage);
        } else if (isInstanceOfBindResult(ldapMessage) && pendingSaslBindRequest != null) {
            return writeSaslBindResult(ldapMessage);
        } else if (isInstanceOfStartTlsExtendedResult(ldapMessage) && pendingStartTlsRequest != null) {
            return writeStartTlsResult(ldapMessage);
        } else if (isNoticeOfDisconnection(ldapMessage)) {
            return writeNoticeOfDisconnection(ldapMessage);
        }
        return writeMessage0(ldapMessage);
    }

    private Completable writeBindRequest(final LdapMessage ldapMessage) {
        final BindRequest bindRequest = (BindRequest) ldapMessage.getProtocolOp();
        // Sending a request only records it as pending; reads are not suspended on this path.
        if (bindRequest.isSaslBindRequest() && pendingSaslBindRequest == null) {
            // Track the pending SASL bind so that its result can be intercepted.
            pendingSaslBindRequest = ldapMessage;
        }
        return writeMessage0(ldapMessage);
    }

    private Completable writeStartTlsRequest(final LdapMessage ldapMessage) {
        pendingStartTlsRequest = ldapMessage;
        return writeMessage0(ldapMessage);
    }

    private Completable writeSaslBindResult(final LdapMessage ldapBindResult) {
        pendingSaslBindRequest = null;
        final BindResult bindResult = (BindResult) ldapBindResult.getProtocolOp();
        // For a successful result whose SaslServer needs a QOP layer, the result goes out
        // unprotected first, then the SASL server layer is swapped in before reads resume, so the
        // peer's next bytes are decoded through that layer.
        if (bindResult.isSuccess()) {
            final SaslServer saslServer = bindResult.getSaslServer();
            if (saslServer != null) {
                if (saslQopNeedsEnabling(saslServer)) {
                    // If this write fails, the SASL server is released and reads are resumed
                    // anyway, so the connection does not stay suspended.
                    return writeMessage0(ldapBindResult).doOnComplete(() -> {
                        // This must be done before reads are resumed to avoid read corruption!
                        final SaslRxSocket oldSocket = getSaslRxSocketOrNull();
                        if (oldSocket != null) {
                            oldSocket.dispose();
                        }
                        final SaslRxSocket saslRxSocket = RxIo.saslServerSocket(switchableSaslSocket.getSocket(),
                                saslServer);
                        // Reads are resumed only after the enclosing SASL socket has changed.
                        switchableSaslSocket.resumeReadsAfterSwitchingSocket(saslRxSocket);
                    }).doOnError(error -> {
                        SaslRxSocket.dispose(saslServer);
                        switchableSaslSocket.resumeReads();
                    });
                } else {
                    // The exchange is not complete or needs no QOP layer, so the SASL server is
                    // released.
                    SaslRxSocket.dispose(saslServer);
                }
            }
        }
        // Reads are resumed once the result has been written.
        return writeMessage0(ldapBindResult).doFinally(switchableSaslSocket::resumeReads);
    }

    /**
     * Server side: the result is always written before any switch, and reads suspended by
     * readStartTlsRequest are resumed on every branch that suspended them.
     */
    private Completable writeStartTlsResult(final LdapMessage ldapStartTlsResult) {
        pendingStartTlsRequest = null;
        final StartTlsExtendedResult startTlsResult = (StartTlsExtendedResult) ldapStartTlsResult.getProtocolOp();
        if (startTlsResult.isSuccess()) {
            if (switchableSslSocketForStartTls == null) {
                throw new IllegalStateException("SSL is already enabled on this socket");
            }
            // Ensures that reads are not resumed until the LDAP result is sent to avoid corruption of the message.
            return writeMessage0(ldapStartTlsResult).andThen(Completable.defer(() -> {
                // Replace the underlying rxSocket with an SSL socket.
                final Options sslOptions = Options.copyOf(options)
                        .set(LdapClients.SSL_OPTIONS, startTlsResult.getSslOptions());
                final SslRxSocket sslRxSocket = RxIo.sslServerSocket(switchableSslSocketForStartTls.getSocket(),
                        sslOptions);
                switchableSslSocketForStartTls.resumeReadsAfterSwitchingSocket(sslRxSocket);
                return sslRxSocket.handshake();
            })).doOnError(error -> {
                switchableSslSocketForStartTls.resumeReads();
            });
        } else if (switchableSslSocketForStartTls != null) {
            // Ensures that reads are not resumed until the LDAP result is sent to avoid corruption of the message.
            return writeMessage0(ldapStartTlsResult).doFinally(switchableSslSocketForStartTls::resumeReads);
        }

        // Reached for a failed result on a socket that began as SSL, where no reads were
        // suspended, so there is nothing to resume.
        return writeMessage0(ldapStartTlsResult);
    }

    private Completable writeNoticeOfDisconnection(final LdapMessage ldapNoticeOfDisconnection) {
        // Input is discarded from now on, while the notice itself is still sent.
        zombieMode = true; // ZOMBIE-MODE
        return writeMessage0(ldapNoticeOfDisconnection);
    }

    private Completable writeMessage0(final LdapMessage message) {
        // A writer is taken from the pool that matches the current bind version and is returned
        // only when the socket write completes, because the socket consumes the buffer that this
        // writer produced; after a failed write it is not pooled again.
        final CachedLdapWriter ldapWriter = CachedLdapWriter.get(ldapVersion);
        final ByteBuffer byteBuffer = ldapWriter.write(message);
        return socket.write(byteBuffer).doOnComplete(ldapWriter::recycle);
    }

    @Override
    public SSLSession getSslSession() {
        // A socket that began as SSL reports its own session; otherwise the session comes from an
        // SSL layer installed by StartTLS, or is null if there is none.
        if (sslSocket != null) {
            return sslSocket.getSslSession();
        }
        // Check for delayed ssl start.
        final SslRxSocket startTlsSocket = switchableSslSocketForStartTls.getSocket(SslRxSocket.class);
        return startTlsSocket != null ? startTlsSocket.getSslSession() : null;
    }

    @Override
    public Object getSaslNegotiatedProperty(final String propName) {
        final SaslRxSocket saslRxSocket = getSaslRxSocketOrNull();
        return saslRxSocket != null ? saslRxSocket.getNegotiatedProperty(propName) : null;
    }

    @Override
    public ProxyProtocolHeader getProxyProtocolHeader() {
        return proxyProtocolHeader;
    }

    private SaslRxSocket getSaslRxSocketOrNull() {
        return switchableSaslSocket.getSocket(SaslRxSocket.class);
    }

    @Override
    public Completable closeWithReason(final Throwable reason) {
        // Deferred so that the reason is recorded on subscription; only the first reason reaches
        // the subject, and every call returns the same cached close.
        return Completable.defer(() -> {
            closeReason.onSuccess(reason);
            return onClose;
        });
    }

    // Completes once the socket has been closed.
    Completable onClose() {
        return onClose;
    }

    @Override
    public String toString() {
        return "LDAP [" + switchableSaslSocket + "]";
    }

    private static boolean isResponseOf(final LdapMessage pendingRequest, final LdapMessage response) {
        // A null pending request matches nothing, and matching uses the message ID alone: a
        // pending request with ID 5 matches any response with ID 5.
        return pendingRequest != null && pendingRequest.getMessageId() == response.getMessageId();
    }

    private static boolean saslQopNeedsEnabling(final SaslServer saslServer) {
        // True only when the exchange is complete and the negotiated QOP is auth-int or auth-conf,
        // compared ignoring case; auth or a null property gives false.
        return saslServer.isComplete() && hasNegotiatedSaslQop(saslServer.getNegotiatedProperty(Sasl.QOP));
    }

    private static boolean hasNegotiatedSaslQop(final Object qop) {
        return "auth-conf".equalsIgnoreCase((String) qop) || "auth-int".equalsIgnoreCase((String) qop);
    }

    private static boolean isInstanceOfBindRequest(final LdapMessage ldapRequest) {
        // Both the type code and the class of the operation must match, so a message with this
        // code but another class is not intercepted.
        return ldapRequest.getProtocolOpType() == 96
                && ldapRequest.getProtocolOp() instanceof BindRequest;
    }

    private static boolean isInstanceOfBindResult(final LdapMessage ldapResult) {
        return ldapResult.getProtocolOpType() == 97
                && ldapResult.getProtocolOp() instanceof BindResult;
    }

    private static boolean isInstanceOfStartTlsExtendedResult(final LdapMessage ldapResult) {
        return ldapResult.getProtocolOpType() == 120
                && ldapResult.getProtocolOp() instanceof StartTlsExtendedResult;
    }

    private static boolean isStartTlsExtendedRequest(final LdapMessage ldapRequest) {
        // The OID is checked as well, so other extended requests with the same type code pass
        // through as ordinary messages.
        return ldapRequest.getProtocolOpType() == 119
                && ldapRequest.getProtocolOp() instanceof ExtendedRequest &&
                StartTlsExtendedRequest.OID.equals(((ExtendedRequest) ldapRequest.getProtocolOp()).getOid());
    }

    private static boolean isStartTlsExtendedResult(final LdapMessage ldapResult) {
        return ldapResult.getProtocolOpType() == 120
                && ldapResult.getProtocolOp() instanceof ExtendedResult
                && StartTlsExtendedRequest.OID.equals(((ExtendedResult) ldapResult.getProtocolOp()).getOid());
    }

    private static boolean isNoticeOfDisconnection(final LdapMessage ldapResult) {
        // A notice must also carry message ID 0 and this OID; an extended result with any other ID
        // is treated as an ordinary message.
        return ldapResult.getMessageId() == 0
                && ldapResult.getProtocolOpType() == 120
                && ldapResult.getProtocolOp() instanceof ExtendedResult
                && "1.3.6.1.4.1.1466.20036".equals(((ExtendedResult) ldapResult.getProtocolOp()).getOid());
    }

    private static boolean isUnbindRequest(final LdapMessage ldapRequest) {
        // Only the type code is tested here, with no class check.
        return ldapRequest.getProtocolOpType() == 66;
    }

    /**
     * Feeds the decoder straight from the readByteBuffer field, so each read advances its position
     * and consumed bytes drop out at the next compact. Asking for more than remains throws
     * BufferUnderflowException from the buffer.
     */
    private final class ByteBufferInputStream extends InputStream {
        @Override
        public int read() {
            return Byte.toUnsignedInt(readByteBuffer.get());
        }

        @Override
        public int read(final byte[] b) {
            readByteBuffer.get(b);
            return b.length;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) {
            readByteBuffer.get(b, off, len);
            return len;
        }

        @Override
        public long skip(final long n) {
            // Clamped to the buffered bytes: skipping 10 with 4 remaining moves the position by 4
            // and returns 4.
            final int skipped = (int) Math.min(n, readByteBuffer.remaining());
            readByteBuffer.position(readByteBuffer.position() + skipped);
            return skipped;
        }

        @Override
        public int available() {
            return readByteBuffer.remaining();
        }
    }

    /**
     * Pools encoders by version, so a writer is reused only for the same side of the version
     * split; every version below 3 shares the v2 pool.
     */
    private static final class CachedLdapWriter {
        // Cached writers
        private static final Queue<CachedLdapWriter> CACHED_WRITER_V2 = new ConcurrentLinkedQueue<>();
        private static final Queue<CachedLdapWriter> CACHED_WRITER_V3 = new ConcurrentLinkedQueue<>();

        static CachedLdapWriter get(final int ldapVersion) {
            final CachedLdapWriter ldapWriter = ldapVersion < 3
                    ? CACHED_WRITER_V2.poll() : CACHED_WRITER_V3.poll();
            // An empty pool creates a new writer; the queues are unbounded, so a pool grows to the
            // number of writes that are in flight at once.
            return ldapWriter != null ? ldapWriter : new CachedLdapWriter(ldapVersion);
        }

        private final LdapWriter ldapWriter;
        private final Asn1Writer asn1Writer = Asn1.getWriter(4096);
        private final int ldapVersion;

        private CachedLdapWriter(final int ldapVersion) {
            this.ldapWriter = Ldap.getWriter(asn1Writer, ldapVersion);
            this.ldapVersion = ldapVersion;
        }

        ByteBuffer write(final LdapMessage ldapMessage) {
            ldapWriter.writeLdapMessage(ldapMessage);
            return asn1Writer.asByteBuffer();
        }

        void recycle() {
            // Clears the writer's buffer, with MAX_BUFFER_SIZE and 4096 as the truncation
            // arguments, before returning the writer to the pool for its version.
            asn1Writer.clearAndTruncate(MAX_BUFFER_SIZE, 4096);
            if (ldapVersion < 3) {
                CACHED_WRITER_V2.offer(this);
            } else {
                CACHED_WRITER_V3.offer(this);
            }
        }
    }
}
