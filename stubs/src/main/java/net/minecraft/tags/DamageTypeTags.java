// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.vanilla(Registries.DAMAGE_TYPE,
            "bypasses_invulnerability", "out_of_world", "generic_kill");
    /** The game's damage types that armour does not reduce. */
    public static final TagKey<DamageType> BYPASSES_ARMOR = TagKey.vanilla(Registries.DAMAGE_TYPE, "bypasses_armor",
            "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve", "fall",
            "ender_pearl", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom",
            "outside_border");
}
