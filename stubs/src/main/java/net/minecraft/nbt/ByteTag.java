// Stand-in for Minecraft: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    @Override public byte getId() { return 1; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
}
