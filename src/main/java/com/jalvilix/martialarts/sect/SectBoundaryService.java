/*
 * Decides whether a player may enter, build in or use blocks inside sect-bound cultivation array
 * territories, checks the geometry before a new boundary core is bound to a sect, and draws
 * boundary rings as particles. FormationNetwork supplies the territory lookups, filtered to cores
 * that have a sect binding, and SectData supplies sect membership and ranks. Most rank checks also
 * require a usable sect token. Access is checked against every containing boundary, so the
 * strictest one decides, and requiredRank raises the rank needed for BUILD and USE above the entry
 * rank.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationNetwork;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.SectTokenItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Rules and binding consistency for sect territory, entry, and ambient presentation. */
public final class SectBoundaryService {
    /** Maximum vertical offset from a core used by boundary checks. */
    public static final int VERTICAL_RADIUS = 48;
    /** Minimum horizontal distance between a new boundary core and an enclosing boundary core. */
    public static final int MINIMUM_CORE_SEPARATION = 12;
    /** Minimum horizontal distance between a boundary core and the sect seat it encloses. */
    public static final int MINIMUM_SEAT_SEPARATION = 10;
    /** Required horizontal gap when one territory is nested inside another. */
    public static final int NESTING_MARGIN = 2;

    /**
     * Ring colours in revealToQiSense: allowed for authorized viewers, rank-locked for members of
     * the bound sect who are not authorized, hostile for everyone else.
     */
    private static final int COLOR_ALLOWED = 0x69E6B2;
    private static final int COLOR_RANK_LOCKED = 0xFFBF4F;
    private static final int COLOR_HOSTILE = 0xFF5365;
    /**
     * One feedback key is shared by warnings for every AccessKind, not only ENTRY.
     */
    private static final PlayerFeedback.FeedbackKey ENTRY_DENIED_FEEDBACK =
            PlayerFeedback.key("sect", "boundary_entry_denied");

    public enum AccessKind { ENTRY, BUILD, USE }

    private SectBoundaryService() {}

    /**
     * Territories without a sect binding are dropped, so an empty list means no sect rule applies
     * at the position.
     */
    public static List<CultivationArrayBlockEntity> boundariesContaining(
            ServerLevel level, BlockPos position) {
        return FormationNetwork.sectTerritoriesContaining(level, position).stream()
                .filter(CultivationArrayBlockEntity::hasSectBinding)
                .toList();
    }

    /**
     * A null level or position counts as unprotected.
     */
    public static boolean isProtected(ServerLevel level, BlockPos position) {
        return level != null && position != null && !boundariesContaining(level, position).isEmpty();
    }

    /**
     * Access is denied if any sect boundary containing the position rejects the player.
     */
    public static boolean allows(ServerPlayer player, BlockPos position, AccessKind kind) {
        // A player outside a ServerLevel is denied here. denyingBoundary instead returns empty,
        // which callers treat as allowed.
        if (!(player.level() instanceof ServerLevel level)) return false;
        // Creative and spectator players bypass boundary checks.
        if (player.getAbilities().instabuild || player.isSpectator()) return true;
        // Nested territories must all accept the player. For example, an outer boundary may admit
        // outer disciples while an inner one inside it needs a higher rank.
        for (CultivationArrayBlockEntity boundary : boundariesContaining(level, position)) {
            if (!allows(boundary, player, kind)) return false;
        }
        return true;
    }

    /**
     * Returns the first containing boundary that rejects the player, so callers can name its sect
     * and required rank in a warning. Empty means the action is allowed.
     */
    public static Optional<CultivationArrayBlockEntity> denyingBoundary(
            ServerPlayer player, BlockPos position, AccessKind kind) {
        if (!(player.level() instanceof ServerLevel level)
                || player.getAbilities().instabuild || player.isSpectator()) return Optional.empty();
        return boundariesContaining(level, position).stream()
                .filter(boundary -> !allows(boundary, player, kind))
                .findFirst();
    }

    /** Checks the player's sect rank against the core's configured entry rank. */
    public static boolean hasEntryRank(CultivationArrayBlockEntity core, ServerPlayer player) {
        return hasMinimumRank(core, player, core.sectEntryRank());
    }


