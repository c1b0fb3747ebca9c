/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The error types of a failed request.
 */
package net.ralrolin.scmi.protocol;

public enum ErrorType {
    INVALID_CONFIGURATION, INTERNAL_ERROR, SCM_CONNECTION_ERROR
}
