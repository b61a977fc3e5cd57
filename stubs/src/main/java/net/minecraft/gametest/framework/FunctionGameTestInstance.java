// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** A test that runs a function of the TEST_FUNCTION registry, named by its key. */
public record FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
        TestData<Holder<TestEnvironmentDefinition<?>>> info) {
    /** Stand-in plumbing: looks the function up in its registry and runs it with the helper. */
    public void run(GameTestHelper helper) {
        Consumer<GameTestHelper> test = BuiltInRegistries.TEST_FUNCTION.getValue(function.identifier());
        if (test == null) throw new IllegalStateException("Unregistered test function " + function.identifier());
        test.accept(helper);
    }
}
