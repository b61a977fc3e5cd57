// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package com.mojang.logging;

public class LogUtils {
}
