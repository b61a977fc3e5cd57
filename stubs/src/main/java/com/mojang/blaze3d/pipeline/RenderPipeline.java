// Stand-in for blaze3d (not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

/** A named GPU pipeline; drawing does nothing here. */
public record RenderPipeline(String name) {
}
