// Stand-in for the host's (Minecraft) class net.minecraft.world.food.FoodData: only what the mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level 0..20 (starts full) and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** eat: adds food (capped at 20) and food * modifier * 2 saturation (capped at the food level). */
    public void m_38707_(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public int m_38702_() { return foodLevel; }

    /** needsFood */
    public boolean m_38721_() { return foodLevel < 20; }
}
