// Stand-in for Minecraft: a player's hunger and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;

    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }

    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    public void eat(int food, float saturation) {
        foodLevel = Math.min(20, foodLevel + food);
        saturationLevel = Math.min(foodLevel, saturationLevel + saturation);
    }
}
