/*
 * Holds one player's spirit-planting progress: mastery XP, the families discovered so far and a
 * small token bucket that limits how often harvesting pays. It is read through a player data
 * attachment and persisted with MAP_CODEC. The codec's decode step repairs out-of-range values and
 * unknown saved ids. recordHarvest and recordRooting are the methods that add XP in play, and
 * mastery() turns XP into a 0-100 score.
 */
package com.jalvilix.martialarts.forestry;

import com.jalvilix.martialarts.core.ModAttachments;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

public final class SpiritualPlanterData {
    /**
     * Bounds the stored XP, though mastery() already reaches 100 at 2,500 XP.
     */
    public static final int XP_CAP = 250_000;
    /**
     * Harvest XP draws on a bucket of up to 4 tokens, and one token comes back every 200 game
     * ticks.
     */
    public static final int PRACTICE_BURST = 4;
    public static final long PRACTICE_REFILL_TICKS = 200L;
    public static final int DISCOVERY_XP = 24;
    public static final int HARVEST_XP = 10;
    public static final int ROOTING_XP = 20;

    /**
     * Missing fields fall back to zero XP, no families, a full bucket and an unset refill time, so
     * partial saves still load.
     */
    public static final MapCodec<SpiritualPlanterData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.INT.optionalFieldOf("mastery_xp", 0).forGetter(data -> data.masteryXp),
                    Codec.STRING.listOf().optionalFieldOf("learned_families", List.of())
                            .forGetter(data -> data.learnedFamilies),
                    Codec.INT.optionalFieldOf("practice_tokens", PRACTICE_BURST)
                            .forGetter(data -> data.practiceTokens),
                    Codec.LONG.optionalFieldOf("practice_refill_at", 0L)
                            .forGetter(data -> data.practiceRefillAt)
            ).apply(instance, SpiritualPlanterData::decode)
    );

    private int masteryXp;
    private List<String> learnedFamilies = new ArrayList<>();
    private int practiceTokens = PRACTICE_BURST;
    private long practiceRefillAt;

    private static SpiritualPlanterData decode(int masteryXp,
                                               List<String> learnedFamilies,
                                               int practiceTokens,
                                               long practiceRefillAt) {
        SpiritualPlanterData data = new SpiritualPlanterData();
        data.masteryXp = clamp(masteryXp, 0, XP_CAP);
        // LinkedHashSet drops duplicates and keeps the saved order. Unknown ids are skipped, and
        // the loop stops once every family is present.
        Set<String> safe = new LinkedHashSet<>();
        if (learnedFamilies != null) {
            for (String id : learnedFamilies) {
                SpiritTreeFamily family = SpiritTreeFamily.fromId(id);
                if (family != null) {
                    safe.add(family.id());
                }
                if (safe.size() >= SpiritTreeFamily.values().length) {
                    break;
                }
            }
        }
        data.learnedFamilies = new ArrayList<>(safe);
        data.practiceTokens = clamp(practiceTokens, 0, PRACTICE_BURST);
        // A negative time becomes 0, which refill treats as unset.
        data.practiceRefillAt = Math.max(0L, practiceRefillAt);
        return data;
    }

    public static SpiritualPlanterData get(Player player) {
        return player.getData(ModAttachments.SPIRITUAL_PLANTER);
    }

    // Mastery grows with the square root of accumulated XP, capped at 100.
    public int mastery() {
        // For example, 1 XP gives floor(sqrt(4)) = 2, 625 XP gives sqrt(2500) = 50, and 2,500 XP
        // or more gives 100.
        return Math.min(100, (int) Math.floor(Math.sqrt(Math.max(0, masteryXp) * 4.0D)));
    }

    public int masteryXp() {
        return masteryXp;
    }

    public List<String> learnedFamilies() {
        // Returns an unmodifiable copy, so callers can't change the internal list.
        return List.copyOf(learnedFamilies);
    }

    public boolean knows(SpiritTreeFamily family) {
        return family != null && learnedFamilies.contains(family.id());
    }

    /**
     * gameTime drives the token refill, and a negative value counts as 0. A null family gives
     * nothing and leaves the tokens untouched.
     */
    public int recordHarvest(SpiritTreeFamily family, long gameTime) {
        if (family == null) {
            return 0;
        }
        int granted = 0;
        // The first harvest of a family adds 24 XP. With a token still left, that makes 24 + 10 =
        // 34. The size check keeps the list no longer than the number of families.
        if (!learnedFamilies.contains(family.id())
                && learnedFamilies.size() < SpiritTreeFamily.values().length) {
            learnedFamilies.add(family.id());
            granted += DISCOVERY_XP;
        }
        refill(Math.max(0L, gameTime));
        // With the bucket empty, only a discovery bonus can still pay.
        if (practiceTokens > 0) {
            practiceTokens--;
            granted += HARVEST_XP;
        }
        // The return value is the sum before clamping, so near XP_CAP it can be larger than what
        // was actually added.
        masteryXp = clamp(masteryXp + granted, 0, XP_CAP);
        return granted;
    }

    /**
     * Creative rooting gives nothing. Otherwise this returns the XP actually added: 20, or less
     * once the cap is reached.
     */
    public int recordRooting(boolean creative) {
        if (creative) {
            return 0;
        }
        int before = masteryXp;
        masteryXp = clamp(masteryXp + ROOTING_XP, 0, XP_CAP);
        return masteryXp - before;
    }

    /**
     * Sets XP to the smallest value whose mastery() equals the given level, ceil(m²/4). For m =
     * 25: (625 + 3) / 4 = 157, and floor(sqrt(628)) = 25. It also learns every family whose
     * threshold is at or below m.
     */
    public void setMasteryForTesting(int mastery) {
        int safeMastery = clamp(mastery, 0, 100);
        masteryXp = clamp((safeMastery * safeMastery + 3) / 4, 0, XP_CAP);
        for (SpiritTreeFamily family : SpiritTreeFamily.values()) {
            if (safeMastery >= family.requiredMastery() && !learnedFamilies.contains(family.id())) {
                learnedFamilies.add(family.id());
            }
        }
        // Refills the bucket and clears the timer, so the next harvest restarts refill timing.
        practiceTokens = PRACTICE_BURST;
        practiceRefillAt = 0L;
    }

    private void refill(long now) {
        // An unset anchor (0), or a clock earlier than the anchor, restarts timing at now without
        // adding tokens.
        if (practiceRefillAt <= 0L || now < practiceRefillAt) {
            practiceRefillAt = now;
            return;
        }
        long elapsed = now - practiceRefillAt;
        // For example, with anchor 1000 and now 1450, 450 ticks have passed, giving 2 refills.
        // Tokens rise by 2, up to the limit of 4, and the anchor moves to 1400.
        long refills = elapsed / PRACTICE_REFILL_TICKS;
        if (refills <= 0L) {
            return;
        }
        // Refills are capped at Integer.MAX_VALUE and the sum at PRACTICE_BURST before the int
        // cast, so a long idle gap cannot overflow.
        practiceTokens = (int) Math.min(PRACTICE_BURST, practiceTokens
                + Math.min(Integer.MAX_VALUE, refills));
        // Only whole intervals move the anchor, so leftover ticks count toward the next token.
        practiceRefillAt += refills * PRACTICE_REFILL_TICKS;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
