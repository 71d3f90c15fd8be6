package org.braledex.opendj.io;

import javax.net.ssl.SSLSession;

import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.LdapMessage;

/**
 * A socket reading and writing LDAP messages.
 */
public interface LdapSocket extends RxSocket<LdapMessage> {
    /**
     * Returns the SSL session of this socket, or {@code null} if it is not secured by TLS.
     *
     * @return The SSL session of this socket, or {@code null}.
     */
    SSLSession getSslSession();

    /**
     * Returns a property negotiated by the SASL bind of this socket, or {@code null} if there is none.
     *
     * @param propertyName
     *            The name of the property, such as {@link javax.security.sasl.Sasl#QOP}.
     * @return The value of the property, or {@code null}.
     */
    Object getSaslNegotiatedProperty(String propertyName);

    /**
     * Returns the PROXY protocol header which this socket started with, or {@code null} if it had none.
     *
     * @return The PROXY protocol header of this socket, or {@code null}.
     */
    ProxyProtocolHeader getProxyProtocolHeader();
}
