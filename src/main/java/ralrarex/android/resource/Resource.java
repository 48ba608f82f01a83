package ralrarex.android.resource;

/**
 * ResourceArchive's entries under the name the start-up uses.
 */
public final class Resource {
	private Resource() {
	}

	/** The same as ResourceArchive.readBytes. */
	public static byte[] open(int archive, int entry) {
		return ResourceArchive.readBytes(archive, entry);
	}
}
