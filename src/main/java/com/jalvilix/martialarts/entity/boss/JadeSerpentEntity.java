package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Jade Serpent — 玉脈·碧蟒. Swift coil brawler; bites hit hard. Below half health it speeds up
 * and spits more often. Its venom glob marks a spot near where the target is heading, then
 * bursts into a poison cloud there (dodgeable, not an instant hit).
 */
public class JadeSerpentEntity extends Monster implements BossEntity, EffectiveHealthCarrier {

    // --- Venom spit tuning -------------------------------------------------------------------
    /** Ticks the glob hangs at the target marker before bursting (~0.6s to walk out of it). */
    public static final int VENOM_WINDUP_TICKS = 12;
    /** Poison-cloud burst radius. */
    public static final double VENOM_RADIUS = 3.5;
    /** Hard leash: how far the marker may lead the target's current position. */
    public static final double VENOM_MAX_LEAD = 3.5;

    /** Natural population is local, not global: one serpent in each large wilderness area. */
    public static final double NATURAL_DENSITY_RADIUS = 192.0;
    /**
     * This cap, the first-member roll and the radius above are all passed to
     * SpiritBeastEcology.allowsSocialSpawnMember in checkNaturalSpawn.
     */
    public static final int NATURAL_LOCAL_CAP = 1;
    public static final int NATURAL_FIRST_MEMBER_ROLL = 32;

    private int spitCooldown = 70;  // first glob ~3.5s after spawn
    private Vec3 spitTarget;        // landing point predicted at cast — where the glob hangs
    /**
     * Counts down from VENOM_WINDUP_TICKS; it only means something while spitTarget is non-null.
     */
    private int spitTicks;

    public JadeSerpentEntity(EntityType<? extends JadeSerpentEntity> type, Level level) {
        super(type, level);
    }

