// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model;

public class QuadrupedModel<T> extends EntityModel<T> {
}
