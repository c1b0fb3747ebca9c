/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * How often a project is indexed again.
 */
package net.ralrolin.scmi.protocol;

public enum UpdateCycle {
    HOURLY, DAILY, WEEKLY;

    /**
     * @throws IllegalArgumentException for an unknown value; the case of the value does not count
     */
    public static UpdateCycle fromValue(String value) {
        return valueOf(value.trim().toUpperCase());
    }
}
