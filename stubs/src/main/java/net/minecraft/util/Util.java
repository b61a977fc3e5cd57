// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public class Util {
    public static Executor backgroundExecutor() {
        return ForkJoinPool.commonPool();
    }
}
