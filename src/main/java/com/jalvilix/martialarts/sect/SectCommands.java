/*
 * Registers the "/sect" command tree and turns each subcommand into a call on the sect services:
 * SectData for membership, rank, diplomacy and contribution state, SectFoundingService for
 * founding and seat checks, SectHoldingService for site claims, raids and sect-wide messages,
 * SectQuestService for quest cleanup, and SectTokenItem for the member token. Each handler first
 * resolves the calling player, then runs a few local checks, calls a service, and turns the
 * returned Action into chat feedback. Failures go through the shared failure helpers, which build
 * a red message from a translation key and return 0. Successful handlers return a positive count
 * to Brigadier.
 */
package com.jalvilix.martialarts.sect;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SectTokenItem;
import com.jalvilix.martialarts.sect.SectData.Action;
import com.jalvilix.martialarts.sect.SectData.ActionCode;
import com.jalvilix.martialarts.sect.SectData.DiplomacyState;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Command surface for the sect system. No command requires an operator permission
 * level; access is checked server-side against sect membership and rank.
 */
@EventBusSubscriber(modid = "martialarts")
public final class SectCommands {
    /**
     * Amount of spirit essence shown in the success message after founding; the cost check and the
     * amount quoted on failure come from SectFoundingService through the returned Action.
     */
    public static final int FOUNDING_ESSENCE = 81;
    /**
     * Distance passed to SectFoundingService.isAtActiveSeat when a member asks for a token by
     * command; the automatic issue after create or accept skips this check.
     */
    public static final double TOKEN_ISSUE_RADIUS = 6.0D;

    /**
     * Holds only static command handlers, so it is never instantiated.
     */
    private SectCommands() {}

