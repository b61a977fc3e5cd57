// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level, saturation and the exhaustion that wears them down. */
public class FoodData {
    private static final float EXHAUSTION_PER_POINT = 4.0F;

    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturationLevel) {
        this.saturationLevel = Math.max(0.0F, Math.min(foodLevel, saturationLevel));
    }

    /** Eating adds the food's nutrition (up to 20) and saturation (up to the food level). */
    public void eat(FoodProperties food) {
        setFoodLevel(foodLevel + food.nutrition());
        setSaturation(saturationLevel + food.saturation());
    }

    /** Every 4 points of exhaustion cost one point of saturation, or of food once saturation is gone. */
    public void addExhaustion(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
        while (exhaustionLevel >= EXHAUSTION_PER_POINT) {
            exhaustionLevel -= EXHAUSTION_PER_POINT;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(0.0F, saturationLevel - 1.0F);
            } else {
                foodLevel = Math.max(0, foodLevel - 1);
            }
        }
    }
}
