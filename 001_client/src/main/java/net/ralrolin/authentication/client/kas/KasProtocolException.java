/*
 * A KasException raised when a reply breaks the expected protocol: an empty or wrong element, a
 * non-XML content type, a schema failure or a username mismatch.
 */
package net.ralrolin.authentication.client.kas;

public class KasProtocolException extends KasException {
	private static final long serialVersionUID = 2967668214156181418L;

	public KasProtocolException() {
	}

	public KasProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public KasProtocolException(String message) {
		super(message);
	}

	public KasProtocolException(Throwable cause) {
		super(cause);
	}

}
