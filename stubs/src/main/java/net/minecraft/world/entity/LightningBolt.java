// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** A bolt does nothing but exist here (no fire, no damage), so every bolt is visual only. */
    public void setVisualOnly(boolean visualOnly) {
    }
}
