// Stand-in for Minecraft: what eating an item gives (hunger points and saturation) and whether it can be eaten when full.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
