package u.aly;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (u.aly.d_2 uses it): a tracker of one device id,
 * kept under its key in d_2's cache (umeng_it.cache) with the earlier values it had. The SDK's
 * trackers read device ids; the stand-in's (e_2, g_2, b_2, j, i, h_2) read none.
 */
public abstract class a_2 {
	private final String key;
	private ay id;
	private List<ax> changes;
	private boolean valid = true;

	protected a_2(String key) {
		this.key = key;
	}

	/** The id as the device gives it now; null when it gives none. */
	protected abstract String f();

	/** Reads the id again; true when it changed (the old value goes to the changes). */
	public boolean a() {
		String value = f();
		valid = value != null;
		if (!valid || (id != null && value.equals(id.value))) {
			return false;
		}
		if (id != null) {
			if (changes == null) {
				changes = new ArrayList<ax>();
			}
			changes.add(new ax(id.value, id.time));
		}
		id = new ay(value, System.currentTimeMillis());
		return true;
	}

	/** The key. */
	public String b() {
		return key;
	}

	/** Whether the device gave the id at the last read. */
	public boolean c() {
		return valid;
	}

	/** The id, or null. */
	public ay d() {
		return id;
	}

	/** The earlier values, or null. */
	public List<ax> e() {
		return changes;
	}

	public void a(List<ax> changes) {
		this.changes = changes;
	}

	/** Takes its id and changes from the cache. */
	public void a(az cache) {
		id = cache.ids.get(key);
		changes = cache.changes;
	}
}
