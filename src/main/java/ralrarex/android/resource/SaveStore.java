package ralrarex.android.resource;

/**
 * RecordStore as the support form reads and writes it: the store of saves (open(0)), its records
 * by number, and whole-slot writes.
 */
public final class SaveStore {
	private final RecordStore store;

	private SaveStore(RecordStore store) {
		this.store = store;
	}

	public static SaveStore open(int number) {
		return new SaveStore(RecordStore.open(number));
	}

	public static void close() {
		RecordStore.close();
	}

	/** Record n of store s. */
	public static byte[] readChunk(int s, int n) {
		return RecordStore.readRecord(s, n);
	}

	/** Writes the first save slot (record 1 of store 0). */
	public static void writeAll(byte[] data) {
		RecordStore.writeRecord(0, 1, data);
	}

	/**
	 * The records of the store, at least the system record and the save slot (a record never
	 * written counts, and reads as null): a device that never saved takes a whole store sent from
	 * another.
	 */
	public int size() {
		return Math.max(store.getRecordCount(), 2);
	}

	public int sizeOf(int n) {
		return store.sizeOf(n);
	}

	public byte[] get(int n) {
		return store.readRecord(n);
	}

	public void set(int n, byte[] data) {
		store.writeRecord(n, data);
	}
}
