/*
 * Maps each user role to the string used in XML; value() gives a constant's string and fromValue()
 * turns a string back into its constant.
 */
package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UserRole")
@XmlEnum
public enum UserRole {

    @XmlEnumValue("test")
    TEST("test"),
    @XmlEnumValue("normal")
    NORMAL("normal"),
    @XmlEnumValue("admin")
    ADMIN("admin"),

    /**
     * anonymous client connection.
     *
     */
    @XmlEnumValue("anonymous")
    ANONYMOUS("anonymous");
    private final String value;

    UserRole(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants and matches case-sensitively, so "Admin" or null throws
     * IllegalArgumentException with the input as message.
     */
    public static UserRole fromValue(String v) {
        for (UserRole c : UserRole.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
