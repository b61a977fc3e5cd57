/*
 * Stores a sect token card's state as flat keys in an ItemStack's custom data and keeps it in step
 * with SectData membership. read decodes the keys into a View, using empty, zero or SERVANT when
 * an entry is missing or malformed, and write stores a View's fields back. claim stamps a ledger
 * record's owner, token, sect and revision onto a blank card and then calls refresh. refresh
 * recomputes the membership fields from the carrier's current sect and rewrites the stack only
 * when the result differs from what it read.
 */
package com.jalvilix.martialarts.sect;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Sect token state stored in an item's custom data. A refresh zeros the
 * membership fields of a card whose carrier is not its owner or whose owner
 * no longer belongs to the card's sect, and otherwise writes the current
 * player and SectData membership back into the card.
 */
public final class SectTokenData {
    /**
     * read and write share these thirteen keys, so a stack with none of them decodes as an
     * unowned, invalid card.
     */
    private static final String OWNER_ID = "SectTokenOwnerId";
    private static final String OWNER_NAME = "SectTokenOwnerName";
    private static final String TOKEN_ID = "SectTokenId";
    private static final String REVISION = "SectTokenRevision";
    private static final String SECT_ID = "SectTokenSectId";
    private static final String SECT_NAME = "SectTokenSectName";
    private static final String RANK = "SectTokenRank";
    private static final String CONTRIBUTION = "SectTokenContribution";
    private static final String LIFETIME = "SectTokenLifetime";
    private static final String RENOWN = "SectTokenRenown";
    private static final String TIER = "SectTokenTier";
    private static final String NEXT_REQUIREMENT = "SectTokenNextRequirement";
    private static final String VALID = "SectTokenValid";

    public record View(Optional<UUID> ownerId, String ownerName,
            Optional<UUID> tokenId, long revision,
            Optional<UUID> sectId, String sectName, SectData.Rank rank,
            int contribution, long lifetimeContribution, long renown, int tier,
            long nextRequirement, boolean valid) {
        /**
         * Nulls become empty values or SERVANT and negative numbers become zero, so a View's
         * equals compares normalised values in refresh.
         */
        public View {
            ownerId = ownerId == null ? Optional.empty() : ownerId;
            ownerName = ownerName == null ? "" : ownerName;
            tokenId = tokenId == null ? Optional.empty() : tokenId;
            revision = Math.max(0L, revision);
            sectId = sectId == null ? Optional.empty() : sectId;
            sectName = sectName == null ? "" : sectName;
            rank = rank == null ? SectData.Rank.SERVANT : rank;
            contribution = Math.max(0, contribution);
            lifetimeContribution = Math.max(0L, lifetimeContribution);
            renown = Math.max(0L, renown);
            tier = Math.max(0, tier);
            nextRequirement = Math.max(0L, nextRequirement);
        }
    }

    private SectTokenData() {}

