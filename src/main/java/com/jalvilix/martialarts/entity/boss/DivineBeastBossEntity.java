/*
 * Implements the shared behaviour of divine-beast bosses: target selection and attack vetting,
 * incoming-damage filtering and scaling, team-size healing, optional flight inside the world's
 * build height, and an optional leash to a Four Symbols encounter. Each server tick, aiStep first
 * checks the encounter binding, which may discard the boss or teleport it back, then runs vanilla
 * AI, reapplies individual strength, keeps flyers inside the vertical band, drops invalid targets,
 * and finally calls the subclass hook tickDivineBoss. The flight helpers share the idle-flight
 * anchor and destination fields, and every flight move is accepted only if the destination box
 * lies in loaded chunks without collisions. The encounter fields are set by
 * bindFourSymbolsEncounter or loaded from save data, and the ledger entry is released when the
 * boss leaves the leash without a loaded return spot or is removed for a reason other than chunk
 * or player unloading.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared base for divine-beast bosses: target rules, incoming damage scaling,
 * optional flight and the Four Symbols encounter leash.
 */
public abstract class DivineBeastBossEntity extends Monster implements BossEntity, EffectiveHealthCarrier {
    /**
     * Upper bound applied by combatants, so an area attack never collects more than this many
     * targets, however large the requested limit.
     */
    public static final int MAX_AREA_TARGETS = 16;
    /**
     * Used with FLIGHT_CLEARANCE_STEP in flyToLoadedWithClearance: 4 steps of 3.0 try the
     * requested height and then +3, +6 and +9 blocks.
     */
    public static final int FLIGHT_CLEARANCE_STEPS = 4;
    public static final double FLIGHT_CLEARANCE_STEP = 3.0D;
    /** Horizontal leash radius around a Four Symbols anchor. */
    public static final double ANCHOR_LEASH_RADIUS = 144.0D;
    /**
     * Compared with the absolute Y distance from the anchor block's bottom, so the boss may range
     * 80 blocks above or below it.
     */
    public static final int ANCHOR_VERTICAL_LEASH = 80;
    /**
     * Outer radius of idle flight targets; the inner radius is a fixed 6 blocks in
     * chooseIdleFlightDestination.
     */
    public static final double IDLE_FLIGHT_HORIZONTAL_RANGE = 20.0D;
    public static final double IDLE_FLIGHT_VERTICAL_RANGE = 7.0D;
    public static final int IDLE_FLIGHT_CANDIDATE_ATTEMPTS = 8;
    /**
     * Keeps flight between level minY + 4 and maxY - 4; both minimumFlightY and maximumFlightY
     * apply it.
     */
    public static final double FLIGHT_VERTICAL_MARGIN = 4.0D;
    /**
     * Minimum vertical speed redirectInsideBuildHeight forces back toward the band, downward when
     * above and upward when below.
     */
    public static final double FLIGHT_BOUNDARY_PUSH = 0.28D;

    /**
     * Fixed experience reward returned by bossXp.
     */
    private final int statXp;
    private final boolean airborne;
    /**
     * Base value before the per-individual multiplier; effectiveMaxHealth() multiplies it each
     * time it is called.
     */
    private final double effectiveMaxHealth;
    /**
     * True only after bindFourSymbolsEncounter or a load of a bound save; the fields below are
     * then required to be complete, or the boss is discarded on its next server tick.
     */
    private boolean fourSymbolsBound;
    private java.util.UUID fourSymbolsEncounterId;
    private java.util.UUID fourSymbolsOwnerId;
    private java.util.UUID fourSymbolsBossId;
    private BlockPos fourSymbolsAnchor;
    private long fourSymbolsExpiresAt;
    /**
     * Centre the idle wander circles around; reset when the boss strays more than 40 blocks or is
     * pushed back into the flight band.
     */
    private Vec3 idleFlightAnchor;
    private Vec3 idleFlightDestination;
    /**
     * Tick count at which roamAirWhenIdle picks a new idle destination even if the current one is
     * still usable.
     */
    private int nextIdleFlightRetarget;

