// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

/** Marks an item that is eaten or drunk; food items carry one. */
public record Consumable(float consumeSeconds) {
}
