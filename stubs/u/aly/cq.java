package u.aly;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): writes the cache's content as bytes
 * (ck reads them).
 */
public final class cq {
	public byte[] a(az cache) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(cache.ids.size());
		for (Map.Entry<String, ay> e : cache.ids.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue().value);
			out.writeLong(e.getValue().time);
		}
		out.writeInt(cache.changes == null ? -1 : cache.changes.size());
		if (cache.changes != null) {
			for (ax c : cache.changes) {
				out.writeUTF(c.value);
				out.writeLong(c.time);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}
}
