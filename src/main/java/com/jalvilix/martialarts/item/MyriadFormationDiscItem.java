/*
 * Holds one selected formation type and an optional bound void endpoint in the stack's custom
 * data, and deploys that formation where the holder aims. Sneaking while using cycles the
 * selection. A plain use either acts on the clicked block or ray-casts up to a range that grows
 * with progression. useAt sends a void-passage click on a physical endpoint to binding, a click on
 * the player's own void projection to transit, and anything else to deployment through
 * DeployedFormationService. Outcomes are reported through PlayerFeedback keys under "myriad_disc":
 * successes as confirmations, failures as warnings or progress notices.
 */
package com.jalvilix.martialarts.item;

import static com.jalvilix.martialarts.core.PlayerFeedback.Priority.CONFIRMATION;
import static com.jalvilix.martialarts.core.PlayerFeedback.Priority.PROGRESS;
import static com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING;
import static com.jalvilix.martialarts.core.PlayerFeedback.key;

import com.jalvilix.martialarts.artifact.LegendaryArtifactItem;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService;
import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.artifact.MyriadFormationDiscProgression;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.DeployedFormationService;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.SpatialTravelService;
import com.jalvilix.martialarts.formation.VoidPassageData;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MyriadFormationDiscItem extends LegendaryArtifactItem {
    /**
     * Keys inside the stack's CUSTOM_DATA tag: the selected formation's serialized name, the bound
     * endpoint id, and the endpoint's display name, which is kept for the tooltip.
     */
    private static final String SELECTED = "MyriadDiscSelectedFormation";
    private static final String VOID_ENDPOINT = "MyriadDiscVoidEndpoint";
    private static final String VOID_ENDPOINT_NAME = "MyriadDiscVoidEndpointName";

    public MyriadFormationDiscItem(LegendaryArtifactType type, Properties properties) { super(type, properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success so the hand swings; all state changes and feedback
        // happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            cycle(serverPlayer, stack);
            return InteractionResult.SUCCESS_SERVER;
        }
        // The ray runs from the eyes along the view vector for range blocks. For example, range 16
        // gives an end point 16 blocks ahead. Fluids are ignored, so aiming across water hits the
        // ground below it.
        int range = MyriadFormationDiscProgression.deploymentRange(serverPlayer);
        Vec3 start = serverPlayer.getEyePosition();
        Vec3 end = start.add(serverPlayer.getViewVector(1F).scale(range));
        BlockHitResult hit = serverLevel.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, serverPlayer));
        // Aiming at air deploys nothing and only restates the current selection and whether it is
        // unlocked.
        if (hit.getType() != HitResult.Type.BLOCK) {
            showSelection(serverPlayer, stack);
            return InteractionResult.SUCCESS_SERVER;
        }
        useAt(serverPlayer, stack, hit.getBlockPos(), hit.getDirection());
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Runs when a block is clicked directly; like use, it does no work on the client.
        if (!(context.getLevel() instanceof ServerLevel) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        if (player.isShiftKeyDown()) cycle(player, stack);
        else useAt(player, stack, context.getClickedPos(), context.getClickedFace());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The order of checks matters. Endpoint binding is tried before the face check, so an endpoint
     * can be bound by clicking any of its faces. Transit is tried before deployment, so clicking
     * an existing projection never stacks a second one on it.
     */
    private static void useAt(ServerPlayer player, ItemStack stack, BlockPos clicked, Direction face) {
        FormationType selected = selected(stack);
        if (selected == FormationType.VOID_PASSAGE) {
            VoidPassageData.Endpoint physical = VoidPassageData.get(player.level().getServer()).endpointAt(player.level(), clicked);
            if (physical != null) {
                bindVoidEndpoint(player, stack, physical);
                return;
            }
        }
        // Deployment needs the top face; the formation is centred on the block above the clicked
        // one.
        if (face != Direction.UP) {
            status(player, "invalid_ground", WARNING, Component.translatable("message.martialarts.deployed_formation_invalid_ground"));
            return;
        }
        BlockPos center = clicked.above();
        // The player's own void projection at the centre turns the click into a transit attempt
        // instead of a deployment.
        if (selected == FormationType.VOID_PASSAGE
                && DeployedFormationService.isVoidProjectionAt(player.level().getServer(), player.getUUID(), center)) {
            DeployedFormationService.VoidTransitResult transit = DeployedFormationService.tryVoidTransit(player, center);
            result(player, "void_transit", transit.success(), transit.explanation());
            return;
        }
        // A bound id that no longer resolves to a live endpoint owned by the player stops the
        // void-passage deploy with a warning. The bound endpoint is still passed to
        // deployLegendary for every formation type.
        Optional<String> endpoint = boundVoidEndpoint(stack);
        if (selected == FormationType.VOID_PASSAGE && endpoint.isPresent() && SpatialTravelService.liveOwnedVoidEndpoint(
                player.level().getServer(), player.getUUID(), endpoint.get()) == null) {
            status(player, "void_endpoint_unavailable", WARNING, Component.translatable(
                    "message.martialarts.myriad_disc_void_endpoint_unavailable"));
            return;
        }
        DeployedFormationService.DeployResult result = DeployedFormationService.deployLegendary(
                player, stack, selected, center, endpoint);
        // A cooldown failure is reported with its ready time in milliseconds, so the message can
        // count down the seconds left.
        if (result.failure() == DeployedFormationService.Failure.COOLDOWN) {
            PlayerFeedback.cooldownMillis(player, key("myriad_disc", "deploy_cooldown"),
                    result.feedbackReadyAtMillis(), PROGRESS,
                    seconds -> Component.translatable("message.martialarts.deployed_formation_cooldown", seconds));
            return;
        }
        // The failure name is part of the feedback key, so each kind of failure gets its own
        // feedback key.
        result(player, "deploy:" + result.failure().name(), result.accepted(), result.explanation());
    }

    /**
     * Binding goes through four checks in turn: void passage must be unlocked, the disc must be
     * owned by this player, the endpoint must be live and owned by the player, and the stored
     * binding must actually differ. claimOrGetOwner may claim a disc that has no owner yet.
     */
    private static void bindVoidEndpoint(ServerPlayer player, ItemStack stack, VoidPassageData.Endpoint candidate) {
        MyriadFormationDiscProgression.Check check = MyriadFormationDiscProgression.check(
                player, FormationType.VOID_PASSAGE, false, Optional.empty());
        if (!check.unlocked()) {
            status(player, "void_locked", WARNING, check.explanation());
            return;
        }
        LegendaryArtifactService.ClaimResult claim = LegendaryArtifactService.claimOrGetOwner(
                player, stack, ((MyriadFormationDiscItem) stack.getItem()).artifactType());
        // An empty owner and a different owner are both rejected.
        if (claim.owner().filter(player.getUUID()::equals).isEmpty()) {
            status(player, "invalid_source", WARNING, Component.translatable(
                    "message.martialarts.deployed_formation_invalid_source"));
            return;
        }
        VoidPassageData.Endpoint live = SpatialTravelService.liveOwnedVoidEndpoint(
                player.level().getServer(), player.getUUID(), candidate.endpointId());
        if (live == null) {
            // The message depends on the candidate: if the player owns it but it is not live, they
            // are told it is unavailable; otherwise they are told it is not theirs.
            status(player, "void_endpoint_invalid", WARNING, Component.translatable(
                    candidate.isOwner(player.getUUID())
                            ? "message.martialarts.myriad_disc_void_endpoint_unavailable"
                            : "message.martialarts.myriad_disc_void_endpoint_not_owned"));
            return;
        }
        // The tag is rewritten when either the id or the name differs, so a renamed endpoint
        // refreshes the tooltip. Re-binding an identical endpoint returns silently, with no
        // feedback.
        boolean bindingChanged = boundVoidEndpoint(stack).filter(live.endpointId()::equals).isEmpty()
                || boundVoidEndpointName(stack).filter(live.name()::equals).isEmpty();
        if (!bindingChanged) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(VOID_ENDPOINT, live.endpointId());
            tag.putString(VOID_ENDPOINT_NAME, live.name());
        });
        // The transition value is "id:name", so feedback is keyed to the specific binding.
        PlayerFeedback.transition(player, key("myriad_disc", "void_endpoint_bound"),
                live.endpointId() + ":" + live.name(), CONFIRMATION,
                Component.translatable("message.martialarts.myriad_disc_void_endpoint_bound", live.name()));
    }

    private static void cycle(ServerPlayer player, ItemStack stack) {
        List<FormationType> order = MyriadFormationDiscProgression.SELECTION_ORDER;
        // indexOf gives -1 if the stored type is missing from the order, and floorMod(0, size)
        // then picks the first entry. For a list of 4 entries, index 3 becomes floorMod(4, 4) = 0,
        // which wraps back to the start.
        int index = order.indexOf(selected(stack));
        FormationType next = order.get(Math.floorMod(index + 1, order.size()));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(SELECTED, next.getSerializedName()));
        showSelection(player, stack);
    }

    /**
     * The bound endpoint is passed to the progression check so the unlock state reflects it. The
     * failure name in the status value makes the message refresh whenever the lock reason changes.
     */
    private static void showSelection(ServerPlayer player, ItemStack stack) {
        FormationType selected = selected(stack);
        MyriadFormationDiscProgression.Check check = MyriadFormationDiscProgression.check(
                player, selected, false, boundVoidEndpoint(stack));
        PlayerFeedback.status(player, key("myriad_disc", "selection"),
                selected.getSerializedName() + ":" + check.failure().name(), CONFIRMATION,
                Component.translatable(check.unlocked()
                        ? "message.martialarts.feedback.myriad.selection_ready"
                        : "message.martialarts.feedback.myriad.selection_locked",
                        Component.translatable(selected.translationKey())));
    }
    private static void status(ServerPlayer player, String subject, PlayerFeedback.Priority priority, Component message) {
        // Every status goes under the "myriad_disc" namespace with the given subject.
        PlayerFeedback.status(player, key("myriad_disc", subject), priority, message);
    }
    /**
     * A success uses the game time as its transition value, so every success counts as a new
     * transition. A failure becomes a status message: PROGRESS if the subject contains "COOLDOWN",
     * otherwise WARNING.
     */
    private static void result(ServerPlayer player, String subject, boolean success, Component message) {
        if (success) {
            PlayerFeedback.transition(player, key("myriad_disc", subject), player.level().getGameTime(), CONFIRMATION, message);
        } else status(player, subject, subject.contains("COOLDOWN") ? PROGRESS : WARNING, message);
    }

    /**
     * With no stored value the default is "spirit_gathering". Any parsed type outside
     * SELECTION_ORDER falls back to SPIRIT_GATHERING, so callers only ever see a selectable type.
     */
    public static FormationType selected(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        FormationType selected = FormationType.byName(
                tag.getString(SELECTED).orElse("spirit_gathering"));
        return MyriadFormationDiscProgression.SELECTION_ORDER.contains(selected)
                ? selected
                : FormationType.SPIRIT_GATHERING;
    }
    /**
     * A blank stored id counts as having no binding.
     */
    public static Optional<String> boundVoidEndpoint(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getString(VOID_ENDPOINT).filter(value -> !value.isBlank());
    }
    private static Optional<String> boundVoidEndpointName(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getString(VOID_ENDPOINT_NAME).filter(value -> !value.isBlank());
    }

    @Override
    protected void appendArtifactTooltip(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.lore").withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.controls").withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.selected", Component.translatable(
                selected(stack).translationKey())).withStyle(ChatFormatting.GOLD));
        boundVoidEndpointName(stack).ifPresent(name -> adder.accept(Component.translatable(
                "tooltip.martialarts.myriad_disc.void_bound", name).withStyle(ChatFormatting.LIGHT_PURPLE)));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.no_consumption").withStyle(ChatFormatting.GREEN));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.progression_1").withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.progression_2").withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.progression_3").withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.progression_4").withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.myriad_disc.manual_only").withStyle(ChatFormatting.DARK_GRAY));
    }
}
