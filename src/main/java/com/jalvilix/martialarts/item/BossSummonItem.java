/*
 * Right-clicking a block with this item spawns its boss centred on top of the clicked block, then
 * tries to place up to escortCount escorts on a three-block ring around it. The boss is checked
 * for arrival space and added before any escort. If either step fails, the boss is discarded, the
 * player is warned and the item is kept. After a successful spawn a sound plays, and when a player
 * did the clicking, one item is consumed and a summon message is broadcast to every player.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.BeastSpawnSafety;
import com.mojang.logging.LogUtils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import org.slf4j.Logger;

/** Consumed on a clicked block to summon a boss and its escort. */
public class BossSummonItem extends Item {
	private static final Logger LOGGER = LogUtils.getLogger();
	private final Supplier<EntityType<? extends Mob>> boss;
	// May be null; then no escort is spawned.
	private final Supplier<EntityType<? extends Mob>> escort;
	/**
	 * This is an upper bound on escorts: each one that cannot be created or placed is skipped, not
	 * retried.
	 */
	private final int escortCount;
	private final Supplier<SoundEvent> sound;

	public BossSummonItem(Properties properties,
			Supplier<EntityType<? extends Mob>> boss, Supplier<EntityType<? extends Mob>> escort,
			int escortCount, Supplier<SoundEvent> sound) {
		super(properties);
		this.boss = boss;
		this.escort = escort;
		this.escortCount = escortCount;
		this.sound = sound;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> adder, TooltipFlag flag) {
		// Each summon item gets its own description key, built from its registry path.
		String summonKey = "tooltip.martialarts.boss_summon." + BuiltInRegistries.ITEM.getKey(this).getPath();
		adder.accept(Component.translatable(summonKey)
				.withStyle(ChatFormatting.DARK_RED));
		adder.accept(Component.translatable("tooltip.martialarts.boss_summon.use")
				.withStyle(ChatFormatting.GRAY));
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (context.getLevel() instanceof ServerLevel level) {
			Player player = context.getPlayer();
			// This is the centre of the clicked block's top face (+0.5 on x and z, +1 on y), so
			// the boss stands on the block rather than inside it.
			double x = context.getClickedPos().getX() + 0.5;
			double y = context.getClickedPos().getY() + 1.0;
			double z = context.getClickedPos().getZ() + 0.5;
			// A null from create fails the use, with nothing spawned and the item kept.
			Mob summoned = boss.get().create(level, EntitySpawnReason.TRIGGERED);
			if (summoned == null) return InteractionResult.FAIL;
			// Persistence stops the boss from despawning as an ordinary mob would.
			summoned.setPersistenceRequired();
			// The boss is moved to its target spot before the space check is given it.
			summoned.snapTo(x, y, z);
			// Refuse the summon, without consuming the item, when the boss has no room to arrive.
			if (!BeastSpawnSafety.arrivalSpaceReady(level, summoned)) {
				summoned.discard();
				warnNoSpace(player);
				return InteractionResult.SUCCESS_SERVER;
			}
			boolean added;
			try {
				added = level.addFreshEntity(summoned);
			} catch (RuntimeException spawnFailure) {
				// A failing boss initializer is logged and treated as a refused spawn.
				LOGGER.error("Boss summon {} could not enter the level", summoned.getUUID(), spawnFailure);
				added = false;
			}
			// A false result and a thrown exception both end here: the boss is discarded, the same
			// no-space warning is sent, and the item is not consumed.
			if (!added) {
				summoned.discard();
				warnNoSpace(player);
				return InteractionResult.SUCCESS_SERVER;
			}
			// A null escort supplier ends the loop before its first pass, whatever escortCount is.
			for (int i = 0; i < escortCount && escort != null; i++) {
				Mob aide = escort.get().create(level, EntitySpawnReason.TRIGGERED);
				if (aide == null) continue;
				// The angle is random on a circle of radius 3 at the boss's height; angle 0 puts
				// the escort at x + 3, z.
				double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
				aide.snapTo(x + Math.cos(angle) * 3.0, y, z + Math.sin(angle) * 3.0);
				// An escort without room, or one the level refuses, is discarded without any
				// warning.
				if (!BeastSpawnSafety.arrivalSpaceReady(level, aide) || !level.addFreshEntity(aide)) aide.discard();
			}
			level.playSound(null, x, y, z, sound.get(), SoundSource.HOSTILE, 2.0F, 0.8F);
			// Without a player the boss still spawns, but no item is consumed and no announcement
			// is sent.
			if (player != null) {
				context.getItemInHand().consume(1, player);
				level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
						"message.martialarts.boss_summoned", summoned.getDisplayName(), player.getDisplayName()), false);
			}
			return InteractionResult.SUCCESS_SERVER;
		}
		// The client side reports success without spawning anything.
		return InteractionResult.SUCCESS;
	}

	/**
	 * Only a ServerPlayer receives the warning; any other user, or none, gets nothing.
	 */
	private static void warnNoSpace(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			PlayerFeedback.status(serverPlayer, PlayerFeedback.key("boss_summon", "no_space"),
					PlayerFeedback.Priority.WARNING,
					Component.translatable("message.martialarts.boss_summon_no_space"));
		}
	}
}
