// Stand-in for Minecraft: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    @Override public byte getId() { return 6; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "d"; }
}
