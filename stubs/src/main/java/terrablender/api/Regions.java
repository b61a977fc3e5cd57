// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The registered regions per dimension type (recorded; nothing is generated here). */
public class Regions {
    private static final Map<RegionType, List<Region>> REGIONS = new EnumMap<>(RegionType.class);

    public static synchronized void register(Region region) {
        REGIONS.computeIfAbsent(region.getType(), type -> new ArrayList<>()).add(region);
    }

    public static synchronized List<Region> get(RegionType type) {
        return List.copyOf(REGIONS.getOrDefault(type, List.of()));
    }
}
