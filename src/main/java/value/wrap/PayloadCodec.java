package value.wrap;

import ralrarex.android.util.Base64;
import ralrarex.android.util.UrlText;

/**
 * The text form of a payload that an Intent carries to a companion app and back: Base64.
 */
public final class PayloadCodec {
	private PayloadCodec() {
	}

	public static UrlText encode(byte[] data) {
		return new UrlText(Base64.encode(data));
	}

	public static byte[] decode(String text) {
		return Base64.decode(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}
}
