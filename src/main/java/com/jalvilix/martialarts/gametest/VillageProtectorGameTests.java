/*
 * Registers and runs one NeoForge game test that checks the contracts of the village protector.
 * register attaches the deferred TEST_FUNCTIONS register and the registerTests listener to the mod
 * event bus, and registerTests creates an environment plus a test instance in the dojo_tiger
 * structure with a 40-tick budget that points at VILLAGE_PROTECTOR_CONTRACTS. verifyContracts
 * mostly calls static rule methods (profile weights, strength curves, survey geometry, landmark
 * ids, ledger layout and power levels). It also creates three defender entities to check their
 * alliance and the ordering of their health. The static fields at the end are read by
 * registerTests through the holder's key.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.client.screen.ProtectorLedgerLayout;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.SafeLocationSearchService;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.core.VillageProtectorService;
import com.jalvilix.martialarts.entity.CultivatorProtectorEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ModEntities;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Native game-test coverage for Cultivator village protectors.
 */
public final class VillageProtectorGameTests {
    private VillageProtectorGameTests() {
    }

    /**
     * Call once with the mod event bus; without both attachments the contracts test is never
     * registered.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(VillageProtectorGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("village_protector_environment"), new TestEnvironmentDefinition.AllOf()
        );
        // Uses the same structure and TestData layout as the vein tests but with a 40-tick
        // maximum, and binds the instance to the function through the holder's key.
        event.registerTest(id("village_protector_contracts"), new FunctionGameTestInstance(
                VILLAGE_PROTECTOR_CONTRACTS.getKey(),
                new TestData<>(environment, id("dojo_tiger"), 40, 0, true,
                        Rotation.NONE, false, 1, 1, false, 0)
        ));
    }

    private static void verifyContracts(GameTestHelper helper) {
        // Counts which profile byWeightedRoll picks for every roll from 0 to 99; each count must
        // equal that profile's weight, so the weights together cover exactly 100 rolls.
        int[] weightTotals = new int[CultivatorProtectorEntity.CultivationProfile.values().length];
        for (int roll = 0; roll < 100; roll++) {
            weightTotals[CultivatorProtectorEntity.CultivationProfile.byWeightedRoll(roll).ordinal()]++;
        }
        for (CultivatorProtectorEntity.CultivationProfile profile :
                CultivatorProtectorEntity.CultivationProfile.values()) {
            helper.assertTrue(weightTotals[profile.ordinal()] == profile.weight(),
                    "protector profile weight drifted for " + profile);
        }
        // Health must rise from MID_QI through PEAK_QI to FOUNDATION_EARLY, and damage must rise
        // from MID_QI to FOUNDATION_EARLY.
        helper.assertTrue(
                CultivatorProtectorEntity.CultivationProfile.MID_QI.health()
                        < CultivatorProtectorEntity.CultivationProfile.PEAK_QI.health()
                        && CultivatorProtectorEntity.CultivationProfile.PEAK_QI.health()
                        < CultivatorProtectorEntity.CultivationProfile.FOUNDATION_EARLY.health()
                        && CultivatorProtectorEntity.CultivationProfile.MID_QI.damage()
                        < CultivatorProtectorEntity.CultivationProfile.FOUNDATION_EARLY.damage(),
                "protector profiles no longer climb toward Foundation Establishment");
        // The three expected values match 1 + second × first²: 0 gives 1.0, 1 with 0.25 gives
        // 1.25, and 0.5 with 0.20 gives 1 + 0.2 × 0.25 = 1.05; exact float equality is required.
        helper.assertTrue(
                GuardEntity.quadraticStrengthScale(0.0F, 0.25F) == 1.0F
                        && GuardEntity.quadraticStrengthScale(1.0F, 0.25F) == 1.25F
                        && GuardEntity.quadraticStrengthScale(0.5F, 0.20F) == 1.05F,
                "guard/protector quadratic individual curve drifted");

        // Targets 100 blocks north (negative z), east, south and west of the post must map to 0,
        // 2, 4 and 6; the y values of 20 and 120 show that height does not change the index.
        BlockPos post = new BlockPos(0, 70, 0);
        helper.assertTrue(
                VillageProtectorService.directionIndex(post, new BlockPos(0, 20, -100)) == 0
                        && VillageProtectorService.directionIndex(post, new BlockPos(100, 70, 0)) == 2
                        && VillageProtectorService.directionIndex(post, new BlockPos(0, 120, 100)) == 4
                        && VillageProtectorService.directionIndex(post, new BlockPos(-100, 70, 0)) == 6,
                "protector directions no longer use the north/east/south/west contract");
        // Range is measured horizontally: 4096 blocks east is inside even at y -60, while 4097
        // blocks is outside.
        helper.assertTrue(
                VillageProtectorService.withinSurveyRange(post, new BlockPos(4_096, -60, 0))
                        && !VillageProtectorService.withinSurveyRange(post, new BlockPos(4_097, 70, 0)),
                "protector survey no longer enforces its horizontal 4,096-block boundary");
        // A target exactly 100 blocks east must report 96. validBoundedStructureLimits must accept
        // 12 as its second argument and reject 65 while the other arguments stay the same.
        helper.assertTrue(
                VillageProtectorService.roundedDistance(post, new BlockPos(100, 70, 0)) == 96
                        && SafeLocationSearchService.validBoundedStructureLimits(4_096, 12, 512, 30)
                        && !SafeLocationSearchService.validBoundedStructureLimits(4_096, 65, 512, 30),
                "protector survey limits or approximate distance contract drifted");
        // Exactly four landmarks exist, ids 0 and 3 map to the first and last, and id 4 must yield
        // null rather than a landmark.
        helper.assertTrue(
                VillageProtectorService.Landmark.values().length == 4
                        && VillageProtectorService.Landmark.byId(0)
                        == VillageProtectorService.Landmark.ANCIENT_TEMPLE
                        && VillageProtectorService.Landmark.byId(3)
                        == VillageProtectorService.Landmark.SPIRIT_MINE
                        && VillageProtectorService.Landmark.byId(4) == null,
                "protector landmark allowlist drifted");
        // Rebuilds the panel height for every screen height from 151 to 500: height 200 gives
        // margin 6 and panel min(278, 188) = 188, while height 400 hits the 278 cap.
        for (int height = 151; height <= 500; height++) {
            int panelHeight = Math.min(278, height - safeMargin(height) * 2);
            helper.assertTrue(
                    ProtectorLedgerLayout.directionRowsFit(panelHeight),
                    "protector direction rows overlap controls at screen height " + height);
        }

        // The entities are created but not added to the level; create can return null, which the
        // assertion below checks before any of them is used.
        GuardEntity guard = ModEntities.GUARD.get().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED
        );
        GuardEntity captain = ModEntities.GUARD_LEADER.get().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED
        );
        CultivatorProtectorEntity protector = ModEntities.CULTIVATOR_PROTECTOR.get().create(
                helper.getLevel(), EntitySpawnReason.TRIGGERED
        );
        helper.assertTrue(guard != null && captain != null && protector != null,
                "village defender entities failed to instantiate");
        helper.assertTrue(
                guard.isAlliedTo(captain) && captain.isAlliedTo(protector)
                        && protector.isAlliedTo(guard),
                "protector lost the village watch alliance");
        // The captain's maximum health must be at least 2.5 times the guard's, and the protector's
        // at least the captain's.
        helper.assertTrue(captain.getMaxHealth() >= guard.getMaxHealth() * 2.5F
                        && protector.getMaxHealth() >= captain.getMaxHealth(),
                "guard captain/protector rank separation regressed");

        // Body, chi and endurance at 100 with PHOENIX style and all of its techniques must give a
        // martial power of exactly 193.
        MartialData pinnacleMartial = new MartialData();
        pinnacleMartial.bodyLevel = 100;
        pinnacleMartial.chiLevel = 100;
        pinnacleMartial.enduranceLevel = 100;
        pinnacleMartial.style = FightingStyle.PHOENIX;
        pinnacleMartial.techniques.addAll(Technique.ofStyle(FightingStyle.PHOENIX));
        helper.assertTrue(pinnacleMartial.martialPowerLevel() == 193,
                "pinnacle legendary martial power no longer lands at 193");
        // Realm 1 at PEAK with no martial training must give cultivation power 195, and the
        // pinnacle martial value must lie within 3 of it (|193 − 195| = 2).
        MartialData protectorQi = new MartialData();
        protectorQi.realm = 1;
        protectorQi.minorStage = MartialData.CultivationStage.PEAK.id();
        int qiFloor = protectorQi.cultivationPowerLevel();
        helper.assertTrue(qiFloor == 195 && Math.abs(pinnacleMartial.martialPowerLevel() - qiFloor) <= 3,
                "pinnacle martial arts stopped matching the Peak-Qi anchor");
        // With the same character moved to realm 1 PEAK, total power must exceed pure cultivation
        // power but stay at or below floor(1.35 × cultivation power).
        pinnacleMartial.realm = 1;
        pinnacleMartial.minorStage = MartialData.CultivationStage.PEAK.id();
        helper.assertTrue(
                pinnacleMartial.powerLevel() > pinnacleMartial.cultivationPowerLevel()
                        && pinnacleMartial.powerLevel()
                        <= Math.floor(pinnacleMartial.cultivationPowerLevel() * 1.35),
                "martial training is not bounded but visible inside Qi Condensation");
        // At realm 2 EARLY the cap tightens to floor(1.18 × cultivation power).
        pinnacleMartial.realm = 2;
        pinnacleMartial.minorStage = MartialData.CultivationStage.EARLY.id();
        helper.assertTrue(
                pinnacleMartial.powerLevel()
                        <= Math.floor(pinnacleMartial.cultivationPowerLevel() * 1.18),
                "martial contribution did not become subordinate at Foundation");
        helper.succeed();
    }

    /**
     * Clamps the margin to the range 0 to 6 using half of height minus one: height 1 gives 0,
     * height 5 gives 2, and height 13 or more gives 6.
     */
    private static int safeMargin(int height) {
        return Math.max(0, Math.min(6, (height - 1) / 2));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }

    /**
     * Static fields initialize in textual order, so TEST_FUNCTIONS exists before
     * VILLAGE_PROTECTOR_CONTRACTS registers into it, even though both are declared after the
     * methods.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            VILLAGE_PROTECTOR_CONTRACTS = TEST_FUNCTIONS.register(
            "village_protector_contracts", () -> VillageProtectorGameTests::verifyContracts
    );
}
