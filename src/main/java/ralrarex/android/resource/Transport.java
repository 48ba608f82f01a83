package ralrarex.android.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import ralrarex.android.util.DataIO;

/**
 * The HTTP client of the game and support servers. With post set a request is a POST of the data
 * (an empty body for null), else a GET. Every failure throws NetException, which is unchecked:
 * no reply from the host makes the status OFFLINE (try again later); an HTTP code other than 200,
 * or a reply that ends inside a part, makes it FAILED. The last URL and HTTP code stay readable
 * for error reports.
 * <p>
 * A reply of several parts (sendAll with multi set) is a row of blocks up to the end of the body,
 * each an int length (big-endian) followed by that many bytes; an empty body has no parts.
 * Otherwise the whole body is the one part.
 */
public final class Transport {
	public static final int OK = 0, FAILED = 1, OFFLINE = 2;
	private static final int TIMEOUT = 30000;

	private static volatile String lastUrl;
	private static volatile int lastCode = -1;
	private static volatile int status = OK;

	private Transport() {
	}

	/** The whole body of the reply. */
	public static byte[] send(String url, byte[] data, boolean post) {
		return sendAll(url, data, post, false)[0];
	}

	/** The parts of the reply (see the class comment). */
	public static byte[][] sendAll(String url, byte[] data, boolean post, boolean multi) {
		lastUrl = url;
		lastCode = -1;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				try (OutputStream out = conn.getOutputStream()) {
					if (data != null) {
						out.write(data);
					}
				}
			}
			lastCode = conn.getResponseCode();
			if (lastCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + lastCode);
			}
			byte[] body;
			try (InputStream in = conn.getInputStream()) {
				body = DataIO.readAll(in);
			}
			byte[][] parts = multi ? split(body) : new byte[][] {body};
			status = OK;
			return parts;
		} catch (IOException | UncheckedIOException e) {
			status = lastCode == -1 ? OFFLINE : FAILED;
			throw new NetException(lastCode, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[][] split(byte[] body) {
		Vector<byte[]> parts = new Vector<byte[]>();
		for (ByteArrayInputStream in = new ByteArrayInputStream(body); in.available() > 0;) {
			parts.addElement(DataIO.readBytes(in));
		}
		return parts.toArray(new byte[parts.size()][]);
	}

	/** OK, FAILED or OFFLINE, for the last request. */
	public static int getStatus() {
		return status;
	}

	/** The URL of the last request, or null before the first. */
	public static String getLastUrl() {
		return lastUrl;
	}

	/** The HTTP code of the last reply, or -1 when none came. */
	public static int getLastCode() {
		return lastCode;
	}
}
