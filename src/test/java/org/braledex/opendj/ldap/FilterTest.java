package org.braledex.opendj.ldap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FilterTest {

    @Test
    void everyChoiceParsesAndPrintsBackTheSame() {
        final String string = "(&(objectClass=person)(|(cn~=jon)(!(sn>=m))(age<=42))(mail=*)"
                + "(cn=a*b*c)(cn=*mid*)(cn=init*)(cn:dn:2.5.13.5:=x)(:caseExactMatch:=y)(cn:=z)"
                + "(cn=\\28a\\29\\2a\\5c\\00)(cn=\\ff)(cn=\u00e9t\u00e9)(|)(&))";
        assertEquals(string, Filter.valueOf(string).toString());

        final Filter escaped = Filter.valueOf("(cn=\\28a\\29\\2a\\5c\\00)");
        assertEquals(ByteString.wrap("(a)*\\\0".getBytes(UTF_8)), escaped.getAssertionValue());
        assertEquals("(|(ds-cfg-listen-port=389)(objectclass=*))",
                Filter.or(Filter.equality("ds-cfg-listen-port", 389), Filter.present("objectclass")).toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "", "cn=x", "(cn=x", "(cn=x))", "(=x)", "(cn~x)", "(cn=a**b)", "(cn>=a*)",
        "(cn=\\2)", "(cn=\\zz)", "(cn=a(b)", "(:=x)", "(cn:dn:rule=x)", "(&(cn=x)" })
    void malformedFilterIsRefused(final String string) {
        assertThrows(LocalizedIllegalArgumentException.class, () -> Filter.valueOf(string));
    }
}
