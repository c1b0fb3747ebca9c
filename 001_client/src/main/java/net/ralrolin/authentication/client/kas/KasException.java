/*
 * Checked exception for KAS client failures: connection errors, timeouts, non-200 replies, unknown
 * roles and error replies from the server.
 */
package net.ralrolin.authentication.client.kas;

public class KasException extends Exception {
	private static final long serialVersionUID = 7353232093399387213L;

	public KasException() {
	}

	public KasException(String message, Throwable cause) {
		super(message, cause);
	}

	public KasException(String message) {
		super(message);
	}

	public KasException(Throwable cause) {
		super(cause);
	}

}
