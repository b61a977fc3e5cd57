// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

/** The sounds a block makes; sound does nothing here, so a type is just its name. */
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType CROP = new SoundType("crop");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType CALCITE = new SoundType("calcite");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
