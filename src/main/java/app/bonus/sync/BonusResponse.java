package app.bonus.sync;

/**
 * The answer of the club app's install-bonus screen: 0 is success; negative codes are this
 * side's failures (-1 unreadable data, -2 club app not found, -3 cancelled, -4 unknown result,
 * -5 failure); others are the club app's response.
 */
public final class BonusResponse {
	private final int code;
	private final String message;

	public BonusResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "BonusResponse: " + message + " (" + code + ")";
	}
}
