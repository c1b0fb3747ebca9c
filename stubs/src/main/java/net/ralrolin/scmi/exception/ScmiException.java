/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A failure of a request, with its error type.
 */
package net.ralrolin.scmi.exception;

import net.ralrolin.scmi.protocol.ErrorType;

public class ScmiException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorType _errorType;

    public ScmiException(ErrorType errorType, String message) {
        this(errorType, message, null);
    }

    public ScmiException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        _errorType = errorType;
    }

    public ErrorType getErrorType() {
        return _errorType;
    }
}
