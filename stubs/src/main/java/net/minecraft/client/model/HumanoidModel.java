// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T> extends EntityModel<T> {
}
