// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
    /** Which worn layer is drawn. */
    public enum LayerType {
        HUMANOID, HUMANOID_LEGGINGS
    }
}
