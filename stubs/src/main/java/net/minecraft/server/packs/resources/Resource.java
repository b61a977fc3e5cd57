// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

/** One asset that a resource manager found. */
public class Resource {
}
