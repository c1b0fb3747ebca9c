/*
 * Unchecked IllegalArgumentException subclass whose constructors only pass their arguments to the
 * matching superclass constructor.
 */
package net.ralrolin.authentication.client.ldap;

public class OuRequiredException extends IllegalArgumentException {
	private static final long serialVersionUID = 5525936258017649571L;

	public OuRequiredException() {
		super();
	}

	public OuRequiredException(String message, Throwable cause) {
		super(message, cause);
	}

	public OuRequiredException(String message) {
		super(message);
	}

	public OuRequiredException(Throwable cause) {
		super(cause);
	}
	
}
