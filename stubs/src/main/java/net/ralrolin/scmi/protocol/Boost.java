/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * How much a project's search results are boosted.
 */
package net.ralrolin.scmi.protocol;

public enum Boost {
    LOW, NORMAL, HIGH;

    /**
     * @throws IllegalArgumentException for an unknown value; the case of the value does not count
     */
    public static Boost fromValue(String value) {
        return valueOf(value.trim().toUpperCase());
    }
}
