package org.braledex.opendj.ldap.messages;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.braledex.opendj.ldap.ByteString;

/**
 * The bind request, either simple, with a name and a password, or SASL, with a mechanism and
 * credentials. A SASL bind request made by a client carries the {@link SaslClient} which computes
 * the credentials of each round.
 */
public final class BindRequest extends AbstractRequest {
    private final String name;
    private final byte[] simplePassword;
    private final String saslMechanism;
    private final ByteString saslCredentials;
    private final SaslClient saslClient;
    private int version = 3;

    BindRequest(final String name, final byte[] simplePassword, final String saslMechanism,
            final ByteString saslCredentials, final SaslClient saslClient) {
        this.name = name;
        this.simplePassword = simplePassword;
        this.saslMechanism = saslMechanism;
        this.saslCredentials = saslCredentials;
        this.saslClient = saslClient;
    }

    /**
     * Returns the LDAP protocol version of this request, 3 unless set.
     *
     * @return The LDAP protocol version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the LDAP protocol version of this request.
     *
     * @param version
     *            The LDAP protocol version.
     * @return This request.
     */
    public BindRequest setVersion(final int version) {
        this.version = version;
        return this;
    }

    /**
     * Returns the name of the user to be authenticated, which is empty for an anonymous or a SASL
     * bind.
     *
     * @return The name of the user to be authenticated.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns {@code true} if this is a SASL bind request, {@code false} if it is a simple one.
     *
     * @return {@code true} if this is a SASL bind request.
     */
    public boolean isSaslBindRequest() {
        return saslMechanism != null;
    }

    /**
     * Returns the password of a simple bind request, or {@code null} for a SASL one.
     *
     * @return The password of a simple bind request, or {@code null}.
     */
    public byte[] getSimplePassword() {
        return simplePassword;
    }

    /**
     * Returns the mechanism of a SASL bind request, or {@code null} for a simple one.
     *
     * @return The SASL mechanism, or {@code null}.
     */
    public String getSaslMechanism() {
        return saslMechanism;
    }

    /**
     * Returns the credentials of a SASL bind request, or {@code null} if there are none.
     *
     * @return The SASL credentials, or {@code null}.
     */
    public ByteString getSaslCredentials() {
        return saslCredentials;
    }

    /**
     * Returns the SASL client of a SASL bind request made by a client, or {@code null}.
     *
     * @return The SASL client, or {@code null}.
     */
    public SaslClient getSaslClient() {
        return saslClient;
    }

    /**
     * Evaluates the credentials that the server sent and returns the request of the next round,
     * which carries the response of the SASL client, or {@code null} if the exchange is complete.
     *
     * @param serverCredentials
     *            The server SASL credentials, empty if the server sent none.
     * @return The request of the next round, or {@code null} if the exchange is complete.
     * @throws SaslException
     *             If the SASL client rejects the server credentials.
     */
    public BindRequest evaluateSaslChallenge(final byte[] serverCredentials) throws SaslException {
        if (saslClient.isComplete()) {
            return null;
        }
        final byte[] response = saslClient.evaluateChallenge(serverCredentials);
        if (response == null) {
            return null;
        }
        final BindRequest nextRequest = new BindRequest(name, null, saslMechanism, ByteString.wrap(response),
                saslClient).setVersion(version);
        nextRequest.addControls(getControls());
        return nextRequest;
    }

    /**
     * Returns {@code true} if the completed SASL exchange negotiated integrity or confidentiality,
     * so that later messages must be wrapped by the SASL client.
     *
     * @return {@code true} if a SASL quality of protection was negotiated.
     */
    public boolean hasNegotiatedSaslQop() {
        if (saslClient == null || !saslClient.isComplete()) {
            return false;
        }
        final String qop = (String) saslClient.getNegotiatedProperty(Sasl.QOP);
        return "auth-int".equalsIgnoreCase(qop) || "auth-conf".equalsIgnoreCase(qop);
    }

    @Override
    public RequestType getType() {
        return RequestType.BIND;
    }

    @Override
    BindRequest copy() {
        return (BindRequest) super.copy();
    }

    @Override
    public String toString() {
        // The password and the credentials are left out.
        return "BindRequest(version=" + version + ", name=" + name
                + ", authentication=" + (isSaslBindRequest() ? "SASL " + saslMechanism : "simple")
                + ", controls=" + getControls() + ")";
    }
}
