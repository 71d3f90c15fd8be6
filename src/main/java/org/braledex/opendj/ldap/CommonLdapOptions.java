package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.function.IntConsumer;

import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;
import org.braledex.util.time.Duration;

/**
 * The options which LDAP clients and servers share: those of their transport.
 */
public class CommonLdapOptions {
    /**
     * The name of the transport: "Default" or "AsyncRx" (asynchronous channels), "SyncRx" (blocking channels), or
     * "MemoryRx" (in memory, within this JVM).
     */
    public static final Option<String> TRANSPORT = Option.withDefault("Default");

    /** The SSL options of the connections. Without them, which is the default, connections are not secured. */
    public static final Option<SslOptions> SSL_OPTIONS = Option.of(SslOptions.class, null);

    /** The options used to decode LDAP messages. */
    public static final Option<DecodeOptions> DECODE_OPTIONS = Option.withDefault(new DecodeOptions());

    /** The maximum size of a received LDAP message in bytes. The default is 0, which sets no maximum. */
    public static final Option<Integer> MAX_MSG_SIZE_IN_BYTES = Option.withDefault(0);

    /** The size of the buffers which received bytes are read into. The default is 8 KiB. */
    public static final Option<Integer> BUFFER_SIZE = Option.withDefault(8192);

    /** Receives the number of bytes of each read. The default does nothing. */
    public static final Option<IntConsumer> PROBE_BYTES_READ = Option.withDefault(bytes -> { });

    /** Receives the number of bytes of each write. The default does nothing. */
    public static final Option<IntConsumer> PROBE_BYTES_WRITTEN = Option.withDefault(bytes -> { });

    /** The time after which a blocked write closes its connection. The default is 0, which sets no limit. */
    public static final Option<Duration> WRITE_TIMEOUT = Option.withDefault(Duration.duration(0, SECONDS));

    /** Whether listening sockets reuse their address. The default is {@code true}. */
    public static final Option<Boolean> SO_REUSE_ADDRESS = Option.withDefault(true);

    /** Whether small packets are sent at once. The default is {@code true}. */
    public static final Option<Boolean> TCP_NO_DELAY = Option.withDefault(true);

    /** Whether idle connections are kept alive by TCP. The default is {@code true}. */
    public static final Option<Boolean> SO_KEEPALIVE = Option.withDefault(true);

    /** How long a closing connection lingers to send its data, in seconds. The default is -1, which is off. */
    public static final Option<Integer> SO_LINGER_IN_SECONDS = Option.withDefault(-1);

    /** The number of I/O threads. The default is 0, which shares the library's default threads. */
    public static final Option<Integer> SELECTOR_THREAD_COUNT = Option.withDefault(0);

    /** The name of the I/O threads. The default lets each transport name its threads. */
    public static final Option<String> SELECTOR_THREAD_NAME = Option.withDefault("LDAP SDK I/O Thread");

    /** The PROXY protocol header which clients send first on their connections. The default sends none. */
    public static final Option<ProxyProtocolHeader> PROXY_PROTOCOL_HEADER_CLIENT =
            Option.of(ProxyProtocolHeader.class, null);
}
