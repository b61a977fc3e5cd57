/*
 * Keeps the persisted registry of Void Passage endpoints, the owner records left at focus
 * positions and the set of damaged endpoints, all stored in the overworld's saved data and read
 * through CODEC. Loading runs the private constructor, which rebuilds the data into a consistent
 * graph. It drops records with bad owner ids, resolves records keyed under an id other than their
 * own, removes extra records at one block position, and keeps only links that both sides agree on.
 * After that, register, link, unlink, rename, setCooldown and removeAt change the maps in place
 * and call setDirty so the change is saved. Link-graph changes also bump graphVersion.
 */
package com.jalvilix.martialarts.formation;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

public final class VoidPassageData extends SavedData {
    /**
     * Upper bound on one endpoint's link list, enforced by link and by the load-time rebuild; a
     * full endpoint refuses new links rather than evicting old ones.
     */
    private static final int MAX_LINKS = 64;
    /**
     * sanitizeName cuts names to this many characters before stripping and collapsing whitespace,
     * so a stored name can be shorter but never longer.
     */
    private static final int MAX_NAME_LENGTH = 32;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Owner captured at a block position before an endpoint exists there; register later uses it
     * instead of the owner it was called with.
     */
    public record Inscriber(String ownerId, String ownerName) {
        public static final Codec<Inscriber> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("owner_id").forGetter(Inscriber::ownerId),
                Codec.STRING.optionalFieldOf("owner_name", "Unknown").forGetter(Inscriber::ownerName)
        ).apply(instance, Inscriber::new));

        /**
         * Blank or null names become Unknown, the same default the codec uses for a missing
         * owner_name, so decoded and constructed records agree.
         */
        public Inscriber {
            ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
        }
    }

    /**
     * Immutable snapshot of one passage; withLinks, withName and readyAt build a new record, which
     * the caller must put back into the endpoints map.
     */
    public record Endpoint(String endpointId, String ownerId, String ownerName, String name,
                           String dimension, int x, int y, int z,
                           List<String> links, long readyAtGameTick) {
        /**
         * Missing optional fields decode to defaults; for example an entry without links or
         * ready_at gets an empty link list and ready tick 0.
         */
        public static final Codec<Endpoint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("endpoint_id").forGetter(Endpoint::endpointId),
                        Codec.STRING.fieldOf("owner_id").forGetter(Endpoint::ownerId),
                        Codec.STRING.optionalFieldOf("owner_name", "Unknown").forGetter(Endpoint::ownerName),
                        Codec.STRING.optionalFieldOf("name", "Unnamed Passage").forGetter(Endpoint::name),
                        Codec.STRING.fieldOf("dimension").forGetter(Endpoint::dimension),
                        Codec.INT.fieldOf("x").forGetter(Endpoint::x),
                        Codec.INT.fieldOf("y").forGetter(Endpoint::y),
                        Codec.INT.fieldOf("z").forGetter(Endpoint::z),
                        Codec.STRING.listOf().optionalFieldOf("links", List.of()).forGetter(Endpoint::links),
                        Codec.LONG.optionalFieldOf("ready_at", 0L).forGetter(Endpoint::readyAtGameTick)
                )
                .apply(instance, Endpoint::new));

        public Endpoint {
            // Duplicates are dropped while first-occurrence order is kept, and the result is an
            // unmodifiable copy; links [b, a, b] become [b, a].
            links = links == null ? List.of() : List.copyOf(new LinkedHashSet<>(links));
            // Runs on every construction, including decoding and withName, so a stored name never
            // holds control characters or runs of whitespace.
            name = sanitizeName(name);
            // A name that sanitizes to nothing, such as only spaces, falls back to the default
            // name.
            if (name.isBlank()) {
                name = "Unnamed Passage";
            }
            ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
        }

        /**
         * Compares against the UUID's canonical text form, which is the form register stores.
         */
        public boolean isOwner(UUID playerId) {
            return ownerId.equals(playerId.toString());
        }

        /**
         * Matches on the dimension identifier text and exact block coordinates, the same pieces
         * that make up a LocationKey.
         */
        public boolean isAt(ServerLevel level, BlockPos pos) {
            return dimension.equals(level.dimension().identifier().toString())
                    && x == pos.getX()
                    && y == pos.getY()
                    && z == pos.getZ();
        }

        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }

        /**
         * The constructor copies and deduplicates the given set, so later changes to newLinks do
         * not reach the returned record.
         */
        public Endpoint withLinks(Set<String> newLinks) {
            return new Endpoint(
                    endpointId, ownerId, ownerName, name, dimension, x, y, z, new ArrayList<>(newLinks), readyAtGameTick
            );
        }

        /**
         * Passes the raw name through; the constructor sanitizes it and substitutes the default
         * when the result is blank.
         */
        public Endpoint withName(String newName) {
            return new Endpoint(
                    endpointId, ownerId, ownerName, newName, dimension, x, y, z, links, readyAtGameTick
            );
        }

        /**
         * Sets the game tick from which the passage counts as ready again; within this class only
         * setCooldown calls it.
         */
        public Endpoint readyAt(long tick) {
            return new Endpoint(
                    endpointId, ownerId, ownerName, name, dimension, x, y, z, links, tick
            );
        }
    }

    private static final Codec<Map<String, Endpoint>> ENDPOINTS_CODEC =
            Codec.unboundedMap(Codec.STRING, Endpoint.CODEC);
    private static final Codec<Map<String, Inscriber>> INSCRIBERS_CODEC =
            Codec.unboundedMap(Codec.STRING, Inscriber.CODEC);

    /**
     * Damaged ids are written sorted so the saved list does not depend on HashSet order; decoding
     * goes through the private constructor, which rebuilds and checks everything.
     */
    public static final Codec<VoidPassageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    ENDPOINTS_CODEC.optionalFieldOf("endpoints", Map.of()).forGetter(data -> data.endpoints),
                    INSCRIBERS_CODEC.optionalFieldOf("focus_inscribers", Map.of()).forGetter(data -> data.focusInscribers),
                    Codec.STRING.listOf().optionalFieldOf("damaged_endpoints", List.of()).forGetter(data ->
                            data.damagedEndpoints.stream().sorted().toList())
            )
            .apply(instance, VoidPassageData::new));

    /**
     * Registers the data under the martialarts:void_passages id; a fresh world starts from the
     * empty public constructor.
     */
    public static final SavedDataType<VoidPassageData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "void_passages"), VoidPassageData::new, CODEC
    );

    /**
     * Keyed by endpointId; after loading, every key equals the stored record's own id.
     */
    private final Map<String, Endpoint> endpoints;
    /**
     * Keyed by locationStorageKey text rather than LocationKey, so the key is saved as a plain
     * string.
     */
    private final Map<String, Inscriber> focusInscribers;
    /**
     * damagedOrder and damagedIndices mirror this set as an indexable list plus each id's slot in
     * it; markDamaged and removeDamagedId keep all three in step.
     */
    private final Set<String> damagedEndpoints = new HashSet<>();
    private final List<String> damagedOrder = new ArrayList<>();
    /**
     * Maps each id in damagedOrder to its current index; removeDamagedId rewrites it for the tail
     * entry it moves.
     */
    private final Map<String, Integer> damagedIndices = new HashMap<>();
    /**
     * Position index that is not saved; it is rebuilt from endpoints on load, kept in step by
     * register and removeAt, and holds one endpoint per location.
     */
    private final Map<LocationKey, String> locations;
    /**
     * Advances only after the authoritative endpoint/link graph changes.
     * Block placement and transient inscriber records do not affect it.
     */
    private long graphVersion;

    /**
     * Empty store for a new world; it goes through the same normalizing constructor with no input.
     */
    public VoidPassageData() {
        this(Map.of(), Map.of(), List.of());
    }

    private VoidPassageData(Map<String, Endpoint> endpoints,
                            Map<String, Inscriber> focusInscribers,
                            List<String> damagedEndpoints) {
        // Set by any repair below; when true, the data is marked dirty so the repaired form is
        // written back on the next save.
        boolean sanitized = false;
        Map<String, Endpoint> normalized = new HashMap<>();
        // Maps every stored map key to the endpointId its record carries, so damaged entries and
        // links that still use an old key can be redirected to the real id.
        Map<String, String> aliases = new HashMap<>();
        // Ids whose record was found under a different map key; these are marked damaged further
        // down.
        Set<String> rewrittenEndpointIds = new HashSet<>();
        List<Map.Entry<String, Endpoint>> records = new ArrayList<>(endpoints.entrySet());
        // Orders records by their own id, then puts the record whose key equals its id first, then
        // sorts by key. Records keyed id7 and k1 that both carry id7 are visited id7 first, so
        // putIfAbsent keeps the correctly keyed copy.
        records.sort(Comparator.<Map.Entry<String, Endpoint>, String>comparing(entry -> entry.getValue().endpointId())
                .thenComparingInt(entry -> entry.getKey().equals(entry.getValue().endpointId()) ? 0 : 1)
                .thenComparing(Map.Entry::getKey));
        for (Map.Entry<String, Endpoint> mapEntry : records) {
            Endpoint endpoint = mapEntry.getValue();
            // The alias is recorded before the owner check, so references to a dropped record
            // still resolve to its id and are then discarded, because that id has no endpoint.
            aliases.put(mapEntry.getKey(), endpoint.endpointId());
            // Records whose owner is not a UUID in canonical spelling are discarded outright.
            if (!validOwnerId(endpoint.ownerId())) {
                sanitized = true;
                continue;
            }
            // The first record for each id wins; given the sort, this is the copy stored under its
            // own id when one exists. A mis-keyed duplicate still adds its id to
            // rewrittenEndpointIds.
            Endpoint previous = normalized.putIfAbsent(endpoint.endpointId(), endpoint);
            if (!mapEntry.getKey().equals(endpoint.endpointId())) {
                rewrittenEndpointIds.add(endpoint.endpointId());
                sanitized = true;
            }
            if (previous != null) {
                // Two endpoint records cannot share one stable id.
                sanitized = true;
            }
        }
        this.endpoints = normalized;
        this.focusInscribers = new HashMap<>(focusInscribers);
        // A damaged id is kept only when it names a surviving endpoint, either directly or through
        // an old map key; any other id is dropped and counts as a repair.
        for (String damagedId : damagedEndpoints) {
            String canonicalId = this.endpoints.containsKey(damagedId) ? damagedId
                    : aliases.getOrDefault(damagedId, damagedId);
            if (this.endpoints.containsKey(canonicalId)) {
                this.damagedEndpoints.add(canonicalId);
                if (!canonicalId.equals(damagedId)) {
                    sanitized = true;
                }
                continue;
            }
            sanitized = true;
        }
        // Records that had to be re-keyed are flagged damaged as well.
        this.damagedEndpoints.addAll(rewrittenEndpointIds);
        this.locations = new HashMap<>();
        this.graphVersion = 0L;
        // Visiting endpoints in id order makes the result deterministic: the smallest id at a
        // shared position keeps the location, and the others are deleted along with their damaged
        // flags.
        List<Endpoint> ordered = new ArrayList<>(this.endpoints.values());
        ordered.sort(Comparator.comparing(Endpoint::endpointId));
        Set<String> duplicateLocations = new HashSet<>();
        for (Endpoint endpoint : ordered) {
            String previous = this.locations.putIfAbsent(
                    new LocationKey(endpoint.dimension(), endpoint.pos().asLong()),
                    endpoint.endpointId());
            if (previous != null) {
                duplicateLocations.add(endpoint.endpointId());
            }
        }
        if (!duplicateLocations.isEmpty()) {
            sanitized = true;
            duplicateLocations.forEach(this.endpoints::remove);
            this.damagedEndpoints.removeAll(duplicateLocations);
        }

        // First pass: for each endpoint, collect the links that resolve, through aliases if
        // needed, to another existing endpoint with the same owner; self links and cross-owner
        // links are dropped here.
        Map<String, Set<String>> candidates = new HashMap<>();
        for (Endpoint endpoint : this.endpoints.values()) {
            Set<String> linked = new HashSet<>();
            for (String rawLinkedId : endpoint.links()) {
                String linkedId = this.endpoints.containsKey(rawLinkedId) ? rawLinkedId
                        : aliases.getOrDefault(rawLinkedId, rawLinkedId);
                Endpoint other = this.endpoints.get(linkedId);
                if (other != null
                        && !linkedId.equals(endpoint.endpointId())
                        && other.ownerId().equals(endpoint.ownerId())) {
                    linked.add(linkedId);
                }
            }
            candidates.put(endpoint.endpointId(), linked);
        }

        // Only pairs that list each other survive, each recorded once with the smaller id first; a
        // one-sided link is removed from both ends.
        List<LinkEdge> reciprocalEdges = new ArrayList<>();
        for (String firstId : this.endpoints.keySet()) {
            for (String secondId : candidates.getOrDefault(firstId, Set.of())) {
                if (firstId.compareTo(secondId) < 0
                        && candidates.getOrDefault(secondId, Set.of()).contains(firstId)) {
                    reciprocalEdges.add(new LinkEdge(firstId, secondId));
                }
            }
        }
        // Sorting makes the MAX_LINKS cut deterministic: edges are granted in id order, and an
        // edge is skipped whole when either end is already full, so both sides stay mutual.
        reciprocalEdges.sort(Comparator.comparing(LinkEdge::first).thenComparing(LinkEdge::second));
        Map<String, Set<String>> cleanLinks = new HashMap<>();
        for (String endpointId : this.endpoints.keySet()) {
            cleanLinks.put(endpointId, new LinkedHashSet<>());
        }
        for (LinkEdge edge : reciprocalEdges) {
            Set<String> firstLinks = cleanLinks.get(edge.first());
            Set<String> secondLinks = cleanLinks.get(edge.second());
            if (firstLinks.size() < MAX_LINKS && secondLinks.size() < MAX_LINKS) {
                firstLinks.add(edge.second());
                secondLinks.add(edge.first());
            }
        }
        // Rewrites each endpoint's links in sorted id order, writing back through a copy of the
        // entry list.
        for (Map.Entry<String, Endpoint> mapEntry : new ArrayList<>(this.endpoints.entrySet())) {
            Endpoint endpoint = mapEntry.getValue();
            List<String> orderedLinks = new ArrayList<>(cleanLinks.get(mapEntry.getKey()));
            orderedLinks.sort(String::compareTo);
            Endpoint cleaned = endpoint.withLinks(new LinkedHashSet<>(orderedLinks));
            // Compared as lists, so links stored in another order also count as a change; for
            // example [c, a] becomes [a, c].
            if (!endpoint.links().equals(cleaned.links())) {
                sanitized = true;
            }
            this.endpoints.put(mapEntry.getKey(), cleaned);
        }
        // The damaged order starts sorted after a load, but later marks append to the end and
        // removals swap in the tail, so it does not stay sorted.
        this.damagedOrder.addAll(this.damagedEndpoints);
        this.damagedOrder.sort(String::compareTo);
        for (int i = 0; i < this.damagedOrder.size(); i++) {
            this.damagedIndices.put(this.damagedOrder.get(i), i);
        }
        if (sanitized) {
            LOGGER.warn("Sanitized malformed or duplicate Void Passage endpoint records while loading");
            setDirty();
        }
    }

    /**
     * Stored in the overworld's data storage, so one registry covers endpoints in every dimension;
     * it is created empty on first access.
     */
    public static VoidPassageData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Endpoint endpoint(String endpointId) {
        return endpoints.get(endpointId);
    }

    /**
     * Returns an unmodifiable snapshot in HashMap iteration order, which is not stable.
     */
    public List<Endpoint> endpoints() {
        return List.copyOf(endpoints.values());
    }

    public long graphVersion() { return graphVersion; }

    public Set<String> damagedEndpointIds() {
        return Set.copyOf(damagedEndpoints);
    }

    public int damagedEndpointCount() { return damagedOrder.size(); }

    /**
     * Returns null for an index outside 0 to damagedEndpointCount() - 1 instead of throwing.
     */
    public String damagedEndpointAt(int index) {
        return index >= 0 && index < damagedOrder.size() ? damagedOrder.get(index) : null;
    }

    public boolean isDamaged(String endpointId) {
        return damagedEndpoints.contains(endpointId);
    }

    /**
     * Only endpoints registered under their id can be marked. A repeat mark is ignored because the
     * set add fails, which keeps the list and index map free of duplicates. The new id takes the
     * next slot at the end of damagedOrder.
     */
    public void markDamaged(Endpoint endpoint) {
        if (endpoint != null && endpoints.containsKey(endpoint.endpointId())
                && damagedEndpoints.add(endpoint.endpointId())) {
            damagedIndices.put(endpoint.endpointId(), damagedOrder.size());
            damagedOrder.add(endpoint.endpointId());
            setDirty();
        }
    }

    public void clearDamaged(Endpoint endpoint) {
        if (endpoint != null && removeDamagedId(endpoint.endpointId())) {
            setDirty();
        }
    }

    /**
     * Removes in constant time by moving the last list entry into the freed slot. With order [a,
     * b, c], removing a takes c off the end, puts it at index 0 and updates its index, giving [c,
     * b]; removing the last entry just drops it.
     */
    private boolean removeDamagedId(String endpointId) {
        if (!damagedEndpoints.remove(endpointId)) {
            return false;
        }
        Integer removedIndex = damagedIndices.remove(endpointId);
        // A set member with no index entry is only dropped from the set, and the list is left
        // untouched.
        if (removedIndex == null) {
            return true;
        }
        int lastIndex = damagedOrder.size() - 1;
        String tail = damagedOrder.remove(lastIndex);
        if (removedIndex < lastIndex) {
            damagedOrder.set(removedIndex, tail);
            damagedIndices.put(tail, removedIndex);
        }
        return true;
    }

    /**
     * Looks up by dimension and packed position through the locations index, so it sees only
     * endpoints that the index holds.
     */
    public Endpoint endpointAt(ServerLevel level, BlockPos pos) {
        String id = locations.get(locationKey(level, pos));
        return id == null ? null : endpoints.get(id);
    }

    /**
     * An existing endpoint at the position is returned unchanged, keeping its original owner even
     * when called with a different one.
     */
    public Endpoint register(ServerLevel level, BlockPos pos, UUID ownerId, String ownerName) {
        Endpoint existing = endpointAt(level, pos);
        if (existing != null) {
            return existing;
        }

        // A recorded inscriber at this position overrides the given owner and name; an unparseable
        // record is deleted and the given owner is used instead.
        Inscriber inscriber = focusInscribers.get(locationStorageKey(level, pos));
        if (inscriber != null) {
            try {
                ownerId = UUID.fromString(inscriber.ownerId());
                ownerName = inscriber.ownerName();
            } catch (IllegalArgumentException malformed) {
                // Malformed personalization cannot be used to assign ownership.
                focusInscribers.remove(locationStorageKey(level, pos));
            }
        }

        // Picks the lowest free default name for this owner, compared without case; if the owner
        // already has Void Passage 1 and 3, the new endpoint is Void Passage 2.
        int sequence = 1;
        // A separate variable is needed because ownerId may be reassigned above, and a lambda can
        // capture only effectively final locals.
        UUID effectiveOwner = ownerId;
        while (true) {
            String candidate = "Void Passage " + sequence;
            boolean used = endpoints.values().stream().anyMatch(endpoint ->
                    endpoint.isOwner(effectiveOwner) && endpoint.name().equalsIgnoreCase(candidate));
            if (!used) {
                break;
            }
            sequence++;
        }

        // Random UUID id, unrelated to the position, which is tracked separately in locations.
        String id = UUID.randomUUID().toString();
        Endpoint created = new Endpoint(
                id,
                ownerId.toString(),
                ownerName,
                "Void Passage " + sequence,
                level.dimension().identifier().toString(),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                List.of(),
                0L
        );
        // Both maps are updated together so endpointAt finds the new record at once.
        endpoints.put(id, created);
        locations.put(locationKey(level, pos), id);
        setDirty();
        return created;
    }

    /**
     * First writer wins: an existing record at the position is kept and the later call is ignored.
     */
    public void recordFocusInscriber(ServerLevel level, BlockPos pos, UUID ownerId, String ownerName) {
        String key = locationStorageKey(level, pos);
        if (focusInscribers.containsKey(key)) {
            return;
        }
        focusInscribers.put(key, new Inscriber(ownerId.toString(), ownerName));
        setDirty();
    }

    public boolean hasFocusInscriber(ServerLevel level, BlockPos pos) {
        return focusInscribers.containsKey(locationStorageKey(level, pos));
    }

    /**
     * Marks the data dirty only when a record was actually removed.
     */
    public void forgetFocusInscriber(ServerLevel level, BlockPos pos) {
        if (focusInscribers.remove(locationStorageKey(level, pos)) != null) {
            setDirty();
        }
    }

    /**
     * Follows the source's own link list but keeps only targets that still exist and link back.
     * The result is ordered by name ignoring case, with the id breaking ties, and is unmodifiable.
     */
    public List<Endpoint> linked(Endpoint source) {
        List<Endpoint> result = new ArrayList<>();
        for (String id : source.links()) {
            Endpoint endpoint = endpoints.get(id);
            if (endpoint != null && endpoint.links().contains(source.endpointId())) {
                result.add(endpoint);
            }
        }
        result.sort(Comparator.comparing(Endpoint::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Endpoint::endpointId));
        return List.copyOf(result);
    }

    /**
     * Requires the same owner and links in both directions; null on either side gives false.
     */
    public boolean areLinked(Endpoint first, Endpoint second) {
        return first != null && second != null
                && first.ownerId().equals(second.ownerId())
                && first.links().contains(second.endpointId())
                && second.links().contains(first.endpointId());
    }

    /**
     * True when at least one listed link passes areLinked, so one-sided or cross-owner entries are
     * ignored.
     */
    public boolean hasLiveLink(Endpoint source) {
        if (source == null) {
            return false;
        }
        for (String linkedId : source.links()) {
            Endpoint other = endpoints.get(linkedId);
            if (areLinked(source, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both endpoints must exist and belong to the actor. Linking a pair that is already linked
     * still returns true and bumps graphVersion, because the sets simply absorb the repeat.
     */
    public boolean link(UUID actor, String firstId, String secondId) {
        if (firstId.equals(secondId)) {
            return false;
        }
        Endpoint first = endpoints.get(firstId);
        Endpoint second = endpoints.get(secondId);
        if (first == null || second == null || !first.isOwner(actor) || !second.isOwner(actor)) {
            return false;
        }
        // A mutation never partially saturates either endpoint's public adjacency.
        if ((!first.links().contains(secondId) && first.links().size() >= MAX_LINKS)
                || (!second.links().contains(firstId) && second.links().size() >= MAX_LINKS)) {
            return false;
        }
        // Works on copies because Endpoint link lists are unmodifiable; both records are replaced
        // so the link stays mutual.
        Set<String> firstLinks = new LinkedHashSet<>(first.links());
        Set<String> secondLinks = new LinkedHashSet<>(second.links());
        firstLinks.add(secondId);
        secondLinks.add(firstId);
        endpoints.put(firstId, first.withLinks(firstLinks));
        endpoints.put(secondId, second.withLinks(secondLinks));
        graphVersion++;
        setDirty();
        return true;
    }

    /**
     * Returns true if either side held the link, so it also clears a one-sided entry; only
     * ownership and existence are checked, not the link cap.
     */
    public boolean unlink(UUID actor, String firstId, String secondId) {
        Endpoint first = endpoints.get(firstId);
        Endpoint second = endpoints.get(secondId);
        if (first == null || second == null || !first.isOwner(actor) || !second.isOwner(actor)) {
            return false;
        }
        Set<String> firstLinks = new LinkedHashSet<>(first.links());
        Set<String> secondLinks = new LinkedHashSet<>(second.links());
        boolean changed = firstLinks.remove(secondId);
        changed |= secondLinks.remove(firstId);
        if (!changed) {
            return false;
        }
        endpoints.put(firstId, first.withLinks(firstLinks));
        endpoints.put(secondId, second.withLinks(secondLinks));
        graphVersion++;
        setDirty();
        return true;
    }

    /**
     * Rejects names that are blank after sanitizing or already used by another of the actor's
     * endpoints, compared without case. Changing only the case of an endpoint's own name is
     * allowed because the endpoint itself is excluded. graphVersion is not changed.
     */
    public boolean rename(UUID actor, String endpointId, String requestedName) {
        Endpoint endpoint = endpoints.get(endpointId);
        if (endpoint == null || !endpoint.isOwner(actor)) {
            return false;
        }
        String name = sanitizeName(requestedName);
        if (name.isBlank()) {
            return false;
        }
        boolean duplicate = endpoints.values().stream().anyMatch(other ->
                !other.endpointId().equals(endpointId)
                        && other.isOwner(actor)
                        && other.name().equalsIgnoreCase(name));
        if (duplicate) {
            return false;
        }
        endpoints.put(endpointId, endpoint.withName(name));
        setDirty();
        return true;
    }

    /**
     * Gives both ends the same ready tick; a missing id is skipped, but the data is marked dirty
     * either way.
     */
    public void setCooldown(String firstId, String secondId, long readyAt) {
        Endpoint first = endpoints.get(firstId);
        Endpoint second = endpoints.get(secondId);
        if (first != null) {
            endpoints.put(firstId, first.readyAt(readyAt));
        }
        if (second != null) {
            endpoints.put(secondId, second.readyAt(readyAt));
        }
        setDirty();
    }

    /**
     * Deletes the endpoint at the position, its damaged mark and its location entry, then strips
     * its id from every other endpoint's link list so no link points at it. Any focus inscriber
     * record at the position is left in place.
     */
    public void removeAt(ServerLevel level, BlockPos pos) {
        Endpoint removed = endpointAt(level, pos);
        if (removed == null) {
            return;
        }
        endpoints.remove(removed.endpointId());
        removeDamagedId(removed.endpointId());
        locations.remove(locationKey(level, pos));
        // Iterates over a copy because the loop puts replacement records into the same map.
        for (Map.Entry<String, Endpoint> mapEntry : new ArrayList<>(endpoints.entrySet())) {
            if (!mapEntry.getValue().links().contains(removed.endpointId())) {
                continue;
            }
            Set<String> links = new LinkedHashSet<>(mapEntry.getValue().links());
            links.remove(removed.endpointId());
            endpoints.put(mapEntry.getKey(), mapEntry.getValue().withLinks(links));
        }
        graphVersion++;
        setDirty();
    }

    /**
     * Built from the dimension identifier text and the BlockPos.asLong packing, the same pair the
     * constructor uses for the index.
     */
    private static LocationKey locationKey(ServerLevel level, BlockPos pos) {
        return new LocationKey(level.dimension().identifier().toString(), pos.asLong());
    }

    /**
     * String form of a location for the saved inscriber map: the dimension identifier, a bar, then
     * the packed position as a decimal long.
     */
    private static String locationStorageKey(ServerLevel level, BlockPos pos) {
        return level.dimension().identifier() + "|" + pos.asLong();
    }

    /**
     * Accepts only text that UUID.fromString parses and that round-trips to the same characters,
     * ignoring case.
     */
    private static boolean validOwnerId(String ownerId) {
        try {
            UUID parsed = UUID.fromString(ownerId);
            // Reject alternate spellings so each player has one authoritative owner key.
            return parsed.toString().equalsIgnoreCase(ownerId);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Drops ISO control characters, including tabs and newlines, while copying at most
     * MAX_NAME_LENGTH kept characters. It then strips the ends and turns each whitespace run into
     * one space, and null gives an empty string. The cut happens before stripping, so leading
     * spaces use up part of the limit; "  Home   Base  " becomes "Home Base".
     */
    public static String sanitizeName(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder(MAX_NAME_LENGTH);
        for (int i = 0; i < input.length() && clean.length() < MAX_NAME_LENGTH; i++) {
            char character = input.charAt(i);
            if (!Character.isISOControl(character)) {
                clean.append(character);
            }
        }
        return clean.toString().strip().replaceAll("\\s+", " ");
    }

    /**
     * In-memory position key; record equality lets dimension plus packed position act as a HashMap
     * key.
     */
    private record LocationKey(String dimension, long packedPos) {}
}
