// Stand-in for TerraBlender (not served here): only the members this mod calls.
package terrablender.api;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.SurfaceRules;

/** Surface rules added by mods, per category and owner (recorded; nothing is generated here). */
public class SurfaceRuleManager {
    private static final Map<RuleCategory, Map<String, RuleBuilder>> RULES = new EnumMap<>(RuleCategory.class);

    /** Builds the rules once the biome lookup they test against exists. */
    @FunctionalInterface
    public interface RuleBuilder {
        SurfaceRules.RuleSource build(HolderGetter<Biome> biomes);
    }

    public enum RuleCategory {
        OVERWORLD
    }

    public static synchronized void addSurfaceRules(RuleCategory category, String modId, RuleBuilder rules) {
        RULES.computeIfAbsent(category, c -> new LinkedHashMap<>()).put(modId, rules);
    }
}
