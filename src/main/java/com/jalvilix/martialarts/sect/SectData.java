/*
 * Keeps the server-wide registry of sects and runs every sect action against it: founding, seats,
 * invitations, membership and ranks, contribution and renown, diplomacy, holdings and raids. The
 * map of sects by id is the authoritative store, and four lookup maps (name key, player, holding
 * site and seat key to sect id) are derived from it by rebuildIndices. Each Sect is an immutable
 * record, so a change builds a new record, stores it with putSect, rebuilds the indices when
 * names, members, holdings or seats moved, and marks the data dirty so it is saved. Relations,
 * proposals and raids live in separate lists and are expired lazily whenever a query or action
 * passes a current tick. Loading runs the sanitize steps in a fixed order, because relations and
 * raids are checked against the sects and holding owners kept by the earlier steps.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-wide sect state: sects, their members, invitations, holdings and seats,
 * plus diplomacy, proposals and raids. Every nested value is codec-backed, and the
 * record constructors validate and bound their data again on construction.
 */
public final class SectData extends SavedData
{
	public static final int MAX_SECTS = 512;
	public static final int MAX_MEMBERS = 64;
	public static final int MAX_INVITES_PER_SECT = 16;
	public static final int MAX_HOLDINGS_PER_SECT = 4;
	/**
	 * Derived caps: 4,096 relations, 1,024 proposals and 64 simultaneous raids, which is 16 raids
	 * for each of the four holding slots.
	 */
	public static final int MAX_RELATIONS = MAX_SECTS * 8;
	public static final int MAX_PROPOSALS = MAX_SECTS * 2;
	public static final int MAX_ACTIVE_RAIDS = MAX_HOLDINGS_PER_SECT * 16;
	public static final int MAX_DAILY_ESSENCE = 64;
	public static final int RENOWN_PER_ESSENCE = 4;
	/**
	 * 12,000 ticks, which is ten minutes at twenty ticks per second; diplomacy proposals last
	 * twice as long and a raid lasts the same ten minutes.
	 */
	public static final long INVITE_TTL_TICKS = 20L * 60L * 10L;
	public static final long DIPLOMACY_TTL_TICKS = 20L * 60L * 20L;
	public static final long RAID_TTL_TICKS = 20L * 60L * 10L;
	/**
	 * 72,000 ticks, one hour; measured from a holding's lastRaidAt, which is set when a raid
	 * starts.
	 */
	public static final long RAID_COOLDOWN_TICKS = 20L * 60L * 60L;
	public static final int RAID_DEFENDER_KILL_TARGET = 3;
	public static final int MAX_RAID_NPC_TARGET = 12;
	/**
	 * Reward, debit and refund of contribution accept at most this much per call, the same 64 as
	 * the daily essence limit.
	 */
	public static final int MAX_CONTRIBUTION_REWARD = MAX_DAILY_ESSENCE;
	public static final long MAX_RENOWN = 10_000_000L;
	public static final int MAX_CONTRIBUTION = 10_000_000;
	/** Backwards-compatible name for the contribution cap. */
	@Deprecated public static final int MAX_REPUTATION = MAX_CONTRIBUTION;

	// Renown thresholds for tiers 1 through 5.
	private static final long[] TIER_RENOWN = {0L, 512L, 2_048L, 8_192L, 32_768L};

	/**
	 * These limits apply to the raw stored text; sect names are further cut to 3 to 24 code points
	 * by normalizeName when the Sect record is built.
	 */
	private static final Codec<String> NAME_CODEC = Codec.sizeLimitedString(96);
	private static final Codec<String> PLAYER_NAME_CODEC = Codec.sizeLimitedString(32);
	private static final Codec<String> SITE_ID_CODEC = Codec.sizeLimitedString(384);
	private static final Codec<String> IDENTIFIER_CODEC = Codec.sizeLimitedString(192);
	/**
	 * Accepts a value only when UUID.toString gives back the input after lower-casing it, so
	 * upper-case input loads but any other spelling that the parser accepts is rejected rather
	 * than silently rewritten.
	 */
	private static final Codec<java.util.UUID> UUID_CODEC = Codec.sizeLimitedString(36).comapFlatMap(raw -> {
		try
		{
			final var parsed = java.util.UUID.fromString(raw);
			return parsed.toString().equals(raw.toLowerCase(Locale.ROOT))
					? DataResult.success(parsed)
					: DataResult.error(() -> "non-canonical UUID");
		}
		catch (final IllegalArgumentException malformed)
		{
			return DataResult.error(() -> "invalid UUID");
		}
	}, java.util.UUID::toString);
	/**
	 * The list codecs bound how many entries each saved list may hold; the constructor trims and
	 * filters again after decoding.
	 */
	private static final Codec<List<Sect>> SECTS_CODEC = Sect.CODEC.listOf(0, MAX_SECTS);
	private static final Codec<List<Relation>> RELATIONS_CODEC = Relation.CODEC.listOf(0, MAX_RELATIONS);
	private static final Codec<List<DiplomacyProposal>> PROPOSALS_CODEC =
			DiplomacyProposal.CODEC.listOf(0, MAX_PROPOSALS);
	private static final Codec<List<Raid>> RAIDS_CODEC = Raid.CODEC.listOf(0, MAX_ACTIVE_RAIDS);

