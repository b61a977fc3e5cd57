// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A player's item cooldowns, by cooldown group (an item's id), counted in the player's ticks. */
public class ItemCooldowns {
    private final Map<Identifier, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(group(stack));
        return end != null && end > tickCount;
    }

    public void addCooldown(ItemStack stack, int ticks) { addCooldown(group(stack), ticks); }

    public void addCooldown(Identifier group, int ticks) { endTicks.put(group, tickCount + ticks); }

    /** Stand-in plumbing: the owning player calls this once per tick. */
    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }

    private static Identifier group(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()); }
}