    /** A serpent acting as a starvation hunter is not saved with the world. */
    @Override
    public boolean shouldBeSaved() {
        return !GluttonyPath.isStarvationHunter(this) && super.shouldBeSaved();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(15600.0))
                .add(Attributes.ATTACK_DAMAGE, 188.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.65)
                .add(Attributes.MOVEMENT_SPEED, 0.38)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    /**
     * Needs sturdy ground under open sky, room in the local serpent population and, on a server
     * level, a wilderness spot.
     */
    public static boolean checkNaturalSpawn(EntityType<? extends JadeSerpentEntity> type,
                                            ServerLevelAccessor level,
                                            EntitySpawnReason reason,
                                            BlockPos pos,
                                            RandomSource random) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && level.canSeeSky(pos)
                && SpiritBeastEcology.allowsSocialSpawnMember(level, JadeSerpentEntity.class, reason, pos, random,
                    NATURAL_DENSITY_RADIUS, NATURAL_LOCAL_CAP, NATURAL_FIRST_MEMBER_ROLL)
                && (!(level instanceof ServerLevel server)
                || SpiritBeastEcology.isWildernessSpawn(server, pos));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (target, world) -> target instanceof ServerPlayer player && canAttack(player)));
        // Rival scan: checked every 20 ticks, needs line of sight, does not require a reachable
        // path.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false,
                (target, world) -> SpiritBeastEcology.canRival(this, target)));
    }

    @Override
    public int bossXp() {
        return 40;
    }

    @Override
    public final double effectiveMaxHealth() {
        // Uses the raw 15600 base, not runtimeMaxHealth, so incoming-damage scaling in hurtServer
        // may see a different figure than getMaxHealth.
        return 15600.0 * BeastIndividualStrength.multiplier(this);
    }

    private boolean enraged() {
        // Measured against the live max health, so individual strength changes the threshold.
        return getHealth() < getMaxHealth() * 0.5f;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Targeting, enrage and venom run server-side only.
        if (!(level() instanceof ServerLevel sl)) return;

        BeastIndividualStrength.ensureApplied(this);
        // Runs before tickVenom, so a glob is never cast at a target that has just become invalid.
        if (getTarget() != null && !canAttack(getTarget())) {
            // Disengage from targets that are no longer valid so the next selector tick can
            // acquire a valid one instead of chasing this one.
            setTarget(null);
            getNavigation().stop();
        }

        // Enrage below half: slither up.
        AttributeInstance spd = getAttribute(Attributes.MOVEMENT_SPEED);
        Identifier enrageId = Identifier.fromNamespaceAndPath("martialarts", "serpent_enrage");
        // hasModifier keeps the boost from stacking and the growl to one play. The modifier is
        // transient and not saved, so after a reload it is re-added, and the growl replays, while
        // still below half.
        if (spd != null && enraged() && !spd.hasModifier(enrageId)) {
            // ADD_MULTIPLIED_TOTAL 0.25 multiplies final speed by 1.25: a base 0.38 with no other
            // modifiers becomes 0.475.
            spd.addTransientModifier(new AttributeModifier(enrageId, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.0f, 1.6f);
        }

        tickVenom(sl);
    }

    /** Venom glob: wind-up at a fixed marker → burst cloud. */
    private void tickVenom(ServerLevel sl) {
        // 1) A glob is winding up: show where it will land and count down to the burst. The marker
        //    is fixed at cast time, so moving away from it escapes the cloud.
        if (spitTarget != null) {
            // Checked before the decrement, so over 12 wind-up ticks the marker puffs at counts
            // 12, 8 and 4.
            if (spitTicks % 4 == 0) {
                sl.sendParticles(ParticleTypes.ITEM_SLIME, spitTarget.x, spitTarget.y + 0.4, spitTarget.z,
                        1, 0.3, 0.15, 0.3, 0);
            }
            if (--spitTicks <= 0) {
                burstVenom(sl, spitTarget);
                spitTarget = null;
            }
            // While a glob is pending the cooldown does not tick and no second glob can be cast.
            return;
        }

        // The cooldown only runs between globs, so casts are at least 110 + 12 = 122 ticks apart,
        // or 82 when enraged.
        if (spitCooldown > 0) {
            spitCooldown--;
            return;
        }
        LivingEntity t = getTarget();
        if (t == null || !t.isAlive()) return;
        double dist = distanceTo(t);
        // The cooldown stays at 0 when out of range or sight, so the spit fires on the first tick
        // all conditions hold.
        if (dist < 3.0 || dist > 14.0 || !hasLineOfSight(t)) return;

        // Predict where the target will be in ~8 ticks (current horizontal velocity × 8), capped
        // by the lead clamp below.
        Vec3 lead = t.getDeltaMovement().multiply(8.0, 0.0, 8.0);
        double leadLen = lead.horizontalDistance();
        // leadLen is above 3.5 here, so the division never sees zero.
        if (leadLen > VENOM_MAX_LEAD) lead = lead.scale(VENOM_MAX_LEAD / leadLen);
        spitTarget = t.position().add(lead);
        spitTicks = VENOM_WINDUP_TICKS;
        // Enrage is read at cast time, so the shorter cooldown applies from the next cast after
        // crossing half health.
        spitCooldown = enraged() ? 70 : 110;
        // Offset from the snout to the marker; not used further.
        Vec3 globStart = this.getEyePosition().add(this.getLookAngle().scale(0.7));
        Vec3 globDelta = spitTarget.add(0, 0.4, 0).subtract(globStart);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.LLAMA_SPIT, SoundSource.HOSTILE, 1.2f, 0.6f);
        sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getEyeY(), getZ(), 3, 0.3, 0.3, 0.3, 0.1);
    }

    private void burstVenom(ServerLevel sl, Vec3 at) {
        sl.sendParticles(ParticleTypes.ITEM_SLIME, at.x, at.y + 0.5, at.z, 10, 1.2, 0.6, 1.2, 0.05);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.SPLASH_POTION_BREAK, SoundSource.HOSTILE, 1.0f, 0.8f);
        // The damage area is a box 7 wide and 3.6 tall, centred on the marker, not a sphere. Its
        // corners reach about 4.9 blocks out horizontally.
        AABB box = new AABB(at, at).inflate(VENOM_RADIUS, 1.8, VENOM_RADIUS);
        DamageSource dmg = sl.damageSources().mobAttack(this);
        // canAttack also filters out the serpent itself and other serpents, allies, dueling
        // players and non-rival mobs.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, this::canAttack)) {
            // Poison is only applied if the hit lands: 160 ticks (8 s) at amplifier 1, i.e. Poison
            // II.
            if (e.hurtServer(sl, dmg, BeastIndividualStrength.scaledDamage(this, 163.0f))) {
                e.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
            }
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (target instanceof Player) {
            // A Player that is not a ServerPlayer is refused outright.
            if (!(target instanceof ServerPlayer player) || !NightEncounterService.isValidSurvivalTarget(player)
                    || DuelManager.isDueling(player)) return false;
        } else if (!SpiritBeastEcology.canRival(this, target)) return false;
        // Never attack its own species.
        if (target.getType() == getType()) return false;
        // Alliance is checked from both sides, so a one-way alliance is enough to block an attack.
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) return false;
        return super.canAttack(target);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Same-species and dueling-player damage is dropped entirely, not reduced.
        if (SpiritBeastEcology.sameSpeciesAttack(this, source)
                || SpiritBeastEcology.isDuelingPlayerAttack(source)) return false;
        return super.hurtServer(level, source,
                BeastThreatBalance.scaleIncomingDamage(source, amount, effectiveMaxHealth()));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Validity is re-checked at hit time because a target can become invalid between selection
        // and the swing.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    @Override
    public boolean requiresCustomPersistence() {
        return super.requiresCustomPersistence();
    }
}
