package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;

/**
 * The search request.
 */
public final class SearchRequest extends AbstractRequest {
    private final Dn name;
    private final SearchScope scope;
    private final Filter filter;
    private List<String> attributes = new ArrayList<>();
    private int sizeLimit;
    private int timeLimit;
    private boolean typesOnly;

    SearchRequest(final Dn name, final SearchScope scope, final Filter filter) {
        this.name = name;
        this.scope = scope;
        this.filter = filter;
    }

    /**
     * Returns the base DN of this search.
     *
     * @return The base DN of this search.
     */
    public Dn getName() {
        return name;
    }

    /**
     * Returns the scope of this search.
     *
     * @return The scope of this search.
     */
    public SearchScope getScope() {
        return scope;
    }

    /**
     * Returns the filter of this search.
     *
     * @return The filter of this search.
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Returns the attributes to be returned with each entry. An empty list asks for all user
     * attributes.
     *
     * @return The unmodifiable list of the attributes to be returned.
     */
    public List<String> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    /**
     * Adds the provided attributes to those to be returned with each entry.
     *
     * @param attributeDescriptions
     *            The attribute descriptions.
     * @return This request.
     */
    public SearchRequest addAttribute(final String... attributeDescriptions) {
        Collections.addAll(attributes, attributeDescriptions);
        return this;
    }

    /**
     * Returns the maximum number of entries to be returned, 0 meaning no limit.
     *
     * @return The size limit.
     */
    public int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Sets the maximum number of entries to be returned, 0 meaning no limit.
     *
     * @param sizeLimit
     *            The size limit.
     * @return This request.
     */
    public SearchRequest setSizeLimit(final int sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    /**
     * Returns the maximum time in seconds that the server may spend on this search, 0 meaning no
     * limit.
     *
     * @return The time limit in seconds.
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the maximum time in seconds that the server may spend on this search, 0 meaning no
     * limit.
     *
     * @param timeLimit
     *            The time limit in seconds.
     * @return This request.
     */
    public SearchRequest setTimeLimit(final int timeLimit) {
        this.timeLimit = timeLimit;
        return this;
    }

    /**
     * Returns {@code true} if only attribute descriptions, and no values, are to be returned.
     *
     * @return {@code true} if only attribute descriptions are to be returned.
     */
    public boolean isTypesOnly() {
        return typesOnly;
    }

    /**
     * Sets whether only attribute descriptions, and no values, are to be returned.
     *
     * @param typesOnly
     *            {@code true} if only attribute descriptions are to be returned.
     * @return This request.
     */
    public SearchRequest setTypesOnly(final boolean typesOnly) {
        this.typesOnly = typesOnly;
        return this;
    }

    @Override
    public RequestType getType() {
        return RequestType.SEARCH;
    }

    @Override
    SearchRequest copy() {
        final SearchRequest copy = (SearchRequest) super.copy();
        copy.attributes = new ArrayList<>(attributes);
        return copy;
    }

    @Override
    public String toString() {
        return "SearchRequest(name=" + name + ", scope=" + scope + ", filter=" + filter
                + ", attributes=" + attributes + ", sizeLimit=" + sizeLimit + ", timeLimit=" + timeLimit
                + ", typesOnly=" + typesOnly + ", controls=" + getControls() + ")";
    }
}
