// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.vanilla(Registries.DAMAGE_TYPE,
            "bypasses_invulnerability", "out_of_world", "generic_kill");
}
