/*
 * Registers and runs one game test that fixes the Spirit Koi variant contract: each variant's
 * saved id, its wild selection weight, what unknown ids load as, and the body silhouette of the
 * rare patterns. A deferred test-function register holds verifyVariants. A listener on the
 * game-test registration event wraps that function in a test instance with its own environment.
 * The test then builds two koi that are never added to the level. One shows that breeding resets a
 * preset rare pattern to SPIRIT, and the other shows that a variant survives a full save and
 * reload.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritKoiEntity;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpiritKoiVariantGameTests {
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    /**
     * This holder's registry key ties the test instance back to verifyVariants. The supplier only
     * returns a method reference, so nothing runs until the framework invokes the test.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> VARIANT_CONTRACT =
            TEST_FUNCTIONS.register("spirit_koi_variants", () -> SpiritKoiVariantGameTests::verifyVariants);

    private SpiritKoiVariantGameTests() {
    }

    /**
     * Call this with the mod event bus while the mod is being constructed. The deferred register
     * must be attached before registries fire, and the listener must be in place when test
     * registration is posted.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(SpiritKoiVariantGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("spirit_koi_variant_environment"), new TestEnvironmentDefinition.AllOf());
        // The instance runs in the dojo_tiger structure and points to the function by registry key
        // rather than by object.
        event.registerTest(id("spirit_koi_variants"), new FunctionGameTestInstance(
                VARIANT_CONTRACT.getKey(),
                new TestData(environment, id("dojo_tiger"), 60, 0, true, Rotation.NONE,
                        false, 1, 1, false, 0)));
    }

    private static void verifyVariants(GameTestHelper helper) {
        SpiritKoiEntity.KoiVariant[] variants = SpiritKoiEntity.KoiVariant.values();
        // Expected weights, indexed by position in values(). If a variant is added, the count
        // assertion just below fails before weights[index] could run past the ten entries.
        int[] weights = {30, 20, 20, 10, 10, 10, 4, 4, 4, 1};
        helper.assertValueEqual(variants.length, 10, "persistent Spirit Koi variant count");
        int total = 0;
        // At each position the id must equal the index and byId must return the same constant.
        // Reordering or inserting enum constants would change saved ids and fails here.
        for (int index = 0; index < variants.length; index++) {
            SpiritKoiEntity.KoiVariant variant = variants[index];
            helper.assertValueEqual(variant.id(), index, variant + " persistent ordinal ID");
            helper.assertValueEqual(variant.weight(), weights[index], variant + " wild selection weight");
            helper.assertTrue(SpiritKoiEntity.KoiVariant.byId(index) == variant, variant + " byId lookup");
            // The weights sum as 30+20+20+10+10+10+4+4+4+1 = 113, the total the next assertions
            // expect.
            total += variant.weight();
        }
        helper.assertValueEqual(total, 113, "Spirit Koi total selection weight");
        helper.assertValueEqual(total, 113, "Spirit Koi documented total weight");
        // Ids one below and one above the valid range 0..9 must both load as SPIRIT, so a corrupt
        // saved id still gives a usable koi.
        helper.assertTrue(SpiritKoiEntity.KoiVariant.byId(-1) == SpiritKoiEntity.KoiVariant.SPIRIT
                        && SpiritKoiEntity.KoiVariant.byId(10) == SpiritKoiEntity.KoiVariant.SPIRIT,
                "invalid saved IDs must fail closed to baseline Spirit");
        helper.assertTrue(SpiritKoiEntity.KoiVariant.CHAGOI.body() == SpiritKoiEntity.Body.CHAGOI
                        && SpiritKoiEntity.KoiVariant.OGON.body() == SpiritKoiEntity.Body.CHAGOI
                        && SpiritKoiEntity.KoiVariant.KUMONRYU.body() == SpiritKoiEntity.Body.BUTTERFLY
                        && SpiritKoiEntity.KoiVariant.SHOWA.body() == SpiritKoiEntity.Body.BUTTERFLY
                        && SpiritKoiEntity.KoiVariant.TANCHO.body() == SpiritKoiEntity.Body.BUTTERFLY,
                "rare patterns drifted from their authored silhouettes");

        // create may return null, hence the assertion before the entity is used.
        SpiritKoiEntity bred = ModEntities.SPIRIT_KOI.get()
                .create(helper.getLevel(), EntitySpawnReason.BREEDING);
        helper.assertTrue(bred != null, "could not construct captive-bred Spirit Koi");
        // TANCHO is set first so the test can tell whether finalizeSpawn with a breeding reason
        // overwrites a preset pattern. Finding SPIRIT afterwards shows that it does.
        bred.setVariant(SpiritKoiEntity.KoiVariant.TANCHO);
        bred.finalizeSpawn(helper.getLevel(), helper.getLevel().getCurrentDifficultyAt(bred.blockPosition()),
                EntitySpawnReason.BREEDING, null);
        helper.assertTrue(bred.getVariant() == SpiritKoiEntity.KoiVariant.SPIRIT,
                "captive breeding must not inherit or reroll rare patterns");
        bred.discard();

        SpiritKoiEntity source = ModEntities.SPIRIT_KOI.get()
                .create(helper.getLevel(), EntitySpawnReason.COMMAND);
        helper.assertTrue(source != null, "could not construct Spirit Koi persistence source");
        source.setVariant(SpiritKoiEntity.KoiVariant.TANCHO);
        // Save problems go to a discarding reporter, and the entity's registry access is passed so
        // registry-backed values can be written.
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, source.registryAccess());
        helper.assertTrue(source.save(output), "Tancho refused a Beast Bag-compatible full-NBT snapshot");
        CompoundTag snapshot = output.buildResult();
        // The snapshot is rebuilt as a new entity with the LOAD reason. The callback returns each
        // loaded entity unchanged.
        Entity restored = EntityType.loadEntityRecursive(
                ModEntities.SPIRIT_KOI.get(), snapshot, helper.getLevel(), EntitySpawnReason.LOAD, entity -> entity);
        helper.assertTrue(restored instanceof SpiritKoiEntity, "Spirit Koi full-NBT snapshot could not reload");
        helper.assertTrue(((SpiritKoiEntity) restored).getVariant() == SpiritKoiEntity.KoiVariant.TANCHO,
                "Spirit Koi variant did not survive full-NBT reload");
        source.discard();
        restored.discard();
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }
}
