/*
 * Registers the entity types of the martialarts namespace through one NeoForge deferred register,
 * and each field holds a lazy handle to its EntityType. Each entry pairs a registry path with a
 * constructor factory, a mob category and a builder function that sets hitbox, eye height, network
 * tracking and flags. Many creatures take their builder settings from BeastSizeProfiles rather
 * than from inline calls. The holders resolve only after ENTITIES is registered on the mod event
 * bus and the entity registry event has run, so get() must not be called on them before that.
 * Several types share one Java class and differ only by a constructor argument fixed inside their
 * factory lambda.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.entity.boss.AzureDragonEntity;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;
import com.jalvilix.martialarts.entity.boss.BlackTortoiseEntity;
import com.jalvilix.martialarts.entity.boss.FloodDragonEntity;
import com.jalvilix.martialarts.entity.boss.JadeSerpentEntity;
import com.jalvilix.martialarts.entity.boss.StoneColossusEntity;
import com.jalvilix.martialarts.entity.boss.VermilionPhoenixEntity;
import com.jalvilix.martialarts.entity.boss.WhiteTigerEntity;
import com.jalvilix.martialarts.entity.wave4.BloodBatEntity;
import com.jalvilix.martialarts.entity.wave4.BoneSerpentEntity;
import com.jalvilix.martialarts.entity.wave4.CinderHoundEntity;
import com.jalvilix.martialarts.entity.wave4.GaleShrikeEntity;
import com.jalvilix.martialarts.entity.wave4.GoldenSpiritToadEntity;
import com.jalvilix.martialarts.entity.wave4.MistRamEntity;
import com.jalvilix.martialarts.entity.wave4.NineTailedFoxEntity;
import com.jalvilix.martialarts.entity.wave4.PixiuEntity;
import com.jalvilix.martialarts.entity.wave4.QilinEntity;
import com.jalvilix.martialarts.entity.wave4.SilkSylphEntity;
import com.jalvilix.martialarts.entity.wave4.StormRocEntity;
import com.jalvilix.martialarts.entity.wave4.TaotieSpawnEntity;
import com.jalvilix.martialarts.entity.wave4.ThunderMothEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    /**
     * The namespace given here prefixes every path below, so "master" becomes the ID
     * martialarts:master. Worlds store entities under these IDs, so changing the namespace or any
     * path string orphans entities that are already saved.
     */
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("martialarts");

    /**
     * Standard humanoid box, 0.6 blocks wide and 1.95 tall, with eyes at 1.62. clientTrackingRange
     * counts chunks, so 10 means clients within about 160 blocks get updates for this entity. The
     * same box is written out inline on most NPC types below, so a size change has to be repeated
     * on each one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MasterEntity>> MASTER =
            ENTITIES.registerEntityType("master", MasterEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * The three rogue and bandit types all build EvilMartialArtistEntity and differ only by the
     * Rank passed from the factory lambda. Code that needs the rank has to read it from the
     * instance; testing the class cannot tell them apart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EvilMartialArtistEntity>> ROGUE_DISCIPLE =
            ENTITIES.registerEntityType("rogue_disciple",
                    (t, w) -> new EvilMartialArtistEntity(t, w, EvilMartialArtistEntity.Rank.DISCIPLE),
                    MobCategory.MONSTER,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(8));

    /**
     * Same box and the same 8-chunk (about 128-block) tracking as rogue_disciple; only the Rank
     * argument changes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EvilMartialArtistEntity>> BANDIT_LEADER =
            ENTITIES.registerEntityType("bandit_leader",
                    (t, w) -> new EvilMartialArtistEntity(t, w, EvilMartialArtistEntity.Rank.LEADER),
                    MobCategory.MONSTER,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(8));

    /**
     * The highest rank tracks at 10 chunks instead of 8, so clients see it from about 160 blocks
     * rather than 128.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EvilMartialArtistEntity>> BANDIT_GRANDMASTER =
            ENTITIES.registerEntityType("bandit_grandmaster",
                    (t, w) -> new EvilMartialArtistEntity(t, w, EvilMartialArtistEntity.Rank.GRANDMASTER),
                    MobCategory.MONSTER,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * A separate class from bandit_grandmaster, in CREATURE rather than MONSTER, even though the
     * box and tracking range are the same.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrandmasterEntity>> GRANDMASTER =
            ENTITIES.registerEntityType("grandmaster", GrandmasterEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<ScholarEntity>> SCHOLAR =
            ENTITIES.registerEntityType("scholar", ScholarEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<MerchantEntity>> MERCHANT =
            ENTITIES.registerEntityType("merchant", MerchantEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * Placed in MONSTER, so natural spawns of it count against the monster spawn cap, while
     * demonic_merchant below sits in CREATURE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DemonicCultivatorEntity>> DEMONIC_CULTIVATOR =
            ENTITIES.registerEntityType("demonic_cultivator", DemonicCultivatorEntity::new, MobCategory.MONSTER,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * Shares the humanoid box and 10-chunk tracking, but counts toward the creature spawn cap
     * rather than the monster one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DemonicMerchantEntity>> DEMONIC_MERCHANT =
            ENTITIES.registerEntityType("demonic_merchant", DemonicMerchantEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * A smaller box, 0.4 wide and 1.2 tall, with eyes lowered to 1.0 so the eye point stays inside
     * the shorter hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChildEntity>> CHILD =
            ENTITIES.registerEntityType("child", ChildEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.4f, 1.2f).eyeHeight(1.0f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<CivilianEntity>> CIVILIAN =
            ENTITIES.registerEntityType("civilian", CivilianEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * The boolean is false here and true for guard_leader, so both types share GuardEntity and
     * differ only in that flag.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuardEntity>> GUARD =
            ENTITIES.registerEntityType("guard", (t, w) -> new GuardEntity(t, w, false),
                    MobCategory.CREATURE, b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    public static final DeferredHolder<EntityType<?>, EntityType<GuardEntity>> GUARD_LEADER =
            ENTITIES.registerEntityType("guard_leader", (t, w) -> new GuardEntity(t, w, true),
                    MobCategory.CREATURE, b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * Another CREATURE humanoid with the shared box; only its class and path set it apart from the
     * NPCs above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivatorProtectorEntity>> CULTIVATOR_PROTECTOR =
            ENTITIES.registerEntityType("cultivator_protector", CultivatorProtectorEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    // Hostile spirit beasts, tiers 1 to 3.
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritBeastEntity>> SPIRIT_BOAR =
            ENTITIES.registerEntityType("spirit_boar", (t, w) -> new SpiritBeastEntity(t, w, 1, true),
                    MobCategory.MONSTER, BeastSizeProfiles.SPIRIT_BOAR::apply);

    /**
     * The integer passed to SpiritBeastEntity is 1, 2 and 3 for spirit_boar, dire_wolf and
     * stone_beast, so one class covers all three tiers, and the trailing true is the same for
     * each. The builder comes from a BeastSizeProfiles method reference, so apply must take the
     * builder and return it, as the chained fireImmune calls below rely on.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritBeastEntity>> DIRE_WOLF =
            ENTITIES.registerEntityType("dire_wolf", (t, w) -> new SpiritBeastEntity(t, w, 2, true),
                    MobCategory.MONSTER, BeastSizeProfiles.DIRE_WOLF::apply);

    /**
     * Tier 3 differs from the other two only by the integer and by its own size profile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritBeastEntity>> STONE_BEAST =
            ENTITIES.registerEntityType("stone_beast", (t, w) -> new SpiritBeastEntity(t, w, 3, true),
                    MobCategory.MONSTER, BeastSizeProfiles.STONE_BEAST::apply);

    /**
     * The boss-package types take their builder settings from size profiles, except
     * bandit_warlord, which uses inline humanoid settings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JadeSerpentEntity>> JADE_SERPENT =
            ENTITIES.registerEntityType("jade_serpent", JadeSerpentEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.JADE_SERPENT::apply);

    /**
     * The humanoid boss has the widest tracking of the humanoid types, 12 chunks or about 192
     * blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BanditWarlordEntity>> BANDIT_WARLORD =
            ENTITIES.registerEntityType("bandit_warlord", BanditWarlordEntity::new, MobCategory.MONSTER,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(12));

    public static final DeferredHolder<EntityType<?>, EntityType<StoneColossusEntity>> STONE_COLOSSUS =
            ENTITIES.registerEntityType("stone_colossus", StoneColossusEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.STONE_COLOSSUS::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<AzureDragonEntity>> AZURE_DRAGON =
            ENTITIES.registerEntityType("azure_dragon", AzureDragonEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.AZURE_DRAGON::apply);

    /**
     * The profile's apply returns the builder, so fireImmune can be chained after it. Fire
     * immunity keeps fire and lava from harming the entity and keeps it from burning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VermilionPhoenixEntity>> VERMILION_PHOENIX =
            ENTITIES.registerEntityType("vermilion_phoenix", VermilionPhoenixEntity::new, MobCategory.MONSTER,
                    b -> BeastSizeProfiles.VERMILION_PHOENIX.apply(b).fireImmune());

    public static final DeferredHolder<EntityType<?>, EntityType<WhiteTigerEntity>> WHITE_TIGER =
            ENTITIES.registerEntityType("white_tiger", WhiteTigerEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.WHITE_TIGER::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<BlackTortoiseEntity>> BLACK_TORTOISE =
            ENTITIES.registerEntityType("black_tortoise", BlackTortoiseEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.BLACK_TORTOISE::apply);

    /**
     * CREATURE, so natural spawns of this type count toward the passive creature cap instead of
     * the monster cap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritCraneEntity>> SPIRIT_CRANE =
            ENTITIES.registerEntityType("spirit_crane", SpiritCraneEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.SPIRIT_CRANE::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<DemonApeEntity>> DEMON_APE =
            ENTITIES.registerEntityType("demon_ape", DemonApeEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.DEMON_APE::apply);

    /**
     * Like spirit_crane, a passive-category beast whose size comes wholly from its profile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<QiStagEntity>> QI_STAG =
            ENTITIES.registerEntityType("qi_stag", QiStagEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.QI_STAG::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<FloodDragonEntity>> FLOOD_DRAGON =
            ENTITIES.registerEntityType("flood_dragon", FloodDragonEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.FLOOD_DRAGON::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<KunEntity>> KUN =
            ENTITIES.registerEntityType("kun", KunEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.KUN::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<InkKrakenEntity>> INK_KRAKEN =
            ENTITIES.registerEntityType("ink_kraken", InkKrakenEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.INK_KRAKEN::apply);

    /**
     * WATER_AMBIENT places natural spawns of this type and of spirit_koi below in the water
     * ambient bucket. That bucket has its own cap and despawn handling, separate from the land
     * categories.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MoonJellyEntity>> MOON_JELLY =
            ENTITIES.registerEntityType("moon_jelly", MoonJellyEntity::new, MobCategory.WATER_AMBIENT,
                    BeastSizeProfiles.MOON_JELLY::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<SpiritKoiEntity>> SPIRIT_KOI =
            ENTITIES.registerEntityType("spirit_koi", SpiritKoiEntity::new, MobCategory.WATER_AMBIENT,
                    BeastSizeProfiles.SPIRIT_KOI::apply);

    /**
     * The wave4 beasts mix categories: mist_ram, nine_tailed_fox, qilin, pixiu, golden_toad and
     * silk_sylph are CREATURE, and the rest are MONSTER. The category decides which spawn cap each
     * one counts against.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MistRamEntity>> MIST_RAM =
            ENTITIES.registerEntityType("mist_ram", MistRamEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.MIST_RAM::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<StormRocEntity>> STORM_ROC =
            ENTITIES.registerEntityType("storm_roc", StormRocEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.STORM_ROC::apply);

    /**
     * Fire immune like vermilion_phoenix, added on top of the profile in the same way.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CinderHoundEntity>> CINDER_HOUND =
            ENTITIES.registerEntityType("cinder_hound", CinderHoundEntity::new, MobCategory.MONSTER,
                    b -> BeastSizeProfiles.CINDER_HOUND.apply(b).fireImmune());

    public static final DeferredHolder<EntityType<?>, EntityType<NineTailedFoxEntity>> NINE_TAILED_FOX =
            ENTITIES.registerEntityType("nine_tailed_fox", NineTailedFoxEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.NINE_TAILED_FOX::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<QilinEntity>> QILIN =
            ENTITIES.registerEntityType("qilin", QilinEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.QILIN::apply);

    /**
     * A passive beast; any change to its size belongs in the PIXIU profile, not here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PixiuEntity>> PIXIU =
            ENTITIES.registerEntityType("pixiu", PixiuEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.PIXIU::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<GoldenSpiritToadEntity>> GOLDEN_TOAD =
            ENTITIES.registerEntityType("golden_toad", GoldenSpiritToadEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.GOLDEN_TOAD::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<TaotieSpawnEntity>> TAOTIE_SPAWN =
            ENTITIES.registerEntityType("taotie_spawn", TaotieSpawnEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.TAOTIE_SPAWN::apply);

    /**
     * MONSTER, like the other hostile wave4 beasts, with settings taken only from its profile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BoneSerpentEntity>> BONE_SERPENT =
            ENTITIES.registerEntityType("bone_serpent", BoneSerpentEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.BONE_SERPENT::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<SilkSylphEntity>> SILK_SYLPH =
            ENTITIES.registerEntityType("silk_sylph", SilkSylphEntity::new, MobCategory.CREATURE,
                    BeastSizeProfiles.SILK_SYLPH::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<GaleShrikeEntity>> GALE_SHRIKE =
            ENTITIES.registerEntityType("gale_shrike", GaleShrikeEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.GALE_SHRIKE::apply);

    public static final DeferredHolder<EntityType<?>, EntityType<ThunderMothEntity>> THUNDER_MOTH =
            ENTITIES.registerEntityType("thunder_moth", ThunderMothEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.THUNDER_MOTH::apply);

    /**
     * The last profile-driven beast; the entries after it set their builder options inline.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodBatEntity>> BLOOD_BAT =
            ENTITIES.registerEntityType("blood_bat", BloodBatEntity::new, MobCategory.MONSTER,
                    BeastSizeProfiles.BLOOD_BAT::apply);

    // ---- Immortal cultivation (NPCs / techniques / vessels) ----
    public static final DeferredHolder<EntityType<?>, EntityType<ImmortalMasterEntity>> IMMORTAL_MASTER =
            ENTITIES.registerEntityType("immortal_master", ImmortalMasterEntity::new, MobCategory.CREATURE,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * A zero-by-zero box with no eye height set. noSummon keeps the type out of the /summon
     * command, and MISC keeps it out of the mob spawn caps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MeditationSeatEntity>> MEDITATION_SEAT =
            ENTITIES.registerEntityType("meditation_seat", MeditationSeatEntity::new, MobCategory.MISC,
                    b -> b.sized(0.0f, 0.0f).noSummon().clientTrackingRange(10));

    /**
     * noSave means it is never written with its chunk, so it disappears on unload or restart.
     * updateInterval(1) sends its position every tick, and 12 chunks gives clients about 192
     * blocks of view. noSummon and fireImmune match the other technique entities.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TechniqueEffectEntity>> TECHNIQUE_EFFECT =
            ENTITIES.registerEntityType("technique_effect", TechniqueEffectEntity::new, MobCategory.MISC,
                    b -> b.sized(0.25f, 0.25f).noSave().noSummon().fireImmune().clientTrackingRange(12).updateInterval(1));

    /**
     * A full-block box with 4-chunk (about 64-block) tracking and position updates every 10 ticks,
     * the same values vanilla uses for its large fireball. noLootTable means no loot table ID is
     * assigned to the type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TechniqueFireballEntity>> TECHNIQUE_FIREBALL =
            ENTITIES.registerEntityType("technique_fireball", TechniqueFireballEntity::new, MobCategory.MISC,
                    b -> b.sized(1.0f, 1.0f).noLootTable().clientTrackingRange(4).updateInterval(10));

    /**
     * The box is 0.3125, or 5/16 of a block per side. Tracking and update rates match the
     * fireball.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TechniqueShadowBoltEntity>> TECHNIQUE_SHADOW_BOLT =
            ENTITIES.registerEntityType("technique_shadow_bolt", TechniqueShadowBoltEntity::new, MobCategory.MISC,
                    b -> b.sized(0.3125f, 0.3125f).noLootTable().clientTrackingRange(4).updateInterval(10));

    /**
     * A wide, flat box, 1.4 by 0.3, with the longest tracking in this register, 16 chunks or about
     * 256 blocks. Its position is also sent every tick, so clients see its current location with
     * no interval gap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritVesselEntity>> SPIRIT_VESSEL =
            ENTITIES.registerEntityType("spirit_vessel", SpiritVesselEntity::new, MobCategory.MISC,
                    b -> b.sized(1.4f, 0.3f).noLootTable().noSummon().fireImmune().clientTrackingRange(16).updateInterval(1));

    /**
     * The same humanoid box and eye height as the NPCs. It is MISC with noSummon and noLootTable,
     * and its position is synced every tick like the technique and vessel entities.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationPuppetEntity>> CULTIVATION_PUPPET =
            ENTITIES.registerEntityType("cultivation_puppet", CultivationPuppetEntity::new, MobCategory.MISC,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).noLootTable().noSummon().clientTrackingRange(10).updateInterval(1));
}
