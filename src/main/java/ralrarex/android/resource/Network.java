package ralrarex.android.resource;

/**
 * Transport under the names the support form uses.
 */
public final class Network {
	private Network() {
	}

	/** The same as Transport.send. */
	public static byte[] request(String url, byte[] data, boolean post) {
		return Transport.send(url, data, post);
	}

	public static String getLastUrl() {
		return Transport.getLastUrl();
	}

	public static int getLastCode() {
		return Transport.getLastCode();
	}
}
