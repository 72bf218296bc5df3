// Stand-in for Minecraft: the material of doors and buttons (iron doors need redstone).
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(boolean canOpenByHand) {
}
