/*
 * Keeps the server-wide records of marriages, pending proposals, pregnancies, heir requests and
 * born children in five hash maps, and saves them through a codec of five bounded lists. On load,
 * the private constructor rebuilds the maps through the sanitize methods, which drop conflicting
 * or over-cap entries. At runtime the usual path is: propose and acceptMarriage, then propose and
 * acceptProcreation to create a pregnancy, then requestHeir and acceptHeir from both parents to
 * assign a candidate, then finishBirth after the due tick to turn the pregnancy into a lineage
 * that grow advances toward adulthood. Mutating methods report through an Action code and call
 * setDirty when they change a map. Stale proposals and heir requests are removed lazily, by
 * expireRequests, which most request methods call first.
 */
package com.jalvilix.martialarts.family;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Authoritative server-wide records for marriage, private procreation
 * agreements, pregnancy, heir consent, and birth-time inherited talent.
 */
public final class PlayerLineageData extends SavedData {
    /**
     * Caps used both by the codec list bounds and by the runtime checks. MAX_MARRIAGES counts
     * marriage records, not players, even though the map stores each marriage under both spouses.
     */
    public static final int MAX_MARRIAGES = 2048;
    public static final int MAX_PROPOSALS = 1024;
    public static final int MAX_PREGNANCIES = 512;
    public static final int MAX_HEIR_REQUESTS = 1024;
    public static final int MAX_LINEAGES = 4096;
    public static final int MAX_PENDING_PROPOSALS_PER_PLAYER = 8;
    public static final int MAX_HEIR_REQUESTS_PER_PREGNANCY = 8;

    /**
     * Lifetime of proposals and heir requests. A request created at tick 100 expires at 6100 and
     * is still active at 6100, because active(now) uses an inclusive bound; it is removed from
     * tick 6101 on.
     */
    public static final long REQUEST_TTL_TICKS = 6_000L;

    /**
     * Time from conception to dueAt; finishBirth refuses to complete a birth before dueAt.
     */
    public static final long GESTATION_TICKS = 72_000L;

    /**
     * Growth ticks a child needs to become adult; growthStage derives its stage thresholds from
     * this value.
     */
    public static final long ADULTHOOD_TICKS = 432_000L;

    /**
     * Parses the string, prints it back and compares the result with the lowercased input, so only
     * the full 36-character form is accepted. A short form that UUID.fromString would pad out
     * prints back differently and is rejected, while upper-case hex still passes.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.sizeLimitedString(36).comapFlatMap(raw -> {
        try {
            final UUID parsed = UUID.fromString(raw);
            return parsed.toString().equals(raw.toLowerCase(Locale.ROOT))
                    ? DataResult.success(parsed) : DataResult.error(() -> "non-canonical UUID");
        } catch (IllegalArgumentException malformed) {
            // UUID.fromString throws IllegalArgumentException on malformed text; turning it into a
            // DataResult error makes decoding fail through the codec instead of throwing.
            return DataResult.error(() -> "invalid UUID");
        }
    }, UUID::toString);

    /**
     * Type of a two-player proposal; the same Proposal record and the same expiry rules serve both
     * kinds.
     */
    public enum RequestKind {
        MARRIAGE,
        PROCREATION;

        /**
         * Decoding ignores case and encoding writes lower case, so "Marriage" decodes to MARRIAGE
         * and is saved again as "marriage".
         */
        private static final Codec<RequestKind> CODEC = Codec.STRING.comapFlatMap(raw -> {
            try {
                return DataResult.success(valueOf(raw.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException malformed) {
                return DataResult.error(() -> "unknown player-lineage request kind: " + raw);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Outcome of an action method; Action.success() treats only OK as success.
     */
    public enum ActionCode {
        OK,
        INVALID_TARGET,
        LIMIT_REACHED,
        ALREADY_MARRIED,
        REQUEST_EXISTS,
        REQUEST_MISSING,
        REQUEST_EXPIRED,
        NOT_MARRIED,
        ALREADY_PREGNANT,
        NOT_PREGNANT,
        HEIR_ALREADY_ASSIGNED,
        HEIR_REQUEST_LIMIT,
        HEIR_REQUEST_MISSING,
        NOT_A_PARENT,
        ALREADY_A_CHILD,
        BIRTH_NOT_READY
    }

    /**
     * Result of every mutating method. The meaning of subject, transactionId and value depends on
     * the method: propose returns the recipient and the proposal id, acceptHeir returns the parent
     * consent mask in value, and declineProposal returns the kind ordinal in value.
     */
    public record Action(ActionCode code, UUID subject, UUID transactionId, int value) {
        public Action {
            // A null code is replaced with INVALID_TARGET, so success() and the callers never see
            // a null code.
            code = code == null ? ActionCode.INVALID_TARGET : code;
        }

        public boolean success() {
            return code == ActionCode.OK;
        }

        private static Action of(ActionCode code) {
            return new Action(code, null, null, 0);
        }

        private static Action of(ActionCode code, UUID subject, UUID transaction, int value) {
            return new Action(code, subject, transaction, value);
        }
    }

    /**
     * A marriage record, stored in the map once under each spouse, so both lookups return the same
     * record.
     */
    public record Marriage(UUID female, UUID male, long marriedAt) {
        public static final Codec<Marriage> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("female").forGetter(Marriage::female),
                UUID_CODEC.fieldOf("male").forGetter(Marriage::male),
                Codec.LONG.optionalFieldOf("married_at", 0L).forGetter(Marriage::marriedAt))
                .apply(instance, Marriage::new));

        public Marriage {
            // Negative timestamps are raised to 0; a missing married_at also decodes as 0, so such
            // records sort first in marriages().
            marriedAt = Math.max(0L, marriedAt);
        }

        public boolean contains(UUID player) {
            return female.equals(player) || male.equals(player);
        }

        /**
         * Returns null for a player who is in neither slot; spouse() wraps that null in an empty
         * Optional.
         */
        public UUID spouseOf(UUID player) {
            if (female.equals(player)) return male;
            if (male.equals(player)) return female;
            return null;
        }
    }

    /**
     * A pending marriage or procreation request from one player to another, identified by a random
     * id.
     */
    public record Proposal(UUID id, RequestKind kind, UUID from, UUID to,
            long createdAt, long expiresAt) {
        public static final Codec<Proposal> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("id").forGetter(Proposal::id),
                RequestKind.CODEC.fieldOf("kind").forGetter(Proposal::kind),
                UUID_CODEC.fieldOf("from").forGetter(Proposal::from),
                UUID_CODEC.fieldOf("to").forGetter(Proposal::to),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Proposal::createdAt),
                Codec.LONG.fieldOf("expires_at").forGetter(Proposal::expiresAt))
                .apply(instance, Proposal::new));

        public Proposal {
            // The codec always supplies a kind, but constructing this directly with a null kind
            // throws NullPointerException.
            Objects.requireNonNull(kind, "kind");
            createdAt = Math.max(0L, createdAt);
            // Expiry is raised to at least the creation tick, so a saved expiry earlier than
            // creation becomes a request that expires as soon as the clock passes createdAt.
            expiresAt = Math.max(createdAt, expiresAt);
        }

        public boolean active(long now) {
            // Inclusive bound, shared with HeirRequest.active; expireRequests removes a request
            // once now is greater than expiresAt.
            return now <= expiresAt;
        }

        public boolean involves(UUID player) {
            return from.equals(player) || to.equals(player);
        }
    }

