// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, known by its id; playing it does nothing here. */
public class SoundEvent {
    private final Identifier location;

    SoundEvent(Identifier location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
