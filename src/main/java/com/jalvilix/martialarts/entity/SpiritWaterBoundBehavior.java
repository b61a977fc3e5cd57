/*
 * Keeps water mobs inside water that covers their whole body plus one block of headroom. Every
 * search funnels into one body-box test. That test rejects positions outside the world height or
 * border, in unloaded chunks, touching any non-water block, or colliding. Column and ring scans
 * build on it to pick destinations. The navigation subclass resolves each requested target to such
 * a spot, caching the result briefly, and steers straight along a sampled route when path finding
 * fails. The goals and the per-tick safety hook call the same searches, so changing the test
 * changes where every behaviour lets the mob go.
 */
package com.jalvilix.martialarts.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Movement rules for creatures that are meant to stay fully submerged.
 * These helpers keep the shared search, scanning, collision, initial spawn,
 * and fail-fast rules in one place.
 */
public final class SpiritWaterBoundBehavior {
    /** Water required above the body for a position to count as submerged. */
    public static final double MIN_SURFACE_HEADROOM = 1.0;
    /**
     * Least downward speed forced on a mob that is in water but not fully submerged;
     * tickWaterSafety applies it.
     */
    public static final double SURFACE_DESCENT_SPEED = 0.055;
    public static final int NAVIGATION_VERTICAL_SCAN = 32;
    public static final int NAVIGATION_HORIZONTAL_SCAN = 8;
    public static final int RETURN_HORIZONTAL_SCAN = 12;
    public static final int RETURN_VERTICAL_SCAN = 16;
    public static final int FAILED_RETURN_RETRY_TICKS = 20;
    public static final int RANDOM_SWIM_HORIZONTAL_RANGE = 20;
    public static final int RANDOM_SWIM_VERTICAL_RANGE = 8;
    public static final int RANDOM_SWIM_ATTEMPTS = 8;
    public static final double DIRECT_SWIM_STEP = 10.0;
    public static final double DIRECT_ROUTE_SAMPLE = 0.75;
    /**
     * Speed multiplier handed to the smooth swimming control for when the mob is out of water.
     */
    private static final float OUTSIDE_WATER_SPEED_MODIFIER = 0.25F;
    /**
     * Shrinks the box slightly before flooring, so a face lying exactly on a block boundary does
     * not pull in the neighbouring block.
     */
    private static final double BOX_EPSILON = 0.00001;
    /**
     * How many ticks a resolved navigation target is reused when the same block is requested
     * again.
     */
    private static final int NAVIGATION_CACHE_TICKS = 8;

    private SpiritWaterBoundBehavior() {
    }

    public static <T extends Mob> SmoothSwimmingMoveControl<T> neutralMoveControl(
            T mob,
            int maxPitch,
            int maxYaw,
            float waterSpeedModifier) {
        return new NeutralSwimmingMoveControl<>(mob, maxPitch, maxYaw, waterSpeedModifier);
    }

    /**
     * Water travel without a swim-up stroke: applies the input, moves, and
     * damps the velocity.
     */
    public static void travelInWater(Mob mob, Vec3 input, float inputScale) {
        mob.moveRelative(inputScale, input);
        mob.move(MoverType.SELF, mob.getDeltaMovement());
        // Each call keeps 90% of the velocity, so with no input a speed of 0.5 falls to about 0.29
        // after five calls.
        mob.setDeltaMovement(mob.getDeltaMovement().scale(0.9));
    }

