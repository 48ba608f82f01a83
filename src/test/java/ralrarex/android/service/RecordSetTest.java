/*
 * Checks what RecordSet, built with byte 0, writes: three zero ints, the column count, then each
 * key as a string followed by a length-prefixed value. select splits the columns into those that
 * have values and those set to null.
 */
package ralrarex.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import ralrarex.android.util.DataIO;

/** The profile row that SyncService.syncRecord sends: columns to set or get, in the reply's own layout. */
public class RecordSetTest {
	@Test
	public void writesKeysAndEncodedColumnsInTheReplyLayout() throws Exception {
		RecordSet row = new RecordSet((byte) 0);
		row.put("rank", 5);
		row.put("s0", "1&0");
		// Putting "rank" again replaces 5 with 7 and keeps a single entry, so the count read later
		// is 2, with rank still first.
		row.put("rank", 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		row.write(out);

		// Read as syncRecords reads a reply block.
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(0, DataIO.readInt(in));
		assertEquals(0, DataIO.readInt(in));
		assertEquals(0, DataIO.readInt(in));
		assertEquals(2, DataIO.readInt(in));
		assertEquals("rank", DataIO.readString(in));
		assertArrayEquals("7".getBytes(), DataIO.readBytes(in, DataIO.readInt(in)));
		assertEquals("s0", DataIO.readString(in));
		// String values are written inside single quotes ("1&0" becomes '1&0'), while the number 7
		// is written bare.
		assertArrayEquals("'1&0'".getBytes(), DataIO.readBytes(in, DataIO.readInt(in)));
		// Nothing may trail the last column.
		assertEquals(0, in.available());
	}

	@Test
	public void columnsWithValuesAreSetAndNullOnesAreAskedFor() {
		RecordSet row = new RecordSet((byte) 0);
		row.put("rank", 5L);
		row.put("p0", (byte[]) null);
		// select(true) keeps only the columns with values; select(false) keeps the null ones,
		// whose values stay null.
		assertEquals("[rank]", row.select(true).columns.keySet().toString());
		RecordSet get = row.select(false);
		assertEquals("[p0]", get.columns.keySet().toString());
		assertNull(get.columns.get("p0"));
	}
}
