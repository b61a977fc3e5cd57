/*
 * A sect-owned shop block with nine stock slots, each sold at its own contribution price. Binding
 * needs the actor to carry a usable sect token, hold a rank allowed to manage the exchange, and
 * stand in a boundary tied to their sect that they can manage. Once bound, members of that sect
 * with a usable token may buy, and those with managing rank may change prices. purchase hands over
 * one item per call, spending contribution before delivery and putting the item back with a refund
 * if delivery falls short. Hoppers see no slots, and the menu reads prices, the viewer's
 * contribution and a manage flag through a ContainerData.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.artifact.SoulboundArtifact;
import com.jalvilix.martialarts.inventory.SectExchangeMenu;
import com.jalvilix.martialarts.item.SectTokenItem;
import com.jalvilix.martialarts.sect.SectBoundaryService;
import com.jalvilix.martialarts.sect.SectData;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class SectExchangeBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    public static final int STOCK_SLOTS = 9;
    /**
     * Eleven data values in total: nine prices, then the viewer's contribution, then a 0/1 flag
     * for whether the viewer may manage.
     */
    public static final int DATA_COUNT = STOCK_SLOTS + 2;
    /**
     * clampPrice keeps every stored price within MIN_PRICE to MAX_PRICE, whether it comes from
     * saved data, the menu or adjustPrice.
     */
    public static final int MIN_PRICE = 1;
    public static final int MAX_PRICE = 10_000;
    public static final int DEFAULT_PRICE = 10;

    /**
     * A shared empty array, so no face exposes any slot to automation.
     */
    private static final int[] NO_AUTOMATION_SLOTS = new int[0];
    private NonNullList<ItemStack> stock = NonNullList.withSize(STOCK_SLOTS, ItemStack.EMPTY);
    /**
     * Indexed the same way as stock, so prices[i] is the cost of one item from slot i.
     */
    private final int[] prices = new int[STOCK_SLOTS];
    /**
     * Null means the exchange is unbound; canAccess then refuses everyone, so nobody can buy.
     */
    private @Nullable UUID sectId;
    /**
     * Copied from the sect at bind time and saved; nothing here refreshes it afterwards.
     */
    private String sectName = "";

    public SectExchangeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECT_EXCHANGE.get(), pos, state);
        // These defaults apply until loadAdditional replaces them from saved data.
        Arrays.fill(prices, DEFAULT_PRICE);
    }

    @Override protected Component getDefaultName() {
        return Component.translatable("container.martialarts.sect_exchange");
    }

    @Override public int getContainerSize() { return STOCK_SLOTS; }
    @Override protected NonNullList<ItemStack> getItems() { return stock; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.stock = items; }

    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // The viewer is null for a non-server player, and menuData then reports 0 for both the
        // contribution and the manage flag.
        ServerPlayer viewer = inventory.player instanceof ServerPlayer player ? player : null;
        return new SectExchangeMenu(id, inventory, this, menuData(viewer));
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Uses a fresh list so slots missing from the saved data end up empty instead of keeping
        // earlier items.
        stock = NonNullList.withSize(STOCK_SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, stock);
        for (int i = 0; i < STOCK_SLOTS; i++) {
            // A missing key falls back to 10, and saved values are clamped: 0 becomes 1 and 50000
            // becomes 10000.
            prices[i] = clampPrice(input.getIntOr("price_" + i, DEFAULT_PRICE));
        }
        String rawSect = input.getStringOr("sect_id", "");
        // A blank or malformed id leaves the exchange unbound instead of failing the load.
        try { sectId = rawSect.isBlank() ? null : UUID.fromString(rawSect); }
        catch (IllegalArgumentException malformed) { sectId = null; }
        sectName = input.getStringOr("sect_name", "");
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, stock);
        for (int i = 0; i < STOCK_SLOTS; i++) output.putInt("price_" + i, prices[i]);
        // Writes an empty string when unbound, which the blank check in loadAdditional reads back
        // as null.
        output.putString("sect_id", sectId == null ? "" : sectId.toString());
        output.putString("sect_name", sectName);
    }

    /**
     * Every condition must hold: a server-level player, a usable token, membership in a sect, and
     * a rank allowed to manage the exchange.
     */
    public static boolean canPlaceAt(ServerPlayer player, BlockPos position) {
        if (player == null || position == null || !(player.level() instanceof ServerLevel level)
                || !SectTokenItem.hasUsableToken(player)) return false;
        SectData.Sect sect = SectData.get(level.getServer()).sectOf(player.getUUID()).orElse(null);
        SectData.Member member = sect == null ? null : sect.member(player.getUUID()).orElse(null);
        if (sect == null || member == null
                || !SectData.Permission.MANAGE_EXCHANGE.allows(member.rank())) {
            return false;
        }
        // At least one boundary containing the position must be bound to the player's sect and
        // manageable by them. Overlapping boundaries that fail the check do not block placement if
        // another one passes.
        return SectBoundaryService.boundariesContaining(level, position).stream()
                .anyMatch(core -> sect.id().equals(core.boundSectUuid())
                        && SectBoundaryService.canManage(core, player));
    }

    /**
     * Re-checks placement against this block's own position. Binding replaces any earlier sect, so
     * a qualifying actor can rebind the exchange to their own sect.
     */
    public boolean bind(ServerPlayer actor) {
        if (actor == null || !canPlaceAt(actor, worldPosition)) return false;
        SectData.Sect sect = SectData.get(actor.level().getServer()).sectOf(actor.getUUID()).orElse(null);
        if (sect == null) return false;
        sectId = sect.id();
        sectName = sect.name();
        setChanged();
        return true;
    }

    public boolean canAccess(ServerPlayer player) {
        if (player == null || sectId == null || !SectTokenItem.hasUsableToken(player)) return false;
        return SectData.get(player.level().getServer()).sectOf(player.getUUID())
                .map(sect -> sect.id().equals(sectId)).orElse(false);
    }

    /**
     * Requires access to the bound sect first, then looks up the player's membership for the rank
     * check.
     */
    public boolean canManage(ServerPlayer player) {
        if (!canAccess(player)) return false;
        SectData.Member member = SectData.get(player.level().getServer()).membership(player.getUUID()).orElse(null);
        return member != null && SectData.Permission.MANAGE_EXCHANGE.allows(member.rank());
    }

    public @Nullable UUID boundSectId() { return sectId; }
    public String boundSectName() { return sectName; }
    /**
     * An out-of-range slot reports the highest price instead of throwing.
     */
    public int price(int slot) { return slot >= 0 && slot < STOCK_SLOTS ? prices[slot] : MAX_PRICE; }

    public boolean adjustPrice(ServerPlayer actor, int slot, int delta) {
        if (!canManage(actor) || slot < 0 || slot >= STOCK_SLOTS || delta == 0) return false;
        // Widening to long lets the sum exceed the int range before clamping. For example, 9995 +
        // 100 clamps to 10000; at 10000, adding +1 clamps back to 10000, matches the stored price,
        // and returns false.
        int adjusted = clampPrice((long) prices[slot] + delta);
        if (adjusted == prices[slot]) return false;
        prices[slot] = adjusted;
        setChanged();
        return true;
    }

    public boolean purchase(ServerPlayer buyer, int slot) {
        // Runs only on the server thread and only for a player who can access an exchange that is
        // bound.
        if (buyer == null || !buyer.level().getServer().isSameThread()
                || !canAccess(buyer) || sectId == null || slot < 0 || slot >= STOCK_SLOTS) return false;
        ItemStack source = stock.get(slot);
        int price = prices[slot];
        // Empty stock and a price outside the allowed range are both reported as out of stock.
        if (source.isEmpty() || price < MIN_PRICE || price > MAX_PRICE) {
            buyer.sendSystemMessage(Component.translatable("message.martialarts.sect_exchange.out_of_stock"));
            return false;
        }
        ItemStack delivery = source.copyWithCount(1);
        // Checks for space before spending, so a full inventory never costs contribution.
        if (!canAcceptOne(buyer, delivery)) {
            buyer.sendSystemMessage(Component.translatable("message.martialarts.sect_exchange.inventory_full"));
            return false;
        }
        SectData data = SectData.get(buyer.level().getServer());
        // Contribution is deducted before the stock changes; if the buyer cannot pay, nothing is
        // touched.
        if (!data.trySpendContribution(buyer.getUUID(), sectId, price)) {
            buyer.sendSystemMessage(Component.translatable(
                    "message.martialarts.sect_exchange.insufficient", price));
            return false;
        }
        // Takes the item out first and replaces an emptied stack with EMPTY, so the slot stays in
        // the canonical empty state.
        source.shrink(1);
        if (source.isEmpty()) stock.set(slot, ItemStack.EMPTY);
        ItemStack remainder = delivery.copy();
        // add reduces remainder by the amount it stores, so a non-empty remainder means the item
        // was not fully delivered.
        buyer.getInventory().add(remainder);
        // Rollback puts the unit back, either by refilling an emptied slot or by growing the
        // remaining stack, then refunds the same price.
        if (!remainder.isEmpty()) {
            ItemStack restored = stock.get(slot);
            if (restored.isEmpty()) stock.set(slot, delivery.copy());
            else restored.grow(1);
            data.refundSpentContribution(buyer.getUUID(), sectId, price);
            buyer.sendSystemMessage(Component.translatable("message.martialarts.sect_exchange.delivery_failed"));
            setChanged();
            return false;
        }
        setChanged();
        // Pushes the buyer's changed inventory to their client menu.
        buyer.inventoryMenu.broadcastChanges();
        buyer.sendSystemMessage(Component.translatable(
                "message.martialarts.sect_exchange.purchased", delivery.getHoverName(), price));
        return true;
    }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        // Rejects empty stacks and soulbound artifacts.
        return slot >= 0 && slot < STOCK_SLOTS && !stack.isEmpty()
                && !(stack.getItem() instanceof SoulboundArtifact);
    }

    @Override public int[] getSlotsForFace(Direction side) { return NO_AUTOMATION_SLOTS; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) { return false; }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) { return false; }

    // Data layout: one price per stock slot, then the viewer's contribution, then whether the viewer may manage.
    private ContainerData menuData(@Nullable ServerPlayer viewer) {
        return new ContainerData() {
            @Override public int get(int id) {
                if (id >= 0 && id < STOCK_SLOTS) return prices[id];
                if (viewer == null) return 0;
                if (id == STOCK_SLOTS) {
                    return SectData.get(viewer.level().getServer()).membership(viewer.getUUID())
                            .map(SectData.Member::contribution).orElse(0);
                }
                if (id == STOCK_SLOTS + 1) return canManage(viewer) ? 1 : 0;
                return 0;
            }

            @Override public void set(int id, int value) {
                if (id >= 0 && id < STOCK_SLOTS) prices[id] = clampPrice(value);
            }

            @Override public int getCount() { return DATA_COUNT; }
        };
    }

    /**
     * Returns true at the first empty slot, or at a stack of the same item and components that is
     * below both its own limit and the inventory's limit. For example, 63 of a 64-stack item can
     * take one more.
     */
    private static boolean canAcceptOne(Player player, ItemStack delivery) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack current = player.getInventory().getItem(i);
            if (current.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(current, delivery)
                    && current.getCount() < Math.min(
                            current.getMaxStackSize(), player.getInventory().getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a long so adjustPrice sums cannot overflow; for example, 0 becomes 1 and 12000 becomes
     * 10000.
     */
    private static int clampPrice(long value) {
        return (int) Math.max(MIN_PRICE, Math.min(MAX_PRICE, value));
    }
}
