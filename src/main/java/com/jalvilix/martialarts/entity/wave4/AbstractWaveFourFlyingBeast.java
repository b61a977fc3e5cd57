/*
 * Base for hostile flying beasts: gravity is off, and aiStep on the server drives all flight. Each
 * tick it runs the shared beast logic, then forces the beast back inside its allowed height band,
 * then lets a subclass take over movement through tickSpeciesFlight; only if none of these end the
 * tick does it count down the attack cooldown. Without a valid target the beast circles a home
 * anchor; with one it either dives from above or presses in to touch, as assaultStyle() chooses.
 * Every movement request goes through flyToLoaded, which clamps height and refuses destinations
 * that are unloaded or blocked, falling back to hover(). The diving flag, diveTicks,
 * assaultCooldown, orbitAngle and flightAnchor carry state between ticks.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractWaveFourFlyingBeast extends Monster implements WaveFourSpiritBeast {
	private static final double FLIGHT_VERTICAL_MARGIN = 4.0D;
	private static final double FLIGHT_BOUNDARY_PUSH = 0.28D;

	public enum AssaultStyle {
		DIVE,
		CONTACT
	}

	private Vec3 flightAnchor;
	private double orbitAngle;
	private boolean diving;
	private int diveTicks;
	protected int assaultCooldown;

	protected AbstractWaveFourFlyingBeast(EntityType<? extends AbstractWaveFourFlyingBeast> type, Level level) {
		super(type, level);
		this.moveControl = new FlyingMoveControl(this, 18, true);
		this.setNoGravity(true);
		// A random start angle and cooldown keep beasts spawned together from orbiting and
		// attacking in step.
		this.orbitAngle = this.random.nextDouble() * Math.PI * 2.0D;
		// Math.max keeps the nextInt bound positive, so a cooldown of 0 yields a start value of 0.
		this.assaultCooldown = this.random.nextInt(Math.max(1, assaultCooldownTicks()));
	}

	protected abstract AssaultStyle assaultStyle();
	protected abstract int assaultCooldownTicks();
	protected abstract double orbitRadius();
	protected abstract double orbitHeight();
	protected abstract double pursuitSpeed();

	/**
	 * For example a pursuit speed of 0.4 gives a dive speed of 1.0.
	 */
	protected double diveSpeed() { return pursuitSpeed() * 2.5D; }
	/**
	 * A beast 2.0 wide reaches 2.3 blocks; narrow beasts never drop below 1.35.
	 */
	protected double contactReach() { return Math.max(1.35D, this.getBbWidth() * 0.7D + 0.9D); }
	protected double diveVerticalTrigger() { return 6.0D; }
	protected double diveKnockback() { return 1.0D; }
	protected SoundEvent diveSound() { return SoundEvents.PHANTOM_SWOOP; }
	protected void onSuccessfulAssault(ServerLevel level, LivingEntity target) {}
	protected boolean tickSpeciesFlight(ServerLevel level) { return false; }

	@Override
	public final boolean naturallyAggressive() {
		return true;
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
		navigation.setCanFloat(true);
		return navigation;
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
				(target, level) -> target instanceof ServerPlayer && WaveFourBeastSupport.canAttack(this, target)));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false,
				(target, level) -> !(target instanceof Player) && WaveFourBeastSupport.canAttack(this, target)));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return WaveFourBeastSupport.canAttack(this, target) && super.canAttack(target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// Every hit, whatever its caller, is refused unless canAttack passes, so the shared attack
		// rule also guards direct melee.
		if (!(target instanceof LivingEntity living) || !canAttack(living)) {
			return false;
		}
		boolean hit = super.doHurtTarget(level, target);
		if (hit) {
			onSuccessfulAssault(level, living);
		}
		return hit;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (!WaveFourBeastSupport.canReceiveDamage(this, source)) {
			return false;
		}
		// Damage is first filtered by the shared rules, then scaled before normal handling.
		return super.hurtServer(level, source, WaveFourBeastSupport.scaleIncoming(this, source, amount));
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Gravity is turned off again and fall distance cleared each tick, so no fall damage
		// builds up while flying.
		this.setNoGravity(true);
		this.resetFallDistance();
		if (!(this.level() instanceof ServerLevel level)) {
			return;
		}
		WaveFourBeastSupport.tickCommon(this);
		// Boundary correction comes first and ends the tick, overriding species flight and
		// attacks.
		if (redirectInsideBuildHeight(level)) {
			return;
		}
		boolean speciesControlsMovement = tickSpeciesFlight(level);
		// Stops if the beast died or was removed during the species hook.
		if (!this.isAlive() || this.isRemoved()) {
			return;
		}
		if (speciesControlsMovement) {
			return;
		}
		// The cooldown only counts down on ticks where the base class controls movement.
		if (this.assaultCooldown > 0) {
			this.assaultCooldown--;
		}
		LivingEntity target = this.getTarget();
		if (target == null || !canAttack(target)) {
			this.diving = false;
			circleAnchor(level);
			return;
		}
		if (this.assaultStyle() == AssaultStyle.DIVE) {
			tickDive(level, target);
		} else {
			tickContact(level, target);
		}
	}

	private void tickDive(ServerLevel level, LivingEntity target) {
		// A dive starts only when off cooldown and at least diveVerticalTrigger() above the
		// target, for example at Y 80 over a target at Y 73.
		if (!this.diving && this.assaultCooldown <= 0 && this.getY() - target.getY() >= diveVerticalTrigger()) {
			this.diving = true;
			this.diveTicks = 0;
			this.playSound(diveSound(), 1.0F, 0.78F + this.random.nextFloat() * 0.18F);
		}
		if (this.diving) {
			this.diveTicks++;
			Vec3 aim = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
			// A blocked or unloaded path ends the dive and starts the cooldown.
			if (!flyToLoaded(level, aim, diveSpeed())) {
				finishDive();
				return;
			}
			double reach = contactReach();
			if (this.distanceToSqr(target) <= reach * reach) {
				// The dive ends after a contact attempt, hit or miss; knockback is applied only on
				// a hit.
				if (doHurtTarget(level, target)) {
					double dx = target.getX() - this.getX();
					double dz = target.getZ() - this.getZ();
					float associated = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
					target.knockback(diveKnockback(), -dx, -dz, level.damageSources().mobAttack(this), associated);
				}
				finishDive();
			} else if (this.diveTicks > 45 || this.getY() + 2.0D < target.getY()) {
				finishDive();
			}
			return;
		}
		orbitTarget(level, target);
	}

	/**
	 * Every dive end restores the full cooldown; the upward nudge helps the beast climb back to
	 * orbit height while it still has a target.
	 */
	private void finishDive() {
		this.diving = false;
		this.diveTicks = 0;
		this.assaultCooldown = assaultCooldownTicks();
		LivingEntity target = this.getTarget();
		if (target != null) {
			this.setDeltaMovement(this.getDeltaMovement().add(0.0D, 0.35D, 0.0D));
		}
	}

	/**
	 * While cooling down the beast orbits; otherwise it heads for a point at 55% of the target's
	 * height.
	 */
	private void tickContact(ServerLevel level, LivingEntity target) {
		Vec3 requested = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
		if (this.assaultCooldown > 0) {
			orbitTarget(level, target);
			return;
		}
		flyToLoaded(level, requested, pursuitSpeed());
		double reach = contactReach();
		if (this.distanceToSqr(target) <= reach * reach) {
			this.doHurtTarget(level, target);
			// The cooldown restarts after any swing in reach, whether or not it hit.
			this.assaultCooldown = assaultCooldownTicks();
		}
	}

	private void orbitTarget(ServerLevel level, LivingEntity target) {
		// At 0.055 rad per tick a full lap takes about 114 ticks, while height bobs ±1.25 at half
		// that rate.
		this.orbitAngle += 0.055D;
		double radius = orbitRadius();
		Vec3 destination = new Vec3(
				target.getX() + Math.cos(this.orbitAngle) * radius,
				target.getY() + orbitHeight() + Math.sin(this.orbitAngle * 0.5D) * 1.25D,
				target.getZ() + Math.sin(this.orbitAngle) * radius);
		if (!flyToLoaded(level, destination, pursuitSpeed() * 0.88D)) {
			hover();
		}
	}

	private void circleAnchor(ServerLevel level) {
		// The anchor is set on first use and moved to the current position whenever the beast
		// strays more than 48 blocks, so idle circling follows where the beast ends up.
		if (this.flightAnchor == null || this.position().distanceToSqr(this.flightAnchor) > 48.0D * 48.0D) {
			this.flightAnchor = this.position();
		}
		this.orbitAngle += 0.026D;
		// Idle circles use a radius of at least 5 and slower speed than orbiting a target.
		double radius = Math.max(5.0D, orbitRadius());
		Vec3 destination = new Vec3(
				this.flightAnchor.x + Math.cos(this.orbitAngle) * radius,
				this.flightAnchor.y + Math.sin(this.orbitAngle * 0.45D) * 2.0D,
				this.flightAnchor.z + Math.sin(this.orbitAngle) * radius);
		if (!flyToLoaded(level, destination, pursuitSpeed() * 0.55D)) {
			hover();
		}
	}

	/**
	 * Only Y is clamped; the beast's bounding box is checked at the destination, not along the
	 * way, and must be fully loaded and free of collisions before the move control accepts it.
	 */
	protected final boolean flyToLoaded(ServerLevel level, Vec3 destination, double speed) {
		Vec3 bounded = new Vec3(
				destination.x,
				Mth.clamp(destination.y, minimumFlightY(level), maximumFlightY(level)),
				destination.z);
		AABB moved = this.getBoundingBox().move(bounded.subtract(this.position()));
		if (!WaveFourBeastSupport.boxFullyLoaded(level, moved) || !level.noCollision(this, moved)) {
			return false;
		}
		this.getMoveControl().setWantedPosition(bounded.x, bounded.y, bounded.z, speed);
		return true;
	}

	private boolean redirectInsideBuildHeight(ServerLevel level) {
		double minimum = minimumFlightY(level);
		double maximum = maximumFlightY(level);
		Vec3 movement = this.getDeltaMovement();
		// Also triggers if this tick's vertical velocity would cross the limit, so a climbing
		// beast is caught before it leaves the band.
		boolean above = this.getY() > maximum || this.getY() + Math.max(0.0D, movement.y) > maximum;
		boolean below = this.getY() < minimum || this.getY() + Math.min(0.0D, movement.y) < minimum;
		if (!above && !below) return false;
		// For example with a maximum of 316 the beast is sent to Y 315, vertical speed becomes at
		// most -0.28, horizontal speed is scaled by 0.72, and any dive is cancelled with at least
		// 20 ticks of cooldown.
		double destinationY = above ? maximum - 1.0D : minimum + 1.0D;
		Vec3 destination = new Vec3(this.getX(), destinationY, this.getZ());
		this.flightAnchor = destination;
		this.diving = false;
		this.diveTicks = 0;
		this.assaultCooldown = Math.max(this.assaultCooldown, 20);
		if (!flyToLoaded(level, destination, 1.0D)) {
			this.getMoveControl().setWait();
		}
		this.setDeltaMovement(movement.x * 0.72D,
				above ? Math.min(-FLIGHT_BOUNDARY_PUSH, movement.y) : Math.max(FLIGHT_BOUNDARY_PUSH, movement.y),
				movement.z * 0.72D);
		return true;
	}

	private static double minimumFlightY(ServerLevel level) {
		return level.getMinY() + FLIGHT_VERTICAL_MARGIN;
	}

	private static double maximumFlightY(ServerLevel level) {
		return level.getMaxY() - FLIGHT_VERTICAL_MARGIN;
	}

	/**
	 * Each call scales velocity by 0.72, so repeated hovering brings the beast to a stop.
	 */
	protected final void hover() {
		this.getMoveControl().setWait();
		this.setDeltaMovement(this.getDeltaMovement().scale(0.72D));
	}

	/**
	 * Lets subclasses re-centre idle circling on the current position.
	 */
	protected final void resetFlightAnchor() {
		this.flightAnchor = this.position();
	}

	@Override
	public void travel(Vec3 input) {
		travelFlying(input, 0.08F);
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
		return false;
	}
}
