/*
 * Checks the gamemaster command tree (/martialarts and its alias /ma) and the /duel, /track and
 * /heal commands. Each command line is run through Host, and the check reads both the returned
 * output and the player's state. The output shows translation keys with their arguments, so
 * asserts match keys such as "command.martialarts.reset(Dev)" and not translated text. The tests
 * share one server and its Dev player, so many begin with fresh() to reset martial data. data()
 * reads the attachment on every call because reset swaps it for a new object. Tests that need
 * other players ask Host for them by distinct names, so the artifact rule of one artifact of each
 * type per owner is not tripped by another test's grant.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.artifact.LegendaryArtifactData;
import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;
import com.jalvilix.martialarts.forestry.SpiritualPlanterData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldData;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ModCommandsTest {
    private static ServerPlayer dev() {
        return Host.player();
    }

    private static MartialData data() {
        return MartialData.get(Host.player());
    }

    private static MartialData fresh() {
        Host.run("/martialarts reset");
        return data();
    }

    private static boolean holds(ServerPlayer player, ItemStack wanted) {
        // Only the item type is compared, in any slot. Count and components are ignored.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() == wanted.getItem()) return true;
        }
        return false;
    }

    private static UUID owned(ServerPlayer owner, LegendaryArtifactType type) {
        // Returns the id of the first ledger record of that type owned by that player, or null if
        // there is none.
        return LegendaryArtifactData.get(Host.server()).artifacts().stream()
                .filter(r -> r.typeId().equals(type.id()) && r.ownerId().equals(Optional.of(owner.getUUID())))
                .map(LegendaryArtifactData.ArtifactRecord::artifactId).findFirst().orElse(null);
    }

    // ---- /martialarts: one test per job ----

    @Test
    void helpPrintsTheFiveHelpLines() {
        String out = Host.run("/martialarts help");
        // Help prints five lines, numbered 1 to 5 in their keys.
        for (int i = 1; i <= 5; i++) assertTrue(out.contains("command.martialarts.help." + i), out);
    }

    @Test
    void aPlayerWhoIsNoOperatorIsRefusedTheGamemasterCommand() {
        // A player who is not an operator gets the dispatcher's unknown-command error. The command
        // is hidden from them, not just refused, so no help line is printed.
        String out = Host.runAs(Host.otherPlayer("T1NotAnOp"), "/martialarts help");
        assertTrue(out.contains("Unknown command 'martialarts'"), out);
        assertFalse(out.contains("command.martialarts.help.1"), out);
    }

    @Test
    void unknownSubcommandGivesTheDispatcherError() {
        String out = Host.run("/martialarts nosuchthing");
        assertTrue(out.contains("Unknown or incorrect argument 'nosuchthing'"), out);
    }

    @Test
    void everyListFormPrintsTheLocationList() {
        // Seven spellings, across both aliases and the tp, teleport, structures and locations
        // forms, all lead to the same location list.
        for (String line : List.of("/martialarts locate", "/martialarts locate list", "/ma tp list",
                "/martialarts teleport global", "/martialarts tp global list", "/martialarts structures",
                "/martialarts locations")) {
            String out = Host.run(line);
            assertTrue(out.contains("command.martialarts.locations.header"), line + ": " + out);
            assertTrue(out.contains("command.martialarts.locations.structures.3"), line + ": " + out);
            assertTrue(out.contains("command.martialarts.locations.dimensions"), line + ": " + out);
        }
    }

    // The stand-in's levels carry no generated structures or biomes (world generation does nothing),
    // so the search service refuses to start and the command reports that for the resolved target.
    @Test
    void locateStructureResolvesTheAliasAndReportsTheUnavailableSearch() {
        // "camp" is an alias that resolves to the bandit camp structure. The refusal names it with
        // its id and the overworld.
        String out = Host.run("/martialarts locate camp");
        assertTrue(out.contains("command.martialarts.search_unavailable_dimension(command.martialarts.location.bandit_camp"
                + " (martialarts:bandit_camp), minecraft:overworld)"), out);
    }

    @Test
    void locateBiomeResolvesTheAliasAndReportsTheUnavailableSearch() {
        // "peaks" resolves to the spirit peaks biome. Biome searches report the same refusal.
        String out = Host.run("/martialarts locate peaks");
        assertTrue(out.contains("command.martialarts.search_unavailable_dimension(command.martialarts.location.spirit_peaks"
                + " (martialarts:spirit_peaks), minecraft:overworld)"), out);
    }

    @Test
    void locateGrottoNodeReportsARecordedSpatialNode() {
        SmallWorldData worlds = SmallWorldData.get(Host.server());
        // A grotto cell is allocated and marked initialized with one recorded spatial ore node.
        // The locate command then has a node to find without any world generation.
        SmallWorldData.Cell cell = worlds.allocateCell("t1:grotto_node", SmallWorldType.EARTHVEIN_GROTTO, 1);
        BlockPos node = new BlockPos(1010, 20, 1010);
        worlds.updateCell(cell.initialized(node.above().asLong(), List.of(new SmallWorldData.ResourceNode(node.asLong(),
                ModBlocks.DEEPSLATE_SPATIAL_ORE.get().defaultBlockState())), Long.MAX_VALUE));

        String out = Host.run("/martialarts locate grotto_spatial_node");
        assertFalse(out.contains("command.martialarts.grotto_spatial_none"), out);
        // The reply is a grotto spatial message, not the "none" one, and it names the grotto's
        // dimension.
        assertTrue(out.contains("command.martialarts.grotto_spatial_")
                && out.contains(SmallWorldType.EARTHVEIN_GROTTO.dimension().identifier().toString()), out);
    }

    @Test
    void teleportReportsTheUnavailableSearchAndLeavesThePlayerInPlace() {
        dev().setPos(1000.5, 70, 1000.5);
        // Both the short alias and the global form fail the search. The player stays at the
        // position set above.
        String near = Host.run("/martialarts tp mine");
        String global = Host.run("/ma teleport global fortress");
        assertTrue(near.contains("search_unavailable_dimension(command.martialarts.location.spirit_mine"), near);
        assertTrue(global.contains("search_unavailable_dimension(command.martialarts.location.bandit_fortress"), global);
        assertEquals(1000.5, dev().getX());
        assertEquals(1000.5, dev().getZ());
    }

    @Test
    void statsSetSetsTheLevelAndClearsItsXp() {
        // The XP set to 7 before the command must be cleared along with the new level.
        fresh().enduranceXp = 7;
        String out = Host.run("/martialarts stats set endurance 40");
        assertEquals(40, data().enduranceLevel);
        assertEquals(0, data().enduranceXp);
        assertTrue(out.contains("command.martialarts.updated(Dev, 1, 1, 40, style.martialarts.none,"), out);
    }

    @Test
    void statsXpLevelsTheStatUp() {
        fresh();
        // 50 XP at level 1: 20 reaches level 2, and the 30 left is short of the 61 needed next.
        Host.run("/martialarts stats xp qi 50");
        assertEquals(2, data().chiLevel);
        assertEquals(30, data().chiXp);
    }

    @Test
    void styleLearnsAndSetsTheStyle() {
        fresh();
        Host.run("/martialarts style crane");
        assertEquals(FightingStyle.CRANE, data().style);
        assertTrue(data().knowsStyle(FightingStyle.CRANE));
    }

    @Test
    void techniqueGiveTeachesOneOrAll() {
        fresh();
        // The command name qi_fireball maps to CHI_FIREBALL. "all" then teaches every technique.
        Host.run("/martialarts technique give qi_fireball");
        assertEquals(Set.of(Technique.CHI_FIREBALL), data().techniques);
        Host.run("/martialarts technique give all");
        assertEquals(Technique.values().length, data().techniques.size());
    }

    @Test
    void techniqueMasterySetsTheTierXp() {
        fresh();
        String out = Host.run("/martialarts technique mastery tiger_palm perfection");
        // Mastery is stored under a prefixed key, "M:" for techniques. Perfection for tiger palm
        // is 970 XP.
        assertEquals(970, data().techniqueMasteryXp.get("M:TIGER_PALM"));
        assertTrue(out.contains("command.martialarts.mastery_set(technique.martialarts.tiger_palm, Dev,"), out);
        Host.run("/martialarts technique mastery all small_success");
        for (Technique t : Technique.values()) {
            // Each technique gets the small-success XP for its own key, because xpForTier takes
            // the key.
            assertEquals(TechniqueMastery.xpForTier(TechniqueMastery.key(t), TechniqueMastery.Tier.SMALL_SUCCESS),
                    data().techniqueMasteryXp.get(TechniqueMastery.key(t)), t.name());
        }
    }

    @Test
    void immortalMasteryOfSpiritualRainAlsoLearnsCultivation() {
        fresh();
        Host.run("/martialarts immortal mastery spiritual_rain great_success");
        // Immortal arts use the "I:" prefix. Setting spiritual rain mastery also learns
        // cultivation on the orthodox path.
        assertEquals(660, data().techniqueMasteryXp.get("I:SPIRITUAL_RAIN"));
        assertTrue(data().cultivationLearned);
        assertEquals(MartialData.CultivationPath.ORTHODOX, data().cultivationPath);
    }

    @Test
    void passiveMasteryAliasesShareTheirKeys() {
        fresh();
        Host.run("/martialarts passive mastery qi_sense small_success");
        Host.run("/ma passive mastery hundredfold_harvest perfection");
        // Each alias maps to its full passive key under "P:". Tier XP differs by key: small
        // success for the sense is 320 and perfection for the harvesting art is 1200. Setting
        // sense mastery also marks the sense learned.
        assertEquals(320, data().techniqueMasteryXp.get("P:FAR_REACHING_SPIRITUAL_SENSE"));
        assertEquals(1200, data().techniqueMasteryXp.get("P:MERIDIAN_HARVESTING_ART"));
        assertTrue(data().farReachingSenseLearned);
    }

    @Test
    void professionMasterySetsTheSpiritualPlanterMastery() {
        // No reset runs first. The asserts only read the planter mastery that this command sets.
        String out = Host.run("/martialarts profession spiritual_planter mastery 42");
        assertEquals(42, SpiritualPlanterData.get(dev()).mastery());
        assertTrue(out.contains("command.martialarts.spiritual_planter_mastery_set(Dev, 42)"), out);
    }

    @Test
    void insightGiveUnlocksOneOrAll() {
        fresh();
        Host.run("/martialarts insight give air_step");
        // A single insight unlocks only its own flag.
        assertTrue(data().airStep);
        assertFalse(data().farReachingSenseLearned);
        Host.run("/martialarts insight give all");
        assertTrue(data().farReachingSenseLearned);
        assertTrue(data().cultivationLearned);
        // "all" learns cultivation but leaves spiritual rain mastery at 0 XP.
        assertEquals(0, data().techniqueMasteryXp.get("I:SPIRITUAL_RAIN"));
    }

    @Test
    void methodGiveTeachesTrainingMethods() {
        fresh();
        Host.run("/martialarts method give qi_breathing");
        assertEquals(Set.of(TrainingMethod.CHI_BREATHING), data().methods);
        Host.run("/martialarts method give all");
        assertEquals(TrainingMethod.values().length, data().methods.size());
    }

    @Test
    void coinsGivesTheAmountInCoins() {
        // The inventory is cleared so the wallet count is exactly the amount given.
        dev().getInventory().clearContent();
        String out = Host.run("/martialarts coins 820");
        assertEquals(820, Wallet.count(dev()));
        // 820 coins are reported in denominations, as "1p 1g 1s 1c".
        assertTrue(out.contains("command.martialarts.coins_given(1p 1g 1s 1c, Dev)"), out);
    }

    @Test
    void genderIsStoredUppercase() {
        fresh();
        String out = Host.run("/martialarts gender female");
        assertEquals("FEMALE", data().gender);
        assertTrue(out.contains("command.martialarts.gender_set(Dev, FEMALE)"), out);
    }

    @Test
    void karmaSetsTheValueAndReportsTheAlignment() {
        fresh();
        // -30 lies in the evil band, and the reply names the alignment.
        String out = Host.run("/martialarts karma -30");
        assertEquals(-30, data().karma);
        assertTrue(out.contains("command.martialarts.karma_set(Dev, -30, alignment.martialarts.evil)"), out);
    }

    @Test
    void healRestoresOnlyTheNamedBar() {
        MartialData d = fresh();
        d.energy = 0;
        d.stamina = 0;
        // Health is lowered to half so its bar can be seen to stay unchanged while another bar is
        // healed.
        BodyHealthService.spendFractionNonlethal(dev(), 0.5);
        double hurt = BodyHealthService.current(dev());
        assertTrue(hurt < BodyHealthService.maximum(dev()));

        Host.run("/martialarts heal energy");
        // Healing energy restores only energy. Stamina stays 0 and health stays at its lowered
        // value.
        assertEquals(d.maxEnergy(), d.energy);
        assertEquals(0, d.stamina);
        assertEquals(hurt, BodyHealthService.current(dev()));
        // /heal also works as a top-level command.
        Host.run("/heal stamina");
        assertEquals(d.maxStamina(), d.stamina);
        String out = Host.run("/ma heal health");
        assertEquals(BodyHealthService.maximum(dev()), BodyHealthService.current(dev()));
        assertTrue(out.contains("command.martialarts.healed(Dev, health)"), out);
    }

    @Test
    void refillRestoresStaminaAndEnergy() {
        MartialData d = fresh();
        d.energy = 0;
        d.stamina = 0;
        Host.run("/martialarts refill");
        assertEquals(d.maxEnergy(), d.energy);
        assertEquals(d.maxStamina(), d.stamina);
    }

    @Test
    void questListShowsTheActiveQuestsWithProgress() {
        MartialData d = fresh();
        // With no quests the list prints the none-active message.
        assertTrue(Host.run("/martialarts quest list").contains("message.martialarts.quest_none_active"));
        d.setQuestProgress("HUNT_ZOMBIES", 2);
        d.setQuestProgress("GATHER_WHEAT", 0);
        String out = Host.run("/martialarts quest list");
        // Lines are numbered by slot and show progress out of the quest's target: 2 of 6 zombies,
        // 0 of 16 wheat.
        assertTrue(out.contains("1. quest.martialarts.hunt_zombies \u2014 2/6"), out);
        assertTrue(out.contains("2. quest.martialarts.gather_wheat \u2014 0/16"), out);
    }

    @Test
    void questAbandonDropsTheQuestInThatSlot() {
        MartialData d = fresh();
        d.setQuestProgress("HUNT_ZOMBIES", 2);
        d.setQuestProgress("BANDIT_CLEAR_ZOMBIES", 1);
        // Slot 1 is the first active quest, so HUNT_ZOMBIES goes and the bandit quest moves into
        // slot 1.
        String out = Host.run("/martialarts quest abandon 1");
        assertTrue(out.contains("message.martialarts.quest_abandoned(quest.martialarts.hunt_zombies)"), out);
        assertEquals(List.of("BANDIT_CLEAR_ZOMBIES:1"), d.activeQuests);
        // Slots number every active quest, whatever board it came from.
        Host.run("/martialarts quest abandon 1");
        assertEquals(List.of(), d.activeQuests);
    }

    @Test
    void questCompleteFillsTheProgress() {
        MartialData d = fresh();
        d.setQuestProgress("HUNT_ZOMBIES", 2);
        // Completing a quest sets its progress to the target. Here HUNT_ZOMBIES goes from 2 to 6.
        String out = Host.run("/martialarts quest complete 1");
        assertEquals(6, d.questProgress("HUNT_ZOMBIES"));
        assertTrue(out.contains("quest.martialarts.hunt_zombies"), out);
    }

    @Test
    void cultivationLearnGivesTheOrthodoxPath() {
        fresh();
        Host.run("/martialarts cultivation learn");
        assertTrue(data().cultivationLearned);
        assertEquals(MartialData.CultivationPath.ORTHODOX, data().cultivationPath);
    }

    @Test
    void cultivationPathAwayFromDemonicClearsItsState() {
        fresh();
        Host.run("/martialarts cultivation path demonic");
        MartialData d = data();
        assertEquals(MartialData.CultivationPath.DEMONIC, d.cultivationPath);
        // The values are written directly while on the demonic path, so the switch away must be
        // the step that clears them.
        d.balefulEssence = 50;
        d.qiDeviation = 30;
        Host.run("/martialarts cultivation path orthodox");
        assertEquals(MartialData.CultivationPath.ORTHODOX, d.cultivationPath);
        assertEquals(0, d.balefulEssence);
        assertEquals(0, d.qiDeviation);
    }

    @Test
    void cultivationEssenceIsCappedByCapacity() {
        fresh();
        // On a fresh player 120 stays within capacity. 5000 is cut down to the capacity, 180.
        Host.run("/martialarts cultivation essence 120");
        assertEquals(120, data().balefulEssence);
        Host.run("/martialarts cultivation essence 5000");
        assertEquals(180, data().balefulEssence);
    }

    @Test
    void cultivationDeviationSetsRatherThanAdds() {
        fresh();
        Host.run("/martialarts cultivation path demonic");
        Host.run("/martialarts cultivation deviation 40");
        // Running the same value twice leaves 40, not 80.
        Host.run("/martialarts cultivation deviation 40");
        assertEquals(40, data().qiDeviation);
    }

    @Test
    void cultivationRealmStartsTheRealmAtEarlyStageWithoutQi() {
        // The 500 qi set before the command is dropped. Entering a realm begins at the early stage
        // with 0 qi, learns cultivation and sets the orthodox path.
        fresh().qi = 500;
        Host.run("/martialarts cultivation realm 2");
        MartialData d = data();
        assertEquals(2, d.realm);
        assertEquals(MartialData.CultivationStage.EARLY.id(), d.minorStage);
        assertEquals(0L, d.qi);
        assertTrue(d.cultivationLearned);
        assertEquals(MartialData.CultivationPath.ORTHODOX, d.cultivationPath);
    }

    @Test
    void cultivationStageNeedsARealm() {
        fresh();
        // At realm 0 the stage command is refused and the stage stays EARLY. It works once a realm
        // is set.
        String refused = Host.run("/martialarts cultivation stage late");
        assertTrue(refused.contains("command.martialarts.stage_requires_realm"), refused);
        assertEquals(MartialData.CultivationStage.EARLY.id(), data().minorStage);
        Host.run("/martialarts cultivation realm 1");
        Host.run("/martialarts cultivation stage late");
        assertEquals(MartialData.CultivationStage.LATE.id(), data().minorStage);
    }

    @Test
    void cultivationQiIsCappedByTheStageThreshold() {
        fresh();
        Host.run("/martialarts cultivation realm 1");
        // At realm 1 early stage the threshold is 10,000. 4000 is kept as given, and 999,999 is
        // cut to 10,000.
        Host.run("/martialarts cultivation qi 4000");
        assertEquals(4000L, data().qi);
        Host.run("/martialarts cultivation qi 999999");
        assertEquals(10_000L, data().qi);
    }

    @Test
    void artifactGrantMintsOneArtifactPerTypeForTheNamedPlayer() {
        ServerPlayer keeper = Host.otherPlayer("T1Keeper");
        // The grant names the recipient. The artifact is recorded in the ledger under their UUID
        // and its item goes into their inventory.
        String out = Host.run("/martialarts artifact grant myriad_formation_disc T1Keeper");
        assertTrue(out.contains("command.martialarts.artifact_granted(item.martialarts.myriad_formation_disc, T1Keeper,"), out);
        assertTrue(owned(keeper, LegendaryArtifactTypes.MYRIAD_FORMATION_DISC) != null);
        assertTrue(holds(keeper, LegendaryArtifactTypes.MYRIAD_FORMATION_DISC.createStack().orElseThrow()));
        // A second grant of the same type to the same owner is refused with
        // OWNER_ALREADY_HAS_TYPE.
        String again = Host.run("/martialarts artifact grant myriad_formation_disc T1Keeper");
        assertTrue(again.contains("command.martialarts.artifact_failed(OWNER_ALREADY_HAS_TYPE)"), again);
    }

    @Test
    void artifactGrantPagodaGivesAnImprintedPagoda() {
        ServerPlayer keeper = Host.otherPlayer("T1PagodaKeeper");
        String out = Host.run("/martialarts artifact grant seven_story_pagoda T1PagodaKeeper");
        ItemStack pagoda = ItemStack.EMPTY;
        for (int i = 0; i < keeper.getInventory().getContainerSize(); i++) {
            // The last pagoda found in the inventory is kept. Its artifact id must be non-blank
            // and match the id in the grant reply.
            if (keeper.getInventory().getItem(i).getItem() == ModItems.SEVEN_STORY_PAGODA.get()) pagoda = keeper.getInventory().getItem(i);
        }
        String id = SevenStoryPagodaItem.identity(pagoda).artifactId();
        assertFalse(id.isBlank(), out);
        assertTrue(out.contains("command.martialarts.artifact_granted(item.martialarts.seven_story_pagoda, T1PagodaKeeper, " + id + ")"), out);
    }

    @Test
    void artifactAuditPrintsTheThreeSummaries() {
        // The audit prints three summaries: one for all artifacts, one per type and one for
        // pagodas.
        String out = Host.run("/martialarts artifact audit");
        assertTrue(out.contains("command.martialarts.artifact_audit_all("), out);
        assertTrue(out.contains("command.martialarts.artifact_audit("), out);
        assertTrue(out.contains("command.martialarts.artifact_audit_pagoda("), out);
    }

    @Test
    void artifactInspectAndAdminActOnTheLedgerRecord() {
        ServerPlayer warden = Host.otherPlayer("T1Warden");
        Host.run("/martialarts artifact grant swallowing_heaven_gourd T1Warden");
        LegendaryArtifactData ledger = LegendaryArtifactData.get(Host.server());
        UUID id = owned(warden, LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD);

        String inspect = Host.run("/martialarts artifact inspect " + id);
        // Inspect prints id, type, owner name, revision and state on one line. A new grant is at
        // revision 1 and PORTABLE.
        assertTrue(inspect.contains(id + " | martialarts:swallowing_heaven_gourd | owner=T1Warden | revision=1 | state=PORTABLE"), inspect);
        assertTrue(Host.run("/martialarts artifact reset_cooldowns " + id).contains("command.martialarts.artifact_admin(reset_cooldowns, " + id + ")"));
        Host.run("/martialarts artifact recover " + id);
        // The owner is online, so the recovery is delivered at once.
        assertEquals(LegendaryArtifactData.Lifecycle.PORTABLE, ledger.artifact(id).lifecycle());
        // The recovery raised the revision from 1 to 2.
        assertEquals(2L, ledger.artifact(id).revision());
        // Unbinding clears the owner, and a gourd then shows up in Dev's inventory, where Dev is
        // the one running the command.
        Host.run("/martialarts artifact unbind " + id);
        assertTrue(ledger.artifact(id).ownerId().isEmpty());
        assertTrue(holds(dev(), LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD.createStack().orElseThrow()));
        Host.run("/martialarts artifact invalidate " + id);
        assertEquals(LegendaryArtifactData.Lifecycle.INVALIDATED, ledger.artifact(id).lifecycle());
        // Once invalidated, the artifact refuses recovery with INVALIDATED.
        String refused = Host.run("/martialarts artifact recover " + id);
        assertTrue(refused.contains("command.martialarts.artifact_failed(INVALIDATED)"), refused);
    }

    @Test
    void resetReplacesTheAttachmentsWithFreshOnes() {
        Host.run("/martialarts stats set body 30");
        Host.run("/martialarts style tiger");
        MartialData before = data();
        // Both attachments are captured before the reset so identity can show they were replaced,
        // not edited in place.
        FormationKnowledge knowledge = dev().getData(ModAttachments.FORMATION_KNOWLEDGE.get());
        String out = Host.run("/martialarts reset");
        assertNotSame(before, data());
        assertNotSame(knowledge, dev().getData(ModAttachments.FORMATION_KNOWLEDGE.get()));
        // The new record is back at defaults: body level 1 and no style.
        assertEquals(1, data().bodyLevel);
        assertEquals(FightingStyle.NONE, data().style);
        assertTrue(out.contains("command.martialarts.reset(Dev)"), out);
    }

    // ---- /duel and /track ----

    @Test
    void duelChallengeAcceptAndForfeit() {
        ServerPlayer rival = Host.otherPlayer("T1Rival");
        dev().setPos(1000.5, 70, 1000.5);
        // The two players stand three blocks apart, close enough for a challenge.
        rival.setPos(1003.5, 70, 1000.5);
        String sent = Host.run("/duel T1Rival");
        // Messages to other players show up in the output prefixed with their recipient.
        assertTrue(sent.contains("[to T1Rival] message.martialarts.duel_received(Dev)"), sent);
        // The rival accepts through its own command source, and then Dev and the rival are each
        // other's opponents.
        Host.runAs(rival, "/duel accept");
        assertTrue(DuelManager.isDueling(dev()));
        assertEquals(rival, DuelManager.opponentOf(dev()));
        // Dev forfeits, and afterwards neither player is in a duel.
        String forfeit = Host.run("/duel forfeit");
        assertTrue(forfeit.contains("[to Dev] message.martialarts.duel_forfeit(T1Rival, Dev)"), forfeit);
        assertFalse(DuelManager.isDueling(rival));
    }

    @Test
    void duelDeclineTellsTheChallenger() {
        ServerPlayer rival = Host.otherPlayer("T1Challenger");
        dev().setPos(1000.5, 70, 1010.5);
        rival.setPos(1003.5, 70, 1010.5);
        Host.runAs(rival, "/duel Dev");
        String out = Host.run("/duel decline");
        assertTrue(out.contains("[to T1Challenger] message.martialarts.duel_declined(Dev)"), out);
        // After a decline no challenge is pending, so accept reports none.
        assertTrue(Host.run("/duel accept").contains("message.martialarts.duel_none"));
    }

    @Test
    void duelRefusesSelfAndFarTargets() {
        ServerPlayer far = Host.otherPlayer("T1Faraway");
        dev().setPos(1000.5, 70, 1020.5);
        // The far player is 100 blocks away, too far for a challenge.
        far.setPos(1100.5, 70, 1020.5);
        assertTrue(Host.run("/duel Dev").contains("message.martialarts.duel_self"));
        assertTrue(Host.run("/duel T1Faraway").contains("message.martialarts.duel_too_far"));
        // Forfeit with no duel running reports none.
        assertTrue(Host.run("/duel forfeit").contains("message.martialarts.duel_none"));
    }

    @Test
    void trackSelectsATracedTargetAndClears() {
        ServerPlayer quarry = Host.otherPlayer("T1Quarry");
        MartialData.get(quarry).gender = "MALE";
        fresh();
        // At realm 0 tracking is not learned. Realm 3 brings it, but there is still no trace of
        // the quarry.
        assertTrue(Host.run("/track T1Quarry").contains("message.martialarts.tracking_not_learned"));
        Host.run("/martialarts cultivation realm 3");
        assertTrue(Host.run("/track T1Quarry").contains("message.martialarts.tracking_no_trace(T1Quarry)"));

        // A recorded PvP contact gives Dev a trace of the quarry, so selection then works.
        TrackingTechniqueState.recordPvpContact(dev(), quarry);
        assertTrue(Host.run("/track T1Quarry").contains("message.martialarts.tracking_selected(T1Quarry)"));
        // Plain /track reports the current selection, and "clear" removes it.
        assertTrue(Host.run("/track").contains("message.martialarts.tracking_selection_status(T1Quarry)"));
        assertTrue(Host.run("/track clear").contains("message.martialarts.tracking_selection_cleared"));
        assertTrue(Host.run("/track").contains("message.martialarts.tracking_selection_none"));
    }

    // ---- rules and error paths of the tree ----

    @Test
    void outOfRangeArgumentsAreRefusedByTheDispatcher() {
        MartialData d = fresh();
        // Each line breaks a bound checked by the dispatcher before the command runs. The limits
        // are: body level 1 to 120, karma at least -200, coins at least 1, quest slot at most 3,
        // realm at most 4, deviation and planter mastery at most 100. An unknown style or stat
        // name is rejected too.
        assertTrue(Host.run("/martialarts stats set body 121").contains("Integer must not be more than 120, found 121"));
        assertTrue(Host.run("/martialarts stats set body 0").contains("Integer must not be less than 1, found 0"));
        assertTrue(Host.run("/martialarts karma -201").contains("Integer must not be less than -200, found -201"));
        assertTrue(Host.run("/martialarts coins 0").contains("Integer must not be less than 1, found 0"));
        assertTrue(Host.run("/martialarts quest abandon 4").contains("Integer must not be more than 3, found 4"));
        assertTrue(Host.run("/martialarts cultivation realm 5").contains("Integer must not be more than 4, found 5"));
        assertTrue(Host.run("/martialarts cultivation deviation 101").contains("Integer must not be more than 100, found 101"));
        assertTrue(Host.run("/martialarts profession spiritual_planter mastery 101").contains("Integer must not be more than 100"));
        assertTrue(Host.run("/martialarts style ninja").contains("Unknown or incorrect argument 'ninja'"));
        assertTrue(Host.run("/martialarts stats set luck 5").contains("Unknown or incorrect argument 'luck"));
        // No refused line changed the player's data.
        assertEquals(1, d.bodyLevel);
        assertEquals(0, d.karma);
        assertEquals(0, d.realm);
        assertEquals(FightingStyle.NONE, d.style);
    }

    @Test
    void playerArgumentTargetsThatPlayerOrFailsCleanly() {
        MartialData d = fresh();
        ServerPlayer pupil = Host.otherPlayer("T1Pupil");
        // A trailing player name applies the change to that player only. Dev's body level and
        // karma keep their fresh values.
        Host.run("/martialarts stats set body 12 T1Pupil");
        Host.run("/ma karma 50 T1Pupil");
        assertEquals(12, MartialData.get(pupil).bodyLevel);
        assertEquals(50, MartialData.get(pupil).karma);
        assertEquals(1, d.bodyLevel);
        assertEquals(0, d.karma);

        int coins = Wallet.count(dev());
        // An unknown name fails in the dispatcher for coins, reset and duel alike. Dev's coins are
        // untouched.
        assertTrue(Host.run("/martialarts coins 5 Nobody").contains("No player was found"));
        assertTrue(Host.run("/martialarts reset Nobody").contains("No player was found"));
        assertTrue(Host.run("/duel Nobody").contains("No player was found"));
        assertEquals(coins, Wallet.count(dev()));
        // data() still returns the same record, so the failed reset did not replace Dev's
        // attachment.
        assertEquals(d, data());
    }

    @Test
    void questSlotsPastTheBoardDoNothing() {
        MartialData d = fresh();
        d.setQuestProgress("HUNT_ZOMBIES", 2);
        // Slots 2 and 3 lie past the single active quest. Both commands print nothing and leave
        // the board as it was. Slot 4 would already be refused by the dispatcher's bound.
        assertEquals("", Host.run("/martialarts quest complete 2").trim());
        assertEquals("", Host.run("/martialarts quest abandon 3").trim());
        assertEquals(List.of("HUNT_ZOMBIES:2"), d.activeQuests);
    }

    @Test
    void artifactIdsAreValidatedBeforeTheLedgerIsRead() {
        // A string that is not a UUID is refused before any ledger lookup.
        assertTrue(Host.run("/martialarts artifact inspect nonsense").contains("command.martialarts.artifact_bad_uuid(nonsense)"));
        UUID unknown = new UUID(1000L, 1999L);
        // A well-formed but unknown id reads as not found when inspected. Unbind reports it as a
        // NOT_FOUND failure.
        assertTrue(Host.run("/martialarts artifact inspect " + unknown).contains("command.martialarts.artifact_not_found(" + unknown + ")"));
        assertTrue(Host.run("/martialarts artifact unbind " + unknown).contains("command.martialarts.artifact_failed(NOT_FOUND)"));
    }
}
