// Stand-in for Minecraft: an NBT number of any width.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
