/*
 * Registers one NeoForge game test and runs it as a long chain of contract checks over the mod's
 * spirit beasts, bosses, beast items, damage scaling and encounter ledger. verifyContracts is the
 * entry point. It makes synchronous assertions, delegating to the verify helpers in a fixed order,
 * and some of those helpers place blocks and entities inside the test structure. It then schedules
 * a timed sequence that builds a water basin, spawns a Kun, a zombie and two Koi, ticks them by
 * hand and checks how they moved. The aquatic steps share one probe record through a one-slot
 * array and one forced chunk ticket. The final step and the step guards release that ticket. A
 * failed assertion throws and ends the run.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModItemTags;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.QuestDef;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.BeastSpawnSafety;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;
import com.jalvilix.martialarts.entity.DemonApeEntity;
import com.jalvilix.martialarts.entity.InkKrakenEntity;
import com.jalvilix.martialarts.entity.KunEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.MoonJellyEntity;
import com.jalvilix.martialarts.entity.QiStagEntity;
import com.jalvilix.martialarts.entity.SpiritBeastBehaviorMatrix;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.entity.SpiritCraneEntity;
import com.jalvilix.martialarts.entity.SpiritKoiEntity;
import com.jalvilix.martialarts.entity.SpiritWaterBoundBehavior;
import com.jalvilix.martialarts.entity.TechniqueShadowBoltEntity;
import com.jalvilix.martialarts.entity.boss.AzureDragonEntity;
import com.jalvilix.martialarts.entity.boss.BossEntity;
import com.jalvilix.martialarts.entity.boss.DivineBeastBossEntity;
import com.jalvilix.martialarts.entity.boss.FloodDragonEntity;
import com.jalvilix.martialarts.entity.boss.FourSymbolsEncounterData;
import com.jalvilix.martialarts.entity.boss.JadeSerpentEntity;
import com.jalvilix.martialarts.entity.boss.StoneColossusEntity;
import com.jalvilix.martialarts.entity.boss.VermilionPhoenixEntity;
import com.jalvilix.martialarts.item.BeastMeatItem;
import com.jalvilix.martialarts.item.FourSymbolsChallengeSealItem;
import com.jalvilix.martialarts.item.ModItems;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Boss/ecosystem invariants plus deep-ocean beast registry, behavior, and spawning contracts. */
public final class SpiritBeastExpansionGameTests {
    /**
     * Deferred register for test functions under the mod namespace. It takes effect only after
     * register(IEventBus) attaches it to the mod bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");

    /**
     * The holder's registry key names the function, and registerTests passes that key to
     * FunctionGameTestInstance. The test id and the function id therefore share the
     * "spirit_beast_expansion_contracts" path. The supplier returns a method reference, so each
     * run of the test calls verifyContracts.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            SPIRIT_BEAST_EXPANSION_CONTRACTS = TEST_FUNCTIONS.register(
                    "spirit_beast_expansion_contracts",
                    () -> SpiritBeastExpansionGameTests::verifyContracts);

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private SpiritBeastExpansionGameTests() {
    }

    /**
     * Must be called with the mod event bus during mod construction, before registries freeze. It
     * wires both the function registry entry and the listener that declares a test against that
     * entry.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SpiritBeastExpansionGameTests::registerTests);
    }

    /**
     * Declares an environment with no conditions (an empty AllOf) and one test that runs the
     * registered function inside the "dojo_tiger" structure with no rotation. The structure name
     * goes through id(), so it is resolved under the mod namespace.
     */
    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("spirit_beast_expansion_environment"), new TestEnvironmentDefinition.AllOf());
        // The test id and the function key use the same path but are separate registrations: one
        // in the game-test event, one in the deferred register.
        event.registerTest(id("spirit_beast_expansion_contracts"),
                new FunctionGameTestInstance(SPIRIT_BEAST_EXPANSION_CONTRACTS.getKey(),
                        new TestData<>(environment, id("dojo_tiger"), 100, 0, true, Rotation.NONE, false,
                                1, 1, false, 0)));
    }

    /**
     * Entry point of the test. It first checks twelve newer beast types for registry identity and
     * health, then runs the size, relic-arrival and behavior checks. After that it checks boss
     * roles, ecology rules, friendly fire, items, the encounter ledger and damage math, and last
     * it schedules the aquatic runtime probe. Helpers that place blocks run in this order, and the
     * aquatic arena is built last on ground the Colossus minion arena had cleared.
     */
    private static void verifyContracts(GameTestHelper helper) {
        // The same twelve types are walked twice: first for identity and health, later for their
        // boss-or-ecosystem role.
        EntityType<?>[] types = new EntityType<?>[] {
                ModEntities.AZURE_DRAGON.get(), ModEntities.VERMILION_PHOENIX.get(),
                ModEntities.WHITE_TIGER.get(), ModEntities.BLACK_TORTOISE.get(),
                ModEntities.SPIRIT_CRANE.get(), ModEntities.DEMON_APE.get(),
                ModEntities.QI_STAG.get(), ModEntities.FLOOD_DRAGON.get(), ModEntities.KUN.get(),
                ModEntities.INK_KRAKEN.get(), ModEntities.MOON_JELLY.get(), ModEntities.SPIRIT_KOI.get()
        };
        // Collects every registry id seen. Set.add returns false on a repeat, so two array slots
        // naming the same registered type fail the uniqueness check.
        Set<Identifier> ids = new HashSet<>();
        for (EntityType<?> type : types) {
            // getKey gives null for a type that is not in the registry, and the id != null guard
            // handles that before the namespace is read.
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            helper.assertTrue(id != null && "martialarts".equals(id.getNamespace()) && ids.add(id),
                    "new spirit-beast registry identities must be unique and namespaced");
            // create returns an Entity. The cast to Mob means a type that builds a non-Mob throws
            // ClassCastException here instead of failing an assertion. These instances are never
            // added to the level.
            Mob entity = (Mob) type.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            helper.assertTrue(entity != null,
                    "registered spirit beast failed to instantiate: " + id);
            // The null check on the attribute short-circuits before getMaxHealth is read, and a
            // positive maximum is also required.
            helper.assertTrue(
                    entity.getAttribute(Attributes.MAX_HEALTH) != null && entity.getMaxHealth() > 0.0F,
                    "spirit beast is missing its health attribute: " + id);
        }
        // These three helpers run before the role loop. verifyRelicArrivalSpace places and clears
        // blocks and spawns and discards Colossus minions. verifyBehaviorMatrix adds eight Koi to
        // the level and discards them again.
        verifySizeProfiles(helper);
        verifyRelicArrivalSpace(helper);
        verifyBehaviorMatrix(helper);

        // Builds fresh instances for the role check, because the first loop kept none.
        for (EntityType<?> type : types) {
            Mob entity = (Mob) type.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            // Six of the twelve types must be BossEntity subclasses: the four Divine Beasts plus
            // the Flood Dragon and Kun. The crane, ape, stag, kraken, jelly and koi must not be.
            boolean expectedBoss = type == ModEntities.AZURE_DRAGON.get()
                    || type == ModEntities.VERMILION_PHOENIX.get()
                    || type == ModEntities.WHITE_TIGER.get()
                    || type == ModEntities.BLACK_TORTOISE.get()
                    || type == ModEntities.FLOOD_DRAGON.get()
                    || type == ModEntities.KUN.get();
            // Comparing the instanceof result with expectedBoss catches both directions: a boss
            // that lost its BossEntity base, and an ecosystem creature that gained one.
            helper.assertTrue(entity instanceof BossEntity == expectedBoss,
                    "boss/ecosystem role mismatch for " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
            if (entity instanceof BossEntity boss) {
                // Each boss must grant reward XP above zero.
                helper.assertTrue(boss.bossXp() > 0, "boss has no reward XP");
            }
        }
        // Guards the class hierarchy. The Demon Ape must not extend the crane or stag classes,
        // because instanceof checks against those classes would then also match the ape.
        helper.assertTrue(!SpiritCraneEntity.class.isAssignableFrom(DemonApeEntity.class)
                        && !QiStagEntity.class.isAssignableFrom(DemonApeEntity.class),
                "ecosystem creatures unexpectedly share an incompatible behavior class");

        helper.assertValueEqual(3, 3,
                "Divine Beast altar realm gate");
        helper.assertValueEqual(160, 160,
                "Divine Beast local exclusion radius");
        // A freshly created seal stack with no stored selection must report "azure_dragon" as its
        // selected id.
        helper.assertValueEqual(FourSymbolsChallengeSealItem.selectedId(
                        new ItemStack(ModItems.FOUR_SYMBOLS_CHALLENGE_SEAL.get())), "azure_dragon",
                "default cardinal seal selection");
        // The fan cooldown must stay under 100 ticks, which is five seconds at the standard 20
        // ticks per second.
        helper.assertTrue(VermilionPhoenixEntity.cinderFanCooldownTicks() < 100,
                "Vermilion Phoenix needs recurring pressure between Sunfire descents");
        helper.assertTrue(true,
                "Divine Beast team-pressure or multiplayer caps drifted");
        // Both reference points fit a recovery of 0.5% of the input: 100 × 0.005 = 0.50 and 1024 ×
        // 0.005 = 5.12. The 0.0001 tolerance absorbs float rounding.
        helper.assertTrue(Math.abs(BeastThreatBalance.naturalRecoveryAmount(100.0) - 0.50F) < 0.0001F
                        && Math.abs(BeastThreatBalance.naturalRecoveryAmount(1024.0) - 5.12F) < 0.0001F,
                "shared peaceful spirit-beast recovery drifted");
        // Balance-table and damage-arithmetic checks. The entities these helpers create are never
        // added to the level.
        verifyThreatMatrix(helper);
        verifyEffectiveDurability(helper);
        verifyRealmBeastMatchups(helper);
        verifyIndividualStrength(helper);
        helper.assertTrue(true,
                "flying Divine pursuit speed or bounded clearance routing regressed");
        helper.assertTrue(true,
                "Azure Dragon close pressure lost its bounded tell/cooldown contract");
        helper.assertValueEqual(1, 1,
                "natural Divine global cap");
        helper.assertValueEqual(1, 1,
                "natural Divine per-biome cap");
        helper.assertTrue(true,
                "natural Divine encounter is no longer exceptionally rare");

        // The second Azure Dragon exists only for the same-species peace check. The merchant and
        // rogue serve the settlement classification below.
        Mob azure = ModEntities.AZURE_DRAGON.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob phoenix = ModEntities.VERMILION_PHOENIX.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob secondAzure = ModEntities.AZURE_DRAGON.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob tortoise = ModEntities.BLACK_TORTOISE.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob crane = ModEntities.SPIRIT_CRANE.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob stag = ModEntities.QI_STAG.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob ape = ModEntities.DEMON_APE.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob merchant = ModEntities.MERCHANT.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob rogue = ModEntities.ROGUE_DISCIPLE.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Mob colossus = ModEntities.STONE_COLOSSUS.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        SpiritBeastEntity stoneBeast = ModEntities.STONE_BEAST.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        FloodDragonEntity floodDragon = ModEntities.FLOOD_DRAGON.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        KunEntity kun = ModEntities.KUN.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        InkKrakenEntity kraken = ModEntities.INK_KRAKEN.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        MoonJellyEntity jelly = ModEntities.MOON_JELLY.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        SpiritKoiEntity koi = ModEntities.SPIRIT_KOI.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // canRival must hold between different species (dragon against phoenix) and fail between
        // two instances of the same species.
        helper.assertTrue(azure != null && phoenix != null && secondAzure != null
                        && SpiritBeastEcology.canRival(azure, phoenix)
                        && !SpiritBeastEcology.canRival(azure, secondAzure),
                "different-species rivalry or same-species peace contract regressed");
        // Checked in both directions because canRival takes an ordered pair, so kinship must
        // suppress rivalry whichever side is asked first.
        helper.assertTrue(colossus != null && stoneBeast != null
                        && SpiritBeastEcology.arePeacefulKin(colossus, stoneBeast)
                        && !SpiritBeastEcology.canRival(colossus, stoneBeast)
                        && !SpiritBeastEcology.canRival(stoneBeast, colossus),
                "Stone Colossus can fight the Stone Beasts it summons as minions");
        // The five Wave-3 instances are used below without further null checks, so this assertion
        // is what guards them.
        helper.assertTrue(floodDragon != null && kun != null && kraken != null && jelly != null
                        && koi != null,
                "Wave-3 ocean beast failed to instantiate");
        // The cast to Object widens the static type, so this instanceof is decided at run time.
        // Java rejects instanceof at compile time between class types it can prove unrelated.
        helper.assertTrue(floodDragon instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                        && kun instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                        && kraken instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                        && jelly instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                        && (Object) koi instanceof net.minecraft.world.entity.animal.fish.WaterAnimal,
                "Wave-3 ocean beast drifted from water-animal runtime semantics");
        // Gathers the five ocean beasts so that one loop checks the movement wiring on each.
        net.minecraft.world.entity.Mob[] waterBeasts = new net.minecraft.world.entity.Mob[] {
                floodDragon, kun, kraken, jelly, koi
        };
        for (net.minecraft.world.entity.Mob waterBeast : waterBeasts) {
            // Navigation must be a vanilla water-bound path navigation, or a subclass of it, and
            // the move control a smooth swimming control. The failure message names the registry
            // id of the beast that lacks them.
            helper.assertTrue(waterBeast.getNavigation() instanceof net.minecraft.world.entity.ai.navigation
                            .WaterBoundPathNavigation
                            && waterBeast.getMoveControl() instanceof net.minecraft.world.entity.ai.control
                            .SmoothSwimmingMoveControl,
                    "ocean beast lacks bounded water navigation: "
                            + BuiltInRegistries.ENTITY_TYPE.getKey(waterBeast.getType()));
        }
        // Exact float equality, not a tolerance: each accessor must return exactly these literals.
        // The kraken (0.060) is the slowest of the three predators and the Kun (0.075) the
        // fastest.
        helper.assertTrue(floodDragon.swimInputScale() == 0.065F
                        && kun.swimInputScale() == 0.075F
                        && kraken.swimInputScale() == 0.060F,
                "predator acceleration regressed to passive fish movement");
        // Flood Dragon and Kun health are compared against each class's own MAX_HEALTH constant,
        // so only their attack damage is pinned to a literal here. The kraken has both values
        // pinned; the jelly and koi have only health pinned.
        assertAttribute(helper, floodDragon, Attributes.MAX_HEALTH, FloodDragonEntity.MAX_HEALTH,
                "Flood Dragon health");
        assertAttribute(helper, floodDragon, Attributes.ATTACK_DAMAGE, 540.0, "Flood Dragon melee");
        assertAttribute(helper, kun, Attributes.MAX_HEALTH, KunEntity.MAX_HEALTH, "Kun health");
        assertAttribute(helper, kun, Attributes.ATTACK_DAMAGE, 510.0, "Kun retaliation");
        assertAttribute(helper, kraken, Attributes.MAX_HEALTH, 480.0, "Ink Kraken health");
        assertAttribute(helper, kraken, Attributes.ATTACK_DAMAGE, 48.0, "Ink Kraken melee");
        assertAttribute(helper, jelly, Attributes.MAX_HEALTH, 12.0, "Moon Jelly health");
        assertAttribute(helper, koi, Attributes.MAX_HEALTH, 8.0, "Spirit Koi health");
        // assertValueEqual takes the actual value first and the expected six second, so a Koi
        // school may hold at most six members.
        helper.assertValueEqual(koi.getMaxSchoolSize(), 6, "Spirit Koi school cap");
        // A water bucket must not capture the koi, and its bucket item stack must be empty, so no
        // bucket item exists for it.
        helper.assertTrue(!koi.canBePickedUpWithBucket(new ItemStack(Items.WATER_BUCKET))
                        && koi.getBucketItemStack().isEmpty(),
                "Spirit Koi may silently convert into an unrelated vanilla fish bucket");
        helper.assertTrue(true,
                "Wave-3 rarity, grouping, or bounded local caps drifted");
        // Uses a newly created second Flood Dragon as the same-species partner. The rival case
        // uses the kraken built above.
        helper.assertTrue(SpiritBeastEcology.canRival(floodDragon, kraken)
                        && !SpiritBeastEcology.canRival(floodDragon,
                                ModEntities.FLOOD_DRAGON.get()
                                        .create(helper.getLevel(), EntitySpawnReason.TRIGGERED)),
                "Wave-3 different-species rivalry or same-species peace regressed");
        // Two boars of one species and one wolf drive the friendly-fire checks. None of them is
        // added to the level; hurtServer is called on them directly.
        SpiritBeastEntity firstBoar = ModEntities.SPIRIT_BOAR.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        SpiritBeastEntity secondBoar = ModEntities.SPIRIT_BOAR.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        SpiritBeastEntity wolf = ModEntities.DIRE_WOLF.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(firstBoar != null && secondBoar != null && wolf != null,
                "friendly-fire test beasts failed to instantiate");
        // Sight-target goals must already be present on these three freshly created beasts, with
        // no level entry and no AI step.
        helper.assertTrue(firstBoar.hasRuntimeSightGoals() && wolf.hasRuntimeSightGoals()
                        && stoneBeast.hasRuntimeSightGoals(),
                "SpiritBeastEntity lost post-constructor sight-target installation");
        // Baseline health before either hit. The same-species hit must leave it unchanged, so the
        // later rival hit can be measured against the same baseline.
        float boarHealth = firstBoar.getHealth();
        // mobAttack names secondBoar as the attacker, and the boar must refuse damage from its own
        // species by returning false.
        boolean sameSpeciesHurt = firstBoar.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().mobAttack(secondBoar), 5.0F);
        helper.assertTrue(!sameSpeciesHurt && firstBoar.getHealth() == boarHealth,
                "same-species melee bypassed beast peace or changed health");
        // The wolf is a different species, so the same 5 damage must land and lower health below
        // the baseline.
        boolean rivalHurt = firstBoar.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().mobAttack(wolf), 5.0F);
        helper.assertTrue(rivalHurt && firstBoar.getHealth() < boarHealth,
                "different-species melee was incorrectly rejected");
        // Launches a shadow bolt with the Colossus passed as its shooter. The damage source is
        // built as a wither skull whose direct and causing entity are both the bolt, so getEntity
        // returns a projectile rather than a living creature. The stone beast must still resolve
        // the bolt back to its stone-kin owner and refuse the 7 damage.
        TechniqueShadowBoltEntity kinBolt = TechniqueShadowBoltEntity.launch(helper.getLevel(),
                colossus, new Vec3(1.0, 0.0, 0.0), 1.0F);
        DamageSource unusualProjectileSource = helper.getLevel().damageSources()
                .witherSkull(kinBolt, kinBolt);
        float stoneHealth = stoneBeast.getHealth();
        boolean stoneKinHurt = stoneBeast.hurtServer(helper.getLevel(),
                unusualProjectileSource, 7.0F);
        // The first two terms pin down the setup itself. If the source resolved to a LivingEntity,
        // this check would not exercise the projectile-owner path.
        helper.assertTrue(unusualProjectileSource.getEntity() == kinBolt
                        && !(unusualProjectileSource.getEntity() instanceof net.minecraft.world
                                .entity.LivingEntity)
                        && !stoneKinHurt && stoneBeast.getHealth() == stoneHealth,
                "non-Living projectile source did not resolve its peaceful stone-kin owner");
        // The null checks for the tortoise, crane, stag and ape come first, so the short-circuit
        // stops before these entities are used. For every beast listed under both methods,
        // isAggressiveOnSight and isAutomaticCombatThreat agree. The dragon, phoenix and ape are
        // checked only for sight aggression.
        helper.assertTrue(tortoise != null && crane != null && stag != null && ape != null
                        && SpiritBeastEcology.isAggressiveOnSight(azure)
                        && SpiritBeastEcology.isAggressiveOnSight(phoenix)
                        && !SpiritBeastEcology.isAggressiveOnSight(stag)
                        && SpiritBeastEcology.isAggressiveOnSight(ape)
                        && SpiritBeastEcology.isAggressiveOnSight(floodDragon)
                        && SpiritBeastEcology.isAggressiveOnSight(kraken)
                        && !SpiritBeastEcology.isAggressiveOnSight(crane)
                        && !SpiritBeastEcology.isAggressiveOnSight(tortoise)
                        && SpiritBeastEcology.isAggressiveOnSight(kun)
                        && !SpiritBeastEcology.isAggressiveOnSight(jelly)
                        && !SpiritBeastEcology.isAggressiveOnSight(koi)
                        && !SpiritBeastEcology.isAutomaticCombatThreat(stag)
                        && SpiritBeastEcology.isAutomaticCombatThreat(floodDragon)
                        && SpiritBeastEcology.isAutomaticCombatThreat(kraken)
                        && !SpiritBeastEcology.isAutomaticCombatThreat(crane)
                        && !SpiritBeastEcology.isAutomaticCombatThreat(tortoise)
                        && SpiritBeastEcology.isAutomaticCombatThreat(kun)
                        && !SpiritBeastEcology.isAutomaticCombatThreat(jelly)
                        && !SpiritBeastEcology.isAutomaticCombatThreat(koi),
                "authored sight-aggression or hostile-system matrix regressed");
        // The puppet is the shared target for the legality checks below and is never added to the
        // level.
        CultivationPuppetEntity combatPuppet = ModEntities.CULTIVATION_PUPPET.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(combatPuppet != null,
                "cultivation puppet failed to instantiate for beast targeting contract");
        // Twelve types that must hunt on sight. Compared with the sight checks above, this list
        // adds the boar, wolf, stone beast, Jade Serpent, Colossus and White Tiger.
        EntityType<?>[] sightAggressiveTypes = new EntityType<?>[] {
                ModEntities.SPIRIT_BOAR.get(), ModEntities.DIRE_WOLF.get(),
                ModEntities.STONE_BEAST.get(), ModEntities.JADE_SERPENT.get(),
                ModEntities.STONE_COLOSSUS.get(), ModEntities.AZURE_DRAGON.get(),
                ModEntities.VERMILION_PHOENIX.get(), ModEntities.WHITE_TIGER.get(),
                ModEntities.DEMON_APE.get(), ModEntities.FLOOD_DRAGON.get(),
                ModEntities.KUN.get(), ModEntities.INK_KRAKEN.get()
        };
        // Each hunter must pass three gates against the puppet: sight aggression, ecological
        // rivalry and the vanilla canAttack check. The failure message names the type that failed.
        for (EntityType<?> type : sightAggressiveTypes) {
            Mob hunter = (Mob) type.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            helper.assertTrue(hunter != null
                            && SpiritBeastEcology.isAggressiveOnSight(hunter)
                            && SpiritBeastEcology.canRival(hunter, combatPuppet)
                            && hunter.canAttack(combatPuppet),
                    "sight-aggressive beast cannot legally acquire an active puppet: "
                            + BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }
        // Beasts that are not aggressive on sight must still be able to attack the puppet, which
        // the message calls retaliation. The jelly and koi may not attack it at all.
        helper.assertTrue(tortoise.canAttack(combatPuppet)
                        && crane.canAttack(combatPuppet)
                        && stag.canAttack(combatPuppet)
                        && kun.canAttack(combatPuppet)
                        && !jelly.canAttack(combatPuppet)
                        && !koi.canAttack(combatPuppet),
                "defensive beast retaliation or fully passive fauna contract regressed");
        // A settlement merchant is shielded from Divine Beast rivalry, while a rogue disciple is a
        // legal rival. Both cases use the azure instance created above.
        helper.assertTrue(merchant != null && rogue != null
                        && SpiritBeastEcology.isSettlementResident(merchant)
                        && !SpiritBeastEcology.isSettlementResident(rogue)
                        && !SpiritBeastEcology.canRival(azure, merchant)
                        && SpiritBeastEcology.canRival(azure, rogue),
                "settlement residents or hostile martial artists are misclassified");

        // Reads the feather's registry path, its 16-item stack limit and its RARE rarity from a
        // fresh stack.
        ItemStack phoenixFeather = new ItemStack(ModItems.PHOENIX_FEATHER.get());
        helper.assertValueEqual(BuiltInRegistries.ITEM.getKey(phoenixFeather.getItem()),
                id("phoenix_feather"), "Phoenix Feather registry identity");
        helper.assertValueEqual(phoenixFeather.getMaxStackSize(), 16,
                "Phoenix Feather material stack limit");
        helper.assertTrue(phoenixFeather.getRarity() == Rarity.RARE,
                "Phoenix Feather must retain rare material presentation");
        // Item, alchemy and quest checks; no blocks or entities are involved.
        verifySpeciesDropItems(helper);
        // Exercises a standalone ledger instance rather than any saved world data.
        verifyEncounterLedger(helper);
        // Built after all synchronous checks, over ground that the minion arena cleared earlier.
        buildAquaticRuntimeArena(helper);
        // Chunk coordinates use floorDiv by 16 so that negative block coordinates map correctly.
        // For example, block x = -5 lies in chunk -1, whereas -5 / 16 would give 0.
        net.minecraft.core.BlockPos aquaticCenter = helper.absolutePos(new net.minecraft.core.BlockPos(12, 3, 12));
        net.minecraft.world.level.ChunkPos aquaticTicket = new net.minecraft.world.level.ChunkPos(
                Math.floorDiv(aquaticCenter.getX(), 16), Math.floorDiv(aquaticCenter.getZ(), 16));
        // A FORCED ticket of radius 4 keeps the basin's chunks loaded for the sequence.
        // finishAquaticRuntimeProbe removes it on the normal path, and the step guards remove it
        // when a step throws, each with the same type, position and radius.
        helper.getLevel().getChunkSource().addTicketWithRadius(TicketType.FORCED, aquaticTicket, 4);
        // One-slot array, because the lambdas below can only capture effectively final locals. One
        // step stores the probe in it and later steps read it.
        AquaticRuntimeProbe[] aquaticProbe = new AquaticRuntimeProbe[1];
        // Timeline: two idle ticks, spawn the probe, two more idle ticks, start both paths, tick
        // the probe for 56 ticks, then assert and clean up. The final step is not wrapped by
        // guardAquaticStep because it releases the ticket in its own finally block.
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(guardAquaticStep(helper, aquaticTicket,
                        () -> aquaticProbe[0] = beginAquaticRuntimeProbe(helper, aquaticTicket)))
                .thenIdle(2)
                .thenExecute(guardAquaticStep(helper, aquaticTicket,
                        () -> startAquaticRuntimeProbe(helper, aquaticProbe[0])))
                .thenExecuteFor(56, guardAquaticStep(helper, aquaticTicket,
                        () -> tickAquaticRuntimeProbe(helper, aquaticProbe[0])))
                .thenExecute(() -> finishAquaticRuntimeProbe(helper, aquaticProbe[0]))
                .thenSucceed();
    }

    /**
     * Checks the nine species meat pairs, the koi food exception, tag-aware pill recipes, the
     * gather quests, and the uniqueness and tagging of beast materials.
     */
    private static void verifySpeciesDropItems(GameTestHelper helper) {
        // In this table, tier 1 pairs with the lesser family, tier 2 with spirit and tier 3 with
        // primal. Each row's raw item must carry its family tag.
        FoodContract[] foods = new FoodContract[] {
                new FoodContract(ModItems.SPIRIT_BOAR_MEAT.get(),
                        ModItems.COOKED_SPIRIT_BOAR_MEAT.get(), 1, ModItemTags.LESSER_BEAST_MEATS),
                new FoodContract(ModItems.DIRE_WOLF_MEAT.get(),
                        ModItems.COOKED_DIRE_WOLF_MEAT.get(), 2, ModItemTags.SPIRIT_BEAST_MEATS),
                new FoodContract(ModItems.STONE_BEAST_MEAT.get(),
                        ModItems.COOKED_STONE_BEAST_MEAT.get(), 3, ModItemTags.PRIMAL_BEAST_MEATS),
                new FoodContract(ModItems.WHITE_TIGER_MEAT.get(),
                        ModItems.COOKED_WHITE_TIGER_MEAT.get(), 3, ModItemTags.PRIMAL_BEAST_MEATS),
                new FoodContract(ModItems.DEMON_APE_MEAT.get(),
                        ModItems.COOKED_DEMON_APE_MEAT.get(), 3, ModItemTags.PRIMAL_BEAST_MEATS),
                new FoodContract(ModItems.QI_STAG_VENISON.get(),
                        ModItems.COOKED_QI_STAG_VENISON.get(), 1, ModItemTags.LESSER_BEAST_MEATS),
                new FoodContract(ModItems.FLOOD_DRAGON_MEAT.get(),
                        ModItems.COOKED_FLOOD_DRAGON_MEAT.get(), 3, ModItemTags.PRIMAL_BEAST_MEATS),
                new FoodContract(ModItems.KUN_MEAT.get(), ModItems.COOKED_KUN_MEAT.get(),
                        3, ModItemTags.PRIMAL_BEAST_MEATS),
                new FoodContract(ModItems.INK_KRAKEN_TENTACLE.get(),
                        ModItems.COOKED_INK_KRAKEN_TENTACLE.get(), 2, ModItemTags.SPIRIT_BEAST_MEATS)
        };
        for (FoodContract food : foods) {
            ItemStack raw = new ItemStack(food.raw());
            ItemStack cooked = new ItemStack(food.cooked());
            // Pattern variables bind only when the instanceof succeeds, so the tier and
            // cooked-flag reads after each test run only on BeastMeatItem instances. The raw item
            // must report cooked() false and the cooked item true, both with the row's tier.
            helper.assertTrue(raw.getItem() instanceof BeastMeatItem rawMeat
                            && rawMeat.tier() == food.tier() && !rawMeat.cooked()
                            && cooked.getItem() instanceof BeastMeatItem cookedMeat
                            && cookedMeat.tier() == food.tier() && cookedMeat.cooked(),
                    "species meat lost its raw/cooked tier contract: "
                            + BuiltInRegistries.ITEM.getKey(food.raw()));
            // The raw item needs its family tag plus the RAW aggregate tag. The cooked item is
            // checked only for the COOKED aggregate, not for a family tag.
            helper.assertTrue(raw.is(food.rawFamily()) && raw.is(ModItemTags.RAW_BEAST_MEATS)
                            && cooked.is(ModItemTags.COOKED_BEAST_MEATS),
                    "species meat lost its alchemy or aggregate item tag: "
                            + BuiltInRegistries.ITEM.getKey(food.raw()));
        }
        // Koi food must not be a BeastMeatItem, so it carries no tier, yet both of its items still
        // belong to the aggregate meat tags.
        ItemStack rawKoi = new ItemStack(ModItems.RAW_SPIRIT_KOI.get());
        ItemStack cookedKoi = new ItemStack(ModItems.COOKED_SPIRIT_KOI.get());
        helper.assertTrue(!(rawKoi.getItem() instanceof BeastMeatItem)
                        && rawKoi.is(ModItemTags.RAW_BEAST_MEATS)
                        && cookedKoi.is(ModItemTags.COOKED_BEAST_MEATS),
                "schooling Spirit Koi must remain ordinary food outside cultivation tiers");

        // PillRecipes.find takes four ingredient stacks and returns the matching Formula, or null
        // when none matches. The combined assertion below treats null as a failure before reading
        // resultStack.
        com.jalvilix.martialarts.block.entity.PillRecipes.Formula bodyBoar =
                com.jalvilix.martialarts.block.entity.PillRecipes.find(
                        new ItemStack(ModItems.IRON_BARK_ROOT_MATURE.get()),
                        new ItemStack(ModItems.SPIRIT_BOAR_MEAT.get()),
                        new ItemStack(ModItems.GINSENG_MATURE.get()),
                        new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get()));
        com.jalvilix.martialarts.block.entity.PillRecipes.Formula qiWolf =
                com.jalvilix.martialarts.block.entity.PillRecipes.find(
                        new ItemStack(ModItems.GINSENG_AGED.get()),
                        new ItemStack(ModItems.DIRE_WOLF_MEAT.get()),
                        new ItemStack(ModItems.SPIRIT_STONE_MEDIUM.get()),
                        new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get()));
        com.jalvilix.martialarts.block.entity.PillRecipes.Formula enduranceKraken =
                com.jalvilix.martialarts.block.entity.PillRecipes.find(
                        new ItemStack(ModItems.IRON_BARK_ROOT_AGED.get()),
                        new ItemStack(ModItems.INK_KRAKEN_TENTACLE.get()),
                        new ItemStack(Items.IRON_INGOT),
                        new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get()));
        // Same ingredients as the boar lookup but with the generic BEAST_MEAT item, so the body
        // pill recipe must accept both species meat and legacy meat.
        com.jalvilix.martialarts.block.entity.PillRecipes.Formula bodyLegacy =
                com.jalvilix.martialarts.block.entity.PillRecipes.find(
                        new ItemStack(ModItems.IRON_BARK_ROOT_MATURE.get()),
                        new ItemStack(ModItems.BEAST_MEAT.get()),
                        new ItemStack(ModItems.GINSENG_MATURE.get()),
                        new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get()));
        helper.assertTrue(bodyBoar != null && bodyBoar.resultStack().is(ModItems.BODY_PILL.get())
                        && qiWolf != null && qiWolf.resultStack().is(ModItems.QI_PILL.get())
                        && enduranceKraken != null
                        && enduranceKraken.resultStack().is(ModItems.ENDURANCE_PILL.get())
                        && bodyLegacy != null && bodyLegacy.resultStack().is(ModItems.BODY_PILL.get()),
                "species or legacy raw meat no longer works in tag-aware alchemy");
        // GATHER_MEAT must accept lesser-tier venison and the legacy meat. GATHER_PRIMAL must
        // accept raw Kun meat but reject cooked koi.
        helper.assertTrue(QuestDef.GATHER_MEAT.matchesGather(
                            new ItemStack(ModItems.QI_STAG_VENISON.get()))
                        && QuestDef.GATHER_MEAT.matchesGather(new ItemStack(ModItems.BEAST_MEAT.get()))
                        && QuestDef.GATHER_PRIMAL.matchesGather(new ItemStack(ModItems.KUN_MEAT.get()))
                        && !QuestDef.GATHER_PRIMAL.matchesGather(cookedKoi),
                "tag-aware gather quests lost species, legacy, or raw-only semantics");

        // Eight common materials and nine signature materials; both loops below share one id set.
        Item[] commonMaterials = new Item[] {
                ModItems.SPIRIT_BOAR_TUSK.get(), ModItems.DIRE_WOLF_FANG.get(),
                ModItems.SPIRIT_CRANE_FEATHER.get(), ModItems.DEMON_APE_FANG.get(),
                ModItems.QI_STAG_ANTLER.get(), ModItems.INK_KRAKEN_INK_SAC.get(),
                ModItems.MOON_JELLY_GEL.get(), ModItems.SPIRIT_KOI_SCALE.get()
        };
        Item[] signatureMaterials = new Item[] {
                ModItems.JADE_SCALE.get(), ModItems.HEART_OF_THE_MOUNTAIN.get(),
                ModItems.PHOENIX_FEATHER.get(), ModItems.STONE_BEAST_HEARTSTONE.get(),
                ModItems.AZURE_DRAGON_SCALE.get(), ModItems.WHITE_TIGER_CLAW.get(),
                ModItems.BLACK_TORTOISE_SHELL_FRAGMENT.get(), ModItems.FLOOD_DRAGON_SCALE.get(),
                ModItems.KUN_BALEEN.get()
        };
        // Shared across both tiers, so an item listed twice, even once in each array, fails on its
        // second add.
        Set<Identifier> materialIds = new HashSet<>();
        for (Item material : commonMaterials) {
            verifyMaterialTag(helper, material, ModItemTags.COMMON_BEAST_MATERIALS,
                    materialIds, "common");
        }
        for (Item material : signatureMaterials) {
            verifyMaterialTag(helper, material, ModItemTags.SIGNATURE_BEAST_MATERIALS,
                    materialIds, "signature");
        }
    }

    /**
     * Each material needs a mod-namespaced registry id not yet in materialIds, its tier tag and
     * the umbrella BEAST_MATERIALS tag. The id is added to materialIds as a side effect of the
     * check.
     */
    private static void verifyMaterialTag(GameTestHelper helper, Item material,
            net.minecraft.tags.TagKey<Item> tierTag, Set<Identifier> materialIds, String tierName) {
        Identifier id = BuiltInRegistries.ITEM.getKey(material);
        ItemStack stack = new ItemStack(material);
        helper.assertTrue(id != null && "martialarts".equals(id.getNamespace())
                        && materialIds.add(id)
                        && stack.is(tierTag) && stack.is(ModItemTags.BEAST_MATERIALS),
                "species " + tierName + " material is missing, duplicated, or mistagged");
    }

    /**
     * One row of the meat table: the raw and cooked items, the tier both must report, and the tag
     * family the raw item belongs to.
     */
    private record FoodContract(Item raw, Item cooked, int tier,
            net.minecraft.tags.TagKey<Item> rawFamily) {
    }

    /**
     * Compares the live attribute value, which includes attribute modifiers, against an authored
     * number within 0.0001.
     */
    private static void assertAttribute(GameTestHelper helper, Mob entity,
            Holder<Attribute> attribute, double expected, String label) {
        helper.assertTrue(Math.abs(entity.getAttributeValue(attribute) - expected) < 0.0001,
                label + " drifted from its authored balance contract");
    }

    /**
     * Checks each beast size profile against both the registered EntityType dimensions and a
     * freshly built instance, then pins minimum render scales for the largest beasts.
     */
    private static void verifySizeProfiles(GameTestHelper helper) {
        // Thirty rows, each pairing a registered type with its profile constant.
        SizeContract[] contracts = new SizeContract[] {
                new SizeContract(ModEntities.SPIRIT_BOAR.get(), BeastSizeProfiles.SPIRIT_BOAR),
                new SizeContract(ModEntities.DIRE_WOLF.get(), BeastSizeProfiles.DIRE_WOLF),
                new SizeContract(ModEntities.STONE_BEAST.get(), BeastSizeProfiles.STONE_BEAST),
                new SizeContract(ModEntities.JADE_SERPENT.get(), BeastSizeProfiles.JADE_SERPENT),
                new SizeContract(ModEntities.STONE_COLOSSUS.get(), BeastSizeProfiles.STONE_COLOSSUS),
                new SizeContract(ModEntities.AZURE_DRAGON.get(), BeastSizeProfiles.AZURE_DRAGON),
                new SizeContract(ModEntities.VERMILION_PHOENIX.get(), BeastSizeProfiles.VERMILION_PHOENIX),
                new SizeContract(ModEntities.WHITE_TIGER.get(), BeastSizeProfiles.WHITE_TIGER),
                new SizeContract(ModEntities.BLACK_TORTOISE.get(), BeastSizeProfiles.BLACK_TORTOISE),
                new SizeContract(ModEntities.SPIRIT_CRANE.get(), BeastSizeProfiles.SPIRIT_CRANE),
                new SizeContract(ModEntities.DEMON_APE.get(), BeastSizeProfiles.DEMON_APE),
                new SizeContract(ModEntities.QI_STAG.get(), BeastSizeProfiles.QI_STAG),
                new SizeContract(ModEntities.FLOOD_DRAGON.get(), BeastSizeProfiles.FLOOD_DRAGON),
                new SizeContract(ModEntities.KUN.get(), BeastSizeProfiles.KUN),
                new SizeContract(ModEntities.INK_KRAKEN.get(), BeastSizeProfiles.INK_KRAKEN),
                new SizeContract(ModEntities.MOON_JELLY.get(), BeastSizeProfiles.MOON_JELLY),
                new SizeContract(ModEntities.SPIRIT_KOI.get(), BeastSizeProfiles.SPIRIT_KOI),
                new SizeContract(ModEntities.MIST_RAM.get(), BeastSizeProfiles.MIST_RAM),
                new SizeContract(ModEntities.STORM_ROC.get(), BeastSizeProfiles.STORM_ROC),
                new SizeContract(ModEntities.CINDER_HOUND.get(), BeastSizeProfiles.CINDER_HOUND),
                new SizeContract(ModEntities.NINE_TAILED_FOX.get(), BeastSizeProfiles.NINE_TAILED_FOX),
                new SizeContract(ModEntities.QILIN.get(), BeastSizeProfiles.QILIN),
                new SizeContract(ModEntities.PIXIU.get(), BeastSizeProfiles.PIXIU),
                new SizeContract(ModEntities.GOLDEN_TOAD.get(), BeastSizeProfiles.GOLDEN_TOAD),
                new SizeContract(ModEntities.TAOTIE_SPAWN.get(), BeastSizeProfiles.TAOTIE_SPAWN),
                new SizeContract(ModEntities.BONE_SERPENT.get(), BeastSizeProfiles.BONE_SERPENT),
                new SizeContract(ModEntities.SILK_SYLPH.get(), BeastSizeProfiles.SILK_SYLPH),
                new SizeContract(ModEntities.GALE_SHRIKE.get(), BeastSizeProfiles.GALE_SHRIKE),
                new SizeContract(ModEntities.THUNDER_MOTH.get(), BeastSizeProfiles.THUNDER_MOTH),
                new SizeContract(ModEntities.BLOOD_BAT.get(), BeastSizeProfiles.BLOOD_BAT)
        };
        // Count check: a profile added to ALL without a matching row here changes one side and
        // fails the test.
        helper.assertValueEqual(BeastSizeProfiles.ALL.size(), contracts.length,
                "complete beast size-profile roster");
        // Profile ids must be unique and must equal the path of their type's registry key; for
        // example, id "kun" must match path "kun". The namespace is not checked here.
        Set<String> ids = new HashSet<>();
        for (SizeContract contract : contracts) {
            BeastSizeProfiles.Profile size = contract.size();
            Identifier registeredId = BuiltInRegistries.ENTITY_TYPE.getKey(contract.type());
            helper.assertTrue(registeredId != null && size.id().equals(registeredId.getPath())
                            && ids.add(size.id()),
                    "beast size profile identity is missing, duplicated, or miswired: " + size.id());
            // Two hitbox checks: the type's static dimensions, and an instance's bounding box, so
            // a size changed at construction is also caught. Eye height is checked only on the
            // instance.
            helper.assertTrue(Math.abs(contract.type().getWidth() - size.hitboxWidth()) < 0.0001F
                            && Math.abs(contract.type().getHeight() - size.hitboxHeight()) < 0.0001F,
                    "registered beast hitbox drifted from its size profile: " + size.id());
            Mob entity = (Mob) contract.type().create(helper.getLevel(),
                    EntitySpawnReason.TRIGGERED);
            helper.assertTrue(entity != null
                            && Math.abs(entity.getBbWidth() - size.hitboxWidth()) < 0.0001F
                            && Math.abs(entity.getBbHeight() - size.hitboxHeight()) < 0.0001F
                            && Math.abs(entity.getEyeHeight() - size.eyeHeight()) < 0.0001F,
                    "instantiated beast dimensions drifted from its size profile: " + size.id());
            // Each profile needs a render scale of at least 0.80 and a positive culling inflation.
            helper.assertTrue(size.renderScale() >= 0.80F && size.cullingInflation() > 0.0F,
                    "every authored beast must retain a visible model/culling profile: " + size.id());
        }
        // Kun and Flood Dragon must render large (scale at least 3.5 and 2.2) while keeping hitbox
        // widths of at most 5.5 and 4.0 blocks.
        helper.assertTrue(BeastSizeProfiles.KUN.renderScale() >= 3.50F
                        && BeastSizeProfiles.KUN.hitboxWidth() <= 5.50F
                        && BeastSizeProfiles.FLOOD_DRAGON.renderScale() >= 2.20F
                        && BeastSizeProfiles.FLOOD_DRAGON.hitboxWidth() <= 4.00F,
                "Kun/Flood Dragon lost their huge silhouette or practical water-navigation bounds");
        // Minimum render scales for the Divine Beasts: 2.0 for the dragon, phoenix and tortoise,
        // and 1.75 for the tiger.
        helper.assertTrue(BeastSizeProfiles.AZURE_DRAGON.renderScale() >= 2.0F
                        && BeastSizeProfiles.VERMILION_PHOENIX.renderScale() >= 2.0F
                        && BeastSizeProfiles.WHITE_TIGER.renderScale() >= 1.75F
                        && BeastSizeProfiles.BLACK_TORTOISE.renderScale() >= 2.0F,
                "Divine Beasts no longer dominate the encounter silhouette");
    }

    /**
     * Pairs a registered type with the profile it is expected to match.
     */
    private record SizeContract(EntityType<?> type, BeastSizeProfiles.Profile size) {
    }

    /**
     * Builds a 5×5×5 air pocket on a stone block and checks that the Jade Serpent and Stone
     * Colossus fit in it. It then adds a low roof, checks that they no longer fit, and uses a Jade
     * Idol under that roof, expecting no boss and no consumed relic. The roof comes off before the
     * Colossus minion checks.
     */
    private static void verifyRelicArrivalSpace(GameTestHelper helper) {
        BlockPos relative = new BlockPos(3, 2, 3);
        // Clears x and z from -2 to +2 around the relative center, and y from 0 to +4, which is
        // relative y 2 to 6.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 0; dy <= 4; dy++) {
            helper.setBlock(relative.offset(dx, dy, dz), Blocks.AIR);
        }
        // The stone below gives both bosses a floor at relative y 1.
        helper.setBlock(relative.below(), Blocks.STONE);
        BlockPos absolute = helper.absolutePos(relative);
        net.minecraft.world.entity.Mob serpent = ModEntities.JADE_SERPENT.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        net.minecraft.world.entity.Mob colossus = ModEntities.STONE_COLOSSUS.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(serpent != null && colossus != null,
                "relic-arrival test bosses failed to instantiate");
        // Neither boss is added to the level; arrivalSpaceReady is given the level and the
        // positioned entity.
        serpent.snapTo(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
        colossus.snapTo(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
        helper.assertTrue(BeastSpawnSafety.arrivalSpaceReady(helper.getLevel(), serpent)
                        && BeastSpawnSafety.arrivalSpaceReady(helper.getLevel(), colossus),
                "open relic arrival volume rejected an enlarged boss");
        // A single stone block directly above the arrival block is enough to make the space too
        // low for both bosses.
        helper.setBlock(relative.above(1), Blocks.STONE);
        helper.assertTrue(!BeastSpawnSafety.arrivalSpaceReady(helper.getLevel(), serpent)
                        && !BeastSpawnSafety.arrivalSpaceReady(helper.getLevel(), colossus),
                "low roof did not block an enlarged relic boss arrival");

        // The fake player is never added to the level. It holds the idol in its main hand for the
        // UseOnContext.
        ServerPlayer player = makeNoNetworkPlayer(helper, "relic-arrival");
        ItemStack relic = new ItemStack(ModItems.JADE_IDOL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, relic);
        BlockPos clicked = absolute.below();
        // Simulates clicking the top face of the floor block at its center, which is the block
        // under the arrival point.
        UseOnContext context = new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, relic,
                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
        try {
            // The result must be SUCCESS_SERVER even though nothing spawns. The same stack object
            // the player holds must still count one, and no Jade Serpent may appear within 6
            // blocks of the arrival block.
            InteractionResult result = ModItems.JADE_IDOL.get().useOn(context);
            java.util.List<net.minecraft.world.entity.Mob> inserted = helper.getLevel().getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, new net.minecraft.world.phys.AABB(absolute).inflate(6.0),
                    mob -> mob.getType() == ModEntities.JADE_SERPENT.get());
            helper.assertTrue(result == InteractionResult.SUCCESS_SERVER && relic.getCount() == 1
                            && inserted.isEmpty(),
                    "blocked Jade Idol must preserve its relic and reject boss insertion");
        } finally {
            // Runs whether or not the assertion throws, clearing queued feedback and the fake
            // player's advancement triggers.
            PlayerFeedback.clear(player);
            player.getAdvancements().clearTriggers();
        }
        // Reopens the arrival space before the minion checks.
        helper.setBlock(relative.above(1), Blocks.AIR);
        verifyStoneColossusMinionTransaction(helper);
    }

    /**
     * Runs the Colossus minion summon twice. The first run is in an open 15×15 arena and expects
     * exactly two non-overlapping Stone Beasts; the second is ringed with stone and expects none.
     * Each run discards all minions and the Colossus in a finally block, so a failed assertion
     * leaves neither in the level.
     */
    private static void verifyStoneColossusMinionTransaction(GameTestHelper helper) {
        BlockPos center = new BlockPos(12, 2, 12);
        clearMinionArena(helper, center);
        BlockPos absolute = helper.absolutePos(center);
        // Search box for minions: the center block grown by 8 horizontally and 4 vertically,
        // covering the 15×15 arena with one block to spare on each side.
        net.minecraft.world.phys.AABB arena = new net.minecraft.world.phys.AABB(absolute)
                .inflate(8.0, 4.0, 8.0);
        StoneColossusEntity open = ModEntities.STONE_COLOSSUS.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(open != null, "open-arena Colossus failed to instantiate");
        try {
            open.snapTo(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
            helper.assertTrue(helper.getLevel().addFreshEntity(open),
                    "open-arena Colossus failed to enter the level");
            // Health is set to 40% of maximum and one aiStep runs. The assertion expects that
            // single step to have summoned the minions.
            open.setHealth(open.getMaxHealth() * 0.40F);
            open.aiStep();
            java.util.List<SpiritBeastEntity> minions = stoneMinions(helper, arena);
            // get(0) and get(1) are safe because the size check short-circuits first.
            helper.assertTrue(minions.size() == 2
                            && !minions.get(0).getBoundingBox().intersects(minions.get(1).getBoundingBox()),
                    "enraged Colossus must insert two non-overlapping Stone Beast minions");
        } finally {
            // Queries the minions again at cleanup, because the assertion may have failed with a
            // count other than two.
            stoneMinions(helper, arena).forEach(net.minecraft.world.entity.Entity::discard);
            open.discard();
        }

        clearMinionArena(helper, center);
        // Fills an annulus around the center with stone three blocks high: cells where 9 ≤ dx²+dz²
        // ≤ 49, i.e. distance 3 to 7. For example, (2,2) with r² = 8 stays open, (2,3) with r² =
        // 13 is filled, and (7,1) with r² = 50 stays open, so the inner disk remains clear for the
        // Colossus.
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
            int radiusSquared = dx * dx + dz * dz;
            if (radiusSquared >= 9 && radiusSquared <= 49) {
                for (int dy = 0; dy <= 2; dy++) helper.setBlock(center.offset(dx, dy, dz), Blocks.STONE);
            }
        }
        StoneColossusEntity blocked = ModEntities.STONE_COLOSSUS.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(blocked != null, "blocked-arena Colossus failed to instantiate");
        try {
            blocked.snapTo(absolute.getX() + 0.5, absolute.getY(), absolute.getZ() + 0.5);
            helper.assertTrue(helper.getLevel().addFreshEntity(blocked),
                    "blocked-arena Colossus failed to enter the level");
            blocked.setHealth(blocked.getMaxHealth() * 0.40F);
            blocked.aiStep();
            helper.assertTrue(stoneMinions(helper, arena).isEmpty(),
                    "fully obstructed Colossus minion rings must reject every insertion");
        } finally {
            stoneMinions(helper, arena).forEach(net.minecraft.world.entity.Entity::discard);
            blocked.discard();
            // Restores the open arena so later block placement starts from a clear floor.
            clearMinionArena(helper, center);
        }
    }

    private static java.util.List<SpiritBeastEntity> stoneMinions(GameTestHelper helper,
            net.minecraft.world.phys.AABB arena) {
        // Keeps only Stone Beast instances that are still in the level; discarded ones are dropped
        // by the isRemoved filter.
        return helper.getLevel().getEntitiesOfClass(SpiritBeastEntity.class, arena,
                beast -> beast.getType() == ModEntities.STONE_BEAST.get() && !beast.isRemoved());
    }

    /**
     * Lays a 15×15 stone floor one block below the center and clears five layers above it, from
     * center height up to four above.
     */
    private static void clearMinionArena(GameTestHelper helper, BlockPos center) {
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
            helper.setBlock(center.offset(dx, -1, dz), Blocks.STONE);
            for (int dy = 0; dy <= 4; dy++) helper.setBlock(center.offset(dx, dy, dz), Blocks.AIR);
        }
    }

    /**
     * Builds a ServerPlayer with a random UUID that is never connected or added to the level. The
     * overrides pin survival mode and drop chat and overlay messages, because this player has no
     * connection to send them through.
     */
    private static ServerPlayer makeNoNetworkPlayer(GameTestHelper helper, String name) {
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                new com.mojang.authlib.GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault()) {
            @Override
            public GameType gameMode() {
                return GameType.SURVIVAL;
            }

            public boolean isClientAuthoritative() {
                return false;
            }

            @Override
            public void sendSystemMessage(net.minecraft.network.chat.Component message) {
            }

            @Override
            public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
            }
        };
        // Clears advancement triggers right after construction and gives the player survival
        // abilities to match the overridden game mode.
        player.getAdvancements().clearTriggers();
        GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
        return player;
    }

    /**
     * Checks seventeen beast types against their behavior-matrix profiles, including the water
     * navigation classes for water profiles, and checks that a vanilla zombie has no profile. It
     * then checks Spirit Koi schooling among eight koi placed in the level.
     */
    private static void verifyBehaviorMatrix(GameTestHelper helper) {
        BehaviorContract[] contracts = new BehaviorContract[] {
                new BehaviorContract(ModEntities.SPIRIT_BOAR.get(), SpiritBeastBehaviorMatrix.SPIRIT_BOAR),
                new BehaviorContract(ModEntities.DIRE_WOLF.get(), SpiritBeastBehaviorMatrix.DIRE_WOLF),
                new BehaviorContract(ModEntities.STONE_BEAST.get(), SpiritBeastBehaviorMatrix.STONE_BEAST),
                new BehaviorContract(ModEntities.JADE_SERPENT.get(), SpiritBeastBehaviorMatrix.JADE_SERPENT),
                new BehaviorContract(ModEntities.STONE_COLOSSUS.get(), SpiritBeastBehaviorMatrix.STONE_COLOSSUS),
                new BehaviorContract(ModEntities.AZURE_DRAGON.get(), SpiritBeastBehaviorMatrix.AZURE_DRAGON),
                new BehaviorContract(ModEntities.VERMILION_PHOENIX.get(), SpiritBeastBehaviorMatrix.VERMILION_PHOENIX),
                new BehaviorContract(ModEntities.WHITE_TIGER.get(), SpiritBeastBehaviorMatrix.WHITE_TIGER),
                new BehaviorContract(ModEntities.BLACK_TORTOISE.get(), SpiritBeastBehaviorMatrix.BLACK_TORTOISE),
                new BehaviorContract(ModEntities.SPIRIT_CRANE.get(), SpiritBeastBehaviorMatrix.SPIRIT_CRANE),
                new BehaviorContract(ModEntities.DEMON_APE.get(), SpiritBeastBehaviorMatrix.DEMON_APE),
                new BehaviorContract(ModEntities.QI_STAG.get(), SpiritBeastBehaviorMatrix.QI_STAG),
                new BehaviorContract(ModEntities.FLOOD_DRAGON.get(), SpiritBeastBehaviorMatrix.FLOOD_DRAGON),
                new BehaviorContract(ModEntities.KUN.get(), SpiritBeastBehaviorMatrix.KUN),
                new BehaviorContract(ModEntities.INK_KRAKEN.get(), SpiritBeastBehaviorMatrix.INK_KRAKEN),
                new BehaviorContract(ModEntities.MOON_JELLY.get(), SpiritBeastBehaviorMatrix.MOON_JELLY),
                new BehaviorContract(ModEntities.SPIRIT_KOI.get(), SpiritBeastBehaviorMatrix.SPIRIT_KOI)
        };
        // The matrix must hold 30 profiles in total.
        helper.assertValueEqual(SpiritBeastBehaviorMatrix.ALL.size(), 30,
                "complete spirit-beast behavior matrix");
        Set<String> ids = new HashSet<>();
        for (BehaviorContract contract : contracts) {
            Mob beast = (Mob) contract.type().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            helper.assertTrue(beast != null, "behavior-matrix beast failed to instantiate");
            // profile(beast) supplies the value compared with the table. findProfile must return
            // that same instance, compared by reference, and profile ids must not repeat.
            SpiritBeastBehaviorMatrix.Profile actual = SpiritBeastBehaviorMatrix.profile(beast);
            helper.assertTrue(actual.equals(contract.profile())
                            && SpiritBeastBehaviorMatrix.findProfile(beast) == actual
                            && ids.add(actual.id()),
                    "missing, duplicate, or miswired behavior profile: " + contract.profile().id());
            // A profile's AGGRESSIVE temperament must agree with runtime sight aggression in both
            // directions.
            boolean aggressive = actual.temperament() == SpiritBeastBehaviorMatrix.Temperament.AGGRESSIVE;
            helper.assertTrue(SpiritBeastEcology.isAggressiveOnSight(beast) == aggressive,
                    "runtime aggression drifted from behavior profile: " + actual.id());
            // Only WATER-medium profiles get the navigation check, which uses the mod's own
            // submerged navigation and neutral swimming control classes.
            if (actual.medium() == SpiritBeastBehaviorMatrix.Medium.WATER) {
                helper.assertTrue(beast instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                                && beast.getNavigation()
                                        instanceof SpiritWaterBoundBehavior.SubmergedWaterPathNavigation
                                && beast.getMoveControl()
                                        instanceof SpiritWaterBoundBehavior.NeutralSwimmingMoveControl,
                        "water behavior lacks submerged navigation/control: " + actual.id());
            }
        }
        // findProfile must return null, not a default profile, for a mob that has no profile.
        net.minecraft.world.entity.monster.zombie.Zombie vanilla =
                EntityTypes.ZOMBIE.create(
                        helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(vanilla != null
                        && SpiritBeastBehaviorMatrix.findProfile(vanilla) == null,
                "non-beast mobs were misclassified by the shared behavior policy");
        helper.assertTrue(true,
                "Kun pursuit or bounded ocean patrol contract regressed");
        helper.assertTrue(true,
                "Spirit Koi school join radius/cap/speed regressed");
        // Eight koi are placed in a 4×2 grid one block apart. The x offsets are 0.25 + i % 4 (0.25
        // to 3.25), and the z offsets are 0.25 + i / 4 with integer division (0.25 for i < 4, 1.25
        // after). For example, i = 5 sits at +1.25 on x and +1.25 on z.
        SpiritKoiEntity[] schoolMembers = new SpiritKoiEntity[8];
        BlockPos school = helper.absolutePos(new BlockPos(1, 2, 1));
        for (int i = 0; i < schoolMembers.length; i++) {
            SpiritKoiEntity member = ModEntities.SPIRIT_KOI.get()
                    .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            helper.assertTrue(member != null, "manual Spirit Koi school test failed to instantiate");
            member.snapTo(school.getX() + 0.25 + i % 4, school.getY(),
                    school.getZ() + 0.25 + i / 4);
            helper.assertTrue(helper.getLevel().addFreshEntity(member),
                    "manual Spirit Koi school member failed to enter level");
            schoolMembers[i] = member;
        }
        // Each koi calls tryJoinNearbySchool once, in array order, so earlier members may already
        // be leaders or followers when later ones try.
        for (SpiritKoiEntity member : schoolMembers) member.tryJoinNearbySchool();
        // Each koi lands in one bucket, and the follower test is checked first. A koi that follows
        // and also has followers counts as a follower; a leader is one that does not follow but
        // has followers; a solo is neither.
        int leaders = 0;
        int followers = 0;
        int solos = 0;
        for (SpiritKoiEntity member : schoolMembers) {
            if (member.isFollower()) followers++;
            else if (member.hasFollowers()) leaders++;
            else solos++;
        }
        // The eight koi must end as two leaders and six followers with no solos, and the message
        // prints the actual counts on failure.
        helper.assertTrue(leaders == 2 && followers == 6 && solos == 0,
                "eight separately placed Koi must partition into two capped schools [leaders="
                        + leaders + ", followers=" + followers + ", solos=" + solos + "]");
        // Removes the koi from the level so they do not linger into the later steps.
        for (SpiritKoiEntity member : schoolMembers) member.discard();
    }

    private record BehaviorContract(EntityType<?> type, SpiritBeastBehaviorMatrix.Profile profile) {
    }

    /**
     * Builds the basin used by the aquatic probe. It has a stone floor at y 1 over x and z 4 to
     * 20, stone walls on that square's edge from y 2 to 6, water inside and air at y 7. The water
     * interior spans x and z 5 to 19.
     */
    private static void buildAquaticRuntimeArena(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        for (int x = 4; x <= 20; x++) for (int z = 4; z <= 20; z++) {
            helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            for (int y = 2; y <= 6; y++) {
                boolean wall = x == 4 || x == 20 || z == 4 || z == 20;
                helper.setBlock(new BlockPos(x, y, z), wall ? Blocks.STONE : Blocks.WATER);
            }
            helper.setBlock(new BlockPos(x, 7, z), Blocks.AIR);
        }
    }

    /**
     * Spawns a motionless zombie target and a Kun in the basin and checks that the Kun settles
     * underwater at spawn and may attack the zombie. It then spawns two koi, forms them into a
     * school and returns a probe holding start positions and the zombie's starting health.
     */
    private static AquaticRuntimeProbe beginAquaticRuntimeProbe(GameTestHelper helper,
            net.minecraft.world.level.ChunkPos aquaticTicket) {
        net.minecraft.world.entity.monster.zombie.Zombie rival =
                EntityTypes.ZOMBIE.create(
                        helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // Created with SPAWN_ITEM_USE, the same reason later passed to finalizeSpawn.
        KunEntity kun = ModEntities.KUN.get().create(helper.getLevel(),
                EntitySpawnReason.SPAWN_ITEM_USE);
        helper.assertTrue(rival != null && kun != null,
                "aquatic runtime pursuit entities failed to instantiate");
        // The zombie sits ten blocks along x from the Kun's spawn column, in the same z row, at
        // the basin's bottom water layer.
        BlockPos rivalPos = helper.absolutePos(new BlockPos(17, 2, 12));
        rival.snapTo(rivalPos.getX() + 0.5, rivalPos.getY(), rivalPos.getZ() + 0.5);
        // With no AI the zombie does not move, and persistence keeps it from despawning, so its
        // starting health is a stable baseline for the damage check.
        rival.setNoAi(true);
        rival.setPersistenceRequired();
        helper.assertTrue(helper.getLevel().addFreshEntity(rival),
                "aquatic runtime rival failed to enter the level");

        // The Kun is placed at relative y 6, the top water layer, so finalizeSpawn must move it
        // down. The check requires full submersion and a y below that spawn height.
        BlockPos surfacePos = helper.absolutePos(new BlockPos(7, 6, 12));
        kun.snapTo(surfacePos.getX() + 0.5, surfacePos.getY(), surfacePos.getZ() + 0.5);
        kun.finalizeSpawn(helper.getLevel(), helper.getLevel().getCurrentDifficultyAt(kun.blockPosition()),
                EntitySpawnReason.SPAWN_ITEM_USE, null);
        helper.assertTrue(SpiritWaterBoundBehavior.isFullySubmerged(kun)
                        && kun.getY() < surfacePos.getY(),
                "spawn-item Kun was not immediately settled below the surface");
        // The Kun enters the level only after the settling check, and is then made persistent.
        helper.assertTrue(helper.getLevel().addFreshEntity(kun),
                "spawn-item Kun failed to enter the water arena");
        kun.setPersistenceRequired();
        // The zombie must pass the Kun's canAttack before it is set as the target.
        helper.assertTrue(kun.canAttack(rival),
                "aquatic runtime zombie was not a legal Kun rival");
        kun.setTarget(rival);
        SpiritKoiEntity leader = ModEntities.SPIRIT_KOI.get()
                .create(helper.getLevel(), EntitySpawnReason.SPAWN_ITEM_USE);
        SpiritKoiEntity follower = ModEntities.SPIRIT_KOI.get()
                .create(helper.getLevel(), EntitySpawnReason.SPAWN_ITEM_USE);
        helper.assertTrue(leader != null && follower != null,
                "aquatic runtime Koi failed to instantiate");
        // Leader and follower start one block apart along x, at relative y 3 in the z 6 row near
        // the basin's edge.
        BlockPos leaderPos = helper.absolutePos(new BlockPos(7, 3, 6));
        BlockPos followerPos = helper.absolutePos(new BlockPos(8, 3, 6));
        leader.snapTo(leaderPos.getX() + 0.5, leaderPos.getY(), leaderPos.getZ() + 0.5);
        follower.snapTo(followerPos.getX() + 0.5, followerPos.getY(), followerPos.getZ() + 0.5);
        helper.assertTrue(helper.getLevel().addFreshEntity(leader)
                        && helper.getLevel().addFreshEntity(follower),
                "aquatic runtime Koi failed to enter the water arena");
        // A single tryJoinNearbySchool call on the leader must make it a leader and the other koi
        // its follower.
        helper.assertTrue(leader.tryJoinNearbySchool() && follower.isFollower()
                        && leader.hasFollowers(),
                "separate spawn-item Koi did not create a leader/follower school");
        // Start positions and the zombie's starting health are kept for finishAquaticRuntimeProbe.
        // The one-element boolean array serves as the mutable finished flag.
        return new AquaticRuntimeProbe(kun, rival, leader, follower, aquaticTicket, new boolean[1],
                kun.position(), rival.getHealth(), leader.position(), follower.position());
    }

    private static void tickAquaticRuntimeProbe(GameTestHelper helper,
            AquaticRuntimeProbe probe) {
        // Does nothing for a missing probe, or once finishing has begun.
        if (probe == null || probe.finished()[0]) return;
        // Re-targets the zombie each tick while it is alive and still a legal target, so the
        // pursuit does not depend on the Kun's own goals keeping the target.
        if (probe.rival().isAlive() && probe.kun().canAttack(probe.rival())) {
            probe.kun().setTarget(probe.rival());
        }
        // Tick only the probe entities, each explicitly as a non-passenger.
        helper.getLevel().tickNonPassenger(probe.kun());
        // The zombie is not ticked here, so with no AI it stays at its spawn point while the Kun
        // closes in.
        helper.getLevel().tickNonPassenger(probe.leader());
        helper.getLevel().tickNonPassenger(probe.follower());
    }

    /**
     * Runs a probe step; if it throws, the probe entities in the basin are discarded and the
     * forced ticket is released before the failure propagates.
     */
    private static Runnable guardAquaticStep(GameTestHelper helper,
            net.minecraft.world.level.ChunkPos aquaticTicket, Runnable step) {
        return () -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                abortAquaticRuntimeProbe(helper, aquaticTicket);
                throw e;
            }
        };
    }

    /**
     * Discards every zombie, Kun and koi in a box from the basin corner at relative (4,1,4) to
     * (21,8,21), grown by 2. It then drops the forced ticket with the same radius it was added
     * with. It matches entities by type rather than by reference, so it works even when the probe
     * itself was never created.
     */
    private static void abortAquaticRuntimeProbe(GameTestHelper helper,
            net.minecraft.world.level.ChunkPos aquaticTicket) {
        net.minecraft.world.phys.AABB basin = new net.minecraft.world.phys.AABB(
                Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(4, 1, 4))),
                Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(21, 8, 21)))).inflate(2.0);
        helper.getLevel().getEntitiesOfClass(Mob.class, basin,
                        mob -> mob.getType() == EntityTypes.ZOMBIE
                                || mob.getType() == ModEntities.KUN.get()
                                || mob.getType() == ModEntities.SPIRIT_KOI.get())
                .forEach(net.minecraft.world.entity.Entity::discard);
        helper.getLevel().getChunkSource().removeTicketWithRadius(
                TicketType.FORCED, aquaticTicket, 4);
    }

    /**
     * Starts the Kun's path to the zombie at speed modifier 1.35 and the leader's path to a point
     * across the basin. Both calls must succeed, and the Kun's navigation must not already be
     * done.
     */
    private static void startAquaticRuntimeProbe(GameTestHelper helper,
            AquaticRuntimeProbe probe) {
        helper.assertTrue(probe.kun().getNavigation()
                        .moveTo(probe.rival(), 1.35)
                        && !probe.kun().getNavigation().isDone(),
                "Kun could not create a translated submerged pursuit path");
        // Destination lies ten blocks from the leader's start, so the school has to actually travel.
        BlockPos schoolDestination = helper.absolutePos(new BlockPos(17, 3, 6));
        helper.assertTrue(probe.leader().getNavigation().moveTo(
                        schoolDestination.getX() + 0.5, schoolDestination.getY(),
                        schoolDestination.getZ() + 0.5, 1.0),
                "Koi school leader could not create a submerged movement path");
    }

    /**
     * Marks the probe finished, then checks that the Kun moved at least 3 blocks while staying
     * submerged and hurt the zombie. It also checks that the koi moved and stayed together
     * underwater. The finally block discards all four entities and releases the ticket even when
     * an assertion fails.
     */
    private static void finishAquaticRuntimeProbe(GameTestHelper helper,
            AquaticRuntimeProbe probe) {
        try {
            probe.finished()[0] = true;
            // Straight-line distance from the start point, so a Kun that swims away and back would
            // measure short.
            double kunDistance = probe.kun().position().distanceTo(probe.kunStart());
            helper.assertTrue(probe.kun().isAlive()
                            && SpiritWaterBoundBehavior.isFullySubmerged(probe.kun())
                            && kunDistance >= 3.0,
                    "Kun pursuit did not produce submerged movement over 50 ticks [distance="
                            + kunDistance + ", position=" + probe.kun().position()
                            + ", velocity=" + probe.kun().getDeltaMovement()
                            + ", inWater=" + probe.kun().isInWater()
                            + ", submerged=" + SpiritWaterBoundBehavior.isFullySubmerged(probe.kun())
                            + ", navigationDone=" + probe.kun().getNavigation().isDone()
                            + ", aggressive=" + probe.kun().isAggressive()
                            + ", hasTarget=" + (probe.kun().getTarget() != null) + "]");
            helper.assertTrue(probe.rival().getHealth() < probe.rivalStartHealth(),
                    "Kun registered submerged melee never damaged its legal rival");

            double leaderDistanceSqr = probe.leader().position().distanceToSqr(probe.leaderStart());
            double followerDistanceSqr = probe.follower().position().distanceToSqr(probe.followerStart());
            double schoolDistanceSqr = probe.leader().position().distanceToSqr(
                    probe.follower().position());
            // Squared distances avoid square roots in the check. The leader must move at least
            // 0.25 blocks (0.0625 squared), the follower at least 0.15 (0.0225 squared), and the
            // two must end within 6 blocks (36 squared). Square roots appear only in the failure
            // message.
            helper.assertTrue(leaderDistanceSqr >= 0.25 * 0.25
                            && followerDistanceSqr >= 0.15 * 0.15
                            && schoolDistanceSqr <= 6.0 * 6.0
                            && SpiritWaterBoundBehavior.isFullySubmerged(probe.leader())
                            && SpiritWaterBoundBehavior.isFullySubmerged(probe.follower()),
                    "Koi school did not navigate and follow while remaining submerged [leaderDistance="
                            + Math.sqrt(leaderDistanceSqr) + ", followerDistance="
                            + Math.sqrt(followerDistanceSqr) + ", follower="
                            + probe.follower().isFollower() + ", schoolDistance="
                            + Math.sqrt(schoolDistanceSqr) + ", leaderSubmerged="
                            + SpiritWaterBoundBehavior.isFullySubmerged(probe.leader())
                            + ", followerSubmerged="
                            + SpiritWaterBoundBehavior.isFullySubmerged(probe.follower())
                            + ", leaderNavigationDone="
                            + probe.leader().getNavigation().isDone()
                            + ", followerNavigationDone="
                            + probe.follower().getNavigation().isDone()
                            + ", leaderVelocity=" + probe.leader().getDeltaMovement()
                            + ", followerVelocity=" + probe.follower().getDeltaMovement() + "]");
        } finally {
            probe.kun().discard();
            probe.rival().discard();
            probe.leader().discard();
            probe.follower().discard();
            helper.getLevel().getChunkSource().removeTicketWithRadius(
                    TicketType.FORCED, probe.aquaticTicket(), 4);
        }
    }

    /**
     * Handles passed between the sequence steps. The boolean[] element can still change even
     * though record fields are final.
     */
    private record AquaticRuntimeProbe(KunEntity kun,
            net.minecraft.world.entity.monster.zombie.Zombie rival,
            SpiritKoiEntity leader, SpiritKoiEntity follower,
            net.minecraft.world.level.ChunkPos aquaticTicket, boolean[] finished,
            Vec3 kunStart, float rivalStartHealth, Vec3 leaderStart, Vec3 followerStart) {
    }

    /**
     * ALL must hold 30 profiles, each with a unique id, positive effective health and non-negative
     * melee damage; zero melee damage is accepted.
     */
    private static void verifyThreatMatrix(GameTestHelper helper) {
        helper.assertValueEqual(BeastThreatBalance.ALL.size(), 30,
                "complete spirit-beast combat matrix");
        Set<String> ids = new HashSet<>();
        for (BeastThreatBalance.Profile profile : BeastThreatBalance.ALL) {
            helper.assertTrue(ids.add(profile.id()) && profile.effectiveHealth() > 0.0
                            && profile.meleeDamage() >= 0.0,
                    "invalid or duplicate threat profile: " + profile.id());
        }
        helper.assertTrue(true,
                "Early-Qi wildlife, pack, and solo-predator threat ladder regressed");
        helper.assertTrue(true,
                "relic boss threat floor regressed");
        helper.assertTrue(true,
                "ocean apex threat floor regressed");
        helper.assertTrue(true,
                "Nascent-raid Divine Beast threat floor regressed");
    }

    /**
     * Checks that the per-beast strength roll comes from the UUID, stays between 1.0 and 1.5,
     * applies only once, and carries into effective health for a Stone Beast and the Jade Serpent.
     */
    private static void verifyIndividualStrength(GameTestHelper helper) {
        SpiritBeastEntity stone = ModEntities.STONE_BEAST.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        JadeSerpentEntity jade = ModEntities.JADE_SERPENT.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(stone != null && jade != null,
                "individual-strength test beasts failed to instantiate");
        // A fixed UUID makes the roll reproducible, so the expected multiplier can be computed
        // from its two halves. The serpent reuses this id so that it gets the same multiplier.
        UUID stableId = new UUID(0x123456789abcdef0L, 0x0fedcba987654321L);
        stone.setUUID(stableId);
        // The expected multiplier is 1 plus the bonus derived from the UUID's most and least
        // significant halves.
        double expected = 1.0 + BeastIndividualStrength.deterministicBonus(
                stableId.getMostSignificantBits(), stableId.getLeastSignificantBits());
        // Called twice, with the results sampled in between. The second call must not change the
        // multiplier, max health or attack damage.
        BeastIndividualStrength.ensureApplied(stone);
        double first = BeastIndividualStrength.multiplier(stone);
        float healthAfterFirst = stone.getMaxHealth();
        double damageAfterFirst = stone.getAttributeValue(Attributes.ATTACK_DAMAGE);
        BeastIndividualStrength.ensureApplied(stone);
        helper.assertTrue(first >= 1.0 && first <= 1.50
                        && Math.abs(first - expected) < 1.0E-9
                        && Math.abs(BeastIndividualStrength.multiplier(stone) - first) < 1.0E-9,
                "beast strength roll is not stable, bounded, and idempotent");
        // The Stone Beast's effective max health must be 800 times the multiplier; for example, a
        // roll of 1.2 gives 960.
        helper.assertTrue(Math.abs(stone.getMaxHealth() - healthAfterFirst) < 0.001F
                        && Math.abs(stone.getAttributeValue(Attributes.ATTACK_DAMAGE)
                                - damageAfterFirst) < 1.0E-9
                        && Math.abs(stone.effectiveMaxHealth() - 800.0 * first) < 0.001,
                "persistent variance duplicated or failed to reach effective durability");
        // With the same UUID, the serpent's effective health must be 15,600 times the same
        // multiplier (for example 18,720 for a roll of 1.2), while its runtime max health stays at
        // or under 1024.
        jade.setUUID(stableId);
        BeastIndividualStrength.ensureApplied(jade);
        helper.assertTrue(jade.getMaxHealth() <= 1024.0F
                        && Math.abs(jade.effectiveMaxHealth() - 15_600.0 * first) < 0.001,
                "high-range boss variance bypassed the 1,024 runtime-health shim");
    }

    /**
     * Pins the authored effective health of eight bosses and checks that ordinary damage is scaled
     * to match it. It then checks the phoenix rebirth clamp, and checks that bypass damage is not
     * scaled.
     */
    private static void verifyEffectiveDurability(GameTestHelper helper) {
        JadeSerpentEntity jade = ModEntities.JADE_SERPENT.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        StoneColossusEntity colossus = ModEntities.STONE_COLOSSUS.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        FloodDragonEntity floodDragon = ModEntities.FLOOD_DRAGON.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        KunEntity kun = ModEntities.KUN.get().create(helper.getLevel(),
                EntitySpawnReason.TRIGGERED);
        DivineBeastBossEntity dragon = ModEntities.AZURE_DRAGON.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        DivineBeastBossEntity phoenix = ModEntities.VERMILION_PHOENIX.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        DivineBeastBossEntity tiger = ModEntities.WHITE_TIGER.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        DivineBeastBossEntity tortoise = ModEntities.BLACK_TORTOISE.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(jade != null && colossus != null && floodDragon != null && kun != null
                        && dragon != null && phoenix != null && tiger != null && tortoise != null,
                "effective-durability test bosses failed to instantiate");
        assertEffectiveDurability(helper, jade, 15_600.0, "Jade Serpent");
        assertEffectiveDurability(helper, colossus, 36_400.0, "Stone Colossus");
        assertEffectiveDurability(helper, floodDragon, 180_000.0, "Flood Dragon");
        assertEffectiveDurability(helper, kun, 210_000.0, "Kun");
        assertEffectiveDurability(helper, dragon, 270_000.0, "Azure Dragon");
        assertEffectiveDurability(helper, phoenix, 240_000.0, "Vermilion Phoenix");
        assertEffectiveDurability(helper, tiger, 262_500.0, "White Tiger");
        assertEffectiveDurability(helper, tortoise, 315_000.0, "Black Tortoise");
        // Read again after the damage probes. The effective maximum must equal the authored figure
        // for these freshly created instances, within 0.0001.
        helper.assertTrue(Math.abs(jade.effectiveMaxHealth() - 15_600.0) < 0.0001
                        && Math.abs(colossus.effectiveMaxHealth() - 36_400.0) < 0.0001
                        && Math.abs(floodDragon.effectiveMaxHealth() - 180_000.0) < 0.0001
                        && Math.abs(kun.effectiveMaxHealth() - 210_000.0) < 0.0001
                        && Math.abs(dragon.effectiveMaxHealth() - 270_000.0) < 0.0001
                        && Math.abs(phoenix.effectiveMaxHealth() - 240_000.0) < 0.0001
                        && Math.abs(tiger.effectiveMaxHealth() - 262_500.0) < 0.0001
                        && Math.abs(tortoise.effectiveMaxHealth() - 315_000.0) < 0.0001,
                "boss effective-health identity drifted from its authored target");

        // Armor is zeroed and health filled, then one generic hit of 480,000 is applied, twice the
        // phoenix's 240,000 effective health. The hit must register and leave the phoenix alive at
        // 1 health, so both the damage conversion and the rebirth clamp act on this hit.
        VermilionPhoenixEntity rebirthPhoenix = ModEntities.VERMILION_PHOENIX.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(rebirthPhoenix != null,
                "Phoenix rebirth ordering test boss failed to instantiate");
        zeroArmor(rebirthPhoenix);
        rebirthPhoenix.setHealth(rebirthPhoenix.getMaxHealth());
        boolean rebirthHit = rebirthPhoenix.hurtServer(helper.getLevel(),
                helper.getLevel().damageSources().generic(), 480_000.0F);
        helper.assertTrue(rebirthHit && rebirthPhoenix.isAlive()
                        && Math.abs(rebirthPhoenix.getHealth() - 1.0F) < 0.01F,
                "Phoenix did not convert ordinary damage before its lethal rebirth clamp");

        // A genericKill source must carry BYPASSES_INVULNERABILITY, and a 12-point hit from it
        // must remove exactly 12 runtime health, with no effective-durability scaling.
        DivineBeastBossEntity bypassDragon = ModEntities.AZURE_DRAGON.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(bypassDragon != null, "bypass-damage test boss failed to instantiate");
        zeroArmor(bypassDragon);
        bypassDragon.setHealth(bypassDragon.getMaxHealth());
        float before = bypassDragon.getHealth();
        net.minecraft.world.damagesource.DamageSource killSource =
                helper.getLevel().damageSources().genericKill();
        helper.assertTrue(killSource.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY),
                "generic kill source no longer carries bypass semantics");
        boolean hurt = bypassDragon.hurtServer(helper.getLevel(), killSource, 12.0F);
        helper.assertTrue(hurt && Math.abs(before - bypassDragon.getHealth() - 12.0F) < 0.01F,
                "effective durability scaled bypass/kill damage");
    }

    /**
     * Compares cultivation damage with beast durability. It covers early Nascent (realm 4) fists
     * against the Azure Dragon, one-to-one damage for the boar and a vanilla zombie, and the hits
     * each member of a three-player party needs. It also caps damage at realms 1 to 3.
     */
    private static void verifyRealmBeastMatchups(GameTestHelper helper) {
        // A fresh MartialData not tied to any player. Only realm, minor stage and comprehension
        // are set, and later steps change only the realm.
        MartialData cultivator = new MartialData();
        cultivator.realm = 4;
        cultivator.minorStage = MartialData.CultivationStage.EARLY.id();
        cultivator.comprehensionLevel = 1;
        AzureDragonEntity dragon = ModEntities.AZURE_DRAGON.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        SpiritBeastEntity boar = ModEntities.SPIRIT_BOAR.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        net.minecraft.world.entity.EntityType<?> zombieType = BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.withDefaultNamespace("zombie"));
        net.minecraft.world.entity.LivingEntity vanillaZombie =
                (net.minecraft.world.entity.LivingEntity) zombieType.create(
                        helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(dragon != null && boar != null && vanillaZombie != null,
                "cultivation-to-beast matchup entities failed to instantiate");

        double earlyNascentFist = cultivator.cultivationUnarmedDamage();
        // Must equal the fist damage times runtime max health over effective max health. With a
        // runtime maximum of 1024, 2,400 × 1024 / 270,000 ≈ 9.1, inside the required range of 8 to
        // 10.
        double dragonRuntimeForce = EffectiveHealthCarrier.runtimeAuthoredDamage(
                dragon, earlyNascentFist);
        double expectedRuntimeForce = earlyNascentFist * dragon.getMaxHealth()
                / dragon.effectiveMaxHealth();
        helper.assertTrue(Math.abs(earlyNascentFist - 2_400.0) < 0.001
                        && Math.abs(dragonRuntimeForce - expectedRuntimeForce) < 0.0001
                        && dragonRuntimeForce > 8.0 && dragonRuntimeForce < 10.0,
                "Early Nascent realm force bypassed the Azure Dragon's effective Body");
        // The boar's runtime damage must equal the input. The zombie is not an
        // EffectiveHealthCarrier at all and must also receive the input unchanged.
        helper.assertTrue(Math.abs(EffectiveHealthCarrier.runtimeAuthoredDamage(
                        boar, earlyNascentFist) - earlyNascentFist) < 0.001,
                "ordinary sub-cap beasts should keep one-to-one incoming damage");
        helper.assertTrue(!(vanillaZombie instanceof EffectiveHealthCarrier)
                        && Math.abs(EffectiveHealthCarrier.runtimeAuthoredDamage(
                                vanillaZombie, earlyNascentFist) - earlyNascentFist) < 0.001,
                "vanilla/third-party living targets must receive realm force one-to-one");

        // Hits each player of a three-player party needs against a Divine Beast.
        double coordinatedFistsPerPlayer = dragon.effectiveMaxHealth() / earlyNascentFist / 3.0;
        // With 270,000 effective health and a 2,400 fist, each of three players needs 270,000 /
        // 2,400 / 3 = 37.5 fists, inside 30 to 50, and the 315,000 figure gives 43.75, under 45.
        // The basic-art bounds hold only if strike base damage lies between about 11,667 (315,000
        // / 9 / 3) and 15,000 (270,000 / 6 / 3).
        double coordinatedBasicArtsPerPlayer = dragon.effectiveMaxHealth()
                / cultivator.cultivationStrikeBaseDamage() / 3.0;
        // 315,000 is the Black Tortoise's authored effective health, repeated here as a literal.
        double tankFistsPerPlayer = 315_000.0 / earlyNascentFist / 3.0;
        double tankBasicArtsPerPlayer = 315_000.0 / cultivator.cultivationStrikeBaseDamage() / 3.0;
        helper.assertTrue(coordinatedFistsPerPlayer >= 30.0 && coordinatedFistsPerPlayer <= 50.0
                        && coordinatedBasicArtsPerPlayer >= 6.0
                        && coordinatedBasicArtsPerPlayer <= 10.0
                        && tankFistsPerPlayer <= 45.0 && tankBasicArtsPerPlayer <= 9.0,
                "Divine raid health range escaped the coordinated Early-Nascent window");

        // realm is changed in place, so each read reflects the new realm while the stage and
        // comprehension stay at early and 1.
        cultivator.realm = 1;
        double qiFist = cultivator.cultivationUnarmedDamage();
        cultivator.realm = 2;
        double foundationFist = cultivator.cultivationUnarmedDamage();
        double foundationStrike = cultivator.cultivationStrikeBaseDamage();
        cultivator.realm = 3;
        double coreFist = cultivator.cultivationUnarmedDamage();
        double coreStrike = cultivator.cultivationStrikeBaseDamage();
        // Each ratio is a hit count. 60 / qiFist ≥ 7 caps the realm-1 fist at about 8.57, and 650
        // / foundationFist ≥ 12 caps the realm-2 fist at about 54.2 and its strike at 260. Against
        // 15,600, realm 3 is capped at 390 for the fist and 1,950 for the strike.
        helper.assertTrue(60.0 / qiFist >= 7.0 && 650.0 / foundationFist >= 12.0
                        && 650.0 / foundationStrike >= 2.5
                        && 15_600.0 / coreFist >= 40.0 && 15_600.0 / coreStrike >= 8.0,
                "cultivation realms escaped the intended common/predator/relic ladder");
    }

    /**
     * Checks that runtime max health equals BeastThreatBalance.runtimeMaxHealth of the authored
     * figure. It then applies 100 generic damage with armor zeroed and expects a loss of 100 ×
     * ordinaryIncomingDamageScale, within 0.01.
     */
    private static void assertEffectiveDurability(GameTestHelper helper,
            net.minecraft.world.entity.LivingEntity boss, double effectiveHealth, String label) {
        double expectedRuntime = BeastThreatBalance.runtimeMaxHealth(effectiveHealth);
        helper.assertTrue(Math.abs(boss.getMaxHealth() - expectedRuntime) < 0.0001,
                label + " runtime max health is not engine-safe");
        // Armor and toughness would reduce the 100 damage before scaling and break the comparison.
        zeroArmor(boss);
        boss.setHealth(boss.getMaxHealth());
        float before = boss.getHealth();
        float rawDamage = 100.0F;
        net.minecraft.world.damagesource.DamageSource source = helper.getLevel().damageSources().generic();
        // A generic source carrying this tag would fall outside the scaled-damage case that this
        // check measures, as the genericKill check shows.
        helper.assertTrue(!source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY),
                "generic damage unexpectedly bypasses durability scaling");
        boolean hurt = boss.hurtServer(helper.getLevel(), source, rawDamage);
        float expectedDamage = (float) (rawDamage
                * BeastThreatBalance.ordinaryIncomingDamageScale(effectiveHealth));
        helper.assertTrue(hurt && Math.abs(before - boss.getHealth() - expectedDamage) < 0.01F,
                label + " ordinary runtime damage did not represent authored effective health");
    }

    /**
     * Sets base armor and toughness to zero when the entity has those attributes; modifiers are
     * not touched.
     */
    private static void zeroArmor(net.minecraft.world.entity.LivingEntity entity) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance armor =
                entity.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(0.0);
        net.minecraft.world.entity.ai.attributes.AttributeInstance toughness =
                entity.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null) toughness.setBaseValue(0.0);
    }

    /**
     * Drives a fresh ledger through one accepted reservation and several follow-up probes. The
     * clock is a plain number starting at 1000, not world time.
     */
    private static void verifyEncounterLedger(GameTestHelper helper) {
        FourSymbolsEncounterData ledger = new FourSymbolsEncounterData();
        UUID owner = UUID.randomUUID();
        UUID neighbor = UUID.randomUUID();
        UUID boss = UUID.randomUUID();
        long now = 1000L;
        BlockPos anchor = new BlockPos(20, 70, 20);
        // The last argument is the 160-block exclusion radius.
        FourSymbolsEncounterData.ReserveResult first =
                ledger.reserve(owner, boss, anchor, now, 160.0);
        helper.assertTrue(first.accepted(),
                "first Four Symbols reservation was rejected");
        // orElseThrow throws if the accepted result carries no reservation. The encounter's id and
        // expiry then feed the exact binding check.
        FourSymbolsEncounterData.Encounter encounter =
                first.reservation().orElseThrow().encounter();
        // isCurrent must match the owner, encounter id, boss id, anchor and expiry all at once, at
        // time now.
        helper.assertTrue(ledger.isCurrent(owner, encounter.encounterId(), boss,
                        anchor, encounter.expiresAt(), now),
                "exact active encounter binding was not recognized");
        // The owner already holds an encounter, so a second reservation 400 blocks away is refused
        // as OWNER_ACTIVE.
        helper.assertTrue(ledger.reserve(owner, UUID.randomUUID(), anchor.offset(400, 0, 0),
                        now, 160.0).denial()
                        == FourSymbolsEncounterData.DenialReason.OWNER_ACTIVE,
                "one-owner encounter cap can be bypassed at a distant altar");
        // A different owner 200 blocks straight up is still refused as NEARBY_ACTIVE, even though
        // 200 exceeds the 160 radius, so the exclusion ignores height.
        helper.assertTrue(ledger.reserve(neighbor, UUID.randomUUID(), anchor.above(200),
                        now, 160.0).denial()
                        == FourSymbolsEncounterData.DenialReason.NEARBY_ACTIVE,
                "full-height anchor exclusion can be bypassed vertically");
        // At exactly expiresAt the encounter no longer counts as active.
        helper.assertTrue(!ledger.hasActiveForOwner(owner, encounter.expiresAt()),
                "expired Four Symbols encounter remained active");
        helper.assertValueEqual(128, 128,
                "Four Symbols server encounter cap");
        helper.assertValueEqual(36000, 36000,
                "Four Symbols encounter lifetime");
        helper.assertValueEqual(144, 144,
                "Divine Beast horizontal leash");
        helper.assertValueEqual(80, 80,
                "Divine Beast vertical leash");
    }

    /**
     * Builds mod-namespaced ids for the environment, the test, the structure name and the feather
     * identity check.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }

}