    /**
     * A pregnancy keyed in the map by its mother, with an optional heir candidate assigned once
     * both parents consent.
     */
    public record Pregnancy(UUID id, UUID mother, UUID father, long conceivedAt,
            long dueAt, Optional<UUID> candidate, int inheritedTalent) {
        public static final Codec<Pregnancy> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("id").forGetter(Pregnancy::id),
                UUID_CODEC.fieldOf("mother").forGetter(Pregnancy::mother),
                UUID_CODEC.fieldOf("father").forGetter(Pregnancy::father),
                Codec.LONG.optionalFieldOf("conceived_at", 0L).forGetter(Pregnancy::conceivedAt),
                Codec.LONG.fieldOf("due_at").forGetter(Pregnancy::dueAt),
                UUID_CODEC.optionalFieldOf("candidate").forGetter(Pregnancy::candidate),
                Codec.INT.optionalFieldOf("inherited_talent", 0).forGetter(Pregnancy::inheritedTalent))
                .apply(instance, Pregnancy::new));

        public Pregnancy {
            conceivedAt = Math.max(0L, conceivedAt);
            dueAt = Math.max(conceivedAt, dueAt);
            // A null candidate becomes an empty Optional, so callers can always use filter and
            // isPresent on it.
            candidate = candidate == null ? Optional.empty() : candidate;
            // Talent is kept within 0..8; for example 12 is stored as 8 and -1 as 0.
            inheritedTalent = clamp(inheritedTalent, 0, 8);
        }

        public boolean parent(UUID player) {
            return mother.equals(player) || father.equals(player);
        }

        /**
         * Records are immutable, so assigning or clearing the candidate builds a copy, which the
         * caller then puts back into the map under the mother.
         */
        public Pregnancy withCandidate(UUID child) {
            return new Pregnancy(id, mother, father, conceivedAt, dueAt,
                    Optional.of(child), inheritedTalent);
        }

