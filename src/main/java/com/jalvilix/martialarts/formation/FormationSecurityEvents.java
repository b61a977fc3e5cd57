/*
 * Protects blocks belonging to security formations on the NeoForge event bus. At highest priority,
 * it cancels player block breaks and removes blocks from explosions when a protecting core is
 * unbreached. findProtectingCore resolves a block to its core by probing the core position, the
 * four pylon slots and the node offsets of the large pattern types, reading only loaded chunks.
 * Formation rune traces pass a separate check, mayBreakStabilizedTrace, which consults every
 * core-requiring formation and every void passage endpoint whose pattern could contain the trace.
 * mayModifyGrandPart exposes the same core test for other callers.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Protection for security formation cores, their crystal pylons and pattern nodes against breaking and explosions. */
@EventBusSubscriber(modid = "martialarts")
public final class FormationSecurityEvents {
    private static final PlayerFeedback.FeedbackKey PROTECTED_FEEDBACK = PlayerFeedback.key(
            "formation", "protected");
    private static final PlayerFeedback.FeedbackKey STABILIZED_FEEDBACK = PlayerFeedback.key(
            "formation", "trace_stabilized");

    private FormationSecurityEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProtectedPartBroken(BreakBlockEvent event) {
        // Skips events already cancelled by an earlier listener, client-side levels and breakers
        // that are not server players.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) return;
        BlockPos target = event.getPos();
        CultivationArrayBlockEntity core = findProtectingCore(level, target);
        if (core != null && !core.isSecurityBreached() && !core.canManageFormation(player)) {
            event.setCanceled(true);
            // Asks for the block to be re-sent, so the client does not keep showing the block as
            // removed.
            event.setNotifyClient(true);
            showProtected(player, core);
            // Returning here means a protected block shows only the protection message and never
            // the trace message.
            return;
        }
        BlockState state = level.getBlockState(target);
        if (state.is(ModBlocks.FORMATION_RUNE.get())
                && !mayBreakStabilizedTrace(level, target, state, player)) {
            event.setCanceled(true);
            event.setNotifyClient(true);
            PlayerFeedback.status(player, STABILIZED_FEEDBACK, "stabilized",
                    PlayerFeedback.Priority.WARNING, Component.translatable(
                            "message.martialarts.feedback.formation.trace_stabilized"));
        }
    }

    /**
     * Unstabilized traces are always breakable. Stabilized traces need a deliberate break (sneaking with
     * the formation brush) that every intact authority over the trace permits, unless all of them are breached.
     */
    public static boolean mayBreakStabilizedTrace(
            ServerLevel level, BlockPos target, BlockState state, ServerPlayer player) {
        // Non-rune or unstabilized states need no authority.
        if (!FormationRuneBlock.isStabilizedTrace(level, target, state)) return true;
        // A deliberate break means sneaking with the formation brush in the main hand.
        boolean deliberateMasteredBreach = player.isShiftKeyDown()
                && player.getMainHandItem().is(ModItems.FORMATION_BRUSH.get());
        boolean protectedAuthority = false;
        boolean allProtectedBreached = true;
        Set<BlockPos> validatedCores = new HashSet<>();
        for (FormationType type : FormationType.values()) {
            if (!type.requiresCore()) continue;
            for (FormationType.Node node : type.nodes()) {
                if (!FormationRuneBlock.matchesNode(state, node)) continue;
                // Working back from the node offset gives the position where a core of this type
                // would sit if the trace were that node. Only formed cores of the matching type
                // count.
                BlockPos corePos = target.offset(-node.dx(), 0, -node.dz());
                if (!level.hasChunkAt(corePos)
                        || !(level.getBlockEntity(corePos)
                        instanceof CultivationArrayBlockEntity core)
                        || !core.isFormed() || core.formationType() != type
                        || !validatedCores.add(corePos)) continue;
                protectedAuthority = true;
                // A breached security core still counts as an authority over the trace, but it
                // cannot veto the break.
                if (core.isSecurityFormation() && core.isSecurityBreached()) continue;
                allProtectedBreached = false;
                if (!(deliberateMasteredBreach
                        && (core.ownerId().isBlank() || core.canManageFormation(player)))) {
                    return false;
                }
            }
        }
        VoidPassageData data = VoidPassageData.get(level.getServer());
        Set<String> validatedPairs = new HashSet<>();
        for (FormationType.Node node : FormationType.VOID_PASSAGE.nodes()) {
            if (!FormationRuneBlock.matchesNode(state, node)) continue;
            BlockPos eye = target.offset(-node.dx(), 0, -node.dz());
            // Void passage endpoints are looked up by their eye position and deduplicated by
            // endpoint id. An endpoint is never treated as breached, and only its owner may make a
            // deliberate break.
            VoidPassageData.Endpoint endpoint = data.endpointAt(level, eye);
            if (endpoint == null || !validatedPairs.add(endpoint.endpointId())) continue;
            protectedAuthority = true;
            allProtectedBreached = false;
            if (!(deliberateMasteredBreach && endpoint.isOwner(player.getUUID()))) return false;
        }
        // Example: a deliberate break by a manager of the only intact core returns true. With no
        // authority found, the trace breaks only deliberately. When every authority is breached,
        // it breaks freely.
        return protectedAuthority
                ? allProtectedBreached || deliberateMasteredBreach
                : deliberateMasteredBreach;
    }

