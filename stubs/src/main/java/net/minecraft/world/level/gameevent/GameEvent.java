// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A vibration-style game event; the stand-in's listeners hear none of them. */
public class GameEvent {
    public static final Holder<GameEvent> PROJECTILE_LAND = BuiltInRegistries
            .registry(ResourceKey.<GameEvent>createRegistryKey(Identifier.withDefaultNamespace("game_event")))
            .registerForHolder(Identifier.withDefaultNamespace("projectile_land"), new GameEvent());

    /** What caused the event and the block involved, if any. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity sourceEntity, BlockState affectedState) {
            return new Context(sourceEntity, affectedState);
        }
    }
}
