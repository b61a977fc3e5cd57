// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;

public class DataComponents {
    /**
     * Each key is only a name, with no codec and no registry entry; Minecraft registers every
     * component type with its save and network codecs.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<Consumable> CONSUMABLE = new DataComponentType<>("consumable");
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color");
    public static final DataComponentType<Tool> TOOL = new DataComponentType<>("tool");
    public static final DataComponentType<Weapon> WEAPON = new DataComponentType<>("weapon");
}
