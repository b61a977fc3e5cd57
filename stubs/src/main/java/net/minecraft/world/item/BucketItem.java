// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** A bucket that places its content when used. */
public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }
}
