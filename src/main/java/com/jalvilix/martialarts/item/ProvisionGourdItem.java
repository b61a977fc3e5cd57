/*
 * Stores food in a carried gourd and feeds a cultivator from it automatically once hunger falls
 * low enough. On the server, using the gourd while sneaking equips it into the accessory slot, and
 * using it otherwise opens its storage menu; players who are not on a cultivation path get a
 * warning instead. A post-tick handler checks each server player every 20 ticks and runs only when
 * shouldAutoFeed passes. It then chooses a gourd from the worn accessory, the first 36 inventory
 * slots and the offhand, takes one food with extractOne, writes the reduced contents back, starts
 * the cooldown, eats the food and keeps whatever eating returns. A Gluttony cultivator at peak
 * stage with full qi looks for the realm's gate food in every gourd before any other food is used.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.inventory.ProvisionGourdMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class ProvisionGourdItem extends Item {
    /**
     * Number of gourd slots that extractOne and containsExactMeal read from a gourd's contents.
     */
    public static final int SLOTS = 3;
    public static final int SLOT_LIMIT = 4;
    /**
     * Auto-feeding is allowed at a food level of 12 or below, out of the vanilla maximum of 20.
     */
    public static final int AUTO_FEED_FOOD_LEVEL = 12;
    /**
     * The tick handler returns early unless player.tickCount is a multiple of this, so each player
     * is checked about once a second.
     */
    public static final int AUTO_FEED_SCAN_TICKS = 20;
    /**
     * Cooldown after a meal, in game ticks; the tooltip shows 120 / 20 = 6 seconds.
     */
    public static final int AUTO_FEED_COOLDOWN_TICKS = 120;

    private static final PlayerFeedback.FeedbackKey ACCESS_FEEDBACK =
            PlayerFeedback.key("gluttony", "provision_gourd");

    public ProvisionGourdItem(Properties properties) {
        super(properties);
    }

    /**
     * Outcome of taking one food: meal is a single-count copy, remaining is the rebuilt contents
     * with that slot reduced by one, and sourceSlot is the slot it came from, or -1.
     */
    public record Extraction(ItemStack meal, ItemContainerContents remaining, int sourceSlot) {
        public static final Extraction NONE =
                new Extraction(ItemStack.EMPTY, ItemContainerContents.EMPTY, -1);

        /**
         * NONE fails both tests, so callers only need to check found().
         */
        public boolean found() {
            return !meal.isEmpty() && sourceSlot >= 0;
        }
    }

    /**
     * Stricter than eligibleCultivator: it needs the gluttony path and a realm above 0, and it
     * does not check data for null.
     */
    public static boolean establishedGluttony(MartialData data) {
        return data.isGluttonyCultivator() && data.cultivationLearned && data.realm > 0;
    }

    /**
     * Any path other than NONE qualifies, and null data is never eligible.
     */
    public static boolean eligibleCultivator(MartialData data) {
        return data != null && data.cultivationLearned
                && data.cultivationPath != MartialData.CultivationPath.NONE;
    }

    /**
     * Needs both the food and the consumable component, so an item with only one of them is never
     * stored, selected or eaten.
     */
    public static boolean isStorableFood(ItemStack stack) {
        return !stack.isEmpty()
                && stack.get(DataComponents.FOOD) != null
                && stack.get(DataComponents.CONSUMABLE) != null;
    }

    /**
     * A pure check over plain values. Example: food level 12 at game time 500 with nextAllowedTick
     * 500 passes, while food level 13, or game time 499, fails; the foodLevel < 20 term keeps a
     * full bar from feeding even if the threshold is raised.
     */
    public static boolean shouldAutoFeed(MartialData data, boolean alive, boolean creative,
                                         boolean spectator, boolean menuOpen, int foodLevel,
                                         long gameTime, long nextAllowedTick) {
        return eligibleCultivator(data) && alive && !creative && !spectator && !menuOpen
                && foodLevel >= 0 && foodLevel <= AUTO_FEED_FOOD_LEVEL
                && foodLevel < 20 && gameTime >= nextAllowedTick;
    }

    /**
     * Reads the contents into a fresh list and returns new contents. Example: [bread x3, empty,
     * apple x1] with apple preferred gives slot 2, a meal of apple x1 and [bread x3, empty,
     * empty]; with AIR it gives slot 0 and leaves bread x2.
     */
    public static Extraction extractOne(ItemContainerContents contents, Item preferredFood) {
        NonNullList<ItemStack> stored = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        contents.copyInto(stored);
        int slot = findMealSlot(stored, preferredFood);
        if (slot < 0) {
            return Extraction.NONE;
        }

        ItemStack source = stored.get(slot).copy();
        // A single-count meal is split off, and shrink(1) on a one-item stack empties that slot in
        // the rebuilt contents.
        ItemStack meal = source.copyWithCount(1);
        source.shrink(1);
        stored.set(slot, source);
        return new Extraction(meal, ItemContainerContents.fromItems(stored), slot);
    }

    /**
     * Uses two passes, the preferred item first and then any storable food; within each pass the
     * lowest slot wins. AIR or null skips the first pass.
     */
    private static int findMealSlot(NonNullList<ItemStack> stored, Item preferredFood) {
        if (preferredFood != null && preferredFood != Items.AIR) {
            for (int slot = 0; slot < stored.size(); slot++) {
                ItemStack stack = stored.get(slot);
                if (stack.is(preferredFood) && isStorableFood(stack)) {
                    return slot;
                }
            }
        }
        for (int slot = 0; slot < stored.size(); slot++) {
            if (isStorableFood(stored.get(slot))) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable(
                "tooltip.martialarts.gluttons_provision_gourd.capacity",
                SLOTS, SLOT_LIMIT).withStyle(ChatFormatting.GOLD));
        // Integer division turns the cooldown ticks into whole seconds for the tooltip.
        builder.accept(Component.translatable(
                "tooltip.martialarts.gluttons_provision_gourd.auto",
                AUTO_FEED_FOOD_LEVEL, AUTO_FEED_COOLDOWN_TICKS / 20).withStyle(ChatFormatting.DARK_RED));
        builder.accept(Component.translatable("tooltip.martialarts.gluttons_provision_gourd.controls")
                .withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable("tooltip.martialarts.gluttons_provision_gourd.path")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; equipping, opening the menu and the path check all
        // happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            MartialData data = MartialData.get(serverPlayer);
            if (!eligibleCultivator(data)) {
                PlayerFeedback.status(serverPlayer, ACCESS_FEEDBACK, "path_locked",
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.gluttons_provision_gourd_locked"));
                // A locked player still gets SUCCESS_SERVER, so the warning replaces the action
                // instead of failing it.
                return InteractionResult.SUCCESS_SERVER;
            }
            if (player.isShiftKeyDown()) {
                // The equipped message is sent only when AccessorySlot.equip reports success.
                if (AccessorySlot.equip(serverPlayer, hand)) {
                    serverPlayer.sendSystemMessage(Component.translatable(
                            "message.martialarts.gluttons_provision_gourd_equipped"));
                }
            } else {
                ProvisionGourdMenu.openHeld(serverPlayer, hand);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client players are skipped, and the rest are throttled to every AUTO_FEED_SCAN_TICKS of
        // their own tick count.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % AUTO_FEED_SCAN_TICKS != 0) {
            return;
        }
        MartialData data = MartialData.get(player);
        // The cooldown is measured against overworld game time, whichever level the player is in.
        long gameTime = player.level().getServer().overworld().getGameTime();
        if (!shouldAutoFeed(data, player.isAlive(), player.isCreative(), player.isSpectator(),
                player.containerMenu instanceof ProvisionGourdMenu, player.getFoodData().getFoodLevel(),
                gameTime, data.provisionGourdReadyAt)) {
            return;
        }

        // Without the peak-stage, full-qi Gluttony condition, preferred is AIR, which means any
        // storable food is accepted.
        Item preferred = establishedGluttony(data) && data.minorStage == MartialData.PEAK_STAGE
                && data.qiFull() ? GluttonyPath.majorGateFood(data.realm) : Items.AIR;
        // Null when no carried gourd holds any storable food.
        CarriedGourd source = findCarriedGourd(player, preferred);
        if (source == null) {
            return;
        }
        ItemContainerContents contents = source.stack().getOrDefault(
                DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        Extraction extraction = extractOne(contents, preferred);
        if (!extraction.found()) {
            return;
        }

        // New contents are written to the stack before eating; an accessory gourd needs an
        // accessory sync, while an inventory gourd only marks the inventory changed.
        source.stack().set(DataComponents.CONTAINER, extraction.remaining());
        if (source.accessory()) {
            AccessorySlot.sync(player);
        } else {
            player.getInventory().setChanged();
        }
        // Cooldown example: fed at game time 1000, the next auto-feed can happen at 1120.
        data.provisionGourdReadyAt = gameTime + AUTO_FEED_COOLDOWN_TICKS;

        // A copy is taken first because finishUsingItem works on the meal stack itself; the event
        // hook gets the food as it was before eating.
        ItemStack consumedFood = extraction.meal().copy();
        ItemStack leftover = extraction.meal().finishUsingItem(player.level(), player);
        // Event listeners may replace what eating returned, and 0 is passed as the remaining use
        // duration.
        leftover = EventHooks.onItemUseFinish(player, consumedFood, 0, leftover);
        preserveReturnedContainer(player, leftover);
    }

    private record CarriedGourd(ItemStack stack, boolean accessory) {
    }

    /**
     * Candidate order sets priority for selectGourdIndex: worn accessory first, then inventory
     * slots 0 to 35, then the offhand.
     */
    private static CarriedGourd findCarriedGourd(Player player, Item preferred) {
        List<CarriedGourd> candidates = new ArrayList<>();
        ItemStack worn = AccessorySlot.get(player);
        int inventorySlots = Math.min(36, player.getInventory().getContainerSize());
        addCarriedGourd(candidates, worn, true);
        for (int slot = 0; slot < inventorySlots; slot++) {
            addCarriedGourd(candidates, player.getInventory().getItem(slot), false);
        }
        addCarriedGourd(candidates, player.getOffhandItem(), false);

        List<ItemContainerContents> contents = candidates.stream()
                .map(candidate -> candidate.stack().getOrDefault(
                        DataComponents.CONTAINER, ItemContainerContents.EMPTY))
                .toList();
        int selected = selectGourdIndex(contents, preferred);
        return selected >= 0 ? candidates.get(selected) : null;
    }

    private static void addCarriedGourd(List<CarriedGourd> candidates, ItemStack stack,
                                        boolean accessory) {
        // Duplicates are found by object identity, so a stack reached from two places, such as the
        // offhand and an inventory slot, is only listed once, at its first position.
        if (!(stack.getItem() instanceof ProvisionGourdItem)) {
            return;
        }
        for (CarriedGourd candidate : candidates) {
            if (candidate.stack() == stack) {
                return;
            }
        }
        candidates.add(new CarriedGourd(stack, accessory));
    }

    /**
     * Runs the same selection as auto-feeding, so it is true exactly when auto-feeding would find
     * a gourd with food.
     */
    public static boolean hasCarriedGourdWithMeal(Player player, Item preferred) {
        return findCarriedGourd(player, preferred) != null;
    }

    /** Prefers an exact Gate meal across every gourd before spending any fallback food. */
    public static int selectGourdIndex(List<ItemContainerContents> candidates, Item preferred) {
        // Example: gourds [bread] and [gate food] with the gate food preferred give index 1, even
        // though gourd 0 has food.
        if (preferred != null && preferred != Items.AIR) {
            for (int index = 0; index < candidates.size(); index++) {
                if (containsExactMeal(candidates.get(index), preferred)) {
                    return index;
                }
            }
        }
        // The fallback reuses extractOne with AIR only as an any-food test; its result contents
        // are discarded.
        for (int index = 0; index < candidates.size(); index++) {
            if (extractOne(candidates.get(index), Items.AIR).found()) {
                return index;
            }
        }
        return -1;
    }

    private static boolean containsExactMeal(ItemContainerContents contents, Item preferred) {
        // Reads at most SLOTS slots and never beyond what the contents actually hold.
        int slots = Math.min(SLOTS, contents.getSlots());
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = contents.getStackInSlot(slot);
            if (stack.is(preferred) && isStorableFood(stack)) {
                return true;
            }
        }
        return false;
    }

    // Keeps whatever the eaten food returns as a real inventory stack, dropping it
    // when the inventory is full, so returned items are never silently deleted.
    private static void preserveReturnedContainer(ServerPlayer player, ItemStack leftover) {
        if (leftover.isEmpty()) {
            return;
        }
        if (!player.getInventory().add(leftover)) {
            player.drop(leftover, false);
        }
        player.getInventory().setChanged();
    }
}
