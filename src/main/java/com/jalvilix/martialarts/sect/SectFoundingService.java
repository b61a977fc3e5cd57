/*
 * Decides whether a player may found a sect and, if allowed, records the sect in SectData, binds
 * it to a nearby Sect Foundation block entity and charges spirit essence. preflight runs its
 * checks in a fixed order and returns the first failing ActionCode. create calls preflight,
 * repeats the Foundation lookup and the fee check, and then writes state in three steps: the sect
 * record, the Foundation binding, then the fee. When a later step fails, create undoes the earlier
 * ones. findFoundation ranks the Foundations in a sphere around the player, and isAtActiveSeat
 * reuses the same eligibility test to tell whether a member stands near their sect's bound seat.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Founds a sect on a nearby Sect Foundation.  Preflight reports why founding
 * is not possible; create re-resolves the Foundation and re-checks it before
 * changing any state.
 */
public final class SectFoundingService {
    /**
     * Spirit essence charged to players outside creative mode; it is also reported as the value of
     * a CONTRIBUTION_REQUIRED failure.
     */
    public static final int FOUNDING_ESSENCE = 81;
    /**
     * Radius in blocks of the spherical scan: with 8, the loops visit 17×17×17 = 4913 offsets and
     * keep only those whose squared distance is at most 64.
     */
    public static final int FOUNDATION_SEARCH_RADIUS = 8;

    private SectFoundingService() {
    }

