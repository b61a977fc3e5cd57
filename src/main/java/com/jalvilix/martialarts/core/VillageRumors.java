/*
 * roll has an even chance of producing no rumor at all. Otherwise it picks one of the two landmark
 * types at random and asks locate for it, falling back to the other type when the first is
 * missing. locate uses the chunk generator's nearest-structure lookup within 100 chunks and turns
 * the result into a direction and distance band that encode packs. The public accessors unpack
 * those fields from the int.
 */
package com.jalvilix.martialarts.core;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Rumors about nearby landmarks. A rumor packs the landmark type, one of eight
 * compass directions and a coarse distance band into a single int; 0 means no
 * rumor.
 */
public final class VillageRumors {
    public static final int NONE = 0;

    public static final int ANCIENT_TEMPLE = 0;
    public static final int GRANDMASTER_PAVILION = 1;

    private static final int DIRECTIONS = 8;
    private static final int DISTANCE_BANDS = 3;
    private static final int SEARCH_RADIUS_CHUNKS = 100;

    private VillageRumors() {
    }

    public static int roll(ServerLevel level, BlockPos origin, RandomSource random) {
        if (!random.nextBoolean()) {
            return NONE;
        }
        int firstType = random.nextBoolean() ? ANCIENT_TEMPLE : GRANDMASTER_PAVILION;
        int rumor = locate(level, origin, firstType);
        return rumor != NONE ? rumor : locate(level, origin, firstType == ANCIENT_TEMPLE
                ? GRANDMASTER_PAVILION : ANCIENT_TEMPLE);
    }

    /**
     * Returns NONE when the structure is not registered or none is found within the search radius.
     * Bands split at 512 and 1,024 blocks.
     */
    private static int locate(ServerLevel level, BlockPos origin, int type) {
        String path = type == ANCIENT_TEMPLE ? "ancient_temple" : "grandmaster_pavilion";
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE,
                Identifier.fromNamespaceAndPath("martialarts", path));
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Optional<Holder.Reference<Structure>> holder = structures.get(key);
        if (holder.isEmpty()) {
            return NONE;
        }
        var nearest = level.getChunkSource().getGenerator().findNearestMapStructure(
                level, HolderSet.direct(holder.get()), origin, SEARCH_RADIUS_CHUNKS, false);
        if (nearest == null) {
            return NONE;
        }
        BlockPos target = nearest.getFirst();
        int dx = target.getX() - origin.getX();
        int dz = target.getZ() - origin.getZ();
        double blocks = Math.sqrt((double) dx * dx + (double) dz * dz);
        int distanceBand = blocks < 512.0D ? 0 : blocks < 1_024.0D ? 1 : 2;
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Adding 22.5° centres each 45° sector on its compass point. For example, 350° gives
        // (350+360+22.5) mod 360 = 12.5, and 12.5/45 floors to 0 (north).
        int direction = (int) Math.floor(
                ((angle + 360.0D) + 22.5D) % 360.0D / 45.0D);
        return encode(type, direction, distanceBand);
    }

    private static int encode(int type, int direction, int distanceBand) {
        // The leading 1 keeps every rumor at 1 or above, so 0 stays free for NONE. For example,
        // type 1, direction 2, band 1 gives 1 + 24 + 6 + 1 = 32, and the accessors recover 1, 2
        // and 1 from 31.
        return 1 + type * DIRECTIONS * DISTANCE_BANDS + direction * DISTANCE_BANDS + distanceBand;
    }

    public static boolean isPresent(int rumor) {
        return rumor > NONE;
    }

    public static int type(int rumor) {
        // Math.max turns NONE into type 0, direction 0 and band 0, so callers should check
        // isPresent first.
        return Math.max(0, rumor - 1) / (DIRECTIONS * DISTANCE_BANDS);
    }

    public static int direction(int rumor) {
        return (Math.max(0, rumor - 1) / DISTANCE_BANDS) % DIRECTIONS;
    }

    public static int distanceBand(int rumor) {
        return Math.max(0, rumor - 1) % DISTANCE_BANDS;
    }

    public static String directionName(int direction) {
        return switch (direction) {
            case 0 -> "north";
            case 1 -> "northeast";
            case 2 -> "east";
            case 3 -> "southeast";
            case 4 -> "south";
            case 5 -> "southwest";
            case 6 -> "west";
            default -> "northwest";
        };
    }

    public static String distanceName(int distanceBand) {
        return switch (distanceBand) {
            case 0 -> "near";
            case 1 -> "far";
            default -> "distant";
        };
    }
}
