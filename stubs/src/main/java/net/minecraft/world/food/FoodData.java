// Stand-in for Minecraft: a player's hunger and saturation.
package net.minecraft.world.food;

/**
 * Unlike Minecraft, nothing here ever drains hunger or saturation.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;

    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }

    public void eat(FoodProperties food) {
        foodLevel = Math.min(20, foodLevel + food.nutrition());
        saturationLevel = Math.min(foodLevel, saturationLevel + food.saturation());
    }
}
