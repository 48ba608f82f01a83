package app.billing;

/**
 * The result of a billing operation: Play's response code (0 is success; the helper's own
 * failures are negative) and a message.
 */
public final class ActionMessage {
	final int code;
	final String message;

	public ActionMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == BillingHelper.RESULT_OK;
	}

	@Override
	public String toString() {
		return "ActionMessage: " + message + " (" + code + ")";
	}
}
