/*
 * Maps each wild beast class to a fixed Profile of medium, temperament and social role. Thirty
 * rows are declared as constants and gathered in ALL. findProfile resolves a mob through an
 * instanceof chain and returns null for unknown mobs, while profile throws for them instead. Three
 * rows share one class and are chosen by its tier; every other row has its own class.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.entity.boss.AzureDragonEntity;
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

import java.util.List;

import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Canonical ecology rows for every player-facing wild beast.
 */
public final class SpiritBeastBehaviorMatrix {
    /**
     * Six rows are AIR (azure dragon, vermilion phoenix, storm roc, gale shrike, thunder moth,
     * blood bat), five are WATER, and the other nineteen are LAND.
     */
    public enum Medium { LAND, AIR, WATER }
    /**
     * Five rows are DEFENSIVE and six are PEACEFUL; the other nineteen are AGGRESSIVE.
     */
    public enum Temperament { AGGRESSIVE, DEFENSIVE, PEACEFUL }
    /**
     * PACK has three rows, HERD two, FLOCK four, SCHOOL one and DRIFT three; the other seventeen
     * are SOLITARY.
     */
    public enum SocialRole { SOLITARY, PACK, HERD, FLOCK, SCHOOL, DRIFT }

    /**
     * Record equality covers all four fields. The id strings are unique across the thirty rows and
     * are usually the constant name in lower case; GOLDEN_TOAD serves GoldenSpiritToadEntity.
     */
    public record Profile(
            String id,
            Medium medium,
            Temperament temperament,
            SocialRole socialRole
    ) {}

