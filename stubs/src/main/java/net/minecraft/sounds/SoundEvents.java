// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla sounds the mod plays, as plain objects; some are held, as the host holds them. */
public class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("sound_event"));

    public static final SoundEvent ALLAY_ITEM_GIVEN = create("allay_item_given");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = create("amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = create("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = create("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = create("amethyst_cluster_break");
    public static final SoundEvent AMETHYST_CLUSTER_HIT = create("amethyst_cluster_hit");
    public static final SoundEvent ANVIL_LAND = create("anvil_land");
    public static final SoundEvent ANVIL_USE = create("anvil_use");
    public static final Holder<SoundEvent> ARMOR_EQUIP_DIAMOND = holder("armor_equip_diamond");
    public static final Holder<SoundEvent> ARMOR_EQUIP_GOLD = holder("armor_equip_gold");
    public static final Holder<SoundEvent> ARMOR_EQUIP_IRON = holder("armor_equip_iron");
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = holder("armor_equip_leather");
    public static final Holder<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("armor_equip_netherite");
    public static final SoundEvent ARMOR_STAND_PLACE = create("armor_stand_place");
    public static final SoundEvent BAMBOO_SAPLING_PLACE = create("bamboo_sapling_place");
    public static final SoundEvent BEACON_ACTIVATE = create("beacon_activate");
    public static final SoundEvent BEACON_DEACTIVATE = create("beacon_deactivate");
    public static final SoundEvent BELL_RESONATE = create("bell_resonate");
    public static final SoundEvent BLAZE_SHOOT = create("blaze_shoot");
    public static final SoundEvent BOOK_PAGE_TURN = create("book_page_turn");
    public static final SoundEvent BREEZE_JUMP = create("breeze_jump");
    public static final SoundEvent BREEZE_SHOOT = create("breeze_shoot");
    public static final SoundEvent BRUSH_GENERIC = create("brush_generic");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = create("bundle_drop_contents");
    public static final SoundEvent CHAIN_BREAK = create("chain_break");
    public static final SoundEvent CONDUIT_ACTIVATE = create("conduit_activate");
    public static final SoundEvent CONDUIT_AMBIENT_SHORT = create("conduit_ambient_short");
    public static final SoundEvent CROP_PLANTED = create("crop_planted");
    public static final SoundEvent DISPENSER_DISPENSE = create("dispenser_dispense");
    public static final SoundEvent ELDER_GUARDIAN_AMBIENT = create("elder_guardian_ambient");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = create("enchantment_table_use");
    public static final SoundEvent ENDERMAN_TELEPORT = create("enderman_teleport");
    public static final SoundEvent ENDER_CHEST_CLOSE = create("ender_chest_close");
    public static final SoundEvent ENDER_CHEST_OPEN = create("ender_chest_open");
    public static final SoundEvent ENDER_DRAGON_GROWL = create("ender_dragon_growl");
    public static final SoundEvent ENDER_DRAGON_SHOOT = create("ender_dragon_shoot");
    public static final SoundEvent END_PORTAL_FRAME_FILL = create("end_portal_frame_fill");
    public static final SoundEvent END_PORTAL_SPAWN = create("end_portal_spawn");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = create("experience_orb_pickup");
    public static final SoundEvent FIRECHARGE_USE = create("firecharge_use");
    public static final SoundEvent FIRE_EXTINGUISH = create("fire_extinguish");
    public static final SoundEvent FOX_SCREECH = create("fox_screech");
    public static final Holder<SoundEvent> GENERIC_EAT = holder("generic_eat");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
    public static final SoundEvent GRASS_BREAK = create("grass_break");
    public static final SoundEvent GRINDSTONE_USE = create("grindstone_use");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = create("illusioner_mirror_move");
    public static final SoundEvent IRON_GOLEM_ATTACK = create("iron_golem_attack");
    public static final SoundEvent ITEM_PICKUP = create("item_pickup");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = create("lightning_bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = create("lightning_bolt_thunder");
    public static final SoundEvent LLAMA_SPIT = create("llama_spit");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = holder("note_block_hat");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = holder("note_block_pling");
    public static final SoundEvent PHANTOM_FLAP = create("phantom_flap");
    public static final SoundEvent PHANTOM_SWOOP = create("phantom_swoop");
    public static final SoundEvent PLAYER_ATTACK_CRIT = create("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = create("player_attack_sweep");
    public static final SoundEvent PLAYER_LEVELUP = create("player_levelup");
    public static final SoundEvent PLAYER_SPLASH_HIGH_SPEED = create("player_splash_high_speed");
    public static final SoundEvent POLAR_BEAR_WARNING = create("polar_bear_warning");
    public static final SoundEvent PORTAL_TRAVEL = create("portal_travel");
    public static final SoundEvent RAVAGER_ATTACK = create("ravager_attack");
    public static final SoundEvent RAVAGER_ROAR = create("ravager_roar");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = create("respawn_anchor_charge");
    public static final SoundEvent RESPAWN_ANCHOR_DEPLETE = create("respawn_anchor_deplete");
    public static final SoundEvent SALMON_FLOP = create("salmon_flop");
    public static final SoundEvent SHEEP_SHEAR = create("sheep_shear");
    public static final Holder<SoundEvent> SHIELD_BLOCK = holder("shield_block");
    public static final SoundEvent SMITHING_TABLE_USE = create("smithing_table_use");
    public static final Holder<SoundEvent> SOUL_ESCAPE = holder("soul_escape");
    public static final SoundEvent SPIDER_AMBIENT = create("spider_ambient");
    public static final SoundEvent SPLASH_POTION_BREAK = create("splash_potion_break");
    public static final SoundEvent STONE_BREAK = create("stone_break");
    public static final SoundEvent TOTEM_USE = create("totem_use");
    public static final Holder<SoundEvent> TRIDENT_RIPTIDE_1 = holder("trident_riptide_1");
    public static final Holder<SoundEvent> TRIDENT_RIPTIDE_3 = holder("trident_riptide_3");
    public static final Holder<SoundEvent> TRIDENT_THROW = holder("trident_throw");
    public static final Holder<SoundEvent> TRIDENT_THUNDER = holder("trident_thunder");
    public static final SoundEvent TURTLE_HURT = create("turtle_hurt");
    public static final SoundEvent VILLAGER_NO = create("villager_no");
    public static final SoundEvent VILLAGER_YES = create("villager_yes");
    public static final SoundEvent WARDEN_HEARTBEAT = create("warden_heartbeat");
    public static final SoundEvent WARDEN_SONIC_BOOM = create("warden_sonic_boom");
    public static final SoundEvent WEATHER_RAIN = create("weather_rain");
    public static final SoundEvent WITHER_AMBIENT = create("wither_ambient");
    public static final SoundEvent WITHER_HURT = create("wither_hurt");
    public static final SoundEvent WITHER_SKELETON_AMBIENT = create("wither_skeleton_ambient");
    public static final SoundEvent WITHER_SPAWN = create("wither_spawn");
    public static final SoundEvent WOOD_BREAK = create("wood_break");
    public static final SoundEvent WOOD_HIT = create("wood_hit");
    public static final SoundEvent WOOL_PLACE = create("wool_place");

    /**
     * Each sound made here is a plain object that no registry holds, unlike Minecraft, whose
     * SoundEvents registers every sound in its built-in sound event registry as the class loads.
     */
    private static SoundEvent create(String name) {
        return new SoundEvent(Identifier.withDefaultNamespace(name));
    }

    /**
     * The reference carries a key in the sound event registry and the sound itself, but nothing is
     * registered in this stub; in Minecraft these held sounds are registered in the built-in
     * registry, which hands back the holder.
     */
    private static Holder<SoundEvent> holder(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, id), new SoundEvent(id));
    }
}
