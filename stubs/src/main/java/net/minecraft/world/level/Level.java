// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

public abstract class Level implements LevelReader {
    public enum ExplosionInteraction {
        ;
    }
}
