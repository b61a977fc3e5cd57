/*
 * Keeps up to four pins in the stack's custom data, each a dimension id plus a block position, and
 * binds the stack to the first server player who uses it. Clicking a block goes through useOn,
 * which adds or removes a pin one block above the click. Using the item in the air goes through
 * use, which draws particle columns over in-range loaded pins and reports the nearest one. Both
 * paths call claimOrVerify first, then read the pin list, change a mutable copy and write it back
 * whole. Every message goes through feedback, which also syncs the inventory to the client.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.PlayerFeedback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Up to four owner-bound pins placed above clicked blocks and revealed to the owner with particle columns. */
public final class CloudstepFormationPinsItem extends Item {
    /**
     * Cap enforced in three places: useOn refuses a fifth pin, read ignores stored entries past
     * the fourth, and write keeps at most four.
     */
    public static final int MAX_PINS = 4;
    /**
     * Reveal range in blocks; use squares it to 4096 and compares that with the squared distance
     * from the player's block position.
     */
    public static final int VISIBLE_RADIUS = 64;
    /**
     * OWNER holds the bound player's UUID as text and PINS holds the list of pin compounds; write
     * replaces only PINS, so the owner survives every edit.
     */
    private static final String OWNER = "CloudstepPinsOwner";
    private static final String PINS = "CloudstepPins";
    /**
     * One feedback key shared by every message from this item; the state string sent with it
     * differs per outcome.
     */
    private static final PlayerFeedback.FeedbackKey PIN_FEEDBACK =
            PlayerFeedback.key("cloudstep_pins", "state");

