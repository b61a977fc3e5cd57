// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

public enum RegionType {
    OVERWORLD
}
