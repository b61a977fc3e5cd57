/*
 * Fixed stat tiers for market NPCs, each pairing a realm and cultivation stage id with base
 * health, damage, armor and toughness. The roll methods map a 0–99 sample onto weighted tiers,
 * with separate tables for residents, guards, captains and wardens. byName reads a tier back from
 * text, and rankName turns a tier's realm and stage into a displayed rank.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.MartialData;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

public enum MarketCultivationProfile {
    /**
     * NONE, at realm 0, is returned by byName for blank or unknown input; none of the roll tables
     * produce it.
     */
    NONE(0, MartialData.CultivationStage.EARLY.id(), 20.0D, 2.0D, 0.0D, 0.0D),
    EARLY_QI(1, MartialData.CultivationStage.EARLY.id(), 40.0D, 8.0D, 4.0D, 0.0D),
    MID_QI(1, MartialData.CultivationStage.MIDDLE.id(), 55.0D, 11.0D, 5.0D, 0.0D),
    LATE_QI(1, MartialData.CultivationStage.LATE.id(), 80.0D, 16.0D, 7.0D, 0.0D),
    PEAK_QI(1, MartialData.CultivationStage.PEAK.id(), 120.0D, 22.0D, 9.0D, 1.0D),
    FOUNDATION_EARLY(2, MartialData.CultivationStage.EARLY.id(), 260.0D, 42.0D, 14.0D, 3.0D),
    FOUNDATION_LATE(2, MartialData.CultivationStage.LATE.id(), 420.0D, 70.0D, 18.0D, 5.0D),
    CORE_EARLY(3, MartialData.CultivationStage.EARLY.id(), 850.0D, 150.0D, 24.0D, 8.0D);

    private final int realm;
    private final int stage;
    private final double health;
    private final double damage;
    private final double armor;
    private final double toughness;

    MarketCultivationProfile(int realm, int stage, double health, double damage, double armor, double toughness) {
        this.realm = realm;
        this.stage = stage;
        this.health = health;
        this.damage = damage;
        this.armor = armor;
        this.toughness = toughness;
    }

    public int realm() {
        return this.realm;
    }

    public int stage() {
        return this.stage;
    }

    public double health() {
        return this.health;
    }

    public double damage() {
        return this.damage;
    }

    public double armor() {
        return this.armor;
    }

    public double toughness() {
        return this.toughness;
    }

    public Component rankName() {
        return MartialData.fullRealmName(this.realm, this.stage);
    }

    public static MarketCultivationProfile byName(String raw) {
        // Null or blank text falls back to NONE, as does any name that is not a constant.
        if (raw == null || raw.isBlank()) {
            return NONE;
        }
        try {
            // Upper-casing with Locale.ROOT makes lookup case-insensitive without locale-specific
            // letter mappings.
            return MarketCultivationProfile.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }

    public static MarketCultivationProfile rollResident(RandomSource random) {
        return residentRoll(random.nextInt(100));
    }

    public static MarketCultivationProfile residentRoll(int sample) {
        // floorMod folds any int, including negatives, into 0–99, so -5 becomes 95 and yields
        // PEAK_QI. The odds are 45% EARLY_QI, 27% MID_QI, 16% LATE_QI, 8% PEAK_QI and 4%
        // FOUNDATION_EARLY.
        int roll = Math.floorMod(sample, 100);
        if (roll < 45) {
            return EARLY_QI;
        }
        if (roll < 72) {
            return MID_QI;
        }
        if (roll < 88) {
            return LATE_QI;
        }
        if (roll < 96) {
            return PEAK_QI;
        }
        return FOUNDATION_EARLY;
    }

    public static MarketCultivationProfile rollGuard(RandomSource random) {
        // The odds are 52% LATE_QI, 34% PEAK_QI and 14% FOUNDATION_EARLY.
        int roll = random.nextInt(100);
        if (roll < 52) {
            return LATE_QI;
        }
        if (roll < 86) {
            return PEAK_QI;
        }
        return FOUNDATION_EARLY;
    }

    public static MarketCultivationProfile rollCaptain(RandomSource random) {
        int roll = random.nextInt(100);
        // There is a 20% chance of CORE_EARLY; otherwise the result is FOUNDATION_LATE.
        return roll < 20 ? CORE_EARLY : FOUNDATION_LATE;
    }

    public static MarketCultivationProfile rollWarden(RandomSource random) {
        // Same two tiers as captains, but with a 25% chance of CORE_EARLY.
        return random.nextInt(100) < 25 ? CORE_EARLY : FOUNDATION_LATE;
    }
}
