// Stand-in for Minecraft: the NBT end marker, also the empty value.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return 0; }
    @Override public void write(DataOutput out) {}
    @Override public Tag copy() { return this; }
    @Override public String toString() { return "END"; }
}
