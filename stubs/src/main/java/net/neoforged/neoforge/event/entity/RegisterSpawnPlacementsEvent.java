// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: spawn placement rules per entity type (recorded; nothing spawns naturally here). */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    public enum Operation {
        AND,
        OR,
        REPLACE
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    private record Placement<T extends Entity>(SpawnPlacementType placement, Heightmap.Types heightmap,
            SpawnPredicate<T> predicate) {
    }

    /** AND/OR join the predicate with the one already registered for the type; alone if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap,
            SpawnPredicate<T> predicate, Operation operation) {
        Placement<T> old = (Placement<T>) placements.get(type);
        SpawnPredicate<T> joined = predicate;
        if (old != null && operation == Operation.AND) {
            joined = (t, level, reason, pos, random) -> old.predicate().test(t, level, reason, pos, random)
                    && predicate.test(t, level, reason, pos, random);
        } else if (old != null && operation == Operation.OR) {
            joined = (t, level, reason, pos, random) -> old.predicate().test(t, level, reason, pos, random)
                    || predicate.test(t, level, reason, pos, random);
        }
        placements.put(type, new Placement<>(placement, heightmap, joined));
    }

    /** The number of entity types with a placement rule (the launcher reports it). */
    public int size() {
        return placements.size();
    }
}
