// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.gametest.framework;

/** What a test's world must be set to before it runs; the stand-in sets nothing. */
public interface TestEnvironmentDefinition<T> {
    /** All of the given definitions together (none: the world as it is). */
    public static record AllOf(TestEnvironmentDefinition<?>... definitions) implements TestEnvironmentDefinition<Object> {
    }
}
