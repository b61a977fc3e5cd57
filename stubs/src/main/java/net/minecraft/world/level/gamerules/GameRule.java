// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.gamerules;

/** A game rule and its default value. */
public final class GameRule<T> {
    private final String name;
    private final T defaultValue;

    GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
