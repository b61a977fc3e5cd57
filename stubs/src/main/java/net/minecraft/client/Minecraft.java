// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client;

import java.io.File;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * The one client. The host sets player, level and gameMode when the client player joins and
 * clears them when it leaves; while there is a player the client counts as connected.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    /** The folder the game keeps its files in: ./run, or the system property standin.gameDir. */
    public final File gameDirectory = new File(System.getProperty("standin.gameDir", "run"));
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    private final Window window = new Window();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final GameNarrator narrator = new GameNarrator();

    private Minecraft() {
        gameDirectory.mkdirs();
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    /** The entity the camera looks from: the player. */
    public Entity getCameraEntity() {
        return player;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public String getLaunchedVersion() {
        return "stand-in";
    }
}

