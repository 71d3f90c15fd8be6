package com.braledex.opendj.ldap.controls;

import com.braledex.opendj.ldap.CoreMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.io.Asn1Reader;
import org.braledex.opendj.io.Asn1Writer;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.opendj.ldap.controls.Controls;
import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldap.schema.UnknownSchemaElementException;

/**
 * The value is a SEQUENCE of the policy DN string, passing criteria tagged 0x80, failing criteria
 * tagged 0x81, and an attribute name that may be left out.
 */
public final class PasswordQualityAdviceResponseControl implements Control {

    /**
     * Same OID as the request control, told apart by direction, and the alias is also taken from
     * the request control.
     */
    public static final String OID = PasswordQualityAdviceRequestControl.OID;
    public static final ControlDecoder<PasswordQualityAdviceResponseControl> DECODER =
            Controls.newResponseControlDecoderWithValue(PasswordQualityAdviceResponseControl.class, OID, PasswordQualityAdviceRequestControl.ALIASES.get(0),
                    PasswordQualityAdviceResponseControl::decodeControl);

    private final boolean isCritical;
    private final Dn passwordPolicy;
    private final AttributeType passwordAttributeType;
    private final List<Criteria> passingCriteria;
    private final List<Criteria> failingCriteria;

    private static PasswordQualityAdviceResponseControl decodeControl(Control control, DecodeOptions options) throws IOException {
        try (Asn1Reader reader = Asn1.getReader(control.getValue()).readSequence()) {
            String dnString = reader.readOctetStringAsString();
            // The schema is resolved from the raw DN string so the DN is parsed against it. The
            // same schema later resolves the attribute name.
            Schema schema = options.getSchemaResolver().resolveSchema(dnString);
            Dn passwordPolicy;
            try {
                passwordPolicy = Dn.valueOf(dnString, schema);
            } catch (LocalizedIllegalArgumentException e) {
                // The underlying parse exception is not chained here, unlike the attribute case
                // below.
                throw DecodeException.error(CoreMessages.ERR_PWD_QUALITY_ADVICE_RES_CONTROL_DECODE_ERROR_DN.get(dnString));
            }
            // Both tagged sequences are required and must come in this order, mirroring
            // writeCriteria in getValue.
            List<Criteria> passing = readCriteria(reader, (byte) 0x80);
            List<Criteria> failing = readCriteria(reader, (byte) 0x81);
            AttributeType attributeType;
            // A value without an attribute name decodes as userPassword. getValue always writes
            // the name.
            if (reader.hasNextElement()) {
                String attributeName = reader.readOctetStringAsString();
                try {
                    attributeType = schema.getAttributeType(attributeName);
                } catch (UnknownSchemaElementException e) {
                    throw DecodeException.error(CoreMessages.ERR_PASSWORD_QUALITY_ADVICE_UNKNOWN_ATTRIBUTE.get(attributeName), e);
                }
            } else {
                attributeType = CoreSchema.getUserPasswordAttributeType();
            }
            return new PasswordQualityAdviceResponseControl(control.isCritical(), passwordPolicy, attributeType, passing, failing);
        }
    }

    /**
     * Each element is SEQUENCE { type, SEQUENCE OF SEQUENCE { key, value } }. An empty tagged
     * sequence yields an empty list.
     */
    private static List<Criteria> readCriteria(Asn1Reader reader, byte asn1Type) throws IOException {
        List<Criteria> criteria = new ArrayList<>();
        try (Asn1Reader sequenceOfCriteria = reader.readSequence(asn1Type)) {
            while (sequenceOfCriteria.hasNextElement()) {
                try (Asn1Reader typeAndParameters = sequenceOfCriteria.readSequence()) {
                    String type = typeAndParameters.readOctetStringAsString();
                    Map<String, Object> parameters = new LinkedHashMap<>();
                    try (Asn1Reader sequenceOfParameters = typeAndParameters.readSequence()) {
                        while (sequenceOfParameters.hasNextElement()) {
                            try (Asn1Reader keyAndValue = sequenceOfParameters.readSequence()) {
                                // A duplicate key keeps its last value.
                                parameters.put(keyAndValue.readOctetStringAsString(), readParameter(keyAndValue));
                            }
                        }
                    }
                    criteria.add(new Criteria(type, parameters));
                }
            }
        }
        return Collections.unmodifiableList(criteria);
    }

