/*
 * Holds one saved record and streams it with DataIO. write emits type, subtype, variant, slot,
 * value, name and a length-prefixed values list, and read consumes the same fields in the same
 * order, so the two must change together.
 */
package app.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class SaveRecord {
    public int type;
    public int subtype;
    public int variant;
    public int slot;
    public int value;
    public String name;
    public int[] values;

    /**
     * -1 in type, slot and value marks an empty record.
     */
    public SaveRecord() {
        this.type = -1;
        this.subtype = 0;
        this.variant = 0;
        this.slot = -1;
        this.value = -1;
        this.name = "";
    }

    /**
     * values is copied, so later changes to source do not reach the record; slot starts at -1.
     */
    public SaveRecord(final int type, final int subtype, final int variant, final int value, final String name, final int[] source) {
        this.type = type;
        this.subtype = subtype;
        this.variant = variant;
        this.slot = -1;
        this.value = value;
        this.name = name;
        this.values = null;
        if (source != null) {
            this.values = new int[source.length];
            System.arraycopy(source, 0, this.values, 0, this.values.length);
        }
    }

    public final void read(final InputStream inputStream) {
        this.type = DataIO.readInt(inputStream);
        this.subtype = DataIO.readInt(inputStream);
        this.variant = DataIO.readInt(inputStream);
        this.slot = DataIO.readInt(inputStream);
        this.value = DataIO.readInt(inputStream);
        this.name = StringUtil.decode(DataIO.readBytes(inputStream));
        this.values = new int[DataIO.readInt(inputStream)];
        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = DataIO.readInt(inputStream);
        }
    }

    public final void write(final OutputStream outputStream) throws IOException {
        DataIO.writeInt(outputStream, this.type);
        DataIO.writeInt(outputStream, this.subtype);
        DataIO.writeInt(outputStream, this.variant);
        DataIO.writeInt(outputStream, this.slot);
        DataIO.writeInt(outputStream, this.value);
        // A null name is stored as an empty string.
        DataIO.writeString(outputStream, (this.name == null) ? "" : this.name);
        // Null values are written as a zero length, so read returns an empty array, not null.
        if (this.values == null) {
            DataIO.writeInt(outputStream, 0);
        } else {
            DataIO.writeInt(outputStream, this.values.length);
            for (int i = 0; i < this.values.length; ++i) {
                DataIO.writeInt(outputStream, this.values[i]);
            }
        }
    }
}
