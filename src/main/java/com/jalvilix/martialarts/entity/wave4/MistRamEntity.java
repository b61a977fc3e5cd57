/*
 * Models a wheat-fed farm animal that can be sheared for a mod wool item, after which its fleece
 * grows back on a timer. mobInteract marks the ram sheared and records the game time at which the
 * fleece returns. aiStep checks that deadline on each server tick and clears the flag once it
 * passes. Both values are saved and loaded, so a sheared ram stays sheared across reloads and
 * still regrows on schedule.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MistRamEntity extends AbstractWaveFourAnimalEntity {
	/**
	 * Regrowth delay in game ticks; at the standard 20 ticks per second this is five minutes.
	 */
	public static final long FLEECE_REGROWTH_TICKS = 6000L;
	/**
	 * Set only by a successful shearing in mobInteract and cleared only by aiStep or by loading a
	 * save; while true, shears are ignored.
	 */
	private boolean sheared;
	/**
	 * Absolute game time at which the fleece returns, not a countdown, so nothing needs to
	 * decrement it each tick; it is reset to 0 once the fleece is back. Shearing at game time
	 * 10000 gives 16000.
	 */
	private long fleeceReturnsAt;

	public MistRamEntity(EntityType<? extends MistRamEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Animal.createAnimalAttributes()
			.add(Attributes.MAX_HEALTH, 32.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.22D)
			.add(Attributes.FOLLOW_RANGE, 18.0D);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends MistRamEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random, MistRamEntity.class, 48.0D, 6, 2, true, false);
	}

	@Override
	public double authoredEffectiveHealth() {
		// Mirrors the MAX_HEALTH attribute of 32 in createAttributes; change both together or they
		// will disagree.
		return 32.0D;
	}

	@Override
	protected void registerGoals() {
		// Lower numbers win when goals compete, so floating in water comes first, then panic,
		// breeding, tempting and following a parent; idle strolling and looking come last.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, new PanicGoal(this, 1.35D));
		this.goalSelector.addGoal(2, new BreedGoal(this, 1.0D));
		// Uses the same wheat test as isFood, so the item that lures the ram is also the item that
		// breeds it; the final false keeps the ram from being scared off by the player's movement.
		this.goalSelector.addGoal(3, new TemptGoal(this, 1.1D, stack -> stack.is(Items.WHEAT), false));
		this.goalSelector.addGoal(4, new FollowParentGoal(this, 1.05D));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 7.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}

	@Override
	public boolean isFood(ItemStack stack) {
		return stack.is(Items.WHEAT);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
		// A fresh entity of this ram's own type is created; if creation yields null or a different
		// class, null is returned and no offspring appears.
		Entity spawned = this.getType().create(level, EntitySpawnReason.BREEDING);
		return spawned instanceof MistRamEntity ram ? ram : null;
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Shearing needs shears in the hand, a fleece that has not already been taken and an adult
		// ram; anything else falls through to the default animal interaction, such as feeding
		// wheat.
		if (stack.is(Items.SHEARS) && !this.sheared && !this.isBaby()) {
			// The client only reports success so the hand swings; the drop, the timer and the
			// durability loss all happen on the server.
			if (this.level().isClientSide()) {
				return InteractionResult.SUCCESS;
			}
			// A ServerPlayer is needed to damage the shears; without one the method returns PASS
			// and the ram is left unsheared.
			if (this.level() instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
				// nextInt(3) returns 0 to 2, so each shearing drops 1 to 3 cloudwool.
				int count = 1 + this.random.nextInt(3);
				WaveFourBeastSupport.drop(this, WaveFourBeastSupport.stack("cloudwool", count));
				this.sheared = true;
				this.fleeceReturnsAt = serverLevel.getGameTime() + FLEECE_REGROWTH_TICKS;
				// Players with infinite materials, such as in creative mode, keep their shears
				// undamaged.
				if (!player.hasInfiniteMaterials()) {
					stack.hurtAndBreak(1, serverPlayer, hand);
				}
				this.playSound(SoundEvents.SHEEP_SHEAR, 1.0F, 0.9F + this.random.nextFloat() * 0.2F);
				serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + this.getBbHeight() * 0.7D, this.getZ(), 7, 0.35D, 0.25D, 0.35D, 0.01D);
				return InteractionResult.SUCCESS_SERVER;
			}
			return InteractionResult.PASS;
		}
		return super.mobInteract(player, hand);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Runs after the normal AI step and only on the server. The check is >=, so a ram loaded
		// as sheared with a deadline of 0 regrows on its first server tick.
		if (this.sheared && this.level() instanceof ServerLevel serverLevel && serverLevel.getGameTime() >= this.fleeceReturnsAt) {
			this.sheared = false;
			this.fleeceReturnsAt = 0L;
			serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + this.getBbHeight() * 0.65D, this.getZ(), 5, 0.3D, 0.2D, 0.3D, 0.01D);
		}
	}

	public boolean isSheared() {
		return this.sheared;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("Wave4Sheared", this.sheared);
		output.putLong("Wave4FleeceReturnsAt", this.fleeceReturnsAt);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Saves without these keys load as an unsheared ram with no pending deadline.
		this.sheared = input.getBooleanOr("Wave4Sheared", false);
		this.fleeceReturnsAt = input.getLongOr("Wave4FleeceReturnsAt", 0L);
	}
}
