// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class EnchantmentHelper {
    /** Enchantments are not modelled: an attack triggers no enchantment effects. */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }
}
