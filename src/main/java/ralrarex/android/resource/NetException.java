package ralrarex.android.resource;

/**
 * A request to a server that failed (see Transport).
 */
public class NetException extends RuntimeException {
	private final int code;

	public NetException(int code, Throwable cause) {
		super("HTTP " + code, cause);
		this.code = code;
	}

	/** The HTTP code of the reply, or -1 when none came. */
	public int errorCode() {
		return code;
	}
}
