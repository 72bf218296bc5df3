// Stand-in for Minecraft: a kind of fluid.
package net.minecraft.world.level.material;

public enum Fluid {
    EMPTY, WATER, LAVA
}
