package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.opendj.ldap.controls.Control;

/**
 * A search result reference: the URIs of other servers where the search continues.
 */
public final class SearchResultReference implements Response {
    private final List<Control> controls = new ArrayList<>();
    private final List<String> uris;

    SearchResultReference(final Collection<String> uris) {
        this.uris = new ArrayList<>(uris);
    }

    /**
     * Returns the URIs of this reference. The list is the one this reference holds.
     *
     * @return The URIs of this reference.
     */
    public List<String> getUris() {
        return uris;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.SEARCH_RESULT_REFERENCE;
    }

    @Override
    public String toString() {
        return "SearchResultReference(uris=" + uris + ", controls=" + controls + ")";
    }
}