    public CloudstepFormationPinsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Client-side clicks return success without touching the stack; only the server reads or
        // writes pins.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        ItemStack pins = context.getItemInHand();
        // An unowned stack is bound to this player here and the click continues; a stack owned by
        // someone else stops with a warning.
        if (!claimOrVerify(pins, player)) return InteractionResult.FAIL;
        String dimension = level.dimension().identifier().toString();
        // Pins mark the position directly above the clicked block, whichever face was hit.
        BlockPos clicked = context.getClickedPos().above();
        // read returns an immutable list, so it is copied before anything is removed or added.
        List<Pin> stored = new ArrayList<>(read(pins));
        int existing = -1;
        for (int index = 0; index < stored.size(); ++index) {
            Pin pin = stored.get(index);
            // Clicking near an existing pin removes it instead: for a pin at (10,65,10), clicking
            // block (10,64,11) gives (10,65,11), Manhattan distance 1, so that pin matches; only
            // the first match is taken.
            if (pin.dimension().equals(dimension) && pin.pos().distManhattan(clicked) <= 1) {
                existing = index;
                break;
            }
        }
        if (existing >= 0) {
            stored.remove(existing);
            write(pins, stored);
            feedback(player, "removed", "message.martialarts.cloudstep_pin_removed");
            return InteractionResult.SUCCESS_SERVER;
        }
        // Removal is checked before this, so a full set can still lose a pin; only adding is
        // refused at the cap.
        if (stored.size() >= MAX_PINS) {
            feedback(player, "full", "message.martialarts.cloudstep_pins_full");
            return InteractionResult.FAIL;
        }
        stored.add(new Pin(dimension, clicked));
        write(pins, stored);
        // The state includes the packed position, so each new pin gives a distinct state; the
        // message shows the coordinates and the new count out of four.
        feedback(player, "added:" + clicked.asLong(), "message.martialarts.cloudstep_pin_added",
                clicked.getX(), clicked.getY(), clicked.getZ(), stored.size(), MAX_PINS);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client just reports success; pins, particles and cooldown are handled on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        ItemStack pins = player.getItemInHand(hand);
        if (!claimOrVerify(pins, serverPlayer)) return InteractionResult.FAIL;
        String dimension = level.dimension().identifier().toString();
        // Only pins in the player's current dimension count; with none, the player is told and no
        // cooldown starts.
        List<Pin> local = read(pins).stream().filter(pin -> pin.dimension().equals(dimension)).toList();
        if (local.isEmpty()) {
            feedback(serverPlayer, "empty", "message.martialarts.cloudstep_pins_empty");
            return InteractionResult.FAIL;
        }
        // Arguments are the packed RGB color and the particle scale.
        DustParticleOptions dust = new DustParticleOptions(0x8FE7FF, 1.0f);
        int visible = 0;
        Pin nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Pin pin : local) {
            // The nearest pin is tracked before the range and chunk checks, so it may be a pin
            // that gets no particles.
            double distance = pin.pos().distSqr(player.blockPosition());
            if (distance < nearestDistance) {
                nearest = pin;
                nearestDistance = distance;
            }
            // Pins beyond 64 blocks or in unloaded chunks get no particles and are left out of the
            // visible count.
            if (distance > VISIBLE_RADIUS * (double) VISIBLE_RADIUS || !serverLevel.hasChunkAt(pin.pos())) {
                continue;
            }
            ++visible;
            // Seven layers at heights 0, 2, ..., 12 above the pin, two particles each, sent only
            // to this player.
            for (int height = 0; height <= 12; height += 2) {
                serverLevel.sendParticles(serverPlayer, dust, false, false,
                        pin.pos().getX() + 0.5D, pin.pos().getY() + 0.2D + height, pin.pos().getZ() + 0.5D,
                        2, 0.08D, 0.18D, 0.08D, 0.0D);
            }
        }
        // Converts the squared distance to whole blocks, e.g. 2500 becomes 50.
        int distance = nearest == null ? 0 : (int) Math.round(Math.sqrt(nearestDistance));
        feedback(serverPlayer, "revealed:" + visible + ":" + distance,
                "message.martialarts.cloudstep_pins_revealed", visible, local.size(), distance);
        // The 40-tick cooldown starts only after a reveal reaches this point.
        serverPlayer.getCooldowns().addCooldown(pins, 40);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * True when the stack is unowned (it is claimed here) or owned by this player; an owner string
     * that does not parse as a UUID is handled like another player's.
     */
    private static boolean claimOrVerify(ItemStack stack, ServerPlayer player) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String rawOwner = tag.getString(OWNER).orElse("");
        if (rawOwner.isBlank()) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack,
                    data -> data.putString(OWNER, player.getUUID().toString()));
            return true;
        }
        try {
            if (UUID.fromString(rawOwner).equals(player.getUUID())) return true;
        } catch (IllegalArgumentException ignored) {}
        feedback(player, "foreign", "message.martialarts.cloudstep_pins_foreign");
        return false;
    }

    /**
     * Rebuilds pins from the stored list, skipping non-compound entries and blank dimensions and
     * stopping at four; a missing position reads as packed 0.
     */
    private static List<Pin> read(ItemStack stack) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        List<Pin> result = new ArrayList<>();
        for (Tag raw : root.getListOrEmpty(PINS)) {
            if (!(raw instanceof CompoundTag tag) || result.size() >= MAX_PINS) continue;
            String dimension = tag.getString("dimension").orElse("");
            long packed = tag.getLong("pos").orElse(0L);
            if (!dimension.isBlank()) result.add(new Pin(dimension, BlockPos.of(packed)));
        }
        return List.copyOf(result);
    }

    /**
     * Builds a fresh list of at most four pins that replaces the stored one whole, so removals
     * take effect.
     */
    private static void write(ItemStack stack, List<Pin> pins) {
        ListTag list = new ListTag();
        pins.stream().limit(MAX_PINS).forEach(pin -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", pin.dimension());
            tag.putLong("pos", pin.pos().asLong());
            list.add(tag);
        });
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(PINS, list));
    }

    /**
     * "full" and "foreign" go out as warnings, every other state as a confirmation;
     * broadcastChanges then syncs changed inventory slots to the client.
     */
    private static void feedback(ServerPlayer player, String state, String key, Object... arguments) {
        PlayerFeedback.status(player, PIN_FEEDBACK, state,
                state.equals("full") || state.equals("foreign")
                        ? PlayerFeedback.Priority.WARNING : PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable(key, arguments));
        player.inventoryMenu.broadcastChanges();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> adder, TooltipFlag flag) {
        // The count comes from read, so it never shows more than four stored pins.
        adder.accept(Component.translatable("tooltip.martialarts.cloudstep_pins_count",
                read(stack).size(), MAX_PINS).withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.cloudstep_pins_bind")
                .withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.cloudstep_pins_reveal", VISIBLE_RADIUS)
                .withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.cloudstep_pins_safety")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * dimension is the level's identifier string; records compare by value.
     */
    private record Pin(String dimension, BlockPos pos) {}
}
