/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * What happened to a file since the last files request.
 */
package net.ralrolin.scmi.protocol;

public enum EventType {
    ADDED, UPDATED, REMOVED
}
