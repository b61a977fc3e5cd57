/*
 * A melee boss that never despawns and fights players and rival beasts. After the base AI step,
 * each server tick re-checks its target, and when health first falls below half and the enrage
 * modifier is absent, it adds a speed boost and summons beasts. It also drives a telegraphed
 * ground slam through two counters: a cooldown, then a 30-tick wind-up that ends in `slam`.
 * `canAttack` is the single gate shared by the player targeting goal, melee hits and the slam's
 * victim filter. Incoming damage is rescaled against `effectiveMaxHealth` before the base hurt
 * logic runs.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.BeastSpawnSafety;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public class StoneColossusEntity extends Monster implements BossEntity, EffectiveHealthCarrier {
    /**
     * Marks the enrage speed modifier so `aiStep` can test for it with `hasModifier` and add it
     * only while it is absent.
     */
    private static final Identifier ENRAGE_SPEED_ID =
            Identifier.fromNamespaceAndPath("martialarts", "colossus_enrage");

    /**
     * Starts at 120 so the first slam is delayed; it counts down only while no wind-up is running.
     */
    private int slamCooldown = 120;
    /**
     * Non-zero means a slam is winding up; while it is, `tickSlam` holds the boss still and skips
     * the cooldown logic.
     */
    private int telegraphTicks;

    public StoneColossusEntity(EntityType<? extends StoneColossusEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    /**
     * Max health goes through `runtimeMaxHealth`, whereas `effectiveMaxHealth` uses the raw 36400
     * times the individual strength multiplier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(36400.0))
                .add(Attributes.ATTACK_DAMAGE, 273.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Players are picked only if they are server players that also pass `canAttack`.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (target, level) -> target instanceof ServerPlayer player && canAttack(player)));
        // Rival targets are searched on a random interval of 20, must be visible and need not be
        // reachable.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20,
                true, false, (target, level) -> SpiritBeastEcology.canRival(this, target)));
    }

    public int bossXp() { return 100; }
    @Override public final double effectiveMaxHealth() {
        return 36400.0 * BeastIndividualStrength.multiplier(this);
    }
    /**
     * The threshold is strictly below half of the current max health, which is the attribute value
     * rather than `effectiveMaxHealth`.
     */
    private boolean enraged() { return getHealth() < getMaxHealth() * 0.5f; }

    @Override
    public void aiStep() {
        super.aiStep();
        // All combat logic runs on the server only; client ticks stop here.
        if (!(this.level() instanceof ServerLevel level)) return;
        BeastIndividualStrength.ensureApplied(this);

        // A target chosen earlier can later fail `canAttack`, for example when a player starts a
        // duel, so it is dropped and pathing stops.
        if (getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
            getNavigation().stop();
        }

        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // The `hasModifier` check ties the growl and the summon to adding the modifier, so they do
        // not repeat every tick while the boss stays enraged.
        if (speed != null && enraged() && !speed.hasModifier(ENRAGE_SPEED_ID)) {
            speed.addTransientModifier(new AttributeModifier(
                    ENRAGE_SPEED_ID, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 1.5f, 0.5f);
            summonBeasts(level);
        }

        tickSlam(level);
    }

    private void tickSlam(ServerLevel level) {
        if (telegraphTicks > 0) {
            getNavigation().stop();
            // The check runs before the decrement, so over the 30-tick wind-up it sees 30, 25, 20,
            // 15, 10 and 5, giving six ring pulses.
            if (telegraphTicks % 5 == 0) {
                for (int i = 0; i < 12; i++) {
                    // There are twelve points spaced pi/6 (30°) apart on a circle of radius 4
                    // around the boss.
                    double a = i * (Math.PI / 6);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                    Blocks.STONE.defaultBlockState()),
                            getX() + Math.cos(a) * 4, getY() + 0.2, getZ() + Math.sin(a) * 4,
                            3, 0.2, 0.1, 0.2, 0);
                }
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.STONE_BREAK,
                        SoundSource.HOSTILE, 1.5f, 0.5f);
            }
            // The slam fires on the tick the counter reaches zero, and the return keeps the
            // cooldown from ticking during the wind-up.
            if (--telegraphTicks == 0) slam(level);
            return;
        }
        // Example: a wind-up starts at tick T with a cooldown of 160, the slam lands at T+30, the
        // cooldown runs out at T+190, and the next wind-up can start at T+191 (T+131 when
        // enraged).
        if (slamCooldown > 0) { slamCooldown--; return; }
        LivingEntity target = getTarget();
        // A wind-up starts only when a living target is within 7 blocks; otherwise the boss waits
        // with the cooldown at zero.
        if (target == null || !target.isAlive() || distanceTo(target) > 7) return;
        telegraphTicks = 30;
        // Enrage is sampled when the wind-up starts, not when the slam lands.
        slamCooldown = enraged() ? 100 : 160;
    }

    private void slam(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.6f);
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(), 2, 2, 0.5, 2, 0);
        // The area reaches 6 blocks horizontally and 2 blocks vertically beyond the boss's own
        // box.
        AABB box = getBoundingBox().inflate(6.0, 2.0, 6.0);
        DamageSource source = level.damageSources().mobAttack(this);
        // `canAttack` rejects the boss's own type, so the boss itself and other colossi are never
        // hit.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::canAttack)) {
            float slamDamage = BeastIndividualStrength.scaledDamage(this, 247f);
            // Launch and Slowness II for 100 ticks apply only to victims the hit actually damaged,
            // and `hurtMarked` sends the new velocity to the client.
            if (e.hurtServer(level, source, slamDamage)) {
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.9, 0));
                e.hurtMarked = true;
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 1));
            }
        }
    }

    /**
     * Players must be valid survival server players who are not dueling, and non-players must be
     * allowed rivals; both then pass the type, alliance and base checks.
     */
    public boolean canAttack(LivingEntity target) {
        if (target instanceof Player) {
            if (!(target instanceof ServerPlayer player)
                    || !NightEncounterService.isValidSurvivalTarget(player)
                    || DuelManager.isDueling(player)) {
                return false;
            }
        } else if (!SpiritBeastEcology.canRival(this, target)) {
            return false;
        }
        if (target.getType() == getType()) return false;
        return !this.isAlliedTo(target)
                && !target.isAlliedTo(this) && super.canAttack(target);
    }

    /**
     * Attacks from the same species or from dueling players are refused outright, and other damage
     * is rescaled against `effectiveMaxHealth`.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (SpiritBeastEcology.sameSpeciesAttack(this, source)
                || SpiritBeastEcology.isDuelingPlayerAttack(source)) return false;
        return super.hurtServer(level, source,
                BeastThreatBalance.scaleIncomingDamage(source, amount, effectiveMaxHealth()));
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The same `canAttack` gate applies to melee, so a target that turned invalid mid-swing
        // takes no hit.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * The count of nearby beasts is taken once before both spawns, so with two beasts already
     * within 24 blocks, the boss can end up with four.
     */
    private void summonBeasts(ServerLevel level) {
        AABB nearby = this.getBoundingBox().inflate(24.0);
        if (level.getEntitiesOfClass(SpiritBeastEntity.class, nearby, e -> true).size() >= 3) return;
        for (int i = 0; i < 2; i++) {
            SpiritBeastEntity cub = ModEntities.STONE_BEAST.get()
                    .create(level, EntitySpawnReason.TRIGGERED);
            if (cub != null) {
                // The flag is written before the cub is added to the world, so it is present from
                // the first tick.
                cub.getPersistentData().putBoolean("MartialBeastTamingForbidden", true);
                // A cub that finds no spot was never added to the level, so it is discarded.
                if (!placeSummonedBeast(level, cub, random.nextDouble() * Math.PI * 2)) cub.discard();
            }
        }
    }

    // Tries eight points on an inner ring, then eight on a wider ring.
    private boolean placeSummonedBeast(
            ServerLevel level, SpiritBeastEntity beast, double startingAngle) {
        // Attempt `i` and attempt `i`+8 share an angle; angles step by pi/4 from the random start.
        for (int attempt = 0; attempt < 16; attempt++) {
            double radius = attempt < 8 ? 3.5 : 5.0;
            double angle = startingAngle + attempt % 8 * (Math.PI / 4);
            beast.snapTo(
                    getX() + Math.cos(angle) * radius,
                    getY(),
                    getZ() + Math.sin(angle) * radius);
            // A spot is skipped if the arrival space is not ready or any living entity overlaps
            // the beast's box, padded by 0.05.
            if (!BeastSpawnSafety.arrivalSpaceReady(level, beast)
                    || !level.getEntities(beast, beast.getBoundingBox().inflate(0.05),
                            Entity::isAlive).isEmpty()) continue;
            // If the level refuses the entity, placement gives up instead of trying the remaining
            // spots.
            if (!level.addFreshEntity(beast)) return false;
            level.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                    beast.getX(), beast.getY() + 0.5, beast.getZ(), 20, 0.5, 0.5, 0.5, 0);
            return true;
        }
        return false;
    }
}
