// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mods register their test environments and tests; both are kept in registries by id. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private static final Registry<TestEnvironmentDefinition<?>> ENVIRONMENTS =
            BuiltInRegistries.registry(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_environment")));
    private static final Registry<FunctionGameTestInstance> TESTS =
            BuiltInRegistries.registry(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_instance")));

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        return ENVIRONMENTS.registerForHolder(id, definition);
    }

    public void registerTest(Identifier id, FunctionGameTestInstance test) {
        TESTS.register(id, test);
    }

    /** Stand-in plumbing: the registered tests by id, to look up and run. */
    public static Registry<FunctionGameTestInstance> tests() {
        return TESTS;
    }
}
