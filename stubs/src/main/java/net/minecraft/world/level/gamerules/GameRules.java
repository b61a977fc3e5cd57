// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.gamerules;

/** A level's game rule values; nothing here changes a rule, so each has its default. */
public class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", true);

    public <T> T get(GameRule<T> rule) {
        return rule.defaultValue();
    }
}
