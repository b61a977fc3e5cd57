// Stand-in for blaze3d (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