        public Pregnancy withoutCandidate() {
            return new Pregnancy(id, mother, father, conceivedAt, dueAt,
                    Optional.empty(), inheritedTalent);
        }
    }

    /**
     * A third player's request to be heir of one pregnancy. The parentMask bits record consent:
     * 0b01 for the mother and 0b10 for the father.
     */
    public record HeirRequest(UUID id, UUID pregnancyId, UUID candidate,
            UUID mother, UUID father, int parentMask, long createdAt,
            long expiresAt) {
        public static final Codec<HeirRequest> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("id").forGetter(HeirRequest::id),
                UUID_CODEC.fieldOf("pregnancy_id").forGetter(HeirRequest::pregnancyId),
                UUID_CODEC.fieldOf("candidate").forGetter(HeirRequest::candidate),
                UUID_CODEC.fieldOf("mother").forGetter(HeirRequest::mother),
                UUID_CODEC.fieldOf("father").forGetter(HeirRequest::father),
                Codec.INT.optionalFieldOf("parent_mask", 0).forGetter(HeirRequest::parentMask),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(HeirRequest::createdAt),
                Codec.LONG.fieldOf("expires_at").forGetter(HeirRequest::expiresAt))
                .apply(instance, HeirRequest::new));

        public HeirRequest {
            // Only the low two bits are meaningful, and out-of-range saved values are clamped into
            // 0..3.
            parentMask = clamp(parentMask, 0, 0b11);
            createdAt = Math.max(0L, createdAt);
            expiresAt = Math.max(createdAt, expiresAt);
        }

        public boolean active(long now) {
            return now <= expiresAt;
        }

        public HeirRequest consent(UUID parent) {
            // A player who is neither parent adds bit 0, which leaves the mask unchanged. For
            // example, a mask of 0b01 after the mother's consent becomes 0b11 when the father
            // consents.
            final int bit = mother.equals(parent) ? 0b01 : father.equals(parent) ? 0b10 : 0;
            return new HeirRequest(id, pregnancyId, candidate, mother, father,
                    parentMask | bit, createdAt, expiresAt);
        }

        public boolean fullyConsented() {
            return parentMask == 0b11;
        }
    }

    /**
     * Record of a born child with both parents, birth tick, growth ticks and the talent carried
     * over from the pregnancy.
     */
    public record Lineage(UUID child, UUID mother, UUID father, long bornAt,
            long growthTicks, int inheritedTalent) {
        public static final Codec<Lineage> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("child").forGetter(Lineage::child),
                UUID_CODEC.fieldOf("mother").forGetter(Lineage::mother),
                UUID_CODEC.fieldOf("father").forGetter(Lineage::father),
                Codec.LONG.optionalFieldOf("born_at", 0L).forGetter(Lineage::bornAt),
                Codec.LONG.optionalFieldOf("growth_ticks", 0L).forGetter(Lineage::growthTicks),
                Codec.INT.optionalFieldOf("inherited_talent", 0).forGetter(Lineage::inheritedTalent))
                .apply(instance, Lineage::new));

        public Lineage {
            bornAt = Math.max(0L, bornAt);
            // Growth is kept within 0..ADULTHOOD_TICKS, so a saved value above adulthood loads as
            // exactly adult.
            growthTicks = Math.max(0L, Math.min(ADULTHOOD_TICKS, growthTicks));
            inheritedTalent = clamp(inheritedTalent, 0, 8);
        }

        /**
         * A negative delta counts as zero and the sum is capped. For example, 430000 growth ticks
         * plus a delta of 5000 gives 432000.
         */
        public Lineage grow(long delta) {
            return new Lineage(child, mother, father, bornAt,
                    Math.min(ADULTHOOD_TICKS, growthTicks + Math.max(0L, delta)), inheritedTalent);
        }

        public boolean adult() {
            return growthTicks >= ADULTHOOD_TICKS;
        }
    }

    /**
     * Saved form: five lists, each bounded by its cap and defaulting to empty when absent.
     * Decoding passes the lists to the private constructor, which rebuilds and filters the maps.
     */
    public static final Codec<PlayerLineageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Marriage.CODEC.listOf(0, MAX_MARRIAGES).optionalFieldOf("marriages", List.of())
                    .forGetter(PlayerLineageData::marriages),
            Proposal.CODEC.listOf(0, MAX_PROPOSALS).optionalFieldOf("proposals", List.of())
                    .forGetter(PlayerLineageData::proposals),
            Pregnancy.CODEC.listOf(0, MAX_PREGNANCIES).optionalFieldOf("pregnancies", List.of())
                    .forGetter(PlayerLineageData::pregnancies),
            HeirRequest.CODEC.listOf(0, MAX_HEIR_REQUESTS).optionalFieldOf("heir_requests", List.of())
                    .forGetter(PlayerLineageData::heirRequests),
            Lineage.CODEC.listOf(0, MAX_LINEAGES).optionalFieldOf("lineages", List.of())
                    .forGetter(PlayerLineageData::lineages))
            .apply(instance, PlayerLineageData::new));

    /**
     * Registered under martialarts:player_lineages; the no-argument constructor supplies empty
     * data when nothing is saved yet.
     */
    public static final SavedDataType<PlayerLineageData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "player_lineages"),
            PlayerLineageData::new, CODEC);

    /**
     * Holds two entries per marriage, one per spouse, so counting marriages requires marriages()
     * with distinct rather than size().
     */
    private final Map<UUID, Marriage> marriagesByPlayer = new HashMap<>();
    private final Map<UUID, Proposal> proposalsById = new HashMap<>();
    /**
     * Keyed by mother, so a mother holds at most one pregnancy. Finding a pregnancy by father,
     * candidate or id requires scanning the values.
     */
    private final Map<UUID, Pregnancy> pregnanciesByMother = new HashMap<>();
    private final Map<UUID, HeirRequest> heirRequestsById = new HashMap<>();
    private final Map<UUID, Lineage> lineagesByChild = new HashMap<>();

    public PlayerLineageData() {
    }

    /**
     * Load order matters. Lineages load before pregnancies so that born children are seeded into
     * the reserved candidates, and heir requests load last because their filter checks both
     * pregnancies and lineages.
     */
    private PlayerLineageData(List<Marriage> marriages, List<Proposal> proposals,
            List<Pregnancy> pregnancies, List<HeirRequest> heirRequests,
            List<Lineage> lineages) {
        sanitizeMarriages(marriages);
        sanitizeProposals(proposals);
        // Lineages load before pregnancies so born children cannot be reserved as heir candidates.
        sanitizeLineages(lineages);
        sanitizePregnancies(pregnancies);
        sanitizeHeirRequests(heirRequests);
        // Compares saved entry counts with kept entry counts. If sanitizing dropped anything, the
        // data is marked dirty so the cleaned state is saved. For example, three saved marriages
        // where one reuses a player keep two, and the data becomes dirty. Marriages are counted
        // through marriages() because the map holds two entries per record.
        final int expected = sizeOf(marriages) + sizeOf(proposals) + sizeOf(pregnancies)
                + sizeOf(heirRequests) + sizeOf(lineages);
        final int actual = marriages().size() + proposalsById.size() + pregnanciesByMother.size()
                + heirRequestsById.size() + lineagesByChild.size();
        if (actual != expected) setDirty();
    }

    /**
     * Always reads from the overworld's data storage, so all dimensions share one instance.
     */
    public static PlayerLineageData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<Marriage> marriage(UUID player) {
        return Optional.ofNullable(marriagesByPlayer.get(player));
    }

    public Optional<UUID> spouse(UUID player) {
        final Marriage marriage = marriagesByPlayer.get(player);
        return marriage == null ? Optional.empty() : Optional.ofNullable(marriage.spouseOf(player));
    }

    public Optional<Pregnancy> pregnancyByMother(UUID mother) {
        return Optional.ofNullable(pregnanciesByMother.get(mother));
    }

    /**
     * Linear scan that matches the player as either mother or father and returns the first match
     * in HashMap order.
     */
    public Optional<Pregnancy> pregnancyForParent(UUID parent) {
        return pregnanciesByMother.values().stream()
                .filter(value -> value.parent(parent)).findFirst();
    }

    /**
     * Finds the pregnancy whose assigned heir is this player; pending heir requests are not
     * considered.
     */
    public Optional<Pregnancy> pregnancyForCandidate(UUID candidate) {
        return pregnanciesByMother.values().stream()
                .filter(value -> value.candidate().filter(candidate::equals).isPresent())
                .findFirst();
    }

    public Optional<Lineage> lineage(UUID child) {
        return Optional.ofNullable(lineagesByChild.get(child));
    }

    /**
     * Returns true when one player is a recorded parent of the other or both
     * share a recorded parent. A null or self comparison is treated as
     * closely related.
     */
    public boolean closelyRelated(UUID first, UUID second) {
        // A null id or a comparison of a player with themselves counts as related.
        if (first == null || second == null || first.equals(second)) return true;
        final Lineage a = lineagesByChild.get(first);
        final Lineage b = lineagesByChild.get(second);
        // Direct parent and child, checked in both directions using each side's lineage record.
        if (a != null && (a.mother().equals(second) || a.father().equals(second))) return true;
        if (b != null && (b.mother().equals(first) || b.father().equals(first))) return true;
        // Both players need lineage records. Parents are compared across both slots, so any shared
        // parent, including a half-sibling link, counts as related.
        return a != null && b != null && (a.mother().equals(b.mother())
                || a.mother().equals(b.father()) || a.father().equals(b.mother())
                || a.father().equals(b.father()));
    }

    /**
     * distinct collapses the two map entries of each marriage. The sort by time and then by female
     * id gives a stable order for saving.
     */
    public List<Marriage> marriages() {
        return marriagesByPlayer.values().stream().distinct()
                .sorted(Comparator.comparingLong(Marriage::marriedAt)
                        .thenComparing(value -> value.female().toString()))
                .toList();
    }

    /**
     * Sorted by creation tick and then by id string, so repeated saves of the same state produce
     * the same list order.
     */
    public List<Proposal> proposals() {
        return proposalsById.values().stream().sorted(Comparator.comparingLong(Proposal::createdAt)
                .thenComparing(value -> value.id().toString())).toList();
    }

    public List<Pregnancy> pregnancies() {
        return pregnanciesByMother.values().stream()
                .sorted(Comparator.comparingLong(Pregnancy::conceivedAt)
                        .thenComparing(value -> value.id().toString()))
                .toList();
    }

    public List<HeirRequest> heirRequests() {
        return heirRequestsById.values().stream()
                .sorted(Comparator.comparingLong(HeirRequest::createdAt)
                        .thenComparing(value -> value.id().toString()))
                .toList();
    }

    public List<Lineage> lineages() {
        return lineagesByChild.values().stream()
                .sorted(Comparator.comparingLong(Lineage::bornAt)
                        .thenComparing(value -> value.child().toString()))
                .toList();
    }

    /**
     * Validates and then stores a new proposal. The checks run in a fixed order, so a request that
     * both breaks a limit and duplicates an existing one reports LIMIT_REACHED.
     */
    public Action propose(RequestKind kind, UUID from, UUID to, long now) {
        if (kind == null || from == null || to == null || from.equals(to)) {
            return Action.of(ActionCode.INVALID_TARGET);
        }
        // Expiring first keeps stale requests from counting toward the global and per-player caps
        // below.
        expireRequests(now);
        if (proposalsById.size() >= MAX_PROPOSALS) {
            return Action.of(ActionCode.LIMIT_REACHED);
        }
        // Counts proposals each player has sent or received, of either kind; a player can be
        // involved in at most 8 at a time.
        if (pendingProposalCount(from) >= MAX_PENDING_PROPOSALS_PER_PLAYER
                || pendingProposalCount(to) >= MAX_PENDING_PROPOSALS_PER_PLAYER) {
            return Action.of(ActionCode.LIMIT_REACHED);
        }
        if (kind == RequestKind.MARRIAGE
                && (marriagesByPlayer.containsKey(from) || marriagesByPlayer.containsKey(to))) {
            return Action.of(ActionCode.ALREADY_MARRIED);
        }
        // A procreation proposal is only valid between two players who are married to each other.
        if (kind == RequestKind.PROCREATION && !sameMarriage(from, to)) {
            return Action.of(ActionCode.NOT_MARRIED);
        }
        // Direction is ignored: if A already proposed to B, a proposal of the same kind from B to
        // A returns REQUEST_EXISTS with the existing proposal's recipient and id.
        final Proposal existing = proposalsById.values().stream()
                .filter(value -> value.kind() == kind && pair(value.from(), value.to(), from, to))
                .findFirst().orElse(null);
        if (existing != null) {
            return Action.of(ActionCode.REQUEST_EXISTS, existing.to(), existing.id(), 0);
        }

        final UUID id = UUID.randomUUID();
        final Proposal proposal = new Proposal(id, kind, from, to, now,
                now + REQUEST_TTL_TICKS);
        proposalsById.put(id, proposal);
        setDirty();
        return Action.of(ActionCode.OK, to, id, 0);
    }

    /**
     * The female and male arguments come from the caller and are checked only for null, equality
     * and existing marriages. The proposal is looked up by direction, proposer to recipient.
     */
    public Action acceptMarriage(UUID recipient, UUID proposer, UUID female,
            UUID male, long now) {
        final Proposal proposal = findProposal(RequestKind.MARRIAGE, proposer, recipient, now);
        if (proposal == null) return Action.of(ActionCode.REQUEST_MISSING);
        // The proposal is consumed before validation, so a failed acceptance still deletes it and
        // marks the data dirty.
        proposalsById.remove(proposal.id());
        if (female == null || male == null || female.equals(male)) {
            setDirty();
            return Action.of(ActionCode.INVALID_TARGET);
        }
        if (marriagesByPlayer.containsKey(female) || marriagesByPlayer.containsKey(male)) {
            setDirty();
            return Action.of(ActionCode.ALREADY_MARRIED);
        }
        // marriages() counts marriage records, which matches how MAX_MARRIAGES is applied on load.
        if (marriages().size() >= MAX_MARRIAGES) {
            setDirty();
            return Action.of(ActionCode.LIMIT_REACHED);
        }
        final Marriage marriage = new Marriage(female, male, now);
        marriagesByPlayer.put(female, marriage);
        marriagesByPlayer.put(male, marriage);
        // After a wedding, every other proposal involving either spouse is dropped, including
        // proposals to or from third parties.
        removeProposalsInvolving(female, male);
        setDirty();
        return Action.of(ActionCode.OK, proposer, proposal.id(), 0);
    }

    /**
     * The mother and father come from the caller; they must be married to each other, which
     * sameMarriage checks after the proposal is consumed.
     */
    public Action acceptProcreation(UUID recipient, UUID proposer, UUID mother,
            UUID father, int inheritedTalent, long now) {
        final Proposal proposal = findProposal(RequestKind.PROCREATION, proposer, recipient, now);
        if (proposal == null) return Action.of(ActionCode.REQUEST_MISSING);
        proposalsById.remove(proposal.id());
        if (!sameMarriage(mother, father)) {
            setDirty();
            return Action.of(ActionCode.NOT_MARRIED);
        }
        // The mother must not already be carrying, and the father must not be a parent in any
        // current pregnancy.
        if (pregnanciesByMother.containsKey(mother) || pregnancyForParent(father).isPresent()) {
            setDirty();
            return Action.of(ActionCode.ALREADY_PREGNANT);
        }
        if (pregnanciesByMother.size() >= MAX_PREGNANCIES) {
            setDirty();
            return Action.of(ActionCode.LIMIT_REACHED);
        }
        // The pregnancy starts with no heir candidate; a candidate is only set later through
        // acceptHeir.
        final UUID id = UUID.randomUUID();
        final Pregnancy pregnancy = new Pregnancy(id, mother, father, now,
                now + GESTATION_TICKS, Optional.empty(), inheritedTalent);
        pregnanciesByMother.put(mother, pregnancy);
        removeProposalsInvolving(mother, father);
        setDirty();
        return Action.of(ActionCode.OK, mother, id, inheritedTalent);
    }

    /**
     * A player asks to become the heir of a mother's pregnancy. Neither parent can ask, nor a born
     * child, nor a player already assigned to any pregnancy.
     */
    public Action requestHeir(UUID candidate, UUID mother, long now) {
        if (candidate == null || mother == null || candidate.equals(mother)) {
            return Action.of(ActionCode.INVALID_TARGET);
        }
        expireRequests(now);
        final Pregnancy pregnancy = pregnanciesByMother.get(mother);
        if (pregnancy == null) return Action.of(ActionCode.NOT_PREGNANT);
        if (pregnancy.father().equals(candidate)) {
            return Action.of(ActionCode.INVALID_TARGET);
        }
        if (pregnancy.candidate().isPresent()) {
            return Action.of(ActionCode.HEIR_ALREADY_ASSIGNED);
        }
        if (lineagesByChild.containsKey(candidate)) {
            return Action.of(ActionCode.ALREADY_A_CHILD);
        }
        if (pregnancyForCandidate(candidate).isPresent()) {
            return Action.of(ActionCode.HEIR_ALREADY_ASSIGNED);
        }
        // A candidate may hold one heir request at a time across all pregnancies; the existing
        // request's id and consent mask are returned.
        final HeirRequest existing = heirRequestsById.values().stream()
                .filter(value -> value.candidate().equals(candidate))
                .findFirst().orElse(null);
        if (existing != null) {
            return Action.of(ActionCode.REQUEST_EXISTS, mother, existing.id(),
                    existing.parentMask());
        }

        // Up to 8 pending requests per pregnancy, checked before the global cap.
        final long forPregnancy = heirRequestsById.values().stream()
                .filter(value -> value.pregnancyId().equals(pregnancy.id())).count();
        if (forPregnancy >= MAX_HEIR_REQUESTS_PER_PREGNANCY) {
            return Action.of(ActionCode.HEIR_REQUEST_LIMIT);
        }
        if (heirRequestsById.size() >= MAX_HEIR_REQUESTS) {
            return Action.of(ActionCode.LIMIT_REACHED);
        }
        final UUID id = UUID.randomUUID();
        final HeirRequest request = new HeirRequest(id, pregnancy.id(), candidate,
                pregnancy.mother(), pregnancy.father(), 0, now,
                now + REQUEST_TTL_TICKS);
        heirRequestsById.put(id, request);
        setDirty();
        return Action.of(ActionCode.OK, mother, id, 0);
    }

    /**
     * A parent consents to a candidate's request. The request is found by candidate and by either
     * parent, so the parent does not need to name the pregnancy.
     */
    public Action acceptHeir(UUID parent, UUID candidate, long now) {
        expireRequests(now);
        // A candidate already assigned to some pregnancy cannot be accepted again.
        if (pregnancyForCandidate(candidate).isPresent()) {
            return Action.of(ActionCode.HEIR_ALREADY_ASSIGNED);
        }
        final HeirRequest request = heirRequestsById.values().stream()
                .filter(value -> value.candidate().equals(candidate)
                        && (value.mother().equals(parent) || value.father().equals(parent)))
                .findFirst().orElse(null);
        if (request == null) return Action.of(ActionCode.HEIR_REQUEST_MISSING);
        final Pregnancy pregnancy = pregnanciesByMother.get(request.mother());
        // The stored pregnancy id must match the request. If the mother's pregnancy ended or was
        // replaced, the stale request is removed and NOT_PREGNANT is returned.
        if (pregnancy == null || !pregnancy.id().equals(request.pregnancyId())) {
            heirRequestsById.remove(request.id());
            setDirty();
            return Action.of(ActionCode.NOT_PREGNANT);
        }
        if (pregnancy.candidate().isPresent()) {
            heirRequestsById.remove(request.id());
            setDirty();
            return Action.of(ActionCode.HEIR_ALREADY_ASSIGNED);
        }

        // The first consent stores a partial mask and returns it. For example, the mother accepts
        // and value is 1; then the father accepts, the mask becomes 0b11 and the candidate is
        // assigned. The same parent accepting twice leaves the mask unchanged and returns OK
        // again.
        final HeirRequest accepted = request.consent(parent);
        if (!accepted.fullyConsented()) {
            heirRequestsById.put(accepted.id(), accepted);
            setDirty();
            return Action.of(ActionCode.OK, candidate, accepted.id(), accepted.parentMask());
        }

        pregnanciesByMother.put(pregnancy.mother(), pregnancy.withCandidate(candidate));
        // Once a candidate is assigned, every heir request for this pregnancy is removed,
        // including the accepted one.
        heirRequestsById.values().removeIf(value -> value.pregnancyId().equals(pregnancy.id()));
        setDirty();
        return Action.of(ActionCode.OK, candidate, accepted.id(), 0b11);
    }

    /**
     * Either parent can remove a pending request alone; no consent from the other parent is
     * needed.
     */
    public Action declineHeir(UUID parent, UUID candidate) {
        final HeirRequest request = heirRequestsById.values().stream()
                .filter(value -> value.candidate().equals(candidate)
                        && (value.mother().equals(parent) || value.father().equals(parent)))
                .findFirst().orElse(null);
        if (request == null) return Action.of(ActionCode.HEIR_REQUEST_MISSING);
        heirRequestsById.remove(request.id());
        setDirty();
        return Action.of(ActionCode.OK, candidate, request.id(), 0);
    }

    /**
     * The candidate's pending request is removed first. Only when none exists is an existing
     * assignment cleared from the pregnancy, which frees the heir slot for new requests.
     */
    public Action withdrawHeir(UUID candidate) {
        final HeirRequest request = heirRequestsById.values().stream()
                .filter(value -> value.candidate().equals(candidate))
                .findFirst().orElse(null);
        if (request != null) {
            heirRequestsById.remove(request.id());
            setDirty();
            return Action.of(ActionCode.OK, request.mother(), request.id(), 0);
        }

        final Pregnancy pregnancy = pregnanciesByMother.values().stream()
                .filter(value -> value.candidate().filter(candidate::equals).isPresent())
                .findFirst().orElse(null);
        if (pregnancy == null) return Action.of(ActionCode.HEIR_REQUEST_MISSING);
        pregnanciesByMother.put(pregnancy.mother(), pregnancy.withoutCandidate());
        setDirty();
        return Action.of(ActionCode.OK, pregnancy.mother(), pregnancy.id(), 0);
    }

    /**
     * Either parent can end the pregnancy. Its heir requests go with it, and the subject reports
     * the assigned candidate, or null when none was assigned.
     */
    public Action cancelPregnancy(UUID parent) {
        final Pregnancy pregnancy = pregnancyForParent(parent).orElse(null);
        if (pregnancy == null) return Action.of(ActionCode.NOT_PREGNANT);
        pregnanciesByMother.remove(pregnancy.mother());
        heirRequestsById.values().removeIf(value -> value.pregnancyId().equals(pregnancy.id()));
        setDirty();
        return Action.of(ActionCode.OK, pregnancy.candidate().orElse(null),
                pregnancy.id(), 0);
    }

    /**
     * Removes proposals the player sent or received and heir requests where the player is the
     * candidate. Heir requests where the player is only a parent stay. The value reports how many
     * were removed.
     */
    public Action cancelRequests(UUID player) {
        final int before = proposalsById.size() + heirRequestsById.size();
        proposalsById.values().removeIf(value -> value.involves(player));
        heirRequestsById.values().removeIf(value -> value.candidate().equals(player));
        final int removed = before - proposalsById.size() - heirRequestsById.size();
        if (removed <= 0) return Action.of(ActionCode.REQUEST_MISSING);
        setDirty();
        return Action.of(ActionCode.OK, player, null, removed);
    }

    /**
     * Either side can decline, and a proposal of either kind matches. The oldest matching proposal
     * is removed, and the value is the kind ordinal: 0 for marriage, 1 for procreation.
     */
    public Action declineProposal(UUID actor, UUID other) {
        final Proposal proposal = proposalsById.values().stream()
                .filter(value -> value.involves(actor) && value.involves(other))
                .min(Comparator.comparingLong(Proposal::createdAt)).orElse(null);
        if (proposal == null) return Action.of(ActionCode.REQUEST_MISSING);
        proposalsById.remove(proposal.id());
        setDirty();
        return Action.of(ActionCode.OK, other, proposal.id(), proposal.kind().ordinal());
    }

    /**
     * The pregnancy must match both the id and the assigned candidate. An unknown pair and an
     * early call both return BIRTH_NOT_READY.
     */
    public Action finishBirth(UUID pregnancyId, UUID child, long now) {
        final Pregnancy pregnancy = pregnanciesByMother.values().stream()
                .filter(value -> value.id().equals(pregnancyId)
                        && value.candidate().filter(child::equals).isPresent())
                .findFirst().orElse(null);
        if (pregnancy == null || now < pregnancy.dueAt()) {
            return Action.of(ActionCode.BIRTH_NOT_READY);
        }
        if (lineagesByChild.containsKey(child)) return Action.of(ActionCode.ALREADY_A_CHILD);
        if (lineagesByChild.size() >= MAX_LINEAGES) return Action.of(ActionCode.LIMIT_REACHED);

        // Birth removes the pregnancy and any heir request tied to it or naming the child, then
        // records the child with zero growth and the pregnancy's talent.
        pregnanciesByMother.remove(pregnancy.mother());
        heirRequestsById.values().removeIf(value -> value.pregnancyId().equals(pregnancy.id())
                || value.candidate().equals(child));
        lineagesByChild.put(child, new Lineage(child, pregnancy.mother(), pregnancy.father(), now,
                0L, pregnancy.inheritedTalent()));
        setDirty();
        return Action.of(ActionCode.OK, child, pregnancy.id(), pregnancy.inheritedTalent());
    }

    /**
     * @return the new life-stage index when this advancement crossed a stage
     * boundary, otherwise {@code -1}. Rejected calls return {@code -1} without
     * marking saved data dirty.
     */
    public int grow(UUID child, long delta) {
        final Lineage before = lineagesByChild.get(child);
        // Missing children, adults and non-positive deltas are rejected before any change.
        if (before == null || before.adult() || delta <= 0L) return -1;

        final int oldStage = growthStage(before.growthTicks());
        final Lineage after = before.grow(delta);
        lineagesByChild.put(child, after);
        setDirty();
        final int nextStage = growthStage(after.growthTicks());
        // For example, 100000 ticks is stage 0 because the stage-1 threshold is 108000. Growing by
        // 10000 reaches 110000, which is stage 1, so the method returns 1.
        return nextStage == oldStage ? -1 : nextStage;
    }

    /**
     * Removes proposals and heir requests whose expiry is before now, marks the data dirty only
     * when something was removed, and returns the count.
     */
    public int expireRequests(long now) {
        final int before = proposalsById.size() + heirRequestsById.size();
        proposalsById.values().removeIf(value -> !value.active(now));
        heirRequestsById.values().removeIf(value -> !value.active(now));
        final int removed = before - proposalsById.size() - heirRequestsById.size();
        if (removed > 0) setDirty();
        return removed;
    }

    /**
     * With 432000 ticks to adulthood, the stages begin at 0, 108000 (one quarter), 259200 (three
     * fifths) and 432000.
     */
    public static int growthStage(long growthTicks) {
        final long clamped = Math.max(0L, Math.min(ADULTHOOD_TICKS, growthTicks));
        if (clamped >= ADULTHOOD_TICKS) return 3;
        if (clamped >= ADULTHOOD_TICKS * 3L / 5L) return 2;
        if (clamped >= ADULTHOOD_TICKS / 4L) return 1;
        return 0;
    }

    /**
     * Rises linearly from 1.03 at talent 0 to 1.03 + 8 × 0.0125 = 1.13 at talent 8; out-of-range
     * talent is clamped first.
     */
    public static double inheritedCultivationMultiplier(int inheritedTalent) {
        return 1.03D + clamp(inheritedTalent, 0, 8) * 0.0125D;
    }

    /**
     * Out-of-range stages are clamped, so -1 uses the stage-0 value and 7 uses the adult value of
     * 1.0.
     */
    public static double childScale(int stage) {
        return switch (clamp(stage, 0, 3)) {
            case 0 -> 0.62D;
            case 1 -> 0.76D;
            case 2 -> 0.90D;
            default -> 1.00D;
        };
    }

    /**
     * Rises from 0.60 at stage 0 to 1.0 at stage 3, with the same clamping of the stage.
     */
    public static float childOutgoingMultiplier(int stage) {
        return switch (clamp(stage, 0, 3)) {
            case 0 -> 0.60F;
            case 1 -> 0.72F;
            case 2 -> 0.86F;
            default -> 1.00F;
        };
    }

    /**
     * Falls from 1.25 at stage 0 to 1.0 at stage 3, with the same clamping of the stage.
     */
    public static float childIncomingMultiplier(int stage) {
        return switch (clamp(stage, 0, 3)) {
            case 0 -> 1.25F;
            case 1 -> 1.15F;
            case 2 -> 1.07F;
            default -> 1.00F;
        };
    }

    /**
     * True only when both players are in the same marriage record; a player with no marriage gives
     * false.
     */
    private boolean sameMarriage(UUID first, UUID second) {
        final Marriage marriage = marriagesByPlayer.get(first);
        return marriage != null && marriage.contains(second);
    }

    /**
     * Matches only in the given direction, sender to recipient. Expiring first also removes stale
     * requests before any acceptance checks.
     */
    private Proposal findProposal(RequestKind kind, UUID from, UUID to, long now) {
        expireRequests(now);
        return proposalsById.values().stream()
                .filter(value -> value.kind() == kind && value.from().equals(from)
                        && value.to().equals(to) && value.active(now))
                .findFirst().orElse(null);
    }

    /**
     * Drops any proposal of either kind in which either player is the sender or the recipient.
     */
    private void removeProposalsInvolving(UUID first, UUID second) {
        proposalsById.values().removeIf(value -> value.involves(first) || value.involves(second));
    }

    private long pendingProposalCount(UUID player) {
        return proposalsById.values().stream().filter(value -> value.involves(player)).count();
    }

    /**
     * Drops null records and self-marriages, keeps the oldest first and skips any marriage that
     * reuses a player who is already married. The cap is applied before that skip, so fewer than
     * MAX_MARRIAGES may load.
     */
    private void sanitizeMarriages(List<Marriage> saved) {
        if (saved == null) return;
        final Set<UUID> used = new HashSet<>();
        saved.stream()
                .filter(value -> value != null && !value.female().equals(value.male()))
                .sorted(Comparator.comparingLong(Marriage::marriedAt)
                        .thenComparing(value -> value.female().toString()))
                .limit(MAX_MARRIAGES)
                .forEach(value -> {
                    if (used.contains(value.female()) || used.contains(value.male())) return;
                    used.add(value.female());
                    used.add(value.male());
                    marriagesByPlayer.put(value.female(), value);
                    marriagesByPlayer.put(value.male(), value);
                });
    }

    /**
     * Keeps proposals oldest first, one per kind and unordered pair, with unique ids, per-player
     * and global caps. Expired proposals are kept here and are removed by the next expireRequests.
     */
    private void sanitizeProposals(List<Proposal> saved) {
        if (saved == null) return;
        final Set<String> pairs = new HashSet<>();
        final Map<UUID, Integer> perPlayer = new HashMap<>();
        final List<Proposal> ordered = saved.stream()
                .filter(value -> value != null && !value.from().equals(value.to()))
                .sorted(Comparator.comparingLong(Proposal::createdAt)
                        .thenComparing(value -> value.id().toString()))
                .toList();
        for (Proposal value : ordered) {
            if (proposalsById.size() >= MAX_PROPOSALS) break;
            // The key joins the kind with both ids sorted by string, so a marriage proposal from A
            // to B and one from B to A produce the same key.
            final String pair = value.kind() + "|" + pairKey(value.from(), value.to());
            if (pairs.contains(pair) || proposalsById.containsKey(value.id())) continue;
            final int fromCount = perPlayer.getOrDefault(value.from(), 0);
            final int toCount = perPlayer.getOrDefault(value.to(), 0);
            if (fromCount >= MAX_PENDING_PROPOSALS_PER_PLAYER
                    || toCount >= MAX_PENDING_PROPOSALS_PER_PLAYER) {
                continue;
            }
            pairs.add(pair);
            perPlayer.put(value.from(), fromCount + 1);
            perPlayer.put(value.to(), toCount + 1);
            proposalsById.put(value.id(), value);
        }
    }

    /**
     * Allows each player in at most one pregnancy, whether as mother or father. Born children are
     * preloaded as reserved, so a candidate that is already born, is a parent or is claimed by an
     * earlier pregnancy is cleared from the record.
     */
    private void sanitizePregnancies(List<Pregnancy> saved) {
        if (saved == null) return;
        final Set<UUID> parents = new HashSet<>();
        final Set<UUID> reservedCandidates = new HashSet<>(lineagesByChild.keySet());
        saved.stream()
                .filter(value -> value != null && !value.mother().equals(value.father()))
                .sorted(Comparator.comparingLong(Pregnancy::conceivedAt)
                        .thenComparing(value -> value.id().toString()))
                .limit(MAX_PREGNANCIES)
                .forEach(value -> {
                    if (parents.contains(value.mother()) || parents.contains(value.father())) return;
                    parents.add(value.mother());
                    parents.add(value.father());
                    Pregnancy accepted = value;
                    if (value.candidate().isPresent()) {
                        final UUID candidate = value.candidate().get();
                        if (candidate.equals(value.mother()) || candidate.equals(value.father())
                                || !reservedCandidates.add(candidate)) {
                            accepted = value.withoutCandidate();
                            // Clearing a candidate does not change the entry count the constructor
                            // compares, so the data is marked dirty here explicitly.
                            setDirty();
                        }
                    }
                    // Any mother already in the map is in the parents set, so putIfAbsent always
                    // inserts at this point.
                    pregnanciesByMother.putIfAbsent(value.mother(), accepted);
                });
    }

    /**
     * An heir request is kept only if its pregnancy exists with the same mother and father and has
     * no candidate yet, and if its candidate is not born, not assigned and not a parent. The loop
     * then keeps one request per candidate and at most 8 per pregnancy.
     */
    private void sanitizeHeirRequests(List<HeirRequest> saved) {
        if (saved == null) return;
        final Set<UUID> candidates = new HashSet<>();
        final Map<UUID, Integer> perPregnancy = new HashMap<>();
        saved.stream()
                .filter(value -> value != null
                        && pregnanciesByMother.values().stream().anyMatch(pregnancy -> pregnancy.id()
                                .equals(value.pregnancyId())
                                && pregnancy.mother().equals(value.mother())
                                && pregnancy.father().equals(value.father())
                                && pregnancy.candidate().isEmpty()))
                .filter(value -> !lineagesByChild.containsKey(value.candidate())
                        && pregnancyForCandidate(value.candidate()).isEmpty()
                        && !value.candidate().equals(value.mother())
                        && !value.candidate().equals(value.father()))
                .sorted(Comparator.comparingLong(HeirRequest::createdAt)
                        .thenComparing(value -> value.id().toString()))
                .limit(MAX_HEIR_REQUESTS)
                .forEach(value -> {
                    final int count = perPregnancy.getOrDefault(value.pregnancyId(), 0);
                    if (candidates.contains(value.candidate())
                            || count >= MAX_HEIR_REQUESTS_PER_PREGNANCY
                            || heirRequestsById.containsKey(value.id())) {
                        return;
                    }
                    candidates.add(value.candidate());
                    perPregnancy.put(value.pregnancyId(), count + 1);
                    heirRequestsById.put(value.id(), value);
                });
    }

    /**
     * Drops records in which the child is listed as its own parent. The oldest records are kept
     * first, and the first record for each child wins.
     */
    private void sanitizeLineages(List<Lineage> saved) {
        if (saved == null) return;
        saved.stream()
                .filter(value -> value != null && !value.child().equals(value.mother())
                        && !value.child().equals(value.father()))
                .sorted(Comparator.comparingLong(Lineage::bornAt)
                        .thenComparing(value -> value.child().toString()))
                .limit(MAX_LINEAGES)
                .forEach(value -> lineagesByChild.putIfAbsent(value.child(), value));
    }

    /**
     * Compares two pairs without regard to order, so (a, b) matches (b, a).
     */
    private static boolean pair(UUID a, UUID b, UUID c, UUID d) {
        return pairKey(a, b).equals(pairKey(c, d));
    }

    /**
     * Orders the two ids by string comparison, so both directions produce the same key.
     */
    private static String pairKey(UUID first, UUID second) {
        return first.toString().compareTo(second.toString()) <= 0
                ? first + "|" + second : second + "|" + first;
    }

    /**
     * A missing list counts as zero, which matches the sanitize methods returning early on null.
     */
    private static int sizeOf(List<?> values) {
        return values == null ? 0 : values.size();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
