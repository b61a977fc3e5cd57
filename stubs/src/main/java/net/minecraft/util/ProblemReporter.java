// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util;

/** Where loading problems are reported; the mod only passes the one that drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