	/**
	 * The schema field is read with a default of 1, ignored on decode and always written as 2.
	 * Every list is written through a sorted getter, so saving the same state twice gives the same
	 * output.
	 */
	public static final Codec<SectData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.optionalFieldOf("schema", 1).forGetter(data -> 2),
			SECTS_CODEC.optionalFieldOf("sects", List.of()).forGetter(SectData::savedSects),
			RELATIONS_CODEC.optionalFieldOf("relations", List.of()).forGetter(SectData::savedRelations),
			PROPOSALS_CODEC.optionalFieldOf("proposals", List.of()).forGetter(SectData::savedProposals),
			RAIDS_CODEC.optionalFieldOf("raids", List.of()).forGetter(SectData::savedRaids))
			.apply(instance, (schema, sects, relations, proposals, raids) -> new SectData(sects, relations,
					proposals, raids)));

	/**
	 * SectData::new supplies the empty state for a world with no saved file; CODEC handles load
	 * and save.
	 */
	public static final SavedDataType<SectData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("martialarts", "sects"), SectData::new, CODEC);

	/**
	 * The authoritative store. Insertion order is kept because holdingAt returns the first match
	 * in this order and rebuildIndices lets later sects overwrite earlier entries.
	 */
	private final Map<java.util.UUID, Sect> sects = new LinkedHashMap<>();
	/**
	 * Canonical name key to sect id; derived, cleared and refilled by rebuildIndices, and used for
	 * uniqueness checks and lookup by name.
	 */
	private final Map<String, java.util.UUID> names = new HashMap<>();
	/**
	 * Player id to sect id, derived from every sect's member list; a player is in at most one sect
	 * because sanitizeSects and create refuse to place a player twice.
	 */
	private final Map<java.util.UUID, java.util.UUID> memberships = new HashMap<>();
	/**
	 * Holding site id to owning sect id, derived from each sect's holdings.
	 */
	private final Map<String, java.util.UUID> holdingOwners = new HashMap<>();
	/**
	 * Seat key from seatKey (dimension, a bar, then the packed core position) to the sect that
	 * holds that seat.
	 */
	private final Map<String, java.util.UUID> seatOwners = new HashMap<>();
	/**
	 * One entry per unordered sect pair, since each Relation orders its two ids; NEUTRAL is
	 * represented by having no entry at all.
	 */
	private final List<Relation> relations = new ArrayList<>();
	/**
	 * At most one proposal per unordered pair, because proposeDiplomacy removes any proposal in
	 * either direction before adding a new one.
	 */
	private final List<DiplomacyProposal> proposals = new ArrayList<>();
	/**
	 * At most one raid per site: beginRaid refuses a site that already has one and sanitizeRaids
	 * keeps only the first.
	 */
	private final List<Raid> raids = new ArrayList<>();

	public SectData()
	{
	}

	/**
	 * Order matters: relations, proposals and raids are filtered against the sects kept by
	 * sanitizeSects, and raids also against the holding owners it rebuilt.
	 */
	private SectData(final List<Sect> savedSects, final List<Relation> savedRelations,
					 final List<DiplomacyProposal> savedProposals, final List<Raid> savedRaids)
	{
		sanitizeSects(savedSects);
		sanitizeRelations(savedRelations);
		sanitizeProposals(savedProposals);
		sanitizeRaids(savedRaids);
	}

	/**
	 * The data is stored in the overworld's storage, so every dimension sees the same instance;
	 * computeIfAbsent creates an empty one through TYPE on first use.
	 */
	public static SectData get(final MinecraftServer server)
	{
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * Saves oldest first with the id string as tie-break, the same order sanitizeSects uses on
	 * load, so conflicts are resolved the same way after a reload.
	 */
	private List<Sect> savedSects()
	{
		return sects.values().stream()
				.sorted(Comparator.comparingLong(Sect::createdAt).thenComparing(sect -> sect.id().toString()))
				.toList();
	}

	/**
	 * Relations are already stored with ordered ids, so sorting by the two id strings gives a
	 * stable file order.
	 */
	private List<Relation> savedRelations()
	{
		return relations.stream()
				.sorted(Comparator.comparing((Relation relation) -> relation.first().toString())
						.thenComparing(relation -> relation.second().toString()))
				.toList();
	}

	private List<DiplomacyProposal> savedProposals()
	{
		return proposals.stream()
				.sorted(Comparator.comparing((DiplomacyProposal p) -> p.from().toString())
						.thenComparing(p -> p.to().toString()))
				.toList();
	}

	private List<Raid> savedRaids()
	{
		return raids.stream().sorted(Comparator.comparing(Raid::siteId)).toList();
	}

	/**
	 * Ranks by renown descending, then member count descending, then the earlier creation tick,
	 * then the name key. Example: two sects with 900 renown and 5 members each are ordered by
	 * which was founded first.
	 */
	public List<Sect> leaderboard()
	{
		return sects.values().stream().sorted(Comparator
				.comparingLong(Sect::renown)
				.reversed()
				.thenComparing(Comparator.comparingInt(
						(Sect sect) -> sect.members().size()).reversed())
				.thenComparingLong(Sect::createdAt)
				.thenComparing(Sect::nameKey)).toList();
	}

	public Optional<Sect> sect(final java.util.UUID id) { return Optional.ofNullable(sects.get(id)); }
	/**
	 * Goes through the membership index, so it only sees players recorded by the last
	 * rebuildIndices.
	 */
	public Optional<Sect> sectOf(final java.util.UUID playerId)
	{
		return Optional.ofNullable(memberships.get(playerId)).map(sects::get);
	}

	/**
	 * Null ids are never in the same sect; otherwise both players must map to the same sect id in
	 * the membership index.
	 */
	public boolean sameSect(final java.util.UUID firstPlayerId, final java.util.UUID secondPlayerId)
	{
		if (firstPlayerId == null || secondPlayerId == null) return false;
		final var firstSectId = memberships.get(firstPlayerId);
		return firstSectId != null && firstSectId.equals(memberships.get(secondPlayerId));
	}

	/**
	 * Normalizes and case-folds the query the same way names were stored, so a query of "  Azure
	 * Cloud " finds the sect stored as "azure cloud". A name that fails normalizeName gives an
	 * empty result.
	 */
	public Optional<Sect> sectByName(final String name)
	{
		return normalizeName(name).map(SectData::canonicalName).map(names::get).map(sects::get);
	}

	public Optional<Member> membership(final java.util.UUID playerId)
	{
		return sectOf(playerId).flatMap(sect -> sect.member(playerId));
	}

	public Optional<Seat> seat(final java.util.UUID sectId)
	{
		return sect(sectId).flatMap(Sect::seat);
	}

	/**
	 * Builds the key with the same seatKey helper that Seat.key uses, so lookups match exactly
	 * what rebuildIndices stored.
	 */
	public Optional<Sect> seatOwner(final String dimension, final long corePos)
	{
		return Optional.ofNullable(seatOwners.get(seatKey(dimension, corePos))).map(sects::get);
	}
	/**
	 * Linear search of the relation list; a missing pair, a null id or a sect paired with itself
	 * is NEUTRAL.
	 */
	public DiplomacyState relation(final java.util.UUID a, final java.util.UUID b)
	{
		if (a == null || b == null || a.equals(b)) return DiplomacyState.NEUTRAL;
		return relations.stream().filter(relation -> relation.matches(a, b))
				.map(Relation::state).findFirst().orElse(DiplomacyState.NEUTRAL);
	}

	/**
	 * Sorts the sect's relations by the other sect's name key, falling back to the other sect's id
	 * string when that sect is no longer stored.
	 */
	public List<Relation> relationsFor(final java.util.UUID sectId)
	{
		return relations.stream()
				.filter(relation -> relation.first().equals(sectId) || relation.second().equals(sectId))
				.sorted(Comparator.comparing(relation -> {
					final var other = relation.first().equals(sectId)
							? relation.second() : relation.first();
					final var sect = sects.get(other);
					return sect == null ? other.toString() : sect.nameKey();
				})).toList();
	}

	/**
	 * Finds the owner through the index, then scans that sect's holdings for the site; this
	 * depends on holdingOwners matching the sect records.
	 */
	public Optional<Holding> holding(final String siteId)
	{
		final var owner = holdingOwners.get(siteId);
		if (owner == null) return Optional.empty();
		return sects.get(owner).holdings().stream()
				.filter(holding -> holding.siteId().equals(siteId)).findFirst();
	}

	public Optional<Sect> holdingOwner(final String siteId)
	{
		return Optional.ofNullable(holdingOwners.get(siteId)).map(sects::get);
	}

	/**
	 * Scans every holding of every sect; if bounds overlap, the holding of the sect earliest in
	 * the map's insertion order wins.
	 */
	public Optional<Map.Entry<Sect, Holding>> holdingAt(final String dimension, final BlockPos pos)
	{
		for (final var sect : sects.values())
			for (final var holding : sect.holdings())
				if (holding.contains(dimension, pos))
					return Optional.of(Map.entry(sect, holding));
		return Optional.empty();
	}

	/**
	 * Expiring first can end raids, update holdings and award renown, so this query may change
	 * saved state.
	 */
	public Optional<Raid> activeRaid(final String siteId, final long now)
	{
		expireRaids(now);
		return raids.stream().filter(raid -> raid.siteId().equals(siteId)).findFirst();
	}

	/**
	 * Returns only incoming proposals, those addressed to the sect, after dropping expired ones.
	 */
	public List<DiplomacyProposal> proposalsFor(final java.util.UUID sectId, final long now)
	{
		expireProposals(now);
		return proposals.stream().filter(proposal -> proposal.to().equals(sectId)).toList();
	}

	/**
	 * Expired invitations are removed from every sect before collecting, so only active ones are
	 * returned, paired with the sect that issued them.
	 */
	public List<Map.Entry<Sect, Invitation>> invitationsFor(final java.util.UUID playerId, final long now)
	{
		expireInvitations(now);
		final List<Map.Entry<Sect, Invitation>> found = new ArrayList<>();
		for (final var sect : sects.values())
			for (final var invite : sect.invitations())
				if (invite.targetId().equals(playerId))
					found.add(Map.entry(sect, invite));
		return List.copyOf(found);
	}

	/**
	 * Founds a sect without a seat.
	 */
	public Action create(final java.util.UUID ownerId, final String ownerName, final String requestedName,
						 final long now)
	{
		return create(ownerId, ownerName, requestedName, now, null);
	}

	/**
	 * Creates a sect led by the owner and, when a seat is given, establishes it in
	 * the same step. Passing null creates the sect without a seat.
	 */
	public Action create(final java.util.UUID ownerId, final String ownerName, final String requestedName,
						 final long now, final Seat seat)
	{
		// Checks run in a fixed order and stop at the first failure: existing membership, invalid
		// name, taken name, sect limit, then the seat. An invalid seat is reported with the same
		// code as one already claimed.
		if (memberships.containsKey(ownerId)) return Action.of(ActionCode.ALREADY_MEMBER);
		final var normalized = normalizeName(requestedName);
		if (normalized.isEmpty()) return Action.of(ActionCode.INVALID_NAME);
		final var key = canonicalName(normalized.get());
		if (names.containsKey(key)) return Action.of(ActionCode.NAME_TAKEN);
		if (sects.size() >= MAX_SECTS) return Action.of(ActionCode.SECT_LIMIT);
		if (seat != null && (!validSeat(seat) || seatOwners.containsKey(seat.key())))
			return Action.of(ActionCode.SEAT_ALREADY_CLAIMED);

		java.util.UUID id;
		// Draws random ids until one is unused, so a new sect never replaces a stored one.
		do { id = java.util.UUID.randomUUID(); } while (sects.containsKey(id));
		// The founder joins as leader with zero contribution; a contribution day of -1 means no
		// day has been used yet, so the full daily allowance is available.
		final var master = new Member(ownerId, ownerName, Rank.SECT_LEADER, 0, 0L, -1L, 0, now);
		final var sect = new Sect(id, normalized.get(), key, ownerId, now, 0L,
				List.of(master), List.of(), List.of(), Optional.ofNullable(seat));
		putSect(sect);
		// The new sect's name, founder membership and optional seat only become visible to lookups
		// after the indices are rebuilt.
		rebuildIndices();
		setDirty();
		// The value is the new sect's tier, which is 1 because renown starts at zero.
		return Action.of(ActionCode.OK, id, sect.tier(), sect.name());
	}

	/** Establishes a seat for a sect that does not have one yet. */
	public Action establishSeat(final java.util.UUID actorId, final Seat seat)
	{
		// Only the leader passes MANAGE_SEAT. The occupant check lets the call through when the
		// seat key is unowned or already registered to this same sect.
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		if (actor == null || !Permission.MANAGE_SEAT.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (!validSeat(seat)) return Action.of(ActionCode.INVALID_TARGET);
		if (sect.seat().isPresent()) return Action.of(ActionCode.SEAT_ALREADY_ESTABLISHED);
		final var occupant = seatOwners.get(seat.key());
		if (occupant != null && !occupant.equals(sect.id()))
			return Action.of(ActionCode.SEAT_ALREADY_CLAIMED);
		putSect(sect.withSeat(Optional.of(seat)));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), 0, seat.dimension());
	}

	/**
	 * Rebinds an existing seat. Unlike establishment, this requires the sect to
	 * already have a seat.
	 */
	public Action moveSeat(final java.util.UUID actorId, final Seat seat)
	{
		// Moving to a key already registered to this sect is allowed, so re-saving the current
		// seat succeeds; the old key disappears from seatOwners on the rebuild.
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		if (actor == null || !Permission.MANAGE_SEAT.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (sect.seat().isEmpty()) return Action.of(ActionCode.SEAT_NOT_ESTABLISHED);
		if (!validSeat(seat)) return Action.of(ActionCode.INVALID_TARGET);
		final var occupant = seatOwners.get(seat.key());
		if (occupant != null && !occupant.equals(sect.id()))
			return Action.of(ActionCode.SEAT_ALREADY_CLAIMED);
		putSect(sect.withSeat(Optional.of(seat)));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), 0, seat.dimension());
	}

	/** Removes the sect's seat. */
	public Action clearSeat(final java.util.UUID actorId)
	{
		// Removing the seat frees its key for other sects once the indices are rebuilt.
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		if (actor == null || !Permission.MANAGE_SEAT.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (sect.seat().isEmpty()) return Action.of(ActionCode.SEAT_NOT_ESTABLISHED);
		putSect(sect.withSeat(Optional.empty()));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), 0, sect.name());
	}

	/** Removes only a freshly created sect that nothing else has touched yet. */
	boolean rollbackCreation(final java.util.UUID ownerId, final java.util.UUID sectId,
							 final long expectedCreatedAt)
	{
		// Refuses unless the sect still looks exactly as create left it: same founder and creation
		// tick, no renown, only the founder as member, no invitations or holdings, and no
		// relation, proposal or raid naming it. Any later activity makes the rollback return
		// false.
		final var sect = sects.get(sectId);
		if (sect == null || !sect.masterId().equals(ownerId)
				|| sect.createdAt() != expectedCreatedAt || sect.renown() != 0L
				|| sect.members().size() != 1
				|| !sect.members().getFirst().playerId().equals(ownerId)
				|| !sect.invitations().isEmpty() || !sect.holdings().isEmpty()
				|| relations.stream().anyMatch(relation -> relation.first().equals(sectId)
				|| relation.second().equals(sectId))
				|| proposals.stream().anyMatch(proposal -> proposal.from().equals(sectId)
				|| proposal.to().equals(sectId))
				|| raids.stream().anyMatch(raid -> raid.attacker().equals(sectId)
				|| raid.defender().equals(sectId)))
			return false;
		sects.remove(sectId);
		rebuildIndices();
		setDirty();
		return true;
	}

	public Action invite(final java.util.UUID actorId, final java.util.UUID targetId,
						 final String targetName, final long now)
	{
		// Needs INVITE, held from inner disciple upward; a player who is in any sect already
		// cannot be invited.
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		if (actor == null || !Permission.INVITE.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (memberships.containsKey(targetId)) return Action.of(ActionCode.TARGET_ALREADY_MEMBER);
		// The rebuilt list drops expired invitations and any earlier invitation for the same
		// target, so inviting again renews the expiry and the limit counts only other active
		// invitations. Example: with 16 active invitations for other players, the call fails with
		// INVITE_LIMIT.
		final var next = sect.invitations().stream()
				.filter(Invitation.class::isInstance)
				.filter(invite -> invite.active(now) && !invite.targetId().equals(targetId))
				.collect(Collectors.toCollection(ArrayList::new));
		if (next.size() >= MAX_INVITES_PER_SECT) return Action.of(ActionCode.INVITE_LIMIT);
		next.add(new Invitation(targetId, targetName, actorId, now, now + INVITE_TTL_TICKS));
		putSect(sect.withInvitations(next));
		setDirty();
		// The value is the invitation count including the new one.
		return Action.of(ActionCode.OK, sect.id(), next.size(), sect.name());
	}

	public Action accept(final java.util.UUID targetId, final String targetName,
						 final String sectName, final long now)
	{
		// The sect is looked up by name, so the invitation must be one that the named sect issued
		// to this player.
		if (memberships.containsKey(targetId)) return Action.of(ActionCode.ALREADY_MEMBER);
		final var sect = sectByName(sectName).orElse(null);
		if (sect == null) return Action.of(ActionCode.INVITE_MISSING);
		final var invitation = sect.invitations().stream()
				.filter(invite -> invite.targetId().equals(targetId)).findFirst().orElse(null);
		if (invitation == null) return Action.of(ActionCode.INVITE_MISSING);
		// An expired invitation is removed and reported; no other sect's state changes.
		if (!invitation.active(now))
		{
			putSect(sect.withInvitations(sect.invitations().stream()
					.filter(invite -> !invite.targetId().equals(targetId)).toList()));
			setDirty();
			return Action.of(ActionCode.INVITE_EXPIRED);
		}
		// Capacity follows the sect's tier; when full, the invitation stays so it can still be
		// accepted later if space opens before it expires.
		if (sect.members().size() >= sect.memberCapacity()) return Action.of(ActionCode.MEMBER_LIMIT);
		final List<Member> members = new ArrayList<>(sect.members());
		// New members always start as servants with no contribution.
		members.add(new Member(targetId, targetName, Rank.SERVANT, 0, 0L, -1L, 0, now));
		putSect(sect.withMembers(members).withInvitations(sect.invitations().stream()
				.filter(invite -> !invite.targetId().equals(targetId)).toList()));
		// Runs after the joined sect is stored, clearing this player's invitations from every
		// other sect as well.
		removeInvitationsFor(targetId);
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), members.size(), sect.name());
	}

	public Action leave(final java.util.UUID playerId)
	{
		final var sect = sectOf(playerId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		// The leader cannot leave; the role must first go to an elder with transfer, or the sect
		// must be disbanded.
		if (sect.masterId().equals(playerId)) return Action.of(ActionCode.MASTER_CANNOT_LEAVE);
		final var next = sect.members().stream()
				.filter(member -> !member.playerId().equals(playerId)).toList();
		putSect(sect.withMembers(next));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), next.size(), sect.name());
	}

	public Action kick(final java.util.UUID actorId, final java.util.UUID targetId)
	{
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		final var target = sect.member(targetId).orElse(null);
		if (target == null) return Action.of(ActionCode.TARGET_NOT_MEMBER);
		// The actor needs REMOVE_MEMBER and strictly more authority than the target. Example: an
		// elder (4) can remove a core disciple (3) but not another elder, while the leader (5) can
		// remove elders. Kicking oneself fails the same check.
		if (actor == null || !Permission.REMOVE_MEMBER.allows(actor.rank())
				|| actor.rank().authority() <= target.rank().authority())
			return Action.of(ActionCode.NO_PERMISSION);
		final var next = sect.members().stream()
				.filter(member -> !member.playerId().equals(targetId)).toList();
		putSect(sect.withMembers(next));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), next.size(), sect.name());
	}

	public Action changeRank(final java.util.UUID actorId, final java.util.UUID targetId, final int direction)
	{
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		final var target = sect.member(targetId).orElse(null);
		if (target == null) return Action.of(ActionCode.TARGET_NOT_MEMBER);
		// The actor needs MANAGE_RANKS and strictly more authority than the target, cannot change
		// their own rank or the leader's, and direction must be nonzero.
		if (actor == null || !Permission.MANAGE_RANKS.allows(actor.rank())
				|| actorId.equals(targetId)
				|| target.rank() == Rank.SECT_LEADER || direction == 0
				|| actor.rank().authority() <= target.rank().authority())
			return Action.of(ActionCode.NO_PERMISSION);
		// Only the sign of direction is used, so every call moves exactly one step. Example:
		// demoting a servant gives authority -1, which has no rank, and promoting an elder gives
		// SECT_LEADER; both return INVALID_RANK_CHANGE.
		final var nextAuthority = target.rank().authority() + Integer.signum(direction);
		final var nextRank = Rank.byAuthority(nextAuthority);
		if (nextRank == null || nextRank == Rank.SECT_LEADER)
			return Action.of(ActionCode.INVALID_RANK_CHANGE);
		// Moving into or out of ELDER, in either direction, needs APPOINT_ELDER, which only the
		// leader holds.
		final var elderBoundary = target.rank() == Rank.ELDER || nextRank == Rank.ELDER;
		if (elderBoundary && !Permission.APPOINT_ELDER.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		// Promotions check lifetime contribution, not the spendable balance. Example: inner
		// disciple to core disciple needs a lifetime total of at least 1,024; demotions skip the
		// check.
		if (direction > 0 && target.lifetimeContribution() < nextRank.minimumContribution())
			return Action.of(ActionCode.CONTRIBUTION_REQUIRED, sect.id(),
					(int) Math.min(Integer.MAX_VALUE, nextRank.minimumContribution()), sect.name());
		final var members = sect.members().stream()
				.map(member -> member.playerId().equals(targetId) ? member.withRank(nextRank) : member)
				.toList();
		// Membership does not change, so the indices are not rebuilt.
		putSect(sect.withMembers(members));
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), nextRank.authority(), sect.name());
	}

	public Action transfer(final java.util.UUID actorId, final java.util.UUID targetId)
	{
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		// Only the recorded master may hand over leadership, and only to a member who is currently
		// an elder.
		if (!sect.masterId().equals(actorId)) return Action.of(ActionCode.NO_PERMISSION);
		final var target = sect.member(targetId).orElse(null);
		if (target == null || targetId.equals(actorId)) return Action.of(ActionCode.TARGET_NOT_MEMBER);
		if (target.rank() != Rank.ELDER) return Action.of(ActionCode.INVALID_RANK_CHANGE);
		// The two ranks are swapped in one pass: the old leader becomes an elder and the target
		// becomes leader, together with the new masterId.
		final var members = sect.members().stream().map(member -> {
			if (member.playerId().equals(actorId)) return member.withRank(Rank.ELDER);
			if (member.playerId().equals(targetId)) return member.withRank(Rank.SECT_LEADER);
			return member;
		}).toList();
		putSect(sect.withMaster(targetId, members));
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), 0, sect.name());
	}

	public Action disband(final java.util.UUID actorId)
	{
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		// Only the recorded master may disband. Relations, proposals and raids that name the sect
		// are removed with it, while its invitations, holdings and seat are dropped along with the
		// record.
		if (!sect.masterId().equals(actorId)) return Action.of(ActionCode.NO_PERMISSION);
		final var id = sect.id();
		sects.remove(id);
		relations.removeIf(relation -> relation.first().equals(id) || relation.second().equals(id));
		proposals.removeIf(proposal -> proposal.from().equals(id) || proposal.to().equals(id));
		raids.removeIf(raid -> raid.attacker().equals(id) || raid.defender().equals(id));
		rebuildIndices();
		setDirty();
		// The value is the member count at the moment of disbanding.
		return Action.of(ActionCode.OK, id, sect.members().size(), sect.name());
	}

	/**
	 * Today's usage only counts while the stored day equals the given day. Example: 40 used on day
	 * 7 leaves 24 on day 7 and the full 64 on day 8.
	 */
	public int dailyRemaining(final java.util.UUID playerId, final long day)
	{
		final var member = membership(playerId).orElse(null);
		if (member == null) return 0;
		final var used = member.contributionDay() == day ? member.contributionToday() : 0;
		return Math.max(0, MAX_DAILY_ESSENCE - used);
	}

	public Action contribute(final java.util.UUID playerId, final int amount, final long day)
	{
		final var sect = sectOf(playerId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		// Amounts must be between 1 and 64 and fit within today's remaining allowance.
		if (amount <= 0 || amount > MAX_DAILY_ESSENCE) return Action.of(ActionCode.INVALID_AMOUNT);
		if (dailyRemaining(playerId, day) < amount) return Action.of(ActionCode.DAILY_LIMIT);
		final var members = sect.members().stream()
				.map(member -> member.playerId().equals(playerId) ? member.contribute(amount, day) : member)
				.toList();
		// Each essence adds four renown to the sect. Example: 10 essence gives the member 10
		// contribution and the sect 40 renown, which can raise the sect's tier.
		final var updated = sect.withMembers(members).addRenown((long) amount * RENOWN_PER_ESSENCE);
		putSect(updated);
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), amount * RENOWN_PER_ESSENCE, sect.name());
	}

	public int rewardContribution(final java.util.UUID playerId, final int amount)
	{
		// An out-of-range amount changes nothing and returns the player's current balance, or 0
		// when the player is in no sect.
		if (amount <= 0 || amount > MAX_CONTRIBUTION_REWARD) return membership(playerId)
				.map(Member::contribution).orElse(0);
		final var sect = sectOf(playerId).orElse(null);
		if (sect == null) return 0;
		final var members = sect.members().stream()
				.map(member -> member.playerId().equals(playerId) ? member.rewardContribution(amount) : member)
				.toList();
		// Rewards add renown one to one, unlike contribute's four per essence, and raise lifetime
		// contribution without touching the daily counter.
		putSect(sect.withMembers(members).addRenown(amount));
		setDirty();
		// Returns the member's new spendable balance.
		return members.stream().filter(member -> member.playerId().equals(playerId))
				.findFirst().map(Member::contribution).orElse(0);
	}

	/** Alias of rewardContribution; values are contribution. */
	public int rewardReputation(final java.util.UUID playerId, final int amount)
	{
		return rewardContribution(playerId, amount);
	}

	public boolean tryDebitContribution(final java.util.UUID playerId, final int amount)
	{
		// Debits are limited to 64 per call and require at least that much balance; lifetime
		// contribution is untouched, so rank requirements are unaffected.
		if (amount <= 0 || amount > MAX_CONTRIBUTION_REWARD) return false;
		final var sect = sectOf(playerId).orElse(null);
		final var member = sect == null ? null : sect.member(playerId).orElse(null);
		if (member == null || member.contribution() < amount) return false;
		final var next = sect.members().stream().map(candidate ->
						candidate.playerId().equals(playerId) ? candidate.debitContribution(amount) : candidate)
				.toList();
		putSect(sect.withMembers(next));
		setDirty();
		return true;
	}

	public int refundContribution(final java.util.UUID playerId, final int amount)
	{
		// Adds back to the spendable balance only, leaving lifetime contribution, renown and the
		// daily counter as they were.
		if (amount <= 0 || amount > MAX_CONTRIBUTION_REWARD)
			return membership(playerId).map(Member::contribution).orElse(0);
		final var sect = sectOf(playerId).orElse(null);
		if (sect == null) return 0;
		final var members = sect.members().stream()
				.map(member -> member.playerId().equals(playerId)
						? member.refundContribution(amount) : member)
				.toList();
		putSect(sect.withMembers(members));
		setDirty();
		return members.stream().filter(member -> member.playerId().equals(playerId))
				.findFirst().map(Member::contribution).orElse(0);
	}

	/**
	 * Spends contribution only while the player is still a member of the expected
	 * sect, so a changed or lost membership is never debited.
	 */
	public boolean trySpendContribution(final java.util.UUID playerId, final java.util.UUID expectedSectId,
										final int amount)
	{
		// Unlike tryDebitContribution, amounts up to the full contribution cap are accepted.
		if (playerId == null || expectedSectId == null
				|| amount <= 0 || amount > MAX_CONTRIBUTION) return false;
		final var sect = sectOf(playerId).orElse(null);
		final var member = sect == null ? null : sect.member(playerId).orElse(null);
		if (sect == null || !sect.id().equals(expectedSectId)
				|| member == null || member.contribution() < amount) return false;
		putSect(sect.withMembers(sect.members().stream().map(candidate ->
				candidate.playerId().equals(playerId)
						? candidate.debitContribution(amount) : candidate).toList()));
		setDirty();
		return true;
	}

	/**
	 * Returns contribution only to an unchanged source membership and never
	 * resurrects a departed member or credits a successor sect.
	 */
	public int refundSpentContribution(final java.util.UUID playerId,
										   final java.util.UUID expectedSectId, final int amount)
	{
		// Invalid input changes nothing and returns the player's current balance, or 0 for a null
		// player.
		if (playerId == null || expectedSectId == null
				|| amount <= 0 || amount > MAX_CONTRIBUTION) return playerId == null ? 0 : membership(playerId)
				.map(Member::contribution).orElse(0);
		final var sect = sectOf(playerId).orElse(null);
		// A player who left, or is now in another sect, gets 0 and no credit.
		if (sect == null || !sect.id().equals(expectedSectId)) return 0;
		final var members = sect.members().stream()
				.map(member -> member.playerId().equals(playerId)
						? member.refundContribution(amount) : member)
				.toList();
		putSect(sect.withMembers(members));
		setDirty();
		return members.stream().filter(member -> member.playerId().equals(playerId))
				.findFirst().map(Member::contribution).orElse(0);
	}

	public Action proposeDiplomacy(final java.util.UUID actorId, final java.util.UUID targetSectId,
								   final DiplomacyState state, final long now)
	{
		// Needs DIPLOMACY, held by elders and the leader; the target must be another stored sect.
		final var actorSect = sectOf(actorId).orElse(null);
		final var target = sects.get(targetSectId);
		if (actorSect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = actorSect.member(actorId).orElse(null);
		if (actor == null || !Permission.DIPLOMACY.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (target == null || target.id().equals(actorSect.id()))
			return Action.of(ActionCode.INVALID_TARGET);
		// A null state proposes NEUTRAL; proposing the state that already holds fails with
		// DIPLOMACY_UNCHANGED.
		final var proposed = state == null ? DiplomacyState.NEUTRAL : state;
		if (relation(actorSect.id(), target.id()) == proposed)
			return Action.of(ActionCode.DIPLOMACY_UNCHANGED);
		expireProposals(now);
		// Any proposal between the pair, in either direction, is dropped so the new proposal
		// replaces it.
		proposals.removeIf(proposal -> pairMatches(proposal.from(), proposal.to(),
				actorSect.id(), target.id()));
		if (proposals.size() >= MAX_PROPOSALS) return Action.of(ActionCode.DIPLOMACY_LIMIT);
		proposals.add(new DiplomacyProposal(actorSect.id(), target.id(), proposed,
				now, now + DIPLOMACY_TTL_TICKS));
		setDirty();
		// The value is the proposed state's ordinal, and the detail is the target sect's name.
		return Action.of(ActionCode.OK, target.id(), proposed.ordinal(), target.name());
	}

	public Action acceptDiplomacy(final java.util.UUID actorId, final java.util.UUID proposingSectId,
								  final long now)
	{
		final var actorSect = sectOf(actorId).orElse(null);
		final var proposing = sects.get(proposingSectId);
		if (actorSect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = actorSect.member(actorId).orElse(null);
		if (actor == null || !Permission.DIPLOMACY.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (proposing == null || proposing.id().equals(actorSect.id()))
			return Action.of(ActionCode.INVALID_TARGET);
		expireProposals(now);
		// Only a proposal sent from the proposing sect to the actor's sect can be accepted; one
		// the actor's own sect sent cannot.
		final var proposal = proposals.stream().filter(candidate ->
				candidate.from().equals(proposing.id()) && candidate.to().equals(actorSect.id())
						&& candidate.active(now)).findFirst().orElse(null);
		if (proposal == null) return Action.of(ActionCode.DIPLOMACY_MISSING);
		// The old relation is removed first; accepting NEUTRAL leaves no entry, which relation()
		// reads as NEUTRAL.
		relations.removeIf(relation -> relation.matches(actorSect.id(), proposing.id()));
		if (proposal.proposed() != DiplomacyState.NEUTRAL)
		{
			if (relations.size() >= MAX_RELATIONS) return Action.of(ActionCode.DIPLOMACY_LIMIT);
			// Relation's constructor orders the two ids, so which sect accepts does not matter for
			// storage.
			relations.add(new Relation(actorSect.id(), proposing.id(), proposal.proposed(), now));
		}
		// Every proposal between the pair, in either direction, is cleared once one is accepted.
		proposals.removeIf(candidate -> pairMatches(candidate.from(), candidate.to(),
				actorSect.id(), proposing.id()));
		setDirty();
		return Action.of(ActionCode.OK, proposing.id(), proposal.proposed().ordinal(), proposing.name());
	}

	/**
	 * Claims a reclaimed structure site for the actor's sect. Patronage sites need
	 * their population alive, pacification sites need it dead.
	 */
	public Action claimHolding(final java.util.UUID actorId, final StructureReclaimData.Site site, final long now)
	{
		// Needs HOLDINGS, held by elders and the leader; a null or disabled site reports
		// HOLDING_NOT_FOUND.
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		if (actor == null || !Permission.HOLDINGS.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (site == null || site.disabled()) return Action.of(ActionCode.HOLDING_NOT_FOUND);
		// Structures outside the six known paths have no acquisition path and cannot be claimed.
		final var path = acquisitionPath(site.structure()).orElse(null);
		if (path == null) return Action.of(ActionCode.HOLDING_UNSUPPORTED);
		if (holdingOwners.containsKey(site.siteId()))
			return Action.of(ActionCode.HOLDING_ALREADY_CLAIMED);
		// Example: a martial village needs tier 2, which means at least 512 renown; on failure the
		// value is the required tier and the detail the structure id.
		final var requiredTier = requiredTier(site.structure());
		if (sect.tier() < requiredTier)
			return Action.of(ActionCode.HOLDING_TIER, sect.id(), requiredTier, site.structure());
		if (sect.holdings().size() >= sect.holdingCapacity())
			return Action.of(ActionCode.HOLDING_LIMIT);
		// Patronage sites must still have their population alive and pacification sites must have
		// it dead; otherwise the claim is HOLDING_NOT_READY.
		if ((path == HoldingPath.PATRONAGE && site.triggerPopulationDead())
				|| (path == HoldingPath.PACIFICATION && !site.triggerPopulationDead()))
			return Action.of(ActionCode.HOLDING_NOT_READY);

		// lastRaidAt starts at minus the cooldown, so a raid can begin at any tick of zero or
		// more: now minus -72,000 is at least 72,000.
		final var holding = new Holding(site.siteId(), site.dimension(), site.structure(),
				site.bounds(), path, now, -RAID_COOLDOWN_TICKS, 0, 0);
		final List<Holding> holdings = new ArrayList<>(sect.holdings());
		holdings.add(holding);
		putSect(sect.withHoldings(holdings));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), requiredTier, site.structure());
	}

	public Action releaseHolding(final java.util.UUID actorId, final String siteId)
	{
		final var sect = sectOf(actorId).orElse(null);
		if (sect == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = sect.member(actorId).orElse(null);
		if (actor == null || !Permission.HOLDINGS.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		// Only the actor's own sect's holdings can be released.
		if (sect.holdings().stream().noneMatch(holding -> holding.siteId().equals(siteId)))
			return Action.of(ActionCode.HOLDING_NOT_FOUND);
		putSect(sect.withHoldings(sect.holdings().stream()
				.filter(holding -> !holding.siteId().equals(siteId)).toList()));
		// A raid on the released site is dropped with it; the site becomes claimable again after
		// the rebuild.
		raids.removeIf(raid -> raid.siteId().equals(siteId));
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.OK, sect.id(), 0, siteId);
	}

	public Action beginRaid(final java.util.UUID actorId, final String siteId, final int npcTarget, final long now)
	{
		// Expiring first frees sites whose raids timed out before the active-raid check below.
		expireRaids(now);
		final var attacker = sectOf(actorId).orElse(null);
		final var defender = holdingOwner(siteId).orElse(null);
		if (attacker == null) return Action.of(ActionCode.NOT_MEMBER);
		final var actor = attacker.member(actorId).orElse(null);
		if (actor == null || !Permission.HOLDINGS.allows(actor.rank()))
			return Action.of(ActionCode.NO_PERMISSION);
		if (defender == null || defender.id().equals(attacker.id()))
			return Action.of(ActionCode.INVALID_TARGET);
		// Raids need WAR between the two sects; allied or rival sects cannot raid each other.
		if (relation(attacker.id(), defender.id()) != DiplomacyState.WAR)
			return Action.of(ActionCode.RAID_RELATION);
		// The attacker needs a free holding slot because a successful capture moves the holding
		// into its own list.
		if (attacker.holdings().size() >= attacker.holdingCapacity())
			return Action.of(ActionCode.HOLDING_LIMIT);
		final var holding = defender.holdings().stream()
				.filter(candidate -> candidate.siteId().equals(siteId)).findFirst().orElse(null);
		if (holding == null) return Action.of(ActionCode.HOLDING_NOT_FOUND);
		if (raids.stream().anyMatch(raid -> raid.siteId().equals(siteId)))
			return Action.of(ActionCode.RAID_ACTIVE);
		// Example: a holding last raided at tick 10,000 can be raided again from tick 82,000.
		if (now - holding.lastRaidAt() < RAID_COOLDOWN_TICKS)
			return Action.of(ActionCode.RAID_COOLDOWN);
		if (raids.size() >= MAX_ACTIVE_RAIDS) return Action.of(ActionCode.RAID_LIMIT);

		// Example: a requested target of 40 becomes 12, and 0 or a negative number becomes 1.
		final var clampedNpcTarget = clamp(npcTarget, 1, MAX_RAID_NPC_TARGET);
		raids.add(new Raid(siteId, attacker.id(), defender.id(), now,
				now + RAID_TTL_TICKS, clampedNpcTarget, List.of(), 0));
		// Setting lastRaidAt at the start means the cooldown runs from this raid even if it ends
		// with no kills.
		replaceHolding(defender, holding, holding.raidStarted(now));
		setDirty();
		return Action.of(ActionCode.OK, defender.id(), clampedNpcTarget, siteId);
	}

	/** A unique slot prevents one kill from being credited repeatedly. */
	public Action creditRaidNpc(final String siteId, final java.util.UUID killerSectId, final int slot, final long now)
	{
		expireRaids(now);
		// Only the attacking sect's kills count toward the raid.
		final var raid = raids.stream()
				.filter(candidate -> candidate.siteId().equals(siteId)).findFirst().orElse(null);
		if (raid == null || !raid.attacker().equals(killerSectId)) return Action.of(ActionCode.INVALID_TARGET);
		// A repeated slot, or a negative one that the Raid constructor drops, leaves the count
		// unchanged and is answered as progress without marking the data dirty.
		final var credited = raid.credit(slot);
		if (credited.creditedSlots().size() == raid.creditedSlots().size())
			return Action.of(ActionCode.RAID_PROGRESS, raid.attacker(), credited.creditedSlots().size(), siteId);
		// The stored raid is replaced first, so a capture removes the record that is really listed.
		replaceRaid(raid, credited);
		// Example: with a target of 5, slots 0 through 3 report progress and the fifth distinct
		// slot triggers the capture.
		if (credited.creditedSlots().size() < credited.npcTarget())
		{
			setDirty();
			return Action.of(ActionCode.RAID_PROGRESS, raid.attacker(), credited.creditedSlots().size(), siteId);
		}
		return capture(credited, now);
	}

	public Action creditDefenderKill(final String siteId, final java.util.UUID killerSectId,
									 final java.util.UUID victimSectId, final long now)
	{
		expireRaids(now);
		final var raid = raids.stream()
				.filter(candidate -> candidate.siteId().equals(siteId)).findFirst().orElse(null);
		// Only kills by the defending sect of members of the attacking sect count.
		if (raid == null || !raid.defender().equals(killerSectId) || !raid.attacker().equals(victimSectId))
			return Action.of(ActionCode.INVALID_TARGET);
		final var defended = raid.defenderKill();
		replaceRaid(raid, defended);
		// The third defender kill ends the raid as a successful defense.
		if (defended.defenderKills() < RAID_DEFENDER_KILL_TARGET)
		{
			setDirty();
			return Action.of(ActionCode.RAID_PROGRESS, raid.defender(), defended.defenderKills(), siteId);
		}
		// A contested defense increments the holding's defense wins and gives the defender 100
		// renown.
		finishDefense(defended, now, true);
		return Action.of(ActionCode.RAID_DEFENDED, defended.defender(), defended.defenderKills(), siteId);
	}

	/** Ends timed-out raids as defenses and returns how many expired. */
	public int expireRaids(final long now)
	{
		// A raid is active through its expiry tick, so it ends on the first tick after that.
		final var expired = raids.stream().filter(raid -> !raid.active(now)).toList();
		if (expired.isEmpty()) return 0;
		for (final var raid : expired)
			finishDefense(raid, now, !raid.creditedSlots().isEmpty() || raid.defenderKills() > 0);
		return expired.size();
	}

	/** UUID remains canonical; this refreshes only a bounded display cache. */
	public void touchMemberName(final java.util.UUID playerId, final String playerName)
	{
		// Names of players in no sect are not stored.
		final var sect = sectOf(playerId).orElse(null);
		if (sect == null) return;
		final var member = sect.member(playerId).orElse(null);
		final var safe = safePlayerName(playerName);
		// Compares against the sanitized name, so an unchanged or equally cleaned name does not
		// mark the data dirty.
		if (member == null || member.lastKnownName().equals(safe)) return;
		putSect(sect.withMembers(sect.members().stream()
				.map(candidate -> candidate.playerId().equals(playerId)
						? candidate.withName(safe) : candidate)
				.toList()));
		setDirty();
	}

	/**
	 * Tier is one more than the highest threshold index reached, starting from 1. Example: 3,000
	 * renown passes 512 and 2,048 but not 8,192, giving tier 3; negative renown stays tier 1.
	 */
	public static int tierForRenown(final long renown)
	{
		var tier = 1;
		for (var i = 1; i < TIER_RENOWN.length; ++i)
			if (renown >= TIER_RENOWN[i]) tier = i + 1;
		return tier;
	}

	public static long renownForTier(final int tier)
	{
		// The tier is clamped to 1 through 5. Example: tier 0 gives 0, tier 4 gives 8,192 and tier
		// 9 gives 32,768.
		return TIER_RENOWN[clamp(tier, 1, TIER_RENOWN.length) - 1];
	}

	public static Optional<HoldingPath> acquisitionPath(final String structure)
	{
		// Matches only the path after the first colon, lower-cased, so the namespace is ignored: a
		// structure id whose path is "Dojo" maps to PATRONAGE.
		return switch (structurePath(structure))
		{
			case "bandit_camp", "bandit_fortress" -> Optional.of(HoldingPath.PACIFICATION);
			case "dojo", "martial_village", "grandmaster_pavilion", "ancient_temple" ->
					Optional.of(HoldingPath.PATRONAGE);
			default -> Optional.empty();
		};
	}

	/**
	 * Unknown structures need Integer.MAX_VALUE, which no tier reaches.
	 */
	public static int requiredTier(final String structure)
	{
		return switch (structurePath(structure))
		{
			case "dojo" -> 1;
			case "bandit_camp" -> 1;
			case "martial_village" -> 2;
			case "grandmaster_pavilion" -> 3;
			case "bandit_fortress" -> 3;
			case "ancient_temple" -> 4;
			default -> Integer.MAX_VALUE;
		};
	}

	public static Optional<String> normalizeName(final String raw)
	{
		if (raw == null) return Optional.empty();
		// NFKC folds compatibility forms such as full-width letters into their plain forms before
		// checks, and strip removes Unicode edge whitespace.
		var normalized = Normalizer.normalize(raw, Normalizer.Form.NFKC).strip();
		for (var i = 0; i < normalized.length();)
		{
			final var cp = normalized.codePointAt(i);
			final var type = Character.getType(cp);
			// Any control, format, line or paragraph separator character rejects the whole name
			// instead of being removed.
			if (Character.isISOControl(cp) || type == Character.FORMAT
					|| type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR)
				return Optional.empty();
			i += Character.charCount(cp);
		}
		// Runs of spaces collapse to one, and the 3 to 24 code point range is measured afterwards.
		// Example: "  Azure   Cloud " becomes "Azure Cloud", 11 code points.
		normalized = normalized.replaceAll("\\s+", " ");
		final var codePoints = normalized.codePointCount(0, normalized.length());
		if (codePoints < 3 || codePoints > 24) return Optional.empty();
		return Optional.of(normalized);
	}

	/** Case folding is Locale.ROOT; names are not protected against visual confusables. */
	public static String canonicalName(final String name)
	{
		// Normalizes again before folding, so it accepts raw input as well as names that are
		// already normalized; an invalid name gives an empty key.
		return normalizeName(name).orElse("").toLowerCase(Locale.ROOT);
	}

	private Action capture(final Raid raid, final long now)
	{
		// If either sect is gone the raid is dropped with no reward.
		final var attacker = sects.get(raid.attacker());
		final var defender = sects.get(raid.defender());
		if (attacker == null || defender == null)
		{
			raids.remove(raid);
			setDirty();
			return Action.of(ActionCode.INVALID_TARGET);
		}
		final var holding = defender.holdings().stream()
				.filter(candidate -> candidate.siteId().equals(raid.siteId())).findFirst().orElse(null);
		// If the holding vanished or the attacker's slots are full, the raid ends as a contested
		// defense and reports a value of 0.
		if (holding == null || attacker.holdings().size() >= attacker.holdingCapacity())
		{
			finishDefense(raid, now, true);
			return Action.of(ActionCode.RAID_DEFENDED, defender.id(), 0, raid.siteId());
		}
		final List<Holding> defenderHoldings = defender.holdings().stream()
				.filter(candidate -> !candidate.siteId().equals(raid.siteId())).toList();
		final List<Holding> attackerHoldings = new ArrayList<>(attacker.holdings());
		// The captured holding keeps its site and bounds, switches to CONQUEST, restarts its claim
		// and raid ticks, and adds one raid loss.
		attackerHoldings.add(holding.conquered(now));
		// Example: a target of 12 gives 250 + 12 * 50 = 850 renown to the attacker; the defender
		// loses no renown.
		final var reward = 250 + raid.npcTarget() * 50;
		// The defender is stored first, then the attacker; the rebuild then moves the site's owner
		// entry to the attacker.
		putSect(defender.withHoldings(defenderHoldings));
		putSect(attacker.withHoldings(attackerHoldings).addRenown(reward));
		raids.remove(raid);
		rebuildIndices();
		setDirty();
		return Action.of(ActionCode.RAID_CAPTURED, attacker.id(), reward, raid.siteId());
	}

	private void finishDefense(final Raid raid, final long now, final boolean contested)
	{
		// The raid is removed before any check, so it always ends even if the defender is gone.
		raids.remove(raid);
		final var defender = sects.get(raid.defender());
		if (defender == null)
		{
			setDirty();
			return;
		}
		final var holding = defender.holdings().stream()
				.filter(candidate -> candidate.siteId().equals(raid.siteId())).findFirst().orElse(null);
		if (holding != null && contested)
		{
			replaceHolding(defender, holding, holding.defended(now));
			// replaceHolding stored a new defender record, so it is read back here; adding renown
			// to the earlier variable would overwrite the holding update.
			final var updated = sects.get(defender.id());
			putSect(updated.addRenown(100L));
		}
		setDirty();
	}

	private void replaceRaid(final Raid before, final Raid after)
	{
		// Finds the raid by record equality; if it is not listed, nothing changes.
		final var index = raids.indexOf(before);
		if (index >= 0) raids.set(index, after);
	}

	private void replaceHolding(final Sect sect, final Holding before, final Holding after)
	{
		// Matches by site id, so the replacement takes the place of the old holding in the list.
		final var next = sect.holdings().stream()
				.map(holding -> holding.siteId().equals(before.siteId()) ? after : holding).toList();
		putSect(sect.withHoldings(next));
	}

	private void removeInvitationsFor(final java.util.UUID targetId)
	{
		// Iterates over a snapshot of the sects while putSect stores updated records, and only
		// stores sects whose list actually shrank.
		for (final var sect : List.copyOf(sects.values()))
		{
			final var next = sect.invitations().stream()
					.filter(invite -> !invite.targetId().equals(targetId)).toList();
			if (next.size() != sect.invitations().size()) putSect(sect.withInvitations(next));
		}
	}

	/**
	 * Returns the number of invitations removed across all sects and marks dirty only when that is
	 * above zero.
	 */
	private int expireInvitations(final long now)
	{
		var removed = 0;
		for (final var sect : List.copyOf(sects.values()))
		{
			final var next = sect.invitations().stream().filter(invite -> invite.active(now)).toList();
			if (next.size() == sect.invitations().size()) continue;
			removed += sect.invitations().size() - next.size();
			putSect(sect.withInvitations(next));
		}
		if (removed > 0) setDirty();
		return removed;
	}

	/**
	 * Returns how many proposals were dropped; an expiry tick equal to now still counts as active.
	 */
	private int expireProposals(final long now)
	{
		final var before = proposals.size();
		proposals.removeIf(proposal -> !proposal.active(now));
		if (proposals.size() != before) setDirty();
		return before - proposals.size();
	}

	/**
	 * Replaces by id without touching the indices; callers rebuild them when names, members,
	 * holdings or seats changed.
	 */
	private void putSect(final Sect sect)
	{
		sects.put(sect.id(), sect);
	}

	/**
	 * Rebuilds every index from scratch in map order, so if two sects listed the same key the
	 * later one would win.
	 */
	private void rebuildIndices()
	{
		names.clear();
		memberships.clear();
		holdingOwners.clear();
		seatOwners.clear();
		for (final var sect : sects.values())
		{
			names.put(sect.nameKey(), sect.id());
			for (final var member : sect.members()) memberships.put(member.playerId(), sect.id());
			for (final var holding : sect.holdings()) holdingOwners.put(holding.siteId(), sect.id());
			sect.seat().ifPresent(seat -> seatOwners.put(seat.key(), sect.id()));
		}
	}

	private void sanitizeSects(final List<Sect> saved)
	{
		if (saved == null) return;
		final Set<java.util.UUID> globalMembers = new HashSet<>();
		final Set<String> globalHoldings = new HashSet<>();
		final Set<String> globalSeats = new HashSet<>();
		// Sects are processed oldest first, then by id string, so the older sect wins any name,
		// member, holding or seat conflict, and at most 512 are considered.
		saved.stream().filter(Objects::nonNull)
				.sorted(Comparator.comparingLong(Sect::createdAt).thenComparing(sect -> sect.id().toString()))
				.limit(MAX_SECTS).forEach(raw -> {
					final var validName = normalizeName(raw.name());
					// Sects whose names fail normalization, and sects whose id, name key or master
					// is already taken, are skipped entirely.
					if (validName.isEmpty()) return;
					final var key = canonicalName(validName.get());
					if (sects.containsKey(raw.id()) || names.containsKey(key)
							|| globalMembers.contains(raw.masterId())) return;
					final LinkedHashMap<java.util.UUID, Member> members = new LinkedHashMap<>();
					// Null entries, players already placed in an earlier sect, and duplicate
					// player ids within this sect are dropped.
					for (final var member : raw.members())
						if (member == null || globalMembers.contains(member.playerId())
								|| members.size() >= MAX_MEMBERS) continue;
						else members.putIfAbsent(member.playerId(), member);
					// If the master is missing from the member list, a leader placeholder named
					// "Unknown" that joined at the sect's creation tick is put in.
					final var master = members.getOrDefault(raw.masterId(), new Member(raw.masterId(),
							"Unknown", Rank.SECT_LEADER, 0, 0L, -1L, 0, raw.createdAt()));
					final List<Member> safeMembersMutable = new ArrayList<>();
					// The master always comes first with the leader rank, and any other member
					// saved as leader is demoted to elder, so each sect has exactly one leader.
					safeMembersMutable.add(master.withRank(Rank.SECT_LEADER));
					members.values().stream()
							.filter(candidate -> !candidate.playerId().equals(raw.masterId()))
							.map(candidate -> candidate.rank() == Rank.SECT_LEADER
									? candidate.withRank(Rank.ELDER) : candidate)
							.limit(MAX_MEMBERS - 1L).forEach(safeMembersMutable::add);
					final var safeMembers = List.copyOf(safeMembersMutable);
					// Invitations for players already in this sect are dropped, and only the first
					// invitation per target is kept, up to 16.
					final var safeInvites = raw.invitations().stream().filter(Objects::nonNull)
							.filter(invite -> !members.containsKey(invite.targetId()))
							.filter(distinctBy(Invitation::targetId))
							.limit(MAX_INVITES_PER_SECT).toList();
					// Holdings must pass validHolding, and a site id can belong to only one sect
					// across the whole load.
					final var safeHoldings = raw.holdings().stream()
							.filter(SectData::validHolding)
							.filter(holding -> globalHoldings.add(holding.siteId()))
							.limit(MAX_HOLDINGS_PER_SECT).toList();
					// A seat key already taken by an earlier sect is dropped, leaving this sect
					// without a seat.
					final var safeSeat = raw.seat().filter(SectData::validSeat)
							.filter(seat -> globalSeats.add(seat.key()));
					final var sect = new Sect(raw.id(), validName.get(), key, raw.masterId(),
							raw.createdAt(), raw.renown(), safeMembers, safeInvites, safeHoldings, safeSeat);
					sects.put(sect.id(), sect);
					// The name key is recorded here as well, so later sects with the same name are
					// rejected during the same pass.
					names.put(key, sect.id());
					// Members are marked as placed only after the sect is accepted, so a rejected
					// sect does not block its players.
					safeMembers.forEach(candidate -> globalMembers.add(candidate.playerId()));
				});
		// Fills in memberships, holding owners and seat owners from the accepted sects before
		// relations and raids are checked.
		rebuildIndices();
	}

	private void sanitizeRelations(final List<Relation> saved)
	{
		if (saved == null) return;
		final Set<String> pairs = new HashSet<>();
		// Keeps only non-neutral relations between two distinct surviving sects, and only the
		// first for each unordered pair.
		saved.stream().filter(Objects::nonNull)
				.filter(relation -> relation.state() != DiplomacyState.NEUTRAL
						&& sects.containsKey(relation.first()) && sects.containsKey(relation.second())
						&& !relation.first().equals(relation.second()))
				.filter(relation -> pairs.add(pairKey(relation.first(), relation.second())))
				.limit(MAX_RELATIONS).forEach(relations::add);
	}

	private void sanitizeProposals(final List<DiplomacyProposal> saved)
	{
		if (saved == null) return;
		final Set<String> pairs = new HashSet<>();
		// Expiry is not checked here; expired proposals are dropped the next time a method expires
		// them.
		saved.stream().filter(Objects::nonNull)
				.filter(proposal -> sects.containsKey(proposal.from()) && sects.containsKey(proposal.to())
						&& !proposal.from().equals(proposal.to()))
				.filter(proposal -> pairs.add(pairKey(proposal.from(), proposal.to())))
				.limit(MAX_PROPOSALS).forEach(proposals::add);
	}

	private void sanitizeRaids(final List<Raid> saved)
	{
		if (saved == null) return;
		final Set<String> sites = new HashSet<>();
		// holdingOwners already holds the load's owners. An unowned site defaults to the attacker,
		// which never equals the defender, so raids on unowned sites are dropped along with those
		// whose defender no longer owns the site.
		saved.stream().filter(Objects::nonNull)
				.filter(raid -> sects.containsKey(raid.attacker()) && sects.containsKey(raid.defender())
						&& !raid.attacker().equals(raid.defender())
						&& holdingOwners.getOrDefault(raid.siteId(), raid.attacker()).equals(raid.defender()))
				.filter(raid -> sites.add(raid.siteId()))
				.limit(MAX_ACTIVE_RAIDS).forEach(raids::add);
	}

	private static boolean validHolding(final Holding holding)
	{
		// The three string fields are blank only when missing, since the constructor turns null
		// into empty strings.
		if (holding == null || holding.siteId().isBlank() || holding.dimension().isBlank()
				|| holding.structure().isBlank()) return false;
		final var box = holding.bounds();
		// The subtraction is done in long so extreme coordinates cannot overflow; the bounds may
		// span at most 256 blocks on X and Z and 512 on Y.
		return (long) box.maxX() - box.minX() <= 256L
				&& (long) box.maxZ() - box.minZ() <= 256L
				&& (long) box.maxY() - box.minY() <= 512L;
	}

	private static boolean validSeat(final Seat seat)
	{
		// The dimension must be a parseable resource identifier of at most 192 characters; the
		// position is not checked.
		return seat != null && !seat.dimension().isBlank() && seat.dimension().length() <= 192
				&& Identifier.tryParse(seat.dimension()) != null;
	}

	private static String seatKey(final String dimension, final long corePos)
	{
		// Example: dimension "minecraft:overworld" and core position 123 give
		// "minecraft:overworld|123"; a null dimension gives "|123".
		return (dimension == null ? "" : dimension) + '|' + corePos;
	}

	private static String safePlayerName(final String raw)
	{
		// Control and format characters are removed and the result is cut to 32 code points; null,
		// blank or fully removed input becomes "Unknown".
		if (raw == null || raw.isBlank()) return "Unknown";
		final var safe = new StringBuilder();
		raw.codePoints().filter(cp -> !Character.isISOControl(cp)
						&& Character.getType(cp) != Character.FORMAT)
				.limit(32L).forEach(safe::appendCodePoint);
		return safe.isEmpty() ? "Unknown" : safe.toString();
	}

	private static String structurePath(final String structure)
	{
		// A null structure gives an empty path, which matches no known structure.
		if (structure == null) return "";
		final var split = structure.indexOf(':');
		return (split >= 0 ? structure.substring(split + 1) : structure).toLowerCase(Locale.ROOT);
	}

	private static java.util.UUID[] ordered(final java.util.UUID a, final java.util.UUID b)
	{
		// Orders by the id strings rather than UUID.compareTo, so the same pair always comes out
		// in the same order regardless of argument order.
		return a.toString().compareTo(b.toString()) <= 0 ? new java.util.UUID[]{a, b}
				: new java.util.UUID[]{b, a};
	}

	private static boolean pairMatches(final java.util.UUID a, final java.util.UUID b,
									   final java.util.UUID c, final java.util.UUID d)
	{
		// True when both pairs name the same two sects, in either order.
		return pairKey(a, b).equals(pairKey(c, d));
	}

	private static String pairKey(final java.util.UUID a, final java.util.UUID b)
	{
		final var pair = ordered(a, b);
		return pair[0] + "|" + pair[1];
	}

	/**
	 * The predicate holds its own seen-set, so each call suits exactly one stream.
	 */
	private static <T> Predicate<T> distinctBy(final Function<T, ?> key)
	{
		final Set<Object> seen = new HashSet<>();
		return value -> seen.add(key.apply(value));
	}

	private static int clamp(final int value, final int minimum, final int maximum)
	{
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Authorities run 0 through 5 without gaps, so byAuthority can step one rank at a time; the
	 * minimum contribution is compared against a member's lifetime total when promoting into that
	 * rank.
	 */
	public enum Rank
	{
		SERVANT(0, 0L), OUTER_DISCIPLE(1, 64L), INNER_DISCIPLE(2, 256L),
		CORE_DISCIPLE(3, 1_024L), ELDER(4, 4_096L), SECT_LEADER(5, 4_096L);

		private final int authority;
		private final long minimumContribution;

		Rank(final int authority, final long minimumContribution)
		{
			this.authority = authority;
			this.minimumContribution = minimumContribution;
		}

		public int authority() { return authority; }
		public long minimumContribution() { return minimumContribution; }
		/**
		 * Returns null for authorities outside 0 through 5, which changeRank reports as an invalid
		 * rank change.
		 */
		public static Rank byAuthority(final int authority)
		{
			for (final var rank : values()) if (rank.authority == authority) return rank;
			return null;
		}
		public String translationKey() { return "sect_rank.martialarts." + name().toLowerCase(Locale.ROOT); }
		/**
		 * Older or alternate names map to the current ranks and unknown text becomes servant;
		 * encoding writes the lower-case enum name, so a loaded "sect_master" is saved as
		 * "sect_leader".
		 */
		private static final Codec<Rank> CODEC = Codec.STRING.xmap(raw -> {
			if (raw == null) return SERVANT;
			return switch (raw.toLowerCase(Locale.ROOT))
			{
				case "sect_master", "sect_leader" -> SECT_LEADER;
				case "elder" -> ELDER;
				case "core_disciple" -> CORE_DISCIPLE;
				case "inner_disciple" -> INNER_DISCIPLE;
				case "outer_disciple", "disciple" -> OUTER_DISCIPLE;
				case "servant" -> SERVANT;
				default -> SERVANT;
			};
		}, value -> value.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Each permission names the lowest rank that holds it and allows any rank with at least that
	 * authority; a null rank is never allowed.
	 */
	public enum Permission
	{
		INVITE(Rank.INNER_DISCIPLE), ISSUE_QUEST(Rank.CORE_DISCIPLE),
		MAINTAIN_FORMATIONS(Rank.CORE_DISCIPLE), REMOVE_MEMBER(Rank.ELDER),
		MANAGE_RANKS(Rank.ELDER), APPOINT_ELDER(Rank.SECT_LEADER),
		DIPLOMACY(Rank.ELDER), HOLDINGS(Rank.ELDER),
		MANAGE_EXCHANGE(Rank.ELDER), MANAGE_BOUNDARIES(Rank.ELDER),
		MANAGE_SEAT(Rank.SECT_LEADER), DISBAND(Rank.SECT_LEADER);

		private final Rank minimum;
		Permission(final Rank minimum) { this.minimum = minimum; }
		public boolean allows(final Rank rank) { return rank != null && rank.authority() >= minimum.authority(); }
	}

	public enum DiplomacyState
	{
		NEUTRAL, ALLIED, RIVAL, WAR;
		public String translationKey() { return "sect_diplomacy.martialarts." + name().toLowerCase(Locale.ROOT); }
		/**
		 * Matching ignores case; an unknown name loads as NEUTRAL, and sanitizeRelations then
		 * drops any relation stored that way.
		 */
		private static final Codec<DiplomacyState> CODEC = Codec.STRING.xmap(raw -> {
			try { return valueOf(raw.toUpperCase(Locale.ROOT)); }
			catch (final IllegalArgumentException malformed) { return NEUTRAL; }
		}, value -> value.name().toLowerCase(Locale.ROOT));
	}

	public enum HoldingPath
	{
		PATRONAGE, PACIFICATION, CONQUEST;
		public String translationKey() { return "sect_holding_path.martialarts." + name().toLowerCase(Locale.ROOT); }
		/**
		 * An unknown path name loads as PATRONAGE.
		 */
		private static final Codec<HoldingPath> CODEC = Codec.STRING.xmap(raw -> {
			try { return valueOf(raw.toUpperCase(Locale.ROOT)); }
			catch (final IllegalArgumentException malformed) { return PATRONAGE; }
		}, value -> value.name().toLowerCase(Locale.ROOT));
	}

	public enum ActionCode
	{
		OK, INVALID_NAME, NAME_TAKEN, REALM_REQUIRED, ALREADY_MEMBER, NOT_MEMBER, SECT_LIMIT, MEMBER_LIMIT,
		NO_PERMISSION, TARGET_ALREADY_MEMBER, TARGET_NOT_MEMBER, INVITE_LIMIT, INVITE_MISSING,
		INVITE_EXPIRED, INVALID_RANK_CHANGE, MASTER_CANNOT_LEAVE, INVALID_TARGET, DAILY_LIMIT,
		INVALID_AMOUNT, DIPLOMACY_MISSING, DIPLOMACY_UNCHANGED, DIPLOMACY_LIMIT,
		HOLDING_UNSUPPORTED, HOLDING_ALREADY_CLAIMED, HOLDING_NOT_FOUND, HOLDING_LIMIT,
		HOLDING_TIER, HOLDING_NOT_READY, CONTRIBUTION_REQUIRED,
		SEAT_ALREADY_ESTABLISHED, SEAT_ALREADY_CLAIMED, SEAT_NOT_ESTABLISHED,
		FOUNDATION_REQUIRED, FOUNDATION_DORMANT, FOUNDATION_BOUND, RAID_RELATION,
		RAID_ACTIVE, RAID_COOLDOWN, RAID_LIMIT, RAID_PROGRESS, RAID_CAPTURED, RAID_DEFENDED
	}

	/**
	 * The subject sect may be null on failures; the meaning of value and detail depends on the
	 * code, such as a tier, a count, a renown reward or a site id.
	 */
	public record Action(ActionCode code, java.util.UUID subjectSect, int value, String detail)
	{
		public Action
		{
			// A null code becomes INVALID_TARGET and a null detail becomes an empty string.
			code = code == null ? ActionCode.INVALID_TARGET : code;
			detail = detail == null ? "" : detail;
		}
		public boolean success()
		{
			// Raid progress, capture and defense all count as success, since each records a change
			// for the caller to report.
			return switch (code)
			{
				case OK, RAID_PROGRESS, RAID_CAPTURED, RAID_DEFENDED -> true;
				default -> false;
			};
		}
		private static Action of(final ActionCode code) { return new Action(code, null, 0, ""); }
		private static Action of(final ActionCode code, final java.util.UUID sect, final int value, final String detail)
		{ return new Action(code, sect, value, detail); }
	}

	/**
	 * reputation is the spendable contribution balance returned by contribution();
	 * lifetimeContribution only grows through contribute and rewards and is what rank promotions
	 * check.
	 */
	public record Member(java.util.UUID playerId, String lastKnownName, Rank rank, int reputation,
						 long lifetimeContribution, long contributionDay, int contributionToday, long joinedAt)
	{
		public static final Codec<Member> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUID_CODEC.fieldOf("player_id").forGetter(Member::playerId),
				PLAYER_NAME_CODEC.optionalFieldOf("last_known_name", "Unknown").forGetter(Member::lastKnownName),
				Rank.CODEC.optionalFieldOf("rank", Rank.SERVANT).forGetter(Member::rank),
				Codec.INT.optionalFieldOf("reputation", 0).forGetter(Member::reputation),
				Codec.LONG.optionalFieldOf("lifetime_contribution", 0L).forGetter(Member::lifetimeContribution),
				Codec.LONG.optionalFieldOf("contribution_day", -1L).forGetter(Member::contributionDay),
				Codec.INT.optionalFieldOf("contribution_today", 0).forGetter(Member::contributionToday),
				Codec.LONG.optionalFieldOf("joined_at", 0L).forGetter(Member::joinedAt))
				.apply(instance, Member::new));
		public Member
		{
			// Every member is clamped on construction, whether decoded or built in code: balances
			// and lifetime totals to 0 through ten million, today's usage to 0 through 64.
			lastKnownName = safePlayerName(lastKnownName);
			rank = rank == null ? Rank.SERVANT : rank;
			reputation = clamp(reputation, 0, MAX_CONTRIBUTION);
			lifetimeContribution = Math.max(0L, Math.min(MAX_CONTRIBUTION, lifetimeContribution));
			contributionToday = clamp(contributionToday, 0, MAX_DAILY_ESSENCE);
			joinedAt = Math.max(0L, joinedAt);
		}
		public Member withRank(final Rank next) { return new Member(playerId, lastKnownName, next, reputation, lifetimeContribution, contributionDay, contributionToday, joinedAt); }
		public Member withName(final String name) { return new Member(playerId, name, rank, reputation, lifetimeContribution, contributionDay, contributionToday, joinedAt); }
		public int contribution() { return reputation; }
		public Member contribute(final int amount, final long day)
		{
			// A new day resets today's usage before adding. Example: 30 used on day 5, then 10 on
			// day 6, leaves 10 used on day 6.
			final var today = contributionDay == day ? contributionToday : 0;
			return new Member(playerId, lastKnownName, rank, clamp(reputation + amount, 0, MAX_CONTRIBUTION),
					Math.min(MAX_CONTRIBUTION, lifetimeContribution + amount), day, Math.min(MAX_DAILY_ESSENCE, today + amount), joinedAt);
		}
		public Member rewardContribution(final int amount)
		{
			// Rewards raise the balance and the lifetime total but leave the daily counter alone,
			// so they never consume the essence allowance.
			return new Member(playerId, lastKnownName, rank, clamp(reputation + amount, 0, MAX_CONTRIBUTION),
					Math.min(MAX_CONTRIBUTION, lifetimeContribution + Math.max(0, amount)), contributionDay, contributionToday, joinedAt);
		}
		public Member debitContribution(final int amount)
		{
			// The balance never drops below zero, and a negative amount is treated as zero.
			return new Member(playerId, lastKnownName, rank, Math.max(0, reputation - Math.max(0, amount)),
					lifetimeContribution, contributionDay, contributionToday, joinedAt);
		}
		public Member refundContribution(final int amount)
		{
			// A refund restores only the balance and leaves the lifetime total unchanged.
			return new Member(playerId, lastKnownName, rank,
					clamp(reputation + Math.max(0, amount), 0, MAX_CONTRIBUTION),
					lifetimeContribution, contributionDay, contributionToday, joinedAt);
		}
	}

	/**
	 * corePos holds a BlockPos packed into a long, which pos() unpacks.
	 */
	public record Seat(String dimension, long corePos, long establishedAt)
	{
		public static final Codec<Seat> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				IDENTIFIER_CODEC.fieldOf("dimension").forGetter(Seat::dimension),
				Codec.LONG.fieldOf("core_pos").forGetter(Seat::corePos),
				Codec.LONG.optionalFieldOf("established_at", 0L).forGetter(Seat::establishedAt))
				.apply(instance, Seat::new));
		public Seat
		{
			dimension = dimension == null ? "" : dimension;
			establishedAt = Math.max(0L, establishedAt);
		}
		public BlockPos pos() { return BlockPos.of(corePos); }
		public String key() { return seatKey(dimension, corePos); }
	}

	public record Invitation(java.util.UUID targetId, String targetName, java.util.UUID issuerId,
							 long issuedAt, long expiresAt)
	{
		public static final Codec<Invitation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUID_CODEC.fieldOf("target_id").forGetter(Invitation::targetId),
				PLAYER_NAME_CODEC.optionalFieldOf("target_name", "Unknown").forGetter(Invitation::targetName),
				UUID_CODEC.fieldOf("issuer_id").forGetter(Invitation::issuerId),
				Codec.LONG.optionalFieldOf("issued_at", 0L).forGetter(Invitation::issuedAt),
				Codec.LONG.fieldOf("expires_at").forGetter(Invitation::expiresAt))
				.apply(instance, Invitation::new));
		public Invitation
		{
			targetName = safePlayerName(targetName);
			issuedAt = Math.max(0L, issuedAt);
			// Expiry never precedes issue, and an invitation is still active on its expiry tick.
			expiresAt = Math.max(issuedAt, expiresAt);
		}
		public boolean active(final long now) { return now <= expiresAt; }
	}

	/**
	 * lastRaidAt is not clamped, so the negative default that allows an immediate first raid
	 * survives loading.
	 */
	public record Holding(String siteId, String dimension, String structure, BoundingBox bounds,
						  HoldingPath path, long claimedAt, long lastRaidAt, int defenseWins, int raidLosses)
	{
		public static final Codec<Holding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				SITE_ID_CODEC.fieldOf("site_id").forGetter(Holding::siteId),
				IDENTIFIER_CODEC.fieldOf("dimension").forGetter(Holding::dimension),
				IDENTIFIER_CODEC.fieldOf("structure").forGetter(Holding::structure),
				BoundingBox.CODEC.fieldOf("bounds").forGetter(Holding::bounds),
				HoldingPath.CODEC.optionalFieldOf("path", HoldingPath.PATRONAGE).forGetter(Holding::path),
				Codec.LONG.optionalFieldOf("claimed_at", 0L).forGetter(Holding::claimedAt),
				Codec.LONG.optionalFieldOf("last_raid_at", -RAID_COOLDOWN_TICKS).forGetter(Holding::lastRaidAt),
				Codec.INT.optionalFieldOf("defense_wins", 0).forGetter(Holding::defenseWins),
				Codec.INT.optionalFieldOf("raid_losses", 0).forGetter(Holding::raidLosses))
				.apply(instance, Holding::new));
		public Holding
		{
			siteId = siteId == null ? "" : siteId;
			dimension = dimension == null ? "" : dimension;
			structure = structure == null ? "" : structure;
			// A missing bounding box becomes a single block at the origin, and a missing path
			// becomes PATRONAGE.
			bounds = bounds == null ? new BoundingBox(BlockPos.ZERO) : bounds;
			path = path == null ? HoldingPath.PATRONAGE : path;
			claimedAt = Math.max(0L, claimedAt);
			defenseWins = clamp(defenseWins, 0, 1_000_000);
			raidLosses = clamp(raidLosses, 0, 1_000_000);
		}
		public boolean contains(final String dimensionId, final BlockPos pos)
		{
			// The dimension must match exactly, and the position must lie inside the bounds, edges
			// included.
			return dimension.equals(dimensionId) && bounds.isInside(pos);
		}
		public Holding raidStarted(final long now)
		{
			return new Holding(siteId, dimension, structure, bounds, path, claimedAt, now, defenseWins, raidLosses);
		}
		public Holding defended(final long now)
		{
			return new Holding(siteId, dimension, structure, bounds, path, claimedAt, now, defenseWins + 1, raidLosses);
		}
		public Holding conquered(final long now)
		{
			// Conquest restarts the claim tick, sets the path to CONQUEST and keeps the win and
			// loss totals from the previous owner.
			return new Holding(siteId, dimension, structure, bounds, HoldingPath.CONQUEST, now, now, defenseWins, raidLosses + 1);
		}
	}

	/**
	 * Sect records hold immutable lists, and each with-method returns a new record that goes back
	 * through the constructor's checks.
	 */
	public record Sect(java.util.UUID id, String name, String nameKey, java.util.UUID masterId, long createdAt,
					   long renown, List<Member> members, List<Invitation> invitations,
					   List<Holding> holdings, Optional<Seat> seat)
	{
		public static final Codec<Sect> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUID_CODEC.fieldOf("id").forGetter(Sect::id),
				NAME_CODEC.fieldOf("name").forGetter(Sect::name),
				NAME_CODEC.optionalFieldOf("name_key", "").forGetter(Sect::nameKey),
				UUID_CODEC.fieldOf("master_id").forGetter(Sect::masterId),
				Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Sect::createdAt),
				Codec.LONG.optionalFieldOf("renown", 0L).forGetter(Sect::renown),
				Member.CODEC.listOf(0, MAX_MEMBERS).optionalFieldOf("members", List.of()).forGetter(Sect::members),
				Invitation.CODEC.listOf(0, MAX_INVITES_PER_SECT).optionalFieldOf("invitations", List.of()).forGetter(Sect::invitations),
				Holding.CODEC.listOf(0, MAX_HOLDINGS_PER_SECT).optionalFieldOf("holdings", List.of()).forGetter(Sect::holdings),
				Seat.CODEC.optionalFieldOf("seat").forGetter(Sect::seat))
				.apply(instance, Sect::new));
		public Sect
		{
			// Invalid names become "Invalid Sect", and nameKey is always recomputed from the name,
			// so the saved name_key is never used as stored.
			name = normalizeName(name).orElse("Invalid Sect");
			nameKey = canonicalName(name);
			createdAt = Math.max(0L, createdAt);
			renown = Math.max(0L, Math.min(MAX_RENOWN, renown));
			// Each list is cut to its cap and copied into an unmodifiable list, so members stay at
			// most 64, invitations 16 and holdings 4.
			members = List.copyOf((members == null ? List.<Member>of() : members)
					.subList(0, Math.min(MAX_MEMBERS, members == null ? 0 : members.size())));
			invitations = List.copyOf((invitations == null ? List.<Invitation>of() : invitations)
					.subList(0, Math.min(MAX_INVITES_PER_SECT, invitations == null ? 0 : invitations.size())));
			holdings = List.copyOf((holdings == null ? List.<Holding>of() : holdings)
					.subList(0, Math.min(MAX_HOLDINGS_PER_SECT, holdings == null ? 0 : holdings.size())));
			// A seat that fails validSeat is dropped rather than kept.
			seat = seat == null ? Optional.empty() : seat.filter(SectData::validSeat);
		}
		public int tier() { return tierForRenown(renown); }
		/**
		 * Example: tier 3 allows min(64, 8 + 3 * 8) = 32 members and min(4, 3) = 3 holdings; tier
		 * 5 allows 48 members and 4 holdings.
		 */
		public int memberCapacity() { return Math.min(MAX_MEMBERS, 8 + tier() * 8); }
		public int holdingCapacity() { return Math.min(MAX_HOLDINGS_PER_SECT, tier()); }
		public Optional<Member> member(final java.util.UUID player)
		{
			return members.stream().filter(member -> member.playerId().equals(player)).findFirst();
		}
		public Sect withMembers(final List<Member> next) { return new Sect(id, name, nameKey, masterId, createdAt, renown, next, invitations, holdings, seat); }
		public Sect withMaster(final java.util.UUID nextMaster, final List<Member> nextMembers)
		{ return new Sect(id, name, nameKey, nextMaster, createdAt, renown, nextMembers, invitations, holdings, seat); }
		public Sect withInvitations(final List<Invitation> next) { return new Sect(id, name, nameKey, masterId, createdAt, renown, members, next, holdings, seat); }
		public Sect withHoldings(final List<Holding> next) { return new Sect(id, name, nameKey, masterId, createdAt, renown, members, invitations, next, seat); }
		public Sect withSeat(final Optional<Seat> next) { return new Sect(id, name, nameKey, masterId, createdAt, renown, members, invitations, holdings, next); }
		/**
		 * Renown is kept between 0 and ten million, so a negative amount can lower it but not
		 * below zero.
		 */
		public Sect addRenown(final long amount) { return new Sect(id, name, nameKey, masterId, createdAt, Math.max(0L, Math.min(MAX_RENOWN, renown + amount)), members, invitations, holdings, seat); }
	}

	public record Relation(java.util.UUID first, java.util.UUID second, DiplomacyState state, long changedAt)
	{
		public static final Codec<Relation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUID_CODEC.fieldOf("first").forGetter(Relation::first),
				UUID_CODEC.fieldOf("second").forGetter(Relation::second),
				DiplomacyState.CODEC.optionalFieldOf("state", DiplomacyState.NEUTRAL).forGetter(Relation::state),
				Codec.LONG.optionalFieldOf("changed_at", 0L).forGetter(Relation::changedAt))
				.apply(instance, Relation::new));
		public Relation
		{
			// The two ids are stored in a fixed order, so a relation built as (A, B) equals one
			// built as (B, A).
			final var pair = ordered(first, second);
			first = pair[0];
			second = pair[1];
			state = state == null ? DiplomacyState.NEUTRAL : state;
			changedAt = Math.max(0L, changedAt);
		}
		public boolean matches(final java.util.UUID a, final java.util.UUID b)
		{
			final var pair = ordered(a, b);
			return first.equals(pair[0]) && second.equals(pair[1]);
		}
	}

	/**
	 * A proposal has a direction: the from sect offers the state and only the to sect can accept
	 * it.
	 */
	public record DiplomacyProposal(java.util.UUID from, java.util.UUID to, DiplomacyState proposed,
									long issuedAt, long expiresAt)
	{
		public static final Codec<DiplomacyProposal> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUID_CODEC.fieldOf("from").forGetter(DiplomacyProposal::from),
				UUID_CODEC.fieldOf("to").forGetter(DiplomacyProposal::to),
				DiplomacyState.CODEC.fieldOf("proposed").forGetter(DiplomacyProposal::proposed),
				Codec.LONG.optionalFieldOf("issued_at", 0L).forGetter(DiplomacyProposal::issuedAt),
				Codec.LONG.fieldOf("expires_at").forGetter(DiplomacyProposal::expiresAt))
				.apply(instance, DiplomacyProposal::new));
		public DiplomacyProposal
		{
			proposed = proposed == null ? DiplomacyState.NEUTRAL : proposed;
			issuedAt = Math.max(0L, issuedAt);
			// Expiry never precedes issue, and a proposal is still active on its expiry tick.
			expiresAt = Math.max(issuedAt, expiresAt);
		}
		public boolean active(final long now) { return now <= expiresAt; }
	}

	public record Raid(String siteId, java.util.UUID attacker, java.util.UUID defender, long startedAt,
					   long expiresAt, int npcTarget, List<Integer> creditedSlots, int defenderKills)
	{
		public static final Codec<Raid> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				SITE_ID_CODEC.fieldOf("site_id").forGetter(Raid::siteId),
				UUID_CODEC.fieldOf("attacker").forGetter(Raid::attacker),
				UUID_CODEC.fieldOf("defender").forGetter(Raid::defender),
				Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(Raid::startedAt),
				Codec.LONG.fieldOf("expires_at").forGetter(Raid::expiresAt),
				Codec.INT.fieldOf("npc_target").forGetter(Raid::npcTarget),
				Codec.INT.listOf(0, MAX_RAID_NPC_TARGET).optionalFieldOf("credited_slots", List.of())
						.forGetter(Raid::creditedSlots),
				Codec.INT.optionalFieldOf("defender_kills", 0).forGetter(Raid::defenderKills))
				.apply(instance, Raid::new));
		public Raid
		{
			siteId = siteId == null ? "" : siteId;
			startedAt = Math.max(0L, startedAt);
			// The NPC target is kept between 1 and 12, and expiry never precedes the start.
			expiresAt = Math.max(startedAt, expiresAt);
			npcTarget = clamp(npcTarget, 1, MAX_RAID_NPC_TARGET);
			// Credited slots are deduplicated in first-seen order, negative slots are dropped and
			// at most 12 are kept; defender kills are capped at three.
			final LinkedHashSet<Integer> unique = new LinkedHashSet<>();
			if (creditedSlots != null) for (final var slot : creditedSlots)
				if (slot >= 0 && unique.size() < MAX_RAID_NPC_TARGET) unique.add(slot);
			creditedSlots = List.copyOf(unique);
			defenderKills = clamp(defenderKills, 0, RAID_DEFENDER_KILL_TARGET);
		}
		public boolean active(final long now) { return now <= expiresAt; }
		public Raid credit(final int slot)
		{
			// Adding a slot already present leaves the list the same, which creditRaidNpc uses to
			// detect a repeat kill.
			final List<Integer> next = new ArrayList<>(creditedSlots);
			if (!next.contains(slot)) next.add(slot);
			return new Raid(siteId, attacker, defender, startedAt, expiresAt, npcTarget, next, defenderKills);
		}
		public Raid defenderKill()
		{
			// The count is capped at three by the constructor, matching the defender kill target.
			return new Raid(siteId, attacker, defender, startedAt, expiresAt, npcTarget, creditedSlots, defenderKills + 1);
		}
	}
}
