/*
 * A herd beast that never picks prey on its own and only retaliates, with a natural-spawn rule and
 * a single targeting gate. canAttack is that gate: doHurtTarget checks it before each hit, and
 * aiStep checks it every server tick to drop a target that has become invalid, for example a
 * player who starts dueling. hurtServer ignores damage from its own species and from dueling
 * players. Spawn density is limited through SpiritBeastEcology with a search radius of 40 and a
 * cap of 5.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Herd spirit beast that strikes back at whatever hurts it. */
public final class QiStagEntity extends PathfinderMob {
    /**
     * Search radius passed to the herd-spawn density check.
     */
    private static final double DENSITY_RADIUS = 40.0;
    /**
     * Maximum herd members allowed within DENSITY_RADIUS when deciding a natural spawn.
     */
    private static final int LOCAL_CAP = 5;

    public QiStagEntity(EntityType<? extends QiStagEntity> type, Level level) {
        super(type, level);
    }

    /**
     * FOLLOW_RANGE of 24 bounds how far a target is tracked; MOVEMENT_SPEED is the base that goal
     * speed multipliers scale.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 42.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.65)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /** Natural spawns need solid ground, light above 8, room under the local herd cap
     *  and, on a server level, a wilderness position. */
    public static boolean checkNaturalSpawn(EntityType<? extends QiStagEntity> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The conditions short-circuit in order. An accessor that is not a ServerLevel skips only
        // the wilderness test; ground, light and herd cap still apply.
        return level.getBlockState(pos.below()).blocksMotion()
                && level.getRawBrightness(pos, 0) > 8
                && SpiritBeastEcology.allowsSocialSpawnMember(level, QiStagEntity.class, reason, pos, random,
                        DENSITY_RADIUS, LOCAL_CAP, 2)
                && (!(level instanceof ServerLevel serverLevel)
                        || SpiritBeastEcology.isWildernessSpawn(serverLevel, pos));
    }

    /**
     * Lower numbers have higher priority, so floating beats attacking, and attacking beats
     * cohesion, strolling and looking.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Speed multiplier 1.2; false means the stag stops pursuing a target it cannot see.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, false));
        goalSelector.addGoal(4, new SpiritBeastCohesionGoal(this, 0.95));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.80));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        // This is the only target goal, so targets come from being hurt; setAlertOthers also sets
        // the attacker as the target of nearby stags.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }

    /** Players are valid targets only when the survival rules allow it and they are not
     * dueling; other mobs only when the ecology makes them rivals.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        // Non-server players are always rejected, so this path only passes on the server.
        if (target instanceof Player player) {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !NightEncounterService.isValidSurvivalTarget(serverPlayer)
                    || DuelManager.isDueling(serverPlayer)) {
                return false;
            }
        } else if (!SpiritBeastEcology.canRival(this, target)) {
            return false;
        }
        // Shared final checks: never the same entity type, never allied in either direction, and
        // the vanilla rules must also allow the attack.
        return target.getType() != getType()
                && !isAlliedTo(target)
                && !target.isAlliedTo(this)
                && super.canAttack(target);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false discards the hit entirely, so herd members cannot hurt each other, and
        // duels are not disturbed.
        if (SpiritBeastEcology.sameSpeciesAttack(this, source) || SpiritBeastEcology.isDuelingPlayerAttack(source)) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    /** The attack goal funnels every swing through this hook. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Non-living targets skip the gate and go straight to the vanilla hit.
        if (target instanceof LivingEntity living && !canAttack(living)) {
            return false;
        }
        return super.doHurtTarget(level, target);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Runs on every server tick after the vanilla step.
        if (!level().isClientSide()) {
            BeastIndividualStrength.ensureApplied(this);
        }
        // Conditions can change after a target was set, such as a duel starting, so the target is
        // checked again each tick and dropped with its path.
        if (!level().isClientSide() && getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
            getNavigation().stop();
        }
    }
}
