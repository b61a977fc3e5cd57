/*
 * Keeps one anchor block and its dimension id for a mob, keeps the mob's home tethered to it, and
 * clears targets or pulls the mob back when limits are passed. ensure sets up or re-anchors the
 * post, enforce applies the limits, and save and load persist both fields under a caller-chosen
 * key prefix. While the anchor is null, nothing is limited: allowsTarget and contains accept any
 * position, and enforce never pulls the mob back.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A small, shared "living home" for NPCs and beasts. It remembers the post,
 * drops targets outside the defense radius, and walks the mob back when it
 * strays too far from the post.
 */
public final class NpcPost {
    /**
     * Null until the first ensure, or after loading data that has no saved anchor.
     */
    @Nullable
    private BlockPos anchor;
    /**
     * An empty string means the dimension is unknown; ensure then records the current one without
     * moving the anchor.
     */
    private String dimension = "";

    /**
     * On the first call the anchor is the mob's existing home, or else its current block. If the
     * mob is now in another dimension, the anchor moves to where it stands and its target and path
     * are dropped, so it does not chase a post it cannot reach.
     */
    public void ensure(PathfinderMob mob, int homeRadius) {
        String here = mob.level().dimension().identifier().toString();
        if (anchor == null) {
            anchor = mob.hasHome() ? mob.getHomePosition().immutable() : mob.blockPosition().immutable();
            dimension = here;
        } else if (dimension.isEmpty()) {
            dimension = here;
        } else if (!dimension.equals(here)) {
            anchor = mob.blockPosition().immutable();
            dimension = here;
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        // Re-tether the mob's home whenever it no longer matches the post.
        if (!mob.hasHome() || mob.getHomeRadius() != homeRadius || !mob.getHomePosition().equals(anchor)) {
            mob.setHomeTo(anchor, homeRadius);
        }
    }

    /**
     * postRadius limits targets, and maxDistance limits the mob itself. Past maxDistance the
     * target is cleared and the mob walks toward the centre of the anchor block at speed 1.15.
     */
    public void enforce(PathfinderMob mob, double postRadius, double maxDistance) {
        LivingEntity target = mob.getTarget();
        if (target != null && !allowsTarget(target, postRadius)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        if (anchor != null && !anchor.closerToCenterThan(mob.position(), maxDistance)) {
            mob.setTarget(null);
            mob.getNavigation().moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5, 1.15);
        }
    }

    public boolean allowsTarget(LivingEntity target, double postRadius) {
        return anchor == null || anchor.closerToCenterThan(target.position(), postRadius);
    }

    public boolean contains(Vec3 pos, double radius) {
        return anchor == null || anchor.closerToCenterThan(pos, radius);
    }

    @Nullable
    public BlockPos anchor() {
        return anchor;
    }

    /**
     * Missing values are not written, and load turns absent keys back into null and an empty
     * dimension.
     */
    public void save(ValueOutput output, String prefix) {
        if (anchor != null) {
            output.putLong(prefix + "Anchor", anchor.asLong());
        }
        if (!dimension.isEmpty()) {
            output.putString(prefix + "Dimension", dimension);
        }
    }

    /**
     * Both fields are overwritten, so anything set by an earlier ensure is replaced.
     */
    public void load(ValueInput input, String prefix) {
        anchor = input.getLong(prefix + "Anchor").map(BlockPos::of).orElse(null);
        dimension = input.getStringOr(prefix + "Dimension", "");
    }
}