    /**
     * Acts only on a mob that is not yet fully submerged but has water in its own block or up to
     * four blocks below. It then looks straight down up to 32 blocks, widening to two rings of
     * neighbouring columns, and never searches upward.
     */
    public static void settleInitialSpawn(Mob mob) {
        if (isFullySubmerged(mob) || !hasWaterAtOrBelow(mob, 4)) {
            return;
        }
        Vec3 submerged = findSubmergedDestination(
                mob,
                mob.getX(),
                mob.getY(),
                mob.getZ(),
                2,
                NAVIGATION_VERTICAL_SCAN,
                0);
        // When no spot is found, the mob stays where it spawned.
        if (submerged == null) {
            return;
        }
        // Move a freshly spawned mob from the surface to a collision-checked
        // submerged spot below it.
        mob.getNavigation().stop();
        mob.snapTo(submerged.x, submerged.y, submerged.z, mob.getYRot(), 0.0F);
        mob.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Server-only per-tick hook: while tickCount is 0 or 1 it retries the spawn settle, then
     * pushes a partly submerged mob down.
     */
    public static void tickWaterSafety(Mob mob) {
        if (mob.level().isClientSide()) {
            return;
        }
        if (mob.tickCount <= 1) {
            settleInitialSpawn(mob);
        }
        // Nothing happens out of water or when the body is already fully covered.
        if (!mob.isInWater() || isFullySubmerged(mob)) {
            return;
        }
        Vec3 movement = mob.getDeltaMovement();
        // Caps vertical velocity at -0.055: an upward 0.1 becomes -0.055, while a faster sink of
        // -0.2 is kept.
        mob.setDeltaMovement(movement.x, Math.min(movement.y, -SURFACE_DESCENT_SPEED), movement.z);
    }

    public static Goal returnToSubmergedWaterGoal(PathfinderMob mob) {
        return new ReturnToSubmergedWaterGoal(mob);
    }

    /**
     * Random swimming restricted to fully submerged destinations; the interval
     * is clamped to at least ten ticks.
     */
    public static Goal boundedRandomSwimmingGoal(PathfinderMob mob, double speed, int interval) {
        return new BoundedRandomSwimmingGoal(mob, speed, interval);
    }

    public static boolean isFullySubmerged(Mob mob) {
        return isFullySubmergedAt(mob, mob.getX(), mob.getY(), mob.getZ());
    }

    /**
     * Tries the wanted column first, then square rings of columns of growing radius around the
     * wanted block, and returns the first hit. Each column is scanned at the wanted block height,
     * then downward, then upward.
     */
    public static @Nullable Vec3 findSubmergedDestination(
            Mob mob,
            double wantedX,
            double wantedY,
            double wantedZ,
            int horizontalScan,
            int downwardScan,
            int upwardScan) {
        int wantedBlockY = Mth.floor(wantedY);
        Vec3 sameColumn = findInColumn(mob, wantedX, wantedBlockY, wantedZ, downwardScan, upwardScan);
        if (sameColumn != null) {
            return sameColumn;
        }

        BlockPos origin = BlockPos.containing(wantedX, wantedY, wantedZ);
        for (int radius = 1; radius <= horizontalScan; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips interior cells, so each radius visits only its ring: radius 1 checks 8
                    // columns and radius 2 checks 16, so a scan of 2 examines 25 columns in all.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    // Ring columns use block centres, while the first column keeps the exact
                    // requested x and z.
                    double x = origin.getX() + dx + 0.5;
                    double z = origin.getZ() + dz + 0.5;
                    Vec3 candidate = findInColumn(mob, x, wantedBlockY, z, downwardScan, upwardScan);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks a random point 5 to 20 blocks away horizontally and up to 8 blocks above or below,
     * snaps it to a submerged spot within one ring and 8 blocks vertically, and tries up to 8
     * times.
     */
    public static @Nullable Vec3 findRandomSubmergedDestination(PathfinderMob mob) {
        for (int attempt = 0; attempt < RANDOM_SWIM_ATTEMPTS; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 5.0 + mob.getRandom().nextDouble() * 15.0;
            double x = mob.getX() + Math.cos(angle) * radius;
            double z = mob.getZ() + Math.sin(angle) * radius;
            // nextInt(17) minus 8 gives a whole-block vertical offset from -8 to +8.
            double y = mob.getY()
                    + mob.getRandom().nextInt(RANDOM_SWIM_VERTICAL_RANGE * 2 + 1)
                    - RANDOM_SWIM_VERTICAL_RANGE;
            Vec3 candidate = findSubmergedDestination(mob, x, y, z, 1, 8, 8);
            // Rejects spots closer than 4 blocks (squared 16), because snapping can pull a far
            // point back next to the mob.
            if (candidate != null && candidate.distanceToSqr(mob.position()) >= 16.0) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Order matters: the exact height wins, then every lower height up to downwardScan, and only
     * then higher ones, so deeper water is preferred over rising.
     */
    private static @Nullable Vec3 findInColumn(
            Mob mob,
            double x,
            int y,
            double z,
            int downwardScan,
            int upwardScan) {
        if (isFullySubmergedAt(mob, x, y, z)) {
            return new Vec3(x, y, z);
        }
        for (int offset = 1; offset <= downwardScan; offset++) {
            double candidateY = y - offset;
            if (isFullySubmergedAt(mob, x, candidateY, z)) {
                return new Vec3(x, candidateY, z);
            }
        }
        for (int offset = 1; offset <= upwardScan; offset++) {
            double candidateY = y + offset;
            if (isFullySubmergedAt(mob, x, candidateY, z)) {
                return new Vec3(x, candidateY, z);
            }
        }
        return null;
    }

    /**
     * Builds the mob's box with its feet at y. It requires water in every block the box touches,
     * plus the layer reaching one block above its top.
     */
    private static boolean isFullySubmergedAt(Mob mob, double x, double y, double z) {
        Level level = mob.level();
        double halfWidth = mob.getBbWidth() * 0.5;
        AABB body = new AABB(
                x - halfWidth,
                y,
                z - halfWidth,
                x + halfWidth,
                y + mob.getBbHeight(),
                z + halfWidth);
        // Boxes below the world floor, within one block of the ceiling, or past the world border
        // are rejected before any block is read.
        if (body.minY < level.getMinY()
                || body.maxY + MIN_SURFACE_HEADROOM > level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(body)) {
            return false;
        }

        int minX = Mth.floor(body.minX + BOX_EPSILON);
        int maxX = Mth.floor(body.maxX - BOX_EPSILON);
        int minY = Mth.floor(body.minY + BOX_EPSILON);
        // Example: a body 0.6 wide and 0.4 tall at x 10.5, y 62 has minX 10.2 and maxX 10.8, which
        // both floor to 10. maxY floors 63.4 minus epsilon to 63, so blocks 62 and 63 in that
        // column must both be water.
        int maxY = Mth.floor(body.maxY + MIN_SURFACE_HEADROOM - BOX_EPSILON);
        int minZ = Mth.floor(body.minZ + BOX_EPSILON);
        int maxZ = Mth.floor(body.maxZ - BOX_EPSILON);

        for (int blockX = minX; blockX <= maxX; blockX++) {
            for (int blockZ = minZ; blockZ <= maxZ; blockZ++) {
                BlockPos chunkProbe = new BlockPos(blockX, minY, blockZ);
                if (!level.hasChunkAt(chunkProbe)) {
                    // Unloaded chunks count as not submerged; the search never
                    // loads chunks.
                    return false;
                }
                for (int blockY = minY; blockY <= maxY; blockY++) {
                    if (!level.getFluidState(new BlockPos(blockX, blockY, blockZ)).is(FluidTags.WATER)) {
                        return false;
                    }
                }
            }
        }
        // Fluid state ignores block shapes, so the box is also tested for collisions; a
        // waterlogged block with a solid shape passes the water test but fails here.
        return level.noCollision(mob, body);
    }

    /**
     * Probes the mob's own block and up to depth blocks below it. A probe in an unloaded chunk is
     * skipped rather than ending the search.
     */
    private static boolean hasWaterAtOrBelow(Mob mob, int depth) {
        BlockPos origin = mob.blockPosition();
        for (int offset = 0; offset <= depth; offset++) {
            BlockPos probe = origin.below(offset);
            if (mob.level().hasChunkAt(probe)
                    && mob.level().getFluidState(probe).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Smooth swimming control that defers to its parent in most cases and otherwise steers the mob
     * itself toward the wanted position.
     */
    public static final class NeutralSwimmingMoveControl<T extends Mob>
            extends SmoothSwimmingMoveControl<T> {
        private final int maxPitch;
        private final int maxYaw;
        private final float waterSpeedModifier;

        private NeutralSwimmingMoveControl(T mob, int maxPitch, int maxYaw, float waterSpeedModifier) {
            super(mob, maxPitch, maxYaw, waterSpeedModifier, OUTSIDE_WATER_SPEED_MODIFIER, false);
            // Kept locally because the custom branch of tick reads them directly.
            this.maxPitch = maxPitch;
            this.maxYaw = maxYaw;
            this.waterSpeedModifier = waterSpeedModifier;
        }

        @Override
        public void tick() {
            // The parent handles every tick in which the mob is in water or not fully submerged;
            // the code below runs only when isInWater is false while the body test passes.
            if (mob.isInWater() || !isFullySubmerged(mob)) {
                super.tick();
                return;
            }
            // With no active move order, or with navigation finished, every movement input is
            // zeroed.
            if (operation != MoveControl.Operation.MOVE_TO || mob.getNavigation().isDone()) {
                mob.setSpeed(0.0F);
                mob.setXxa(0.0F);
                mob.setYya(0.0F);
                mob.setZza(0.0F);
                return;
            }

            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            double distanceSqr = dx * dx + dy * dy + dz * dz;
            // Within a tiny distance of the target, only the forward input is cleared and rotation
            // is left as it is.
            if (distanceSqr < 2.500000277905201E-7) {
                mob.setZza(0.0F);
                return;
            }

            // Subtracting 90 from the atan2 heading converts it to the game's yaw; rotlerp turns
            // at most maxYaw degrees per tick.
            float wantedYaw = (float) (Mth.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), wantedYaw, maxYaw));
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = mob.getYRot();

            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            mob.setSpeed(speed * waterSpeedModifier);

            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Pitch is negative when the target is above. It is clamped to plus or minus maxPitch
            // and changes at most 5 degrees per tick.
            float wantedPitch = -(float) (Mth.atan2(dy, horizontal) * 180.0D / Math.PI);
            wantedPitch = Mth.clamp(Mth.wrapDegrees(wantedPitch), -maxPitch, maxPitch);
            mob.setXRot(rotateTowards(mob.getXRot(), wantedPitch, 5.0F));

            // The current pitch, converted to radians, splits the speed: at a pitch of -30 degrees
            // the forward input is about 0.87 times the speed and the vertical input 0.5 times it,
            // upward.
            float cos = Mth.cos(mob.getXRot() * 0.017453292F);
            float sin = Mth.sin(mob.getXRot() * 0.017453292F);
            mob.setZza(cos * speed);
            mob.setYya(-sin * speed);
        }
    }

    /**
     * Resolves every moveTo call to a submerged spot first. If the parent's path finder then
     * fails, it cruises directly toward a nearby submerged point, held in directTarget until that
     * point is reached or stops being valid.
     */
    public static final class SubmergedWaterPathNavigation extends WaterBoundPathNavigation {
        private final Mob waterMob;
        /**
         * lastRequest, lastResolved and lastResolveTick form a one-entry cache used by resolve.
         */
        private @Nullable BlockPos lastRequest;
        private @Nullable Vec3 lastResolved;
        /**
         * Non-null while a direct cruise is active; tick, isDone and stop all check it.
         */
        private @Nullable Vec3 directTarget;
        private double directSpeed;
        private int lastResolveTick = Integer.MIN_VALUE;

        public SubmergedWaterPathNavigation(Mob mob, Level level) {
            super(mob, level);
            this.waterMob = mob;
        }

        @Override
        public boolean moveTo(double x, double y, double z, double speedModifier) {
            Vec3 resolved = resolve(x, y, z);
            // An unresolvable target stops any current path or cruise and reports failure.
            if (resolved == null) {
                stop();
                return false;
            }
            return moveToResolved(resolved, speedModifier);
        }

        @Override
        public boolean moveTo(Entity target, double speedModifier) {
            // Entities are resolved by their current position, so a moving target is searched
            // again once it enters a new block or the cache expires.
            Vec3 resolved = resolve(target.getX(), target.getY(), target.getZ());
            if (resolved == null) {
                stop();
                return false;
            }
            return moveToResolved(resolved, speedModifier);
        }

        @Override
        public void tick() {
            if (directTarget == null) {
                super.tick();
                return;
            }
            // The arrival radius grows with body size: width 2 gives 0.75 and width 4 gives 1.0.
            double reached = Math.max(0.75, waterMob.getBbWidth() * 0.25);
            if (waterMob.position().distanceToSqr(directTarget) <= reached * reached
                    || !isFullySubmergedAt(waterMob, directTarget.x, directTarget.y, directTarget.z)) {
                // The direct target is reached or no longer submerged.
                directTarget = null;
                return;
            }
            // While cruising, the wanted position is sent again every tick and the parent's path
            // tick is skipped.
            waterMob.getMoveControl().setWantedPosition(directTarget.x, directTarget.y, directTarget.z, directSpeed);
        }

        @Override
        public boolean isDone() {
            // An active cruise keeps navigation busy even though the parent holds no path.
            return directTarget == null && super.isDone();
        }

        @Override
        public void stop() {
            // Clearing directTarget means stop ends a cruise as well as any path.
            directTarget = null;
            super.stop();
        }

        private boolean moveToResolved(Vec3 resolved, double speedModifier) {
            // Any earlier cruise is dropped before a real path is tried, so a found path always
            // takes over.
            directTarget = null;
            if (super.moveTo(resolved.x, resolved.y, resolved.z, speedModifier)) {
                return true;
            }
            return beginDirectCruise(resolved, speedModifier);
        }

        /**
         * Fallback when no path is found: steers up to ten blocks toward the
         * destination, trying several angles, along a fully submerged straight
         * route.
         */
        private boolean beginDirectCruise(Vec3 resolved, double speedModifier) {
            Vec3 start = waterMob.position();
            Vec3 difference = resolved.subtract(start);
            double distance = difference.length();
            // Targets less than half a block away make the cruise fail at once.
            if (distance < 0.5) {
                return false;
            }
            double horizontal = Math.hypot(difference.x, difference.z);
            // Example: a target 20 blocks east and 5 up is about 20.6 away. Step and
            // horizontalStep are then 10, and verticalStep is 5 × 10 / 20.6 ≈ 2.43, giving a base
            // offset of (10, 2.43, 0) before rotation.
            double step = Math.min(DIRECT_SWIM_STEP, distance);
            // A purely vertical target leaves the horizontal offset at zero, so every steering
            // angle yields the same point.
            double horizontalStep = horizontal < 1.0E-5 ? 0.0 : Math.min(DIRECT_SWIM_STEP, horizontal);
            double verticalStep = difference.y * (step / distance);
            double baseX = horizontal < 1.0E-5 ? 0.0 : difference.x / horizontal * horizontalStep;
            double baseZ = horizontal < 1.0E-5 ? 0.0 : difference.z / horizontal * horizontalStep;
            for (double angle : DIRECT_STEERING_ANGLES) {
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                // Rotates only the horizontal offset about the vertical axis; the vertical step
                // stays the same for every angle.
                double dx = baseX * cos - baseZ * sin;
                double dz = baseX * sin + baseZ * cos;
                Vec3 requested = start.add(dx, verticalStep, dz);
                // Each rotated point is snapped to a submerged spot within two rings and six
                // blocks up or down. It is accepted only if the straight line to it stays
                // submerged.
                Vec3 candidate = findSubmergedDestination(
                        waterMob,
                        requested.x,
                        requested.y,
                        requested.z,
                        2,
                        6,
                        6);
                if (candidate == null || !isDirectRouteClear(start, candidate)) {
                    continue;
                }
                directTarget = candidate;
                directSpeed = speedModifier;
                waterMob.getMoveControl().setWantedPosition(candidate.x, candidate.y, candidate.z, speedModifier);
                return true;
            }
            return false;
        }

        /**
         * Tests evenly spaced points no more than 0.75 blocks apart, skipping the start and
         * including the end: a 10-block route is tested at 14 points.
         */
        private boolean isDirectRouteClear(Vec3 start, Vec3 end) {
            double distance = start.distanceTo(end);
            int samples = Math.max(1, Mth.ceil(distance / DIRECT_ROUTE_SAMPLE));
            for (int sample = 1; sample <= samples; sample++) {
                double progress = sample / (double) samples;
                double x = Mth.lerp(progress, start.x, end.x);
                double y = Mth.lerp(progress, start.y, end.y);
                double z = Mth.lerp(progress, start.z, end.z);
                if (!isFullySubmergedAt(waterMob, x, y, z)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reuses the previous result, even a null one, when the same block is requested again
         * within 8 ticks. For example, a result from tick 100 serves a repeat at tick 108, while a
         * repeat at tick 109 searches again. lastRequest starts null, so the first call always
         * searches.
         */
        private @Nullable Vec3 resolve(double x, double y, double z) {
            BlockPos request = BlockPos.containing(x, y, z);
            if (request.equals(lastRequest)
                    && waterMob.tickCount - lastResolveTick <= NAVIGATION_CACHE_TICKS) {
                return lastResolved;
            }
            lastRequest = request;
            lastResolveTick = waterMob.tickCount;
            // Scans 8 rings out, 32 blocks down and 8 blocks up.
            lastResolved = findSubmergedDestination(
                    waterMob,
                    x,
                    y,
                    z,
                    NAVIGATION_HORIZONTAL_SCAN,
                    NAVIGATION_VERTICAL_SCAN,
                    NAVIGATION_HORIZONTAL_SCAN);
            return lastResolved;
        }
    }

    /**
     * Tried in order: straight ahead, then pairs at 30, 60 and 90 degrees to either side, so the
     * smallest deviation that works wins.
     */
    private static final double[] DIRECT_STEERING_ANGLES = {
            0.0,
            Math.PI / 6.0,
            -Math.PI / 6.0,
            Math.PI / 3.0,
            -Math.PI / 3.0,
            Math.PI / 2.0,
            -Math.PI / 2.0
    };

    /**
     * Holds the MOVE flag. It starts only while the mob is fully submerged, has no controlling
     * passenger and has no target, and ends when any of those fails or navigation finishes.
     */
    private static final class BoundedRandomSwimmingGoal extends Goal {
        private final PathfinderMob mob;
        private final double speed;
        private final int interval;
        private @Nullable Vec3 destination;
        private boolean firstAttempt = true;

        private BoundedRandomSwimmingGoal(PathfinderMob mob, double speed, int interval) {
            this.mob = mob;
            this.speed = speed;
            this.interval = Math.max(10, interval);
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (mob.hasControllingPassenger() || mob.getTarget() != null || !isFullySubmerged(mob)) {
                return false;
            }
            // The first check always searches; later checks go ahead with odds of 1 in interval,
            // so an interval of 40 averages one search per 40 checks.
            if (!firstAttempt && mob.getRandom().nextInt(interval) != 0) {
                return false;
            }
            firstAttempt = false;
            destination = findRandomSubmergedDestination(mob);
            // Starts only if a destination was found and navigation accepted it.
            return destination != null
                    && mob.getNavigation().moveTo(destination.x, destination.y, destination.z, speed);
        }

        @Override
        public boolean canContinueToUse() {
            return destination != null
                    && mob.getTarget() == null
                    && !mob.hasControllingPassenger()
                    && isFullySubmerged(mob)
                    && !mob.getNavigation().isDone();
        }

        @Override
        public void stop() {
            destination = null;
        }
    }

    /**
     * Runs while the mob is not fully submerged. It finds a nearby submerged spot and keeps
     * heading there, issuing the order again every 10 ticks for up to 200 ticks.
     */
    private static final class ReturnToSubmergedWaterGoal extends Goal {
        private final PathfinderMob mob;
        private @Nullable Vec3 destination;
        private int activeTicks;
        private int nextSearchTick;

        private ReturnToSubmergedWaterGoal(PathfinderMob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (mob.hasControllingPassenger()
                    || isFullySubmerged(mob)
                    || mob.tickCount < nextSearchTick) {
                return false;
            }
            // Searches 12 rings out, 16 blocks down and 6 blocks up from the mob's current
            // position.
            destination = findSubmergedDestination(
                    mob,
                    mob.getX(),
                    mob.getY(),
                    mob.getZ(),
                    RETURN_HORIZONTAL_SCAN,
                    RETURN_VERTICAL_SCAN,
                    6);
            if (destination == null) {
                // After a failed search, canUse does not search again for 20 ticks.
                nextSearchTick = mob.tickCount + FAILED_RETURN_RETRY_TICKS;
                return false;
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return destination != null
                    && activeTicks < 200
                    && !isFullySubmerged(mob)
                    && !mob.hasControllingPassenger();
        }

        @Override
        public void start() {
            activeTicks = 0;
            moveTowardDestination();
        }

        @Override
        public void tick() {
            activeTicks++;
            // Orders go out again at ticks 10, 20, 30 and so on; start already issued the first
            // one.
            if (activeTicks % 10 == 0) {
                moveTowardDestination();
            }
        }

        @Override
        public void stop() {
            destination = null;
            // Stopping navigation ends any path or cruise this goal started.
            mob.getNavigation().stop();
        }

        private void moveTowardDestination() {
            if (destination == null) {
                return;
            }
            // In water the order goes through navigation, which resolves it and may cruise; out of
            // water the move control is aimed straight at the spot.
            if (mob.isInWater()) {
                mob.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.15);
            } else {
                mob.getMoveControl().setWantedPosition(destination.x, destination.y, destination.z, 1.15);
            }
        }
    }
}
