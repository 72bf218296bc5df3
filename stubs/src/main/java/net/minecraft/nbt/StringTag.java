// Stand-in for Minecraft: an NBT string (modified UTF-8 with a 2-byte length).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    @Override public byte getId() { return 8; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
