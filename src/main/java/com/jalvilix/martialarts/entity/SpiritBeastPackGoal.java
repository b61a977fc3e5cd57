/*
 * Pulls tier 1 and 2 Spirit beasts that are unbonded and have no target toward the lowest-ID
 * living, unbonded beast of their own type within range. canUse scans on a random cooldown and
 * starts only when that anchor has a lower ID and is more than 8 blocks away. canContinueToUse
 * keeps walking until the beast is within 5 blocks or the anchor is beyond 32. tick repaths only
 * after a path completes, and stop clears the anchor.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.OwnedCompanions;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Regroups tier 1-2 Spirit beasts with the lowest-ID unbonded member of their
 * species nearby, so wandering groups contract toward a single anchor.
 */
final class SpiritBeastPackGoal extends Goal {
	private static final double SEARCH_RADIUS = 32.0D;
	private static final double REGROUP_DISTANCE_SQR = 8.0D * 8.0D;
	private static final double SETTLE_DISTANCE_SQR = 5.0D * 5.0D;

	private final SpiritBeastEntity beast;
	private SpiritBeastEntity anchor;
	private int searchCooldown;

	SpiritBeastPackGoal(SpiritBeastEntity beast) {
		this.beast = beast;
		setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		if (beast.getTier() < 1 || beast.getTier() > 2) {
			return false;
		}
		if (OwnedCompanions.isBondedBeast(beast)) {
			return false;
		}
		if (beast.getTarget() != null) {
			return false;
		}
		if (searchCooldown-- > 0) {
			return false;
		}
		// nextInt(40) gives 0 to 39, so the next scan waits 40 to 79 calls; because the check
		// post-decrements from 0, a fresh goal scans on its first call.
		searchCooldown = 40 + beast.getRandom().nextInt(40);

		AABB search = beast.getBoundingBox().inflate(SEARCH_RADIUS, 12.0D, SEARCH_RADIUS);
		anchor = beast.level().getEntitiesOfClass(SpiritBeastEntity.class, search,
				other -> other != beast
					&& other.isAlive()
					&& !OwnedCompanions.isBondedBeast(other)
					&& other.getType() == beast.getType())
			.stream()
			.min(Comparator.comparingInt(Entity::getId))
			.orElse(null);
		// The lowest-ID member never sees a lower-ID anchor, so it stays put while the rest
		// converge on it; an anchor 9 blocks away (81 > 64) starts the goal.
		return anchor != null
			&& anchor.getId() < beast.getId()
			&& beast.distanceToSqr(anchor) > REGROUP_DISTANCE_SQR;
	}

	@Override
	public boolean canContinueToUse() {
		// Tier and bond are checked again on every tick, so a beast that becomes bonded or leaves
		// tiers 1 to 2 stops walking.
		return beast.getTier() >= 1
			&& beast.getTier() <= 2
			&& !OwnedCompanions.isBondedBeast(beast)
			&& anchor != null
			&& anchor.isAlive()
			&& !OwnedCompanions.isBondedBeast(anchor)
			&& anchor.getType() == beast.getType()
			&& beast.getTarget() == null
			&& beast.distanceToSqr(anchor) > SETTLE_DISTANCE_SQR
			&& beast.distanceToSqr(anchor) <= SEARCH_RADIUS * SEARCH_RADIUS;
	}

	@Override
	public void start() {
		moveTowardAnchor();
	}

	@Override
	public void tick() {
		// With no periodic repath, a moving anchor is tracked only each time the current path
		// ends.
		if (anchor != null && beast.getNavigation().isDone()) {
			moveTowardAnchor();
		}
	}

	@Override
	public void stop() {
		anchor = null;
	}

	private void moveTowardAnchor() {
		if (anchor != null) {
			beast.getNavigation().moveTo(anchor, 1.05D);
		}
	}
}
