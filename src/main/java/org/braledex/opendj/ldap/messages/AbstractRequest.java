package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/**
 * The control handling shared by the requests, and their copy.
 */
abstract class AbstractRequest implements Request, Cloneable {
    private List<Control> controls = new ArrayList<>();

    @Override
    public <R, P, E extends Exception> R accept(final RequestVisitor<R, P, E> v, final P p) throws E {
        return v.visitRequest(p, this);
    }

    @Override
    public <C extends Control> C getControl(final ControlDecoder<C> decoder, final DecodeOptions options)
            throws DecodeException {
        for (final Control control : controls) {
            if (control.getOid().equals(decoder.getOid())) {
                return decoder.decodeControl(control, options);
            }
        }
        return null;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    @Override
    public boolean containsControl(final String oid) {
        for (final Control control : controls) {
            if (control.getOid().equals(oid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Request addControl(final Control control) {
        controls.add(control);
        return this;
    }

    @Override
    public Request addControls(final Iterable<? extends Control> controls) {
        for (final Control control : controls) {
            this.controls.add(control);
        }
        return this;
    }

    /**
     * Returns a copy of this request with a list of controls of its own. The field values and the
     * controls themselves are shared, so subclasses holding a mutable field copy it too.
     *
     * @return The copy.
     */
    AbstractRequest copy() {
        try {
            final AbstractRequest copy = (AbstractRequest) super.clone();
            copy.controls = new ArrayList<>(controls);
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(controls=" + controls + ")";
    }
}
