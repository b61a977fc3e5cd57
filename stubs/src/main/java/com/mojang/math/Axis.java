// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package com.mojang.math;

public class Axis {
}
