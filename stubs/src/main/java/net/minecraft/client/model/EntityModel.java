// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model;

public abstract class EntityModel<T> extends Model<T> {
}
