// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

/** The outcome of a use: a success consumes the action, pass and try-with-empty-hand hand it on, fail stops it. */
public class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("SUCCESS_SERVER", true);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);
    public static final InteractionResult TRY_WITH_EMPTY_HAND = new InteractionResult("TRY_WITH_EMPTY_HAND", false);
    public static final Fail FAIL = new Fail();

    private final String name;
    private final boolean consumesAction;

    private InteractionResult(String name, boolean consumesAction) {
        this.name = name;
        this.consumesAction = consumesAction;
    }

    public boolean consumesAction() { return consumesAction; }

    @Override
    public String toString() { return name; }

    public static final class Fail extends InteractionResult {
        private Fail() {
            super("FAIL", false);
        }
    }
}
