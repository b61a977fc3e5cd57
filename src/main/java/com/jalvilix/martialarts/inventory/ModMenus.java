/*
 * Registers the mod's seven menu types under the martialarts namespace through one
 * DeferredRegister. Each holder resolves to its MenuType only after MENUS has been registered with
 * the mod event bus, so calling get() earlier fails. IMenuTypeExtension.create wires each menu's
 * (id, inventory, buffer) constructor, which lets the server send extra bytes when it opens the
 * menu.
 */
package com.jalvilix.martialarts.inventory;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Menu types for the mod. Each client copy is built from its menu's (id, inventory, buffer)
 * constructor; ClientSetup binds a screen to every type here.
 */
public class ModMenus {
    /**
     * Each registry name below becomes martialarts:<name>, so this string has to match the mod id.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "martialarts");

    public static final DeferredHolder<MenuType<?>, MenuType<BackpackMenu>> BACKPACK =
            MENUS.register("backpack", () -> IMenuTypeExtension.create(BackpackMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ProvisionGourdMenu>> PROVISION_GOURD =
            MENUS.register("provision_gourd", () -> IMenuTypeExtension.create(ProvisionGourdMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<StorageMenu>> STORAGE =
            MENUS.register("storage", () -> IMenuTypeExtension.create(StorageMenu::new));
    /**
     * SpiritForgeMenu's constructor calls get() on this holder, so this registration has to be in
     * place before any forge menu is built.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SpiritForgeMenu>> SPIRIT_FORGE =
            MENUS.register("spirit_forge", () -> IMenuTypeExtension.create(SpiritForgeMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<PillFurnaceMenu>> PILL_FURNACE =
            MENUS.register("pill_furnace", () -> IMenuTypeExtension.create(PillFurnaceMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<CosmeticArmorMenu>> COSMETIC_ARMOR =
            MENUS.register("cosmetic_armor", () -> IMenuTypeExtension.create(CosmeticArmorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SectExchangeMenu>> SECT_EXCHANGE =
            MENUS.register("sect_exchange", () -> IMenuTypeExtension.create(SectExchangeMenu::new));
}
