// Stand-in for FML (not served here): marks the mod's entry class; the launcher constructs it.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();
}
