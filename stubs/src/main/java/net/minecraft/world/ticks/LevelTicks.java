// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Ticks scheduled for a type (a block) at positions, each due at a game time. */
public class LevelTicks<T> {
    private record Scheduled<T>(BlockPos pos, T type, long dueTick) {}

    private final List<Scheduled<T>> scheduled = new ArrayList<>();

    /** Stand-in plumbing: queues a tick; one already queued for the same type and position stays as it is. */
    public void schedule(BlockPos pos, T type, long dueTick) {
        for (Scheduled<T> tick : scheduled) if (tick.pos().equals(pos) && tick.type() == type) return;
        scheduled.add(new Scheduled<>(pos.immutable(), type, dueTick));
    }

    /** Drops every tick queued inside the box. */
    public void clearArea(BoundingBox box) {
        scheduled.removeIf(tick -> box.isInside(tick.pos()));
    }

    /** Stand-in plumbing: takes out the ticks due by the game time and runs them, earliest first. */
    public void runDue(long gameTime, BiConsumer<BlockPos, T> run) {
        List<Scheduled<T>> due = scheduled.stream().filter(tick -> tick.dueTick() <= gameTime)
                .sorted(Comparator.comparingLong(Scheduled::dueTick)).toList();
        scheduled.removeAll(due);
        for (Scheduled<T> tick : due) run.accept(tick.pos(), tick.type());
    }
}
