// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.gametest.framework;

/** Steps scheduled one after another on the helper's ticks, from the tick the sequence starts. */
public class GameTestSequence {
    private final GameTestHelper helper;
    private long cursor;

    GameTestSequence(GameTestHelper helper, long start) {
        this.helper = helper;
        this.cursor = start;
    }

    public GameTestSequence thenIdle(int ticks) {
        cursor += ticks;
        return this;
    }

    public GameTestSequence thenExecute(Runnable step) {
        helper.schedule(++cursor, step);
        return this;
    }

    /** Runs the step on each of the next ticks. */
    public GameTestSequence thenExecuteFor(int ticks, Runnable step) {
        for (int i = 0; i < ticks; i++) helper.schedule(++cursor, step);
        return this;
    }

    public void thenSucceed() {
        helper.schedule(++cursor, helper::succeed);
    }
}
