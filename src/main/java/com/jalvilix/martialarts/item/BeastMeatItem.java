package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.StatEffects;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Feeds the eater insight into a random martial stat; cooked meat also grants regeneration. */
public class BeastMeatItem extends Item {
	private final int tier;
	private final boolean cooked;

	public BeastMeatItem(Properties properties, int tier) {
		this(properties, tier, false);
	}

	public BeastMeatItem(Properties properties, int tier, boolean cooked) {
		super(properties);
		this.tier = tier;
		this.cooked = cooked;
	}

	/**
	 * Raw nutrition is 3 plus tier, 5 at tier 2, with a 0.4 saturation modifier.
	 */
	public static FoodProperties food(int tier) {
		return new FoodProperties.Builder()
				.nutrition(3 + tier)
				.saturationModifier(0.4F)
				.build();
	}

	/**
	 * Cooked meat gives two more nutrition than raw meat of the same tier, 7 at tier 2, with a
	 * higher 0.65 saturation modifier.
	 */
	public static FoodProperties cookedFood(int tier) {
		return new FoodProperties.Builder()
				.nutrition(5 + tier)
				.saturationModifier(0.65F)
				.build();
	}

	public static int cookedBuffTicks(int tier) {
		// Tier is clamped to 1 to 3 before scaling, so the duration is 100, 140 or 180 ticks; tier
		// 0 gives 100 and tier 5 gives 180.
		return 60 + Math.max(1, Math.min(3, tier)) * 40;
	}

	public int tier() { return tier; }
	public boolean cooked() { return cooked; }

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		// The superclass applies the normal eating first, and its returned stack is handed back
		// after the extra effects.
		ItemStack result = super.finishUsingItem(stack, level, entity);
		if (!level.isClientSide() && entity instanceof ServerPlayer player) {
			MartialData data = MartialData.get(player);
			// nextInt(3) picks only among the first three Stat constants, so any later constant is
			// never chosen here.
			MartialData.Stat stat = MartialData.Stat.values()[player.getRandom().nextInt(3)];
			// Experience is 15 per tier, 45 at tier 3, and tier 0 meat offers 0.
			int gained = data.addXp(stat, 15 * tier);
			// Stat effects are recomputed only when addXp reports a gain above zero.
			if (gained > 0) StatEffects.recalc(player);
			if (cooked) {
				player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, cookedBuffTicks(tier), 0));
			}
			// The sync runs after every meal, whether or not experience was gained.
			MartialData.sync(player);
			PlayerFeedback.status(player, PlayerFeedback.key("food", cooked ? "cooked_beast_meat" : "raw_beast_meat"),
					PlayerFeedback.Priority.CONFIRMATION,
					Component.translatable(cooked ? "message.martialarts.cooked_meat_eaten" : "message.martialarts.meat_eaten",
							Component.translatable("stat.martialarts." + stat.name().toLowerCase(Locale.ROOT))));
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, cooked ? 1.05F : 0.9F);
		}
		return result;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> adder, TooltipFlag flag) {
		adder.accept(Component.translatable("tooltip.martialarts.beast_meat.insight", 15 * tier)
				.withStyle(ChatFormatting.AQUA));
		if (cooked) {
			// The tooltip shows seconds through integer division by 20, for example 7 for tier 2's
			// 140 ticks.
			adder.accept(Component.translatable("tooltip.martialarts.cooked_meat", cookedBuffTicks(tier) / 20)
					.withStyle(ChatFormatting.GOLD));
			adder.accept(Component.translatable("tooltip.martialarts.beast_meat.gluttony_cooked")
					.withStyle(ChatFormatting.DARK_RED));
		}
	}
}
