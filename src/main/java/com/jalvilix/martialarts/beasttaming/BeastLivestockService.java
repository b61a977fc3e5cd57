/*
 * Breeds two bonded adult beasts owned by the same player into a bonded juvenile, then grows that
 * juvenile to adulthood over time. tryBreed checks the player, the first parent and the feed,
 * picks the nearest eligible mate, creates the offspring, finds a spawn spot near the parents'
 * midpoint and reserves a ledger slot. Only then does it take two feed items and add the entity,
 * undoing the ledger entry (and returning feed) if a later step fails. tickGrowth keeps a
 * juvenile's size in band, counts its calls into qi-growth sampling windows, and once elapsed time
 * plus bonus reaches GROWTH_TICKS restores adult scale and marks the bond adult. Both paths share
 * state through the BEAST_BOND attachment and the entity persistent-data tags declared below.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.block.QiHerbGrowth;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.PlayerFeedback;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeastLivestockService {
    /**
     * Growth needed from birth to adulthood, measured as game-time elapsed since bornAt plus any
     * qi bonus, and capped here; 48,000 ticks is 40 minutes at the standard 20 ticks per second.
     */
    public static final long GROWTH_TICKS = 48_000L;
    /**
     * Both parents wait this long after a birth before breeding again (5 minutes at 20 ticks per
     * second).
     */
    public static final long PARENT_COOLDOWN_TICKS = 6_000L;
    /**
     * Juvenile base scale lies in [0.55, 0.65]; tickGrowth pushes any value outside this band back
     * inside it.
     */
    public static final double JUVENILE_MIN_SCALE = 0.55;
    public static final double JUVENILE_MAX_SCALE = 0.65;
    /**
     * Used both to inflate the mate search box horizontally and as a straight-line distance limit,
     * so mates must be within 8 blocks.
     */
    public static final double BREED_RADIUS = 8.0;
    /**
     * Length of one qi sampling window in counted calls, and the ceiling on the ticks one window
     * can earn.
     */
    public static final int QI_GROWTH_SAMPLE_TICKS = 200;

    /**
     * Game time from which the beast may breed; a missing tag reads as 0, meaning ready now, and
     * juveniles get their maturity time here.
     */
    public static final String BREED_READY_AT_TAG = "MartialBeastBreedReadyAt";
    /**
     * Base scale the juvenile returns to on maturing, read before it is shrunk.
     */
    public static final String ADULT_SCALE_TAG = "MartialBeastAdultScale";
    public static final String QI_GROWTH_BONUS_TAG = "MartialBeastQiGrowthBonus";
    /**
     * Calls counted toward the current qi window, reset to 0 each time a window is sampled.
     */
    public static final String QI_GROWTH_PENDING_TICKS_TAG = "MartialBeastQiGrowthPendingTicks";

    /**
     * A mob hurt by another mob within this many of its own ticks counts as in combat.
     */
    private static final int RECENT_COMBAT_TICKS = 100;
    /**
     * Spawn search covers square rings up to 4 blocks out and 3 blocks up or down from the
     * parents' midpoint.
     */
    private static final int SPAWN_SEARCH_RADIUS = 4;
    private static final int SPAWN_SEARCH_VERTICAL = 3;
    private static final PlayerFeedback.FeedbackKey FEEDBACK =
            PlayerFeedback.key("beast_taming", "livestock");

    /**
     * NOT_APPLICABLE is returned without any message when the preconditions or the mate search
     * fail; every FAILED path sends the player a message first.
     */
    public enum Attempt {
        NOT_APPLICABLE,
        SUCCESS,
        FAILED
    }

    private BeastLivestockService() {
    }

    /**
     * Order matters: the ledger entry is committed before feed is taken and before the entity is
     * added, so each later failure can remove that exact entry by bond id and leave no orphan
     * record.
     */
    public static Attempt tryBreed(ServerPlayer player, LivingEntity first,
                                   BeastBondState firstState,
                                   BeastTamingProfiles.Species profile,
                                   ItemStack feed) {
        // The first beast must be live-breedable, adult, at full health, in the player's level and
        // owned by the player; otherwise the interaction is not a breeding attempt at all.
        if (player == null || first == null || firstState == null
                || profile == null || feed == null || feed.isEmpty()
                || !profile.liveBreedable()
                || firstState.stage() != BeastBondState.LifeStage.ADULT
                || !fullyHealthy(first)
                || !(first.level() instanceof ServerLevel level)
                || first.level() != player.level()
                || firstState.ownerUuid().filter(player.getUUID()::equals).isEmpty()) {
            return Attempt.NOT_APPLICABLE;
        }
        BeastBondLedgerData ledger = BeastBondLedgerData.get(level.getServer());
        // A beast whose state disagrees with its ledger record, or whose bond is not active, is
        // reported as dormant.
        if (!ledger.matches(first.getUUID(), firstState)
                || !BeastTamingService.isActiveBond(player, first.getUUID())) {
            feedback(player, "breed_dormant");
            return Attempt.FAILED;
        }

        // The box reaches 8 blocks sideways and 4 up or down, then the squared-distance filter (at
        // most 64) trims it to a sphere; the nearest comes first, with entity id breaking ties so
        // the order is repeatable.
        List<LivingEntity> mates = level.getEntitiesOfClass(LivingEntity.class,
                        first.getBoundingBox().inflate(BREED_RADIUS, 4.0, BREED_RADIUS),
                        candidate -> compatibleAdultMate(
                                player, first, profile, candidate, ledger)).stream()
                .filter(candidate -> first.distanceToSqr(candidate)
                        <= BREED_RADIUS * BREED_RADIUS)
                .sorted(Comparator.comparingDouble(
                                (LivingEntity candidate) -> first.distanceToSqr(candidate))
                        .thenComparingInt(Entity::getId))
                .toList();
        // Finding no mate comes before the feed check, so a player holding one item with no mate
        // nearby gets no warning.
        if (mates.isEmpty()) return Attempt.NOT_APPLICABLE;
        // Two feed items are needed unless the player has infinite materials.
        if (!player.hasInfiniteMaterials() && feed.getCount() < 2) {
            PlayerFeedback.status(player, FEEDBACK, "feed:" + profile.path(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.beast_taming.breed_feed",
                            feed.getHoverName()));
            return Attempt.FAILED;
        }
        if (occupied(first)) { feedback(player, "breed_occupied"); return Attempt.FAILED; }
        if (inCombat(first)) { feedback(player, "breed_combat"); return Attempt.FAILED; }
        // Every timestamp written here comes from the overworld game time, whatever dimension the
        // beasts are in.
        long now = level.getServer().overworld().getGameTime();
        long firstReadyAt = breedReadyAt(first);
        if (firstReadyAt > now) {
            cooldown(player, firstReadyAt);
            return Attempt.FAILED;
        }

        // compatibleAdultMate does not test for an active bond, cooldown, leash, riding or combat,
        // so those checks happen here and the nearest mate that passes all of them wins.
        LivingEntity second = mates.stream()
                .filter(candidate -> !occupied(candidate) && !inCombat(candidate)
                        && breedReadyAt(candidate) <= now
                        && BeastTamingService.isActiveBond(player, candidate.getUUID()))
                .findFirst()
                .orElse(null);
        // When no mate qualifies, the nearest one's blocker is reported, in the same order as the
        // filter; if it is not occupied, fighting or dormant it must still be on cooldown, and the
        // max keeps the reported time after now.
        if (second == null) {
            LivingEntity nearest = mates.getFirst();
            if (occupied(nearest)) feedback(player, "breed_occupied");
            else if (inCombat(nearest)) feedback(player, "breed_combat");
            else if (!BeastTamingService.isActiveBond(player, nearest.getUUID())) {
                feedback(player, "breed_dormant");
            } else {
                cooldown(player, Math.max(now + 1L, breedReadyAt(nearest)));
            }
            return Attempt.FAILED;
        }

        BeastBondState secondState = second.getData(ModAttachments.BEAST_BOND);
        // An entity that is not living or differs in type from the parent is discarded at once so
        // it never stays in memory unadded.
        Entity created = profile.entityType().create(level, EntitySpawnReason.BREEDING);
        if (!(created instanceof LivingEntity juvenile)
                || juvenile.getType() != first.getType()) {
            if (created != null) created.discard();
            feedback(player, "breed_failed");
            return Attempt.FAILED;
        }

        // prepareJuvenileScale returns the full-size base scale before shrinking, and that value
        // is stored for maturity.
        double adultScale = prepareJuvenileScale(juvenile);
        boolean aquatic = profile.has(BeastTamingProfiles.Capability.AQUATIC);
        // findSafeSpawn moves the juvenile to the spot it finds; aquatic species need water around
        // the whole body, others need dry, hazard-free space with solid ground beneath.
        if (!findSafeSpawn(level, first, second, juvenile, aquatic)) {
            juvenile.discard();
            feedback(player, aquatic ? "breed_need_water" : "breed_need_ground");
            return Attempt.FAILED;
        }

        // Capacity depends on the player's realm, and the check runs before any bond id or state
        // exists; add returns its own Admission, which is checked as well.
        int realm = MartialData.get(player).realm;
        int capacity = BeastBondLedgerData.capacityForRealm(realm);
        BeastBondLedgerData.Admission admission = ledger.preflight(
                player.getUUID(), juvenile.getUUID(), profile.bondWeight(), capacity);
        if (!admission.success()) {
            juvenile.discard();
            explainAdmission(player, admission);
            return Attempt.FAILED;
        }

        // Generation is one past the higher parent's, capped at 1,000,000; parents of generation 2
        // and 5 give 6.
        int generation = Math.min(1_000_000,
                Math.max(firstState.generation(), secondState.generation()) + 1);
        // A fresh random bond id names this ledger entry so rollbacks through removeExact remove
        // only this birth.
        UUID bondId = UUID.randomUUID();
        BeastBondState juvenileState = BeastBondState.bondedJuvenile(bondId,
                player.getUUID(), first.getUUID(), second.getUUID(), generation, now);
        BeastBondLedgerData.Admission committed = ledger.add(
                player.getUUID(), juvenile.getUUID(), bondId, profile,
                juvenile.getDisplayName().getString(),
                level.dimension().identifier().toString(), juvenile.blockPosition(),
                now, generation, capacity, true);
        if (!committed.success()) {
            juvenile.discard();
            explainAdmission(player, committed);
            return Attempt.FAILED;
        }

        // The juvenile's ready time is its maturity time, so it cannot breed before growing up,
        // and both qi counters start at zero.
        juvenile.setData(ModAttachments.BEAST_BOND, juvenileState);
        juvenile.getPersistentData().putDouble(ADULT_SCALE_TAG, adultScale);
        juvenile.getPersistentData().putLong(BREED_READY_AT_TAG,
                maturityAt(juvenileState));
        juvenile.getPersistentData().putLong(QI_GROWTH_BONUS_TAG, 0L);
        juvenile.getPersistentData().putInt(QI_GROWTH_PENDING_TICKS_TAG, 0);
        // The newborn starts still, at full health, marked so it does not despawn, with no target
        // and no path.
        juvenile.setDeltaMovement(Vec3.ZERO);
        juvenile.setHealth(juvenile.getMaxHealth());
        if (juvenile instanceof Mob mob) {
            mob.setPersistenceRequired();
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        // Feed is taken only after the ledger commit; a failure here removes the entry and
        // discards the juvenile, with nothing to refund.
        boolean consumed = consumeTwo(player, feed);
        if (!consumed) {
            ledger.removeExact(player.getUUID(), juvenile.getUUID(), bondId);
            juvenile.discard();
            feedback(player, "breed_failed");
            return Attempt.FAILED;
        }
        // addWithUUID keeps the UUID that was recorded in the ledger; if the level refuses the
        // entity, the entry is removed and the two feed items are handed back.
        if (!level.addWithUUID(juvenile)) {
            ledger.removeExact(player.getUUID(), juvenile.getUUID(), bondId);
            refundTwo(player, feed);
            juvenile.discard();
            feedback(player, "breed_failed");
            return Attempt.FAILED;
        }
        // Both parents get the same ready time, and saturatingAdd stops an overflow past
        // Long.MAX_VALUE.
        long readyAt = saturatingAdd(now, PARENT_COOLDOWN_TICKS);
        first.getPersistentData().putLong(BREED_READY_AT_TAG, readyAt);
        second.getPersistentData().putLong(BREED_READY_AT_TAG, readyAt);
        level.sendParticles(ParticleTypes.HEART, first.getX(),
                first.getY() + first.getBbHeight() * 0.7, first.getZ(),
                5, 0.35, 0.25, 0.35, 0.02);
        level.sendParticles(ParticleTypes.HEART, second.getX(),
                second.getY() + second.getBbHeight() * 0.7, second.getZ(),
                5, 0.35, 0.25, 0.35, 0.02);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, juvenile.getX(),
                juvenile.getY() + juvenile.getBbHeight() * 0.6, juvenile.getZ(),
                8, 0.25, 0.2, 0.25, 0.02);
        level.playSound(null, juvenile.blockPosition(),
                SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 0.8f, 1.30f);
        // The status key includes the juvenile's UUID, so each birth has its own key.
        PlayerFeedback.status(player, FEEDBACK, "born:" + juvenile.getUUID(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.beast_taming.bred",
                        first.getDisplayName(), second.getDisplayName(),
                        juvenile.getDisplayName()));
        return Attempt.SUCCESS;
    }

    /**
     * Returns the given state unchanged unless the beast is a juvenile, and the matured state once
     * growth is complete; the caller should keep the returned value, since the attachment and
     * ledger are updated on maturity.
     */
    public static BeastBondState tickGrowth(LivingEntity beast,
                                            BeastBondState state, long now) {
        if (beast == null || state == null
                || state.stage() != BeastBondState.LifeStage.JUVENILE) return state;
        // Scale is corrected and qi is counted on every juvenile call, even ones that end before
        // maturity.
        enforceJuvenileScale(beast);
        accrueLoadedQiGrowth(beast);
        if (growthProgress(beast, state, now) < GROWTH_TICKS) return state;
        AttributeInstance scale = beast.getAttribute(Attributes.SCALE);
        if (scale != null) {
            // A missing, non-finite or non-positive stored adult scale falls back to 1.0.
            double adultScale = beast.getPersistentData()
                    .getDouble(ADULT_SCALE_TAG).orElse(1.0D);
            if (!Double.isFinite(adultScale) || adultScale <= 0.0D) adultScale = 1.0D;
            scale.setBaseValue(adultScale);
            beast.refreshDimensions();
        }
        BeastBondState matured = state.matured();
        beast.setData(ModAttachments.BEAST_BOND, matured);
        if (beast.level() instanceof ServerLevel level) {
            BeastBondLedgerData.get(level.getServer()).markAdult(
                    beast.getUUID(), matured, now);
        }
        long readyAt = breedReadyAt(beast);
        // Qi bonus can bring maturity before the stored ready time (bornAt + GROWTH_TICKS), so
        // that time is pulled back to now to let the new adult breed at once.
        if (readyAt > now) beast.getPersistentData().putLong(BREED_READY_AT_TAG, now);
        if (beast.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, beast.getX(),
                    beast.getY() + beast.getBbHeight() * 0.6, beast.getZ(),
                    9, 0.30, 0.25, 0.30, 0.02);
            level.playSound(null, beast.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.NEUTRAL, 0.45f, 1.55f);
        }
        return matured;
    }

    /**
     * Only a bonded state in the JUVENILE stage counts; a missing attachment gives false.
     */
    public static boolean isJuvenile(LivingEntity beast) {
        if (beast == null || !beast.hasData(ModAttachments.BEAST_BOND)) return false;
        BeastBondState state = beast.getExistingDataOrNull(ModAttachments.BEAST_BOND);
        return state != null && state.bonded()
                && state.stage() == BeastBondState.LifeStage.JUVENILE;
    }

    /**
     * Time of maturity from age alone, ignoring qi bonus; a null state never matures.
     */
    public static long maturityAt(BeastBondState state) {
        return state == null ? Long.MAX_VALUE
                : saturatingAdd(state.bornAt(), GROWTH_TICKS);
    }

    /**
     * Elapsed time is clamped at 0 when now is before bornAt, and a negative bonus is ignored.
     * Example: bornAt 1,000, now 31,000 and bonus 20,000 give 30,000 + 20,000 = 50,000, capped to
     * 48,000, so the juvenile is mature.
     */
    public static long growthProgress(LivingEntity beast, BeastBondState state, long now) {
        if (state == null) return 0L;
        long elapsed = Math.max(0L, now - state.bornAt());
        long bonus = beast == null ? 0L
                : beast.getPersistentData().getLong(QI_GROWTH_BONUS_TAG).orElse(0L);
        return Math.min(GROWTH_TICKS,
                saturatingAdd(elapsed, Math.max(0L, bonus)));
    }

    /**
     * Ticks are clamped to 0..200; density 6 or more earns them all, 3 to 5 half, 1 to 2 a
     * quarter, 0 nothing. A full window earns 200, 100, 50 or 0, so top density doubles growth and
     * adulthood takes 24,000 ticks.
     */
    public static int growthBonusForWindow(int density, int loadedTicks) {
        int safeTicks = Math.max(0, Math.min(QI_GROWTH_SAMPLE_TICKS, loadedTicks));
        if (density >= 6) return safeTicks;
        if (density >= 3) return safeTicks / 2;
        return density >= 1 ? safeTicks / 4 : 0;
    }

    /**
     * A null beast is never ready; a beast with no tag is ready at any time.
     */
    public static long breedReadyAt(LivingEntity beast) {
        return beast == null ? Long.MAX_VALUE
                : beast.getPersistentData().getLong(BREED_READY_AT_TAG).orElse(0L);
    }

    /**
     * Calls are counted only while the beast's own chunk is loaded, and herb density is sampled
     * once per 200 counted calls instead of every call.
     */
    private static void accrueLoadedQiGrowth(LivingEntity beast) {
        if (!(beast.level() instanceof ServerLevel level)
                || !level.hasChunkAt(beast.blockPosition())) return;
        int pending = beast.getPersistentData()
                .getInt(QI_GROWTH_PENDING_TICKS_TAG).orElse(0);
        // The stored count is clamped to 0..200 before the increment, so a bad value cannot
        // overshoot or stall the window.
        pending = Math.max(0, Math.min(QI_GROWTH_SAMPLE_TICKS, pending)) + 1;
        if (pending < QI_GROWTH_SAMPLE_TICKS) {
            beast.getPersistentData().putInt(QI_GROWTH_PENDING_TICKS_TAG, pending);
            return;
        }
        beast.getPersistentData().putInt(QI_GROWTH_PENDING_TICKS_TAG, 0);
        int density = QiHerbGrowth.nurturingDensity(level, beast.blockPosition());
        int earned = growthBonusForWindow(density, QI_GROWTH_SAMPLE_TICKS);
        if (earned <= 0) return;
        // The running bonus is capped at GROWTH_TICKS, so bonus alone can at most mature a
        // juvenile immediately.
        long previous = beast.getPersistentData().getLong(QI_GROWTH_BONUS_TAG).orElse(0L);
        beast.getPersistentData().putLong(QI_GROWTH_BONUS_TAG,
                Math.min(GROWTH_TICKS, saturatingAdd(Math.max(0L, previous), earned)));
    }

    /**
     * A mate must be another live entity of the same type and species profile in the same level, a
     * bonded adult at full health, owned by this player and matching its ledger record.
     */
    private static boolean compatibleAdultMate(ServerPlayer player,
                                               LivingEntity first,
                                               BeastTamingProfiles.Species profile,
                                               LivingEntity candidate,
                                               BeastBondLedgerData ledger) {
        if (candidate == first || !candidate.isAlive() || candidate.isRemoved()
                || candidate.getType() != first.getType()
                || candidate.level() != first.level()
                || BeastTamingProfiles.find(candidate).filter(profile::equals).isEmpty()
                || !candidate.hasData(ModAttachments.BEAST_BOND)) return false;
        BeastBondState state = candidate.getExistingDataOrNull(ModAttachments.BEAST_BOND);
        return state != null && state.bonded()
                && state.stage() == BeastBondState.LifeStage.ADULT
                && fullyHealthy(candidate)
                && state.ownerUuid().filter(player.getUUID()::equals).isPresent()
                && ledger.matches(candidate.getUUID(), state);
    }

    /**
     * Health at or above max counts, so any missing health blocks breeding.
     */
    private static boolean fullyHealthy(LivingEntity beast) {
        return beast.getHealth() >= beast.getMaxHealth();
    }

    /**
     * The random scale falls in [0.55, 0.65); an entity without a scale attribute keeps its size
     * and reports an adult scale of 1.0.
     */
    private static double prepareJuvenileScale(LivingEntity juvenile) {
        AttributeInstance scale = juvenile.getAttribute(Attributes.SCALE);
        double adultScale = scale == null ? 1.0 : scale.getBaseValue();
        if (scale != null) {
            scale.setBaseValue(JUVENILE_MIN_SCALE
                    + juvenile.getRandom().nextDouble()
                    * (JUVENILE_MAX_SCALE - JUVENILE_MIN_SCALE));
            juvenile.refreshDimensions();
        }
        return adultScale;
    }

    /**
     * An out-of-band scale is replaced by a value fixed by the UUID, so the same juvenile always
     * gets the same size. The low 16 bits of the XOR of both UUID halves are divided by 65535:
     * 0x8000 gives about 0.5 and a scale of about 0.60.
     */
    private static void enforceJuvenileScale(LivingEntity juvenile) {
        AttributeInstance scale = juvenile.getAttribute(Attributes.SCALE);
        if (scale == null) return;
        double current = scale.getBaseValue();
        if (current >= JUVENILE_MIN_SCALE && current <= JUVENILE_MAX_SCALE) return;
        long bits = juvenile.getUUID().getMostSignificantBits()
                ^ juvenile.getUUID().getLeastSignificantBits();
        double unit = (bits & 0xFFFFL) / 65535.0;
        scale.setBaseValue(JUVENILE_MIN_SCALE
                + unit * (JUVENILE_MAX_SCALE - JUVENILE_MIN_SCALE));
        juvenile.refreshDimensions();
    }

    /**
     * Searches square rings of radius 0 to 4 around the midpoint block, testing only each ring's
     * edge cells, and in each column tries heights 0, -1, +1, -2, +2, -3, +3. The juvenile is
     * moved on every try, so on success it is left at the safe spot; on failure the caller
     * discards it.
     */
    private static boolean findSafeSpawn(ServerLevel level, LivingEntity first,
                                         LivingEntity second, LivingEntity juvenile,
                                         boolean aquatic) {
        Vec3 midpoint = first.position().add(second.position()).scale(0.5);
        BlockPos base = BlockPos.containing(midpoint);
        for (int radius = 0; radius <= SPAWN_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Cells inside the ring were tested at a smaller radius.
                    if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int step = 0; step <= SPAWN_SEARCH_VERTICAL * 2; step++) {
                        int dy = step == 0 ? 0 : ((step + 1) / 2)
                                * (step % 2 == 1 ? -1 : 1);
                        BlockPos candidate = base.offset(dx, dy, dz);
                        juvenile.absSnapTo(candidate.getX() + 0.5,
                                aquatic ? candidate.getY() + 0.05 : candidate.getY(),
                                candidate.getZ() + 0.5, first.getYRot(), 0.0f);
                        if (safeDestination(level, juvenile,
                                juvenile.getBoundingBox(), aquatic)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A spot passes only inside build height and the world border, with every chunk loaded, no
     * block collision and no living entity within 0.05 of the box. Every covered block must be
     * water for aquatic species, or fluid-free and not hazardous otherwise.
     */
    private static boolean safeDestination(ServerLevel level, LivingEntity juvenile,
                                           AABB box, boolean aquatic) {
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        // The max corner is pulled in by 1e-6 so a box ending exactly on a block edge does not
        // claim the next block; maxY 10.0 maps to block 9.
        BlockPos max = BlockPos.containing(
                box.maxX - 0.000001, box.maxY - 0.000001, box.maxZ - 0.000001);
        if (level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)
                || !level.getWorldBorder().isWithinBounds(min)
                || !level.getWorldBorder().isWithinBounds(max)
                || !allChunksLoaded(level, min, max)
                || !level.noCollision(juvenile, box)
                || !level.getEntities(juvenile, box.inflate(0.05), Entity::isAlive)
                    .isEmpty()) {
            return false;
        }
        for (BlockPos occupied : BlockPos.betweenClosed(min, max)) {
            if (aquatic) {
                if (!level.getFluidState(occupied).is(FluidTags.WATER)) return false;
            } else if (!level.getFluidState(occupied).isEmpty()
                    || unsafe(level.getBlockState(occupied))) {
                return false;
            }
        }
        if (aquatic) return true;
        // Probing 0.05 below the feet picks the block under them: minY 64.0 gives 63.95, so layer
        // 63.
        int supportY = BlockPos.containing(
                box.minX, box.minY - 0.05, box.minZ).getY();
        // Every block of that layer under the box must have a sturdy top face and not be
        // hazardous.
        for (BlockPos support : BlockPos.betweenClosed(
                new BlockPos(min.getX(), supportY, min.getZ()),
                new BlockPos(max.getX(), supportY, max.getZ()))) {
            if (level.getChunkSource().getChunkNow(support.getX() >> 4,
                            support.getZ() >> 4) == null) return false;
            BlockState state = level.getBlockState(support);
            if (!state.isFaceSturdy(level, support, Direction.UP) || unsafe(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifting by 4 turns block coordinates into 16-block chunk coordinates, and getChunkNow
     * returns null for chunks that are not loaded instead of loading them.
     */
    private static boolean allChunksLoaded(ServerLevel level,
                                           BlockPos min, BlockPos max) {
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * Blocks that burn, hurt, trap or teleport an entity standing in or on them.
     */
    private static boolean unsafe(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.END_GATEWAY);
    }

    /**
     * A parent that is riding, being ridden or leashed cannot breed.
     */
    private static boolean occupied(LivingEntity parent) {
        return parent.isPassenger() || parent.isVehicle()
                || parent instanceof Mob mob && mob.isLeashed();
    }

    /**
     * Non-mobs never count as fighting. A timestamp of 0 is read as never hurt; with tickCount 500
     * and last hurt at 450 the gap of 50 is under 100, so the mob is in combat.
     */
    private static boolean inCombat(LivingEntity parent) {
        if (!(parent instanceof Mob mob)) return false;
        int lastHurt = mob.getLastHurtByMobTimestamp();
        return mob.getTarget() != null
                || lastHurt > 0 && mob.tickCount - lastHurt < RECENT_COMBAT_TICKS;
    }

    /**
     * The count is checked again here because this call takes the items; players with infinite
     * materials pay nothing.
     */
    private static boolean consumeTwo(ServerPlayer player, ItemStack feed) {
        if (player.hasInfiniteMaterials()) return true;
        if (feed.getCount() < 2) return false;
        feed.shrink(2);
        return true;
    }

    /**
     * Gives back exactly what consumeTwo took, so nothing is added for players with infinite
     * materials.
     */
    private static void refundTwo(ServerPlayer player, ItemStack feed) {
        if (!player.hasInfiniteMaterials()) feed.grow(2);
    }

    /**
     * The status key includes used and capacity, so a changed count gives a new key.
     */
    private static void explainAdmission(ServerPlayer player,
                                         BeastBondLedgerData.Admission admission) {
        PlayerFeedback.status(player, FEEDBACK,
                "capacity:" + admission.used() + ":" + admission.capacity(),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.beast_taming.breed_capacity",
                        admission.used(), admission.capacity()));
    }

    /**
     * The lambda builds the cooldown message from the seconds value PlayerFeedback passes in.
     */
    private static void cooldown(ServerPlayer player, long readyAt) {
        PlayerFeedback.cooldownTicks(player, FEEDBACK, readyAt,
                PlayerFeedback.Priority.PROGRESS,
                (LongFunction<Component>) seconds -> Component.translatable(
                        "message.martialarts.beast_taming.breed_cooldown", seconds));
    }

    /**
     * The reason serves as both the status key and the translation-key suffix, so each reason
     * string needs a matching translation entry.
     */
    private static void feedback(ServerPlayer player, String reason) {
        PlayerFeedback.status(player, FEEDBACK, reason,
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.beast_taming." + reason));
    }

    /**
     * Sums past Long.MAX_VALUE stop at Long.MAX_VALUE and negative sums become 0; Long.MAX_VALUE -
     * 10 plus 6,000 yields Long.MAX_VALUE.
     */
    private static long saturatingAdd(long value, long increment) {
        if (value > Long.MAX_VALUE - increment) return Long.MAX_VALUE;
        return Math.max(0L, value + increment);
    }
}
