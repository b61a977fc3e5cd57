/*
 * Declares the legendary artifact types as static constants, each registered through
 * LegendaryArtifactType.register under the "martialarts" namespace as this class initializes. Four
 * constants go through the private helper, which always passes enabled = true. The compass calls
 * register directly with false. Items are supplied through lambdas, so ModItems is read only when
 * a supplier is invoked, not during this class's initialization.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.item.ModItems;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class LegendaryArtifactTypes {
    /**
     * The gourd is the only type here with a nonzero hard charge cap (512.0), and one of two, with
     * the disc, that has a secondary action key.
     */
    public static final LegendaryArtifactType SWALLOWING_HEAVEN_GOURD = register(
            "swallowing_heaven_gourd",
            512.0,
            1,
            "artifact.martialarts.gourd.absorb",
            "artifact.martialarts.gourd.release",
            () -> ModItems.SWALLOWING_HEAVEN_GOURD.get());

    /**
     * A null secondary key gives the seal only a primary action key; the lotus below is set up the
     * same way.
     */
    public static final LegendaryArtifactType MOUNTAIN_RIVER_IMPERIAL_SEAL = register(
            "mountain_river_imperial_seal",
            0.0,
            1,
            "artifact.martialarts.seal.domain",
            null,
            () -> ModItems.MOUNTAIN_RIVER_IMPERIAL_SEAL.get());

    public static final LegendaryArtifactType SAMSARA_NIRVANA_LOTUS = register(
            "samsara_nirvana_lotus",
            0.0,
            1,
            "artifact.martialarts.lotus.rebirth",
            null,
            () -> ModItems.SAMSARA_NIRVANA_LOTUS.get());

    public static final LegendaryArtifactType MYRIAD_FORMATION_DISC = register(
            "myriad_formation_disc",
            0.0,
            1,
            "artifact.martialarts.myriad_disc.project",
            "artifact.martialarts.myriad_disc.void",
            () -> ModItems.MYRIAD_FORMATION_DISC.get());

    /** Registered directly because, unlike the others, it is not flagged as enabled and has no action keys. */
    public static final LegendaryArtifactType STARFOLD_MOTHER_COMPASS = LegendaryArtifactType.register(
            Identifier.fromNamespaceAndPath("martialarts", "starfold_mother_compass"),
            () -> ModItems.STARFOLD_MOTHER_COMPASS.get(),
            0.0,
            false,
            1,
            null,
            null);

    private LegendaryArtifactTypes() {}

    /**
     * Calling this static method forces class initialization first, so the five register calls
     * above have run before LegendaryArtifactType.values() is read.
     */
    public static Collection<LegendaryArtifactType> values() {
        return LegendaryArtifactType.values();
    }

    /**
     * Builds the namespaced identifier from the path and reorders the arguments into register's
     * order, with the item supplier before the cap and the enabled flag fixed to true.
     */
    private static LegendaryArtifactType register(
            String path,
            double hardChargeCap,
            int requiredRealm,
            String primaryKey,
            String secondaryKey,
            Supplier<? extends LegendaryArtifactItem> item) {
        return LegendaryArtifactType.register(
                Identifier.fromNamespaceAndPath("martialarts", path),
                item,
                hardChargeCap,
                true,
                requiredRealm,
                primaryKey,
                secondaryKey);
    }
}
