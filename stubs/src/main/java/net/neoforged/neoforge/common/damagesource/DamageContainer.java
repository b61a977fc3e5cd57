// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

/** The damage of one hit as it passes through the damage events: its source, amount and reductions. */
public class DamageContainer {
    private final DamageSource source;
    private float newDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    /**
     * Records how much of the damage a reduction (such as absorption) takes, after the modifiers
     * added for that reduction have changed it, and takes it off the new damage.
     */
    public void setReduction(Reduction type, float amount) {
        for (IReductionFunction modifier : modifiers.getOrDefault(type, List.of())) {
            amount = modifier.modify(this, amount);
        }
        float reduction = Math.max(0.0F, amount);
        reductions.put(type, reduction);
        newDamage -= reduction;
    }

    public void addModifier(Reduction type, IReductionFunction modifier) {
        modifiers.computeIfAbsent(type, ignored -> new ArrayList<>()).add(modifier);
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }

    public enum Reduction {
        ARMOR,
        ENCHANTMENTS,
        MOB_EFFECTS,
        ABSORPTION
    }
}
