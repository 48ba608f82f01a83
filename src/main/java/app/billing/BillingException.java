package app.billing;

/**
 * A billing operation that failed, with its result.
 */
public final class BillingException extends Exception {
	private final ActionMessage result;

	public BillingException(int code, String message) {
		super(message);
		result = new ActionMessage(code, message);
	}

	/** The failure as a result. */
	public ActionMessage toMessage() {
		return result;
	}
}
