/*
 * Spawns one entity of each bandit rank, plus a guard and an unrelated hostile mob, to check that
 * bandits never harm or target each other while others stay valid targets. The entities are
 * created in the test level but never added to it. The test pre-loads target and retaliation state
 * and then calls the damage methods directly. In order, it checks that bandits are mutual allies
 * in both directions, that direct melee is blocked, and that damage through a bandit's projectile
 * is blocked. It then checks `Technique.allowedTarget` and confirms that the guard and the rival
 * still fall outside the faction.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.BanditFaction;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.TechniqueShadowBoltEntity;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BanditFactionGameTests {
    /**
     * Attached to the mod bus in `register`, after which `BANDIT_FACTION_SAFETY` resolves.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION, "martialarts");
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> BANDIT_FACTION_SAFETY =
            TEST_FUNCTIONS.register("bandit_faction_safety", () -> BanditFactionGameTests::verifySafety);

    private BanditFactionGameTests() {
    }

    /**
     * Must be called with the mod event bus before game tests are gathered.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(BanditFactionGameTests::registerTests);
    }

    /**
     * Uses the same empty environment and `dojo_tiger` structure settings as the other contract
     * tests.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(
                id("bandit_faction_environment"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("bandit_faction_safety"),
                new FunctionGameTestInstance(BANDIT_FACTION_SAFETY.getKey(),
                        new TestData(environment, id("dojo_tiger"), 40, 0, true,
                                Rotation.NONE, false, 1, 1, false, 0)));
    }

    /**
     * `create` returns entities bound to the level but not spawned into it, so no AI ticks between
     * the calls below.
     */
    private static void verifySafety(GameTestHelper helper) {
        EvilMartialArtistEntity rogue = ModEntities.ROGUE_DISCIPLE.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        EvilMartialArtistEntity leader = ModEntities.BANDIT_LEADER.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        EvilMartialArtistEntity grandmaster = ModEntities.BANDIT_GRANDMASTER.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        BanditWarlordEntity warlord = ModEntities.BANDIT_WARLORD.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        GuardEntity guard = ModEntities.GUARD.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob rival = ModEntities.DEMON_APE.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // Checks for null before any entity is used, since a failed assertion throws and stops the
        // later calls from dereferencing null.
        helper.assertTrue(rogue != null && leader != null && grandmaster != null
                        && warlord != null && guard != null && rival != null,
                "bandit faction test entities failed to instantiate");

        // The nested loops cover all 12 ordered pairs of the four bandits. Each pair is also
        // checked in reverse through `isAlliedTo`, so a one-sided alliance fails.
        List<LivingEntity> bandits = List.of(rogue, leader, grandmaster, warlord);
        for (LivingEntity first : bandits) {
            for (LivingEntity second : bandits) {
                if (first == second) {
                    continue;
                }
                helper.assertTrue(BanditFaction.areAllies(first, second)
                                && first.isAlliedTo(second)
                                && second.isAlliedTo(first),
                        "bandit rank or Warlord lost mutual faction alliance");
            }
        }

        // Same-faction melee must deal no damage and leave no target or
        // retaliation state behind.
        float rogueHealth = rogue.getHealth();
        // Target and last attacker are set first, so the assertions below can prove that a blocked
        // hit clears them rather than merely leaving them unset.
        rogue.setTarget(leader);
        rogue.setLastHurtByMob(leader);
        // A 6-point melee hit from the leader must return false and leave health unchanged. The
        // rogue's own `doHurtTarget` against the leader must also fail.
        boolean meleeHurt = rogue.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().mobAttack(leader), 6.0F);
        helper.assertTrue(!meleeHurt && rogue.getHealth() == rogueHealth
                        && rogue.getTarget() == null
                        && rogue.getLastHurtByMob() == null
                        && !rogue.doHurtTarget(helper.getLevel(), leader),
                "same-faction melee damaged a bandit or retained retaliation state");

        // A projectile launched by a bandit must be treated as coming from its
        // bandit owner.
        TechniqueShadowBoltEntity bolt = TechniqueShadowBoltEntity.launch(
                helper.getLevel(), grandmaster, new Vec3(1.0, 0.0, 0.0), 1.0F);
        // Health is read before the hit so that any change is caught.
        float warlordHealth = warlord.getHealth();
        warlord.setTarget(grandmaster);
        warlord.setLastHurtByMob(grandmaster);
        // `witherSkull(bolt, bolt)` makes the bolt both the direct and the causing entity. The
        // grandmaster is reachable only as the bolt's launcher, so the faction check must look
        // through the projectile to its owner.
        boolean projectileHurt = warlord.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().witherSkull(bolt, bolt), 8.0F);
        helper.assertTrue(!projectileHurt && warlord.getHealth() == warlordHealth
                        && warlord.getTarget() == null
                        && warlord.getLastHurtByMob() == null,
                "bandit-owned projectile damaged the Warlord or triggered retaliation");
        // Two different bandit pairs are checked here.
        helper.assertTrue(!Technique.allowedTarget(warlord, rogue)
                        && !Technique.allowedTarget(grandmaster, leader),
                "martial area/projectile targeting can still select bandit allies");

        // Taken after the blocked melee; since that hit left health unchanged, any drop now comes
        // from the guard's attack.
        float beforeGuardHit = rogue.getHealth();
        // The same 6-point melee source, now credited to the guard, must land. This confirms that
        // faction protection is keyed on the attacker and that guards are not exempt.
        boolean guardHurt = rogue.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().mobAttack(guard), 6.0F);
        helper.assertTrue(guardHurt && rogue.getHealth() < beforeGuardHit
                        && rogue.canAttack(guard)
                        && Technique.allowedTarget(rogue, guard),
                "bandit safety incorrectly protected a guard/NPC defender");
        // The Demon Ape must be neither an ally nor a forbidden target, so the faction check does
        // not catch every hostile mob.
        helper.assertTrue(!BanditFaction.areAllies(rogue, rival)
                        && !rogue.isAlliedTo(rival)
                        && Technique.allowedTarget(rogue, rival),
                "unrelated hostile mobs were incorrectly folded into the bandit faction");
        helper.succeed();
    }

    /**
     * Every id in these tests is built in the martialarts namespace through this helper.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
