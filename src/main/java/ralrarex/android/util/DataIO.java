package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Big-endian binary reads and writes on streams.
 * Reads throw no checked exception: a stream that ends early or fails throws UncheckedIOException.
 * Byte blocks are an int length (-1 for null) followed by the bytes; strings are UTF-8 blocks.
 */
public final class DataIO {
	private DataIO() {
	}

	/** Reads the stream to its end. */
	public static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static byte readByte(InputStream in) {
		return (byte) read(in);
	}

	public static boolean readBoolean(InputStream in) {
		return read(in) != 0;
	}

	public static short readShort(InputStream in) {
		return (short) ((read(in) << 8) | read(in));
	}

	public static int readInt(InputStream in) {
		return (read(in) << 24) | (read(in) << 16) | (read(in) << 8) | read(in);
	}

	public static long readLong(InputStream in) {
		return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
	}

	public static float readFloat(InputStream in) {
		return Float.intBitsToFloat(readInt(in));
	}

	/** Reads exactly n bytes. */
	public static byte[] readBytes(InputStream in, int n) {
		byte[] data = new byte[n];
		try {
			for (int off = 0, r; off < n; off += r) {
				if ((r = in.read(data, off, n - off)) < 0) {
					throw new UncheckedIOException(new java.io.EOFException());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return data;
	}

	/** Reads a block written by writeBytes(out, data, true): null for length -1. */
	public static byte[] readBytes(InputStream in) {
		int n = readInt(in);
		return n < 0 ? null : readBytes(in, n);
	}

	/** The same as readBytes(in). */
	public static byte[] readByteArray(InputStream in) {
		return readBytes(in);
	}

	/** The same as readBytes(in). */
	public static byte[] readBlock(InputStream in) {
		return readBytes(in);
	}

	public static String readString(InputStream in) {
		return StringUtil.decode(readBytes(in));
	}

	/** write(out, v) writes v as the typed method for its type does. */
	public static void write(OutputStream out, int v) throws IOException {
		writeInt(out, v);
	}

	public static void write(OutputStream out, short v) throws IOException {
		writeShort(out, v);
	}

	public static void write(OutputStream out, long v) throws IOException {
		writeLong(out, v);
	}

	public static void write(OutputStream out, float v) throws IOException {
		writeFloat(out, v);
	}

	public static void write(OutputStream out, boolean v) throws IOException {
		writeBoolean(out, v);
	}

	public static void write(OutputStream out, String v) throws IOException {
		writeString(out, v);
	}

	public static void writeBoolean(OutputStream out, boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	public static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		writeShort(out, v >>> 16);
		writeShort(out, v);
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static void writeFloat(OutputStream out, float v) throws IOException {
		writeInt(out, Float.floatToIntBits(v));
	}

	/** Writes the bytes, preceded by their length (-1 for null) when withLength is set. */
	public static void writeBytes(OutputStream out, byte[] data, boolean withLength) throws IOException {
		if (withLength) {
			writeInt(out, data == null ? -1 : data.length);
		}
		if (data != null) {
			out.write(data);
		}
	}

	/** The same as writeBytes. */
	public static void writeByteArray(OutputStream out, byte[] data, boolean withLength) throws IOException {
		writeBytes(out, data, withLength);
	}

	/** The same as writeBytes. */
	public static void writeBlock(OutputStream out, byte[] data, boolean withLength) throws IOException {
		writeBytes(out, data, withLength);
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		writeBytes(out, s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
	}

	/** Writes the row count, then each row as its length and values. */
	public static void writeIntMatrix(OutputStream out, int[][] rows) throws IOException {
		writeInt(out, rows.length);
		for (int[] row : rows) {
			writeInt(out, row.length);
			for (int v : row) {
				writeInt(out, v);
			}
		}
	}

	private static int read(InputStream in) {
		int b;
		try {
			b = in.read();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (b < 0) {
			throw new UncheckedIOException(new java.io.EOFException());
		}
		return b;
	}
}
