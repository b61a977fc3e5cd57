// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

public class ParameterUtils {
    public enum Continentalness {
        ;
    }
    public enum Depth {
        ;
    }
    public enum Erosion {
        ;
    }
    public enum Humidity {
        ;
    }
    public static class ParameterPointListBuilder {
    }
    public enum Temperature {
        ;
    }
    public enum Weirdness {
        ;
    }
}
