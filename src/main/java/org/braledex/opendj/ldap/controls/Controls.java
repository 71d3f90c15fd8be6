package org.braledex.opendj.ldap.controls;

import static com.braledex.opendj.ldap.CoreMessages.ERR_CONTROL_VALUE_MISSING;

import java.util.function.Function;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;

/**
 * Factories of controls and of control decoders.
 */
public final class Controls {

    private Controls() {
        // Prevent instantiation.
    }

    /**
     * Returns a control which holds its OID, criticality and value as they are, for example as
     * read from the wire before a decoder turns it into a specific control.
     *
     * @param oid
     *            The OID of the control.
     * @param isCritical
     *            The criticality of the control.
     * @param value
     *            The value of the control, or {@code null} if it has none.
     * @return The control.
     */
    public static Control newGenericControl(final String oid, final boolean isCritical, final ByteString value) {
        return new GenericControl(oid, isCritical, value);
    }

    /**
     * Returns a decoder of request controls which carry no value.
     *
     * @param <C>
     *            The type of the decoded control.
     * @param type
     *            The class of the decoded control.
     * @param oid
     *            The OID of the decoded control.
     * @param alias
     *            The user-friendly name of the decoded control.
     * @param decoder
     *            The function which makes the control from a control with this OID.
     * @return The control decoder.
     */
    public static <C extends Control> ControlDecoder<C> newRequestControlDecoderWithoutValue(final Class<C> type,
            final String oid, final String alias, final Function<? super Control, ? extends C> decoder) {
        return new FunctionControlDecoder<>(type, oid, alias, false, decoder);
    }

    /**
     * Returns a decoder of request controls which must carry a value. Decoding a control without a
     * value fails.
     *
     * @param <C>
     *            The type of the decoded control.
     * @param type
     *            The class of the decoded control.
     * @param oid
     *            The OID of the decoded control.
     * @param alias
     *            The user-friendly name of the decoded control.
     * @param decoder
     *            The function which makes the control from a control with this OID and a value.
     * @return The control decoder.
     */
    public static <C extends Control> ControlDecoder<C> newRequestControlDecoderWithValue(final Class<C> type,
            final String oid, final String alias, final Function<? super Control, ? extends C> decoder) {
        return new FunctionControlDecoder<>(type, oid, alias, true, decoder);
    }

    private static final class FunctionControlDecoder<C extends Control> implements ControlDecoder<C> {
        private final Class<C> type;
        private final String oid;
        private final String alias;
        private final boolean requiresValue;
        private final Function<? super Control, ? extends C> decoder;

        private FunctionControlDecoder(final Class<C> type, final String oid, final String alias,
                final boolean requiresValue, final Function<? super Control, ? extends C> decoder) {
            this.type = type;
            this.oid = oid;
            this.alias = alias;
            this.requiresValue = requiresValue;
            this.decoder = decoder;
        }

        @Override
        public String getOid() {
            return oid;
        }

        @Override
        public C decodeControl(final Control control, final DecodeOptions options) throws DecodeException {
            // A control added locally already has its final type.
            if (type.isInstance(control)) {
                return type.cast(control);
            }
            if (requiresValue && !control.hasValue()) {
                throw DecodeException.error(ERR_CONTROL_VALUE_MISSING.get(alias, oid));
            }
            return decoder.apply(control);
        }
    }

    private static final class GenericControl implements Control {
        private final String oid;
        private final boolean isCritical;
        private final ByteString value;

        private GenericControl(final String oid, final boolean isCritical, final ByteString value) {
            this.oid = oid;
            this.isCritical = isCritical;
            this.value = value;
        }

        @Override
        public String getOid() {
            return oid;
        }

        @Override
        public ByteString getValue() {
            return value;
        }

        @Override
        public boolean hasValue() {
            return value != null;
        }

        @Override
        public boolean isCritical() {
            return isCritical;
        }

        @Override
        public String getAlias() {
            // Nothing more is known about a generic control than its OID.
            return oid;
        }

        @Override
        public String toString() {
            return "Control(oid=" + oid + ", criticality=" + isCritical + ", value=" + value + ")";
        }
    }
}
