// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Something happened to a whole level. */
public class LevelEvent extends Event {
    private final Level level;

    public LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Save extends LevelEvent {
        public Save(Level level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