    private static Object readParameter(Asn1Reader reader) throws IOException {
        // Case labels are byte casts and so are sign-extended, for example (byte) 0xA0 is -96. The
        // peeked tag must be compared in that signed form.
        int type = reader.peekType();
        switch (type) {
        case (byte) 0xA0:
            return reader.readBoolean();
        case (byte) 0xA1:
            // Narrowed to int, keeping only the low 32 bits, so integer parameters are in int
            // range.
            return (int) reader.readInteger();
        case (byte) 0xA2:
            return reader.readOctetStringAsString();
        case (byte) 0xA3:
            List<String> strings = new ArrayList<>();
            // Strings keep their wire order.
            try (Asn1Reader sequenceOfStrings = reader.readSequence()) {
                while (sequenceOfStrings.hasNextElement()) {
                    strings.add(sequenceOfStrings.readOctetStringAsString());
                }
            }
            return strings;
        default:
            // One parameter with an unknown tag fails decoding of the whole control.
            throw DecodeException.error(CoreMessages.ERR_PWD_QUALITY_ADVICE_RES_CONTROL_DECODE_ERROR_TYPE.get(type));
        }
    }

    /**
     * An advice item, describing a criteria that a new password did, or did not, satisfy.
     * <p>
     * An advice item consists of:
     * <ul>
     * <li>A type, indicating which criteria was (or was not) met.</li>
     * <li>A parameters map, containing additional information about the criteria.
     * </ul>
     * <p>
     * It is possible for an advice item to reference a criteria not understood by the client. In this case the type will
     * be the unrecognized type, and the parameters may or may not be present.
     * <p>
     * Parameters are for explaining a criteria. For example a length criteria may have a minLength parameter. The
     * values are booleans, integers and strings. A parameter may be multi-valued. For example, if a criteria prohibits
     * any of { "Password1!"; "Secret1!" } then a multi-valued value "prohibited" could have the value [ "Password1!",
     * "Secret1!"].
     */
    public static final class Criteria {
        private final String type;
        private final Map<String, Object> parameters;

        private Criteria(String type, Map<String, Object> parameters) {
            this.type = type;
            // Copied into a TreeMap, so parameters are kept and encoded in sorted key order, and
            // later changes to the caller's map are not seen. A null key throws
            // NullPointerException.
            this.parameters = Collections.unmodifiableMap(new TreeMap<>(parameters));
        }

        /**
         * Returns the type of the criteria.
         *
         * @return the criteria type
         */
        public String getType() {
            return type;
        }

        /**
         * Returns an unmodifiable map of parameters.
         * <p>
         * The boolean, integer, and string values are representable in JSON as single datatypes. Multi-valued parameters
         * are represented as collections of strings.
         *
         * @return an unmodifiable map of named parameters about the criteria
         */
        public Map<String, Object> getParameters() {
            return parameters;
        }

        @Override
        public String toString() {
            return "(type=" + type + ", parameters=" + parameters + ")";
        }
    }

    /**
     * Creates a JSON advice item.
     *
     * @param type
     *            The type of criteria.
     * @param parameters
     *            Named parameters providing additional information about the criteria.
     * @return The criteria.
     */
    public static Criteria criteria(String type, Map<String, Object> parameters) {
        // A null value matches none of the accepted types and is rejected. A collection qualifies
        // only if every element is a String, so an empty one is accepted.
        for (Object value : parameters.values()) {
            if (!isCompatibleWithJson(value)) {
                throw new IllegalArgumentException("Parameter value '" + value + "' cannot be represented in JSON");
            }
        }
        return new Criteria(type, parameters);
    }

