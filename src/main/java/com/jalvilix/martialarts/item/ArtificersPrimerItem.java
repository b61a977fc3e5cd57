/*
 * Opens the artificer journal on the using player's client with a snapshot of their crafting
 * masteries, read from CraftPathData and FormationKnowledge at the moment of use. Only the server
 * builds and sends the payload, and a short cooldown follows each read.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.network.Payloads;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Portable account of crafting progress. It does not grant mastery or carry its own reading progress; every
 * read sends the carrier's current live values to the artificer journal.
 */
public final class ArtificersPrimerItem extends Item {
	public ArtificersPrimerItem(Properties properties) { super(properties); }

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client only acknowledges the use, because the mastery values are read on the server.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		if (player instanceof ServerPlayer serverPlayer) {
			CraftPathData craft = CraftPathData.get(player);
			// The payload carries seven values in a fixed order: refinement mastery, attempts and
			// successes, then flying sword, puppetry, vein and formation mastery. Reordering this
			// list changes which value sits at each position of the payload.
			PacketDistributor.sendToPlayer(serverPlayer, new Payloads.OpenArtificerJournalPayload(List.of(
					craft.refinementMastery(), craft.refinementAttempts(), craft.refinementSuccesses(),
					craft.flyingSwordMastery(), craft.puppetryMastery(), craft.veinMastery(),
					FormationKnowledge.get(player).mastery())));
			// A 10-tick cooldown, half a second at 20 ticks per second, limits how often repeated
			// reads can send the journal packet.
			player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
			return InteractionResult.SUCCESS_SERVER;
		}
		// This is reached only by a server-side player that is not a ServerPlayer, which gets no
		// journal.
		return InteractionResult.PASS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> adder, TooltipFlag flag) {
		adder.accept(Component.translatable("tooltip.martialarts.artificers_primer").withStyle(ChatFormatting.AQUA));
		adder.accept(Component.translatable("tooltip.martialarts.artificers_primer_use").withStyle(ChatFormatting.GRAY));
	}
}
