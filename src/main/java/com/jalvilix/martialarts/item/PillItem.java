/*
 * Consumable pills, each built with one Effect that decides what eating it does. finishUsingItem
 * lets the base item consume the stack, then on the server applies the effect. Depending on the
 * effect, that refills stamina or energy, adds vanilla mob effects, grants stat XP, or extends a
 * timed boost. It then puts a 200-tick cooldown on three pill kinds, records the pill as
 * discovered, syncs MartialData and plays a chat message and sound.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.StatEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PillItem extends Item {
    /**
     * Boost durations in ticks: 6000 ticks is five minutes at 20 ticks per second. apply uses them
     * as a floor, not an addition, so repeated pills do not stack.
     */
    public static final int ENLIGHTENMENT_TICKS = 6000;
    public static final int QI_GATHERING_TICKS = 6000;

    public enum Effect {
        VIGOR,
        KI,
        HEALING,
        IRONBODY,
        SWIFTSTEP,
        MIND,
        BODY,
        QI,
        ENDURANCE,
        ENLIGHTENMENT,
        SERPENT,
        QI_GATHERING,
        MERIDIAN_RENEWAL,
        EARTHFIRE_TEMPERING,
        STARVEIN_CIRCULATION
    }

    private final Effect effect;

    public PillItem(Properties properties, Effect effect) {
        super(properties);
        this.effect = effect;
    }

    public static FoodProperties food() {
        // alwaysEdible lets a pill be eaten at full hunger; its food value is minimal.
        return new FoodProperties.Builder().nutrition(1).saturationModifier(0.1F).alwaysEdible().build();
    }

    public Effect effect() {
        return effect;
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack,
                                net.minecraft.world.item.Item.TooltipContext context,
                                net.minecraft.world.item.component.TooltipDisplay display,
                                java.util.function.Consumer<Component> adder,
                                net.minecraft.world.item.TooltipFlag flag) {
        // The key is built from the item's registry path, so each pill shares its effect text with
        // its alchemist journal entry.
        String formulaEffectKey = "screen.martialarts.alchemist_journal.formula.effect."
                + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this).getPath();
        adder.accept(Component.translatable(formulaEffectKey).withStyle(ChatFormatting.AQUA));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level,
                                     net.minecraft.world.entity.LivingEntity living) {
        // The copy is taken before the base call, which consumes the stack, so the cooldown and
        // name still see the item even when the last pill is eaten.
        ItemStack used = stack.copy();
        ItemStack out = super.finishUsingItem(stack, level, living);
        if (!level.isClientSide() && living instanceof ServerPlayer player) {
            MartialData d = MartialData.get(player);
            apply(player, d);
            if (effect == Effect.MERIDIAN_RENEWAL || effect == Effect.EARTHFIRE_TEMPERING
                    || effect == Effect.STARVEIN_CIRCULATION) {
                // 200 ticks is a ten-second reuse lock for the three strongest pill kinds.
                player.getCooldowns().addCooldown(used, 200);
            }
            // track discovered pills
            d.pillsDiscovered.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this).getPath());
            // Syncing comes after every change to MartialData, including the discovery entry.
            MartialData.sync(player);
            player.sendSystemMessage(Component.translatable("message.martialarts.pill_used", getName(used)));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                    1.0F, 1.3F);
        }
        return out;
    }

    private void apply(ServerPlayer player, MartialData d) {
        switch (effect) {
            // The gain is the larger of 60 or a fifth of the maximum, capped at the maximum. With
            // maxStamina 200: 200/5 = 40, so it adds 60; with 500 it adds 100.
            case VIGOR -> d.stamina = Math.min(d.maxStamina(), d.stamina + Math.max(60, d.maxStamina() / 5));
            case KI -> d.energy = Math.min(d.maxEnergy(), d.energy + Math.max(60, d.maxEnergy() / 5));
            case HEALING -> {
                // Heals the larger of 8 or 5% of maximum body health; a maximum of 400 heals 20.
                com.jalvilix.martialarts.core.BodyHealthService.heal(
                        player, Math.max(8.0D, com.jalvilix.martialarts.core.BodyHealthService.maximum(player) * 0.05D));
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
            }
            case IRONBODY -> {
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1800, 0));
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 1800, 0));
            }
            case SWIFTSTEP -> {
                // Amplifier 1 is Speed II; the other effects here are level I.
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 1800, 1));
                player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 1800, 0));
            }
            case MIND -> {
                grantXp(player, d, MartialData.Stat.COMPREHENSION, 40);
                // Up to 8 is passed to stabilize; the message appears only when it returns a
                // positive count.
                int settled = com.jalvilix.martialarts.core.DemonicCultivation.stabilize(player, d, 8);
                if (settled > 0) {
                    pillFeedback(player, "mind_stabilized",
                            Component.translatable("message.martialarts.mind_pill_stabilized", settled));
                }
            }
            case BODY -> grantXp(player, d, MartialData.Stat.BODY, 35);
            case QI -> grantXp(player, d, MartialData.Stat.QI, 35);
            case ENDURANCE -> grantXp(player, d, MartialData.Stat.ENDURANCE, 35);
            case ENLIGHTENMENT -> {
                // Taking the maximum never shortens a longer remaining boost: 8000 stays 8000,
                // while 1000 becomes 6000.
                d.enlightenedTicks = Math.max(d.enlightenedTicks, ENLIGHTENMENT_TICKS);
                pillFeedback(player, "enlightened", Component.translatable("message.martialarts.enlightened"));
            }
            case SERPENT -> {
                // Regeneration and absorption.
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 1));
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 9600, 1));
            }
            case QI_GATHERING -> {
                d.qiBoostTicks = Math.max(d.qiBoostTicks, QI_GATHERING_TICKS);
                pillFeedback(player, "qi_boosted", Component.translatable("message.martialarts.qi_boosted"));
            }
            case MERIDIAN_RENEWAL -> {
                // Healing, poison cleanse and regeneration.
                com.jalvilix.martialarts.core.BodyHealthService.heal(
                        player, Math.max(12.0D, com.jalvilix.martialarts.core.BodyHealthService.maximum(player) * 0.1D));
                player.removeEffect(MobEffects.POISON);
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 0));
            }
            case EARTHFIRE_TEMPERING -> {
                // Fire resistance and a short strength spike.
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 6000, 0));
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 1800, 0));
            }
            case STARVEIN_CIRCULATION -> {
                // Refills Qi and stamina at once, plus a quickened step.
                d.energy = Math.min(d.maxEnergy(), d.energy + Math.max(25, d.maxEnergy() / 4));
                d.stamina = Math.min(d.maxStamina(), d.stamina + Math.max(15, d.maxStamina() * 15 / 100));
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 1800, 0));
                // Setting regenDirty flags the stamina and energy change for later handling.
                d.regenDirty = true;
            }
        }
    }

    /**
     * Using the game time as the value makes each use a fresh transition, even for the same
     * subject.
     */
    private static void pillFeedback(ServerPlayer player, String subject, Component message) {
        PlayerFeedback.transition(player, PlayerFeedback.key("pill", subject),
                player.level().getGameTime(), PlayerFeedback.Priority.CONFIRMATION, message);
    }

    private static void grantXp(ServerPlayer player, MartialData d, MartialData.Stat stat, int amount) {
        // StatEffects are recalculated only when addXp returns a positive value; otherwise
        // regenDirty is set instead.
        if (d.addXp(stat, amount) > 0) StatEffects.recalc(player);
        else d.regenDirty = true;
    }
}
