// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
}
