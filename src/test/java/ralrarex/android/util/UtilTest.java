/*
 * Round-trips the util helpers: DataIO values through a byte stream, StringUtil splitting and
 * formatting, and zip entries read as lines. It also covers NetworkState text lookup, compression
 * and key scrambling, and a triangle hit test in the x-z plane.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import ralrarex.android.geom.Collision;
import ralrarex.android.graphics.vector.Vector3;

/** The framework's data helpers that saves, tables and requests rest on. */
public class UtilTest {
	@Test
	public void dataIoReadsBackWhatItWrites() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataIO.writeInt(out, -123456789);
		// 40000 exceeds a short, so it reads back as 40000 - 65536 = -25536.
		DataIO.writeShort(out, 40000);
		DataIO.writeLong(out, Long.MIN_VALUE + 5);
		DataIO.writeFloat(out, 1.5f);
		DataIO.writeBoolean(out, true);
		DataIO.writeString(out, "名前");
		// A null block reads back as null, apart from the two-byte block written after it.
		DataIO.writeBytes(out, null, true);
		DataIO.writeBytes(out, new byte[] {7, 8}, true);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(-123456789, DataIO.readInt(in));
		assertEquals((short) 40000, DataIO.readShort(in));
		assertEquals(Long.MIN_VALUE + 5, DataIO.readLong(in));
		assertEquals(1.5f, DataIO.readFloat(in), 0f);
		assertTrue(DataIO.readBoolean(in));
		assertEquals("名前", DataIO.readString(in));
		assertNull(DataIO.readBytes(in));
		assertArrayEquals(new byte[] {7, 8}, DataIO.readBytes(in));
	}

	@Test(expected = UncheckedIOException.class)
	public void dataIoFailsOnAShortStream() {
		// Three bytes are one short of an int's four, and the failure surfaces as an unchecked
		// exception.
		DataIO.readInt(new ByteArrayInputStream(new byte[3]));
	}

	@Test
	public void stringUtilSplitsFormatsAndPads() {
		// The first call keeps the empty field between the two tabs; the second trims each field
		// and drops the blank one.
		assertArrayEquals(new String[] {"1", "", "x"}, StringUtil.split("1\t\tx", "\t", true, false));
		assertArrayEquals(new String[] {"a", "b"}, StringUtil.split(" a |  | b ", "|", false, true));
		// Each <n> takes the nth tab field, so <0> is 2 and <1> is 15.
		assertEquals("2h15m", StringUtil.format("<0>h<1>m", "2\t15"));
		assertEquals("007", StringUtil.padLeft("7", 3, '0'));
		// An empty search text leaves the string unchanged.
		assertEquals("ab", StringUtil.replace("ab", "", "x"));
	}

	@Test
	public void archiveEntriesAndTheirLines() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("text.txt"));
			// The CRLF endings and the blank line are gone from the lines read back.
			out.write("a\tA\r\n\r\nb\tB\n".getBytes("UTF-8"));
		}
		ArchiveReader reader = new ArchiveReader(zip.toByteArray());
		assertEquals(-1, reader.offsetOf("news.txt"));
		// A missing entry gives null, not an empty array.
		assertNull(StringUtil.readEntryLines(reader, "news.txt"));
		assertArrayEquals(new String[] {"a\tA", "b\tB"}, StringUtil.readEntryLines(reader, "text.txt"));
	}

	@Test
	public void localizeReplacesOnlyListedTexts() {
		// A row of one text has no replacement, so "single" comes back unchanged.
		NetworkState.setTexts(new String[][] {{"确定", "OK"}, {"single"}});
		String other = new String("否");
		assertEquals("OK", NetworkState.localize("确定"));
		// An unlisted text comes back as the very same object.
		assertSame(other, NetworkState.localize(other));
		assertEquals("single", NetworkState.localize("single"));
	}

	@Test
	public void compressedAndScrambledDataComeBack() {
		byte[] data = "gamedata gamedata gamedata".getBytes();
		assertArrayEquals(data, Compressor.decompress(Compressor.compress(data)));
		byte[] copy = data.clone();
		byte[] key = {3, 9};
		// Scrambling works in place with the two-byte key, and unscrambling with the same key
		// restores the data.
		ByteUtil.scramble(copy, key);
		assertFalse(java.util.Arrays.equals(data, copy));
		ByteUtil.unscramble(copy, key);
		assertArrayEquals(data, copy);
	}

	@Test(expected = IllegalArgumentException.class)
	public void decompressRefusesOtherData() {
		Compressor.decompress(new byte[] {1, 2, 3});
	}

	@Test
	public void triangleHitTest() {
		Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3(), p = new Vector3();
		a.set(100, 0, 60);
		b.set(120, 0, 50);
		c.set(140, 0, 60);
		// In x-z the points are a(100,60), b(120,50) and c(140,60); p at z 55 lies halfway between
		// apex b and the base at z 60, so it is inside.
		p.set(120, 0, 55);
		assertTrue(Collision.intersects(p, a, b, c));
		// At x=101, edge ab sits at z 60 - 10/20 = 59.5, so the triangle spans only z 59.5 to 60
		// there and z 51 is outside.
		p.set(101, 0, 51);
		assertFalse(Collision.intersects(p, a, b, c));
	}
}
