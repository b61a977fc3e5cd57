/*
 * Defines a heavy hostile beast that spawns rarely and away from crowding. It attacks valid
 * survival players who are not in a duel, plus rivals chosen by SpiritBeastEcology. canAttack is
 * the single gate, used by the targeting goals, by aiStep to drop a target and by doHurtTarget
 * before each swing. A successful hit also triggers an extra heavy blow of knockback, sound and
 * particles, limited by a cooldown counted down in aiStep.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.GluttonyPath;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

public final class DemonApeEntity extends Monster {
    /**
     * The horizontal half-size of the box searched for other apes when a spawn is checked.
     */
    private static final double DENSITY_RADIUS = 48.0D;
    /**
     * A spawn is refused once this many living apes are already in the box.
     */
    private static final int LOCAL_CAP = 2;
    private static final int FIRST_MEMBER_ROLL = 4;
    /**
     * Measured in aiStep calls, so 80 is about four seconds at 20 ticks per second.
     */
    private static final int HEAVY_BLOW_COOLDOWN = 80;

    /**
     * Zero means the next successful hit may land a heavy blow.
     */
    private int heavyBlowCooldown;

    public DemonApeEntity(EntityType<? extends DemonApeEntity> type, Level level) {
        super(type, level);
        this.xpReward = 8;
    }

    @Override
    public boolean shouldBeSaved() {
        // A starvation hunter is never written to the save, so it does not come back when its
        // chunk reloads.
        if (GluttonyPath.isStarvationHunter(this)) return false;
        return super.shouldBeSaved();
    }
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 650.0D)
                .add(Attributes.ATTACK_DAMAGE, 58.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.65D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends DemonApeEntity> type,
                                            ServerLevelAccessor level, EntitySpawnReason reason,
                                            BlockPos pos, RandomSource random) {
        // The checks get more specific in order: vanilla monster rules, then the natural-spawn
        // roll, then the density cap, then the wilderness test.
        if (!Monster.checkMonsterSpawnRules(type, level, reason, pos, random)) return false;
        if (reason == EntitySpawnReason.NATURAL) {
            // Natural spawns only go through one time in four.
            if (random.nextInt(FIRST_MEMBER_ROLL) != 0) {
                return false;
            }
        }
        // The cap applies to every spawn reason. Only the one-in-four roll is limited to natural
        // spawns.
        // A one-block box inflated by 48 horizontally and 24 vertically, about 97 by 49 by 97
        // blocks.
        AABB density = new AABB(pos).inflate(DENSITY_RADIUS, 24.0D, DENSITY_RADIUS);
        // For example, a spot with two living apes in range is refused, while a spot with one may
        // still pass.
        if (level.getEntitiesOfClass(DemonApeEntity.class, density, Entity::isAlive).size() >= LOCAL_CAP) {
            return false;
        }
        // The wilderness test needs a full ServerLevel. Other level accessors skip it and accept
        // the spawn.
        if (level instanceof ServerLevel server) {
            return SpiritBeastEcology.isWildernessSpawn(server, pos);
        }
        return true;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        // Retaliation has the highest target priority and alerts nearby allies. Players come next,
        // and rivals are checked last.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (target, level) -> target instanceof ServerPlayer player && DemonApeEntity.this.canAttack(player)));
        // The interval of 20 makes the rival search run only on occasional ticks. The target must
        // be visible but need not be reachable.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this,
                LivingEntity.class,
                20, true, false, (target, level) ->
                        SpiritBeastEcology.canRival(this, target)));
    }

    private static boolean isValidPlayerTarget(ServerPlayer player) {
        return NightEncounterService.isValidSurvivalTarget(player)
                && !DuelManager.isDueling(player);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (target instanceof Player) {
            if (!(target instanceof ServerPlayer player) || !isValidPlayerTarget(player)) return false;
        } else if (!SpiritBeastEcology.canRival(this, target)) {
            return false;
        }
        return target.getType() != getType()
                && !isAlliedTo(target) && !target.isAlliedTo(this)
                && super.canAttack(target);
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level,
                              DamageSource source, float amount) {
        // Returning false ignores hits from the same species and from a player who is dueling, so
        // the ape takes no damage from them.
        if (SpiritBeastEcology.sameSpeciesAttack(this, source)
                || SpiritBeastEcology.isDuelingPlayerAttack(source)) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs on the server only.
        if (level().isClientSide()) return;
        BeastIndividualStrength.ensureApplied(this);
        if (heavyBlowCooldown > 0) heavyBlowCooldown--;
        // A target that has become invalid since it was picked, such as a player who entered a
        // duel, is dropped and the ape stops pathing toward it.
        if (getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    @Override
    public boolean doHurtTarget(net.minecraft.server.level.ServerLevel level, Entity target) {
        // The ape refuses to swing at a living target that canAttack no longer allows.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        boolean hit = super.doHurtTarget(level, target);
        // The heavy blow needs a landed hit, an expired cooldown and a living victim. Otherwise
        // the plain hit result is returned.
        if (!hit || heavyBlowCooldown > 0 || !(target instanceof LivingEntity victim)) return hit;
        heavyBlowCooldown = HEAVY_BLOW_COOLDOWN;
        double dx = victim.getX() - getX();
        double dz = victim.getZ() - getZ();
        // The ape-to-victim offsets are passed negated, the form the knockback call takes for a
        // push away from the attacker.
        victim.knockback(1.4D, -dx, -dz, level.damageSources().mobAttack(this),
                (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 0.9F, 0.72F);
        level.sendParticles(ParticleTypes.POOF, victim.getX(), victim.getY() + 0.8D, victim.getZ(),
                10, 0.35D, 0.45D, 0.35D, 0.03D);
        return true;
    }
}
