// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key naming one value in a context (identity is the key). */
public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }
}

