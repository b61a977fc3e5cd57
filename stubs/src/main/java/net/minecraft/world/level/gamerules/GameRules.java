// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** A level's game rule values; a rule never set has its default. */
public class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }
}
