package u.aly;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): fills the cache's content from the
 * bytes cq wrote.
 */
public final class ck {
	public void a(az cache, byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			cache.ids.put(key, new ay(in.readUTF(), in.readLong()));
		}
		int n = in.readInt();
		cache.changes = n < 0 ? null : new ArrayList<ax>();
		for (; n > 0; n--) {
			cache.changes.add(new ax(in.readUTF(), in.readLong()));
		}
	}
}
