package ralrarex.android.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;

/**
 * A row of the game server's t_gamedata table, known by owner, record and slot, with named
 * columns (see SyncService.syncRecord). A column put with a value is to be set on the server; a
 * column put with null asks for the server's value. Numbers and texts are sent as their UTF-8 text.
 */
public final class RecordSet {
	private static final String TABLE = "t_gamedata";

	public final Flags ownerKey;
	public final Flags recordKey;
	public final Flags slotKey;
	/** The columns in the order they were first put. */
	public final Map<String, byte[]> columns = new LinkedHashMap<String, byte[]>();
	/** Whether the server's reply carried this row. */
	public boolean received;

	/** The player's own row in the slot. */
	public RecordSet(byte slot) {
		this(0, 0, slot);
	}

	private RecordSet(int owner, int record, int slot) {
		ownerKey = new Flags(owner);
		recordKey = new Flags(record);
		slotKey = new Flags(slot);
	}

	/** The row's place among rows of the same record. */
	public int getOrder() {
		return slotKey.get();
	}

	/** A row with the same keys and only the columns to set (set) or to get (!set). */
	public RecordSet select(boolean set) {
		RecordSet r = new RecordSet(ownerKey.get(), recordKey.get(), slotKey.get());
		for (Map.Entry<String, byte[]> c : columns.entrySet()) {
			if ((c.getValue() != null) == set) {
				r.columns.put(c.getKey(), c.getValue());
			}
		}
		return r;
	}

	public RecordSet copy() {
		RecordSet r = new RecordSet(ownerKey.get(), recordKey.get(), slotKey.get());
		r.columns.putAll(columns);
		r.received = received;
		return r;
	}

	public void put(String name, byte[] value) {
		columns.put(name, value);
	}

	public void put(String name, String value) {
		put(name, value.getBytes(StandardCharsets.UTF_8));
	}

	public void put(String name, int value) {
		put(name, String.valueOf(value));
	}

	public void put(String name, long value) {
		put(name, String.valueOf(value));
	}

	/**
	 * Writes the owner, record and slot ints, the column count, then each column's name and its
	 * value as encoded for the table (SyncService.encodeField), an int length (-1 for null) and bytes.
	 */
	public void write(OutputStream out) throws IOException {
		DataIO.writeInt(out, ownerKey.get());
		DataIO.writeInt(out, recordKey.get());
		DataIO.writeInt(out, slotKey.get());
		DataIO.writeInt(out, columns.size());
		for (Map.Entry<String, byte[]> c : columns.entrySet()) {
			DataIO.writeString(out, c.getKey());
			DataIO.writeBytes(out, SyncService.encodeField(TABLE, c.getKey(), c.getValue()), true);
		}
	}
}
