/*
 * A hostile ground beast that seeks out dropped items, eats them, and grows in up to two stages.
 * Each eaten item raises a counter capped at 10. Every 5 items form one stage, and a stage change
 * rebuilds transient health and damage modifiers while keeping health at the same fraction of max.
 * Only the counter is saved. On load the modifiers are rebuilt from it and the saved health is
 * applied afterwards, because transient modifiers are not written to saves.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class TaotieSpawnEntity extends AbstractWaveFourMonsterEntity {
    /**
     * At the cap of 10 items the stage is 2, which gives +100 max health and +12 attack damage.
     */
    public static final int MAX_DEVOURED_ITEMS = 10;
    public static final int ITEMS_PER_GROWTH = 5;
    public static final double HEALTH_PER_GROWTH = 50.0D;
    public static final double DAMAGE_PER_GROWTH = 6.0D;

    /**
     * Fixed ids let refreshGrowthAttributes remove the previous modifier before adding a new one,
     * so bonuses replace each other rather than stack.
     */
    private static final Identifier GROWTH_HEALTH_ID = Identifier.fromNamespaceAndPath(
            "martialarts",
            "taotie_growth_health");
    private static final Identifier GROWTH_DAMAGE_ID = Identifier.fromNamespaceAndPath(
            "martialarts",
            "taotie_growth_damage");

    private int devouredItems;

    public TaotieSpawnEntity(EntityType<? extends TaotieSpawnEntity> type, Level level) {
        super(type, level);
        // The item-seeking goal is added here at priority 1. Its filter skips items the helper
        // marks as protected recent player drops, and devour handles the eating.
        goalSelector.addGoal(1, new WaveFourBeastSupport.SeekItemGoal(
                this,
                5.0D,
                1.20D,
                true,
                false,
                item -> !WaveFourBeastSupport.protectedRecentPlayerDrop(item),
                this::devour));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 520.0D)
                .add(Attributes.ATTACK_DAMAGE, 54.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.26D)
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.35D)
                .add(Attributes.ARMOR, 4.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends TaotieSpawnEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random,
                TaotieSpawnEntity.class, 64.0D, 3, 6, false, true);
    }

    @Override
    public double authoredEffectiveHealth() {
        // 520 plus 50 per stage, so stage 2 gives 620, matching the base health plus the health
        // modifier.
        return 520.0D + growthStage() * HEALTH_PER_GROWTH;
    }

    @Override
    public double effectiveMaxHealth() {
        // Uses the live max health, which includes growth modifiers, and never reports less than
        // 1.
        return Math.max(1.0D, getMaxHealth());
    }

    private void devour(ItemEntity item) {
        // Checked again when eating, since the item may have been picked up, removed or protected
        // after the goal chose it.
        if (item == null || !item.isAlive() || WaveFourBeastSupport.protectedRecentPlayerDrop(item)) {
            return;
        }

        item.discard();
        int oldStage = growthStage();
        // Saturates at 10. Items eaten after that are still destroyed, but they give no further
        // growth.
        devouredItems = Math.min(MAX_DEVOURED_ITEMS, devouredItems + 1);
        // Attributes are rebuilt only when a stage boundary is crossed. For example, 4→5 moves
        // stage 0→1, while 5→6 changes nothing.
        if (growthStage() != oldStage) {
            refreshGrowthAttributes();
        }
        playSound(SoundEvents.GENERIC_EAT.value(), 1.0F, 0.58F);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + getBbHeight() * 0.55D, getZ(),
                    5, 0.35D, 0.30D, 0.35D, 0.01D);
        }
    }

    private int growthStage() {
        // For example, 7 items gives 7/5 = 1, and 10 items gives 2.
        return Math.min(2, devouredItems / ITEMS_PER_GROWTH);
    }

    private void refreshGrowthAttributes() {
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        // The health fraction is taken before the modifiers change and clamped to 0..1. For
        // example, 260/520 = 0.5; after +50 the max is 570, and health becomes 285.
        double fraction = getMaxHealth() <= 0.0D ? 1.0D : Math.max(0.0D, Math.min(1.0D, getHealth() / getMaxHealth()));

        if (health != null) {
            // Removed first so a repeated refresh never leaves two growth bonuses. At stage 0 none
            // is added back.
            health.removeModifier(GROWTH_HEALTH_ID);
            if (growthStage() > 0) {
                health.addTransientModifier(new AttributeModifier(
                        GROWTH_HEALTH_ID,
                        growthStage() * HEALTH_PER_GROWTH,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }

        if (damage != null) {
            damage.removeModifier(GROWTH_DAMAGE_ID);
            if (growthStage() > 0) {
                damage.addTransientModifier(new AttributeModifier(
                        GROWTH_DAMAGE_ID,
                        growthStage() * DAMAGE_PER_GROWTH,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }

        // Runs after both modifiers are in place, so getMaxHealth already includes the new bonus.
        setHealth((float) (getMaxHealth() * fraction));
    }

    public int devouredItems() {
        return devouredItems;
    }

    public boolean isFattenedForGluttony() {
        // True from 5 devoured items on, which is the same as stage 1 or higher.
        return devouredItems >= ITEMS_PER_GROWTH;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Wave4DevouredItems", devouredItems);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Saved counts outside 0..10 are clamped, so the stage can never exceed 2.
        devouredItems = Mth.clamp(input.getIntOr("Wave4DevouredItems", 0), 0, MAX_DEVOURED_ITEMS);
        // Loading clamps health to the ungrown maximum, so the saved value is set again once
        // growth is rebuilt. Data without one keeps the rescaled health.
        float savedHealth = input.getFloatOr("Health", -1.0F);
        refreshGrowthAttributes();
        if (savedHealth >= 0.0F) setHealth(savedHealth);
    }
}
