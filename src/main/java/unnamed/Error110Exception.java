package unnamed;

// Error110Exception: server error code 110 mapped to a localized message.

public final class Error110Exception extends Exception {
	/**
	 * Thrown by checkServerError for replies starting with "ERROR:110".
	 */
	public Error110Exception() {
		super(Strings.error110Message);
	}
}
