/*
 * Runs the sect ledger's network protocol: it registers two client-to-server payloads and one
 * server-to-client payload, builds the ledger view, and checks each client request. Opening the
 * ledger stores a one-use nonce session for the player in SESSIONS and sends the sect, member and
 * contract rows. Each request must carry that nonce. The handlers remove and validate the session,
 * dispatch the action to SectData or SectQuestService, report the result as a translatable
 * message, and then reopen the ledger. Opening the ledger issues a fresh nonce. The payload
 * records clamp their fields in compact constructors so their codecs' size limits hold in both
 * directions.
 */
package com.jalvilix.martialarts.network;

import com.jalvilix.martialarts.client.ClientHooks;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SectTokenItem;
import com.jalvilix.martialarts.sect.SectData;
import com.jalvilix.martialarts.sect.SectQuestData;
import com.jalvilix.martialarts.sect.SectQuestService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authorized sect and contract packets; translatable server results drive client notices. */
public final class SectPackets {
    /**
     * Caps on ledger rows per packet and on stored sessions; the same list caps bound both writing
     * and reading of OpenSectPayload.
     */
    public static final int MAX_MEMBERS = 64, MAX_QUESTS = 24, MAX_SESSIONS = 4096;
    private static final int MAX_SECT_NAME_CHARS = 48;
    /**
     * Measured against overworld game time (see sessionTime), so a session ends at creation tick
     * plus 600.
     */
    private static final long SESSION_TICKS = 600L; // 30 seconds.
    /**
     * Integer action codes carried by SectActionPayload and matched by the switch in handleAction;
     * any other value dispatches to false.
     */
    public static final int ACTION_REFRESH = 0, ACTION_ACCEPT_QUEST = 1, ACTION_ABANDON_QUEST = 2,
            ACTION_CANCEL_QUEST = 3, ACTION_TURN_IN_QUEST = 4, ACTION_PROMOTE = 5, ACTION_DEMOTE = 6,
            ACTION_KICK = 7, ACTION_INVITE = 8;
    /**
     * Holds at most one pending session per player UUID; putSession replaces a player's earlier
     * session, so only the nonce from the latest ledger is accepted.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private SectPackets() {
    }

    /**
     * Both serverbound handlers validate a session before acting; the clientbound payload is
     * passed straight to ClientHooks.openSect.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(SectActionPayload.TYPE, SectActionPayload.CODEC, SectPackets::handleAction);
        registrar.playToServer(PostSectQuestPayload.TYPE, PostSectQuestPayload.CODEC, SectPackets::handlePost);
        registrar.playToClient(OpenSectPayload.TYPE, OpenSectPayload.CODEC,
                (payload, context) -> ClientHooks.openSect(payload, context));
    }

    /**
     * Returns false without sending anything when the player is null, holds no usable token, or
     * has no sect or membership record; an empty contract snapshot instead produces the
     * token_invalid message.
     */
    public static boolean open(ServerPlayer player) {
        if (player == null || !hasToken(player)) return false;
        Optional<SectQuestService.Snapshot> optionalContracts = SectQuestService.openSnapshot(player);
        if (optionalContracts.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.martialarts.sect.token_invalid"));
            return false;
        }
        SectQuestService.Snapshot contracts = optionalContracts.get();
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect sect = data.sect(contracts.sectId()).orElse(null);
        SectData.Member self = data.membership(player.getUUID()).orElse(null);
        if (sect == null || self == null) return false;

        // A random UUID string is 36 characters, which matches the 36-character bound on every
        // sessionId field.
        String nonce = UUID.randomUUID().toString();
        long now = sessionTime(player);
        // Stored before the payload is sent, so a reply from the client can already find its
        // session.
        putSession(player.getUUID(), new Session(nonce, sect.id(), now + SESSION_TICKS), now);
        // Orders members by descending rank authority, then by name ignoring case, and keeps the
        // first 64. For example, authorities 3 "bob", 3 "Alice" and 1 "Carl" give Alice, bob,
        // Carl.
        List<MemberRow> members = sect.members().stream()
                .sorted(Comparator.comparingInt((SectData.Member member) -> member.rank().authority()).reversed()
                        .thenComparing(SectData.Member::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .limit(MAX_MEMBERS)
                .map(member -> new MemberRow(member.playerId().toString(), member.lastKnownName(),
                        member.rank().ordinal(), member.contribution(), member.lifetimeContribution(),
                        player.level().getServer().getPlayerList().getPlayer(member.playerId()) != null,
                        member.playerId().equals(player.getUUID())))
                .toList();
        // Quest rows keep the snapshot's order and are cut to 24.
        List<QuestRow> quests = contracts.quests().stream().limit(MAX_QUESTS).map(SectPackets::questRow).toList();
        // Permission flags and quest allowances are computed here on the server; the client
        // receives them only as booleans for display.
        PacketDistributor.sendToPlayer(player, new OpenSectPayload(nonce, sect.name(), self.rank().ordinal(),
                self.contribution(), self.lifetimeContribution(), sect.renown(), sect.tier(),
                contracts.atActiveSeat(), SectData.Permission.INVITE.allows(self.rank()),
                SectData.Permission.MANAGE_RANKS.allows(self.rank()), contracts.canIssueQuest(),
                contracts.questContributionEarnedToday(), contracts.questContributionRemainingToday(),
                members, quests));
        return true;
    }

    /**
     * Packs the four view permissions into a bit mask; a quest that can be accepted and turned in
     * yields 1 | 8 = 9.
     */
    private static QuestRow questRow(SectQuestService.QuestView view) {
        int actions = (view.canAccept() ? QuestRow.CAN_ACCEPT : 0) | (view.canAbandon() ? QuestRow.CAN_ABANDON : 0)
                | (view.canCancel() ? QuestRow.CAN_CANCEL : 0) | (view.canTurnIn() ? QuestRow.CAN_TURN_IN : 0);
        return new QuestRow(view.questId().toString(), view.objectiveType().ordinal(), view.targetId(),
                view.requiredCount(), view.progress(), view.copperReward(), view.contributionReward(),
                view.issuerName(), view.claimantName(), view.remainingTicks(), actions);
    }

    /**
     * enqueueWork runs the body on the main server thread, which is where SESSIONS and the saved
     * data are touched.
     */
    private static void handleAction(SectActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The session is consumed here whether or not the action succeeds, so each nonce
            // authorizes one request.
            Session session = takeSession(player, payload.sessionId());
            // A missing, mismatched or expired session performs no action; instead the player gets
            // a fresh ledger if they still qualify.
            if (session == null) { recoverSession(player); return; }
            boolean handled = switch (payload.action()) {
                case ACTION_REFRESH -> true;
                case ACTION_ACCEPT_QUEST -> questResult(player, parseUuid(payload.target()), SectQuestService::accept);
                case ACTION_ABANDON_QUEST -> questResult(player, parseUuid(payload.target()), SectQuestService::abandon);
                case ACTION_CANCEL_QUEST -> questResult(player, parseUuid(payload.target()), SectQuestService::cancel);
                case ACTION_TURN_IN_QUEST -> questResult(player, parseUuid(payload.target()), SectQuestService::turnIn);
                // The +1 and -1 are passed to changeRank as the rank direction.
                case ACTION_PROMOTE -> memberAction(player, session, payload.target(), 1);
                case ACTION_DEMOTE -> memberAction(player, session, payload.target(), -1);
                case ACTION_KICK -> kick(player, session, payload.target());
                // For invites the target field holds a player name, not a UUID.
                case ACTION_INVITE -> invite(player, payload.target());
                default -> false;
            };
            // After the action, open reissues a session and resends the ledger, because the
            // consumed nonce is no longer valid on the client.
            if (!handled && payload.action() == ACTION_REFRESH) return;
            open(player);
        });
    }

