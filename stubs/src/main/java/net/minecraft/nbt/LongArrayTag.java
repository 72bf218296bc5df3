// Stand-in for Minecraft: an NBT array of long (4-byte length, then the elements).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    long[] getAsLongArray() { return data; }

    @Override public byte getId() { return 12; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints the plain Arrays.toString form, such as [1, 2], unlike Minecraft, which prints SNBT
     * such as [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
