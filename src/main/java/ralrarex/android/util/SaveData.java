package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A saved record: ints, longs, texts, byte blocks and child records. It starts as copies of the
 * arrays it is made with (the defaults), and load/toBytes read and write it whole. The bytes are
 * each part's count then its items (DataIO), children as nested blocks.
 */
public final class SaveData {
	public int[] values;
	public long[] longs;
	public String[] strings;
	public byte[][] bytes;
	public SaveData[] children;
	/** Other names of the arrays that some callers read (the same arrays). */
	public int[] ints, options, flags, counts, state, intValues, b;
	public long[] longData;
	public byte[][] byteValues, sections, urls, blobs, blocks;
	public String[] stringValues, texts, names;

	public SaveData() {
		this(new SaveData[0], new int[0], new long[0], new String[0], new byte[0][]);
	}

	public SaveData(SaveData[] children, int[] values, long[] longs, String[] strings, byte[][] bytes) {
		this.children = new SaveData[children.length];
		for (int i = 0; i < children.length; i++) {
			this.children[i] = children[i] == null ? null : children[i].copy();
		}
		this.values = values.clone();
		this.longs = longs.clone();
		this.strings = strings.clone();
		this.bytes = new byte[bytes.length][];
		for (int i = 0; i < bytes.length; i++) {
			this.bytes[i] = bytes[i] == null ? null : bytes[i].clone();
		}
		alias();
	}

	/** Points the other names at the arrays. */
	private void alias() {
		ints = options = flags = counts = state = intValues = b = values;
		longData = longs;
		byteValues = sections = urls = blobs = blocks = bytes;
		stringValues = texts = names = strings;
	}

	private SaveData copy() {
		return new SaveData(children, values, longs, strings, bytes);
	}

	/** Replaces every part with what toBytes wrote. */
	public void load(byte[] data) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		values = new int[DataIO.readInt(in)];
		for (int i = 0; i < values.length; i++) {
			values[i] = DataIO.readInt(in);
		}
		longs = new long[DataIO.readInt(in)];
		for (int i = 0; i < longs.length; i++) {
			longs[i] = DataIO.readLong(in);
		}
		strings = new String[DataIO.readInt(in)];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = DataIO.readBoolean(in) ? DataIO.readString(in) : null;
		}
		bytes = new byte[DataIO.readInt(in)][];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = DataIO.readBytes(in);
		}
		alias();
		children = new SaveData[DataIO.readInt(in)];
		for (int i = 0; i < children.length; i++) {
			byte[] child = DataIO.readBytes(in);
			if (child != null) {
				children[i] = new SaveData();
				children[i].load(child);
			}
		}
	}

	/** The same as toBytes. */
	public byte[] save() {
		return toBytes();
	}

	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataIO.writeInt(out, values.length);
			for (int v : values) {
				DataIO.writeInt(out, v);
			}
			DataIO.writeInt(out, longs.length);
			for (long v : longs) {
				DataIO.writeLong(out, v);
			}
			DataIO.writeInt(out, strings.length);
			for (String s : strings) {
				DataIO.writeBoolean(out, s != null);
				if (s != null) {
					DataIO.writeString(out, s);
				}
			}
			DataIO.writeInt(out, bytes.length);
			for (byte[] b : bytes) {
				DataIO.writeBytes(out, b, true);
			}
			DataIO.writeInt(out, children.length);
			for (SaveData c : children) {
				DataIO.writeBytes(out, c == null ? null : c.toBytes(), true);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
