// Stand-in for Minecraft: an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    @Override public byte getId() { return 5; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "f"; }
}
