/*
 * Tests the sect exchange block, the sect token and boundary-ward binding against one sect that is
 * set up once per run. founder builds a Sect Foundation for a second player, writes their
 * cultivation state, gives them founding essence, founds the sect, issues a token and moves it to
 * slot 30. placed then sets an exchange at EXCHANGE for that founder, but only when the block is
 * not already there. The tests read membership, contribution and ranks through SectData, and
 * messages through captured output. Tests that take the token out of slot 30 put it back in a
 * finally block so later tests still find it.
 */
package com.jalvilix.martialarts.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.FormationSites;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.inventory.SectExchangeMenu;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SectTokenItem;
import com.jalvilix.martialarts.sect.SectData;
import com.jalvilix.martialarts.sect.SectFoundingService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SectBlocksTest {
    private static final BlockPos CORE = new BlockPos(4700, 64, 0);
    /**
     * The exchange sits four blocks along positive x from the foundation core.
     */
    private static final BlockPos EXCHANGE = CORE.offset(4, 0, 0);
    /**
     * This stays null until the first call sets up the sect; every test then shares this player
     * and their sect.
     */
    private static ServerPlayer founder;

    /**
     * A sect founded by T4Founder on their Sect Foundation, whose token they carry, with an exchange
     * they placed inside its boundary (set up once per run).
     */
    private static synchronized ServerPlayer founder() {
        if (founder != null) return founder;
        // A second player founds the sect, so Host.player() stays an outsider for the denial test.
        ServerPlayer player = Host.otherPlayer("T4Founder");
        player.teleportTo(CORE.getX() + 0.5, CORE.getY(), CORE.getZ() + 2.5);
        FormationSites.formed(player, CORE, FormationType.SECT_FOUNDATION);
        MartialData data = MartialData.get(player);
        // Cultivation state is written straight into MartialData before founding, not set through
        // admin commands.
        data.cultivationLearned = true;
        data.cultivationPath = MartialData.CultivationPath.ORTHODOX;
        data.realm = 1;
        // Slot 9 receives exactly FOUNDING_ESSENCE spirit essence, the amount named by the
        // founding service.
        player.getInventory().setItem(9, new ItemStack(ModItems.SPIRIT_ESSENCE.get(), SectFoundingService.FOUNDING_ESSENCE));
        assertTrue(SectFoundingService.create(player, "T4 Exchange Sect").success());
        assertTrue(SectTokenItem.issueOrRefresh(player).success());
        // The token lands in the held slot; keep it carried in the main rows so the hands stay free.
        int held = player.getInventory().getSelectedSlot();
        player.getInventory().setItem(30, player.getInventory().getItem(held));
        // The held slot is emptied after its stack is put in slot 30, so the token lives only in
        // slot 30.
        player.getInventory().setItem(held, ItemStack.EMPTY);
        founder = player;
        return player;
    }

    private static SectExchangeBlockEntity placed() {
        ServerPlayer player = founder();
        // The exchange is placed only if EXCHANGE does not already hold one, so repeated calls
        // reuse the same block.
        if (!Host.level().getBlockState(EXCHANGE).is(ModBlocks.SECT_EXCHANGE.get())) {
            Host.capture(() -> assertEquals(InteractionResult.SUCCESS,
                    Host.useOn(player, new ItemStack(ModItems.SECT_EXCHANGE_ITEM.get()), EXCHANGE.below())));
        }
        return (SectExchangeBlockEntity) Host.level().getBlockEntity(EXCHANGE);
    }

    @Test
    void aSectManagerPlacesAnExchangeBoundToTheirSect() {
        SectExchangeBlockEntity exchange = placed();
        assertEquals("T4 Exchange Sect", exchange.boundSectName());
        // The bound id must equal the id of the sect the founder belongs to.
        assertEquals(SectData.get(Host.server()).sectOf(founder().getUUID()).orElseThrow().id(), exchange.boundSectId());
    }

    @Test
    void anOutsiderCannotPlaceOrOpenTheExchange() {
        placed();
        ServerPlayer dev = Host.player();
        dev.closeContainer();
        dev.teleportTo(EXCHANGE.getX() + 0.5, EXCHANGE.getY(), EXCHANGE.getZ() + 2.5);
        // This spot lies four blocks along negative x from the core, one block lower. Dev, who is
        // not a sect manager, is refused placement there.
        BlockPos spot = CORE.offset(-4, -1, 0);
        String out = Host.capture(() -> assertInstanceOf(InteractionResult.Fail.class,
                Host.useOn(new ItemStack(ModItems.SECT_EXCHANGE_ITEM.get()), spot)));
        assertTrue(out.contains("message.martialarts.sect_exchange.place_denied"), out);
        out = Host.capture(() -> assertInstanceOf(InteractionResult.Fail.class, Host.useOn(ItemStack.EMPTY, EXCHANGE)));
        assertTrue(out.contains("message.martialarts.sect_exchange.access_denied(T4 Exchange Sect)"), out);
        // The container menu is still the player's own inventory menu, which shows that the
        // refused use opened nothing.
        assertSame(dev.inventoryMenu, dev.containerMenu);
    }

    @Test
    void aMemberBuysStockWithContributionAtThePriceTheManagerSets() {
        SectExchangeBlockEntity exchange = placed();
        ServerPlayer player = founder();
        player.closeContainer();
        assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(player, ItemStack.EMPTY, EXCHANGE));
        SectExchangeMenu menu = assertInstanceOf(SectExchangeMenu.class, player.containerMenu);
        assertTrue(menu.isManager());
        player.getInventory().setItem(20, new ItemStack(Items.GOLDEN_APPLE, 2));
        // The menu index 9 + 11 is the one this test uses for the apples in inventory slot 20; the
        // quick move stocks both into exchange slot 0.
        menu.clicked(9 + 11, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(2, exchange.getItem(0).getCount());
        // The button PRICE_INCREASE_BASE raises slot 0 by one above DEFAULT_PRICE, while id 12
        // lies between the two button rows and is rejected.
        assertTrue(menu.clickMenuButton(player, SectExchangeMenu.PRICE_INCREASE_BASE));
        assertEquals(SectExchangeBlockEntity.DEFAULT_PRICE + 1, menu.price(0));
        assertFalse(menu.clickMenuButton(player, 12), "ids between the two button rows do nothing");

        SectData sects = SectData.get(Host.server());
        // The 15 points granted cover the price of 11 reported in the purchase message. Since that
        // price is DEFAULT_PRICE + 1, DEFAULT_PRICE is 10.
        sects.rewardContribution(player.getUUID(), 15);
        int before = menu.contribution();
        // A pickup click on stock slot 0 buys one apple: contribution drops by 11 and the stock
        // goes from 2 to 1.
        String out = Host.capture(() -> menu.clicked(0, 0, ContainerInput.PICKUP, player));
        assertTrue(out.contains("message.martialarts.sect_exchange.purchased(item.minecraft.golden_apple, 11)"), out);
        assertEquals(before - 11, menu.contribution());
        assertEquals(1, exchange.getItem(0).getCount());
        assertEquals(1, player.getInventory().countItem(Items.GOLDEN_APPLE));

        // Spending all remaining contribution leaves it at 0, so the next pickup reports
        // insufficient(11) and the stock stays at 1.
        sects.trySpendContribution(player.getUUID(), exchange.boundSectId(), menu.contribution());
        out = Host.capture(() -> menu.clicked(0, 0, ContainerInput.PICKUP, player));
        assertTrue(out.contains("message.martialarts.sect_exchange.insufficient(11)"), out);
        assertEquals(1, exchange.getItem(0).getCount());
        player.closeContainer();
    }

    @Test
    void sectTokenOpensTheSectLedgerForItsHolder() {
        ServerPlayer player = founder();
        // The token is taken out of slot 30 for this test, and the finally block returns it.
        ItemStack token = player.getInventory().getItem(30);
        player.getInventory().setItem(30, ItemStack.EMPTY);
        try {
            player.getCooldowns().addCooldown(token, 0);
            String out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, Host.use(player, token)));
            // The captured output shows an open_sect payload sent to T4Founder in response to the
            // token use.
            assertTrue(out.contains("[payload to T4Founder] martialarts:open_sect"), out);
            ItemStack forged = token.copy();
            // A copy of the token used by another player fails, because the token is bound to its
            // holder.
            assertInstanceOf(InteractionResult.Fail.class, Host.use(Host.otherPlayer("T4Stranger"), forged), "bound to its holder");
        } finally {
            // Hands are cleared and the token restored even when an assertion fails, so later
            // tests still find it in slot 30.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Host.otherPlayer("T4Stranger").setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.getInventory().setItem(30, token);
        }
    }

    @Test
    void sectTokenBindsABoundaryWardAndSneakingCyclesItsEntryRank() {
        ServerPlayer player = founder();
        // A ward binds only when its field encloses the sect's seat, standing at least ten blocks from it.
        BlockPos core = CORE.offset(24, 0, 0);
        CultivationArrayBlockEntity ward = FormationSites.formed(player, core, FormationType.SECT_BOUNDARY_WARD);
        assertTrue(ward.isFormed());
        ItemStack token = player.getInventory().getItem(30);
        player.getInventory().setItem(30, ItemStack.EMPTY);
        try {
            // The first use binds the ward to the sect, and the second, without sneaking, only
            // reports the current setting. A sneaking use then cycles the entry rank, which lands
            // on OUTER_DISCIPLE.
            String out = Host.capture(() -> assertEquals(InteractionResult.SUCCESS_SERVER, Host.useOn(player, token, core)));
            assertTrue(out.contains("message.martialarts.sect.boundary_bound(T4 Exchange Sect"), out);
            assertTrue(ward.hasSectBinding());
            out = Host.capture(() -> Host.useOn(player, token, core));
            assertTrue(out.contains("message.martialarts.sect.boundary_setting(T4 Exchange Sect"), out);
            player.setShiftKeyDown(true);
            out = Host.capture(() -> Host.useOn(player, token, core));
            player.setShiftKeyDown(false);
            assertTrue(out.contains("message.martialarts.sect.boundary_rank_set"), out);
            assertEquals(SectData.Rank.OUTER_DISCIPLE, ward.sectEntryRank());
        } finally {
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.getInventory().setItem(30, token);
        }
    }

    @Test
    void exchangeStockRules() {
        SectExchangeBlockEntity exchange = placed();
        // Placing a sect token into stock is refused, while ordinary bread is accepted.
        assertFalse(exchange.canPlaceItem(0, new ItemStack(ModItems.SECT_TOKEN.get())), "soulbound artifacts are never stocked");
        assertTrue(exchange.canPlaceItem(0, new ItemStack(Items.BREAD)));
        // No slots are exposed to the top face, so a hopper above cannot reach the stock.
        assertEquals(0, exchange.getSlotsForFace(Direction.UP).length, "no hopper reaches the stock");
        // Asking for the price at index STOCK_SLOTS, one past the last stock slot index, yields
        // MAX_PRICE.
        assertEquals(SectExchangeBlockEntity.MAX_PRICE, exchange.price(SectExchangeBlockEntity.STOCK_SLOTS));
    }
}
