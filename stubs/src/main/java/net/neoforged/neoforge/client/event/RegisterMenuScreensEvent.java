// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Binds menu types to the screens that show them, in the map the host hands in. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, ScreenConstructor<?>> screens;

    public RegisterMenuScreensEvent(Map<MenuType<?>, ScreenConstructor<?>> screens) {
        this.screens = screens;
    }

    public <M extends AbstractContainerMenu> void register(MenuType<? extends M> type, ScreenConstructor<M> factory) {
        screens.put(type, factory);
    }

    /** Builds the screen for an opened menu. */
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu> {
        AbstractContainerScreen<M> create(M menu, Inventory inventory, Component title);
    }
}
