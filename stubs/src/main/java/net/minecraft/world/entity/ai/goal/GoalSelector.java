// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The goals of a mob by priority (a lower number comes first). A full pass (tick) stops the running
 * goals that may not continue, then starts each idle goal that can be used and whose flags are free
 * or held by a running goal of a lower priority (which it interrupts), then ticks the running goals.
 * The mob runs a full pass every other tick; in between only the goals that need every tick are ticked.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> holders = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void tick() {
        for (Entry entry : goals) {
            if (entry.running && !entry.goal.canContinueToUse()) entry.stop();
        }
        for (Entry entry : goals) {
            if (entry.running || !entry.goal.flags.stream().allMatch(flag -> entry.mayTake(holders.get(flag)))
                    || !entry.goal.canUse()) continue;
            for (Goal.Flag flag : entry.goal.flags) {
                Entry holder = holders.put(flag, entry);
                if (holder != null && holder.running) holder.stop();
            }
            entry.running = true;
            entry.goal.start();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean all) {
        for (Entry entry : goals) {
            if (entry.running && (all || entry.goal.requiresUpdateEveryTick())) entry.goal.tick();
        }
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        /** A flag is free, or its holder stopped, or runs at a lower priority. */
        private boolean mayTake(Entry holder) {
            return holder == null || !holder.running || holder.priority > priority;
        }

        private void stop() {
            running = false;
            goal.stop();
        }
    }
}
