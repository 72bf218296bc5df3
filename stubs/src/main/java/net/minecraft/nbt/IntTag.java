// Stand-in for Minecraft: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    @Override public byte getId() { return 3; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + ""; }
}
