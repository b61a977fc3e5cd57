// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** An item that launches projectiles (bows, crossbows). */
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