    private static boolean isCompatibleWithJson(Object value) {
        if (value instanceof Boolean || value instanceof Integer || value instanceof String) {
            return true;
        }
        if (value instanceof Collection) {
            for (Object s : (Collection) value) {
                if (!(s instanceof String)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static PasswordQualityAdviceResponseControl newControl(Dn passwordPolicy, AttributeType passwordAttributeType, List<Criteria> passingCriteria,
            List<Criteria> failingCriteria) {
        // Always non-critical. List.copyOf gives unmodifiable lists and throws on null elements.
        return new PasswordQualityAdviceResponseControl(false, passwordPolicy, passwordAttributeType, List.copyOf(passingCriteria), List.copyOf(failingCriteria));
    }

    private PasswordQualityAdviceResponseControl(boolean isCritical, Dn passwordPolicy, AttributeType passwordAttributeType, List<Criteria> passingCriteria,
            List<Criteria> failingCriteria) {
        this.isCritical = isCritical;
        this.passwordPolicy = passwordPolicy;
        this.passwordAttributeType = passwordAttributeType;
        this.passingCriteria = passingCriteria;
        this.failingCriteria = failingCriteria;
    }

    @Override
    public String getOid() {
        return OID;
    }

    @Override
    public ByteString getValue() {
        // Rebuilt on every call. The element order must match decodeControl.
        return Asn1.writeAsn1Sequence(writer -> {
            writer.writeOctetString(passwordPolicy.toString());
            writeCriteria(writer, (byte) 0x80, passingCriteria);
            writeCriteria(writer, (byte) 0x81, failingCriteria);
            writer.writeOctetString(passwordAttributeType.getNameOrOid());
        });
    }

    private void writeCriteria(Asn1Writer writer, byte type, List<Criteria> criteriaList) {
        try (Asn1Writer criterias = writer.writeSequence(type)) {
            for (Criteria criteria : criteriaList) {
                try (Asn1Writer typeAndParameters = criterias.writeSequence()) {
                    typeAndParameters.writeOctetString(criteria.getType());
                    try (Asn1Writer parameters = typeAndParameters.writeSequence()) {
                        for (Map.Entry<String, Object> parameter : criteria.getParameters().entrySet()) {
                            try (Asn1Writer keyAndValue = parameters.writeSequence()) {
                                keyAndValue.writeOctetString(parameter.getKey());
                                Object value = parameter.getValue();
                                if (value instanceof Boolean b) {
                                    keyAndValue.writeBoolean((byte) 0xA0, b);
                                } else if (value instanceof Integer i) {
                                    keyAndValue.writeInteger((byte) 0xA1, i);
                                } else if (value instanceof String s) {
                                    keyAndValue.writeOctetString((byte) 0xA2, s);
                                } else {
                                    try (Asn1Writer valueArray = keyAndValue.writeSequence((byte) 0xA3)) {
                                        for (Object s : (Collection) value) {
                                            valueArray.writeOctetString(s.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return isCritical;
    }

    /**
     * Returns the distinguished name of the password policy that was used to advise on password quality.
     *
     * @return passwordPolicy The distinguished name of the password policy that was used to advise on password quality.
     */
    public Dn getPasswordPolicy() {
        return passwordPolicy;
    }

    /**
     * Returns the attribute type of the password that was advised on.
     *
     * @return passwordAttributeType attribute type of the password
     */
    public AttributeType getPasswordAttributeType() {
        return passwordAttributeType;
    }

    /**
     * Returns the criteria that the new password satisfied.
     *
     * @return the list of passing criteria
     */
    public List<Criteria> getPassingCriteria() {
        return passingCriteria;
    }

    /**
     * Returns the criteria that the new password did not satisfy.
     *
     * @return the list of failing criteria
     */
    public List<Criteria> getFailingCriteria() {
        return failingCriteria;
    }

    @Override
    public String toString() {
        return "PasswordQualityAdviceResponseControl(oid=" + getOid() + ", criticality=" + isCritical() + ", passwordPolicy=" + passwordPolicy
                + ", passwordAttributeType=" + passwordAttributeType.getNameOrOid() + ",passingCriteria=" + passingCriteria + ",failingCriteria=" + failingCriteria
                + ")";
    }

    @Override
    public String getAlias() {
        return PasswordQualityAdviceRequestControl.ALIASES.get(0);
    }
}
