/*
 * Holds a beast's bond data: owner, a pending taming candidate with its trust, command mode,
 * loyalty, life stage, lineage, timers and a guard position. The compact constructor normalizes
 * every field, so states built by either codec or by any transition method obey the same rules.
 * MAP_CODEC persists the state with per-field defaults, and STREAM_CODEC writes the fields in a
 * fixed order that its decode reads back. Each transition method returns a new instance and never
 * mutates the current one.
 */
package com.jalvilix.martialarts.beasttaming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Immutable, host-owned bond contract.
 *
 * <p>An entity may remember at most one unaccepted taming candidate and at most one owner. Only a real
 * bond and a non-expired candidate satisfy their respective predicates.</p>
 */
public record BeastBondState(
        String bondId,
        String ownerId,
        String candidateId,
        String mode,
        int trust,
        int loyalty,
        String lifeStage,
        int generation,
        String parentA,
        String parentB,
        long bornAt,
        long nextOfferAt,
        long trustExpiresAt,
        long nextCareAt,
        String guardDimension,
        long guardPos) {

    /**
     * The constructor clamps trust into 0..MAX_TRUST and loyalty into 0..MAX_LOYALTY.
     */
    public static final int MAX_TRUST = 32;
    public static final int MAX_LOYALTY = 100;
    /**
     * A canonical UUID string is exactly 36 characters, so this also serves as the read and write
     * limit for every id string in STREAM_CODEC.
     */
    private static final int MAX_UUID_LENGTH = 36;
    /**
     * Dimension names longer than this, after stripping, are replaced with an empty string rather
     * than truncated.
     */
    private static final int MAX_DIMENSION_LENGTH = 192;

    public enum Mode {
        FOLLOW,
        STAY,
        GUARD,
        /** Follows the owner but never fights. */
        PASSIVE;

        /**
         * Matching ignores case, and null or unknown text falls back to FOLLOW, so a corrupt
         * stored mode never throws.
         */
        public static Mode decode(String raw) {
            if (raw == null) return FOLLOW;
            try {
                return valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException malformed) {
                return FOLLOW;
            }
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Cycles through all four modes in declaration order and wraps from PASSIVE back to
         * FOLLOW.
         */
        public Mode next() { return switch (this) {
            case FOLLOW -> STAY;
            case STAY -> GUARD;
            case GUARD -> PASSIVE;
            case PASSIVE -> FOLLOW;
        }; }
        /**
         * STAY neither follows nor fights, while GUARD fights without following.
         */
        public boolean followsOwner() { return this == FOLLOW || this == PASSIVE; }
        public boolean permitsCombat() { return this == FOLLOW || this == GUARD; }
    }

    public enum LifeStage {
        ADULT,
        JUVENILE;

        /**
         * Matching ignores case, and null or unknown text decodes to ADULT.
         */
        public static LifeStage decode(String raw) {
            if (raw == null) return ADULT;
            try {
                return valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException malformed) {
                return ADULT;
            }
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Built through the normalizing constructor like any other state, with all ids empty, FOLLOW
     * mode, an adult stage and all counters and times at zero.
     */
    public static final BeastBondState UNBOUND = new BeastBondState(
            "", "", "", Mode.FOLLOW.id(), 0, 0, LifeStage.ADULT.id(), 0, "", "", 0L, 0L, 0L, 0L, "", 0L);

    /**
     * Every field is optional with a default equal to its UNBOUND value, so missing keys decode as
     * unbound, and decoded values still pass through the constructor's clamping.
     */
    public static final MapCodec<BeastBondState> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("bond_id", "").forGetter(BeastBondState::bondId),
            Codec.STRING.optionalFieldOf("owner_id", "").forGetter(BeastBondState::ownerId),
            Codec.STRING.optionalFieldOf("candidate_id", "").forGetter(BeastBondState::candidateId),
            Codec.STRING.optionalFieldOf("mode", Mode.FOLLOW.id()).forGetter(BeastBondState::mode),
            Codec.INT.optionalFieldOf("trust", 0).forGetter(BeastBondState::trust),
            Codec.INT.optionalFieldOf("loyalty", 0).forGetter(BeastBondState::loyalty),
            Codec.STRING.optionalFieldOf("life_stage", LifeStage.ADULT.id()).forGetter(BeastBondState::lifeStage),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(BeastBondState::generation),
            Codec.STRING.optionalFieldOf("parent_a", "").forGetter(BeastBondState::parentA),
            Codec.STRING.optionalFieldOf("parent_b", "").forGetter(BeastBondState::parentB),
            Codec.LONG.optionalFieldOf("born_at", 0L).forGetter(BeastBondState::bornAt),
            Codec.LONG.optionalFieldOf("next_offer_at", 0L).forGetter(BeastBondState::nextOfferAt),
            Codec.LONG.optionalFieldOf("trust_expires_at", 0L).forGetter(BeastBondState::trustExpiresAt),
            Codec.LONG.optionalFieldOf("next_care_at", 0L).forGetter(BeastBondState::nextCareAt),
            Codec.STRING.optionalFieldOf("guard_dimension", "").forGetter(BeastBondState::guardDimension),
            Codec.LONG.optionalFieldOf("guard_pos", 0L).forGetter(BeastBondState::guardPos)
    ).apply(instance, BeastBondState::new));

    /**
     * Decode must read fields in exactly the order encode writes them, which is also the record
     * component order; changing one side alone corrupts every following field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BeastBondState> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public BeastBondState decode(RegistryFriendlyByteBuf buffer) {
                    return new BeastBondState(
                            buffer.readUtf(MAX_UUID_LENGTH), buffer.readUtf(MAX_UUID_LENGTH),
                            buffer.readUtf(MAX_UUID_LENGTH), buffer.readUtf(16), buffer.readVarInt(),
                            buffer.readVarInt(), buffer.readUtf(16), buffer.readVarInt(),
                            buffer.readUtf(MAX_UUID_LENGTH), buffer.readUtf(MAX_UUID_LENGTH),
                            buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(),
                            buffer.readVarLong(), buffer.readUtf(MAX_DIMENSION_LENGTH), buffer.readLong());
                }

                // The non-negative times go out as var-longs, and guardPos is written as a fixed
                // 8-byte long.
                @Override public void encode(RegistryFriendlyByteBuf buffer, BeastBondState state) {
                    buffer.writeUtf(state.bondId, MAX_UUID_LENGTH);
                    buffer.writeUtf(state.ownerId, MAX_UUID_LENGTH);
                    buffer.writeUtf(state.candidateId, MAX_UUID_LENGTH);
                    buffer.writeUtf(state.mode, 16);
                    buffer.writeVarInt(state.trust);
                    buffer.writeVarInt(state.loyalty);
                    buffer.writeUtf(state.lifeStage, 16);
                    buffer.writeVarInt(state.generation);
                    buffer.writeUtf(state.parentA, MAX_UUID_LENGTH);
                    buffer.writeUtf(state.parentB, MAX_UUID_LENGTH);
                    buffer.writeVarLong(state.bornAt);
                    buffer.writeVarLong(state.nextOfferAt);
                    buffer.writeVarLong(state.trustExpiresAt);
                    buffer.writeVarLong(state.nextCareAt);
                    buffer.writeUtf(state.guardDimension, MAX_DIMENSION_LENGTH);
                    buffer.writeLong(state.guardPos);
                }
            };

    /**
     * Ids are canonicalized before the bond check, so a malformed owner or bond id becomes empty
     * and the else branch then discards the whole bond.
     */
    public BeastBondState {
        bondId = canonicalUuidOrEmpty(bondId);
        ownerId = canonicalUuidOrEmpty(ownerId);
        candidateId = canonicalUuidOrEmpty(candidateId);
        mode = Mode.decode(mode).id();
        trust = clamp(trust, 0, MAX_TRUST);
        loyalty = clamp(loyalty, 0, MAX_LOYALTY);
        lifeStage = LifeStage.decode(lifeStage).id();
        generation = clamp(generation, 0, 1_000_000);
        parentA = canonicalUuidOrEmpty(parentA);
        parentB = canonicalUuidOrEmpty(parentB);
        bornAt = Math.max(0L, bornAt);
        nextOfferAt = Math.max(0L, nextOfferAt);
        trustExpiresAt = Math.max(0L, trustExpiresAt);
        nextCareAt = Math.max(0L, nextCareAt);
        guardDimension = safeDimension(guardDimension);

        // A real owner is the authority. Candidates and trust never coexist with a completed bond.
        if (!ownerId.isEmpty() && !bondId.isEmpty()) {
            candidateId = ""; trust = 0; trustExpiresAt = 0L;
        } else {
            ownerId = ""; bondId = ""; loyalty = 0;
        }
        // Runs after the bond branch, so a bonded state, whose candidate is always cleared, also
        // ends with zero trust and no expiry.
        if (candidateId.isEmpty()) { trust = 0; trustExpiresAt = 0L; }
        // Guard coordinates are kept only while the mode is GUARD.
        if (Mode.decode(mode) != Mode.GUARD) { guardDimension = ""; guardPos = 0L; }
    }

    public boolean bonded() { return !bondId.isEmpty() && !ownerId.isEmpty(); }
    /**
     * Expiry is inclusive: with trustExpiresAt 100, the candidate holds at now 100 and lapses at
     * now 101.
     */
    public boolean hasCandidate(long now) {
        return !candidateId.isEmpty() && trust > 0 && trustExpiresAt >= now;
    }

    public Optional<UUID> ownerUuid() { return uuid(ownerId); }
    public Optional<UUID> bondUuid() { return uuid(bondId); }
    public Optional<UUID> candidateUuid() { return uuid(candidateId); }
    public Mode commandMode() { return Mode.decode(mode); }
    public LifeStage stage() { return LifeStage.decode(lifeStage); }

    /**
     * Drops any existing bond and resets the mode to FOLLOW. A null player leaves the candidate
     * empty, and the constructor then zeroes trust and expiry.
     */
    public BeastBondState withCandidate(UUID playerId, int nextTrust, long nextOffer, long expires) {
        return new BeastBondState("", "", playerId == null ? "" : playerId.toString(), Mode.FOLLOW.id(),
                nextTrust, 0, lifeStage, generation, parentA, parentB, bornAt, nextOffer, expires, nextCareAt, "", 0L);
    }

    /**
     * Both ids must be non-null because toString is called on them. Loyalty starts at 40, an
     * existing birth time is kept, and the next care time is set 200 after now.
     */
    public BeastBondState bondedTo(UUID newBondId, UUID newOwnerId, long now) {
        return new BeastBondState(newBondId.toString(), newOwnerId.toString(), "", Mode.FOLLOW.id(),
                0, 40, lifeStage, generation, parentA, parentB, bornAt <= 0L ? now : bornAt, 0L, 0L, now + 200L, "", 0L);
    }

    /** Creates a bonded newborn, or {@link #UNBOUND} when any id is missing. */
    public static BeastBondState bondedJuvenile(UUID newBondId, UUID newOwnerId, UUID firstParent,
                                                UUID secondParent, int generation, long bornAt) {
        // Generation is raised to at least 1, so passing 0 stores 1.
        if (newBondId == null || newOwnerId == null || firstParent == null || secondParent == null) return UNBOUND;
        return new BeastBondState(newBondId.toString(), newOwnerId.toString(), "", Mode.FOLLOW.id(),
                0, 40, LifeStage.JUVENILE.id(), Math.max(1, generation), firstParent.toString(),
                secondParent.toString(), bornAt, 0L, 0L, bornAt + 200L, "", 0L);
    }

    /**
     * Returns this same instance when already adult. Otherwise it also clears the candidate, trust
     * and offer timers.
     */
    public BeastBondState matured() {
        if (stage() == LifeStage.ADULT) return this;
        return new BeastBondState(bondId, ownerId, "", mode, 0, loyalty, LifeStage.ADULT.id(), generation,
                parentA, parentB, bornAt, 0L, 0L, nextCareAt, guardDimension, guardPos);
    }

    /**
     * A null mode becomes FOLLOW, and the given dimension and position are used only for GUARD.
     * The candidate and next offer time are reset.
     */
    public BeastBondState withMode(Mode next, String dimension, long position) {
        Mode safe = next == null ? Mode.FOLLOW : next;
        return new BeastBondState(bondId, ownerId, "", safe.id(), 0, loyalty, lifeStage, generation,
                parentA, parentB, bornAt, 0L, 0L, nextCareAt,
                safe == Mode.GUARD ? dimension : "", safe == Mode.GUARD ? position : 0L);
    }

    /**
     * Loyalty rises by 5 up to the cap, so 98 becomes 100. On an unbound state the constructor
     * still forces loyalty to 0.
     */
    public BeastBondState afterCare(long readyAt) {
        return new BeastBondState(bondId, ownerId, "", mode, 0, Math.min(MAX_LOYALTY, loyalty + 5),
                lifeStage, generation, parentA, parentB, bornAt, 0L, 0L, readyAt, guardDimension, guardPos);
    }

    /**
     * Keeps stage and lineage but clears the bond, and sets the next offer time 200 after now.
     */
    public BeastBondState released(long now) {
        return new BeastBondState("", "", "", Mode.FOLLOW.id(), 0, 0, lifeStage, generation,
                parentA, parentB, bornAt, now + 200L, 0L, 0L, "", 0L);
    }

    /**
     * Null, blank or unparseable text yields an empty Optional instead of throwing.
     */
    private static Optional<UUID> uuid(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); }
        catch (IllegalArgumentException malformed) { return Optional.empty(); }
    }

    /**
     * Round-tripping through UUID rewrites parseable input into the lowercase hyphenated form, so
     * stored ids compare consistently.
     */
    private static String canonicalUuidOrEmpty(String raw) {
        return uuid(raw).map(UUID::toString).orElse("");
    }

    private static String safeDimension(String raw) {
        if (raw == null || raw.isBlank()) return "";
        // Surrounding whitespace is removed before the length limit is checked.
        String value = raw.strip();
        return value.length() <= MAX_DIMENSION_LENGTH ? value : "";
    }

    /**
     * For example, clamp(40, 0, 32) returns 32, and clamp(-3, 0, 32) returns 0.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
