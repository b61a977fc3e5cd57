/*
 * Registers the /beast command tree and routes each subcommand to a handler that resolves the
 * calling player, which must be a player or the command throws. Journal, list and the bare root
 * all open the journal through BeastTamingPackets; mastery reports progression from
 * BeastTamingData and the bond ledger. Recall, release and order first pass the beast_id argument
 * through ownedId, which parses it as a UUID and checks the ledger's owner against the caller
 * before any service call. Failures go through failure, which builds a lowercased translation key
 * and returns 0 so the command counts as unsuccessful.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.network.BeastTamingPackets;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The /beast command tree. Every path that targets a beast revalidates that the caller owns it
 * before recalling, releasing or ordering it.
 */
@EventBusSubscriber(modid = "martialarts")
public final class BeastTamingCommands {
	private BeastTamingCommands() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		// The bare root, journal and list all share the open handler, so each of these three
		// spellings behaves the same.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("beast")
				.executes(BeastTamingCommands::open);
		root.then(Commands.literal("journal").executes(BeastTamingCommands::open));
		root.then(Commands.literal("list").executes(BeastTamingCommands::open));
		root.then(Commands.literal("mastery").executes(BeastTamingCommands::mastery));
		root.then(Commands.literal("recall").then(Commands.argument("beast_id", StringArgumentType.word())
				.executes(BeastTamingCommands::recall)));
		// Release only runs through the trailing literal "confirm"; without it the command is
		// incomplete and never reaches the handler.
		root.then(Commands.literal("release").then(Commands.argument("beast_id", StringArgumentType.word())
				.then(Commands.literal("confirm").executes(BeastTamingCommands::release))));

		LiteralArgumentBuilder<CommandSourceStack> order = Commands.literal("order");
		RequiredArgumentBuilder<CommandSourceStack, String> orderedBeast =
				Commands.argument("beast_id", StringArgumentType.word());
		// One literal per Mode is built, so adding a Mode constant adds a subcommand with no other
		// change; the lambda captures its own mode for each branch.
		for (BeastBondState.Mode mode : BeastBondState.Mode.values()) {
			orderedBeast.then(Commands.literal(mode.id()).executes(context -> order(context, mode)));
		}
		order.then(orderedBeast);
		root.then(order);
		root.then(Commands.literal("help").executes(BeastTamingCommands::help));

		dispatcher.register(root);
	}

	private static int open(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		// Returns 1 only when the open packet reports success, otherwise 0.
		return BeastTamingPackets.open(context.getSource().getPlayerOrException()) ? 1 : 0;
	}

	private static int mastery(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		BeastTamingData data = BeastTamingData.get(player);
		BeastBondLedgerData ledger = BeastBondLedgerData.get(player.level().getServer());
		// Capacity comes from the player's martial realm while used capacity comes from the
		// server-wide ledger, so the two numbers in the message have different sources.
		int capacity = BeastBondLedgerData.capacityForRealm(
				MartialData.get(player).realm);
		context.getSource().sendSuccess(() -> Component.translatable(
				"command.martialarts.beast.mastery",
				data.mastery(),
				data.masteryXp(),
				ledger.usedCapacity(player.getUUID()),
				capacity,
				data.learnedSpecies().size()), false);
		return 1;
	}

	private static int recall(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		// A null id means ownedId has already sent the failure message, so the handler just
		// returns 0.
		UUID id = ownedId(context, player);
		if (id == null) return 0;
		return BeastTamingService.recall(player, id) ? 1 : 0;
	}

	private static int release(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		UUID id = ownedId(context, player);
		if (id == null) return 0;
		return BeastTamingService.release(player, id, true) ? 1 : 0;
	}

	private static int order(CommandContext<CommandSourceStack> context, BeastBondState.Mode requested)
			throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		UUID id = ownedId(context, player);
		if (id == null) return 0;
		// The record is fetched again because ownedId returns only the id; it supplies the current
		// mode and the display name.
		BeastBondLedgerData.BondRecord record = BeastBondLedgerData.get(player.level().getServer())
				.record(id).orElse(null);
		if (record == null) return failure(context, "not_owned");
		BeastBondState.Mode current = record.commandMode();
		// Counts the forward wrap-around distance from the current mode to the requested one; if
		// there were three modes, current ordinal 2 and requested 0 give floorMod(-2, 3) = 1 step.
		// Requesting the current mode gives 0 steps and still reports success.
		int steps = Math.floorMod(requested.ordinal() - current.ordinal(), BeastBondState.Mode.values().length);
		for (int index = 0; index < steps; index++) {
			// Each step calls cycleMode once; the first failure aborts with 0, leaving any steps
			// already taken in place.
			if (!BeastTamingService.cycleMode(player, id)) return 0;
		}
		context.getSource().sendSuccess(() -> Component.translatable(
				"command.martialarts.beast.ordered",
				record.lastKnownName(),
				Component.translatable("screen.martialarts.beast_keeper.mode." + requested.id())),
				false);
		return 1;
	}

	private static int help(CommandContext<CommandSourceStack> context) {
		context.getSource().sendSuccess(() -> Component.translatable("command.martialarts.beast.help.1"), false);
		context.getSource().sendSuccess(() -> Component.translatable("command.martialarts.beast.help.2"), false);
		return 1;
	}

	private static UUID ownedId(CommandContext<CommandSourceStack> context, ServerPlayer player) {
		UUID id;
		try {
			// UUID.fromString throws IllegalArgumentException for a malformed string, which the
			// RuntimeException catch turns into the invalid_id failure.
			id = UUID.fromString(StringArgumentType.getString(context, "beast_id"));
		} catch (RuntimeException malformed) {
			failure(context, "invalid_id");
			return null;
		}
		// A missing record and a record owned by someone else both count as not owned, so the
		// message does not tell them apart.
		boolean owned = BeastBondLedgerData.get(player.level().getServer()).record(id)
				.map(record -> record.ownerUuid().equals(player.getUUID()))
				.orElse(false);
		if (!owned) {
			failure(context, "not_owned");
			return null;
		}
		return id;
	}

	private static int failure(CommandContext<CommandSourceStack> context, String reason) {
		// The reason becomes part of the translation key, so it is lowercased with the root
		// locale; null falls back to "invalid".
		String safe = reason == null ? "invalid" : reason.toLowerCase(Locale.ROOT);
		context.getSource().sendFailure(
				Component.translatable("command.martialarts.beast.error." + safe));
		return 0;
	}
}
