// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** The bow; shooting is not modelled. */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