    /**
     * Follows the same consume-then-reopen pattern as handleAction, but posts a new quest instead
     * of dispatching an action code.
     */
    private static void handlePost(PostSectQuestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Session session = takeSession(player, payload.sessionId());
            if (session == null) { recoverSession(player); return; }
            SectQuestData.ObjectiveType[] objectives = SectQuestData.ObjectiveType.values();
            // Maps the client's ordinal to the enum. An index out of range, such as
            // values().length, becomes null, and SectQuestService.post receives it as is.
            SectQuestData.ObjectiveType objective = payload.objective() >= 0 && payload.objective() < objectives.length
                    ? objectives[payload.objective()] : null;
            SectQuestService.Result result = SectQuestService.post(player, objective, payload.targetId(),
                    payload.count(), payload.copperReward());
            sendQuestResult(player, result);
            open(player);
        });
    }

    /**
     * questId may be null when the target string is not a UUID; the operation receives it
     * unchanged and its result decides success.
     */
    private static boolean questResult(ServerPlayer player, UUID questId, QuestOperation operation) {
        SectQuestService.Result result = operation.apply(player, questId);
        sendQuestResult(player, result);
        return result.success();
    }

    private static void sendQuestResult(ServerPlayer player, SectQuestService.Result result) {
        // The translation key comes from the result code's enum name in lower case; a constant
        // FOO_BAR gives "message.martialarts.sect.quest.foo_bar", with result.value() as the
        // argument.
        String suffix = result.code().name().toLowerCase(Locale.ROOT);
        player.sendSystemMessage(Component.translatable("message.martialarts.sect.quest." + suffix, result.value()));
    }

    /**
     * Acts only when the target currently belongs to the sect bound to the session. Otherwise, or
     * when the target is not a UUID, it returns false without any message.
     */
    private static boolean memberAction(ServerPlayer player, Session session, String rawTarget, int direction) {
        UUID target = parseUuid(rawTarget);
        if (target == null) return false;
        SectData data = SectData.get(player.level().getServer());
        // An empty sectOf result maps to false, so a target without a sect is refused.
        if (data.sectOf(target).map(sect -> sect.id().equals(session.sectId())).orElse(false)) {
            SectData.Action result = data.changeRank(player.getUUID(), target, direction);
            sendSectResult(player, result);
            return result.success();
        }
        return false;
    }

    /**
     * Before kicking, it checks several things. The actor's sect must still be the session's sect.
     * Both actor and target must be members. The actor's rank must carry REMOVE_MEMBER and have
     * strictly more authority than the target: actor 2 against target 2 is refused.
     */
    private static boolean kick(ServerPlayer player, Session session, String rawTarget) {
        UUID target = parseUuid(rawTarget);
        if (target == null) return false;
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect sect = data.sectOf(player.getUUID()).orElse(null);
        SectData.Member actor = sect == null ? null : sect.member(player.getUUID()).orElse(null);
        SectData.Member targetMember = sect == null ? null : sect.member(target).orElse(null);
        if (sect == null || !sect.id().equals(session.sectId()) || targetMember == null || actor == null
                || !SectData.Permission.REMOVE_MEMBER.allows(actor.rank())
                || actor.rank().authority() <= targetMember.rank().authority()) {
            // Supplies the same two arguments, value and detail, that sendSectResult passes for
            // the action key family.
            player.sendSystemMessage(Component.translatable("message.martialarts.sect.action.no_permission", 0, ""));
            return false;
        }
        // Runs before data.kick, while the target is still listed in the sect.
        SectQuestService.reconcileDepartingMember(player.level().getServer(), target, session.sectId());
        SectData.Action result = data.kick(player.getUUID(), target);
        sendSectResult(player, result);
        return result.success();
    }

    /**
     * Looks up only players currently on the server by name; an offline or unknown name yields
     * player_not_found and false.
     */
    private static boolean invite(ServerPlayer player, String rawName) {
        ServerPlayer target = player.level().getServer().getPlayerList().getPlayerByName(rawName);
        if (target == null) {
            player.sendSystemMessage(Component.translatable("message.martialarts.sect.player_not_found"));
            return false;
        }
        // Uses the game time of the inviting player's own level, not the overworld clock used for
        // sessions.
        SectData.Action result = SectData.get(player.level().getServer()).invite(player.getUUID(),
                target.getUUID(), target.getGameProfile().name(), player.level().getGameTime());
        sendSectResult(player, result);
        return result.success();
    }

    /**
     * Like sendQuestResult but under the action key family, with the value and detail as the two
     * arguments.
     */
    private static void sendSectResult(ServerPlayer player, SectData.Action action) {
        String suffix = action.code().name().toLowerCase(Locale.ROOT);
        player.sendSystemMessage(Component.translatable("message.martialarts.sect.action." + suffix,
                action.value(), action.detail()));
    }

    /**
     * Removes first and validates second, so even a wrong nonce clears the stored session. The
     * expiry check is strict: a session that expires at 1600 is accepted at tick 1600 and rejected
     * at 1601.
     */
    private static Session takeSession(ServerPlayer player, String nonce) {
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null || !session.nonce().equals(nonce) || sessionTime(player) > session.expiresAt()
                || !hasToken(player)) {
            player.sendSystemMessage(Component.translatable("message.martialarts.sect.session_expired"));
            return null;
        }
        // If the player has since left or changed sect, it returns null without a message, and the
        // caller then reopens the ledger.
        return SectData.get(player.level().getServer()).sectOf(player.getUUID())
                .filter(sect -> sect.id().equals(session.sectId())).isPresent() ? session : null;
    }

    /**
     * Reopening issues a new session. open checks the token and membership again, so a player who
     * no longer qualifies gets nothing back.
     */
    private static void recoverSession(ServerPlayer player) {
        open(player);
    }

    /**
     * Scans every inventory slot and needs a sect token that SectTokenItem accepts for this
     * player.
     */
    private static boolean hasToken(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.SECT_TOKEN.get()) && SectTokenItem.isUsableBy(player, stack)) return true;
        }
        return false;
    }

    /**
     * Expired entries are pruned on each insert. If adding a new player would pass MAX_SESSIONS,
     * the entry with the earliest expiry is evicted. All sessions last SESSION_TICKS, so that
     * entry is also the oldest one created.
     */
    private static void putSession(UUID playerId, Session session, long now) {
        SESSIONS.entrySet().removeIf(entry -> now > entry.getValue().expiresAt());
        // A player who already has an entry is replaced in place by put, so no eviction is needed
        // for them.
        if (!SESSIONS.containsKey(playerId) && SESSIONS.size() >= MAX_SESSIONS) {
            UUID oldest = null;
            long oldestExpiry = Long.MAX_VALUE;
            for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
                if (entry.getValue().expiresAt() < oldestExpiry) {
                    oldest = entry.getKey();
                    oldestExpiry = entry.getValue().expiresAt();
                }
            }
            if (oldest != null) SESSIONS.remove(oldest);
        }
        SESSIONS.put(playerId, session);
    }

    /**
     * Reads the overworld's clock, so session expiry does not depend on which dimension the player
     * is in.
     */
    private static long sessionTime(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * Returns null for malformed text, including the empty string that bounded produces from a
     * null field.
     */
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Treats null as an empty string and truncates to at most maximum UTF-16 units. It does not
     * split a surrogate pair: if units 15 and 16 form a pair and maximum is 16, only 15 units are
     * kept.
     */
    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value;
        if (safe.length() <= maximum) return safe;
        int end = maximum;
        if (end > 0 && Character.isHighSurrogate(safe.charAt(end - 1)) && Character.isLowSurrogate(safe.charAt(end))) {
            end--;
        }
        return safe.substring(0, end);
    }
    /**
     * Returns an unmodifiable copy of at most the first maximum elements; null and empty lists
     * both give List.of().
     */
    private static <T> List<T> boundedCopy(List<T> values, int maximum) {
        if (values == null || values.isEmpty()) return List.of();
        return List.copyOf(values.subList(0, Math.min(maximum, values.size())));
    }

    /**
     * Rejects a negative or oversized count before allocating anything, so a malformed packet
     * fails decoding with an exception instead of reading an unbounded list.
     */
    private static <T> List<T> readList(RegistryFriendlyByteBuf buffer, StreamCodec<RegistryFriendlyByteBuf, T> codec, int maximum) {
        int size = buffer.readVarInt();
        if (size < 0 || size > maximum) throw new IllegalArgumentException("bounded sect packet list exceeded " + maximum);
        List<T> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) result.add(codec.decode(buffer));
        return List.copyOf(result);
    }

    /**
     * Truncates with the same cap that readList enforces, so the written count never exceeds what
     * the reader accepts.
     */
    private static <T> void writeList(RegistryFriendlyByteBuf buffer, List<T> values,
            StreamCodec<RegistryFriendlyByteBuf, T> codec, int maximum) {
        List<T> bounded = boundedCopy(values, maximum);
        buffer.writeVarInt(bounded.size());
        for (T value : bounded) codec.encode(buffer, value);
    }

    /**
     * nonce is the single-use token sent to the client, sectId is the sect the ledger was opened
     * for, and expiresAt is an overworld tick.
     */
    private record Session(String nonce, UUID sectId, long expiresAt) { }

    /**
     * target holds a quest UUID, a member UUID or a player name, depending on action.
     */
    public record SectActionPayload(String sessionId, int action, String target)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SectActionPayload> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "sect_ledger_action"));
        /**
         * The string limits 36 and 128 equal the truncation lengths in the compact constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SectActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), SectActionPayload::sessionId, ByteBufCodecs.VAR_INT, SectActionPayload::action,
                ByteBufCodecs.stringUtf8(128), SectActionPayload::target, SectActionPayload::new);

        /**
         * Truncating here keeps values built on either side within the codec's string limits.
         */
        public SectActionPayload {
            sessionId = bounded(sessionId, 36);
            target = bounded(target, 128);
        }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * objective is an ordinal of SectQuestData.ObjectiveType; count and copperReward reach
     * SectQuestService.post without clamping here.
     */
    public record PostSectQuestPayload(String sessionId, int objective, String targetId, int count, int copperReward)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PostSectQuestPayload> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "post_sect_quest"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PostSectQuestPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), PostSectQuestPayload::sessionId,
                ByteBufCodecs.VAR_INT, PostSectQuestPayload::objective, ByteBufCodecs.stringUtf8(128),
                PostSectQuestPayload::targetId, ByteBufCodecs.VAR_INT, PostSectQuestPayload::count,
                ByteBufCodecs.VAR_INT, PostSectQuestPayload::copperReward, PostSectQuestPayload::new);

        public PostSectQuestPayload {
            sessionId = bounded(sessionId, 36);
            targetId = bounded(targetId, 128);
        }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The compact constructor clamps rank into the valid Rank ordinal range, clamps contributions
     * to zero or more, and cuts names to 16 characters to match the codec.
     */
    public record MemberRow(String id, String name, int rank, int contribution, long lifetimeContribution,
                            boolean online, boolean self) {
        public MemberRow {
            id = bounded(id, 36);
            name = bounded(name, 16);
            rank = Math.max(0, Math.min(SectData.Rank.values().length - 1, rank));
            contribution = Math.max(0, contribution);
            lifetimeContribution = Math.max(0L, lifetimeContribution);
        }

        /**
         * decode must read fields in exactly the order encode writes them, because the buffer
         * carries no field tags.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, MemberRow> CODEC = new StreamCodec<>() {
            @Override
            public MemberRow decode(RegistryFriendlyByteBuf buffer) {
                return new MemberRow(buffer.readUtf(36), buffer.readUtf(16), buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readVarLong(), buffer.readBoolean(), buffer.readBoolean());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, MemberRow value) {
                buffer.writeUtf(value.id(), 36);
                buffer.writeUtf(value.name(), 16);
                buffer.writeVarInt(value.rank());
                buffer.writeVarInt(value.contribution());
                buffer.writeVarLong(value.lifetimeContribution());
                buffer.writeBoolean(value.online());
                buffer.writeBoolean(value.self());
            }
        };
    }

    public record QuestRow(String id, int objective, String targetId, int required, int progress, int copperReward,
                           int contributionReward, String issuer, String claimant, long remainingTicks, int actions) {
        /**
         * Single-bit flags combined in actions; questRow builds the mask and allows tests it.
         */
        public static final int CAN_ACCEPT = 1, CAN_ABANDON = 2, CAN_CANCEL = 4, CAN_TURN_IN = 8;
        public QuestRow {
            id = bounded(id, 36);
            objective = Math.max(0, Math.min(SectQuestData.ObjectiveType.values().length - 1, objective));
            targetId = bounded(targetId, 128);
            // required is at least 1 and progress is at least 0.
            required = Math.max(1, required);
            progress = Math.max(0, progress);
            copperReward = Math.max(0, copperReward);
            contributionReward = Math.max(0, contributionReward);
            issuer = bounded(issuer, 16);
            claimant = bounded(claimant, 16);
            remainingTicks = Math.max(0L, remainingTicks);
            // Clears any bits outside the four known flags, so 31 becomes 15.
            actions &= CAN_ACCEPT | CAN_ABANDON | CAN_CANCEL | CAN_TURN_IN;
        }

        /**
         * True when any bit of flag is set in actions.
         */
        public boolean allows(int flag) {
            return (actions & flag) != 0;
        }

        /**
         * Field order must match between decode and encode; the string limits 36, 128 and 16 equal
         * the constructor's bounds.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, QuestRow> CODEC = new StreamCodec<>() {
            @Override
            public QuestRow decode(RegistryFriendlyByteBuf buffer) {
                return new QuestRow(buffer.readUtf(36), buffer.readVarInt(), buffer.readUtf(128), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(16),
                        buffer.readUtf(16), buffer.readVarLong(), buffer.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, QuestRow value) {
                buffer.writeUtf(value.id(), 36);
                buffer.writeVarInt(value.objective());
                buffer.writeUtf(value.targetId(), 128);
                buffer.writeVarInt(value.required());
                buffer.writeVarInt(value.progress());
                buffer.writeVarInt(value.copperReward());
                buffer.writeVarInt(value.contributionReward());
                buffer.writeUtf(value.issuer(), 16);
                buffer.writeUtf(value.claimant(), 16);
                buffer.writeVarLong(value.remainingTicks());
                buffer.writeVarInt(value.actions());
            }
        };
    }

    public record OpenSectPayload(String sessionId, String sectName, int ownRank, int contribution,
                                  long lifetimeContribution, long renown, int tier, boolean atSeat,
                                  boolean canInvite, boolean canManageRanks, boolean canIssueQuest,
                                  int questEarnedToday, int questRemainingToday,
                                  List<MemberRow> members, List<QuestRow> quests)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenSectPayload> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "open_sect_ledger"));
        /**
         * The decoder reads fields in the same order the encoder below writes them, ending with
         * the two bounded lists.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenSectPayload> CODEC = new StreamCodec<>() {
            @Override
            public OpenSectPayload decode(RegistryFriendlyByteBuf buffer) {
                String session = buffer.readUtf(36);
                // 48 equals MAX_SECT_NAME_CHARS, the limit used by encode and the constructor.
                String name = buffer.readUtf(48);
                int rank = buffer.readVarInt();
                int contribution = buffer.readVarInt();
                long lifetime = buffer.readVarLong();
                long renown = buffer.readVarLong();
                int tier = buffer.readVarInt();
                boolean atSeat = buffer.readBoolean();
                boolean canInvite = buffer.readBoolean();
                boolean canRanks = buffer.readBoolean();
                boolean canIssue = buffer.readBoolean();
                int earned = buffer.readVarInt();
                int remaining = buffer.readVarInt();
                // Uses the same caps as writeList, so an oversized list from the wire throws
                // instead of decoding.
                List<MemberRow> members = readList(buffer, MemberRow.CODEC, MAX_MEMBERS);
                List<QuestRow> quests = readList(buffer, QuestRow.CODEC, MAX_QUESTS);
                return new OpenSectPayload(session, name, rank, contribution, lifetime, renown, tier, atSeat,
                        canInvite, canRanks, canIssue, earned, remaining, members, quests);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, OpenSectPayload value) {
                buffer.writeUtf(value.sessionId(), 36);
                buffer.writeUtf(value.sectName(), MAX_SECT_NAME_CHARS);
                buffer.writeVarInt(value.ownRank());
                buffer.writeVarInt(value.contribution());
                buffer.writeVarLong(value.lifetimeContribution());
                buffer.writeVarLong(value.renown());
                buffer.writeVarInt(value.tier());
                buffer.writeBoolean(value.atSeat());
                buffer.writeBoolean(value.canInvite());
                buffer.writeBoolean(value.canManageRanks());
                buffer.writeBoolean(value.canIssueQuest());
                buffer.writeVarInt(value.questEarnedToday());
                buffer.writeVarInt(value.questRemainingToday());
                writeList(buffer, value.members(), MemberRow.CODEC, MAX_MEMBERS);
                writeList(buffer, value.quests(), QuestRow.CODEC, MAX_QUESTS);
            }
        };

        /**
         * ownRank is clamped to a valid Rank ordinal and tier to at least 1. Counters are clamped
         * to zero or more, and both lists become unmodifiable copies cut to their caps.
         */
        public OpenSectPayload {
            sessionId = bounded(sessionId, 36);
            sectName = bounded(sectName, MAX_SECT_NAME_CHARS);
            ownRank = Math.max(0, Math.min(SectData.Rank.values().length - 1, ownRank));
            contribution = Math.max(0, contribution);
            lifetimeContribution = Math.max(0L, lifetimeContribution);
            renown = Math.max(0L, renown);
            tier = Math.max(1, tier);
            questEarnedToday = Math.max(0, questEarnedToday);
            questRemainingToday = Math.max(0, questRemainingToday);
            members = boundedCopy(members, MAX_MEMBERS);
            quests = boundedCopy(quests, MAX_QUESTS);
        }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Shape shared by the accept, abandon, cancel and turnIn methods that handleAction passes in
     * as method references.
     */
    private interface QuestOperation {
        SectQuestService.Result apply(ServerPlayer player, UUID questId);
    }
}
