// Stand-in for Minecraft: the kind of click made in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE
}
