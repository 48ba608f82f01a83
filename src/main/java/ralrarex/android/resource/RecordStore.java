package ralrarex.android.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Vector;

import ralrarex.android.data.ResourceIndex;
import ralrarex.android.util.DataIO;

/**
 * Numbered stores of numbered records; one store is held open at a time.
 * <p>
 * Store 1 is the game data that ships with the app: its record n is the asset
 * "&lt;name&gt;.dat", read through ResourceLoader, where name is the n-th name given to
 * ResourceIndex.setGroups (xls, sound, title, com, ...). Every other store is a file in the app's
 * private files, FileSystem.getFile("store&lt;n&gt;.dat"): the record count (int), then each record
 * as an int length (-1 for none) and its bytes (DataIO). Store 0 holds the saves: record 0 the
 * system record, record n + 1 save slot n. A record never written reads as null.
 * <p>
 * Writes stay in memory until flush, close or the static writeRecord writes the store's file.
 * Errors are unchecked (UncheckedIOException).
 */
public final class RecordStore {
	private static final int DATA_STORE = 1;

	private static RecordStore current;
	/** The record that readRecord() reads next. */
	private static int next;

	private final int number;
	private final Vector<byte[]> records = new Vector<byte[]>();
	private boolean changed;

	private RecordStore(int number) {
		this.number = number;
		if (number != DATA_STORE && file(number).exists()) {
			try (InputStream in = new FileInputStream(file(number))) {
				for (int n = DataIO.readInt(in); records.size() < n;) {
					records.addElement(DataIO.readBytes(in));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private static File file(int number) {
		return FileSystem.getFile("store" + number + ".dat");
	}

	/** Opens the store, closing the one held before when it is another. */
	public static synchronized RecordStore open(int number) {
		if (current != null && current.number != number) {
			close();
		}
		if (current == null) {
			current = new RecordStore(number);
		}
		return current;
	}

	/** Writes the open store's changes and closes it. */
	public static synchronized void close() {
		flush();
		current = null;
	}

	/** Writes the open store's changes to its file. */
	public static synchronized void flush() {
		if (current == null || !current.changed) {
			return;
		}
		try (OutputStream out = new FileOutputStream(file(current.number))) {
			DataIO.writeInt(out, current.records.size());
			for (byte[] data : current.records) {
				DataIO.writeBytes(out, data, true);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		current.changed = false;
	}

	/** A record of a store, which is left open. */
	public static synchronized byte[] readRecord(int store, int record) {
		return open(store).readRecord(record);
	}

	/** Writes a record of a store, which is left open, and its file. */
	public static synchronized void writeRecord(int store, int record, byte[] data) {
		open(store).writeRecord(record, data);
		flush();
	}

	/** Starts a sequential read: readRecord() reads records 0, 1, 2... of the store opened. */
	public static void beginRead() {
		next = 0;
	}

	/** The next record of a sequential read (see beginRead). */
	public byte[] readRecord() {
		return readRecord(next++);
	}

	/** The record's bytes, or null when it was never written. */
	public byte[] readRecord(int record) {
		if (number == DATA_STORE) {
			return ResourceLoader.readBytes(ResourceIndex.getName(record) + ".dat");
		}
		return record < records.size() ? records.elementAt(record) : null;
	}

	public void writeRecord(int record, byte[] data) {
		if (record >= records.size()) {
			records.setSize(record + 1);
		}
		records.setElementAt(data, record);
		changed = true;
	}

	/** The number of records, the last one written included. */
	public int getRecordCount() {
		return records.size();
	}

	/** The record's length in bytes; 0 when it was never written. */
	public int sizeOf(int record) {
		byte[] data = readRecord(record);
		return data == null ? 0 : data.length;
	}
}
