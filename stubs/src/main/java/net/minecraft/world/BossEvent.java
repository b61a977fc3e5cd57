// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar: its id, name, colour, style and how full it is (nothing is drawn here). */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected float progress = 1.0F;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public enum BossBarColor {
        RED
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
