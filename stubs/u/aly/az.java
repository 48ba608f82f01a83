package u.aly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for a piece of the Umeng analytics SDK (see a_2): the cache's content, the ids by key
 * and the earlier values.
 */
public final class az {
	Map<String, ay> ids = new HashMap<String, ay>();
	List<ax> changes;

	public void a(List<ax> changes) {
		this.changes = changes;
	}

	public void a(Map<String, ay> ids) {
		this.ids = ids;
	}

	/** With false, the earlier values are dropped. */
	public void b(boolean keep) {
		if (!keep) {
			changes = null;
		}
	}
}
