package com.jalvilix.martialarts.client.renderer;

import com.jalvilix.martialarts.entity.MeditationSeatEntity;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;

/**
 * A player render-state side-channel for per-instance pose state that the vanilla
 * player model can't know about — here, whether the player is sitting in a
 * {@link MeditationSeatEntity}.
 *
 * The flag is stored on the render state via {@code setRenderData}, so the renderer
 * and the model's {@code setupAnim} (which have no access to the player entity) can
 * read it back.
 */
public final class PlayerPoseRenderState {
    /**
     * Key under which extract stores the flag. The renderer and model read it back from the same
     * render state with this key.
     */
    public static final ContextKey<Boolean> MEDITATING =
            new ContextKey<>(Identifier.fromNamespaceAndPath("martialarts", "player_pose_meditating"));

    private PlayerPoseRenderState() {
    }

    /** Captures whether {@code player} is currently seated in a meditation seat. */
    public static void extract(Player player, AvatarRenderState state) {
        // instanceof is false for a null vehicle, so an unmounted player, or one riding anything
        // else, gets false.
        state.setRenderData(MEDITATING, player.getVehicle() instanceof MeditationSeatEntity);
    }
}
