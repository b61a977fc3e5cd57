// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.biome;

/** Climate parameters in quantized units (value x 10000), as biome sources compare them. */
public class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    public static long quantizeCoord(float coord) {
        return (long) (coord * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(long coord) {
        return (float) coord / QUANTIZATION_FACTOR;
    }

    /** A closed range [min, max]. */
    public record Parameter(long min, long max) {
        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        public static Parameter span(Parameter min, Parameter max) {
            return new Parameter(min.min(), max.max());
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
                                 Parameter erosion, Parameter depth, Parameter weirdness) {
    }
}
