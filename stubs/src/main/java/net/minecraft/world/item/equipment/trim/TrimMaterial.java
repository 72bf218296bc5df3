// Stand-in for Minecraft: an armour trim material; known only by its registry id here.
package net.minecraft.world.item.equipment.trim;

public final class TrimMaterial {
}