    /**
     * Builds the whole tree once per registration event; bare "/sect" and "/sect help" both print
     * the help lines.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        LiteralArgumentBuilder<CommandSourceStack> root = literal("sect").executes(SectCommands::help);
        root.then(literal("help").executes(SectCommands::help));
        // Greedy string arguments take the rest of the input, spaces included, so they can only
        // appear as the last node of a branch.
        root.then(literal("create").then(argument("name", StringArgumentType.greedyString())
            .executes(SectCommands::create)));
        // With no name the caller's own sect is shown; with a name the lookup is by sect name, and
        // the two paths report different error codes.
        root.then(literal("info").executes(ctx -> info(ctx, null))
            .then(argument("name", StringArgumentType.greedyString())
                .executes(ctx -> info(ctx, StringArgumentType.getString(ctx, "name")))));
        root.then(literal("top").executes(SectCommands::top));
        root.then(literal("members").executes(SectCommands::members));
        root.then(literal("invitations").executes(SectCommands::invitations));
        root.then(literal("invite").then(argument("player", EntityArgument.player())
            .executes(SectCommands::invite)));
        root.then(literal("accept").then(argument("name", StringArgumentType.greedyString())
            .executes(SectCommands::accept)));
        root.then(literal("token").executes(SectCommands::token));
        root.then(literal("leave").executes(SectCommands::leave));
        root.then(literal("kick").then(argument("player", EntityArgument.player())
            .executes(SectCommands::kick)));

        // Promote and demote share one handler and differ only in the rank step passed to
        // SectData.changeRank.
        root.then(literal("promote").then(argument("player", EntityArgument.player())
            .executes(ctx -> rank(ctx, 1))));
        root.then(literal("demote").then(argument("player", EntityArgument.player())
            .executes(ctx -> rank(ctx, -1))));
        root.then(literal("transfer").then(argument("player", EntityArgument.player())
            .executes(SectCommands::transfer)));
        // Disbanding needs the extra literal "confirm", so a bare "/sect disband" does not match
        // any executable node.
        root.then(literal("disband").then(literal("confirm").executes(SectCommands::disband)));
        // Brigadier rejects amounts outside 1 to 64 before the handler runs.
        root.then(literal("contribute").then(argument("amount", IntegerArgumentType.integer(1, 64))
            .executes(SectCommands::contribute)));

        LiteralArgumentBuilder<CommandSourceStack> diplomacy = literal("diplomacy");
        diplomacy.then(literal("list").executes(SectCommands::diplomacyList));
        LiteralArgumentBuilder<CommandSourceStack> propose = literal("propose");
        // Builds one propose subcommand per DiplomacyState constant, named by its lowercase
        // constant name with Locale.ROOT so the literal is the same under every server locale.
        // Each lambda captures its own state, so adding a constant to the enum adds a matching
        // subcommand with no further change here.
        for (DiplomacyState state : DiplomacyState.values()) {
            propose.then(literal(state.name().toLowerCase(Locale.ROOT))
                .then(argument("sect", StringArgumentType.greedyString())
                    .executes(ctx -> diplomacyPropose(ctx, state))));
        }
        diplomacy.then(propose);
        diplomacy.then(literal("accept").then(argument("sect", StringArgumentType.greedyString())
            .executes(SectCommands::diplomacyAccept)));
        root.then(diplomacy);

        LiteralArgumentBuilder<CommandSourceStack> holding = literal("holding");
        holding.then(literal("inspect").executes(SectCommands::holdingInspect));
        holding.then(literal("list").executes(SectCommands::holdingList));
        holding.then(literal("claim").executes(SectCommands::holdingClaim));
        holding.then(literal("release").executes(SectCommands::holdingRelease));
        holding.then(literal("raid").executes(SectCommands::holdingRaid));
        holding.then(literal("defend").executes(SectCommands::holdingDefend));
        root.then(holding);
        // Registering the root adds every branch attached above, so all then calls must come
        // before this line.
        dispatcher.register(root);
    }

    /**
     * Sends four fixed translated help lines and always counts as one success.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.help.1"), false);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.help.2"), false);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.help.3"), false);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.help.4"), false);
        return 1;
    }

    /**
     * Founding is fully handled by SectFoundingService; this handler only translates the result
     * and then tries to hand the founder a token.
     */
    private static int create(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        String requested = StringArgumentType.getString(ctx, "name");
        Action action = SectFoundingService.create(player, requested);
        // A founding refused for lack of spirit essence gets its own message carrying the required
        // amount from action.value(); other contribution shortfalls fall through to the generic
        // error key.
        if (!action.success() && action.code() == ActionCode.CONTRIBUTION_REQUIRED
                && "spirit_essence".equals(action.detail())) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.sect.error.founding_cost", action.value())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!action.success()) return failure(ctx, action.code());
        // On success action.detail() holds the sect name that is shown back to the player.
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.created",
                action.detail(), FOUNDING_ESSENCE), false);
        // Issuing the token happens only after the sect exists, so the founder is a member when
        // SectTokenItem checks membership. Token problems are reported as warnings without turning
        // the command into a failure.
        automaticTokenFeedback(ctx, SectTokenItem.issueOrRefresh(player));
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect sect;
        if (name == null) {
            sect = data.sectOf(player.getUUID()).orElse(null);
        } else {
            sect = data.sectByName(name).orElse(null);
        }
        if (sect == null) {
            return failure(ctx, name == null ? ActionCode.NOT_MEMBER : ActionCode.INVALID_TARGET);
        }
        // Past tier 5 no next threshold is shown; otherwise the renown needed for the next tier is
        // looked up, for example tier 3 shows SectData.renownForTier(4).
        Component nextRenown = sect.tier() >= 5
                ? Component.translatable("command.martialarts.sect.info.max_tier")
                : Component.literal(Long.toString(SectData.renownForTier(sect.tier() + 1)));
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.info.header",
                sect.name(), sect.tier(), sect.renown(), nextRenown), false);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.info.roster",
                sect.members().size(), sect.memberCapacity(),
                sect.holdings().size(), sect.holdingCapacity()), false);
        // Falls back to "Unknown" when the master id has no matching member entry in the sect.
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.info.master",
                sect.member(sect.masterId()).map(SectData.Member::lastKnownName).orElse("Unknown")), false);
        return 1;
    }

    /**
     * Shows at most the first ten entries of SectData.leaderboard(), in the order that method
     * returns them.
     */
    private static int top(CommandContext<CommandSourceStack> ctx) {
        List<SectData.Sect> ranked = SectData.get(ctx.getSource().getServer()).leaderboard()
                .stream().limit(10).toList();
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.top.header"), false);
        // An empty leaderboard still prints the header and returns 1, so the command counts as a
        // success.
        if (ranked.isEmpty()) return 1;
        for (int i = 0; i < ranked.size(); i++) {
            // Rank is one-based for display and copied into its own effectively final variable
            // because the message lambda cannot capture the loop counter.
            int rank = i + 1;
            SectData.Sect sect = ranked.get(i);
            ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.top.row",
                    rank, sect.name(), sect.tier(), sect.renown(), sect.members().size()), false);
        }
        return ranked.size();
    }

    private static int members(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SectData.Sect sect = ownSect(ctx);
        if (sect == null) return failure(ctx, ActionCode.NOT_MEMBER);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.members.header",
                sect.name(), sect.members().size(), sect.memberCapacity()), false);
        // Sorts members by rank authority from highest to lowest. reversed() applies only to the
        // authority comparator, so ties are then broken by name in case-insensitive ascending
        // order.
        List<SectData.Member> sorted = sect.members().stream()
                .sorted(Comparator
                        .comparingInt((SectData.Member member) -> member.rank().authority())
                        .reversed()
                        .thenComparing(SectData.Member::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        for (SectData.Member member : sorted) {
            ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.members.row",
                    member.lastKnownName(), Component.translatable(member.rank().translationKey()),
                    member.contribution(), member.lifetimeContribution()), false);
        }
        // The result count is the number of members listed.
        return sect.members().size();
    }

    private static int invitations(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        // Passes the current game time so SectData can judge which invitations are still open.
        List<Map.Entry<SectData.Sect, SectData.Invitation>> invites = SectData.get(player.level().getServer())
                .invitationsFor(player.getUUID(), player.level().getGameTime());
        // Having no invitations is reported as a failure with the INVITE_MISSING code rather than
        // as an empty list.
        if (invites.isEmpty()) return failure(ctx, ActionCode.INVITE_MISSING);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.invitations.header", invites.size()), false);
        long now = player.level().getGameTime();
        for (Map.Entry<SectData.Sect, SectData.Invitation> entry : invites) {
            // Converts remaining ticks to whole seconds, rounding up at 20 ticks per second. For
            // example, 21 ticks left gives (21 + 19) / 20 = 2 and exactly 20 gives 1. The max with
            // 0 keeps a passed expiry from showing a negative value.
            long seconds = Math.max(0L, (entry.getValue().expiresAt() - now + 19L) / 20L);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.invitations.row", entry.getKey().name(), seconds), false);
        }
        return invites.size();
    }

    /**
     * The invitation records the target's profile name and the current game time; the inviter and
     * the target each get their own message, both naming the sect from action.detail().
     */
    private static int invite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer actor = self(ctx);
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        Action action = SectData.get(actor.level().getServer()).invite(actor.getUUID(),
                target.getUUID(), target.getGameProfile().name(), actor.level().getGameTime());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.invited", target.getDisplayName(), action.detail()), false);
        target.sendSystemMessage(Component.translatable("message.martialarts.sect_invited",
                actor.getDisplayName(), action.detail()));
        return 1;
    }

    /**
     * Joining matches the sect by the typed name and gives SectData the player's profile name and
     * the current game time for the invitation check. A token is then offered the same way as
     * after founding.
     */
    private static int accept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        Action action = SectData.get(player.level().getServer()).accept(player.getUUID(),
                player.getGameProfile().name(), StringArgumentType.getString(ctx, "name"),
                player.level().getGameTime());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.joined", action.detail()), false);
        automaticTokenFeedback(ctx, SectTokenItem.issueOrRefresh(player));
        return 1;
    }

    /**
     * Manual token request. It needs sect membership and presence near the sect's active seat
     * within TOKEN_ISSUE_RADIUS before SectTokenItem is asked to issue or refresh a token.
     */
    private static int token(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        if (SectData.get(player.level().getServer()).membership(player.getUUID()).isEmpty()) {
            return failure(ctx, ActionCode.NOT_MEMBER);
        }
        if (!SectFoundingService.isAtActiveSeat(player, TOKEN_ISSUE_RADIUS)) {
            return failure(ctx, "error.token_seat_required");
        }
        // A switch expression over an enum must cover every constant, so a new IssueResult value
        // needs a branch here before this compiles.
        return switch (SectTokenItem.issueOrRefresh(player)) {
            case ISSUED -> tokenSuccess(ctx, "issued");
            case REFRESHED -> tokenSuccess(ctx, "refreshed");
            case ALREADY_ISSUED -> failure(ctx, "error.token_already_issued");
            case RECOVERY_PENDING -> failure(ctx, "error.token_recovery_pending");
            case NOT_MEMBER -> failure(ctx, ActionCode.NOT_MEMBER);
            case INVENTORY_FULL -> failure(ctx, "error.token_inventory_full");
        };
    }

    /**
     * Leaving looks up the sect first so its id is still known for quest cleanup, and a master
     * must transfer or disband instead of leaving.
     */
    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(ctx.getSource().getServer());
        SectData.Sect sect = data.sectOf(player.getUUID()).orElse(null);
        if (sect == null) return failure(ctx, ActionCode.NOT_MEMBER);
        if (sect.masterId().equals(player.getUUID())) {
            return failure(ctx, ActionCode.MASTER_CANNOT_LEAVE);
        }
        // Quest cleanup runs while the player is still recorded as a member of the sect, with the
        // sect id captured beforehand.
        SectQuestService.reconcileDepartingMember(ctx.getSource().getServer(), player.getUUID(), sect.id());
        Action action = data.leave(player.getUUID());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.left", action.detail()), false);
        return 1;
    }

    /**
     * Kicking is checked here before any side effect: the target must be in the caller's sect, and
     * the caller needs REMOVE_MEMBER permission and strictly higher authority. Equal ranks
     * therefore cannot kick each other.
     */
    private static int kick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer actorPlayer = self(ctx);
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        SectData data = SectData.get(ctx.getSource().getServer());
        SectData.Sect sect = data.sectOf(actorPlayer.getUUID()).orElse(null);
        if (sect == null) return failure(ctx, ActionCode.NOT_MEMBER);
        SectData.Member actor = sect.member(actorPlayer.getUUID()).orElse(null);
        SectData.Member subject = sect.member(target.getUUID()).orElse(null);
        if (subject == null) return failure(ctx, ActionCode.TARGET_NOT_MEMBER);
        if (actor == null || !SectData.Permission.REMOVE_MEMBER.allows(actor.rank())
                || actor.rank().authority() <= subject.rank().authority()) {
            return failure(ctx, ActionCode.NO_PERMISSION);
        }
        // Quests are reconciled for the target only after the local checks pass, so a refused kick
        // leaves the target's quests untouched.
        SectQuestService.reconcileDepartingMember(ctx.getSource().getServer(), target.getUUID(), sect.id());
        Action action = data.kick(actorPlayer.getUUID(), target.getUUID());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.kicked", target.getDisplayName()), false);
        // The kicked player is told directly, with action.detail() filled into the message.
        target.sendSystemMessage(Component.translatable("message.martialarts.sect_kicked", action.detail()));
        return 1;
    }

    /**
     * delta is +1 for promote and -1 for demote, and SectData.changeRank decides whether the step
     * is allowed.
     */
    private static int rank(CommandContext<CommandSourceStack> ctx, int delta) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        SectData data = SectData.get(ctx.getSource().getServer());
        Action action = data.changeRank(self(ctx).getUUID(), target.getUUID(), delta);
        // Uses the Action overload of failure so a CONTRIBUTION_REQUIRED refusal can show the
        // amount from action.value().
        if (!action.success()) return failure(ctx, action);
        // After a successful change the target is read back to show the new rank; this expects the
        // target to still have a membership entry.
        SectData.Member member = data.membership(target.getUUID()).orElseThrow();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.rank_changed", target.getDisplayName(),
                Component.translatable(member.rank().translationKey())), false);
        target.sendSystemMessage(Component.translatable("message.martialarts.sect_rank_changed",
                Component.translatable(member.rank().translationKey())));
        return 1;
    }

    /**
     * Hands mastership to another player; permission and membership rules are left entirely to
     * SectData.transfer.
     */
    private static int transfer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        Action action = SectData.get(ctx.getSource().getServer())
                .transfer(self(ctx).getUUID(), target.getUUID());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.transferred", target.getDisplayName()), false);
        target.sendSystemMessage(Component.translatable(
                "message.martialarts.sect_transferred", action.detail()));
        return 1;
    }

    /**
     * Only the current master may disband, and the sect's quests are cancelled before the sect
     * record is removed.
     */
    private static int disband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(ctx.getSource().getServer());
        SectData.Sect sect = data.sectOf(player.getUUID()).orElse(null);
        if (sect == null) return failure(ctx, ActionCode.NOT_MEMBER);
        if (!sect.masterId().equals(player.getUUID())) return failure(ctx, ActionCode.NO_PERMISSION);
        SectQuestService.cancelAllForSect(ctx.getSource().getServer(), sect.id());
        Action action = data.disband(player.getUUID());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.disbanded", action.detail()), false);
        return 1;
    }

    /**
     * Converts spirit essence from the player's inventory into sect contribution. Players with
     * instabuild set skip both the item check and the removal.
     */
    private static int contribute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // The inventory is counted before SectData is asked, so a player without enough essence is
        // refused without touching sect state.
        if (!player.getAbilities().instabuild && count(player, ModItems.SPIRIT_ESSENCE.get()) < amount) {
            return failure(ctx, "essence_required");
        }
        SectData data = SectData.get(player.level().getServer());
        // Contribution limits are tracked per day of game time at 24,000 ticks per day; for
        // example, game time 50,000 falls on day 2.
        long day = player.level().getGameTime() / 24_000L;
        Action action = data.contribute(player.getUUID(), amount, day);
        if (!action.success()) return failure(ctx, action.code());
        // Essence is removed only after SectData accepts the contribution, so a refused
        // contribution costs nothing.
        if (!player.getAbilities().instabuild) {
            consume(player, ModItems.SPIRIT_ESSENCE.get(), amount);
        }
        SectData.Sect sect = data.sectOf(player.getUUID()).orElseThrow();
        // Reads the sect again after the contribution so the message shows the updated renown,
        // tier and the daily amount still open.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.contributed", amount, action.value(), sect.renown(),
                sect.tier(), data.dailyRemaining(player.getUUID(), day)), false);
        // Returns the number of essence contributed as the command result.
        return amount;
    }

    /**
     * Lists current relations and pending proposals addressed to the caller's sect, with proposals
     * judged against the current game time.
     */
    private static int diplomacyList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect own = data.sectOf(player.getUUID()).orElse(null);
        if (own == null) return failure(ctx, ActionCode.NOT_MEMBER);
        List<SectData.Relation> relations = data.relationsFor(own.id());
        List<SectData.DiplomacyProposal> proposals = data.proposalsFor(own.id(),
                player.level().getGameTime());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.diplomacy.header", relations.size(), proposals.size()), false);
        for (SectData.Relation relation : relations) {
            // A relation stores the two sects in no fixed order, so the other side is whichever id
            // is not the caller's sect.
            UUID other = relation.first().equals(own.id()) ? relation.second() : relation.first();
            String name = data.sect(other).map(SectData.Sect::name).orElse("Unknown");
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.diplomacy.row", name,
                    Component.translatable(relation.state().translationKey())), false);
        }
        for (SectData.DiplomacyProposal proposal : proposals) {
            String name = data.sect(proposal.from()).map(SectData.Sect::name).orElse("Unknown");
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.diplomacy.proposal", name,
                    Component.translatable(proposal.proposed().translationKey())), false);
        }
        // Returns at least 1 so an empty listing still counts as a success.
        return Math.max(1, relations.size() + proposals.size());
    }

    /**
     * proposed is fixed per subcommand by the registration loop; the target sect is looked up by
     * the typed name.
     */
    private static int diplomacyPropose(CommandContext<CommandSourceStack> ctx,
                                        DiplomacyState proposed) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect target = data.sectByName(StringArgumentType.getString(ctx, "sect")).orElse(null);
        if (target == null) return failure(ctx, ActionCode.INVALID_TARGET);
        Action action = data.proposeDiplomacy(player.getUUID(), target.id(),
                proposed, player.level().getGameTime());
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.diplomacy.proposed",
                Component.translatable(proposed.translationKey()), target.name()), false);
        // Members of the target sect are told who proposed what; the proposer's name is looked up
        // again, falling back to "Unknown".
        SectHoldingService.notifySect(player.level().getServer(), target.id(),
                Component.translatable("message.martialarts.sect_diplomacy_proposed",
                        ownSectName(data, player), Component.translatable(proposed.translationKey())));
        return 1;
    }

    /**
     * Accepting looks up the proposing sect by name; on success both sects are sent the same
     * message about the new state.
     */
    private static int diplomacyAccept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect proposer = data.sectByName(StringArgumentType.getString(ctx, "sect")).orElse(null);
        if (proposer == null) return failure(ctx, ActionCode.INVALID_TARGET);
        Action action = data.acceptDiplomacy(player.getUUID(), proposer.id(), player.level().getGameTime());
        if (!action.success()) return failure(ctx, action.code());
        // action.value() is used as an ordinal into DiplomacyState.values(), so a value of 2 means
        // the third constant. Reordering the enum changes which state is shown.
        DiplomacyState state = DiplomacyState.values()[action.value()];
        SectData.Sect own = data.sectOf(player.getUUID()).orElseThrow();
        Component message = Component.translatable("message.martialarts.sect_diplomacy_changed",
                own.name(), proposer.name(), Component.translatable(state.translationKey()));
        SectHoldingService.notifySect(player.level().getServer(), own.id(), message);
        SectHoldingService.notifySect(player.level().getServer(), proposer.id(), message);
        return 1;
    }

    /**
     * Reports who owns the structure site the player is standing in, how it can be acquired, the
     * tier it needs and how many trigger slots are still alive.
     */
    private static int holdingInspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectHoldingService.SiteLookup lookup = SectHoldingService.currentSite(player);
        // A lookup that is not ready is reported with a key built from its status, so status X
        // becomes "holding_site_x".
        if (!lookup.ready()) return failure(ctx, "holding_site_" + lookup.status().name().toLowerCase(Locale.ROOT));
        StructureReclaimData.Site site = lookup.site();
        SectData data = SectData.get(player.level().getServer());
        String owner = data.holdingOwner(site.siteId()).map(SectData.Sect::name).orElse("Unclaimed");
        // Structures without an acquisition path show a fixed "unsupported" label instead of
        // failing.
        Component path = SectData.acquisitionPath(site.structure())
                .<Component>map(value -> Component.translatable(value.translationKey()))
                .orElse(Component.translatable("sect_holding_path.martialarts.unsupported"));
        // Counts alive slots that are also trigger slots; the result is copied into a final
        // variable because the message lambda needs it.
        int alive = 0;
        for (int slot : site.aliveSlots()) if (site.triggerSlot(slot)) alive++;
        int aliveTriggers = alive;
        int triggerSlots = site.triggerSlotCount();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.holding.inspect", shortSite(site.structure()), owner,
                path, SectData.requiredTier(site.structure()), aliveTriggers, triggerSlots), false);
        return 1;
    }

    /**
     * Lists each holding of the caller's sect with its path, dimension and record of defences and
     * raid losses.
     */
    private static int holdingList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SectData.Sect sect = ownSect(ctx);
        if (sect == null) return failure(ctx, ActionCode.NOT_MEMBER);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.holding.header", sect.holdings().size(), sect.holdingCapacity()), false);
        for (SectData.Holding holding : sect.holdings()) {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.holding.row", shortSite(holding.structure()),
                    Component.translatable(holding.path().translationKey()), holding.dimension(),
                    holding.defenseWins(), holding.raidLosses()), false);
        }
        // Returns at least 1 so a sect with no holdings still counts as a success.
        return Math.max(1, sect.holdings().size());
    }

    /**
     * Claim and release rules are left entirely to SectHoldingService; on success action.detail()
     * carries the claimed structure id, which is shortened for display.
     */
    private static int holdingClaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Action action = SectHoldingService.claim(self(ctx));
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.holding.claimed", shortSite(action.detail())), false);
        return 1;
    }

    private static int holdingRelease(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Action action = SectHoldingService.release(self(ctx));
        if (!action.success()) return failure(ctx, action.code());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.sect.holding.released"), false);
        return 1;
    }

    /**
     * The attacking sect is looked up from the caller and the defending sect from
     * action.subjectSect(). Both sects get the same raid message.
     */
    private static int holdingRaid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(player.level().getServer());
        SectData.Sect attacker = data.sectOf(player.getUUID()).orElse(null);
        Action action = SectHoldingService.beginRaid(player);
        if (!action.success()) return failure(ctx, action.code());
        SectData.Sect defender = data.sect(action.subjectSect()).orElse(null);
        // The raid has already begun at this point, so this failure only changes the feedback and
        // does not undo the raid.
        if (attacker == null || defender == null) return failure(ctx, ActionCode.INVALID_TARGET);
        Component message = Component.translatable("message.martialarts.sect_raid_started",
                attacker.name(), defender.name(), action.value(), 600L);
        SectHoldingService.notifySect(player.level().getServer(), attacker.id(), message);
        SectHoldingService.notifySect(player.level().getServer(), defender.id(), message);
        return 1;
    }

    /**
     * Shows the progress of an active raid on the holding the player stands in; only members of
     * the owning sect may view it.
     */
    private static int holdingDefend(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        SectData data = SectData.get(player.level().getServer());
        SectHoldingService.MapHolding current = SectHoldingService.currentHolding(player).orElse(null);
        if (current == null) return failure(ctx, ActionCode.HOLDING_NOT_FOUND);
        SectData.Sect own = data.sectOf(player.getUUID()).orElse(null);
        if (own == null || !current.sect().id().equals(own.id())) {
            return failure(ctx, ActionCode.NO_PERMISSION);
        }
        SectData.Raid raid = data.activeRaid(current.holding().siteId(), player.level().getGameTime()).orElse(null);
        if (raid == null) return failure(ctx, "no_active_raid");
        // Remaining time uses the same round-up tick-to-second conversion as the invitation list,
        // never going below 0.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.holding.defend", raid.creditedSlots().size(), raid.npcTarget(),
                raid.defenderKills(), 3, Math.max(0L,
                        (raid.expiresAt() - player.level().getGameTime() + 19L) / 20L)), false);
        return 1;
    }

    /**
     * Returns null instead of throwing when the caller has no sect, so callers must check for
     * null.
     */
    private static SectData.Sect ownSect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        return SectData.get(player.level().getServer()).sectOf(player.getUUID()).orElse(null);
    }

    /**
     * Used for outgoing messages, so a missing sect gives the "Unknown" label rather than an
     * error.
     */
    private static String ownSectName(SectData data, ServerPlayer player) {
        return data.sectOf(player.getUUID()).map(SectData.Sect::name).orElse("Unknown");
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException when the source is not a player, so
     * console and command-block sources fail at the first call here.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * Maps an ActionCode to a key under "error." using the lowercase constant name, so
     * NO_PERMISSION becomes "command.martialarts.sect.error.no_permission".
     */
    private static int failure(CommandContext<CommandSourceStack> ctx, ActionCode code) {
        return failure(ctx, "error." + code.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Only CONTRIBUTION_REQUIRED gets a message that shows a number; every other code goes through
     * the plain code-to-key mapping.
     */
    private static int failure(CommandContext<CommandSourceStack> ctx, Action action) {
        if (action.code() == ActionCode.CONTRIBUTION_REQUIRED) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.sect.error.contribution_required", action.value())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        return failure(ctx, action.code());
    }

    /**
     * Builds the key from the given suffix, so "issued" becomes
     * "command.martialarts.sect.token.issued".
     */
    private static int tokenSuccess(CommandContext<CommandSourceStack> ctx, String action) {
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.sect.token." + action), false);
        return 1;
    }

    /**
     * Token results after create or accept never fail the command: problems are sent as yellow
     * success messages, and NOT_MEMBER is silent.
     */
    private static void automaticTokenFeedback(CommandContext<CommandSourceStack> ctx,
                                               SectTokenItem.IssueResult result) {
        switch (result) {
            case ISSUED -> tokenSuccess(ctx, "issued");
            case REFRESHED -> tokenSuccess(ctx, "refreshed");
            case ALREADY_ISSUED -> ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.error.token_already_issued")
                    .withStyle(ChatFormatting.YELLOW), false);
            case RECOVERY_PENDING -> ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.error.token_recovery_pending")
                    .withStyle(ChatFormatting.YELLOW), false);
            case INVENTORY_FULL -> ctx.getSource().sendSuccess(() -> Component.translatable(
                    "command.martialarts.sect.error.token_inventory_full")
                    .withStyle(ChatFormatting.YELLOW), false);
            case NOT_MEMBER -> {}
        }
    }

    /**
     * Every failure path ends here. The key is appended to "command.martialarts.sect.", the text
     * is shown in red, and 0 is returned so Brigadier counts no success.
     */
    private static int failure(CommandContext<CommandSourceStack> ctx, String key) {
        ctx.getSource().sendFailure(Component.translatable("command.martialarts.sect." + key)
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * Adds up the stack sizes of the given item across every slot up to getContainerSize.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) total = Math.min(Integer.MAX_VALUE, total + stack.getCount());
        }
        return total;
    }

    /**
     * Removes items from the first matching slots onward until the amount is covered. For example,
     * 10 taken from stacks of 4 and 8 empties the first and leaves 2 in the second. Callers check
     * the total first with count, so the loop is expected to finish with nothing left to remove.
     */
    private static void consume(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        // Pushes the shrunken stacks to the player's open inventory menu so the client sees the
        // change.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Drops the namespace before the first colon and turns underscores into spaces, so
     * "mod:stone_hall" becomes "stone hall". An id without a colon is used whole.
     */
    private static String shortSite(String id) {
        int colon = id.indexOf(':');
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        return path.replace('_', ' ');
    }
}
