package org.braledex.opendj.ldap.messages;

import java.util.Collection;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.security.SslOptions;

/**
 * Factories of responses.
 */
public final class Responses {

    private Responses() {
        // Prevent instantiation.
    }

    /**
     * Returns a new result.
     *
     * @param resultCode
     *            The result code.
     * @return The new result.
     */
    public static Result newResult(final ResultCode resultCode) {
        return new Result(resultCode);
    }

    /**
     * Returns a new bind result.
     *
     * @param resultCode
     *            The result code.
     * @return The new bind result.
     */
    public static BindResult newBindResult(final ResultCode resultCode) {
        return new BindResult(resultCode);
    }

    /**
     * Returns a new extended result with no response name and no value.
     *
     * @param resultCode
     *            The result code.
     * @return The new extended result.
     */
    public static ExtendedResult newGenericExtendedResult(final ResultCode resultCode) {
        return new ExtendedResult(resultCode);
    }

    /**
     * Returns a new StartTLS extended result, which a server answers a StartTLS request with.
     *
     * @param resultCode
     *            The result code.
     * @param sslOptions
     *            The TLS options to which the server switches after a success, or {@code null}.
     * @return The new StartTLS extended result.
     */
    public static StartTlsExtendedResult newStartTlsExtendedResult(final ResultCode resultCode,
            final SslOptions sslOptions) {
        return new StartTlsExtendedResult(resultCode, sslOptions);
    }

    /**
     * Returns a new search result entry with no attributes.
     *
     * @param name
     *            The DN of the entry.
     * @return The new search result entry.
     */
    public static SearchResultEntry newSearchResultEntry(final Dn name) {
        return new SearchResultEntry(name);
    }

    /**
     * Returns a new search result reference.
     *
     * @param uris
     *            The URIs of the reference.
     * @return The new search result reference.
     */
    public static SearchResultReference newSearchResultReference(final Collection<String> uris) {
        return new SearchResultReference(uris);
    }

    /**
     * Returns a copy of the provided result, which can be changed without changing the original.
     * The copy is a plain result, whatever the class of the original.
     *
     * @param result
     *            The result to be copied.
     * @return The copy.
     */
    public static Result copyOfResult(final Result result) {
        return new Result(result);
    }
}