    public static View read(ItemStack stack) {
        // copyTag returns a copy, so reading leaves the stack unchanged; a stack with no custom
        // data reads an empty tag.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        return new View(
                parse(tag.getString(OWNER_ID).orElse("")),
                tag.getString(OWNER_NAME).orElse(""),
                parse(tag.getString(TOKEN_ID).orElse("")),
                Math.max(0L, tag.getLong(REVISION).orElse(0L)),
                parse(tag.getString(SECT_ID).orElse("")),
                tag.getString(SECT_NAME).orElse(""),
                parseRank(tag.getString(RANK).orElse("")),
                Math.max(0, tag.getInt(CONTRIBUTION).orElse(0)),
                Math.max(0L, tag.getLong(LIFETIME).orElse(0L)),
                Math.max(0L, tag.getLong(RENOWN).orElse(0L)),
                Math.max(0, tag.getInt(TIER).orElse(0)),
                Math.max(0L, tag.getLong(NEXT_REQUIREMENT).orElse(0L)),
                tag.getBoolean(VALID).orElse(false));
    }

    /** Returns whether the card now synchronises with a current sect record. */
    public static boolean refresh(MinecraftServer server,
            ServerPlayer carrier, ItemStack stack) {
        // A null server or carrier, or an empty stack, returns false before anything is read or
        // written.
        if (server == null || carrier == null || stack.isEmpty()) return false;
        View before = read(stack);
        UUID carrierId = carrier.getUUID();
        UUID owner = before.ownerId().orElse(null);
        // A card counts as rightful only when its stored owner is the carrier, it has a token id
        // and its revision is above zero. A card with no stored owner fails this test.
        boolean cardIsRightful = carrierId.equals(owner)
                && before.tokenId().isPresent() && before.revision() > 0L;
        SectData data = SectData.get(server);
        // Membership is looked up only for a rightful card, so another player's card never takes
        // on the carrier's sect data.
        SectData.Sect sect = cardIsRightful ? data.sectOf(carrierId).orElse(null) : null;
        SectData.Member member = sect == null ? null : sect.member(carrierId).orElse(null);
        // The carrier's current sect must also be the sect stamped on the card; a card naming sect
        // S turns invalid once its owner belongs to sect T.
        boolean valid = cardIsRightful && sect != null && member != null
                && before.sectId().filter(sect.id()::equals).isPresent();
        SectData.Rank rank = valid ? member.rank() : SectData.Rank.SERVANT;
        long next = valid ? nextRequirement(rank) : 0L;
        // Owner, token id, revision and sect id always carry over unchanged, so refresh never
        // rebinds a card. Only a rightful card takes the carrier's current profile name, and an
        // invalid card keeps its last sect name.
        View after = new View(Optional.ofNullable(owner),
                cardIsRightful ? carrier.getGameProfile().name() : before.ownerName(),
                before.tokenId(), before.revision(), before.sectId(),
                valid ? sect.name() : before.sectName(), rank,
                valid ? member.contribution() : 0,
                valid ? member.lifetimeContribution() : 0L,
                valid ? sect.renown() : 0L,
                valid ? sect.tier() : 0, next, valid);
        if (!after.equals(before)) write(stack, after);
        return valid;
    }

    /**
     * Binds the stack to the ledger record's identity when the record belongs
     * to the given owner, then refreshes it. A missing record does nothing.
     */
    public static boolean claim(MinecraftServer server, ServerPlayer owner,
            ItemStack stack, SectTokenLedgerData.TokenRecord record) {
        if (server == null || owner == null || stack.isEmpty() || record == null
                || !record.ownerId().equals(owner.getUUID())) return false;
        // The card is first reset to the record's identity with blank membership, so fields left
        // from an earlier binding are replaced even if refresh then finds no membership.
        write(stack, new View(Optional.of(record.ownerId()), owner.getGameProfile().name(),
                Optional.of(record.tokenId()), record.revision(),
                Optional.of(record.sectId()), "", SectData.Rank.SERVANT,
                0, 0L, 0L, 0, 0L, false));
        // claim therefore succeeds only when the owner still belongs to the sect named by the
        // record.
        return refresh(server, owner, stack);
    }

    /**
     * Compares the stored owner id only, whether or not the card is valid; a null player id gives
     * false.
     */
    public static boolean belongsTo(ItemStack stack, UUID playerId) {
        return playerId != null && read(stack).ownerId().filter(playerId::equals).isPresent();
    }

    private static long nextRequirement(SectData.Rank rank) {
        if (rank == null || rank == SectData.Rank.SECT_LEADER
                || rank == SectData.Rank.ELDER) return 0L;
        // For other ranks, the requirement is the minimum contribution of the rank one authority
        // step higher. For example, a rank at authority 2 reports the rank at authority 3, or zero
        // if no rank has that authority.
        SectData.Rank next = SectData.Rank.byAuthority(rank.authority() + 1);
        return next == null ? 0L : next.minimumContribution();
    }

    private static void write(ItemStack stack, View view) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // Absent ids are stored as empty strings, which parse reads back as empty.
            tag.putString(OWNER_ID, view.ownerId().map(UUID::toString).orElse(""));
            tag.putString(OWNER_NAME, view.ownerName());
            tag.putString(TOKEN_ID, view.tokenId().map(UUID::toString).orElse(""));
            tag.putLong(REVISION, view.revision());
            tag.putString(SECT_ID, view.sectId().map(UUID::toString).orElse(""));
            tag.putString(SECT_NAME, view.sectName());
            // Ranks are stored lowercase, and parseRank uppercases them before valueOf, so the
            // name round-trips.
            tag.putString(RANK, view.rank().name().toLowerCase(Locale.ROOT));
            tag.putInt(CONTRIBUTION, view.contribution());
            tag.putLong(LIFETIME, view.lifetimeContribution());
            tag.putLong(RENOWN, view.renown());
            tag.putInt(TIER, view.tier());
            tag.putLong(NEXT_REQUIREMENT, view.nextRequirement());
            tag.putBoolean(VALID, view.valid());
        });
    }

    /**
     * A blank or malformed id becomes empty instead of throwing, which leaves the card not
     * rightful in refresh.
     */
    private static Optional<UUID> parse(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); }
        catch (IllegalArgumentException ignored) { return Optional.empty(); }
    }

    private static SectData.Rank parseRank(String raw) {
        if (raw == null || raw.isBlank()) return SectData.Rank.SERVANT;
        // An unknown rank name falls back to SERVANT rather than failing the read.
        try { return SectData.Rank.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return SectData.Rank.SERVANT; }
    }
}
