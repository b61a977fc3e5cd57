package com.jalvilix.martialarts.worldgen.smallworld;

import com.jalvilix.martialarts.artifact.PagodaService;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Shared decisions for small-world dimensions that must remain spatially sealed. */
public final class DimensionSafety {
    private DimensionSafety() {
    }

    /** The Pagoda dimension and every small world are sealed. */
    public static boolean isSpatiallySealed(ResourceKey<Level> dimension) {
        return dimension != null
                && (dimension.equals(PagodaService.PAGODA_LEVEL) || SmallWorldType.isSmallWorld(dimension));
    }

    /** Routes touching the Pagoda, or crossing into or out of a small world, are blocked. */
    public static boolean blocksPortableRoute(ResourceKey<Level> source, ResourceKey<Level> destination) {
        // A missing endpoint counts as blocked, so a route with an unknown side never passes.
        if (source == null || destination == null) return true;
        if (source.equals(PagodaService.PAGODA_LEVEL) || destination.equals(PagodaService.PAGODA_LEVEL)) return true;
        // Moving inside one small world is allowed; only crossing its boundary is blocked. The
        // Pagoda check above has already blocked every route touching it, including one from the
        // Pagoda to itself.
        return !source.equals(destination)
                && (SmallWorldType.isSmallWorld(source) || SmallWorldType.isSmallWorld(destination));
    }

    /** Void endpoints are only allowed in known, unsealed dimensions. */
    public static boolean allowsVoidEndpoint(ResourceKey<Level> dimension) {
        // Null is refused here too, so an unknown dimension never accepts a void endpoint.
        return dimension != null && !isSpatiallySealed(dimension);
    }

    /** Suppress remote coordinate tracking to and from every explicitly sealed location. */
    public static boolean blocksRemoteTracking(ResourceKey<Level> source, ResourceKey<Level> destination) {
        if (source == null || destination == null) return true;
        return isSpatiallySealed(source) || isSpatiallySealed(destination);
    }
}
