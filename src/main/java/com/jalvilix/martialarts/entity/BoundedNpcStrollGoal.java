package com.jalvilix.martialarts.entity;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Random stroll that only accepts targets inside the NPC's post, so the NPC
 *  paces its zone instead of wandering off. */
public final class BoundedNpcStrollGoal extends WaterAvoidingRandomStrollGoal {

    /**
     * Strolls are only accepted if the target is within this distance of the post.
     */
    private final NpcPost post;
    private final double radius;

    public BoundedNpcStrollGoal(PathfinderMob mob, double speed, NpcPost post, double radius) {
        super(mob, speed);
        this.post = post;
        this.radius = radius;
    }

    @Override
    @Nullable
    protected Vec3 getPosition() {
        // Retry a few times and keep the first candidate that lands inside the post.
        for (int i = 0; i < 4; i++) {
            // Each call makes a new random pick, which may be null.
            Vec3 candidate = super.getPosition();
            if (candidate != null && post.contains(candidate, radius)) {
                return candidate;
            }
        }
        // After four misses the goal gets no target on this attempt and does not start.
        return null;
    }
}
