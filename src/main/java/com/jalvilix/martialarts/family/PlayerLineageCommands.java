/*
 * Registers the /family command tree and sends each subcommand to PlayerLineageService, with the
 * executing player always as the first argument. Only sources whose entity is a ServerPlayer can
 * see the tree, and each executor resolves that player again through getPlayerOrException.
 * Subcommands that get a service result return 1 when its success() is true and 0 otherwise, and
 * Brigadier passes that back as the command's result. status and help always return 1. The service
 * does the lineage work itself; this class only parses input and maps results.
 */
package com.jalvilix.martialarts.family;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerLineageCommands {
    private PlayerLineageCommands() {
    }

    /**
     * Call with the server's dispatcher while commands are being registered. Player arguments use
     * EntityArgument.player(), so a selector must resolve to a single player.
     * EntityArgument.getPlayer throws a CommandSyntaxException when nobody matches, and the
     * service is then never called.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root, so consoles and command blocks lose every
        // subcommand at once. Under heir, Brigadier prefers a literal child when the next word
        // matches it. So "accept", "decline" and "withdraw" take their own branches instead of
        // being parsed as the mother argument.
        dispatcher.register(Commands.literal("family")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("status").executes((context) -> status(context.getSource())))
                .then(Commands.literal("marry").then(Commands.argument("player", EntityArgument.player()).executes((context) -> marry(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("accept").then(Commands.argument("player", EntityArgument.player()).executes((context) -> acceptMarriage(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("decline").then(Commands.argument("player", EntityArgument.player()).executes((context) -> decline(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("child")
                        .then(Commands.literal("request").executes((context) -> requestChild(context.getSource())))
                        .then(Commands.literal("accept").then(Commands.argument("player", EntityArgument.player()).executes((context) -> acceptChild(context.getSource(), EntityArgument.getPlayer(context, "player"))))))
                .then(Commands.literal("heir")
                        .then(Commands.argument("mother", EntityArgument.player()).executes((context) -> requestHeir(context.getSource(), EntityArgument.getPlayer(context, "mother"))))
                        .then(Commands.literal("accept").then(Commands.argument("candidate", EntityArgument.player()).executes((context) -> acceptHeir(context.getSource(), EntityArgument.getPlayer(context, "candidate")))))
                        .then(Commands.literal("decline").then(Commands.argument("candidate", EntityArgument.player()).executes((context) -> declineHeir(context.getSource(), EntityArgument.getPlayer(context, "candidate")))))
                        .then(Commands.literal("withdraw").executes((context) -> withdrawHeir(context.getSource()))))
                .then(Commands.literal("pregnancy").then(Commands.literal("cancel").executes((context) -> cancelPregnancy(context.getSource()))))
                .then(Commands.literal("cancel").executes((context) -> cancelRequests(context.getSource())))
                .then(Commands.literal("help").executes((context) -> help(context.getSource())))
        );
    }

    /**
     * showStatus gives no result to test, so a player who resolves always counts as one success.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        PlayerLineageService.showStatus(source.getPlayerOrException());
        return 1;
    }

    private static int marry(CommandSourceStack source, ServerPlayer target) throws CommandSyntaxException {
        return PlayerLineageService.requestMarriage(source.getPlayerOrException(), target).success() ? 1 : 0;
    }

    /**
     * The executing player is the one accepting; the argument names whoever proposed.
     */
    private static int acceptMarriage(CommandSourceStack source, ServerPlayer proposer) throws CommandSyntaxException {
        return PlayerLineageService.acceptMarriage(source.getPlayerOrException(), proposer).success() ? 1 : 0;
    }

    /**
     * Either side of a proposal can be named here; the service decides what declining means for
     * that pair.
     */
    private static int decline(CommandSourceStack source, ServerPlayer other) throws CommandSyntaxException {
        return PlayerLineageService.declineProposal(source.getPlayerOrException(), other).success() ? 1 : 0;
    }

    /**
     * Takes no argument: only the executing player is passed, and the service works out any
     * partner itself.
     */
    private static int requestChild(CommandSourceStack source) throws CommandSyntaxException {
        return PlayerLineageService.requestProcreation(source.getPlayerOrException()).success() ? 1 : 0;
    }

    /**
     * Like acceptMarriage, the argument is the proposer, not the player who accepts.
     */
    private static int acceptChild(CommandSourceStack source, ServerPlayer proposer) throws CommandSyntaxException {
        return PlayerLineageService.acceptProcreation(source.getPlayerOrException(), proposer).success() ? 1 : 0;
    }

    /**
     * The argument is the mother; the executing player is the one making the request.
     */
    private static int requestHeir(CommandSourceStack source, ServerPlayer mother) throws CommandSyntaxException {
        return PlayerLineageService.requestHeir(source.getPlayerOrException(), mother).success() ? 1 : 0;
    }

    /**
     * The argument is the candidate being answered, so several pending candidates can be told
     * apart.
     */
    private static int acceptHeir(CommandSourceStack source, ServerPlayer candidate) throws CommandSyntaxException {
        return PlayerLineageService.acceptHeir(source.getPlayerOrException(), candidate).success() ? 1 : 0;
    }

    private static int declineHeir(CommandSourceStack source, ServerPlayer candidate) throws CommandSyntaxException {
        return PlayerLineageService.declineHeir(source.getPlayerOrException(), candidate).success() ? 1 : 0;
    }

    /**
     * No argument: withdrawing acts only on the executing player's own heir request.
     */
    private static int withdrawHeir(CommandSourceStack source) throws CommandSyntaxException {
        return PlayerLineageService.withdrawHeir(source.getPlayerOrException()).success() ? 1 : 0;
    }

    private static int cancelPregnancy(CommandSourceStack source) throws CommandSyntaxException {
        return PlayerLineageService.cancelPregnancy(source.getPlayerOrException()).success() ? 1 : 0;
    }

    private static int cancelRequests(CommandSourceStack source) throws CommandSyntaxException {
        return PlayerLineageService.cancelRequests(source.getPlayerOrException()).success() ? 1 : 0;
    }

    /**
     * Prints three fixed lines and calls no service; it fails only if the source has no player.
     */
    private static int help(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        player.sendSystemMessage(Component.literal("/family marry <player>, accept <player>, decline <player>, status"));
        player.sendSystemMessage(Component.literal("/family child request|accept <spouse>; /family heir <mother>|accept|decline <candidate>|withdraw"));
        player.sendSystemMessage(Component.literal("/family pregnancy cancel; /family cancel"));
        return 1;
    }
}