    /** Whether the player may modify a block protected by a security formation; optionally explains a refusal. */
    public static boolean mayModifyGrandPart(
            ServerLevel level, BlockPos target, ServerPlayer player, boolean explain) {
        CultivationArrayBlockEntity core = findProtectingCore(level, target);
        // No protecting core, a breached core, or a player who can manage it all permit the
        // change.
        if (core == null || core.isSecurityBreached() || core.canManageFormation(player)) return true;
        if (explain) showProtected(player, core);
        return false;
    }

    private static void showProtected(ServerPlayer player, CultivationArrayBlockEntity core) {
        // The feedback state combines the owner id and the required breach mastery, so different
        // cores with the same values share one state string.
        String state = core.ownerId() + ":" + core.requiredBreachMastery();
        // Names the bound sect when there is one, otherwise the core's owner.
        String protector = core.boundSectName().isBlank()
                ? core.ownerName() : core.boundSectName();
        PlayerFeedback.status(player, PROTECTED_FEEDBACK, state, PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.feedback.formation.protected",
                        protector, core.requiredBreachMastery()));
    }

    /** Explosions do not ask for per-player permissions; blocks protected by an unbreached formation are spared. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Filters the explosion's affected block list in place, so protected blocks are spared no
        // matter who caused the blast.
        event.getAffectedBlocks().removeIf(pos -> {
            CultivationArrayBlockEntity core = findProtectingCore(level, pos);
            return core != null && !core.isSecurityBreached();
        });
    }

    /**
     * Resolve a block to the security formation core protecting it: the core itself, one of its
     * crystal pylons, or a node of a large pattern. Only fixed offsets around the block are probed.
     */
    public static CultivationArrayBlockEntity findProtectingCore(ServerLevel level, BlockPos target) {
        // The target may itself be the core.
        CultivationArrayBlockEntity direct = loadedLargeCore(level, target);
        if (direct != null) return direct;
        // A pylon sits 6 blocks from its core along a cardinal axis. Subtracting delta (0, 0, -6)
        // probes a core 6 blocks toward +z, and isCrystalPylon confirms the slot.
        for (BlockPos delta : List.of(new BlockPos(0, 0, -6), new BlockPos(6, 0, 0),
                new BlockPos(0, 0, 6), new BlockPos(-6, 0, 0))) {
            CultivationArrayBlockEntity core = loadedLargeCore(level, target.subtract(delta));
            if (core != null && core.isCrystalPylon(target)) return core;
        }
        // Only these five pattern types are probed for nodes. A core found at the back-computed
        // position must have the same type and must place that node exactly on the target.
        for (FormationType type : List.of(FormationType.GRAND_SPIRIT_GATHERING,
                FormationType.SECT_BOUNDARY_WARD, FormationType.SECT_FOUNDATION,
                FormationType.MARKET_PEACEKEEPING_WARD,
                FormationType.BLOOD_LOTUS_REJECTION_WARD)) {
            for (FormationType.Node node : type.nodes()) {
                CultivationArrayBlockEntity core = loadedLargeCore(level,
                        target.offset(-node.dx(), 0, -node.dz()));
                if (core != null && core.formationType() == type
                        && node.at(core.getBlockPos()).equals(target)) return core;
            }
        }
        return null;
    }

    /**
     * Returns the block entity only when its chunk is loaded and it is a security-formation core;
     * otherwise null.
     */
    private static CultivationArrayBlockEntity loadedLargeCore(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core)
                || !core.isSecurityFormation()) return null;
        return core;
    }

    private static boolean isPart(CultivationArrayBlockEntity core, BlockPos target) {
        if (core.getBlockPos().equals(target) || core.isCrystalPylon(target)) return true;
        FormationType type = core.formationType();
        if (type == null) return false;
        for (FormationType.Node node : type.nodes()) {
            if (node.at(core.getBlockPos()).equals(target)) return true;
        }
        return false;
    }
}
