// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

/** An int drawn each time it is used; data here gives fixed numbers only. */
public abstract class IntProvider {
    /** A plain number read as a constant provider. */
    public static final Codec<IntProvider> CODEC = Codec.INT.xmap(Constant::new, provider -> ((Constant) provider).value);

    public abstract int sample(RandomSource random);

    private static final class Constant extends IntProvider {
        private final int value;

        private Constant(int value) {
            this.value = value;
        }

        @Override
        public int sample(RandomSource random) {
            return value;
        }
    }
}