    /** Whether the player belongs to the sect this core is bound to. */
    public static boolean isBoundSectMember(
            CultivationArrayBlockEntity core, ServerPlayer player) {
        // Unlike the rank checks, membership here needs no sect token. It only picks a particle
        // colour.
        UUID sectId = core.boundSectUuid();
        if (sectId == null || player == null) return false;
        return SectData.get(player.level().getServer())
                .sectOf(player.getUUID())
                .map(sect -> sect.id().equals(sectId))
                .orElse(false);
    }

    public static boolean bindingExists(
            CultivationArrayBlockEntity core, ServerLevel level) {
        UUID sectId = core.boundSectUuid();
        // True only while SectData still holds the sect this core points to.
        return sectId != null && SectData.get(level.getServer()).sect(sectId).isPresent();
    }

    /**
     * Requires a usable sect token and membership in the bound sect; the sect seat and foundation
     * cores need {@code MANAGE_SEAT}, other territories {@code MANAGE_BOUNDARIES}.
     */
    public static boolean canManage(
            CultivationArrayBlockEntity core, ServerPlayer player) {
        UUID sectId = core.boundSectUuid();
        // Seat authority is checked through Permission.allows on the member's rank, not by
        // comparing authority numbers as hasMinimumRank does.
        if (sectId == null || player == null || !SectTokenItem.hasUsableToken(player)) {
            return false;
        }
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect sect = data.sectOf(player.getUUID()).orElse(null);
        SectData.Member member = data.membership(player.getUUID()).orElse(null);
        if (sect == null || member == null || !sect.id().equals(sectId)) return false;

        // The core counts as the sect's seat only when both the dimension string and the packed
        // block position match the recorded seat.
        boolean canonicalSeat = sect.seat().filter(seat ->
                seat.dimension().equals(player.level().dimension().identifier().toString())
                && seat.corePos() == core.getBlockPos().asLong())
                .isPresent();
        SectData.Permission permission = canonicalSeat
                || core.formationType() == FormationType.SECT_FOUNDATION
                ? SectData.Permission.MANAGE_SEAT
                : SectData.Permission.MANAGE_BOUNDARIES;
        return permission.allows(member.rank());
    }

    private static boolean allows(
            CultivationArrayBlockEntity core, ServerPlayer player, AccessKind kind) {
        if (!core.hasSectBinding()) return core.isAuthorized(player);
        // Entry defers to the core's own authorization.
        if (kind == AccessKind.ENTRY) return core.isAuthorized(player);
        // Non-entry access needs the stronger of the entry rank and the floor for that kind.
        SectData.Rank minimum = requiredRank(core, kind);
        return hasMinimumRank(core, player, minimum);
    }

    /**
     * Requires a usable sect token and membership in the bound sect at or above the given rank.
     */
    private static boolean hasMinimumRank(
            CultivationArrayBlockEntity core, ServerPlayer player,
            SectData.Rank minimum) {
        UUID sectId = core.boundSectUuid();
        if (sectId == null || player == null || minimum == null
                || !SectTokenItem.hasUsableToken(player)) {
            return false;
        }
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect sect = data.sectOf(player.getUUID()).orElse(null);
        SectData.Member member = data.membership(player.getUUID()).orElse(null);
        // Equal authority passes. A player in a different sect fails even if their rank is high.
        return sect != null
                && member != null
                && sect.id().equals(sectId)
                && member.rank().authority() >= minimum.authority();
    }

    private static SectData.Rank stronger(SectData.Rank first, SectData.Rank second) {
        // On equal authority the first rank is returned.
        return first.authority() >= second.authority() ? first : second;
    }

