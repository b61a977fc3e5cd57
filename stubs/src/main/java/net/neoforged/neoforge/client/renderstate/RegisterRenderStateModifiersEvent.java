// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

import java.util.List;
import java.util.function.BiConsumer;
import com.google.common.reflect.TypeToken;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Adds render-state modifiers to the lists the host hands in. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private final List<AvatarRenderStateModifier> avatarModifiers;
    private final List<BiConsumer<?, ?>> entityModifiers;

    public RegisterRenderStateModifiersEvent(List<AvatarRenderStateModifier> avatarModifiers,
                                             List<BiConsumer<?, ?>> entityModifiers) {
        this.avatarModifiers = avatarModifiers;
        this.entityModifiers = entityModifiers;
    }

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        avatarModifiers.add(modifier);
    }

    /** A modifier for every renderer of the given type. */
    public <T extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends T, ? extends S>> rendererType, BiConsumer<T, S> modifier) {
        entityModifiers.add(modifier);
    }
}
