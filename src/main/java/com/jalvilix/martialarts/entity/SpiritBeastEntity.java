/*
 * Defines a tiered wild beast mob whose effective health is a tier baseline times a per-individual
 * multiplier. The constructor records tier and aggression and, for aggressive beasts, adds
 * sight-based target goals. Static spawn predicates gate spawning by floor, light, local
 * population caps, a random roll for a new group's first member and a wilderness check. Combat
 * overrides share one canAttack rule that filters targets. Incoming damage is either cancelled or
 * rescaled, and each server tick re-applies strength and recovery and drops targets that have
 * become invalid.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.OwnedCompanions;

import java.util.List;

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
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Wild spirit beasts. Tier 1=boar, 2=wolf, 3=stone beast; the tier drives baseline health.
 */
public class SpiritBeastEntity extends PathfinderMob implements EffectiveHealthCarrier {

    /**
     * Horizontal half-width of the box searched around a surface spawn; the vertical half-height
     * is 24 blocks, set in allowsSurfacePackSpawn.
     */
    public static final double SURFACE_ECOSYSTEM_RADIUS = 64.0;
    /**
     * Every spirit beast in that box counts toward this cap, whatever its species.
     */
    public static final int SURFACE_ECOSYSTEM_CAP = 6;
    public static final int SURFACE_SPECIES_CAP = 4;
    /**
     * Bound for the random roll, so a natural spawn that starts a new group passes 1 time in 2.
     */
    public static final int SURFACE_FIRST_MEMBER_ROLL = 2;
    /**
     * Half-width of the underground search box; its vertical half-height is 32 blocks.
     */
    public static final double STONE_BEAST_DENSITY_RADIUS = 64.0;
    public static final int STONE_BEAST_LOCAL_CAP = 2;
    /**
     * A natural stone beast spawn passes the roll 1 time in 6.
     */
    public static final int STONE_BEAST_FIRST_MEMBER_ROLL = 6;
    private final int tier;
    private final boolean aggressive;
    /**
     * Guards installRuntimeSightGoals so the two sight goals are never added twice.
     */
    private boolean runtimeSightGoalsInstalled;

    public SpiritBeastEntity(EntityType<? extends SpiritBeastEntity> type, Level level, int tier, boolean aggressive) {
        super(type, level);
        this.tier = tier;
        this.aggressive = aggressive;
        // Java assigns aggressive only after super(...) returns, so goals that depend on it are
        // added here rather than in registerGoals.
        installRuntimeSightGoals();
    }

    public int getTier() {
        return tier;
    }

    @Override
    public boolean shouldBeSaved() {
        // Starvation hunters are never written to disk; other beasts follow the default save rule.
        return !GluttonyPath.isStarvationHunter(this) && super.shouldBeSaved();
    }

    @Override
    public double effectiveMaxHealth() {
        // Any tier other than 1 or 2 gets 800. For example, a tier-2 wolf with multiplier 1.5 gets
        // 120 × 1.5 = 180.
        double baseline = switch (tier) {
            case 1 -> 60.0;
            case 2 -> 120.0;
            default -> 800.0;
        };
        return baseline * BeastIndividualStrength.multiplier(this);
    }

    public boolean isNaturallyAggressive() { return aggressive; }

