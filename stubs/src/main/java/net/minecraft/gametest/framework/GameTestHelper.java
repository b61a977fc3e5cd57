// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A running test: its level and origin (positions given to it are relative to the origin), its
 * assertions (a failed one throws GameTestAssertException with the message) and the work it
 * schedules on later ticks. The stand-in runs no test server: whoever runs a test calls tick().
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final TreeMap<Long, List<Runnable>> scheduled = new TreeMap<>();
    private long tick;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin.immutable();
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, Block.UPDATE_ALL);
    }

    public BlockState getBlockState(BlockPos relative) { return level.getBlockState(absolutePos(relative)); }

    public <T extends BlockEntity> T getBlockEntity(BlockPos relative, Class<T> type) {
        BlockEntity entity = level.getBlockEntity(absolutePos(relative));
        if (!type.isInstance(entity)) fail("Expected a " + type.getSimpleName() + " at " + relative + ", found " + entity);
        return type.cast(entity);
    }

    /** A player that is not in the level, in the given game mode. */
    public Player makeMockPlayer(GameType gameType) {
        Player player = new Player(level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public GameType gameMode() { return gameType; }
        };
        gameType.updatePlayerAbilities(player.getAbilities());
        return player;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) fail(message);
    }

    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!Objects.equals(actual, expected)) fail("Expected " + name + " to be " + expected + ", but was " + actual);
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        Block found = getBlockState(relative).getBlock();
        if (found != block) {
            fail("Expected " + BuiltInRegistries.BLOCK.getKey(block) + " at " + relative + ", got " + BuiltInRegistries.BLOCK.getKey(found));
        }
    }

    public void assertBlockState(BlockPos relative, BlockState expected) {
        BlockState found = getBlockState(relative);
        if (!Objects.equals(found, expected)) fail("Expected " + expected + " at " + relative + ", got " + found);
    }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void succeed() { succeeded = true; }

    /** Stand-in plumbing: whether succeed() was reached. */
    public boolean hasSucceeded() { return succeeded; }

    public void runAfterDelay(long ticks, Runnable task) { schedule(tick + ticks, task); }

    public GameTestSequence startSequence() { return new GameTestSequence(this, tick); }

    void schedule(long atTick, Runnable task) {
        scheduled.computeIfAbsent(atTick, t -> new ArrayList<>()).add(task);
    }

    /** Stand-in plumbing: advances the test one tick and runs the work that falls due; a failed assertion propagates. */
    public void tick() {
        tick++;
        for (Map.Entry<Long, List<Runnable>> due; (due = scheduled.firstEntry()) != null && due.getKey() <= tick; ) {
            scheduled.remove(due.getKey());
            due.getValue().forEach(Runnable::run);
        }
    }
}
