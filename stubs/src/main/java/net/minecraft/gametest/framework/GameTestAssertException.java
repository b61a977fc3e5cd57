// Stand-in for the Minecraft host (not served here): the failure a game-test assertion throws.
package net.minecraft.gametest.framework;

/** Thrown by GameTestHelper's assertions and fail(); its message says what went wrong. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
