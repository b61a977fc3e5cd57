/*
 * A goal that puts a mob to sleep in a bed while it is dark and keeps it there. canUse either
 * adopts a bed the mob already sleeps in or, when the mob is unthreatened, scans nearby blocks for
 * a free bed head, with scans limited by a cooldown. start and tick walk the mob to that bed and
 * put it to sleep once it is within 2 blocks. canContinueToUse and stop end the goal on daylight,
 * a threat, a lost bed, or a path that ends short of the bed. The static helpers halt all
 * movement, pin the sleeper to its bed each tick, and wake it when it is light or the bed is gone.
 */
package com.jalvilix.martialarts.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** Sends the mob to the nearest free bed when it is dark outside and keeps it asleep there. */
public class SleepAtNightGoal extends Goal {
    private final PathfinderMob mob;
    private BlockPos bedPos;
    /**
     * Counts down only on canUse calls made at rest time with no threat, which spaces out the
     * costly bed scans.
     */
    private int searchCooldown;

    public SleepAtNightGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.isSleeping()) {
            // A mob that is already asleep, for example after a reload, keeps its current bed
            // without a scan.
            bedPos = mob.getSleepingPos().orElse(null);
            return bedPos != null;
        }
        if (!isRestTime() || isThreatened()) return false;
        if (searchCooldown > 0) {
            searchCooldown--;
            return false;
        }
        // Set before scanning, so a failed scan also waits 60 calls before the next one.
        searchCooldown = 60;
        bedPos = findFreeBed();
        return bedPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (bedPos == null || !isRestTime()) return false;
        if (mob.isSleeping()) {
            // While asleep, the goal continues only while the mob is in the same bed and that
            // block is still a bed head.
            return mob.getSleepingPos().filter(bedPos::equals).isPresent()
                    && isBedHead(mob.level().getBlockState(bedPos));
        }
        // While awake, the goal stops on a threat, a bed that is no longer free, or a finished
        // path that did not get within sleeping range.
        return !isThreatened()
                && isFreeBedHead(mob.level().getBlockState(bedPos))
                && (!mob.getNavigation().isDone() || isCloseEnoughToSleep());
    }

    @Override
    public void start() {
        if (bedPos == null) return;
        if (mob.isSleeping()) {
            maintainSleepingState(mob);
        } else {
            stopMovement(mob);
            moveToBed();
        }
    }

    @Override
    public void tick() {
        if (bedPos == null) return;
        if (mob.isSleeping()) {
            maintainSleepingState(mob);
        } else if (isCloseEnoughToSleep()) {
            BlockState state = mob.level().getBlockState(bedPos);
            // Occupancy is rechecked on arrival because another sleeper may have taken the bed;
            // clearing bedPos makes canContinueToUse return false.
            if (isFreeBedHead(state)) {
                stopMovement(mob);
                mob.startSleeping(bedPos);
                maintainSleepingState(mob);
            } else {
                bedPos = null;
                stopMovement(mob);
            }
        } else if (mob.getNavigation().isDone()) {
            // Starts a new path if navigation ended before the mob got close enough.
            moveToBed();
        }
    }

    @Override
    public void stop() {
        stopMovement(mob);
        if (mob.isSleeping()) mob.stopSleeping();
        bedPos = null;
        // Ensures at least 100 calls before the next scan; for example, a remaining 60 becomes
        // 100.
        searchCooldown = Math.max(searchCooldown, 100);
    }

    private boolean isRestTime() {
        return mob.level().isDarkOutside();
    }

    private boolean isThreatened() {
        // A remembered attacker counts as a threat for as long as the mob still reports it.
        return mob.getTarget() != null || mob.getLastHurtByMob() != null;
    }

    private boolean isCloseEnoughToSleep() {
        // Measured from the centre of the bed block, with a 2.0-block limit.
        return bedPos != null && bedPos.closerToCenterThan(mob.position(), 2.0);
    }

    private void moveToBed() {
        mob.getNavigation().moveTo(bedPos.getX() + 0.5, bedPos.getY(), bedPos.getZ() + 0.5, 0.9);
    }

    private BlockPos findFreeBed() {
        // Scans around the home position when a home radius is set, otherwise around the mob: a 33
        // × 7 × 33 box, 7623 blocks in all.
        BlockPos center = mob.getHomeRadius() > 0
                ? mob.getHomePosition()
                : mob.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -16; x <= 16; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -16; z <= 16; z++) {
                    cursor.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    BlockState state = mob.level().getBlockState(cursor);
                    if (!isFreeBedHead(state)) continue;
                    // Distance is measured from the mob, not the scan centre; on a tie, the first
                    // bed found is kept.
                    double dist = mob.blockPosition().distSqr(cursor);
                    if (dist < bestDist) {
                        bestDist = dist;
                        // The copy is needed because the cursor keeps changing.
                        best = cursor.immutable();
                    }
                }
            }
        }
        return best;
    }

    private static boolean isBedHead(BlockState state) {
        return state.getBlock() instanceof BedBlock
                && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    private static boolean isFreeBedHead(BlockState state) {
        return isBedHead(state) && !state.getValue(BedBlock.OCCUPIED);
    }

    static void stopMovement(PathfinderMob mob) {
        // Also clears the brain's walk memories, so brain-driven movement stops along with
        // navigation.
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        mob.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        mob.stopInPlace();
        mob.getMoveControl().setWait();
        mob.setJumping(false);
    }

    static void maintainSleepingState(PathfinderMob mob) {
        if (!mob.isSleeping()) return;
        BlockPos sleepingPos = mob.getSleepingPos().orElse(null);
        BlockState bedState = sleepingPos == null
                ? null
                : mob.level().getBlockState(sleepingPos);
        if (sleepingPos == null
                || !mob.level().isDarkOutside()
                || !isBedHead(bedState)) {
            stopMovement(mob);
            mob.stopSleeping();
            return;
        }

        // Marking the bed occupied makes isFreeBedHead reject it for every other mob.
        if (!bedState.getValue(BedBlock.OCCUPIED)) {
            bedState.setBedOccupied(mob.level(), sleepingPos, mob, true);
        }
        stopMovement(mob);
        double bedX = sleepingPos.getX() + 0.5;
        double bedY = sleepingPos.getY() + 0.6875;
        double bedZ = sleepingPos.getZ() + 0.5;
        double dx = mob.getX() - bedX;
        double dy = mob.getY() - bedY;
        double dz = mob.getZ() - bedZ;
        // Moves the mob only when it has drifted more than 0.001 blocks, since the squared
        // distance is compared with 1e-6.
        if (dx * dx + dy * dy + dz * dz > 1e-6) {
            mob.setPos(bedX, bedY, bedZ);
        }
    }
}