    /**
     * Binds a formed, unbreached boundary formation to the actor's sect.
     *
     * <p>The candidate must either nest inside a boundary of the same sect or enclose the sect's
     * active seat.</p>
     */
    public static boolean bindBoundary(
            ServerPlayer actor, CultivationArrayBlockEntity candidate,
            SectData.Rank entryRank) {
        if (!(actor.level() instanceof ServerLevel level)) return false;
        // The candidate must be a formed sect-boundary formation whose security is not breached,
        // and the actor must hold a usable token and have MANAGE_BOUNDARIES.
        if (candidate == null
                || !CultivationArrayBlockEntity.isSectBoundaryFormation(candidate.formationType())
                || !candidate.isFormed() || candidate.isSecurityBreached()
                || entryRank == null || !SectTokenItem.hasUsableToken(actor)) {
            return false;
        }
        SectData data = SectData.get(level.getServer());
        SectData.Sect sect = data.sectOf(actor.getUUID()).orElse(null);
        SectData.Member member = data.membership(actor.getUUID()).orElse(null);
        if (sect == null || member == null
                || !SectData.Permission.MANAGE_BOUNDARIES.allows(member.rank())) {
            return false;
        }

        int innerRadius = candidate.fieldRadius();
        boolean nested = false;
        // Every sect territory overlapping the candidate's field must be compatible. A foundation
        // of another sect rejects the binding, while one of the same sect is allowed but does not
        // count as nesting.
        for (CultivationArrayBlockEntity outer : FormationNetwork.sectTerritoriesIntersecting(
                level, candidate.getBlockPos(), innerRadius)) {
            if (outer == candidate) continue;
            if (outer.formationType() == FormationType.SECT_FOUNDATION) {
                if (!sect.id().equals(outer.boundSectUuid())) return false;
                continue;
            }
            if (!CultivationArrayBlockEntity.isSectBoundaryFormation(outer.formationType())) continue;
            // Worked example: an outer radius of 40, a candidate radius of 20 and a core distance
            // of 15 pass, since 15 ≥ 12 and 15 + 20 = 35 ≤ 38. At a distance of 20, 40 > 38
            // rejects. Any overlapping boundary that does not fully contain the candidate rejects
            // the binding.
            double distance = horizontalDistance(candidate.getBlockPos(), outer.getBlockPos());
            if (!sect.id().equals(outer.boundSectUuid())) return false;
            if (distance < MINIMUM_CORE_SEPARATION) return false;
            if (distance + innerRadius <= outer.fieldRadius() - NESTING_MARGIN) {
                nested = true;
            } else {
                return false;
            }
        }
        // The other way to qualify is to enclose the sect's seat. The seat must be in this
        // dimension, in a loaded chunk, and be an active foundation bound to the same sect.
        boolean enclosesSeat = sect.seat().filter(seat ->
                seat.dimension().equals(level.dimension().identifier().toString()))
                .map(seat -> {
                    BlockPos seatPos = seat.pos();
                    if (!level.hasChunkAt(seatPos)
                            || !(level.getBlockEntity(seatPos)
                            instanceof CultivationArrayBlockEntity seatCore)
                            || !seatCore.isActive()
                            || seatCore.formationType() != FormationType.SECT_FOUNDATION
                            || !sect.id().equals(seatCore.boundSectUuid())) {
                        return false;
                    }
                    double distance =
                            horizontalDistance(candidate.getBlockPos(), seatPos);
                    // Example: seat radius 8, candidate radius 30, horizontal distance 10. Then 10
                    // ≥ 10 and 10 + 8 = 18 ≤ 28, so it passes, provided the height difference is
                    // at most 48.
                    return Math.abs(candidate.getBlockPos().getY() - seatPos.getY())
                            <= VERTICAL_RADIUS
                            && distance >= MINIMUM_SEAT_SEPARATION
                            && distance + seatCore.fieldRadius()
                            <= innerRadius - NESTING_MARGIN;
                })
                .orElse(false);

        // Either condition is enough. The final result comes from the core's own bindSectBoundary.
        if (!nested && !enclosesSeat) return false;
        return candidate.bindSectBoundary(
                actor, sect.id(), sect.name(), entryRank);
    }

    public static boolean configureEntryRank(
            ServerPlayer actor, CultivationArrayBlockEntity core,
            SectData.Rank entryRank) {
        // A null core fails here. All other checks are left to the core.
        return core != null && core.configureSectEntryRank(actor, entryRank);
    }


    public static void warnEntryDenied(
            CultivationArrayBlockEntity core, ServerPlayer player) {
        warnDenied(core, player, AccessKind.ENTRY);
    }