    /**
     * Cheap data checks run before the block scan, and the first failure wins, so a realm-0 player
     * who also lacks essence sees REALM_REQUIRED. On success, value holds the squared distance to
     * the chosen Foundation.
     */
    public static SectData.Action preflight(ServerPlayer player, String requestedName) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return failure(SectData.ActionCode.INVALID_TARGET);
        }
        SectData data = SectData.get(level.getServer());
        // Players at realm 0 or below cannot found a sect.
        if (MartialData.get(player).realm < 1) {
            return failure(SectData.ActionCode.REALM_REQUIRED);
        }
        if (data.sectOf(player.getUUID()).isPresent()) {
            return failure(SectData.ActionCode.ALREADY_MEMBER);
        }
        // A name whose normalized form is empty is rejected before the duplicate-name lookup runs.
        if (SectData.normalizeName(requestedName).isEmpty()) {
            return failure(SectData.ActionCode.INVALID_NAME);
        }
        if (data.sectByName(requestedName).isPresent()) {
            return failure(SectData.ActionCode.NAME_TAKEN);
        }
        // Caps the total number of sects at 512, counted through the size of the leaderboard.
        if (data.leaderboard().size() >= 512) {
            return failure(SectData.ActionCode.SECT_LIMIT);
        }
        // Players with instabuild (creative mode) skip the fee; for everyone else the count sums
        // matching stacks across every inventory slot.
        if (!player.getAbilities().instabuild
                && count(player, ModItems.SPIRIT_ESSENCE.get()) < FOUNDING_ESSENCE) {
            return failure(SectData.ActionCode.CONTRIBUTION_REQUIRED, FOUNDING_ESSENCE,
                    "spirit_essence");
        }

        // findFoundation returns its best-ranked candidate even when that candidate is unusable,
        // so the checks below can name the exact reason: none found, owned by someone else,
        // already bound, or not eligible.
        FoundationLookup lookup = findFoundation(player);
        if (lookup.core() == null) {
            return failure(SectData.ActionCode.FOUNDATION_REQUIRED);
        }
        if (!lookup.core().isOwner(player)) {
            return failure(SectData.ActionCode.NO_PERMISSION);
        }
        if (lookup.core().hasSectBinding()) {
            return failure(SectData.ActionCode.FOUNDATION_BOUND);
        }
        if (!isEligibleFoundation(lookup.core())) {
            return failure(SectData.ActionCode.FOUNDATION_DORMANT);
        }
        return new SectData.Action(SectData.ActionCode.OK, null,
                lookup.distanceSquared(), "foundation_ready");
    }

    /**
     * Runs preflight first and discards its result on success, then resolves the core again so the
     * checks apply to the block entity that actually gets bound.
     */
    public static SectData.Action create(ServerPlayer player, String requestedName) {
        SectData.Action validation = preflight(player, requestedName);
        if (!validation.success()) {
            return validation;
        }
        // No pattern match is needed here because preflight has already rejected players that are
        // not in a ServerLevel.
        ServerLevel level = player.level();
        FoundationLookup lookup = findFoundation(player);
        CultivationArrayBlockEntity core = lookup.core();
        // Any mismatch at this point reports FOUNDATION_DORMANT, whichever condition failed.
        if (core == null || !core.isOwner(player) || core.hasSectBinding()
                || !isEligibleFoundation(core)) {
            return failure(SectData.ActionCode.FOUNDATION_DORMANT);
        }
        if (!player.getAbilities().instabuild
                && count(player, ModItems.SPIRIT_ESSENCE.get()) < FOUNDING_ESSENCE) {
            return failure(SectData.ActionCode.CONTRIBUTION_REQUIRED, FOUNDING_ESSENCE,
                    "spirit_essence");
        }

        // The same game time stamps the seat and the sect, and is passed to rollbackCreation if a
        // later step fails.
        long now = level.getGameTime();
        SectData data = SectData.get(level.getServer());
        // The seat stores the dimension id string and the block position packed with asLong;
        // isAtActiveSeat later compares against this same dimension string.
        SectData.Seat seat = new SectData.Seat(level.dimension().identifier().toString(),
                core.getBlockPos().asLong(), now);
        SectData.Action created = data.create(player.getUUID(),
                player.getGameProfile().name(), requestedName, now, seat);
        // A failed create is returned unchanged, and so is a success that carries no sect id; in
        // both cases no binding or fee follows.
        if (!created.success() || created.subjectSect() == null) {
            return created;
        }
        UUID sectId = created.subjectSect();
        if (!core.bindFoundationSeat(player, sectId, created.detail())) {
            // SectData has already changed at this point; roll it back so no
            // orphaned sect remains without a bound Foundation.
            data.rollbackCreation(player.getUUID(), sectId, now);
            return failure(SectData.ActionCode.FOUNDATION_DORMANT);
        }
        // Consume the fee only after the Sect and the Foundation binding both exist.
        if (!player.getAbilities().instabuild
                && !consumeExact(player, ModItems.SPIRIT_ESSENCE.get(), FOUNDING_ESSENCE)) {
            core.clearSectBinding(sectId);
            data.rollbackCreation(player.getUUID(), sectId, now);
            return failure(SectData.ActionCode.CONTRIBUTION_REQUIRED, FOUNDING_ESSENCE,
                    "spirit_essence");
        }
        return created;
    }

    /** Whether the player is within radius of their sect's active, bound Foundation. */
    public static boolean isAtActiveSeat(ServerPlayer player, double radius) {
        if (player == null || radius < 0
                || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        SectData data = SectData.get(level.getServer());
        SectData.Sect sect = data.sectOf(player.getUUID()).orElse(null);
        SectData.Seat seat = sect == null ? null : sect.seat().orElse(null);
        if (seat == null || !seat.dimension().equals(level.dimension().identifier().toString())) {
            return false;
        }
        BlockPos pos = seat.pos();
        // An unloaded seat chunk counts as not at the seat; the block there must still be an
        // eligible Foundation bound to this sect's id.
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core)
                || !isEligibleFoundation(core) || !sect.id().equals(core.boundSectUuid())) {
            return false;
        }
        double dx = player.getX() - (pos.getX() + 0.5);
        double dy = player.getY() - (pos.getY() + 0.5);
        double dz = player.getZ() - (pos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * A Foundation is usable only when it is formed, active, not breached and of type
     * SECT_FOUNDATION; preflight, create, the ranking and isAtActiveSeat all share this one test.
     */
    private static boolean isEligibleFoundation(CultivationArrayBlockEntity core) {
        return core.isFormed()
                && core.isActive()
                && !core.isSecurityBreached()
                && core.formationType() == FormationType.SECT_FOUNDATION;
    }

    /**
     * Skips offsets outside the sphere, positions in unloaded chunks and non-Foundation blocks.
     * The lowest priority wins, and ties go to the smaller squared distance. Because the
     * comparisons are strict, an exact tie keeps the earlier candidate in scan order. If nothing
     * is found, core is null and the distance stays Integer.MAX_VALUE.
     */
    private static FoundationLookup findFoundation(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos origin = player.blockPosition();
        CultivationArrayBlockEntity best = null;
        int bestPriority = Integer.MAX_VALUE;
        int bestDistance = Integer.MAX_VALUE;
        for (int dy = -FOUNDATION_SEARCH_RADIUS; dy <= FOUNDATION_SEARCH_RADIUS; dy++) {
            for (int dx = -FOUNDATION_SEARCH_RADIUS; dx <= FOUNDATION_SEARCH_RADIUS; dx++) {
                for (int dz = -FOUNDATION_SEARCH_RADIUS; dz <= FOUNDATION_SEARCH_RADIUS; dz++) {
                    int distance = dx * dx + dy * dy + dz * dz;
                    if (distance > FOUNDATION_SEARCH_RADIUS * FOUNDATION_SEARCH_RADIUS) {
                        continue;
                    }
                    BlockPos candidatePos = origin.offset(dx, dy, dz);
                    if (!level.hasChunkAt(candidatePos)
                            || !(level.getBlockEntity(candidatePos)
                            instanceof CultivationArrayBlockEntity candidate)
                            || candidate.formationType() != FormationType.SECT_FOUNDATION) {
                        continue;
                    }
                    // Lower is better: usable owned and unbound, then owned and unbound,
                    // then owned, then anyone else's.
                    int priority;
                    if (candidate.isOwner(player) && !candidate.hasSectBinding()
                            && isEligibleFoundation(candidate)) {
                        priority = 0;
                    } else if (candidate.isOwner(player) && !candidate.hasSectBinding()) {
                        priority = 1;
                    } else if (candidate.isOwner(player)) {
                        priority = 2;
                    } else {
                        priority = 3;
                    }
                    // A worse priority never wins on distance: an eligible owned Foundation at
                    // squared distance 50 beats a dormant owned one at distance 1.
                    if (priority < bestPriority
                            || (priority == bestPriority && distance < bestDistance)) {
                        best = candidate;
                        bestPriority = priority;
                        bestDistance = distance;
                    }
                }
            }
        }
        return new FoundationLookup(best, bestDistance);
    }

    /**
     * Sums the counts of every stack of the item in every slot; returns 0 if there are none.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Refuses a non-positive amount or a short supply before touching any stack, so a failed call
     * consumes nothing. It then drains stacks in slot order: stacks of 64 and 30 against 81 give
     * up 64 and then 17, leaving 13.
     */
    private static boolean consumeExact(ServerPlayer player, Item item, int amount) {
        if (amount <= 0 || count(player, item) < amount) {
            return false;
        }
        int remaining = amount;
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        return remaining == 0;
    }

    /**
     * Failure with no subject sect and no amount.
     */
    private static SectData.Action failure(SectData.ActionCode code) {
        return new SectData.Action(code, null, 0, "");
    }

    /**
     * Failure that carries a number and a detail key, used here for the essence requirement.
     */
    private static SectData.Action failure(SectData.ActionCode code, int value, String detail) {
        return new SectData.Action(code, null, value, detail);
    }

    /**
     * distanceSquared is the squared block offset of the chosen core, or Integer.MAX_VALUE when no
     * core was found.
     */
    private record FoundationLookup(CultivationArrayBlockEntity core, int distanceSquared) {
    }
}
