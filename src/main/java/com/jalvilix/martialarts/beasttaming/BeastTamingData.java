/*
 * Holds one player's beast taming progression as an attachment: mastery XP, learned species ids
 * and rate-limited practice tokens. The codec reads every field as optional and hands the values
 * to decode, which clamps XP and tokens and filters, lowercases, deduplicates and caps the species
 * list. XP grows through recordFirstBond, once per new species, and recordPractice, which spends
 * tokens. Tokens regain one per 200 ticks up to a burst of four, measured from the stored refill
 * mark. Mastery is derived from XP on read and is not stored.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.core.ModAttachments;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

/**
 * Per-player beast taming progression: capped mastery XP, a bounded set of learned species and
 * practice tokens that refill with server time.
 */
public final class BeastTamingData {
	public static final int XP_CAP = 250_000;
	public static final int MAX_LEARNED_SPECIES = 32;
	public static final int PRACTICE_BURST = 4;
	public static final long PRACTICE_REFILL_TICKS = 200L;
	private static final int MAX_SPECIES_ID_LENGTH = 160;

	/**
	 * Missing fields fall back to zero XP, no species, a full burst of tokens and an unset refill
	 * mark.
	 */
	public static final MapCodec<BeastTamingData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
			instance.group(
					Codec.INT.optionalFieldOf("mastery_xp", 0).forGetter(data -> data.masteryXp),
					Codec.STRING.listOf().optionalFieldOf("learned_species", List.of())
							.forGetter(data -> data.learnedSpecies),
					Codec.INT.optionalFieldOf("practice_tokens", PRACTICE_BURST)
							.forGetter(data -> data.practiceTokens),
					Codec.LONG.optionalFieldOf("practice_refill_at", 0L)
							.forGetter(data -> data.practiceRefillAt)
			).apply(instance, BeastTamingData::decode));

	private int masteryXp;
	private List<String> learnedSpecies = new ArrayList<>();
	private int practiceTokens = PRACTICE_BURST;
	private long practiceRefillAt;

	/**
	 * Runs on every load, so stored values outside the ranges the mutators keep are clamped rather
	 * than rejected.
	 */
	private static BeastTamingData decode(int masteryXp, List<String> learnedSpecies,
			int practiceTokens, long practiceRefillAt) {
		BeastTamingData data = new BeastTamingData();
		data.masteryXp = clampXp(masteryXp);
		Set<String> safe = new LinkedHashSet<>();
		if (learnedSpecies != null) {
			for (String raw : learnedSpecies) {
				String id = safeSpeciesId(raw);
				if (id.isEmpty()) continue;
				safe.add(id);
				// Keeps the first MAX_LEARNED_SPECIES distinct valid ids in list order and drops
				// the rest.
				if (safe.size() >= MAX_LEARNED_SPECIES) break;
			}
		}
		data.learnedSpecies = new ArrayList<>(safe);
		data.practiceTokens = clamp(practiceTokens, 0, PRACTICE_BURST);
		data.practiceRefillAt = Math.max(0L, practiceRefillAt);
		return data;
	}

	public static BeastTamingData get(Player player) {
		return player.getData(ModAttachments.BEAST_TAMING);
	}

	public int mastery() {
		// Mastery is floor(sqrt(4 * XP)) capped at 100: 625 XP gives sqrt(2500) = 50, and 2500 XP
		// already reaches 100.
		return Math.min(100, (int) Math.floor(Math.sqrt(Math.max(0, masteryXp) * 4.0D)));
	}

	public int masteryXp() {
		return masteryXp;
	}

	public List<String> learnedSpecies() {
		// Returns an unmodifiable copy so callers cannot change the list that recordFirstBond
		// guards.
		return List.copyOf(learnedSpecies);
	}

	public int recordFirstBond(String speciesId, int bondWeight) {
		String safe = safeSpeciesId(speciesId);
		// A species grants XP only once, and nothing is granted after the cap is hit, even for a
		// new species.
		if (safe.isEmpty() || learnedSpecies.contains(safe) || learnedSpecies.size() >= MAX_LEARNED_SPECIES) {
			return 0;
		}
		learnedSpecies.add(safe);
		// The weight is clamped to 1..4, so a grant ranges from 36 to 72; weight 3 gives 24 + 36 =
		// 60.
		int granted = 24 + clamp(bondWeight, 1, 4) * 12;
		masteryXp = clampXp(masteryXp + granted);
		return granted;
	}

	public int recordPractice(long gameTime, int requested) {
		// Refilling first means tokens earned since the last call are available to this request.
		refill(Math.max(0L, gameTime));
		// Negative requests grant nothing, and a request larger than the stock is cut to the
		// tokens on hand.
		int granted = Math.min(Math.max(0, requested), practiceTokens);
		if (granted <= 0) return 0;
		practiceTokens -= granted;
		masteryXp = clampXp(masteryXp + granted);
		return granted;
	}

	private void refill(long now) {
		// An unset or future refill mark restarts the clock from now
		if (practiceRefillAt <= 0L || now < practiceRefillAt) {
			practiceRefillAt = now;
			return;
		}
		long elapsed = now - practiceRefillAt;
		long refills = elapsed / PRACTICE_REFILL_TICKS;
		if (refills <= 0L) return;
		// Example: mark 1000, now 1450, 2 tokens gives 450 elapsed and 2 refills, so 4 tokens (the
		// cap) and a new mark of 1400, which keeps the 50 leftover ticks.
		practiceTokens = (int) Math.min(PRACTICE_BURST, practiceTokens + Math.min(Integer.MAX_VALUE, refills));
		practiceRefillAt += refills * PRACTICE_REFILL_TICKS;
	}

	private static String safeSpeciesId(String raw) {
		if (raw == null) return "";
		String value = raw.strip().toLowerCase(Locale.ROOT);
		// Requires a colon after at least one character, so ids with no namespace part are
		// rejected.
		if (value.isEmpty() || value.length() > MAX_SPECIES_ID_LENGTH || value.indexOf(':') <= 0) return "";
		return value;
	}

	private static int clampXp(int value) {
		return clamp(value, 0, XP_CAP);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
