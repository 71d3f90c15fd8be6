/*
 * Checks that once a TLS peer has sent its close notification, a further write on the other side
 * fails. Client and server sockets come from an in-memory transport and are wrapped in TLS with
 * the test key material. They complete a handshake before the close is sent.
 */
package org.braledex.opendj.io.rx;

import static java.util.concurrent.TimeUnit.SECONDS;

import io.reactivex.rxjava3.core.Completable;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.TestDirectory;
import org.braledex.util.Options;
import org.junit.jupiter.api.Test;

class SslRxSocketTest {
    @Test
    void aWriteAfterThePeerClosedTlsFails() throws Exception {
        final RxTransport<ByteBuffer, RxSocket<ByteBuffer>> transport =
                RxIo.memoryByteBufferTransport(Options.defaultOptions());
        final RxServerSocket<ByteBuffer, RxSocket<ByteBuffer>> listener =
                transport.listen(new InetSocketAddress("localhost", 0), Options.defaultOptions());
        // The client connects to whatever port getSocketAddress reports for the listener that was
        // bound with port 0.
        final RxSocket<ByteBuffer> clientSocket =
                transport.connect("localhost", listener.getSocketAddress().getPort(), Options.defaultOptions())
                         .blockingGet();
        final SslRxSocket client = RxIo.sslClientSocket(clientSocket,
                Options.defaultOptions().set(LdapClients.SSL_OPTIONS, TestDirectory.CLIENT_SSL));
        final SslRxSocket server = RxIo.sslServerSocket(listener.accept().blockingGet(),
                Options.defaultOptions().set(LdapClients.SSL_OPTIONS, TestDirectory.SERVER_SSL));
        // Both handshakes run at once, since each side needs the other's messages, and they must
        // finish within five seconds.
        Completable.mergeArray(client.handshake(), server.handshake()).blockingAwait(5, SECONDS);

        // The client reads the server's close notification and answers with its own; the connection stays open.
        client.read(() -> null).subscribe(packet -> { }, error -> { });
        server.write(RxIo.NOTIFY_CLOSE).blockingAwait(5, SECONDS);

        // Any error passes; the test only requires that the write does not succeed.
        client.write(ByteBuffer.wrap(new byte[] { 1, 2, 3 })).test().awaitDone(5, SECONDS).assertError(e -> true);
    }
}
