/*
 * Lists the spirit tree shapes and their string ids, plus a codec between the two.
 */
package com.jalvilix.martialarts.worldgen.tree;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;

public enum SpiritTreeShape {
    GINKGO("ginkgo"),
    PINE("pine"),
    IRONWOOD("ironwood");

    /**
     * Decoding needs an exact, case-sensitive id match, and an unknown id gives an error result
     * naming it. Encoding writes the id back.
     */
    public static final Codec<SpiritTreeShape> CODEC = Codec.STRING.comapFlatMap(
            id -> Arrays.stream(values())
                    .filter(shape -> shape.id.equals(id))
                    .findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown spiritual tree shape: " + id)),
            SpiritTreeShape::id);

    private final String id;

    SpiritTreeShape(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
