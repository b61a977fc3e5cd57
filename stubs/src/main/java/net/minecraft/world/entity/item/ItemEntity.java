// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
}
