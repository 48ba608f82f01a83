package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An archive of named entries, stored as a ZIP file; the entries are read into memory when it opens.
 */
public final class ArchiveReader {
	private final Vector<String> names = new Vector<String>();
	private final Vector<byte[]> entries = new Vector<byte[]>();

	public ArchiveReader(byte[] data) {
		this(new ByteArrayInputStream(data));
	}

	public ArchiveReader(InputStream in) {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					names.addElement(e.getName());
					entries.addElement(DataIO.readAll(zip));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The index of the named entry, or -1 when the archive lacks it. */
	public int offsetOf(String name) {
		return names.indexOf(name);
	}

	/** Whether the archive has the named entry. */
	public boolean contains(String name) {
		return offsetOf(name) != -1;
	}

	/** The named entry's bytes, or null when the archive lacks it. */
	public byte[] read(String name) {
		int i = offsetOf(name);
		return i == -1 ? null : entries.elementAt(i);
	}

	/** A stream on the named entry, or null when the archive lacks it. */
	public InputStream openStream(String name) {
		byte[] data = read(name);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	/** The same as openStream. */
	public InputStream open(String name) {
		return openStream(name);
	}

	public void close() {
		names.clear();
		entries.clear();
	}
}
