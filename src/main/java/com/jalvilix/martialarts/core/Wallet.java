/*
 * Treats the coin items in a player's inventory as a single balance counted in copper, where each
 * tier is worth nine of the tier below (1, 9, 81, 729). count adds up the coins in every slot.
 * deduct removes every coin and pays the change back through give, which splits an amount into
 * coins from platinum downward. format writes the same split as text.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Wallet {
    public static final int SILVER_VALUE = 9;
    public static final int GOLD_VALUE = 81;
    public static final int PLATINUM_VALUE = 729;

    /**
     * Walks every inventory slot, and non-coin items add zero through valueOf. For example, 2 gold
     * and 5 copper give 2*81+5 = 167.
     */
    public static int count(Player player) {
        int total = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            total += valueOf(stack.getItem()) * stack.getCount();
        }
        return total;
    }

    private static int valueOf(Item item) {
        if (item == ModItems.COPPER_COIN.get()) return 1;
        if (item == ModItems.SILVER_COIN.get()) return SILVER_VALUE;
        if (item == ModItems.GOLD_COIN.get()) return GOLD_VALUE;
        if (item == ModItems.PLATINUM_COIN.get()) return PLATINUM_VALUE;
        return 0;
    }

    public static boolean deduct(Player player, int amountCopper) {
        int total = count(player);
        // When the balance is short, nothing is removed and the inventory is left untouched.
        if (total < amountCopper) return false;

        // Clear all coins
        Inventory inv = player.getInventory();
        // Every coin is cleared so the change can be repaid in the largest denominations. Paying
        // 10 from a single gold coin (81) clears it and refunds 71, which is 7 silver and 8
        // copper.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (valueOf(stack.getItem()) > 0) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }

        // Refund the difference
        give(player, total - amountCopper);
        return true;
    }

    public static void give(Player player, int amountCopper) {
        // Splits the amount greedily from the top tier down. For example, 800 becomes 1 platinum
        // (729), and the remaining 71 becomes 0 gold, 7 silver and 8 copper.
        int p = amountCopper / PLATINUM_VALUE;
        amountCopper %= PLATINUM_VALUE;
        int g = amountCopper / GOLD_VALUE;
        amountCopper %= GOLD_VALUE;
        int s = amountCopper / SILVER_VALUE;
        int c = amountCopper % SILVER_VALUE;

        giveStacks(player, ModItems.PLATINUM_COIN.get(), p);
        giveStacks(player, ModItems.GOLD_COIN.get(), g);
        giveStacks(player, ModItems.SILVER_COIN.get(), s);
        giveStacks(player, ModItems.COPPER_COIN.get(), c);
    }

    private static void giveStacks(Player player, Item item, int count) {
        while (count > 0) {
            // Hands coins out in chunks no larger than the item's default max stack size, so a
            // large count becomes several stacks.
            int n = Math.min(count, item.getDefaultMaxStackSize());
            ItemStack stack = new ItemStack(item, n);
            // When the inventory cannot take the whole stack, the stack is dropped at the player
            // instead.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
            count -= n;
        }
    }

    public static String format(int amountCopper) {
        StringBuilder sb = new StringBuilder();
        int p = amountCopper / PLATINUM_VALUE;
        amountCopper %= PLATINUM_VALUE;
        int g = amountCopper / GOLD_VALUE;
        amountCopper %= GOLD_VALUE;
        int s = amountCopper / SILVER_VALUE;
        int c = amountCopper % SILVER_VALUE;

        if (p > 0) sb.append(p).append("p ");
        if (g > 0) sb.append(g).append("g ");
        if (s > 0) sb.append(s).append("s ");
        // Copper is printed when it is nonzero or when nothing else was printed, so zero reads
        // "0c". For example, 90 is 81+9 and prints "1g 1s".
        if (c > 0 || sb.isEmpty()) sb.append(c).append("c");

        return sb.toString().trim();
    }
}
