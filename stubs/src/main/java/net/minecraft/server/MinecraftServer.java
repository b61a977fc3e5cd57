// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels, player list and tick count. Tasks handed to execute (from any thread)
 * run on the server thread at the next tick or the next console line.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** Creates and adds a level for the dimension (the launcher makes the overworld). */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void execute(Runnable task) { tasks.add(task); }

    /** No spawn protection in the stand-in. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) { return false; }

    /** Runs the tasks handed to execute so far. */
    public void runPendingTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /**
     * One server tick; in each level the chunks near players load, blocks get their scheduled and
     * random ticks, then entities and block entities tick. After each level, player and entity
     * tick and after the server tick, a Post event.
     */
    public void tickServer() {
        tickCount++;
        runPendingTasks();
        for (ServerLevel level : getAllLevels()) {
            level.advanceTime();
            level.getChunkSource().tick();
            level.tickScheduledBlocks();
            level.tickRandomBlocks();
            for (Entity entity : level.entityList()) {
                if (!entity.isRemoved()) level.tickNonPassenger(entity);
            }
            // A motion the server marked for a player is sent to its client, which moves by it.
            for (ServerPlayer player : level.players()) {
                if (!player.hurtMarked) continue;
                player.hurtMarked = false;
                player.move(MoverType.SELF, player.getDeltaMovement());
            }
            level.tickBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