    /**
     * SPIRIT_BOAR, DIRE_WOLF and STONE_BEAST all come from SpiritBeastEntity, picked by its tier
     * in findProfile.
     */
    public static final Profile SPIRIT_BOAR =
            new Profile("spirit_boar", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.PACK);
    public static final Profile DIRE_WOLF =
            new Profile("dire_wolf", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.PACK);
    public static final Profile STONE_BEAST =
            new Profile("stone_beast", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    /**
     * This row and the next five, plus FLOOD_DRAGON, are matched by classes from the boss package.
     */
    public static final Profile JADE_SERPENT =
            new Profile("jade_serpent", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile STONE_COLOSSUS =
            new Profile("stone_colossus", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile AZURE_DRAGON =
            new Profile("azure_dragon", Medium.AIR, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile VERMILION_PHOENIX =
            new Profile("vermilion_phoenix", Medium.AIR, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile WHITE_TIGER =
            new Profile("white_tiger", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile BLACK_TORTOISE =
            new Profile("black_tortoise", Medium.LAND, Temperament.DEFENSIVE, SocialRole.SOLITARY);
    public static final Profile SPIRIT_CRANE =
            new Profile("spirit_crane", Medium.LAND, Temperament.DEFENSIVE, SocialRole.FLOCK);
    public static final Profile DEMON_APE =
            new Profile("demon_ape", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile QI_STAG =
            new Profile("qi_stag", Medium.LAND, Temperament.DEFENSIVE, SocialRole.HERD);
    public static final Profile FLOOD_DRAGON =
            new Profile("flood_dragon", Medium.WATER, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile KUN =
            new Profile("kun", Medium.WATER, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile INK_KRAKEN =
            new Profile("ink_kraken", Medium.WATER, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile MOON_JELLY =
            new Profile("moon_jelly", Medium.WATER, Temperament.PEACEFUL, SocialRole.DRIFT);
    public static final Profile SPIRIT_KOI =
            new Profile("spirit_koi", Medium.WATER, Temperament.PEACEFUL, SocialRole.SCHOOL);
    /**
     * Every row from here to the end is matched by a class from the wave4 package.
     */
    public static final Profile MIST_RAM =
            new Profile("mist_ram", Medium.LAND, Temperament.PEACEFUL, SocialRole.HERD);
    public static final Profile STORM_ROC =
            new Profile("storm_roc", Medium.AIR, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile CINDER_HOUND =
            new Profile("cinder_hound", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.PACK);
    public static final Profile NINE_TAILED_FOX =
            new Profile("nine_tailed_fox", Medium.LAND, Temperament.DEFENSIVE, SocialRole.SOLITARY);
    public static final Profile QILIN =
            new Profile("qilin", Medium.LAND, Temperament.PEACEFUL, SocialRole.SOLITARY);
    public static final Profile PIXIU =
            new Profile("pixiu", Medium.LAND, Temperament.DEFENSIVE, SocialRole.SOLITARY);
    public static final Profile GOLDEN_TOAD =
            new Profile("golden_toad", Medium.LAND, Temperament.PEACEFUL, SocialRole.DRIFT);
    public static final Profile TAOTIE_SPAWN =
            new Profile("taotie_spawn", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile BONE_SERPENT =
            new Profile("bone_serpent", Medium.LAND, Temperament.AGGRESSIVE, SocialRole.SOLITARY);
    public static final Profile SILK_SYLPH =
            new Profile("silk_sylph", Medium.LAND, Temperament.PEACEFUL, SocialRole.DRIFT);
    public static final Profile GALE_SHRIKE =
            new Profile("gale_shrike", Medium.AIR, Temperament.AGGRESSIVE, SocialRole.FLOCK);
    public static final Profile THUNDER_MOTH =
            new Profile("thunder_moth", Medium.AIR, Temperament.AGGRESSIVE, SocialRole.FLOCK);
    public static final Profile BLOOD_BAT =
            new Profile("blood_bat", Medium.AIR, Temperament.AGGRESSIVE, SocialRole.FLOCK);

    /**
     * Immutable and in declaration order. A new row must be added here and also given a branch in
     * findProfile, because nothing links the two.
     */
    public static final List<Profile> ALL = List.of(
            SPIRIT_BOAR, DIRE_WOLF, STONE_BEAST, JADE_SERPENT, STONE_COLOSSUS,
            AZURE_DRAGON, VERMILION_PHOENIX, WHITE_TIGER, BLACK_TORTOISE, SPIRIT_CRANE,
            DEMON_APE, QI_STAG, FLOOD_DRAGON, KUN, INK_KRAKEN, MOON_JELLY, SPIRIT_KOI,
            MIST_RAM, STORM_ROC, CINDER_HOUND, NINE_TAILED_FOX, QILIN, PIXIU,
            GOLDEN_TOAD, TAOTIE_SPAWN, BONE_SERPENT, SILK_SYLPH, GALE_SHRIKE,
            THUNDER_MOTH, BLOOD_BAT
    );

    private SpiritBeastBehaviorMatrix() {}

    /**
     * For callers that require a row. An unknown mob, such as any vanilla animal, throws an
     * IllegalArgumentException naming its class.
     */
    public static Profile profile(Mob beast) {
        Profile profile = findProfile(beast);
        if (profile != null) {
            return profile;
        }
        throw new IllegalArgumentException("Unknown spirit beast: " + beast.getClass().getName());
    }

    /**
     * The first matching instanceof wins, so the order matters if one listed class ever extends
     * another. Any mob not listed returns null.
     */
    public static @Nullable Profile findProfile(Mob beast) {
        if (beast instanceof SpiritBeastEntity tiered) {
            // Tier 1 gives SPIRIT_BOAR and tier 2 gives DIRE_WOLF; any other value, including 0,
            // negative tiers or tier 5, falls to STONE_BEAST.
            return switch (tiered.getTier()) {
                case 1 -> SPIRIT_BOAR;
                case 2 -> DIRE_WOLF;
                default -> STONE_BEAST;
            };
        }
        if (beast instanceof JadeSerpentEntity) return JADE_SERPENT;
        if (beast instanceof StoneColossusEntity) return STONE_COLOSSUS;
        if (beast instanceof AzureDragonEntity) return AZURE_DRAGON;
        if (beast instanceof VermilionPhoenixEntity) return VERMILION_PHOENIX;
        if (beast instanceof WhiteTigerEntity) return WHITE_TIGER;
        if (beast instanceof BlackTortoiseEntity) return BLACK_TORTOISE;
        if (beast instanceof SpiritCraneEntity) return SPIRIT_CRANE;
        if (beast instanceof DemonApeEntity) return DEMON_APE;
        if (beast instanceof QiStagEntity) return QI_STAG;
        if (beast instanceof FloodDragonEntity) return FLOOD_DRAGON;
        if (beast instanceof KunEntity) return KUN;
        if (beast instanceof InkKrakenEntity) return INK_KRAKEN;
        if (beast instanceof MoonJellyEntity) return MOON_JELLY;
        if (beast instanceof SpiritKoiEntity) return SPIRIT_KOI;
        if (beast instanceof MistRamEntity) return MIST_RAM;
        if (beast instanceof StormRocEntity) return STORM_ROC;
        if (beast instanceof CinderHoundEntity) return CINDER_HOUND;
        if (beast instanceof NineTailedFoxEntity) return NINE_TAILED_FOX;
        if (beast instanceof QilinEntity) return QILIN;
        if (beast instanceof PixiuEntity) return PIXIU;
        if (beast instanceof GoldenSpiritToadEntity) return GOLDEN_TOAD;
        if (beast instanceof TaotieSpawnEntity) return TAOTIE_SPAWN;
        if (beast instanceof BoneSerpentEntity) return BONE_SERPENT;
        if (beast instanceof SilkSylphEntity) return SILK_SYLPH;
        if (beast instanceof GaleShrikeEntity) return GALE_SHRIKE;
        if (beast instanceof ThunderMothEntity) return THUNDER_MOTH;
        if (beast instanceof BloodBatEntity) return BLOOD_BAT;
        return null;
    }
}
