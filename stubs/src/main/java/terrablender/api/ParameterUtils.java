// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.biome.Climate;

/**
 * Named climate bands (evenly spaced placeholders; NEUTRAL is the band the mod's comments give) and
 * a builder for every combination of chosen bands.
 */
public class ParameterUtils {
    public enum Continentalness {
        /**
         * In this stub NEAR_INLAND and MID_INLAND meet at 0.0. TerraBlender uses vanilla's bounds,
         * -0.11 to 0.03 and 0.03 to 0.3, while FAR_INLAND matches here.
         */
        NEAR_INLAND(-0.1F, 0.0F),
        MID_INLAND(0.0F, 0.3F),
        FAR_INLAND(0.3F, 1.0F);

        private final Climate.Parameter parameter;

        Continentalness(float min, float max) {
            this.parameter = Climate.Parameter.span(min, max);
        }

        public Climate.Parameter parameter() {
            return parameter;
        }

        public static Climate.Parameter span(Continentalness min, Continentalness max) {
            return Climate.Parameter.span(min.parameter(), max.parameter());
        }
    }

    public enum Depth {
        SURFACE(0.0F),
        FLOOR(1.0F);

        private final Climate.Parameter parameter;

        Depth(float value) {
            this.parameter = Climate.Parameter.point(value);
        }

        Climate.Parameter parameter() {
            return parameter;
        }
    }

    public enum Erosion {
        /**
         * These four bands split -1.0 to 0.0 into even quarters. TerraBlender uses vanilla's
         * uneven erosion bounds: -1.0, -0.78, -0.375, -0.2225 and 0.05.
         */
        EROSION_0(-1.0F, -0.75F),
        EROSION_1(-0.75F, -0.5F),
        EROSION_2(-0.5F, -0.25F),
        EROSION_3(-0.25F, 0.0F);

        private final Climate.Parameter parameter;

        Erosion(float min, float max) {
            this.parameter = Climate.Parameter.span(min, max);
        }

        public Climate.Parameter parameter() {
            return parameter;
        }

        public static Climate.Parameter span(Erosion min, Erosion max) {
            return Climate.Parameter.span(min.parameter(), max.parameter());
        }
    }

    public enum Humidity {
        FULL_RANGE(-1.0F, 1.0F);

        private final Climate.Parameter parameter;

        Humidity(float min, float max) {
            this.parameter = Climate.Parameter.span(min, max);
        }

        public Climate.Parameter parameter() {
            return parameter;
        }
    }

    /** Builds one ParameterPoint for every combination of the values given per axis. */
    public static class ParameterPointListBuilder {
        private final List<Climate.Parameter> temperatures = new ArrayList<>();
        private final List<Climate.Parameter> humidities = new ArrayList<>();
        private final List<Climate.Parameter> continentalnesses = new ArrayList<>();
        private final List<Climate.Parameter> erosions = new ArrayList<>();
        private final List<Climate.Parameter> depths = new ArrayList<>();
        private final List<Climate.Parameter> weirdnesses = new ArrayList<>();

        public ParameterPointListBuilder temperature(Climate.Parameter... values) {
            temperatures.addAll(List.of(values));
            return this;
        }

        public ParameterPointListBuilder humidity(Climate.Parameter... values) {
            humidities.addAll(List.of(values));
            return this;
        }

        public ParameterPointListBuilder continentalness(Climate.Parameter... values) {
            continentalnesses.addAll(List.of(values));
            return this;
        }

        public ParameterPointListBuilder erosion(Climate.Parameter... values) {
            erosions.addAll(List.of(values));
            return this;
        }

        public ParameterPointListBuilder depth(Depth... values) {
            for (Depth depth : values) depths.add(depth.parameter());
            return this;
        }

        public ParameterPointListBuilder weirdness(Climate.Parameter... values) {
            weirdnesses.addAll(List.of(values));
            return this;
        }

        public List<Climate.ParameterPoint> build() {
            List<Climate.ParameterPoint> points = new ArrayList<>();
            for (Climate.Parameter t : temperatures)
                for (Climate.Parameter h : humidities)
                    for (Climate.Parameter c : continentalnesses)
                        for (Climate.Parameter e : erosions)
                            for (Climate.Parameter d : depths)
                                for (Climate.Parameter w : weirdnesses)
                                    points.add(new Climate.ParameterPoint(t, h, c, e, d, w));
            return points;
        }
    }

    public enum Temperature {
        FROZEN(-1.0F, -0.5F),
        NEUTRAL(-0.15F, 0.2F),
        /**
         * HOT starts at 0.5 in this stub, while TerraBlender's HOT starts at vanilla's 0.55.
         */
        HOT(0.5F, 1.0F);

        private final Climate.Parameter parameter;

        Temperature(float min, float max) {
            this.parameter = Climate.Parameter.span(min, max);
        }

        public Climate.Parameter parameter() {
            return parameter;
        }
    }

    public enum Weirdness {
        FULL_RANGE(-1.0F, 1.0F);

        private final Climate.Parameter parameter;

        Weirdness(float min, float max) {
            this.parameter = Climate.Parameter.span(min, max);
        }

        public Climate.Parameter parameter() {
            return parameter;
        }
    }
}
