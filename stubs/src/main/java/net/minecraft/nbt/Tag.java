// Stand-in for Minecraft: an NBT value; each kind has its binary type id (0-12).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    /** Writes the payload only (no type id, no name), big-endian. */
    void write(DataOutput out) throws IOException;

    Tag copy();
}
