/*
 * Carries lineage actions from client to server as one payload type: a numeric action code and a
 * target player name. On the server these go to the same PlayerLineageService calls the /family
 * commands use. The record constructor trims the name, and handling runs on the server's main work
 * queue. Requests are dropped without a reply when the code is unknown, the sender is not a server
 * player, or the target can't be resolved or is the sender. Service results are ignored here.
 */
package com.jalvilix.martialarts.family;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PlayerLineagePackets {
    /**
     * Wire codes for Action.action. handle accepts only the range REQUEST_MARRIAGE..STATUS (0 to
     * 11), so a code added after STATUS is dropped unless that bound moves too.
     */
    public static final int REQUEST_MARRIAGE = 0;
    public static final int ACCEPT_MARRIAGE = 1;
    public static final int DECLINE_PROPOSAL = 2;
    public static final int REQUEST_PROCREATION = 3;
    public static final int ACCEPT_PROCREATION = 4;
    public static final int REQUEST_HEIR = 5;
    public static final int ACCEPT_HEIR = 6;
    public static final int DECLINE_HEIR = 7;
    public static final int WITHDRAW_HEIR = 8;
    public static final int CANCEL_PREGNANCY = 9;
    public static final int CANCEL_REQUESTS = 10;
    public static final int STATUS = 11;

    private PlayerLineagePackets() {
    }

    /**
     * target holds a player name, or an empty string when the action names no one.
     */
    public record Action(int action, String target) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "player_lineage_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.stringUtf8(32), Action::target,
                Action::new);

        /**
         * Runs both for local construction and for codec decoding, since the codec builds through
         * Action::new. Null becomes an empty string, whitespace is stripped and anything past 32
         * chars is cut, which keeps the value within stringUtf8(32). For example, "  Alex "
         * becomes "Alex".
         */
        public Action {
            target = target == null ? "" : target.strip();
            if (target.length() > 32) {
                target = target.substring(0, 32);
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // Registered play-to-server only, so clients send this payload and the server handles it.
        registrar.playToServer(Action.TYPE, Action.CODEC, PlayerLineagePackets::handle);
    }

    private static void handle(Action payload, IPayloadContext context) {
        // enqueueWork moves the body onto the main server thread, where the player list lookup and
        // the service calls take place.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || payload.action() < REQUEST_MARRIAGE
                    || payload.action() > STATUS) {
                return;
            }
            // The name is looked up only for actions that need a target; for the rest, target
            // stays null and their service calls don't take it.
            ServerPlayer target = needsTarget(payload.action())
                    ? player.level().getServer().getPlayerList().getPlayerByName(payload.target())
                    : null;
            // An offline or misspelled name and a player naming themselves both stop here, with no
            // feedback to the sender.
            if (needsTarget(payload.action()) && (target == null || target == player)) {
                return;
            }
            switch (payload.action()) {
                case REQUEST_MARRIAGE -> PlayerLineageService.requestMarriage(player, target);
                case ACCEPT_MARRIAGE -> PlayerLineageService.acceptMarriage(player, target);
                case DECLINE_PROPOSAL -> PlayerLineageService.declineProposal(player, target);
                case REQUEST_PROCREATION -> PlayerLineageService.requestProcreation(player);
                case ACCEPT_PROCREATION -> PlayerLineageService.acceptProcreation(player, target);
                case REQUEST_HEIR -> PlayerLineageService.requestHeir(player, target);
                case ACCEPT_HEIR -> PlayerLineageService.acceptHeir(player, target);
                case DECLINE_HEIR -> PlayerLineageService.declineHeir(player, target);
                case WITHDRAW_HEIR -> PlayerLineageService.withdrawHeir(player);
                case CANCEL_PREGNANCY -> PlayerLineageService.cancelPregnancy(player);
                case CANCEL_REQUESTS -> PlayerLineageService.cancelRequests(player);
                case STATUS -> PlayerLineageService.showStatus(player);
                // Unreachable, given the range check above.
                default -> {
                }
            }
        });
    }

    /**
     * True for the seven codes whose service call takes a second player. REQUEST_PROCREATION,
     * WITHDRAW_HEIR, CANCEL_PREGNANCY, CANCEL_REQUESTS and STATUS act on the sender alone.
     */
    private static boolean needsTarget(int action) {
        return switch (action) {
            case REQUEST_MARRIAGE, ACCEPT_MARRIAGE, DECLINE_PROPOSAL, ACCEPT_PROCREATION, REQUEST_HEIR, ACCEPT_HEIR, DECLINE_HEIR -> true;
            default -> false;
        };
    }
}
