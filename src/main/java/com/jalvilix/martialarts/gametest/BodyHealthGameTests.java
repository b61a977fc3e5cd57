/*
 * Registers five NeoForge game tests for the mod's separate Body health pool and its cultivation
 * balance, and implements each test as a function that builds data objects or stub players and
 * asserts on the results. register attaches the deferred test-function registry and a
 * RegisterGameTestsEvent listener to the mod bus. That listener then binds each registered
 * function to a test instance; all five share one empty environment and the dojo_tiger structure.
 * Each test runs synchronously and calls succeed at its end, so any failed assertion throws before
 * that. Player-based tests use throwaway ServerPlayers with no network, or with a stub connection
 * when the real damage and death path is needed, and they clear per-player Body state afterwards.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.BodyHealthData;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.ForgedArmorDefense;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.QuestDef;
import com.jalvilix.martialarts.core.ServerEvents;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.item.ModArmorMaterials;
import com.jalvilix.martialarts.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BodyHealthGameTests {
    /**
     * Deferred registry of test functions in the martialarts namespace. Its entries become real
     * registry entries only once register attaches it to the mod event bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * Each holder registers a method reference under the same path that registerTests later uses
     * as the test id, so a test and its function share one name. Changing one path string without
     * the other would leave the test pointing at a function key that no entry uses.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> FIXED_POINT_RANGE =
            TEST_FUNCTIONS.register("body_health_fixed_point_range", () -> BodyHealthGameTests::verifyFixedPointRange);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> DAMAGE_BRIDGE =
            TEST_FUNCTIONS.register("body_health_damage_bridge", () -> BodyHealthGameTests::verifyDamageBridge);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> SOURCE_MATRIX =
            TEST_FUNCTIONS.register("body_health_source_matrix", () -> BodyHealthGameTests::verifySourceMatrix);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> NASCENT_SOUL_POWER =
            TEST_FUNCTIONS.register("body_health_nascent_soul_power", () -> BodyHealthGameTests::verifyNascentSoulPower);
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> FORGED_ARMOR_DEFENSE =
            TEST_FUNCTIONS.register("body_health_forged_armor_defense", () -> BodyHealthGameTests::verifyForgedArmorDefense);

    private BodyHealthGameTests() {}

    /**
     * Attaches the deferred registry and the test-registration listener to the mod bus. Call it
     * once, because NeoForge rejects registering the same DeferredRegister on a bus twice.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(BodyHealthGameTests::registerTests);
    }

    /**
     * Registers one shared environment and then the five test instances. The environment is an
     * AllOf with no members, so it applies no world setup around any of these tests.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("body_health_environment"),
                new TestEnvironmentDefinition.AllOf());
        register(event, environment, "body_health_fixed_point_range", FIXED_POINT_RANGE);
        register(event, environment, "body_health_damage_bridge", DAMAGE_BRIDGE);
        register(event, environment, "body_health_source_matrix", SOURCE_MATRIX);
        register(event, environment, "body_health_nascent_soul_power", NASCENT_SOUL_POWER);
        register(event, environment, "body_health_forged_armor_defense", FORGED_ARMOR_DEFENSE);
    }

    /**
     * Builds a FunctionGameTestInstance tied to the function's registry key. The instance is
     * placed in the dojo_tiger structure with a 40-tick limit and is marked required and
     * unrotated.
     */
    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String path,
            DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function) {
        event.registerTest(id(path), new FunctionGameTestInstance(
                function.getKey(),
                new TestData<>(
                        environment,
                        id("dojo_tiger"),
                        40,
                        0,
                        true,
                        Rotation.NONE,
                        false,
                        1,
                        1,
                        false,
                        0)));
    }

    /**
     * Checks BodyHealthData storage on its own, without a player. A maximum of 5,000,000,000.125
     * exceeds Integer.MAX_VALUE (2,147,483,647), so the store cannot be plain int health, and the
     * 0.5 fraction must come back within 1e-9.
     */
    private static void verifyFixedPointRange(GameTestHelper helper) {
        BodyHealthData body = new BodyHealthData();
        body.initialize(5_000_000_000.125d, 0.5d);

        helper.assertTrue(body.maximum() > Integer.MAX_VALUE,
                "Body storage must exceed both vanilla 1,024 and signed-int health ranges");
        helper.assertTrue(Math.abs(body.fraction() - 0.5d) < 1.0e-9d,
                "Fixed-point initialization must preserve fractions");
        // Damage is measured as the difference between current before and after, so the exact
        // 0.125 loss is tested independently of how the large maximum is represented as a double.
        double before = body.current();
        body.damage(0.125d);
        helper.assertTrue(Math.abs((before - body.current()) - 0.125d) < 1.0e-9d,
                "Millipoint Body damage must remain exact for ordinary fractions");

        // Encodes through the attachment's MapCodec as NBT and decodes again. Comparing raw units
        // rather than doubles makes the round-trip check exact, and getOrThrow turns any codec
        // error into a test failure.
        Tag encoded = BodyHealthData.MAP_CODEC.codec()
                .encodeStart(NbtOps.INSTANCE, body)
                .getOrThrow();
        BodyHealthData decoded = BodyHealthData.MAP_CODEC.codec()
                .parse(NbtOps.INSTANCE, encoded)
                .getOrThrow();
        helper.assertTrue(decoded.currentUnits() == body.currentUnits()
                        && decoded.maximumUnits() == body.maximumUnits()
                        && decoded.initialized(),
                "Body attachment codec must round-trip exact fixed-point state");

        // An empty compound stands for a save written before the Body fields existed. Decoding
        // must succeed, leave the data uninitialized, and still report a positive current value.
        BodyHealthData missing = BodyHealthData.MAP_CODEC.codec()
                .parse(NbtOps.INSTANCE, new CompoundTag())
                .getOrThrow();
        helper.assertTrue(!missing.initialized() && missing.current() > 0.0d,
                "Legacy saves with no Body fields must initialize safely, never at zero");

        // bodyLevel 100 at realm 6, minor stage 0, must author a maximum above 1024, which is
        // vanilla's cap on the max-health attribute. So Body growth cannot be carried by that
        // attribute.
        MartialData cultivation = new MartialData();
        cultivation.bodyLevel = 100;
        cultivation.realm = 6;
        cultivation.minorStage = 0;
        helper.assertTrue(BodyHealthService.authoredMaximum(cultivation) > 1024.0d,
                "Realm growth must be uncoupled from Minecraft's 1,024 MAX_HEALTH ceiling");
        helper.succeed();
    }

    /**
     * Exercises the event hooks directly rather than through hurtServer. It builds a
     * LivingIncomingDamageEvent by hand, calls the routing hook, then the regeneration and
     * natural-recovery ticks, then the nonlethal spend and the lethal path, and finally runs the
     * real damage-pipeline check.
     */
    private static void verifyDamageBridge(GameTestHelper helper) {
        ServerPlayer player = makeNoNetworkPlayer(helper, "body-bridge");
        BodyHealthData body = BodyHealthService.get(player);
        body.initialize(5000.0d, 1.0d);
        // Life is filled after Body is set up, so later checks can compare health against
        // getMaxHealth to show that Body damage never touched it.
        player.setHealth(player.getMaxHealth());

        DamageSource source = helper.getLevel().damageSources().generic();
        DamageContainer container = new DamageContainer(source, 10.0f);
        ServerEvents.routeCombatDamageToBody(new LivingIncomingDamageEvent(player, container));
        // Absorption is recorded on the container after the routing call, in the same order as the
        // real damage flow. The expected 4992 is 5000 minus the 8 points left from 10 after 2 of
        // absorption, so Body must be debited with post-absorption damage, and the container's new
        // damage must end at zero.
        container.setReduction(DamageContainer.Reduction.ABSORPTION, 2.0f);

        helper.assertTrue(Math.abs(body.current() - 4992.0d) < 0.001d,
                "Combat bridge must preserve ordinary absorption first, then debit Body");
        helper.assertTrue(container.getNewDamage() == 0.0f,
                "A nonlethal Body hit must not leak into vanilla Life");
        helper.assertTrue(player.getHealth() == player.getMaxHealth(),
                "Combat damage must leave the separate Life pool unchanged");

        // With amplifier 0, vanilla Regeneration pulses when the remaining duration is a multiple
        // of 50. Duration 50 qualifies and adds 1 Body (4992 to 4993), while duration 49 on the
        // next call must add nothing.
        ServerEvents.tickBodyRegeneration(player, new MobEffectInstance(MobEffects.REGENERATION, 50, 0));
        helper.assertTrue(Math.abs(body.current() - 4993.0d) < 0.001d,
                "Vanilla Regeneration cadence must repair Body while Life is full");
        ServerEvents.tickBodyRegeneration(player, new MobEffectInstance(MobEffects.REGENERATION, 49, 0));
        helper.assertTrue(Math.abs(body.current() - 4993.0d) < 0.001d,
                "Body Regeneration must not pulse outside vanilla's cadence");

        // Nine calls must leave Body unchanged and the tenth must raise it, so recovery counts
        // consecutive eligible calls per player instead of checking a global tick modulo. That
        // per-player counter is why clearNaturalBodyRecovery runs before the test ends.
        double beforeNaturalRecovery = body.current();
        for (int i = 0; i < 9; i++) {
            ServerEvents.tickNaturalBodyRecovery(player);
        }
        helper.assertTrue(Math.abs(body.current() - beforeNaturalRecovery) < 0.001d,
                "Natural Body recovery must wait for continuous eligibility, not global tick alignment");
        ServerEvents.tickNaturalBodyRecovery(player);
        helper.assertTrue(body.current() > beforeNaturalRecovery,
                "Saturated natural Body recovery must pulse after ten continuously eligible ticks");

        // At 0.5 Body, below one whole point, spending 6 percent must be refused entirely: spent
        // is 0 and current stays 0.5.
        body.setCurrent(0.5d);
        double spent = BodyHealthService.spendFractionNonlethal(player, 0.06d);
        helper.assertTrue(Math.abs(body.current() - 0.5d) < 0.001d && spent == 0.0d,
                "A nonlethal Body sacrifice must never heal a caster below one Body");

        // Resets Body to 5 and clears absorption so that a 5-point hit exactly empties it. The
        // test then expects both Body and Life at 0, meaning the routing hook passes the killing
        // blow to vanilla health instead of swallowing it.
        body.initialize(5.0d, 1.0d);
        player.setAbsorptionAmount(0.0f);
        player.setHealth(player.getMaxHealth());
        DamageContainer lethal = new DamageContainer(source, 5.0f);
        ServerEvents.routeCombatDamageToBody(new LivingIncomingDamageEvent(player, lethal));
        lethal.setReduction(DamageContainer.Reduction.ABSORPTION, 0.0f);

        helper.assertTrue(body.current() == 0.0d && player.getHealth() == 0.0f,
                "Body depletion must signal vanilla's normal death/totem pipeline after Pre");
        // Clears this stub player's transient Body state and recovery counter before the pipeline
        // check creates its own players.
        BodyHealthService.clearTransient(player);
        ServerEvents.clearNaturalBodyRecovery(player);
        verifyFullDeathProtectionPipeline(helper);
        helper.succeed();
    }

    /**
     * Drives lethal damage through the real {@link ServerPlayer#hurtServer} path:
     * without protection the player must die with Body at zero, and with a totem
     * in the off hand the player must survive, the totem must be consumed and
     * Body must be restored to five percent.
     */
    private static void verifyFullDeathProtectionPipeline(GameTestHelper helper) {
        DamageSource source = helper.getLevel().damageSources().generic();

        // Each scenario uses its own fixture in try-with-resources, so the stub connection is
        // detached and its channel released even when an assertion throws.
        try (DamagePipelineFixture fixture = makeDamagePipelinePlayer(helper, "body-lethal-pipeline")) {
            ServerPlayer unprotected = fixture.player();
            BodyHealthData lethalBody = BodyHealthService.get(unprotected);
            lethalBody.initialize(100.0d, 1.0d);
            unprotected.setHealth(unprotected.getMaxHealth());
            // 1000 damage against 100 Body is far past lethal. The failure message prints the hurt
            // result, Body, Life and alive state, so a broken stage shows which value went wrong.
            boolean lethalHit = unprotected.hurtServer(helper.getLevel(), source, 1000.0f);
            helper.assertTrue(lethalHit && lethalBody.current() == 0.0d && !unprotected.isAlive(),
                    "real Body-breaking damage must complete the vanilla death pipeline [hurt="
                            + lethalHit + ", body=" + lethalBody.current()
                            + ", life=" + unprotected.getHealth() + ", alive=" + unprotected.isAlive() + "]");
        }

        try (DamagePipelineFixture fixture = makeDamagePipelinePlayer(helper, "body-totem-pipeline")) {
            ServerPlayer protectedPlayer = fixture.player();
            BodyHealthData protectedBody = BodyHealthService.get(protectedPlayer);
            protectedBody.initialize(100.0d, 1.0d);
            protectedPlayer.setHealth(protectedPlayer.getMaxHealth());
            // The totem sits in the off hand. The checks expect that stack to be empty afterwards
            // and Body to be at 5, which is five percent of the 100 maximum.
            protectedPlayer.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(Items.TOTEM_OF_UNDYING));
            boolean protectedHit = protectedPlayer.hurtServer(helper.getLevel(), source, 1000.0f);
            helper.assertTrue(protectedHit && protectedPlayer.isAlive()
                            && protectedPlayer.getHealth() > 0.0f
                            && Math.abs(protectedBody.current() - 5.0d) < 0.001d
                            && protectedPlayer.getOffhandItem().isEmpty(),
                    "Totem must survive a real Body break, consume itself, and restore five-percent Body");
        }
    }

    /**
     * Checks the routing classification: drowning, starvation and in-wall suffocation stay on
     * vanilla Life. Every other listed damage type, including void, border and kill damage, must
     * route to Body.
     */
    private static void verifySourceMatrix(GameTestHelper helper) {
        DamageSources sources = helper.getLevel().damageSources();
        helper.assertTrue(!BodyHealthService.routesToBody(sources.drown()),
                "Drowning must damage Life");
        helper.assertTrue(!BodyHealthService.routesToBody(sources.starve()),
                "Starvation must damage Life");
        helper.assertTrue(!BodyHealthService.routesToBody(sources.source(DamageTypes.IN_WALL)),
                "Suffocation must damage Life");

        for (var damageType : List.of(
                DamageTypes.IN_FIRE, DamageTypes.CAMPFIRE, DamageTypes.LIGHTNING_BOLT,
                DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR,
                DamageTypes.SULFUR_CUBE_HOT, DamageTypes.CRAMMING, DamageTypes.CACTUS,
                DamageTypes.FALL, DamageTypes.ENDER_PEARL, DamageTypes.FLY_INTO_WALL,
                DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC, DamageTypes.MAGIC,
                DamageTypes.WITHER, DamageTypes.DRAGON_BREATH, DamageTypes.DRY_OUT,
                DamageTypes.SWEET_BERRY_BUSH, DamageTypes.FREEZE, DamageTypes.STALAGMITE,
                DamageTypes.FALLING_BLOCK, DamageTypes.FALLING_ANVIL,
                DamageTypes.FALLING_STALACTITE, DamageTypes.STING, DamageTypes.MOB_ATTACK,
                DamageTypes.MOB_ATTACK_NO_AGGRO, DamageTypes.PLAYER_ATTACK,
                DamageTypes.SPEAR, DamageTypes.ARROW, DamageTypes.TRIDENT,
                DamageTypes.MOB_PROJECTILE, DamageTypes.SPIT, DamageTypes.WIND_CHARGE,
                DamageTypes.FIREWORKS, DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL,
                DamageTypes.WITHER_SKULL, DamageTypes.THROWN, DamageTypes.INDIRECT_MAGIC,
                DamageTypes.THORNS, DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION,
                DamageTypes.SONIC_BOOM, DamageTypes.BAD_RESPAWN_POINT,
                DamageTypes.OUTSIDE_BORDER, DamageTypes.GENERIC_KILL,
                DamageTypes.MACE_SMASH)) {
            // The assertion message includes the damage type key, so a failure names the exact
            // type that was misrouted.
            helper.assertTrue(BodyHealthService.routesToBody(sources.source(damageType)),
                    damageType + " must damage cultivation Body, not vanilla Life");
        }

        // The same player is reused for the three container checks. Body therefore carries 93 from
        // the void hit into the drowning and suffocation checks, and those checks must leave it at
        // 93.
        ServerPlayer player = makeNoNetworkPlayer(helper, "body-void-bridge");
        BodyHealthData body = BodyHealthService.get(player);
        body.initialize(100.0d, 1.0d);
        player.setHealth(player.getMaxHealth());
        DamageContainer voidDamage = new DamageContainer(sources.fellOutOfWorld(), 7.0f);
        ServerEvents.routeCombatDamageToBody(new LivingIncomingDamageEvent(player, voidDamage));
        voidDamage.setReduction(DamageContainer.Reduction.ABSORPTION, 0.0f);
        helper.assertTrue(Math.abs(body.current() - 93.0d) < 0.001d
                        && voidDamage.getNewDamage() == 0.0f
                        && player.getHealth() == player.getMaxHealth(),
                "Void damage must debit Body and leave Life untouched while Body remains");

        // For Life-only sources the hook must leave the container's new damage at the full 7, so
        // vanilla can still apply it to health.
        DamageContainer drowning = new DamageContainer(sources.drown(), 7.0f);
        ServerEvents.routeCombatDamageToBody(new LivingIncomingDamageEvent(player, drowning));
        drowning.setReduction(DamageContainer.Reduction.ABSORPTION, 0.0f);
        helper.assertTrue(Math.abs(body.current() - 93.0d) < 0.001d
                        && drowning.getNewDamage() == 7.0f,
                "Drowning must bypass Body and remain available to damage Life");

        DamageContainer suffocation = new DamageContainer(sources.source(DamageTypes.IN_WALL), 7.0f);
        ServerEvents.routeCombatDamageToBody(new LivingIncomingDamageEvent(player, suffocation));
        suffocation.setReduction(DamageContainer.Reduction.ABSORPTION, 0.0f);
        helper.assertTrue(Math.abs(body.current() - 93.0d) < 0.001d
                        && suffocation.getNewDamage() == 7.0f,
                "Suffocation must bypass Body and remain available to damage Life");
        BodyHealthService.clearTransient(player);
        helper.succeed();
    }

    /**
     * Pins the cultivation power curve, realm multipliers, unarmed strike damage, held-item gating
     * and quest tier mapping to exact values. One MartialData is reused, with its realm and minor
     * stage changed between checks.
     */
    private static void verifyNascentSoulPower(GameTestHelper helper) {
        MartialData fresh = new MartialData();
        // Power floors for realms 0 to 4 at the early and peak minor stages. Realm 0 is 10 at
        // both, and each later early floor exceeds the previous peak, for example 1,000 at realm 2
        // against 195 at realm 1's peak.
        int[] earlyRealmFloors = {10, 100, 1_000, 10_000, 100_000};
        int[] peakRealmFloors = {10, 195, 1_953, 19_531, 195_313};
        for (int realm = 0; realm <= 4; realm++) {
            fresh.realm = realm;
            fresh.minorStage = MartialData.CultivationStage.EARLY.id();
            helper.assertTrue(fresh.powerLevel() == earlyRealmFloors[realm],
                    "Early realm " + realm + " power baseline regressed");
            fresh.minorStage = MartialData.CultivationStage.PEAK.id();
            helper.assertTrue(fresh.powerLevel() == peakRealmFloors[realm],
                    "Peak realm " + realm + " power baseline regressed");
            if (realm > 0) {
                helper.assertTrue(earlyRealmFloors[realm] > peakRealmFloors[realm - 1],
                        "A new major realm must exceed the previous peak stage");
                fresh.minorStage = MartialData.CultivationStage.EARLY.id();
                double earlyOffense = fresh.cultivationOffenseMultiplier();
                double earlyHealth = fresh.cultivationHealthMultiplier();
                fresh.minorStage = MartialData.CultivationStage.PEAK.id();
                // Within one realm, peak offense must be at least 1.44 times early offense, and
                // peak health at least 1.32 times early health.
                helper.assertTrue(fresh.cultivationOffenseMultiplier() >= earlyOffense * 1.44d
                                && fresh.cultivationHealthMultiplier() >= earlyHealth * 1.32d,
                        "three minor breakthroughs must produce visible offense and Body growth");
                // minorStage is still PEAK here, so dropping the realm by one reads the previous
                // realm's peak multipliers. The current realm's early stage must then exceed them
                // by factors of 1.75 for offense and 1.5 for health.
                if (realm > 1) {
                    fresh.realm = realm - 1;
                    double previousPeakOffense = fresh.cultivationOffenseMultiplier();
                    double previousPeakHealth = fresh.cultivationHealthMultiplier();
                    fresh.realm = realm;
                    fresh.minorStage = MartialData.CultivationStage.EARLY.id();
                    helper.assertTrue(fresh.cultivationOffenseMultiplier() >= previousPeakOffense * 1.75d
                                    && fresh.cultivationHealthMultiplier() >= previousPeakHealth * 1.5d,
                            "major breakthrough is not a drastic qualitative leap");
                }
            }
        }
        // A fresh MartialData has bodyLevel, chiLevel and enduranceLevel of 1, and early realm 4
        // power equals its 100,000 floor, so power at these defaults comes from the realm alone.
        fresh.realm = 4;
        fresh.minorStage = MartialData.CultivationStage.EARLY.id();
        helper.assertTrue(fresh.bodyLevel == 1 && fresh.chiLevel == 1
                        && fresh.enduranceLevel == 1
                        && fresh.powerLevel() == 100_000,
                "cultivation power must come from realm without mutating martial stats");
        // Raising the three martial stats to 100 leaves cultivation power at 100,000 but adds 103
        // to displayed power, a contribution kept separate from realm force.
        fresh.bodyLevel = 100;
        fresh.chiLevel = 100;
        fresh.enduranceLevel = 100;
        helper.assertTrue(fresh.cultivationPowerLevel() == 100_000
                        && fresh.powerLevel() == 100_103,
                "martial stats changed realm force or lost their subordinate display contribution");
        // Comprehension 100 multiplies cultivation power to 124,750, about 1.2475 times, while the
        // martial addition stays at 103. It is set back to 1 afterwards so the later unarmed
        // checks start unrefined.
        fresh.comprehensionLevel = 100;
        helper.assertTrue(fresh.cultivationPowerLevel() == 124_750
                        && fresh.powerLevel() == 124_853,
                "bounded Comprehension refinement or subordinate martial display drifted");
        fresh.comprehensionLevel = 1;

        // Expected early-stage unarmed damage for realms 1 to 4, indexed by realm minus one. The
        // stats are reset to 1 on each pass because earlier checks left them at 100.
        double[] earlyUnarmed = {8.0d, 48.0d, 360.0d, 2_400.0d};
        for (int realm = 1; realm <= 4; realm++) {
            fresh.realm = realm;
            fresh.minorStage = MartialData.CultivationStage.EARLY.id();
            fresh.bodyLevel = 1;
            fresh.chiLevel = 1;
            fresh.enduranceLevel = 1;
            helper.assertTrue(Math.abs(fresh.cultivationUnarmedDamage() - earlyUnarmed[realm - 1]) < 0.001d,
                    "ordinary cultivation punch did not follow major-realm force at realm " + realm);
            // Unarmed damage must be 19.9 to 20.1 percent of the realm's strike damage. For
            // example, 8 at realm 1 implies a strike near 40.
            double weakestRealmStrike = fresh.cultivationStrikeDamage();
            helper.assertTrue(fresh.cultivationUnarmedDamage() >= weakestRealmStrike * 0.199d
                            && fresh.cultivationUnarmedDamage() <= weakestRealmStrike * 0.201d,
                    "free cultivation fist must remain a 20% filler beneath realm arts");
            if (realm == 1) {
                helper.assertTrue(fresh.cultivationUnarmedDamage() < 20.0d,
                        "Qi Condensation fists must not replace learned damaging arts");
            } else {
                // For realms 2 and up, the previous realm's peak punch is read, then the realm and
                // stage are restored. The current early punch must be at least 3.5 times that
                // peak.
                fresh.realm = realm - 1;
                fresh.minorStage = MartialData.CultivationStage.PEAK.id();
                double previousPeak = fresh.cultivationUnarmedDamage();
                fresh.realm = realm;
                fresh.minorStage = MartialData.CultivationStage.EARLY.id();
                helper.assertTrue(fresh.cultivationUnarmedDamage() >= previousPeak * 3.5d,
                        "major breakthrough did not create a qualitative unarmed-force leap");
                if (realm == 2) {
                    helper.assertTrue(fresh.cultivationUnarmedDamage() >= 40.0d,
                            "Foundation Establishment must decisively defeat an ordinary 20-health mob");
                }
            }
        }
        // The loop ends at realm 4, early stage, with stats at 1, so this captures the baseline
        // Nascent Soul punch: 2,400 per the table above.
        fresh.realm = 4;
        double nascentUnarmed = fresh.cultivationUnarmedDamage();
        // Charge scaling is quadratic: charge 0.5 gives 0.5 squared, which is 0.25 of full damage,
        // and charge 1 gives full damage. Charge 0 and NaN must both give zero.
        helper.assertTrue(Math.abs(fresh.cultivationUnarmedDamage(0.0f)) < 0.001d
                        && Math.abs(fresh.cultivationUnarmedDamage(0.5f) - (nascentUnarmed * 0.25d)) < 0.001d
                        && Math.abs(fresh.cultivationUnarmedDamage(1.0f) - nascentUnarmed) < 0.001d
                        && Math.abs(fresh.cultivationUnarmedDamage(Float.NaN)) < 0.001d,
                "realm fists must use a fail-closed pure quadratic attack-charge penalty");
        // Empty hands, blocks, food and the mod's coin must allow the cultivation fist, while
        // swords, tools, bows and the mod's own weapons must not.
        helper.assertTrue(ServerEvents.isCultivationFistHeldItem(ItemStack.EMPTY)
                        && ServerEvents.isCultivationFistHeldItem(new ItemStack(Items.STONE))
                        && ServerEvents.isCultivationFistHeldItem(new ItemStack(Items.COOKED_BEEF))
                        && ServerEvents.isCultivationFistHeldItem(new ItemStack(ModItems.COPPER_COIN.get())),
                "ordinary held blocks/items incorrectly disabled cultivation fist force");
        helper.assertTrue(!ServerEvents.isCultivationFistHeldItem(new ItemStack(Items.IRON_SWORD))
                        && !ServerEvents.isCultivationFistHeldItem(new ItemStack(Items.IRON_PICKAXE))
                        && !ServerEvents.isCultivationFistHeldItem(new ItemStack(Items.BOW))
                        && !ServerEvents.isCultivationFistHeldItem(new ItemStack(ModItems.SPIRITSTEEL_AXE.get()))
                        && !ServerEvents.isCultivationFistHeldItem(new ItemStack(ModItems.SWORD.get())),
                "a vanilla/modded weapon or tool entered the cultivation fist path");
        // Martial stats at 100 must not change the unarmed strike, while Comprehension 100 must
        // raise it by less than 25 percent.
        fresh.bodyLevel = 100;
        fresh.chiLevel = 100;
        fresh.enduranceLevel = 100;
        helper.assertTrue(Math.abs(fresh.cultivationUnarmedDamage() - nascentUnarmed) < 0.001d,
                "martial stats leaked into the Nascent Soul unarmed realm strike");
        fresh.comprehensionLevel = 100;
        helper.assertTrue(fresh.cultivationUnarmedDamage() > nascentUnarmed
                        && fresh.cultivationUnarmedDamage() < nascentUnarmed * 1.25d,
                "unarmed realm strike did not use only bounded Comprehension refinement");
        fresh.comprehensionLevel = 1;
        // QuestDef.tierOf maps 100 power (early realm 1) to tier 2, and maps both 195 (peak realm
        // 1) and 1,000 (early realm 2) to tier 3.
        helper.assertTrue(QuestDef.tierOf(earlyRealmFloors[1]) == 2
                        && QuestDef.tierOf(peakRealmFloors[1]) == 3
                        && QuestDef.tierOf(earlyRealmFloors[2]) == 3,
                "realm power must intentionally advance authoritative quest offer bands");

        // A second MartialData with stats at 50, a style and one technique. At early realm 4 the
        // martial context adds 69 on top of the 100,000 realm power, and at peak it adds the same
        // 69 over 195,313.
        MartialData data = new MartialData();
        data.bodyLevel = 50;
        data.chiLevel = 50;
        data.enduranceLevel = 50;
        data.style = FightingStyle.DRAGON;
        data.techniques.add(Technique.CHI_FIREBALL);
        data.realm = 4;
        data.minorStage = MartialData.CultivationStage.EARLY.id();
        helper.assertTrue(data.cultivationPowerLevel() == 100_000
                        && data.powerLevel() == 100_069,
                "Early Nascent Soul power lost realm authority or bounded martial context");
        // This Body storage is a separate object that is never fed back into data, so the check
        // shows that powerLevel does not read Body damage. Injuring 90 percent of the authored
        // maximum leaves power at 100,069.
        BodyHealthData detachedBody = new BodyHealthData();
        detachedBody.initialize(BodyHealthService.authoredMaximum(data), 1.0d);
        detachedBody.damage(detachedBody.maximum() * 0.9d);
        helper.assertTrue(data.powerLevel() == 100_069,
                "Body injury or high-range storage must not reduce displayed power");

        data.minorStage = MartialData.CultivationStage.PEAK.id();
        helper.assertTrue(data.cultivationPowerLevel() == 195_313
                        && data.powerLevel() == 195_382,
                "Peak Nascent Soul power lost realm authority or bounded martial context");

        // Stats at Integer.MAX_VALUE must not overflow the martial addition, which rises only to
        // 121 (195,434 minus 195,313).
        data.bodyLevel = Integer.MAX_VALUE;
        data.chiLevel = Integer.MAX_VALUE;
        data.enduranceLevel = Integer.MAX_VALUE;
        helper.assertTrue(data.cultivationPowerLevel() == 195_313
                        && data.powerLevel() == 195_434,
                "martial-stat overflow escaped its normalized subordinate cap");
        // Comprehension at Integer.MAX_VALUE yields 243,652, about 1.2475 times 195,313. That is
        // the same ratio Comprehension 100 gave earlier, so the refinement no longer grows past
        // that point.
        data.comprehensionLevel = Integer.MAX_VALUE;
        helper.assertTrue(data.cultivationPowerLevel() == 243_652
                        && data.powerLevel() == 243_773,
                "cultivation Comprehension refinement must remain safely bounded");
        helper.succeed();
    }

    /**
     * Checks the forged-armor set reduction and the per-material armor, toughness and knockback
     * values against fixed figures and vanilla attribute ceilings.
     */
    private static void verifyForgedArmorDefense(GameTestHelper helper) {
        List<ItemStack> spiritsteel = List.of(
                new ItemStack(ModItems.SPIRITSTEEL_HELMET.get()),
                new ItemStack(ModItems.SPIRITSTEEL_CHESTPLATE.get()),
                new ItemStack(ModItems.SPIRITSTEEL_LEGGINGS.get()),
                new ItemStack(ModItems.SPIRITSTEEL_BOOTS.get()));
        List<ItemStack> astral = List.of(
                new ItemStack(ModItems.ASTRAL_HELMET.get()),
                new ItemStack(ModItems.ASTRAL_CHESTPLATE.get()),
                new ItemStack(ModItems.ASTRAL_LEGGINGS.get()),
                new ItemStack(ModItems.ASTRAL_BOOTS.get()));
        List<ItemStack> empyrean = List.of(
                new ItemStack(ModItems.EMPYREAN_HELMET.get()),
                new ItemStack(ModItems.EMPYREAN_CHESTPLATE.get()),
                new ItemStack(ModItems.EMPYREAN_LEGGINGS.get()),
                new ItemStack(ModItems.EMPYREAN_BOOTS.get()));

        // Full sets give 0.12, 0.20 and 0.30. Swapping the Empyrean chestplate for the Colossus
        // plate gives 0.325, and adding the Colossus plate as a fifth item to a full Empyrean set
        // must stop at 0.35.
        assertNear(helper, ForgedArmorDefense.reductionFor(spiritsteel), 0.12d, "Spiritsteel full-set ward");
        assertNear(helper, ForgedArmorDefense.reductionFor(astral), 0.20d, "Astral full-set ward");
        assertNear(helper, ForgedArmorDefense.reductionFor(empyrean), 0.30d, "Empyrean full-set ward");
        assertNear(helper, ForgedArmorDefense.reductionFor(List.of(
                new ItemStack(ModItems.EMPYREAN_HELMET.get()), new ItemStack(ModItems.COLOSSUS_PLATE.get()),
                new ItemStack(ModItems.EMPYREAN_LEGGINGS.get()), new ItemStack(ModItems.EMPYREAN_BOOTS.get()))),
                0.325d, "Colossus chest ward");
        assertNear(helper, ForgedArmorDefense.reductionFor(List.of(
                new ItemStack(ModItems.EMPYREAN_HELMET.get()), new ItemStack(ModItems.EMPYREAN_CHESTPLATE.get()),
                new ItemStack(ModItems.EMPYREAN_LEGGINGS.get()), new ItemStack(ModItems.EMPYREAN_BOOTS.get()),
                new ItemStack(ModItems.COLOSSUS_PLATE.get()))), 0.35d, "Forged ward hard cap");

        // The Astral and Empyrean knockback values are passed as floats. 0.125f and 0.25f are
        // exact in binary, so widening them does not disturb the 1e-5 comparison.
        assertArmorProfile(helper, ModArmorMaterials.SPIRITSTEEL_ARMOR, 20, 2.5f, 0.05d, "Spiritsteel");
        assertArmorProfile(helper, ModArmorMaterials.ASTRAL_ARMOR, 25, 4.0f, 0.125f, "Astral");
        assertArmorProfile(helper, ModArmorMaterials.EMPYREAN_ARMOR, 30, 5.0f, 0.25f, "Empyrean");

        assertOutfitProfile(helper, ModArmorMaterials.TIGER_GI, 6, 0.0f, "Light mentor outfit");
        assertOutfitProfile(helper, ModArmorMaterials.MASTER_ROBE, 12, 1.0f, "Master's Robe");
        assertOutfitProfile(helper, ModArmorMaterials.PHOENIX_ROBE, 13, 1.0f, "Heavy mentor outfit");
        // 13 is the Phoenix robe's two-piece armor, which must stay below the Spiritsteel
        // chestplate plus leggings.
        helper.assertTrue(13 < ModArmorMaterials.SPIRITSTEEL_ARMOR.defense().getOrDefault(ArmorType.CHESTPLATE, 0)
                        + ModArmorMaterials.SPIRITSTEEL_ARMOR.defense().getOrDefault(ArmorType.LEGGINGS, 0),
                "Heavy mentor attire must remain below Spiritsteel chest + legs");

        // Mentor outfits carry armor but must contribute no forged-armor reduction.
        assertNear(helper, ForgedArmorDefense.reductionFor(List.of(
                new ItemStack(ModItems.TIGER_GI_TOP.get()), new ItemStack(ModItems.TIGER_GI_PANTS.get()))), 0.0d,
                "Light mentor outfit alloy ward");
        assertNear(helper, ForgedArmorDefense.reductionFor(List.of(
                new ItemStack(ModItems.MASTER_ROBE_TOP.get()), new ItemStack(ModItems.MASTER_ROBE_PANTS.get()))), 0.0d,
                "Master's Robe alloy ward");
        assertNear(helper, ForgedArmorDefense.reductionFor(List.of(
                new ItemStack(ModItems.PHOENIX_ROBE_TOP.get()), new ItemStack(ModItems.PHOENIX_ROBE_SKIRT.get()))), 0.0d,
                "Heavy mentor outfit alloy ward");
        helper.succeed();
    }

    /**
     * Outfits are two-piece, so only chestplate and leggings defense are summed, and a missing
     * slot counts as 0.
     */
    private static void assertOutfitProfile(GameTestHelper helper, ArmorMaterial material,
            int expectedArmor, double toughnessPerPiece, String label) {
        int armor = material.defense().getOrDefault(ArmorType.CHESTPLATE, 0)
                + material.defense().getOrDefault(ArmorType.LEGGINGS, 0);
        helper.assertValueEqual(armor, expectedArmor, label + " two-piece armor");
        assertNear(helper, material.toughness(), toughnessPerPiece, label + " per-piece toughness");
        assertNear(helper, material.knockbackResistance(), 0.0d, label + " per-piece knockback resistance");
    }

    /**
     * Sums all four slots for the full-set figure and checks that it is at most 30. Toughness and
     * knockback are per piece, so they are multiplied by 4 before comparing with the 20 and 1.0
     * ceilings; Empyrean's 0.25 knockback reaches exactly 1.0.
     */
    private static void assertArmorProfile(GameTestHelper helper, ArmorMaterial material,
            int expectedArmor, double toughnessPerPiece, double knockbackPerPiece, String label) {
        int armor = material.defense().getOrDefault(ArmorType.HELMET, 0)
                + material.defense().getOrDefault(ArmorType.CHESTPLATE, 0)
                + material.defense().getOrDefault(ArmorType.LEGGINGS, 0)
                + material.defense().getOrDefault(ArmorType.BOOTS, 0);
        helper.assertValueEqual(armor, expectedArmor, label + " full-set armor");
        helper.assertTrue(armor <= 30, label + " armor must remain inside the vanilla attribute ceiling");
        assertNear(helper, material.toughness(), toughnessPerPiece, label + " per-piece toughness");
        assertNear(helper, material.knockbackResistance(), knockbackPerPiece, label + " per-piece knockback resistance");
        helper.assertTrue(material.toughness() * 4.0f <= 20.0f,
                label + " toughness must remain inside the vanilla attribute ceiling");
        helper.assertTrue(material.knockbackResistance() * 4.0f <= 1.0f,
                label + " knockback resistance must remain inside the vanilla ceiling");
    }

    /**
     * Compares with an absolute tolerance of 1e-5, so float values from materials can match double
     * expectations without exact equality. The failure message shows both values.
     */
    private static void assertNear(GameTestHelper helper, double actual, double expected, String label) {
        helper.assertTrue(Math.abs(actual - expected) < 1.0e-5d,
                label + " expected " + expected + " but was " + actual);
    }

    /**
     * Creates a ServerPlayer in the test level with no packet listener attached. It uses a random
     * UUID, so repeated calls get distinct identities.
     */
    private static ServerPlayer makeNoNetworkPlayer(GameTestHelper helper, String name) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ClientInformation clientInformation = ClientInformation.createDefault();
        ServerPlayer player = new ServerPlayer(
                helper.getLevel().getServer(),
                helper.getLevel(),
                profile,
                clientInformation) {
            // Forces survival mode so damage and death apply to this player.
            @Override
            public GameType gameMode() {
                return GameType.SURVIVAL;
            }

            public boolean isClientAuthoritative() {
                return false;
            }

            // Messages are dropped here because this player may have no connection to send them
            // through.
            @Override
            public void sendSystemMessage(Component message) {}

            @Override
            public void sendOverlayMessage(Component message) {}
        };
        // Advancement triggers are cleared so this throwaway player leaves no listeners behind.
        // Abilities are then set to survival to match the overridden game mode.
        player.getAdvancements().clearTriggers();
        GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
        return player;
    }

    /**
     * Builds a test player with a real {@link ServerGamePacketListenerImpl} backed by a
     * {@link Connection} that reports itself as disconnected and uses an embedded channel.
     */
    private static DamagePipelineFixture makeDamagePipelinePlayer(GameTestHelper helper, String name) {
        ServerPlayer player = makeNoNetworkPlayer(helper, name);
        NoNetworkConnection connection = new NoNetworkConnection();
        // Constructing the listener with this player installs it as the player's connection, which
        // the hurtServer death path then has available. The cookie gives zero latency and no
        // transfer flag.
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(
                helper.getLevel().getServer(),
                connection,
                player,
                new CommonListenerCookie(player.getGameProfile(), 0, player.clientInformation(), false,
                        ConnectionType.OTHER));
        // Treat the test client as loaded so the listener behaves as for a present player.
        listener.markClientLoaded();
        return new DamagePipelineFixture(player, connection);
    }

    /**
     * Pairs the player with its stub connection so close can undo the setup in order. It drops
     * Body service state and the recovery counter, clears advancement triggers, leaves the text
     * filter, detaches the connection from the player and releases the embedded channel.
     */
    private record DamagePipelineFixture(ServerPlayer player, NoNetworkConnection connection)
            implements AutoCloseable {
        @Override
        public void close() {
            BodyHealthService.clearTransient(player);
            ServerEvents.clearNaturalBodyRecovery(player);
            player.getAdvancements().clearTriggers();
            player.getTextFilter().leave();
            player.connection = null;
            connection.finishAndReleaseAll();
        }
    }

    /**
     * Connection stub with no socket. Its channel method hands out an in-memory Netty
     * EmbeddedChannel, so code that touches the channel gets a working Netty object.
     */
    private static final class NoNetworkConnection extends Connection {
        private final EmbeddedChannel testChannel = new EmbeddedChannel();

        private NoNetworkConnection() {
            super(PacketFlow.SERVERBOUND);
        }

        public Channel channel() {
            return testChannel;
        }

        public boolean isConnected() {
            return false;
        }

        /**
         * Closes the embedded channel and releases any messages still buffered in it. It is called
         * from the fixture's close.
         */
        private void finishAndReleaseAll() {
            testChannel.finishAndReleaseAll();
        }
    }

    /**
     * Builds identifiers in the martialarts namespace, the same namespace the test-function
     * registry uses.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
