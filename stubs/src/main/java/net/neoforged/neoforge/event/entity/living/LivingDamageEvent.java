// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import net.neoforged.bus.api.Event;

public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    /** Fired after a living entity took damage, with the amount dealt. */
    public static class Post extends LivingDamageEvent {
        private final float inflictedDamage;

        public Post(LivingEntity entity, DamageSource source, float inflictedDamage) {
            super(entity, source);
            this.inflictedDamage = inflictedDamage;
        }

        public float getInflictedDamage() {
            return inflictedDamage;
        }
    }
}
