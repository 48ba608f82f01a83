package ralrarex.android.resource;

/**
 * The numbered archives read as resources: archive n is RecordStore n (archive 0 the saved
 * records, archive 1 the game data), an entry a record. An entry opened with openEntry is read
 * record by record (readRecord) or as a block (readBlock; block 0 is the whole entry).
 */
public final class ResourceArchive {
	private final RecordStore store;
	private final int entry;

	private ResourceArchive(RecordStore store, int entry) {
		this.store = store;
		this.entry = entry;
	}

	/** The bytes of an entry of an archive, or null when it has none. */
	public static byte[] readBytes(int archive, int entry) {
		return RecordStore.readRecord(archive, entry);
	}

	/** Starts reading archive entries record by record. */
	public static void beginRead() {
		RecordStore.beginRead();
	}

	/** Opens archive n; its records are read in turn with readRecord. */
	public static ResourceArchive openEntry(int archive) {
		return new ResourceArchive(RecordStore.open(archive), 0);
	}

	/** Ends reading: the archive is closed. */
	public static void endRead() {
		RecordStore.close();
	}

	/** The next record of the open archive. */
	public byte[] readRecord() {
		return store.readRecord();
	}

	/** Block n of the open archive: its record n. */
	public byte[] readBlock(int n) {
		return store.readRecord(entry + n);
	}
}
