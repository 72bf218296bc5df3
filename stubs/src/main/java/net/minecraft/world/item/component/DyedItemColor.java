// Stand-in for Minecraft: the dye colour of an item such as leather armour.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
