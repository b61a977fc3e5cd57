// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** The vanilla particle types the mod sends, as plain objects. */
public class ParticleTypes {
    /**
     * Each type holds only its name: it has no registry entry, no codec and no flag for overriding
     * the particle limit, all of which Minecraft gives its particle types.
     */
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType("angry_villager");
    public static final SimpleParticleType ASH = new SimpleParticleType("ash");
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType BUBBLE = new SimpleParticleType("bubble");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType("falling_water");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final ParticleType<ColorParticleOption> FLASH = new ParticleType<>("flash");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType HEART = new SimpleParticleType("heart");
    public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType("item_slime");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
    public static final SimpleParticleType NAUTILUS = new SimpleParticleType("nautilus");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SNEEZE = new SimpleParticleType("sneeze");
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType("sonic_boom");
    public static final SimpleParticleType SOUL = new SimpleParticleType("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType("spore_blossom_air");
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack");
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
    public static final SimpleParticleType WITCH = new SimpleParticleType("witch");
}