    public static void warnDenied(
            CultivationArrayBlockEntity core, ServerPlayer player,
            AccessKind kind) {
        // A blank sect name falls back to "Sect". The message joins that text with the translated
        // rank required for this kind of access.
        String sectName = core.boundSectName().isBlank() ? "Sect" : core.boundSectName();
        SectData.Rank required = requiredRank(core, kind);
        Component message = Component.literal(sectName + " boundary requires ")
                .append(Component.translatable(required.translationKey()));
        // The detail string joins the packed core position, access kind and rank, so different
        // cores, kinds or ranks give distinct strings under the same key.
        PlayerFeedback.status(
                player, ENTRY_DENIED_FEEDBACK,
                core.getBlockPos().asLong() + ":" + kind.name() + ":" + required.name(),
                PlayerFeedback.Priority.WARNING, message);
    }


    private static SectData.Rank requiredRank(
            CultivationArrayBlockEntity core, AccessKind kind) {
        // BUILD needs at least OUTER_DISCIPLE and USE at least INNER_DISCIPLE. A higher entry rank
        // overrides either floor, and ENTRY uses the entry rank as it is.
        return switch (kind) {
            case ENTRY -> core.sectEntryRank();
            case BUILD -> stronger(core.sectEntryRank(), SectData.Rank.OUTER_DISCIPLE);
            case USE -> stronger(core.sectEntryRank(), SectData.Rank.INNER_DISCIPLE);
        };
    }

    /**
     * Sends sparse particles along the boundary ring to players with their aura on, limited to each
     * viewer's Qi sense range.
     */
    public static void revealToQiSense(
            CultivationArrayBlockEntity core, ServerLevel level) {
        // Only active, sect-bound cores are shown.
        if (!core.hasSectBinding() || !core.isActive()) return;
        int radius = core.fieldRadius();
        // Three samples per block of radius, clamped to 32–96. For example, radius 5 gives 15 and
        // is raised to 32, radius 20 gives 60, and radius 40 gives 120 and is capped at 96.
        int samples = Math.max(32, Math.min(96, radius * 3));
        double centerX = core.getBlockPos().getX() + 0.5;
        double centerZ = core.getBlockPos().getZ() + 0.5;
        for (ServerPlayer viewer : level.players()) {
            MartialData martial = MartialData.get(viewer);
            if (!martial.auraOn) continue;
            int senseRange = martial.qiSenseRange();
            double senseSqr = (double) senseRange * senseRange;
            // Each viewer gets a colour based on their own standing.
            int color = core.isAuthorized(viewer) ? COLOR_ALLOWED
                    : isBoundSectMember(core, viewer)
                            ? COLOR_RANK_LOCKED : COLOR_HOSTILE;
            DustParticleOptions dust = new DustParticleOptions(color, 0.8F);
            // The ring follows the viewer's height but stays within the core's vertical radius,
            // minus 0.3.
            double baseY = clamp(viewer.getY() + 0.2,
                    core.getBlockPos().getY() - VERTICAL_RADIUS + 0.3,
                    core.getBlockPos().getY() + VERTICAL_RADIUS - 0.3);
            for (int point = 0; point < samples; point++) {
                double angle = Math.PI * 2.0 * point / samples;
                double x = centerX + Math.cos(angle) * radius;
                double z = centerZ + Math.sin(angle) * radius;
                double dx = viewer.getX() - x;
                double dz = viewer.getZ() - z;
                // Points beyond sense range horizontally are skipped before the per-layer 3D
                // check.
                if (dx * dx + dz * dz > senseSqr) continue;
                // Three layers, 1.4 blocks apart, centred on baseY.
                for (int layer = -1; layer <= 1; layer++) {
                    double y = baseY + layer * 1.4;
                    double dy = viewer.getY() - y;
                    if (dx * dx + dy * dy + dz * dz > senseSqr) continue;
                    // Particles go only to this viewer, so each player sees their own colour and
                    // range.
                    level.sendParticles(viewer, dust, false, false,
                            x, y, z, 1, 0.025, 0.025, 0.025, 0.0);
                }
            }
        }
    }

    /**
     * Ignores Y. Callers check vertical range separately.
     */
    private static double horizontalDistance(BlockPos first, BlockPos second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
