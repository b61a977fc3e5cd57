/*
 * Types the launcher's player-action lines (hold, offhand, inv, drop, use, break, summon,
 * interact, attack, sneak, look, tp) through Host.run and checks their effect on the server
 * player, the level and the in-process client. Each test starts from fresh(), which resets martial
 * data, clears hands and menus and teleports the shared player to the same spot. Most tests then
 * discard what they summoned or dropped and restore blocks, hunger or style, so later tests start
 * from a clean state.
 */
package com.jalvilix.martialarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.client.screen.ScholarScreen;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.inventory.PillFurnaceMenu;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The launcher's player actions, typed as input lines. */
class PlayerActionsTest {
    /**
     * Block the placement tests build on; FLOOR.above() is where the furnace lands, and both are
     * set back to air afterwards.
     */
    private static final BlockPos FLOOR = new BlockPos(6400, 63, 0);

    /** The player fresh, after /martialarts reset, standing above the floor block. */
    private static ServerPlayer fresh() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.freshPlayer();
        Host.run("tp 6400.5 64 2.5");
        return player;
    }

    /**
     * Takes the text after the last ' id ' in the summon reply, e.g. a reply ending ' id 42' gives
     * entity 42, then looks it up in the player's level.
     */
    private static Entity summoned(String line) {
        String out = Host.run(line);
        return Host.level().getEntity(Integer.parseInt(out.substring(out.lastIndexOf(" id ") + 4).trim()));
    }

    @Test
    void holdOffhandAndInvListTheHandsAndDropThrowsOneHeldItem() {
        ServerPlayer player = fresh();
        Host.run("hold martialarts:body_pill 3");
        Host.run("offhand minecraft:bread");
        String inv = Host.run("inv");
        assertTrue(inv.contains("slot 0 (held): 3 martialarts:body_pill") && inv.contains("offhand: 1 minecraft:bread"), inv);
        // Dropping throws one of the three held pills: two stay in hand and one lies on the
        // ground.
        Host.run("drop");
        assertEquals(2, player.getMainHandItem().getCount());
        assertEquals(1, Host.dropped(player, ModItems.BODY_PILL.get()));
        // Clears the thrown pill so later dropped() counts near the player start at zero.
        Host.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3)).forEach(Entity::discard);
    }

    @Test
    void useEatsAPillOverItsConsumeTimeAndFoodFillsHunger() {
        ServerPlayer player = fresh();
        MartialData data = MartialData.get(player);
        int bodyXp = data.xp(MartialData.Stat.BODY);
        Host.run("hold martialarts:body_pill 2");
        Host.run("use");
        // Eating spans more than 20 ticks: after the first 20 the stack is still 2, and by 40 the
        // pill is eaten and its message printed.
        Host.run("tick 20");
        assertEquals(2, player.getMainHandItem().getCount(), "still eating");
        String out = Host.run("tick 20");
        assertTrue(out.contains("message.martialarts.pill_used(item.martialarts.body_pill)"), out);
        assertEquals(1, player.getMainHandItem().getCount());
        // Either a raised body XP or a body level above 1 counts as the pill's effect.
        assertTrue(data.xp(MartialData.Stat.BODY) > bodyXp || data.bodyLevel > 1);
        assertTrue(data.pillsDiscovered.contains("body_pill"));

        Host.run("hold minecraft:bread");
        // At the full food level the player starts with, the bread use returns FAIL; lowering it
        // to 10 lets the next use eat.
        assertTrue(Host.run("use").contains("FAIL"), "a full player cannot eat bread");
        player.getFoodData().setFoodLevel(10);
        Host.run("use");
        Host.run("tick 40");
        assertTrue(player.getFoodData().getFoodLevel() > 10);
        // Restores full hunger for the tests that follow.
        player.getFoodData().setFoodLevel(20);
    }

    @Test
    void useOnABlockPlacesABlockItemThenUsesThePlacedBlock() {
        ServerPlayer player = fresh();
        Host.run("setblock 6400 63 0 minecraft:stone");
        Host.run("hold martialarts:pill_furnace");
        // Clicking the stone at 63 places the furnace above it at 64 and spends the one held item;
        // clicking 64 then opens its menu.
        Host.run("use 6400 63 0");
        assertTrue(Host.level().getBlockState(FLOOR.above()).is(ModBlocks.PILL_FURNACE.get()));
        assertTrue(player.getMainHandItem().isEmpty());
        Host.run("use 6400 64 0");
        assertInstanceOf(PillFurnaceMenu.class, player.containerMenu);
        player.closeContainer();
        Host.level().setBlockAndUpdate(FLOOR.above(), Blocks.AIR.defaultBlockState());
        Host.level().setBlockAndUpdate(FLOOR, Blocks.AIR.defaultBlockState());
    }

    @Test
    void breakRemovesTheBlockAndDropsWhatTheToolHarvests() {
        ServerPlayer player = fresh();
        Host.run("setblock 6400 63 0 martialarts:pill_furnace");
        // With a bare hand the block is still removed but leaves no drop.
        assertTrue(Host.run("break 6400 63 0").contains("lying there: []"), "a bare hand harvests no furnace");
        assertTrue(Host.level().getBlockState(FLOOR).isAir());

        Host.run("setblock 6400 63 0 martialarts:pill_furnace");
        Host.run("hold minecraft:iron_pickaxe");
        assertTrue(Host.run("break 6400 63 0").contains("lying there: [1 martialarts:pill_furnace]"));
        AABB around = new AABB(FLOOR).inflate(2);
        // Clears the furnace drop so the ore's 'lying there' list holds only its own raw item.
        Host.level().getEntitiesOfClass(ItemEntity.class, around).forEach(Entity::discard);
        Host.run("setblock 6400 63 0 martialarts:spirit_iron_ore");
        assertTrue(Host.run("break 6400 63 0").contains("lying there: [1 martialarts:raw_spirit_iron]"), "an ore drops its raw item");
        Host.level().getEntitiesOfClass(ItemEntity.class, around).forEach(Entity::discard);
        player.getInventory().clearContent();
    }

    @Test
    void breakingAFurnaceLeavesItsContentsLyingThere() {
        fresh();
        Host.run("setblock 6400 64 0 martialarts:pill_furnace");
        ((Container) Host.level().getBlockEntity(FLOOR.above())).setItem(0, new ItemStack(Items.SUGAR, 3));
        String out = Host.run("break 6400 64 0");
        assertTrue(out.contains("3 minecraft:sugar"), out);
        Host.level().getEntitiesOfClass(ItemEntity.class, new AABB(FLOOR).inflate(2)).forEach(Entity::discard);
    }

    @Test
    void summonThenInteractOpensTheScholarsScreen() {
        fresh();
        Entity scholar = summoned("summon martialarts:scholar 6400 64 0");
        // The screen is cleared first, so the later check proves interact opened the scholar
        // screen.
        Minecraft.getInstance().gui.setScreen(null);
        Host.run("interact " + scholar.getId());
        assertInstanceOf(ScholarScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);
        scholar.discard();
    }

    @Test
    void attackHurtsTheMobThroughTheModsDamageHandlers() {
        fresh();
        LivingEntity zombie = (LivingEntity) summoned("summon minecraft:zombie 6401 64 1");
        Host.run("/martialarts style tiger");
        Host.run("attack " + zombie.getId());
        // The bare fist deals one point, so losing more than one shows the tiger style added
        // damage.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 1.0F, "the tiger style adds to the one-point fist: " + zombie.getHealth());
        zombie.discard();
        Host.run("/martialarts reset");
    }

    @Test
    void aHeldSwordDealsItsWorkedDamageOnlyWhileHeld() {
        ServerPlayer player = fresh();
        LivingEntity zombie = (LivingEntity) summoned("summon minecraft:zombie 6401 64 1");
        // Without its armour, which would take a share of each blow.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        Host.run("hold martialarts:sword");
        Host.run("attack " + zombie.getId());
        // The zombie starts at 20 health: the sword takes 7 to reach 13, the fist one more to 12,
        // and the empyrean sword's 32 kills it.
        assertEquals(13.0F, zombie.getHealth(), 1e-4, "1 + 4 + iron's 2");
        Host.run("hold minecraft:bread");
        Host.run("attack " + zombie.getId());
        assertEquals(12.0F, zombie.getHealth(), 1e-4, "the bare fist's 1 once the sword is put away");
        Host.run("hold martialarts:empyrean_sword");
        Host.run("attack " + zombie.getId());
        assertTrue(zombie.isDeadOrDying(), "1 + 3 + empyrean's 28");
        player.getInventory().clearContent();
        Host.run("tick 1");
    }

    @Test
    void useWearsAChestplateWhoseArmourTakesAShareOfAZombiesBlow() {
        ServerPlayer player = fresh();
        Zombie zombie = (Zombie) summoned("summon minecraft:zombie 6401 64 1");
        // Without AI the zombie does not act between the two measured blows; doHurtTarget strikes
        // directly so both blows are the same.
        zombie.setNoAi(true);
        double body = BodyHealthService.current(player);
        zombie.doHurtTarget(Host.level(), player);
        double bare = body - BodyHealthService.current(player);
        Host.run("hold martialarts:spiritsteel_chestplate");
        Host.run("use");
        Host.run("hold martialarts:guard_tunic");
        // The first use wore the chestplate; using the tunic swaps them, leaving the chestplate in
        // hand.
        Host.run("use");
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).is(ModItems.GUARD_TUNIC.get()));
        assertTrue(player.getMainHandItem().is(ModItems.SPIRITSTEEL_CHESTPLATE.get()), "the worn one is swapped into the hand");
        Host.run("tick 1");
        body = BodyHealthService.current(player);
        zombie.doHurtTarget(Host.level(), player);
        // 5 armour and 0.5 toughness against the zombie's 3: 5 - 4 * 3 / 8.5 points of 25 taken off.
        assertEquals(bare * (1.0D - (5.0D - 12.0D / 8.5D) / 25.0D), body - BodyHealthService.current(player), 1e-3);
        zombie.discard();
        player.getInventory().clearContent();
        Host.run("tick 1");
        Host.run("/martialarts reset");
    }

    @Test
    void sneakLookAndTpMoveThePlayerAndTheClientsCopy() {
        ServerPlayer player = fresh();
        Host.run("sneak on");
        // Sneaking is checked on both the server player and the client's copy.
        assertTrue(player.isShiftKeyDown() && Minecraft.getInstance().player.isShiftKeyDown());
        Host.run("sneak off");
        assertFalse(player.isShiftKeyDown() || Minecraft.getInstance().player.isShiftKeyDown());
        Host.run("look 90 10");
        Host.run("tp 6405 64 5");
        // 'look 90 10' sets yaw 90, which the teleport keeps.
        assertEquals(90.0F, player.getYRot());
        assertEquals(new BlockPos(6405, 64, 5), player.blockPosition());
    }
}
