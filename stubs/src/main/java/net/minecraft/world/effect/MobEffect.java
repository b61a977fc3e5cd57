// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.effect;

/** A kind of status effect. */
public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category) {
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }
}
