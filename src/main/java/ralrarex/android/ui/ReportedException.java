package ralrarex.android.ui;

/**
 * An error that has already been shown to the user, carrying a code for the support report.
 */
public class ReportedException extends RuntimeException {
	private final int code;

	public ReportedException(int code) {
		this.code = code;
	}

	public int reportCode() {
		return code;
	}
}
