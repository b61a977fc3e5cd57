/*
 * Contract for wave-four beasts: an authored base health and an aggression flag that canAttack
 * reads. Effective max health multiplies the authored health by each Mob's individual strength
 * multiplier.
 */
package com.jalvilix.martialarts.entity.wave4;

import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;

import net.minecraft.world.entity.Mob;

public interface WaveFourSpiritBeast extends EffectiveHealthCarrier {
    double authoredEffectiveHealth();

    boolean naturallyAggressive();

    @Override
    default double effectiveMaxHealth() {
        double authored = authoredEffectiveHealth();
        return this instanceof Mob mob
                ? authored * BeastIndividualStrength.multiplier(mob)
                : authored;
    }
}
