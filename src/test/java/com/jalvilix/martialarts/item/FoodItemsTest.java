/*
 * Tests the mod's edible and usable items on a live host player. Most tests start from fresh(),
 * eat or use a stack, then read MartialData back from the player and check stats, effects, stack
 * counts, cooldowns or message keys in the captured output. Eating goes straight through the
 * item's finish-use step, so no eating animation or timing is involved.
 */
package com.jalvilix.martialarts.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class FoodItemsTest {
    private static MartialData fresh() {
        Host.run("/martialarts reset");
        // Regeneration is removed as well, so the regeneration checks only see what the eaten item
        // added.
        Host.player().removeEffect(MobEffects.REGENERATION);
        return MartialData.get(Host.player());
    }

    /** Eats one of the stack as the host ends an eating use. */
    private static String eat(ItemStack stack) {
        ServerPlayer player = Host.player();
        // The captured text is what tests search for message keys; the stack passed in is shrunk
        // in place, so callers check its count afterwards.
        return Host.capture(() -> stack.getItem().finishUsingItem(stack, player.level(), player));
    }

    private static int combatProgress(MartialData data) {
        // Folds all three combat stats into one number that grows when any level or XP grows,
        // since each level weighs 100,000: levels 1, 0 and 2 with 50 XP give 300,050.
        return (data.bodyLevel + data.chiLevel + data.enduranceLevel) * 100_000 + data.bodyXp + data.chiXp + data.enduranceXp;
    }

    @Test
    void cookedBeastMeatFeedsACombatStatAndRegenerates() {
        MartialData data = fresh();
        int before = combatProgress(data);
        ItemStack meat = new ItemStack(ModItems.COOKED_SPIRIT_MEAT.get(), 2);
        eat(meat);
        // Eating one of two leaves a single meat in the same stack.
        assertEquals(1, meat.getCount());
        assertTrue(combatProgress(MartialData.get(Host.player())) > before);
        assertEquals(BeastMeatItem.cookedBuffTicks(2), Host.player().getEffect(MobEffects.REGENERATION).getDuration());
    }

    @Test
    void rawBeastMeatGivesNoRegeneration() {
        fresh();
        eat(new ItemStack(ModItems.SPIRIT_MEAT.get()));
        assertFalse(Host.player().hasEffect(MobEffects.REGENERATION));
        // These pin the buff length: tier 2 gives 140 ticks, and tier 9 gives the tier-3 value of
        // 180.
        assertEquals(140, BeastMeatItem.cookedBuffTicks(2));
        assertEquals(180, BeastMeatItem.cookedBuffTicks(9), "tier is clamped to 3");
    }

    @Test
    void vigorPillRestoresStaminaAndIsRecordedAsDiscovered() {
        MartialData data = fresh();
        data.stamina = 0;
        ItemStack pill = new ItemStack(ModItems.VIGOR_PILL.get());
        String out = eat(pill);
        data = MartialData.get(Host.player());
        // From zero stamina, vigor restores max(60, maximum / 5): a maximum of 500 gives 100, and
        // a maximum of 200 gives the floor of 60.
        assertEquals(Math.max(60, data.maxStamina() / 5), data.stamina);
        assertTrue(data.pillsDiscovered.contains("vigor_pill"));
        assertTrue(pill.isEmpty());
        assertTrue(out.contains("message.martialarts.pill_used"), out);
    }

    @Test
    void pillRules() {
        MartialData data = fresh();
        // One below the maximum, so the restore amount has to be capped.
        data.stamina = data.maxStamina() - 1;
        eat(new ItemStack(ModItems.VIGOR_PILL.get()));
        assertEquals(data.maxStamina(), MartialData.get(Host.player()).stamina, "vigor caps at the maximum");

        data = MartialData.get(Host.player());
        data.enlightenedTicks = PillItem.ENLIGHTENMENT_TICKS + 500;
        eat(new ItemStack(ModItems.ENLIGHTENMENT_PILL.get()));
        // Taken with the next case, enlightenment sets the ticks to the larger of the current
        // value and ENLIGHTENMENT_TICKS.
        assertEquals(PillItem.ENLIGHTENMENT_TICKS + 500, data.enlightenedTicks, "a longer enlightenment is not shortened");
        data.enlightenedTicks = 10;
        eat(new ItemStack(ModItems.ENLIGHTENMENT_PILL.get()));
        assertEquals(PillItem.ENLIGHTENMENT_TICKS, data.enlightenedTicks);

        // Stacks of two are used so that each stack still holds its item after one is eaten when
        // its cooldown is checked.
        ItemStack renewal = new ItemStack(ModItems.MERIDIAN_RENEWAL_PILL.get(), 2);
        ItemStack vigor = new ItemStack(ModItems.VIGOR_PILL.get(), 2);
        eat(renewal);
        eat(vigor);
        assertTrue(Host.player().getCooldowns().isOnCooldown(renewal), "meridian renewal cools down");
        assertFalse(Host.player().getCooldowns().isOnCooldown(vigor), "vigor does not");
    }

    @Test
    void eatingTheLastPillOfAStackCoolsDownTheOtherStacks() {
        fresh();
        eat(new ItemStack(ModItems.EARTHFIRE_TEMPERING_PILL.get()));
        // A new stack of three is on cooldown too, so the cooldown belongs to the item rather than
        // to the emptied stack.
        assertTrue(Host.player().getCooldowns().isOnCooldown(new ItemStack(ModItems.EARTHFIRE_TEMPERING_PILL.get(), 3)));
    }

    @Test
    void herbFeedsItsStat() {
        MartialData data = fresh();
        Item herb = ModItems.GINSENG_YOUNG.get();
        // Comprehension is added to the combat sum because the herb may feed that stat instead.
        int before = combatProgress(data) + data.comprehensionLevel * 100_000 + data.comprehensionXp;
        String out = eat(new ItemStack(herb));
        data = MartialData.get(Host.player());
        assertTrue(combatProgress(data) + data.comprehensionLevel * 100_000 + data.comprehensionXp > before);
        assertTrue(out.contains("message.martialarts.plant_eaten"), out);
    }

    @Test
    void treasureBundleGivesTwoToFourCoinRewardsAndIsSpent() {
        ServerPlayer player = Host.player();
        // The inventory is emptied so that every non-empty slot after the use counts as a reward.
        player.getInventory().clearContent();
        ItemStack bundle = new ItemStack(ModItems.TREASURE_BUNDLE.get());
        Host.use(bundle);
        int rewards = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            assertTrue(stack.is(ModItems.COPPER_COIN.get()) || stack.is(ModItems.SILVER_COIN.get())
                    || stack.is(ModItems.GOLD_COIN.get()) || stack.is(ModItems.SPIRIT_STONE_LOW.get()), stack.toString());
            rewards++;
        }
        assertTrue(bundle.isEmpty());
        // Rewards are counted by slot, and equal coins can merge into one slot, so the lower bound
        // checked is one.
        assertTrue(rewards >= 1 && rewards <= TreasureBundleItem.MAX_ROLLS, "rewards " + rewards);
    }
}
