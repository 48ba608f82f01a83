package ralrarex.android.data;

/**
 * The names of the groups of game data: RecordStore 1's record n is the asset named after the
 * n-th name (see RecordStore).
 */
public final class ResourceIndex {
	private static String[] groups = new String[0];

	private ResourceIndex() {
	}

	/** Forgets the names given before. */
	public static void init() {
		groups = new String[0];
	}

	public static void setGroups(String[] names) {
		groups = names;
	}

	public static String getName(int group) {
		return groups[group];
	}
}