    protected DivineBeastBossEntity(
            EntityType<? extends DivineBeastBossEntity> type,
            Level level,
            int statXp,
            boolean airborne,
            double effectiveMaxHealth
    ) {
        super(type, level);
        this.statXp = statXp;
        this.airborne = airborne;
        this.effectiveMaxHealth = effectiveMaxHealth;
        // Marks the boss persistent so ordinary despawn rules do not remove it.
        this.setPersistenceRequired();
        if (airborne) {
            // Flyers replace the ground move control and disable gravity here; aiStep reasserts
            // no-gravity every server tick as well.
            this.moveControl = new FlyingMoveControl(this, 12, true);
            this.setNoGravity(true);
        }
    }

    /**
     * Retaliates against attackers; beasts that are aggressive on sight also
     * hunt valid players and rival creatures.
     */
    protected final void registerDivineTargets() {
        // Retaliation sits at priority 1, ahead of the proactive goals, and is registered even for
        // beasts that are not aggressive on sight.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        if (!SpiritBeastEcology.isAggressiveOnSight(this)) {
            return;
        }
        this.targetSelector.addGoal(
                2,
                new NearestAttackableTargetGoal<>(this, Player.class, true,
                        (target, level) -> target instanceof ServerPlayer player && this.canAttack(player))
        );
        this.targetSelector.addGoal(
                3,
                new NearestAttackableTargetGoal<>(this, LivingEntity.class, 40, true, false,
                        (target, level) -> !(target instanceof Player)
                                && SpiritBeastEcology.canRival(this, target) && this.canAttack(target))
        );
    }

    @Override
    public final int bossXp() {
        return statXp;
    }

    @Override
    public final double effectiveMaxHealth() {
        // Example: a base of 400 with a strength multiplier of 1.5 gives 600, which is the value
        // scaleDivineIncomingDamage passes on.
        return effectiveMaxHealth * BeastIndividualStrength.multiplier(this);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Comparing entity types rejects every member of the same species, not only this instance.
        if (target == this || target.getType() == this.getType()) {
            return false;
        }
        // Alliance is checked in both directions so either side's team settings can prevent the
        // attack.
        if (this.isAlliedTo(target) || target.isAlliedTo(this)) {
            return false;
        }
        if (!super.canAttack(target)) {
            return false;
        }
        // Players are never attacked as ecology rivals; they must be server players in valid
        // survival state and not in a duel.
        if (target instanceof Player) {
            return target instanceof ServerPlayer player
                    && NightEncounterService.isValidSurvivalTarget(player)
                    && !DuelManager.isDueling(player);
        }
        return SpiritBeastEcology.canRival(this, target);
    }

    /**
     * Rejects same-species and dueling-player damage, then applies the rest
     * scaled to this boss's effective health.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Rejected sources deal no damage; accepted ones are scaled to effective health first and
        // then passed through the same filter again in hurtDivineServerScaled.
        if (!canReceiveDivineDamage(source)) {
            return false;
        }
        return hurtDivineServerScaled(level, source, scaleDivineIncomingDamage(source, amount));
    }

    /** Shared species and duel damage filter for divine effects. */
    protected final boolean canReceiveDivineDamage(DamageSource source) {
        return !SpiritBeastEcology.sameSpeciesAttack(this, source)
                && !SpiritBeastEcology.isDuelingPlayerAttack(source);
    }

    protected final float scaleDivineIncomingDamage(DamageSource source, float amount) {
        // Scaling depends on effectiveMaxHealth(), so a stronger individual receives damage scaled
        // against its larger total.
        return BeastThreatBalance.scaleIncomingDamage(source, amount, effectiveMaxHealth());
    }

    /** Applies the species and duel filter before one already scaled hit. */
    protected final boolean hurtDivineServerScaled(
            ServerLevel level,
            DamageSource source,
            float scaledAmount
    ) {
        if (!canReceiveDivineDamage(source)) {
            return false;
        }
        // Subclasses calling this directly with their own scaled amount still get the species and
        // duel filter before vanilla damage handling.
        return super.hurtServer(level, source, scaledAmount);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Melee hits on living targets use the same vetting as targeting, so a target that became
        // invalid mid-swing takes nothing.
        if (target instanceof LivingEntity living && !this.canAttack(living)) {
            return false;
        }
        return super.doHurtTarget(level, target);
    }

    @Override
    public void aiStep() {
        // Runs before vanilla AI so a discarded or teleported boss does not tick movement first; a
        // discard returns without running any further logic.
        if (level() instanceof ServerLevel serverLevel && !maintainFourSymbolsEncounter(serverLevel)) {
            return;
        }
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Reapplied every server tick after vanilla AI.
        BeastIndividualStrength.ensureApplied(this);
        if (airborne) {
            // Reasserted each tick so no external change can leave a flyer subject to gravity.
            this.setNoGravity(true);
            // When the boss is being pushed back into the flight band, target checks and the
            // subclass tick are skipped for this tick.
            if (redirectInsideBuildHeight(level)) {
                return;
            }
        }

        LivingEntity target = this.getTarget();
        // A target that stopped being valid (started a duel, became allied) is dropped and
        // movement halted so the boss does not keep chasing it.
        if (target != null && !this.canAttack(target)) {
            this.setTarget(null);
            this.getNavigation().stop();
            this.getMoveControl().setWait();
        }
        this.tickCoordinationPressure(level);
        this.tickDivineBoss(level);
    }

    /**
     * Every 40 ticks during a fight, heals slightly for each attackable player
     * short of three within 48 blocks, as long as at least one is present.
     */
    private void tickCoordinationPressure(ServerLevel level) {
        LivingEntity combatTarget = this.getTarget();
        // Only every 40th tick, and only while the current target is alive and attackable.
        if (this.tickCount % 40 != 0 || combatTarget == null
                || !combatTarget.isAlive() || !this.canAttack(combatTarget)) {
            return;
        }
        // Limiting the stream caps the count at the team size, so missing below never goes
        // negative.
        long players = level.getEntitiesOfClass(
                ServerPlayer.class,
                this.getBoundingBox().inflate(BeastThreatBalance.TEAM_PRESSURE_RADIUS),
                player -> player.isAlive() && this.canAttack(player)
        ).stream()
                .limit(BeastThreatBalance.COORDINATED_TEAM_SIZE)
                .count();
        if (players <= 0L) {
            return;
        }
        // Example with a team size of 3: one nearby player gives missing = 2, so the heal is max
        // health × fraction × 2 and 8 particles spawn; three or more players give 0 and no heal.
        int missing = BeastThreatBalance.COORDINATED_TEAM_SIZE - (int) players;
        if (missing > 0 && this.getHealth() < this.getMaxHealth()) {
            this.heal((float) (this.getMaxHealth() * BeastThreatBalance.TEAM_PRESSURE_HEAL_FRACTION * missing));
            level.sendParticles(ParticleTypes.SOUL, this.getX(),
                    this.getY() + this.getBbHeight() * 0.6D, this.getZ(),
                    4 * missing, this.getBbWidth() * 0.35D, 0.45D,
                    this.getBbWidth() * 0.35D, 0.01D);
        }
    }

    /** Ties this boss to a Four Symbols encounter whose boss id must match it. */
    public final void bindFourSymbolsEncounter(FourSymbolsEncounterData.Encounter encounter) {
        // A null encounter or one naming another boss throws, so a boss can only be bound to its
        // own ledger entry.
        if (encounter == null || !this.getUUID().equals(encounter.bossId())) {
            throw new IllegalArgumentException("Four Symbols encounter boss UUID mismatch");
        }

        fourSymbolsBound = true;
        fourSymbolsEncounterId = encounter.encounterId();
        fourSymbolsOwnerId = encounter.ownerId();
        fourSymbolsBossId = encounter.bossId();
        // Stored as an immutable copy so later changes to the encounter's position object cannot
        // move the anchor.
        fourSymbolsAnchor = encounter.anchor().immutable();
        fourSymbolsExpiresAt = encounter.expiresAt();
    }

    /**
     * Checks that the bound Four Symbols encounter is still current and keeps
     * the boss within its leash, moving it back near the anchor or discarding it
     * when no loaded return spot exists.
     *
     * @return false if the entity was discarded and should not tick
     */
    private boolean maintainFourSymbolsEncounter(ServerLevel level) {
        // Unbound bosses skip every leash and ledger check.
        if (!fourSymbolsBound) {
            return true;
        }
        // Any missing field, which can happen after loading incomplete save data, or a boss id
        // that no longer matches this entity, discards the boss without touching the ledger.
        if (fourSymbolsEncounterId == null
                || fourSymbolsOwnerId == null
                || fourSymbolsBossId == null
                || fourSymbolsAnchor == null
                || fourSymbolsExpiresAt <= 0L
                || !this.getUUID().equals(fourSymbolsBossId)) {
            this.discard();
            return false;
        }

        FourSymbolsEncounterData ledger = FourSymbolsEncounterData.get(level.getServer());
        // Time is always read from the overworld clock, which is the only dimension the next check
        // allows.
        long now = level.getServer().overworld().getGameTime();
        // An encounter outside the overworld or no longer current in the ledger is discarded
        // without calling releaseExact.
        if (level.dimension() != Level.OVERWORLD
                || !ledger.isCurrent(fourSymbolsOwnerId, fourSymbolsEncounterId,
                fourSymbolsBossId, fourSymbolsAnchor, fourSymbolsExpiresAt, now)) {
            this.discard();
            return false;
        }

        // Horizontal distance is measured from the anchor block's centre, vertical from its bottom
        // face. Example: anchor X 100, boss X 250.6, same Z: dx = 150.1 exceeds 144 so the boss is
        // outside the leash.
        double dx = this.getX() - (fourSymbolsAnchor.getX() + 0.5D);
        double dy = this.getY() - fourSymbolsAnchor.getY();
        double dz = this.getZ() - (fourSymbolsAnchor.getZ() + 0.5D);
        if (dx * dx + dz * dz <= ANCHOR_LEASH_RADIUS * ANCHOR_LEASH_RADIUS
                && Math.abs(dy) <= ANCHOR_VERTICAL_LEASH) {
            return true;
        }

        // Outside the leash: the boss returns to a spot near the anchor if one is loaded and
        // clear, otherwise its ledger entry is released before it is discarded.
        BlockPos returnPos = findLoadedAnchorReturn(level);
        if (returnPos == null) {
            ledger.releaseExact(fourSymbolsOwnerId, fourSymbolsEncounterId, fourSymbolsBossId);
            this.discard();
            return false;
        }

        // Target, navigation, motion and fall distance are cleared first so the teleport does not
        // carry pursuit, speed or fall damage to the new spot.
        this.setTarget(null);
        this.getNavigation().stop();
        this.getMoveControl().setWait();
        this.setDeltaMovement(Vec3.ZERO);
        this.resetFallDistance();
        this.snapTo(returnPos.getX() + 0.5D, returnPos.getY(), returnPos.getZ() + 0.5D,
                this.getYRot(), this.getXRot());
        return true;
    }

    private BlockPos findLoadedAnchorReturn(ServerLevel level) {
        // floorDiv keeps negative coordinates in the right chunk: X -1 gives chunk -1, not 0.
        int anchorChunkX = Math.floorDiv(fourSymbolsAnchor.getX(), 16);
        int anchorChunkZ = Math.floorDiv(fourSymbolsAnchor.getZ(), 16);
        // The search requires the anchor's chunk to be loaded; if it is not, the caller discards
        // the boss.
        if (level.getChunkSource().getChunkNow(anchorChunkX, anchorChunkZ) == null) {
            return null;
        }

        // Flyers arrive above the anchor by their height rounded up plus 3 (height 2.4 gives 6
        // blocks); ground beasts start one block up.
        int arrivalOffset = airborne ? Mth.ceil(this.getBbHeight()) + 3 : 1;
        BlockPos center = fourSymbolsAnchor.above(arrivalOffset);
        // Layers are scanned from 2 below to 3 above the centre height, and within each layer
        // rings grow outward, so the lowest near spot wins.
        for (int yOffset = -2; yOffset <= 3; yOffset++) {
            for (int ring = 0; ring <= 3; ring++) {
                for (int xOffset = -ring; xOffset <= ring; xOffset++) {
                    for (int zOffset = -ring; zOffset <= ring; zOffset++) {
                        // Interior cells of a ring were checked by smaller rings, so only the
                        // square's edge is visited; ring 3 covers a 7 × 7 square.
                        if (ring > 0 && Math.abs(xOffset) != ring && Math.abs(zOffset) != ring) {
                            continue;
                        }
                        BlockPos candidate = center.offset(xOffset, yOffset, zOffset);
                        // Candidates must stay in the anchor's chunk, fit vertically inside the
                        // world, lie within the world border and have no fluid at feet or head
                        // height.
                        if (Math.floorDiv(candidate.getX(), 16) != anchorChunkX
                                || Math.floorDiv(candidate.getZ(), 16) != anchorChunkZ
                                || candidate.getY() < level.getMinY() + 1
                                || candidate.getY() > level.getMaxY() - Mth.ceil(this.getBbHeight())
                                || !level.getWorldBorder().isWithinBounds(candidate)
                                || !level.getFluidState(candidate).isEmpty()
                                || !level.getFluidState(candidate.above()).isEmpty()) {
                            continue;
                        }
                        // Ground beasts also need a block below whose top face can support
                        // standing.
                        if (!airborne && !level.getBlockState(candidate.below())
                                .isFaceSturdy(level, candidate.below(), Direction.UP)) {
                            continue;
                        }

                        double x = candidate.getX() + 0.5D;
                        double y = candidate.getY();
                        double z = candidate.getZ() + 0.5D;
                        // Shifts the current box to the candidate so the collision and load tests
                        // use the boss's real size.
                        AABB moved = this.getBoundingBox().move(x - this.getX(), y - this.getY(), z - this.getZ());
                        if (boxFullyLoaded(level, moved) && level.noCollision(this, moved)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean boxFullyLoaded(ServerLevel level, AABB box) {
        // Covers every chunk the box touches; a single unloaded chunk rejects the whole box.
        int minChunkX = Math.floorDiv(Mth.floor(box.minX), 16);
        int maxChunkX = Math.floorDiv(Mth.floor(box.maxX), 16);
        int minChunkZ = Math.floorDiv(Mth.floor(box.minZ), 16);
        int maxChunkZ = Math.floorDiv(Mth.floor(box.maxZ), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called last in each server aiStep, after encounter, flight band and target validity have
     * been handled.
     */
    protected abstract void tickDivineBoss(ServerLevel level);

    /**
     * Returns the nearest valid combat targets within the bounds, at most the
     * requested limit clamped to 1..{@link #MAX_AREA_TARGETS}.
     */
    protected final List<LivingEntity> combatants(ServerLevel level, AABB bounds, int requestedLimit) {
        // Example: a request of 0 yields 1 target and a request of 50 yields 16.
        int limit = Mth.clamp(requestedLimit, 1, MAX_AREA_TARGETS);
        // Sorted nearest first before limiting, so the cap keeps the closest combatants.
        return level.getEntitiesOfClass(LivingEntity.class, bounds, this::isAreaCombatant).stream()
                .sorted(Comparator.comparingDouble(this::distanceToSqr))
                .limit(limit)
                .toList();
    }

    protected final boolean isAreaCombatant(LivingEntity entity) {
        // Besides the current target, only server players qualify, and only when the beast is
        // aggressive on sight; rivals other than the target are never hit by area effects.
        return entity != this
                && entity.isAlive()
                && !entity.isSpectator()
                && this.canAttack(entity)
                && (entity == this.getTarget()
                || SpiritBeastEcology.isAggressiveOnSight(this) && entity instanceof ServerPlayer);
    }

    protected final boolean hurtCombatant(ServerLevel level, LivingEntity target, float damage) {
        if (!this.isAreaCombatant(target)) {
            return false;
        }
        // Damage is re-vetted against the combatant rules and scaled by individual strength before
        // use, and is attributed to this mob as the attacker.
        return target.hurtServer(level, level.damageSources().mobAttack(this),
                BeastIndividualStrength.scaledDamage(this, damage));
    }

    protected final void knockAway(ServerLevel level, LivingEntity target, double strength, float associatedDamage) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Knockback pushes opposite its direction arguments, so the negated offset sends the
        // target straight away from the boss horizontally.
        target.knockback(strength, -dx, -dz, level.damageSources().mobAttack(this), associatedDamage);
    }

    /**
     * Flies toward the destination, clamped into the flight band, only if that
     * space is loaded and free of collisions.
     *
     * @return true when the destination was accepted for the mob controller
     */
    protected final boolean flyToLoaded(ServerLevel level, Vec3 destination, double speed) {
        // The height is clamped into the flight band first, so only horizontal placement, loading
        // or collisions can reject the destination.
        Vec3 bounded = boundFlightDestination(level, destination);
        if (!isLoadedFlightDestination(level, bounded)) {
            // Waiting clears any earlier wanted position so the boss does not keep flying toward
            // an old point.
            this.getMoveControl().setWait();
            return false;
        }
        this.getMoveControl().setWantedPosition(bounded.x, bounded.y, bounded.z, speed);
        return true;
    }

    /**
     * Tries the requested point and then points raised in fixed steps, flying
     * to the first one that is loaded and free of collisions.
     */
    protected final boolean flyToLoadedWithClearance(ServerLevel level, Vec3 requested, double speed) {
        // Each step is clamped separately, so near the ceiling several steps can clamp to the same
        // height.
        for (int step = 0; step < FLIGHT_CLEARANCE_STEPS; step++) {
            Vec3 candidate = boundFlightDestination(
                    level,
                    requested.add(0.0D, step * FLIGHT_CLEARANCE_STEP, 0.0D)
            );
            if (isLoadedFlightDestination(level, candidate)) {
                this.getMoveControl().setWantedPosition(candidate.x, candidate.y, candidate.z, speed);
                return true;
            }
        }
        this.getMoveControl().setWait();
        return false;
    }

    /**
     * Lets an airborne beast wander around a local anchor, holding in the air
     * when no loaded destination is available.
     */
    protected final void roamAirWhenIdle(ServerLevel level, double speed) {
        if (!airborne) {
            return;
        }
        // The anchor follows the boss once it has strayed more than 40 blocks, and the old
        // destination is dropped with it.
        if (idleFlightAnchor == null
                || this.position().distanceToSqr(idleFlightAnchor) > 40.0D * 40.0D) {
            idleFlightAnchor = this.position();
            idleFlightDestination = null;
        }

        // A new point is picked on expiry, arrival within 3 blocks, bumping into a wall, or when
        // the current point is no longer loaded and clear.
        boolean retarget = idleFlightDestination == null
                || tickCount >= nextIdleFlightRetarget
                || this.position().distanceToSqr(idleFlightDestination) < 3.0D * 3.0D
                || this.horizontalCollision
                || !isLoadedFlightDestination(level, idleFlightDestination);
        if (retarget) {
            idleFlightDestination = chooseIdleFlightDestination(level);
            // Adds a random 80 to 160 ticks before the next forced retarget.
            nextIdleFlightRetarget = tickCount + 80 + this.random.nextInt(81);
        }

        // Without a usable destination the boss hovers in place, its motion damped.
        if (idleFlightDestination == null || !flyToLoaded(level, idleFlightDestination, speed)) {
            holdInAir();
        }
    }

    private Vec3 chooseIdleFlightDestination(ServerLevel level) {
        Vec3 anchor = idleFlightAnchor == null ? this.position() : idleFlightAnchor;
        for (int attempt = 0; attempt < IDLE_FLIGHT_CANDIDATE_ATTEMPTS; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0D;
            // Radius lies between 6 and 20 blocks, so idle points are never right beside the
            // anchor.
            double radius = 6.0D + this.random.nextDouble() * (IDLE_FLIGHT_HORIZONTAL_RANGE - 6.0D);
            Vec3 candidate = new Vec3(
                    anchor.x + Math.cos(angle) * radius,
                    anchor.y - 3.0D + this.random.nextDouble() * 10.0D,
                    anchor.z + Math.sin(angle) * radius
            );
            if (isLoadedFlightDestination(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isLoadedFlightDestination(ServerLevel level, Vec3 destination) {
        // Non-flyers always fail, so every flight helper just waits for ground beasts.
        if (!airborne
                || destination.y < minimumFlightY(level)
                || destination.y > maximumFlightY(level)) {
            return false;
        }
        AABB moved = this.getBoundingBox().move(destination.subtract(this.position()));
        return boxFullyLoaded(level, moved) && level.noCollision(this, moved);
    }

    private Vec3 boundFlightDestination(ServerLevel level, Vec3 destination) {
        return new Vec3(
                destination.x,
                Mth.clamp(destination.y, minimumFlightY(level), maximumFlightY(level)),
                destination.z
        );
    }

    private boolean redirectInsideBuildHeight(ServerLevel level) {
        double minimum = minimumFlightY(level);
        double maximum = maximumFlightY(level);
        Vec3 movement = this.getDeltaMovement();
        // Adds this tick's vertical motion, so a boss about to cross a limit is redirected before
        // it does.
        boolean above = this.getY() > maximum
                || this.getY() + Math.max(0.0D, movement.y) > maximum;
        boolean below = this.getY() < minimum
                || this.getY() + Math.min(0.0D, movement.y) < minimum;
        if (!above && !below) {
            return false;
        }

        // Target point sits one block inside the band, directly above or below the current
        // position.
        Vec3 destination = new Vec3(
                this.getX(),
                above ? maximum - 1.0D : minimum + 1.0D,
                this.getZ()
        );
        // Re-anchoring idle flight here stops roaming from aiming back at points near the limit it
        // just crossed.
        idleFlightAnchor = destination;
        idleFlightDestination = null;
        if (!flyToLoaded(level, destination, 1.0D)) {
            this.getMoveControl().setWait();
        }
        // Horizontal motion is damped by 0.72 while vertical motion is forced to at least the
        // boundary push back into the band.
        this.setDeltaMovement(
                movement.x * 0.72D,
                above
                        ? Math.min(-FLIGHT_BOUNDARY_PUSH, movement.y)
                        : Math.max(FLIGHT_BOUNDARY_PUSH, movement.y),
                movement.z * 0.72D
        );
        return true;
    }

    private static double minimumFlightY(ServerLevel level) {
        return level.getMinY() + FLIGHT_VERTICAL_MARGIN;
    }

    private static double maximumFlightY(ServerLevel level) {
        return level.getMaxY() - FLIGHT_VERTICAL_MARGIN;
    }

    protected final void holdInAir() {
        // Stops the move controller and shrinks velocity to 72% each call, so repeated calls bring
        // the boss to a hover.
        this.getMoveControl().setWait();
        this.setDeltaMovement(this.getDeltaMovement().scale(0.72D));
    }

    @Override
    public void travel(Vec3 input) {
        if (airborne) {
            // Flyers skip vanilla ground travel.
            this.travelFlying(input, 0.08F);
            return;
        }
        super.travel(input);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        // Flyers never take fall damage; ground beasts use the vanilla rule.
        return airborne ? false : super.causeFallDamage(fallDistance, damageModifier, source);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The flag is always written, while the encounter fields are written only for bound
        // bosses.
        output.putBoolean("FourSymbolsBound", fourSymbolsBound);
        if (!fourSymbolsBound) {
            return;
        }
        output.storeNullable("FourSymbolsEncounterId", UUIDUtil.CODEC, fourSymbolsEncounterId);
        output.storeNullable("FourSymbolsOwnerId", UUIDUtil.CODEC, fourSymbolsOwnerId);
        output.storeNullable("FourSymbolsBossId", UUIDUtil.CODEC, fourSymbolsBossId);
        output.storeNullable("FourSymbolsAnchor", BlockPos.CODEC, fourSymbolsAnchor);
        output.putLong("FourSymbolsExpiresAt", fourSymbolsExpiresAt);
    }

    /** Keeps the boss exempt from ordinary despawning. */
    @Override
    public boolean requiresCustomPersistence() {
        // Reported true for every divine beast, matching the persistence flag set in the
        // constructor.
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // An absent flag loads as unbound, so older or unbound saves skip the encounter fields.
        fourSymbolsBound = input.getBooleanOr("FourSymbolsBound", false);
        if (!fourSymbolsBound) {
            return;
        }
        fourSymbolsEncounterId = input.read("FourSymbolsEncounterId", UUIDUtil.CODEC).orElse(null);
        fourSymbolsOwnerId = input.read("FourSymbolsOwnerId", UUIDUtil.CODEC).orElse(null);
        fourSymbolsBossId = input.read("FourSymbolsBossId", UUIDUtil.CODEC).orElse(null);
        fourSymbolsAnchor = input.read("FourSymbolsAnchor", BlockPos.CODEC).orElse(null);
        // An absent expiry loads as 0, which maintainFourSymbolsEncounter treats as invalid and
        // discards the boss.
        fourSymbolsExpiresAt = input.getLongOr("FourSymbolsExpiresAt", 0L);
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        super.onRemoval(reason);
        // Unloading with a chunk or player keeps the ledger entry so the encounter can resume on
        // reload; death, discard and other removals release it.
        if (!fourSymbolsBound || level().isClientSide()
                || reason == RemovalReason.UNLOADED_TO_CHUNK
                || reason == RemovalReason.UNLOADED_WITH_PLAYER
                || !(level() instanceof ServerLevel level)) {
            return;
        }
        FourSymbolsEncounterData.get(level.getServer())
                .releaseExact(fourSymbolsOwnerId, fourSymbolsEncounterId, fourSymbolsBossId);
    }
}
