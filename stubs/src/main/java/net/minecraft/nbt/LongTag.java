// Stand-in for Minecraft: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    @Override public byte getId() { return 4; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "L"; }
}
