/*
 * Places one projected formation per player at a block, keeps it alive each server tick, applies
 * its area effects, and runs the void transit it can host. There are two entry points: one
 * consumes a charged portable disc, the other activates and attunes a legendary myriad disc. Both
 * validate the source and placement, post a cancellable pre-event, then repeat the checks inside
 * the source's transactional callback before commit writes the deployment into
 * DeployedFormationData, keyed by owner UUID. tick, cultivationMultiplier, tryVoidTransit and
 * collapse all read or remove entries from that store. tick needs to run every server tick,
 * because effects fire only on game-time multiples and any deployment whose owner, dimension,
 * source or ground fails is collapsed there.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.artifact.LegendaryArtifactData;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService;
import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;
import com.jalvilix.martialarts.artifact.MyriadFormationDiscProgression;
import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.sect.SectData;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public final class DeployedFormationService {
    /**
     * Upper bound on players moved by one void transit, counting the owner.
     */
    public static final int MAX_VOID_TRAVELERS = 4;
    /**
     * Maximum eye-to-target distance in blocks for consumable placement; validatePlacement
     * compares squared distances, so 16 becomes 256.
     */
    public static final int CONSUMABLE_DEPLOYMENT_RANGE = 16;
    /**
     * Lifetimes for consumable projections: three minutes for utility types and ninety seconds for
     * the combat type, chosen in consumableSpec.
     */
    public static final long CONSUMABLE_UTILITY_DURATION_MILLIS = 180_000L;
    public static final long CONSUMABLE_COMBAT_DURATION_MILLIS = 90_000L;
    /**
     * Shrinks the formation type's effect radius for consumables; see consumableSpec for the
     * rounding.
     */
    public static final double CONSUMABLE_PHYSICAL_SCALE = 0.70D;
    public static final int CONSUMABLE_REVEAL_TARGETS = 5;
    /**
     * Glow duration applied by revealHostileEchoes; at 60 ticks it outlasts the 40-tick reveal
     * cadence in tick, so revealed mobs stay lit between pulses.
     */
    public static final int PROJECTED_REVEAL_DURATION_TICKS = 60;
    /**
     * Vertical half-height of the reveal search box, and also the largest allowed gap between a
     * mob's mid-height and the projection's block center.
     */
    public static final int PROJECTED_REVEAL_VERTICAL_RADIUS = 6;

    /**
     * Outcome codes for deployment; DeployResult.accepted tests for NONE together with a present
     * deployment. Codes produced here are paired with a translated explanation by failure() or the
     * mapping helpers.
     */
    public enum Failure {
        NONE,
        INVALID_SOURCE,
        NOT_OWNER,
        NOT_ATTUNED,
        REALM_LOCKED,
        KNOWLEDGE_LOCKED,
        MANUAL_ONLY,
        INVALID_GROUND,
        NOT_LOADED,
        OUT_OF_RANGE,
        NOT_VISIBLE,
        SERVER_CAP,
        CHUNK_CAP,
        CLAIM_DENIED,
        COOLDOWN,
        VOID_DESTINATION,
        NOT_ACTIVE,
        NOT_AT_PROJECTION,
        TRANSIT_FAILED
    }

    /**
     * Why a deployment was removed; invalidLifecycle returns LOGOUT, DEATH, DIMENSION_CHANGED,
     * DEATTUNED or SOURCE_LOST in that order of checks.
     */
    public enum CollapseReason {
        REPLACED,
        EXPIRED,
        LOGOUT,
        DEATH,
        DIMENSION_CHANGED,
        SOURCE_LOST,
        DEATTUNED,
        OBSTRUCTED,
        TRANSIT_USED,
        MANUAL
    }

    /**
     * Result of a deploy attempt: on success, the committed deployment and the one it displaced;
     * otherwise a failure code with a message. feedbackReadyAtMillis is zero except for cooldown
     * failures, where it carries the activation's ready time.
     */
    public record DeployResult(Failure failure, Optional<DeployedFormationData.Deployment> deployment,
                               Optional<DeployedFormationData.Deployment> replaced, Component explanation,
                               long feedbackReadyAtMillis) {
        /**
         * Requires both NONE and a deployment, so validatePlacement has to supply a placeholder
         * for a passing check to count as accepted.
         */
        public boolean accepted() {
            return failure == Failure.NONE && deployment.isPresent();
        }
    }

    /**
     * travelers is the number actually moved on success and zero on failure.
     */
    public record VoidTransitResult(boolean success, int travelers, Component explanation) {
    }

    private DeployedFormationService() {
    }

    /**
     * The five formation types that can be projected from a disc; every other type is reported as
     * manual-only by validatePlacement.
     */
    public static boolean isProjectable(FormationType type) {
        return type == FormationType.SPIRIT_GATHERING
                || type == FormationType.EIGHT_GATE_WARD
                || type == FormationType.VERDANT_BREATH
                || type == FormationType.FIVE_SWORD_KILLING
                || type == FormationType.VOID_PASSAGE;
    }

    /**
     * Builds the fixed projection parameters for a consumable disc. Void passage is excluded, so
     * the endpoint field is always empty here, and null or non-projectable types yield empty.
     */
    public static Optional<DeployedFormationData.ProjectionSpec> consumableSpec(FormationType type) {
        if (type == null || type == FormationType.VOID_PASSAGE || !isProjectable(type)) {
            return Optional.empty();
        }
        // Example: an effect radius of 8 gives 8 × 0.70 = 5.6, rounded to 6; a radius of 1 gives
        // 0.7, rounded to 1; the max keeps a radius of 0 at 1.
        int radius = Math.max(1, (int) Math.round(type.effectRadius() * CONSUMABLE_PHYSICAL_SCALE));
        // Each effect value goes only to its matching type: cultivation multiplier 2.8 for spirit
        // gathering, strike damage 5.6 for five-sword, and a reveal limit of 5 for verdant breath.
        // Other types get the neutral 1.0, 0 and 0.
        return Optional.of(new DeployedFormationData.ProjectionSpec(
                1,
                radius,
                type == FormationType.SPIRIT_GATHERING ? 2.8D : 1.0D,
                type == FormationType.FIVE_SWORD_KILLING ? 5.6F : 0.0F,
                type == FormationType.VERDANT_BREATH ? 5 : 0,
                type == FormationType.FIVE_SWORD_KILLING
                        ? CONSUMABLE_COMBAT_DURATION_MILLIS
                        : CONSUMABLE_UTILITY_DURATION_MILLIS,
                Optional.empty()));
    }

    /**
     * Consumes a charged portable disc held by the owner to project its formation at center. Cheap
     * checks run first, then preflight. The repeated checks and the commit then run inside the
     * callback passed to retireTransactional, whose boolean return reports whether they succeeded.
     */
    public static DeployResult deployConsumable(ServerPlayer owner, ItemStack sourceStack,
                                                PortableArrayDiscData.Identity sourceIdentity, BlockPos center) {
        // The stack must be the very object in a hand and carry a mirror identity equal to the
        // requested one.
        if (sourceIdentity == null || !isExactPortableSourceHeld(owner, sourceStack, sourceIdentity)) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        PortableArrayDiscData portable = PortableArrayDiscData.get(owner.level().getServer());
        // Phase and formation type come from the canonical record, not the stack; a missing record
        // or one that is not CHARGED counts as an invalid source.
        PortableArrayDiscData.DiscRecord source = portable.canonical(sourceIdentity);
        if (source == null || source.phase() != PortableArrayDiscData.Phase.CHARGED) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        FormationType type = source.formationType();
        Optional<DeployedFormationData.ProjectionSpec> spec = consumableSpec(type);
        // An empty spec covers null, void passage and non-projectable types; a null type is shown
        // as the literal Unknown.
        if (spec.isEmpty()) {
            return failure(Failure.MANUAL_ONLY, "message.martialarts.deployed_formation_manual_only",
                    type == null ? Component.literal("Unknown") : Component.translatable(type.translationKey()));
        }
        // Knowledge is checked before placement, so an unlearned formation never reaches the
        // pre-event.
        if (!FormationKnowledge.get(owner).knows(type)) {
            return failure(Failure.KNOWLEDGE_LOCKED, "message.martialarts.deployed_formation_knowledge",
                    Component.translatable(type.translationKey()));
        }
        // Captured so the callback can reject a commit if the owner changed level after preflight.
        if (!(owner.level() instanceof ServerLevel expectedLevel)) {
            return failure(Failure.INVALID_GROUND, "message.martialarts.deployed_formation_invalid_ground");
        }
        // Immutable copy, so later mutation of a caller's mutable position cannot move the
        // validated center between preflight and commit.
        BlockPos requestedCenter = center == null ? null : center.immutable();
        // Placement validation plus the cancellable pre-event; any refusal is returned unchanged.
        DeployResult common = preflight(owner, type, requestedCenter,
                DeployedFormationData.SourceKind.CONSUMABLE, CONSUMABLE_DEPLOYMENT_RANGE);
        if (!common.accepted()) {
            return common;
        }
        // The callback's outcome is passed out through this holder because the lambda cannot
        // assign a local variable.
        AtomicReference<DeployResult> committed = new AtomicReference<>();
        // Inside the callback, the hand, knowledge and placement checks are repeated against
        // expectedLevel, and the lambda returns whether commit accepted. Every path records its
        // DeployResult before returning.
        boolean retired = portable.retireTransactional(sourceIdentity, () -> {
            if (!isExactPortableSourceHeld(owner, sourceStack, sourceIdentity)) {
                committed.set(failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source"));
                return false;
            }
            if (!FormationKnowledge.get(owner).knows(type)) {
                committed.set(failure(Failure.KNOWLEDGE_LOCKED,
                        "message.martialarts.deployed_formation_knowledge",
                        Component.translatable(type.translationKey())));
                return false;
            }
            DeployResult repeated = validatePlacement(owner, type, requestedCenter,
                    DeployedFormationData.SourceKind.CONSUMABLE, CONSUMABLE_DEPLOYMENT_RANGE,
                    expectedLevel);
            if (!repeated.accepted()) {
                committed.set(repeated);
                return false;
            }
            // The disc id from the canonical record becomes the deployment's source id.
            DeployResult result = commit(owner, source.discId(),
                    DeployedFormationData.SourceKind.CONSUMABLE, type, requestedCenter, spec.get());
            committed.set(result);
            return result.accepted();
        });
        // On a false return, the recorded specific failure is preferred; if none was recorded, the
        // generic invalid-source result is returned.
        if (!retired) {
            return committed.get() != null ? committed.get()
                    : failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        // Even after a true return, only a recorded accepted result is passed back; anything else
        // becomes invalid source.
        DeployResult result = committed.get();
        return result != null && result.accepted() ? result
                : failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
    }

    /**
     * Projects a formation from the owner's legendary myriad disc. Order: progression unlock, void
     * endpoint resolution, level capture, preflight, then hand, claim and canonical checks. Last
     * comes activateAndAttuneTransactional, whose callback repeats every check with fresh reads
     * before commit and records the result.
     */
    public static DeployResult deployLegendary(ServerPlayer owner, ItemStack disc, FormationType type,
                                               BlockPos center, Optional<String> voidEndpoint) {
        // The true flag and voidEndpoint are passed through to the progression check; a refusal is
        // mapped by unlockFailure.
        MyriadFormationDiscProgression.Check unlock = MyriadFormationDiscProgression.check(owner, type, true, voidEndpoint);
        if (!unlock.unlocked()) {
            return unlockFailure(unlock);
        }
        Optional<String> trustedEndpoint = Optional.empty();
        // A null or empty request is looked up as the empty string. Only a live endpoint owned by
        // this player is accepted, and its own id replaces the requested string from here on.
        if (type == FormationType.VOID_PASSAGE) {
            String requested = voidEndpoint == null ? "" : voidEndpoint.orElse("");
            VoidPassageData.Endpoint live = SpatialTravelService.liveOwnedVoidEndpoint(
                    owner.level().getServer(), owner.getUUID(), requested);
            if (live == null) {
                return failure(Failure.VOID_DESTINATION,
                        "message.martialarts.myriad_disc_void_endpoint_unavailable");
            }
            trustedEndpoint = Optional.of(live.endpointId());
        }
        if (!(owner.level() instanceof ServerLevel expectedLevel)) {
            return failure(Failure.INVALID_GROUND, "message.martialarts.deployed_formation_invalid_ground");
        }
        BlockPos requestedCenter = center == null ? null : center.immutable();
        // Range comes from the owner's progression rather than the consumable constant.
        DeployResult common = preflight(owner, type, requestedCenter,
                DeployedFormationData.SourceKind.LEGENDARY_MYRIAD,
                MyriadFormationDiscProgression.deploymentRange(owner));
        if (!common.accepted()) {
            return common;
        }
        // The hand is checked here and again after claim and validation, so the disc still has to
        // be the same object in hand once those calls return.
        if (!isExactHeldStack(owner, disc)) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        // Claims an unowned disc for the player or reports its existing owner. Any owner other
        // than this player's UUID stops here, with NOT_OWNER only when the service reported it.
        LegendaryArtifactService.ClaimResult claim = LegendaryArtifactService.claimOrGetOwner(
                owner, disc, LegendaryArtifactTypes.MYRIAD_FORMATION_DISC);
        if (claim.owner().filter(owner.getUUID()::equals).isEmpty()) {
            return failure(claim.failure() == LegendaryArtifactService.Failure.NOT_OWNER
                            ? Failure.NOT_OWNER : Failure.INVALID_SOURCE,
                    "message.martialarts.deployed_formation_invalid_source");
        }
        LegendaryArtifactService.ValidationResult validation =
                LegendaryArtifactService.validate(owner.level().getServer(), disc);
        // The stack must resolve to the canonical record for this owner; that record's artifact id
        // is then pinned for comparison inside the callback.
        if (!validation.isCanonicalFor(owner.getUUID())) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        LegendaryArtifactData.ArtifactRecord record = validation.record().orElseThrow();
        if (!isExactHeldStack(owner, disc)) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }

        // Effectively final copy for use inside the lambda.
        Optional<String> endpointForCommit = trustedEndpoint;
        AtomicReference<DeployResult> committed = new AtomicReference<>();
        // The arguments pass the redeploy cooldown for the owner's realm, plus a separate void
        // cooldown for void passage only; -1 is passed for every other type.
        LegendaryArtifactService.ActivationResult activation =
                LegendaryArtifactService.activateAndAttuneTransactional(
                        owner,
                        disc,
                        MyriadFormationDiscProgression.redeployCooldownMillis(MartialData.get(owner).realm),
                        type == FormationType.VOID_PASSAGE
                                ? MyriadFormationDiscProgression.voidCooldownMillis(MartialData.get(owner).realm)
                                : -1L,
                        () -> {
                            // The fresh validation must still name the same artifact id, so a
                            // different disc with its own canonical record is refused.
                            LegendaryArtifactService.ValidationResult repeatedSource =
                                    LegendaryArtifactService.validate(owner.level().getServer(), disc);
                            if (!isExactHeldStack(owner, disc)
                                    || !repeatedSource.isCanonicalFor(owner.getUUID())
                                    || repeatedSource.record()
                                            .filter(value -> value.artifactId().equals(record.artifactId()))
                                            .isEmpty()) {
                                committed.set(failure(Failure.INVALID_SOURCE,
                                        "message.martialarts.deployed_formation_invalid_source"));
                                return false;
                            }
                            // Unlock and endpoint liveness are rechecked using the trusted
                            // endpoint id, not the original request.
                            MyriadFormationDiscProgression.Check repeatedUnlock =
                                    MyriadFormationDiscProgression.check(owner, type, true, endpointForCommit);
                            if (!repeatedUnlock.unlocked()) {
                                committed.set(unlockFailure(repeatedUnlock));
                                return false;
                            }
                            if (type == FormationType.VOID_PASSAGE
                                    && SpatialTravelService.liveOwnedVoidEndpoint(
                                    owner.level().getServer(), owner.getUUID(),
                                    endpointForCommit.orElse("")) == null) {
                                committed.set(failure(Failure.VOID_DESTINATION,
                                        "message.martialarts.myriad_disc_void_endpoint_unavailable"));
                                return false;
                            }
                            // Placement is revalidated against the captured level without posting
                            // the pre-event again.
                            DeployResult repeated = validatePlacement(owner, type, requestedCenter,
                                    DeployedFormationData.SourceKind.LEGENDARY_MYRIAD,
                                    MyriadFormationDiscProgression.deploymentRange(owner), expectedLevel);
                            if (!repeated.accepted()) {
                                committed.set(repeated);
                                return false;
                            }
                            // The real spec comes from progression here, at commit time, not from
                            // the placeholder used during validation.
                            DeployedFormationData.ProjectionSpec repeatedSpec =
                                    MyriadFormationDiscProgression.projectionSpec(owner, type, endpointForCommit);
                            DeployResult result = commit(owner, record.artifactId(),
                                    DeployedFormationData.SourceKind.LEGENDARY_MYRIAD, type,
                                    requestedCenter, repeatedSpec);
                            committed.set(result);
                            return result.accepted();
                        });
        // If the callback rejected the transaction, the specific failure it recorded is returned;
        // other activation failures, including cooldown, are translated by activationFailure.
        if (!activation.success()) {
            if (activation.failure() == LegendaryArtifactService.Failure.TRANSACTION_REJECTED
                    && committed.get() != null) {
                return committed.get();
            }
            return activationFailure(activation, System.currentTimeMillis());
        }
        // Success without an accepted recorded result is still reported as invalid source.
        DeployResult result = committed.get();
        if (result == null || !result.accepted()) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        // Only this deploy path announces; deployConsumable returns without calling
        // announceDeployment.
        announceDeployment(owner, result);
        return result;
    }

    /**
     * FORMATION_NOT_LEARNED maps to KNOWLEDGE_LOCKED, MANUAL_ONLY keeps its name, and every other
     * progression failure becomes REALM_LOCKED; the progression's own explanation is kept.
     */
    private static DeployResult unlockFailure(MyriadFormationDiscProgression.Check unlock) {
        Failure failure = unlock.failure() == MyriadFormationDiscProgression.Failure.FORMATION_NOT_LEARNED
                ? Failure.KNOWLEDGE_LOCKED
                : unlock.failure() == MyriadFormationDiscProgression.Failure.MANUAL_ONLY
                ? Failure.MANUAL_ONLY
                : Failure.REALM_LOCKED;
        return new DeployResult(failure, Optional.empty(), Optional.empty(), unlock.explanation(), 0L);
    }

    /**
     * Turns a failed activation into a DeployResult. A cooldown carries the remaining seconds and
     * the ready time, realm-too-low gets its own message, and everything else is invalid source.
     */
    private static DeployResult activationFailure(LegendaryArtifactService.ActivationResult activation,
                                                  long now) {
        if (activation.failure() == LegendaryArtifactService.Failure.COOLDOWN) {
            long readyAtMillis = activation.readyAtMillis();
            long remainingMillis = activation.remainingMillis(now);
            // Ceiling division to whole seconds: 1500 ms gives (1499/1000)+1 = 2 and 1000 ms gives
            // 1. Zero or negative remaining time still shows 1, so the message never says 0.
            long seconds = remainingMillis <= 0L ? 1L : ((remainingMillis - 1L) / 1000L) + 1L;
            return new DeployResult(
                    Failure.COOLDOWN,
                    Optional.empty(),
                    Optional.empty(),
                    Component.translatable("message.martialarts.deployed_formation_cooldown", seconds),
                    readyAtMillis);
        }
        if (activation.failure() == LegendaryArtifactService.Failure.REALM_TOO_LOW) {
            return failure(Failure.REALM_LOCKED, "message.martialarts.myriad_disc_requires_realm_one");
        }
        return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
    }

    /**
     * First gate for both deploy paths. It runs validatePlacement with no level pin, then posts a
     * cancellable DeployedFormationEvent.Pre on the NeoForge bus, so listeners can deny the
     * placement, reported as CLAIM_DENIED.
     */
    private static DeployResult preflight(ServerPlayer owner, FormationType type, BlockPos center,
                                          DeployedFormationData.SourceKind sourceKind, int range) {
        DeployResult validation = validatePlacement(owner, type, center, sourceKind, range, null);
        if (!validation.accepted()) {
            return validation;
        }
        ServerLevel level = owner.level();
        DeployedFormationEvent.Pre event = new DeployedFormationEvent.Pre(owner, level, center, type, sourceKind);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return failure(Failure.CLAIM_DENIED, "message.martialarts.deployed_formation_claim_denied");
        }
        return validation;
    }

    /**
     * Shared placement rules, run once in preflight with expectedLevel null and again in each
     * transactional callback with the captured level. Checks run in this order: type, dimension,
     * owner state, bounds, loaded chunks, block shape, range, line of sight, then capacity.
     */
    private static DeployResult validatePlacement(ServerPlayer owner, FormationType type, BlockPos center,
                                                  DeployedFormationData.SourceKind sourceKind, int range,
                                                  @Nullable ServerLevel expectedLevel) {
        if (type == null || !isProjectable(type)) {
            return failure(Failure.MANUAL_ONLY, "message.martialarts.deployed_formation_manual_only",
                    type == null ? Component.literal("Unknown") : Component.translatable(type.translationKey()));
        }
        // Refuses a non-server level, a level change since capture, the pagoda dimension, and void
        // passage inside any small world.
        if (!(owner.level() instanceof ServerLevel level)
                || (expectedLevel != null && level != expectedLevel)
                || level.dimension().equals(PagodaService.PAGODA_LEVEL)
                || (type == FormationType.VOID_PASSAGE && SmallWorldType.isSmallWorld(level.dimension()))) {
            return failure(Failure.INVALID_GROUND, "message.martialarts.deployed_formation_invalid_ground");
        }
        // Dead or spectating owners cannot deploy.
        if (!owner.isAlive() || owner.isSpectator()) {
            return failure(Failure.INVALID_SOURCE, "message.martialarts.deployed_formation_invalid_source");
        }
        // Both the center and the block below must be inside build height, and the center must be
        // inside the world border.
        if (center == null
                || level.isOutsideBuildHeight(center)
                || level.isOutsideBuildHeight(center.below())
                || !level.getWorldBorder().isWithinBounds(center)) {
            return failure(Failure.INVALID_GROUND, "message.martialarts.deployed_formation_invalid_ground");
        }
        // Both blocks must be in loaded chunks before their states are read.
        if (!level.hasChunkAt(center) || !level.hasChunkAt(center.below())) {
            return failure(Failure.NOT_LOADED, "message.martialarts.deployed_formation_not_loaded");
        }
        BlockState centerState = level.getBlockState(center);
        BlockState ground = level.getBlockState(center.below());
        // The center must be air without fluid, standing on a block whose top face is sturdy.
        if (!centerState.isAir()
                || !level.getFluidState(center).isEmpty()
                || !ground.isFaceSturdy(level, center.below(), Direction.UP)) {
            return failure(Failure.INVALID_GROUND, "message.martialarts.deployed_formation_invalid_ground");
        }
        // The aim point sits 0.05 below the center block's bottom (0.5 − 0.55), just inside the
        // top of the ground block, so the sight ray has to land on that block.
        Vec3 target = Vec3.atCenterOf(center).add(0.0D, -0.55D, 0.0D);
        // Squared comparison: a range of 16 allows a squared distance of up to 256 from the eyes.
        if (owner.getEyePosition().distanceToSqr(target) > (double) range * range) {
            return failure(Failure.OUT_OF_RANGE, "message.martialarts.deployed_formation_range", range);
        }
        // Ray against collider shapes with fluids ignored. It must hit exactly the ground block,
        // so any block in between fails visibility.
        BlockHitResult sight = level.clip(new ClipContext(
                owner.getEyePosition(), target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (sight.getType() != HitResult.Type.BLOCK || !sight.getBlockPos().equals(center.below())) {
            return failure(Failure.NOT_VISIBLE, "message.martialarts.deployed_formation_not_visible");
        }

        DeployedFormationData data = DeployedFormationData.get(level.getServer());
        // The 64-deployment server cap applies only to owners without a deployment; an owner who
        // already has one replaces it through tryReplace in commit.
        if (data.deployment(owner.getUUID()) == null
                && data.size() >= 64) {
            return failure(Failure.SERVER_CAP, "message.martialarts.deployed_formation_server_cap", 64);
        }
        // Block to chunk coordinates by arithmetic shift: x = 17 gives chunk 1 and x = -1 gives
        // chunk -1. The message reports a cap of 4.
        if (!data.canReplace(owner.getUUID(), level.dimension().identifier().toString(),
                center.getX() >> 4, center.getZ() >> 4)) {
            return failure(Failure.CHUNK_CAP, "message.martialarts.deployed_formation_chunk_cap", 4);
        }
        // A passing result carries a throwaway deployment so accepted() is true; this method does
        // not store it.
        return new DeployResult(Failure.NONE,
                Optional.of(placeholder(owner, sourceKind, type, center)), Optional.empty(), Component.empty(), 0L);
    }

    /**
     * Builds a minimal one-second deployment with fresh random ids; void passage gets the marker
     * string preflight so its endpoint field is present.
     */
    private static DeployedFormationData.Deployment placeholder(ServerPlayer owner,
                                                                DeployedFormationData.SourceKind sourceKind,
                                                                FormationType type, BlockPos center) {
        long now = System.currentTimeMillis();
        DeployedFormationData.ProjectionSpec spec = new DeployedFormationData.ProjectionSpec(
                1, 1, 1.0D, 0.0F, 0, 1_000L,
                type == FormationType.VOID_PASSAGE ? Optional.of("preflight") : Optional.empty());
        return new DeployedFormationData.Deployment(UUID.randomUUID(), owner.getUUID(),
                owner.getGameProfile().name(), UUID.randomUUID(), sourceKind,
                type.getSerializedName(), owner.level().dimension().identifier().toString(),
                center.getX(), center.getY(), center.getZ(), spec, now, now + 1_000L);
    }

    /**
     * Builds the real deployment and replaces the owner's entry in DeployedFormationData. The
     * previous entry is read before tryReplace so the result can report what was displaced and
     * pick the created or replaced message.
     */
    private static DeployResult commit(ServerPlayer owner, UUID sourceId,
                                       DeployedFormationData.SourceKind sourceKind, FormationType type,
                                       BlockPos center, DeployedFormationData.ProjectionSpec spec) {
        long now = System.currentTimeMillis();
        // Saturating add: if now plus the duration would exceed Long.MAX_VALUE, the expiry is
        // pinned there instead of wrapping negative.
        long expires = now > Long.MAX_VALUE - spec.durationMillis()
                ? Long.MAX_VALUE : now + spec.durationMillis();
        DeployedFormationData.Deployment deployment = new DeployedFormationData.Deployment(
                UUID.randomUUID(), owner.getUUID(), owner.getGameProfile().name(), sourceId, sourceKind,
                type.getSerializedName(), owner.level().dimension().identifier().toString(),
                center.getX(), center.getY(), center.getZ(), spec, now, expires);
        DeployedFormationData data = DeployedFormationData.get(owner.level().getServer());
        DeployedFormationData.Deployment previous = data.deployment(owner.getUUID());
        // A false return from tryReplace is reported as CHUNK_CAP, even though validatePlacement
        // passed earlier.
        if (!data.tryReplace(deployment)) {
            return failure(Failure.CHUNK_CAP, "message.martialarts.deployed_formation_chunk_cap", 4);
        }
        // The message duration is in whole seconds with a minimum of 1: 90000 ms shows 90 and 500
        // ms shows 1.
        return new DeployResult(Failure.NONE, Optional.of(deployment), Optional.ofNullable(previous),
                Component.translatable(previous == null
                                ? "message.martialarts.deployed_formation_created"
                                : "message.martialarts.deployed_formation_replaced",
                        Component.translatable(type.translationKey()),
                        Math.max(1L, spec.durationMillis() / 1000L)), 0L);
    }

    /**
     * Plays a ring and a beacon sound at a deployment. It does nothing for a failed result, an
     * unknown dimension or type, or an unloaded center.
     */
    public static void announceDeployment(ServerPlayer owner, DeployResult result) {
        if (result == null || !result.accepted()) {
            return;
        }
        DeployedFormationData.Deployment deployment = result.deployment().orElseThrow();
        ServerLevel level = level(owner.level().getServer(), deployment.dimension());
        FormationType type = deployment.formationType();
        if (level == null || type == null || !level.hasChunkAt(deployment.center())) {
            return;
        }
        // Scale 1.05 draws larger dust than the 0.7 ring that projectionParticles emits
        // periodically.
        emitRing(level, deployment.center(), type.color(), deployment.spec().effectRadius(), 1.05F);
        level.playSound(null, deployment.center(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    /**
     * The stack must be held by identity and non-empty, and its mirror identity must equal the
     * expected one.
     */
    private static boolean isExactPortableSourceHeld(ServerPlayer owner, ItemStack sourceStack,
                                                     PortableArrayDiscData.Identity identity) {
        return isExactHeldStack(owner, sourceStack)
                && !sourceStack.isEmpty()
                && PortableArrayDiscData.readMirror(sourceStack).identity()
                .filter(identity::equals).isPresent();
    }

    /**
     * Reference equality: the exact ItemStack object must be in the main hand or off hand; an
     * equal copy does not count.
     */
    private static boolean isExactHeldStack(ServerPlayer owner, ItemStack sourceStack) {
        return sourceStack != null
                && (owner.getMainHandItem() == sourceStack || owner.getOffhandItem() == sourceStack);
    }

    public static Optional<DeployedFormationData.Deployment> active(MinecraftServer server, UUID owner) {
        return Optional.ofNullable(DeployedFormationData.get(server).deployment(owner));
    }

    /**
     * True only when the owner's current deployment is void passage centered exactly at this
     * position.
     */
    public static boolean isVoidProjectionAt(MinecraftServer server, UUID owner, BlockPos center) {
        DeployedFormationData.Deployment active = DeployedFormationData.get(server).deployment(owner);
        return active != null && active.formationType() == FormationType.VOID_PASSAGE
                && active.center().equals(center);
    }

    /**
     * Moves the owner and consenting nearby players to the deployment's void endpoint. It
     * validates, plans landings, then re-reads the deployment, endpoint and travelers and
     * recomputes landings. The teleport runs only if the fresh plan matches the first, and a
     * successful batch collapses the projection.
     */
    public static VoidTransitResult tryVoidTransit(ServerPlayer owner, BlockPos center) {
        MinecraftServer server = owner.level().getServer();
        DeployedFormationData.Deployment deployment = DeployedFormationData.get(server).deployment(owner.getUUID());
        if (deployment == null || deployment.formationType() != FormationType.VOID_PASSAGE) {
            return voidFailure("message.martialarts.myriad_disc_void_no_projection");
        }
        // An exact block match is required before any other check.
        if (!deployment.center().equals(center)) {
            return voidFailure("message.martialarts.myriad_disc_void_stand_at_projection");
        }
        // Lifecycle failures collapse the projection immediately instead of waiting for the next
        // tick.
        CollapseReason invalid = invalidLifecycle(server, owner, deployment);
        if (invalid != null) {
            collapse(server, owner.getUUID(), invalid);
            return voidFailure("message.martialarts.deployed_formation_invalid_source");
        }
        // The owner must stand within 3.35 blocks horizontally of the block center (3.35 squared
        // is 11.2225), and the ground must still support the projection.
        if (!(owner.level() instanceof ServerLevel source)
                || !validProjectionSupport(source, center)
                || horizontalDistanceSqr(owner.position(), center) > 11.2225D) {
            return voidFailure("message.martialarts.myriad_disc_void_stand_at_projection");
        }
        // The owner is checked with true here, while companions are checked with false in
        // snapshotConsentingPlayers.
        if (!SpatialTravelService.canTravel(owner, true)) {
            return voidFailure("message.martialarts.myriad_disc_void_travel_blocked");
        }
        // The endpoint id stored in the deployment's spec at commit; if absent, it is looked up as
        // the empty string.
        String endpointId = deployment.spec().voidEndpointId().orElse("");
        VoidPassageData.Endpoint destination = SpatialTravelService.liveOwnedVoidEndpoint(
                server, owner.getUUID(), endpointId);
        if (destination == null) {
            return voidFailure("message.martialarts.myriad_disc_void_endpoint_unavailable");
        }
        ServerLevel destinationLevel = SpatialTravelService.level(server, destination.dimension());
        if (destinationLevel == null) {
            return voidFailure("message.martialarts.myriad_disc_void_endpoint_unavailable");
        }

        List<ServerPlayer> travelers = snapshotConsentingPlayers(source, center, owner);
        // The owner must be first, which the sort ensures whenever the owner is present. A size
        // above four means a fifth player qualified, so the group is refused.
        if (travelers.isEmpty() || travelers.getFirst() != owner
                || travelers.size() > MAX_VOID_TRAVELERS) {
            return voidFailure("message.martialarts.myriad_disc_void_group_size", MAX_VOID_TRAVELERS);
        }
        // One landing per traveler is required; fewer landings means the destination lacks room.
        List<SpatialTravelService.Landing> landings = SpatialTravelService.findLandings(
                destinationLevel, destination.pos(), travelers);
        if (landings.size() != travelers.size()) {
            return voidFailure("message.martialarts.void_passage_destination_obstructed");
        }
        // The external preflight receives the plan, both levels and both positions; a false return
        // rejects the transit.
        if (!SpatialTravelService.preflight(owner, landings, source, center,
                destinationLevel, destination.pos())) {
            return voidFailure("message.martialarts.void_passage_preflight_rejected");
        }
        // Second read of every input, taken after SpatialTravelService.preflight returns.
        DeployedFormationData.Deployment liveDeployment = DeployedFormationData.get(server).deployment(owner.getUUID());
        VoidPassageData.Endpoint liveDestination = SpatialTravelService.liveOwnedVoidEndpoint(
                server, owner.getUUID(), endpointId);
        List<ServerPlayer> liveTravelers = snapshotConsentingPlayers(source, center, owner);
        // Landings are recomputed only when the endpoint snapshot and the ordered traveler ids are
        // unchanged; otherwise the empty list is compared as the revalidated plan.
        List<SpatialTravelService.Landing> revalidated =
                sameEndpointSnapshot(destination, liveDestination)
                        && sameTravelerIds(travelers, liveTravelers)
                        ? SpatialTravelService.findLandings(destinationLevel, liveDestination.pos(), liveTravelers)
                        : List.of();
        // A matching deployment id rules out a collapse and redeploy in between; support, endpoint
        // and landing plan must all still match as well.
        if (liveDeployment == null
                || !liveDeployment.deploymentId().equals(deployment.deploymentId())
                || !validProjectionSupport(source, center)
                || !sameEndpointSnapshot(destination, liveDestination)
                || !SpatialTravelService.sameLandingPlan(landings, revalidated)) {
            return voidFailure("message.martialarts.void_passage_destination_obstructed");
        }
        // Only the revalidated landings are teleported.
        SpatialTravelService.BatchTeleportResult batch =
                SpatialTravelService.teleportBatch(revalidated, destinationLevel, owner);
        if (!batch.success()) {
            return voidFailure("message.martialarts.void_passage_failed");
        }
        // Collapse happens only after a successful batch, so a failed teleport leaves the
        // projection in place.
        collapse(server, owner.getUUID(), CollapseReason.TRANSIT_USED);
        source.playSound(null, center, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 1.0F, 0.82F);
        source.sendParticles(ParticleTypes.PORTAL, center.getX() + 0.5D, center.getY() + 0.35D,
                center.getZ() + 0.5D, 75, 1.8D, 0.65D, 1.8D, 0.15D);
        int moved = batch.moved();
        destinationLevel.playSound(null, liveDestination.pos(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.85F, 1.35F);
        destinationLevel.sendParticles(ParticleTypes.END_ROD, liveDestination.x() + 0.5D,
                liveDestination.y() + 0.45D, liveDestination.z() + 0.5D, 60,
                1.8D, 0.5D, 1.8D, 0.1D);
        // The arrival message passes the endpoint name, the moved count and the planned group
        // size.
        return new VoidTransitResult(true, moved, Component.translatable(
                "message.martialarts.myriad_disc_void_arrived",
                liveDestination.name(), moved, travelers.size()));
    }

    /**
     * Equal only if the live endpoint exists and matches on id, owner, dimension, position and
     * links; expected must be non-null.
     */
    private static boolean sameEndpointSnapshot(VoidPassageData.Endpoint expected,
                                                VoidPassageData.Endpoint actual) {
        return actual != null
                && expected.endpointId().equals(actual.endpointId())
                && expected.ownerId().equals(actual.ownerId())
                && expected.dimension().equals(actual.dimension())
                && expected.pos().equals(actual.pos())
                && expected.links().equals(actual.links());
    }

    /**
     * Same ground rule as placement, returning false when either chunk is unloaded.
     */
    private static boolean validProjectionSupport(ServerLevel level, BlockPos center) {
        if (!level.hasChunkAt(center) || !level.hasChunkAt(center.below())) {
            return false;
        }
        BlockState ground = level.getBlockState(center.below());
        return level.getBlockState(center).isAir()
                && level.getFluidState(center).isEmpty()
                && ground.isFaceSturdy(level, center.below(), Direction.UP);
    }

    /**
     * Collects the owner plus sneaking companions near the projection who can travel, owner first,
     * then nearest to the block center. Returns empty when the owner is not among them.
     */
    private static List<ServerPlayer> snapshotConsentingPlayers(ServerLevel level, BlockPos center,
                                                                ServerPlayer owner) {
        // The box extends 3.35 blocks horizontally beyond the block's edges and 2.5 vertically;
        // the predicate then narrows it to 3.35 blocks from the block center.
        AABB area = new AABB(center).inflate(3.35D, 2.5D, 3.35D);
        List<ServerPlayer> candidates = new ArrayList<>(level.getEntitiesOfClass(ServerPlayer.class, area,
                player -> player.isAlive()
                        && !player.isSpectator()
                        && horizontalDistanceSqr(player.position(), center) <= 11.2225D
                        && (player == owner || player.isShiftKeyDown())
                        && SpatialTravelService.canTravel(player, false)));
        // The owner sorts to index 0 and others by squared distance to the block center, so the
        // cut below keeps the nearest companions.
        candidates.sort(Comparator.<ServerPlayer>comparingInt(player -> player == owner ? 0 : 1)
                .thenComparingDouble(player -> player.distanceToSqr(Vec3.atCenterOf(center))));
        if (!candidates.contains(owner)) {
            return List.of();
        }
        // One past the traveler limit, so an oversized group is reported rather than silently trimmed.
        return List.copyOf(candidates.subList(0, Math.min(5, candidates.size())));
    }

    /**
     * Order-sensitive UUID comparison, so the same players in a different distance order count as
     * changed.
     */
    private static boolean sameTravelerIds(List<? extends LivingEntity> first,
                                           List<? extends LivingEntity> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!first.get(index).getUUID().equals(second.get(index).getUUID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Failure result with zero travelers and a translated message.
     */
    private static VoidTransitResult voidFailure(String key, Object... args) {
        return new VoidTransitResult(false, 0, Component.translatable(key, args));
    }

    /**
     * Removes and returns the owner's deployment from the store; empty when there was none.
     */
    public static Optional<DeployedFormationData.Deployment> collapse(MinecraftServer server, UUID owner,
                                                                      CollapseReason reason) {
        return Optional.ofNullable(DeployedFormationData.get(server).remove(owner));
    }

    /**
     * Per-tick driver. Expiry, lifecycle, chunk and ground checks each collapse a deployment;
     * survivors emit particles and run their type's effect on a game-time cadence.
     */
    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // The cadence uses overworld game time, so deployments in every dimension pulse on the
        // same ticks.
        long gameTime = server.overworld().getGameTime();
        for (DeployedFormationData.Deployment deployment : DeployedFormationData.get(server).deployments()) {
            // Expiry compares wall-clock milliseconds, so lifetimes run on real time, not game
            // ticks.
            if (deployment.expired(now)) {
                collapse(server, deployment.ownerId(), CollapseReason.EXPIRED);
                continue;
            }
            // Null when the owner is offline, which invalidLifecycle turns into LOGOUT.
            ServerPlayer owner = server.getPlayerList().getPlayer(deployment.ownerId());
            CollapseReason invalid = invalidLifecycle(server, owner, deployment);
            if (invalid != null) {
                collapse(server, deployment.ownerId(), invalid);
                continue;
            }
            ServerLevel level = level(server, deployment.dimension());
            BlockPos center = deployment.center();
            // An unknown dimension or an unloaded center or ground chunk also collapses as
            // OBSTRUCTED.
            if (level == null || !level.hasChunkAt(center) || !level.hasChunkAt(center.below())) {
                collapse(server, deployment.ownerId(), CollapseReason.OBSTRUCTED);
                continue;
            }
            BlockState ground = level.getBlockState(center.below());
            if (!level.getBlockState(center).isAir()
                    || !level.getFluidState(center).isEmpty()
                    || !ground.isFaceSturdy(level, center.below(), Direction.UP)) {
                collapse(server, deployment.ownerId(), CollapseReason.OBSTRUCTED);
                continue;
            }
            FormationType type = deployment.formationType();
            // Particles every 10 ticks, which is twice a second at 20 ticks per second.
            if (gameTime % 10L == 0L) {
                projectionParticles(level, deployment, type);
            }
            // The ward refreshes every 20 ticks; reveal and strikes pulse every 40. Spirit
            // gathering and void passage have no tick effect here; cultivationMultiplier reads
            // spirit gathering instead.
            if (type == FormationType.EIGHT_GATE_WARD && gameTime % 20L == 0L) {
                applyWard(level, owner, deployment);
            } else if (type == FormationType.VERDANT_BREATH && gameTime % 40L == 0L) {
                revealHostileEchoes(level, owner, deployment);
            } else if (type == FormationType.FIVE_SWORD_KILLING && gameTime % 40L == 0L) {
                strikeHostiles(level, owner, deployment);
            }
        }
    }

    /**
     * Checks that keep a deployment alive, in order: owner online, owner alive and not spectating,
     * same dimension. Legendary sources must also stay attuned and carried. Returns the first
     * broken rule, or null.
     */
    private static @Nullable CollapseReason invalidLifecycle(MinecraftServer server, @Nullable ServerPlayer owner,
                                                             DeployedFormationData.Deployment deployment) {
        if (owner == null) {
            return CollapseReason.LOGOUT;
        }
        if (!owner.isAlive() || owner.isSpectator()) {
            return CollapseReason.DEATH;
        }
        if (!owner.level().dimension().identifier().toString().equals(deployment.dimension())) {
            return CollapseReason.DIMENSION_CHANGED;
        }
        // Consumable deployments have no source to track once placed.
        if (deployment.sourceKind() != DeployedFormationData.SourceKind.LEGENDARY_MYRIAD) {
            return null;
        }
        // The owner's attuned artifact must be the one that projected this deployment.
        if (LegendaryArtifactService.attunedArtifact(server, owner.getUUID())
                .filter(deployment.sourceId()::equals).isEmpty()) {
            return CollapseReason.DEATTUNED;
        }
        // The same artifact must also be among the owner's carried canonical myriad discs;
        // otherwise the result is SOURCE_LOST.
        return LegendaryArtifactService.findCanonicalCarried(
                        owner, LegendaryArtifactTypes.MYRIAD_FORMATION_DISC)
                .filter(carried -> carried.record().artifactId().equals(deployment.sourceId()))
                .isEmpty() ? CollapseReason.SOURCE_LOST : null;
    }

    /**
     * Returns the highest spirit-gathering multiplier covering the cultivator's block, or 1.0 when
     * none does; overlapping projections do not stack.
     */
    public static float cultivationMultiplier(ServerLevel level, BlockPos cultivator) {
        float strongest = 1.0F;
        MinecraftServer server = level.getServer();
        long now = System.currentTimeMillis();
        for (DeployedFormationData.Deployment deployment : DeployedFormationData.get(server).deployments()) {
            // Cheap filters come first: type, expiry, dimension, loaded center, and a vertical gap
            // of at most 4 blocks.
            if (deployment.formationType() != FormationType.SPIRIT_GATHERING || deployment.expired(now)
                    || !deployment.dimension().equals(level.dimension().identifier().toString())
                    || !level.hasChunkAt(deployment.center())
                    || Math.abs(deployment.y() - cultivator.getY()) > 4) {
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(deployment.ownerId());
            // Deployments that fail the lifecycle rules are ignored here, even before tick
            // collapses them.
            if (invalidLifecycle(server, owner, deployment) != null) {
                continue;
            }
            // Uses integer block coordinates: a cultivator 3 blocks east and 4 north is at 9 + 16
            // = 25, inside radius 5 because 25 ≤ 25.
            double dx = deployment.x() - cultivator.getX();
            double dz = deployment.z() - cultivator.getZ();
            if (dx * dx + dz * dz <= (double) deployment.spec().effectRadius() * deployment.spec().effectRadius()) {
                strongest = Math.max(strongest, (float) deployment.spec().cultivationMultiplier());
            }
        }
        return strongest;
    }

    /**
     * Gives Resistance to the owner, players allied to the owner and sect members within the
     * horizontal radius; the search box reaches 3 blocks beyond the block vertically.
     */
    private static void applyWard(ServerLevel level, ServerPlayer owner, DeployedFormationData.Deployment deployment) {
        int radius = deployment.spec().effectRadius();
        SectData sectData = SectData.get(level.getServer());
        for (ServerPlayer protectedPlayer : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(deployment.center()).inflate(radius, 3.0D, radius),
                player -> (player == owner || owner.isAlliedTo(player)
                        || sectData.sameSect(owner.getUUID(), player.getUUID()))
                        && horizontalDistanceSqr(player.position(), deployment.center()) <= (double) radius * radius)) {
            // 35 ticks outlasts the 20-tick refresh by 15, so the effect stays continuous while
            // players remain inside. Amplifier 0 is level I, not ambient and with no visible
            // particles.
            protectedPlayer.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 35, 0, false, false));
        }
    }

    /**
     * Marks the nearest enemy mobs, up to the spec's reveal limit, with Glowing and strips their
     * Invisibility.
     */
    private static void revealHostileEchoes(ServerLevel level, ServerPlayer owner,
                                            DeployedFormationData.Deployment deployment) {
        int radius = deployment.spec().effectRadius();
        // Clamped to the range 0 to 8; consumable specs set 5 for verdant breath, and a limit of 0
        // or less exits early.
        int targetLimit = Math.min(8,
                Math.max(0, deployment.spec().revealTargetLimit()));
        if (targetLimit <= 0) {
            return;
        }
        // The vertical test compares the mob's mid-height against the projection's block center
        // and allows up to 6 blocks.
        List<Mob> targets = new ArrayList<>(level.getEntitiesOfClass(Mob.class,
                new AABB(deployment.center()).inflate(radius, PROJECTED_REVEAL_VERTICAL_RADIUS, radius),
                mob -> level.hasChunkAt(mob.blockPosition())
                        && Math.abs(mob.getY() + mob.getBbHeight() * 0.5D - (deployment.y() + 0.5D))
                                <= PROJECTED_REVEAL_VERTICAL_RADIUS
                        && horizontalDistanceSqr(mob.position(), deployment.center()) <= (double) radius * radius
                        && isFormationEnemy(owner, mob)));
        targets.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(Vec3.atCenterOf(deployment.center()))));
        int count = Math.min(targetLimit, targets.size());
        for (int index = 0; index < count; index++) {
            Mob target = targets.get(index);
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                    PROJECTED_REVEAL_DURATION_TICKS, 0, false, false));
            target.removeEffect(MobEffects.INVISIBILITY);
            level.sendParticles(new DustParticleOptions(deployment.formationType().color(), 0.85F),
                    target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                    3, 0.2D, 0.25D, 0.2D, 0.0D);
        }
    }

    /**
     * Damages the three nearest qualifying enemies, but only while the owner is within radius plus
     * 6 blocks of the block center; for example, radius 4 gives 10 blocks, or 100 squared.
     */
    private static void strikeHostiles(ServerLevel level, ServerPlayer owner,
                                       DeployedFormationData.Deployment deployment) {
        int radius = deployment.spec().effectRadius();
        if (owner.distanceToSqr(Vec3.atCenterOf(deployment.center())) > (double) (radius + 6) * (radius + 6)) {
            return;
        }
        // Targets must lie within the radius horizontally, have their mid-height within 3 blocks
        // of the block center, be enemies, and be visible from the owner rather than from the
        // projection.
        List<Mob> targets = new ArrayList<>(level.getEntitiesOfClass(Mob.class,
                new AABB(deployment.center()).inflate(radius, 3.0D, radius),
                mob -> horizontalDistanceSqr(mob.position(), deployment.center()) <= (double) radius * radius
                        && Math.abs(mob.getY() + mob.getBbHeight() * 0.5D - (deployment.y() + 0.5D)) <= 3.0D
                        && isFormationEnemy(owner, mob)
                        && owner.hasLineOfSight(mob)));
        targets.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(Vec3.atCenterOf(deployment.center()))));
        int count = Math.min(3, targets.size());
        // Magic damage of the spec's combatDamage, which is 5.6 for consumables.
        DamageSource source = level.damageSources().magic();
        for (int index = 0; index < count; index++) {
            Mob target = targets.get(index);
            // The line is drawn only when hurtServer reports that the hit landed.
            if (target.hurtServer(level, source, deployment.spec().combatDamage())) {
                drawLine(level, deployment.center(), target, deployment.formationType().color());
            }
        }
        // One sweep sound per pulse whenever any target was chosen, even if every hit was refused.
        if (count > 0) {
            level.playSound(null, deployment.center(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.8F, 1.45F);
        }
    }

    /**
     * Alive, a permitted technique target for the owner, and a combat threat to the owner.
     */
    private static boolean isFormationEnemy(ServerPlayer owner, Mob mob) {
        return mob.isAlive()
                && Technique.allowedTarget(owner, mob)
                && SpiritBeastEcology.isCombatThreatTo(mob, owner);
    }

    /**
     * Ambient dust at the block, a ring every 40 ticks, and reverse-portal particles for void
     * passage.
     */
    private static void projectionParticles(ServerLevel level, DeployedFormationData.Deployment deployment,
                                            FormationType type) {
        BlockPos center = deployment.center();
        level.sendParticles(new DustParticleOptions(type.color(), 0.85F),
                center.getX() + 0.5D, center.getY() + 0.1D, center.getZ() + 0.5D,
                5, 0.45D, 0.03D, 0.45D, 0.0D);
        // This uses the level's own game time while tick gated on overworld time, so the ring
        // shows only on calls where this level's time is a multiple of 40.
        if (level.getGameTime() % 40L == 0L) {
            emitRing(level, center, type.color(), deployment.spec().effectRadius(), 0.7F);
        }
        if (type == FormationType.VOID_PASSAGE) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.getX() + 0.5D, center.getY() + 0.35D,
                    center.getZ() + 0.5D, 5, 0.9D, 0.25D, 0.9D, 0.03D);
        }
    }

    /**
     * Dust ring of evenly spaced points on a circle of the given radius around the block center,
     * just above the floor.
     */
    private static void emitRing(ServerLevel level, BlockPos center, int color, int radius, float scale) {
        DustParticleOptions dust = new DustParticleOptions(color, scale);
        // The point count is radius × 3 clamped to 12..32: radius 2 gives 12, radius 6 gives 18,
        // and radius 15 gives 32.
        int points = Math.min(32, Math.max(12, radius * 3));
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            level.sendParticles(dust, center.getX() + 0.5D + Math.cos(angle) * radius,
                    center.getY() + 0.08D, center.getZ() + 0.5D + Math.sin(angle) * radius, 1, 0.01D, 0.02D, 0.01D, 0.0D);
        }
    }

    /**
     * Eight dust points run from 0.8 above the block center to 55% of the target's height;
     * starting at index 1 skips the origin, and t = 1 ends on the target.
     */
    private static void drawLine(ServerLevel level, BlockPos center, Mob target, int color) {
        DustParticleOptions dust = new DustParticleOptions(color, 0.95F);
        for (int index = 1; index <= 8; index++) {
            double t = index / 8.0D;
            level.sendParticles(dust, center.getX() + 0.5D + (target.getX() - center.getX() - 0.5D) * t,
                    center.getY() + 0.8D + (target.getY() + target.getBbHeight() * 0.55D - center.getY() - 0.8D) * t,
                    center.getZ() + 0.5D + (target.getZ() - center.getZ() - 0.5D) * t, 1,
                    0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    /**
     * Squared horizontal distance to the block's center column, ignoring Y.
     */
    private static double horizontalDistanceSqr(Vec3 point, BlockPos center) {
        double dx = point.x - (center.getX() + 0.5D);
        double dz = point.z - (center.getZ() + 0.5D);
        return dx * dx + dz * dz;
    }

    /**
     * Resolves a stored dimension id string; a malformed id or an unknown level returns null.
     */
    private static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        try {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(dimension));
            return server.getLevel(key);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Failure result with no deployments, a translated message and zero ready time.
     */
    private static DeployResult failure(Failure failure, String key, Object... args) {
        return new DeployResult(failure, Optional.empty(), Optional.empty(), Component.translatable(key, args), 0L);
    }

    /**
     * Deployments are kept in DeployedFormationData; this class holds no runtime state to clear.
     */
    public static void clearRuntime() {
    }
}
