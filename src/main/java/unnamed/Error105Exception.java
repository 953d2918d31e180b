package unnamed;

// Error105Exception: server error code 105 mapped to a localized message.

public final class Error105Exception extends Exception {
	/**
	 * Thrown by checkServerError for replies starting with "ERROR:105".
	 */
	public Error105Exception() {
		super(Strings.error105Message);
	}
}
