// Stand-in for Minecraft: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    @Override public byte getId() { return 2; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
