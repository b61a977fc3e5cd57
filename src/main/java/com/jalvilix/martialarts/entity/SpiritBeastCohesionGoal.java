/*
 * Steers an unbonded mob with no target toward the lowest-ID living, unbonded mob of its own type
 * nearby, so a scattered group gathers on one member. canUse limits how often it scans with a
 * random cooldown and picks the anchor. canContinueToUse keeps walking until the beast is inside
 * the settle distance or the anchor drifts out of range. tick repaths and stop clears the anchor.
 * The lowest-ID member never finds a lower-ID anchor, so it stays put while the others converge on
 * it.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.OwnedCompanions;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Lets unbonded beasts move toward the lowest-ID living, unbonded member of
 * the same species nearby.
 */
public final class SpiritBeastCohesionGoal extends Goal {
	public static final double DEFAULT_SEARCH_RADIUS = 28.0D;
	public static final double DEFAULT_REGROUP_DISTANCE = 9.0D;
	public static final double DEFAULT_SETTLE_DISTANCE = 5.0D;

	private final PathfinderMob beast;

	private final double searchRadius;
	/**
	 * Distances are stored squared so they compare directly with distanceToSqr; with the defaults,
	 * 9 becomes 81 and 5 becomes 25.
	 */
	private final double regroupDistanceSqr;
	private final double settleDistanceSqr;

	private final double speed;

	private PathfinderMob anchor;
	private int searchCooldown;

	public SpiritBeastCohesionGoal(PathfinderMob beast, double speed) {
		this(beast, speed, DEFAULT_SEARCH_RADIUS, DEFAULT_REGROUP_DISTANCE, DEFAULT_SETTLE_DISTANCE);
	}

	public SpiritBeastCohesionGoal(PathfinderMob beast, double speed, double searchRadius,
		double regroupDistance, double settleDistance) {
		this.beast = beast;
		this.speed = speed;
		this.searchRadius = searchRadius;
		this.regroupDistanceSqr = regroupDistance * regroupDistance;
		this.settleDistanceSqr = settleDistance * settleDistance;
		setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		if (OwnedCompanions.isBondedBeast(beast) || beast.getTarget() != null) {
			return false;
		}
		// The check post-decrements, so a fresh goal with cooldown 0 scans on its first call, and
		// after that each call counts down until the cooldown is spent.
		if (searchCooldown-- > 0) {
			return false;
		}
		// nextInt(41) yields 0 to 40, so the next scan waits 40 to 80 calls; the random spread
		// keeps members of one group from scanning on the same tick.
		searchCooldown = 40 + beast.getRandom().nextInt(41);

		// Vertical reach is capped at 12 blocks, so a default radius of 28 searches 28 blocks
		// sideways but only 12 up and down beyond the bounding box.
		AABB search = beast.getBoundingBox().inflate(
			searchRadius,
			Math.min(12.0D, searchRadius),
			searchRadius);
		anchor = beast.level().getEntitiesOfClass(PathfinderMob.class, search,
			other -> other != beast
				&& other.isAlive()
				&& other.getType() == beast.getType()
				&& !OwnedCompanions.isBondedBeast(other))
			.stream()
			.min(Comparator.comparingInt(Entity::getId))
			.orElse(null);
		// Only a lower-ID anchor farther than the regroup distance starts the goal; with the
		// defaults an anchor 10 blocks away (100 > 81) starts it, one 8 blocks away (64) does not.
		return anchor != null
			&& anchor.getId() < beast.getId()
			&& beast.distanceToSqr(anchor) > regroupDistanceSqr;
	}

	@Override
	public boolean canContinueToUse() {
		return anchor != null
			&& anchor.isAlive()
			&& anchor.getType() == beast.getType()
			&& !OwnedCompanions.isBondedBeast(beast)
			&& !OwnedCompanions.isBondedBeast(anchor)
			&& beast.getTarget() == null
			&& beast.distanceToSqr(anchor) > settleDistanceSqr
			&& beast.distanceToSqr(anchor) <= searchRadius * searchRadius;
	}

	@Override
	public void start() {
		moveTowardAnchor();
	}

	@Override
	public void tick() {
		// Repaths when the current path finishes or every 20 ticks, so the beast keeps tracking an
		// anchor that moves.
		if (anchor != null && (beast.getNavigation().isDone() || beast.tickCount % 20 == 0)) {
			moveTowardAnchor();
		}
	}

	@Override
	public void stop() {
		anchor = null;
	}

	private void moveTowardAnchor() {
		if (anchor != null) {
			beast.getNavigation().moveTo(anchor, speed);
		}
	}
}