    /**
     * Each tier's MAX_HEALTH equals its baseline in effectiveMaxHealth; the per-individual
     * multiplier is applied elsewhere.
     */
    public static AttributeSupplier.Builder boarAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.SCALE, 1.0);
    }

    public static AttributeSupplier.Builder wolfAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 120.0)
                .add(Attributes.ATTACK_DAMAGE, 26.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    public static AttributeSupplier.Builder stoneBeastAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 800.0)
                .add(Attributes.ATTACK_DAMAGE, 64.0)
                .add(Attributes.MOVEMENT_SPEED, 0.29)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    /**
     * Surface spawn: solid floor, at or above the surface heightmap in daylight-level light,
     * within the local pack caps, and only in the wilderness.
     */
    public static boolean checkSurfaceSpawn(EntityType<? extends SpiritBeastEntity> type, ServerLevelAccessor level,
                                             EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The cheap block checks run first, so the entity query in allowsSurfacePackSpawn runs
        // only on a solid, lit surface spot. The wilderness test applies only when the accessor is
        // a ServerLevel; otherwise that clause passes.
        return level.getBlockState(pos.below()).blocksMotion() && isSurfaceHabitat(level, pos)
                && allowsSurfacePackSpawn(type, level, reason, pos, random)
                && (!(level instanceof ServerLevel server) || SpiritBeastEcology.isWildernessSpawn(server, pos));
    }

    private static boolean isSurfaceHabitat(ServerLevelAccessor level, BlockPos pos) {
        // The heightmap ignores leaves, so a spot on the ground under a tree canopy counts as
        // below the surface and is rejected.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        // A sky-darkening amount of 0 is passed, so the time of day does not lower the light value
        // compared with 7.
        return pos.getY() >= surfaceY && level.getRawBrightness(pos, 0) > 7;
    }

    /**
     * Stone beasts spawn underground: solid floor, no sky, dark unless the reason ignores light,
     * with a hard cap of two per wide area, and only in the wilderness.
     */
    public static boolean checkDeepSpawn(EntityType<? extends SpiritBeastEntity> type, ServerLevelAccessor level,
                                          EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Reasons that ignore light requirements skip only the darkness test; the floor, sky, cap
        // and wilderness checks still apply.
        return level.getBlockState(pos.below()).blocksMotion() && !level.canSeeSky(pos)
                && (EntitySpawnReason.ignoresLightRequirements(reason) || level.getMaxLocalRawBrightness(pos) <= 7)
                && allowsStoneBeastSpawn(level, reason, pos, random)
                && (!(level instanceof ServerLevel server) || SpiritBeastEcology.isWildernessSpawn(server, pos));
    }

    private static boolean allowsStoneBeastSpawn(ServerLevelAccessor level, EntitySpawnReason reason,
                                                  BlockPos pos, RandomSource random) {
        // Inflating the one-block box gives a search region 129 wide, 65 tall and 129 deep.
        AABB cave = new AABB(pos).inflate(STONE_BEAST_DENSITY_RADIUS, 32, STONE_BEAST_DENSITY_RADIUS);
        // Only living tier-3 beasts count, so dead stone beasts and other tiers never block a
        // spawn.
        int nearby = level.getEntitiesOfClass(SpiritBeastEntity.class, cave,
                beast -> beast.getTier() == 3 && beast.isAlive()).size();
        if (nearby >= STONE_BEAST_LOCAL_CAP) return false;
        // Non-natural reasons skip the 1-in-6 roll but not the cap. With one stone beast nearby a
        // natural attempt can still pass; with two it always fails.
        return reason != EntitySpawnReason.NATURAL || random.nextInt(STONE_BEAST_FIRST_MEMBER_ROLL) == 0;
    }

    private static boolean allowsSurfacePackSpawn(EntityType<? extends SpiritBeastEntity> type,
                                                  ServerLevelAccessor level, EntitySpawnReason reason,
                                                  BlockPos pos, RandomSource random) {
        AABB ecosystem = new AABB(pos).inflate(SURFACE_ECOSYSTEM_RADIUS, 24, SURFACE_ECOSYSTEM_RADIUS);
        // Every spirit beast in the box is fetched, because the total cap counts all species.
        List<SpiritBeastEntity> nearby = level.getEntitiesOfClass(SpiritBeastEntity.class, ecosystem, e -> true);
        if (nearby.size() >= SURFACE_ECOSYSTEM_CAP) return false;

        int sameSpecies = 0;
        boolean joiningEncounter = false;
        // Distances are measured from the centre of the spawn block.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        for (SpiritBeastEntity beast : nearby) {
            if (beast.getType() != type) continue;
            sameSpecies++;
            // 144 is 12 squared, so any same-type beast within 12 blocks marks the spawn as
            // joining an existing group.
            if (beast.distanceToSqr(x, y, z) <= 144.0) joiningEncounter = true;
        }
        // For example, with three wolves nearby and one of them 10 blocks away (100 ≤ 144), a wolf
        // spawns without a roll. A fourth wolf in the box blocks every further wolf, whatever the
        // reason.
        return sameSpecies < SURFACE_SPECIES_CAP
                && (joiningEncounter || reason != EntitySpawnReason.NATURAL
                || random.nextInt(SURFACE_FIRST_MEMBER_ROLL) == 0);
    }

    /**
     * Lower numbers mean higher priority, so melee (2) overrides pack behaviour (4) and strolling
     * (5). The only target goal registered here is retaliation against attackers.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, false));
        goalSelector.addGoal(4, new SpiritBeastPackGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    private void installRuntimeSightGoals() {
        if (aggressive && !runtimeSightGoalsInstalled) {
            // The predicate is evaluated each time a target is searched for, so a change in
            // isAggressiveOnSight takes effect without swapping goals.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                    (target, level) -> target instanceof ServerPlayer player
                            && (SpiritBeastEcology.isAggressiveOnSight(this) && canAttack(player))));
            // This goal checks at random intervals of about 20 ticks. It needs line of sight but
            // not a reachable path, and non-player targets must pass the rivalry test.
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false,
                    (target, level) -> SpiritBeastEcology.isAggressiveOnSight(this)
                            && SpiritBeastEcology.canRival(this, target) && canAttack(target)));
            runtimeSightGoalsInstalled = true;
        }
    }

    public boolean hasRuntimeSightGoals() { return runtimeSightGoalsInstalled; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Attacks from the same species or from a player in a duel are cancelled outright: no
        // damage is taken and false is returned.
        if (SpiritBeastEcology.sameSpeciesAttack(this, source)
                || SpiritBeastEcology.isDuelingPlayerAttack(source)) return false;
        // Other damage is rescaled against the effective rather than the attribute maximum health
        // before the default handling runs.
        return super.hurtServer(level, source, BeastThreatBalance.scaleIncomingDamage(source, amount, effectiveMaxHealth()));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // A bonded beast may only attack its current target, so it never picks up new targets on
        // its own.
        if (OwnedCompanions.isBondedBeast(this) && getTarget() != target) return false;
        // Players must be server players who are valid survival targets and not in a duel;
        // non-players must pass the rivalry check instead.
        if (target instanceof Player) {
            if (!(target instanceof ServerPlayer player)
                    || !NightEncounterService.isValidSurvivalTarget(player)
                    || DuelManager.isDueling(player)) return false;
        } else if (!SpiritBeastEcology.canRival(this, target)) {
            return false;
        }
        // The beast never attacks its own entity type, and alliance in either direction also
        // blocks the attack.
        return target.getType() != getType() && !isAlliedTo(target) && !target.isAlliedTo(this)
                && super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The rule is checked again at the moment of the hit, so a target that became invalid
        // after it was chosen takes no damage.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below is server-only and runs after the default AI step.
        if (level().isClientSide()) return;
        BeastIndividualStrength.ensureApplied(this);
        BeastThreatBalance.recoverNaturally(this);
        // Clearing the target and stopping navigation together keeps the beast from still walking
        // toward a target it may no longer attack.
        if (getTarget() != null && !canAttack(getTarget())) { setTarget(null); getNavigation().stop(); }
    }
}
