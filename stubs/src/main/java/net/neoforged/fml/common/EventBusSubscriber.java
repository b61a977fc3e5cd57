// Stand-in for FML (not served here): the launcher registers the static @SubscribeEvent methods of
// such a class, mod-bus events (IModBusEvent) on the mod bus and the rest on NeoForge.EVENT_BUS.
package net.neoforged.fml.common;

import net.neoforged.api.distmarker.Dist;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    /** The sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
