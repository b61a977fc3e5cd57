// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;

import net.minecraft.world.entity.Relative;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.TextFilter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import net.minecraft.world.entity.player.Input;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final TextFilter textFilter = new TextFilter();
    private final Set<ResourceKey<Recipe<?>>> knownRecipes = new HashSet<>();
    private int containerCounter;
    private Component menuTitle = Component.empty();
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile,
            ClientInformation clientInformation) {
        super(level, gameProfile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        GameType.SURVIVAL.updatePlayerAbilities(getAbilities());
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The player as a command source: an operator has level 4, any other player the ordinary level 0. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, level(), position(),
                server.getPlayerList().isOp(getUUID()) ? 4 : 0);
    }

    /** A player moves itself between levels; the old level forgets it and the new one takes it in. */
    @Override
    public boolean teleportTo(ServerLevel destination, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        ServerLevel origin = level();
        if (destination == origin) {
            return super.teleportTo(destination, x, y, z, relatives, yRot, xRot, setCamera);
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.dimension())).isCanceled()) {
            return false;
        }
        stopRiding();
        origin.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        destination.addFreshEntity(this);
        super.teleportTo(destination, x, y, z, relatives, yRot, xRot, setCamera);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        return true;
    }

    @Override
    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public TextFilter getTextFilter() {
        return textFilter;
    }

    /** Adds the recipes to the player's recipe book. */
    public void awardRecipesByKey(List<ResourceKey<Recipe<?>>> recipes) {
        knownRecipes.addAll(recipes);
    }

    /** As openMenu, after writing the extra data the client's menu would be built from. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        extraData.accept(new RegistryFriendlyByteBuf(Unpooled.buffer()));
        return openMenu(provider);
    }

    /** Closes the open menu and opens the provider's, announcing it with PlayerContainerEvent.Open. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /** The title the open menu's provider gave, which the host sends to the client with the menu. */
    public Component menuTitle() {
        return menuTitle;
    }

    /** The open menu closes once the player may no longer use it (its block gone or out of reach). */
    @Override
    public void tick() {
        super.tick();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /** The view distance the client asked for; the stand-in's client asks for the server's. */
    public int requestedViewDistance() {
        return server.getPlayerList().getViewDistance();
    }

    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView(chunkPosition(), Math.min(requestedViewDistance(), server.getPlayerList().getViewDistance()));
    }

    /** The movement keys the client last reported holding (the launcher's "move" input). */
    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        lastClientInput = input;
    }

    /** Chat and action-bar messages are printed to the console. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[to " + getScoreboardName() + " (action bar)] " + message.getString());
    }
}
