/*
 * Models a neutral beast that eats coins and spirit stones lying on the ground, raising a fullness
 * count to a cap of 5. The item-seeking goal added in the constructor uses isEdibleTreasure as its
 * filter and eatTreasure as its action. Once the Pixiu is full, an empty-handed player interaction
 * resets fullness and drops a treasure bundle. On death it drops gold coins equal to its current
 * fullness, and the count is saved and clamped on load.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class PixiuEntity extends AbstractWaveFourNeutralEntity {
	/**
	 * Fullness cap; reaching it both stops the eating and enables the payout in mobInteract.
	 */
	public static final int PAYOUT_FULLNESS = 5;
	private int fullness;

	public PixiuEntity(EntityType<? extends PixiuEntity> type, Level level) {
		super(type, level);
		// The filter rejects everything once fullness hits the cap, so a full Pixiu stops looking
		// for treasure.
		this.goalSelector.addGoal(3, new WaveFourBeastSupport.SeekItemGoal(
			this,
			6.0D,
			1.12D,
			false,
			true,
			this::isEdibleTreasure,
			this::eatTreasure));
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createMobAttributes()
			.add(Attributes.MAX_HEALTH, 480.0D)
			.add(Attributes.ATTACK_DAMAGE, 46.0D)
			.add(Attributes.ARMOR, 6.0D)
			.add(Attributes.ARMOR_TOUGHNESS, 2.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.28D)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.35D)
			.add(Attributes.FOLLOW_RANGE, 24.0D);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends PixiuEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random, PixiuEntity.class, 64.0D, 2, 6, false, false);
	}

	@Override
	public double authoredEffectiveHealth() {
		return 480.0D;
	}

	private boolean isEdibleTreasure(ItemEntity item) {
		if (this.fullness >= PAYOUT_FULLNESS) {
			return false;
		}
		// Only the path returned by itemPath is compared against the six treasure names.
		String path = WaveFourBeastSupport.itemPath(item.getItem());
		return path.equals("copper_coin")
			|| path.equals("gold_coin")
			|| path.equals("spirit_stone_low")
			|| path.equals("spirit_stone_medium")
			|| path.equals("spirit_stone_high")
			|| path.equals("spirit_stone_top");
	}

	private void eatTreasure(ItemEntity item) {
		// Checked again because the Pixiu may have filled up, or the stack may have changed, since
		// the goal chose this item.
		if (!this.isEdibleTreasure(item)) {
			return;
		}
		// One item is eaten per call, so a stack of 3 coins takes three calls; the ground entity
		// is removed when it runs empty.
		item.getItem().shrink(1);
		if (item.getItem().isEmpty()) {
			item.discard();
		}
		// The cap is enforced again here, so fullness can never pass 5.
		this.fullness = Math.min(PAYOUT_FULLNESS, this.fullness + 1);
		this.playSound(SoundEvents.GENERIC_EAT.value(), 0.85F, 0.72F);
		if (this.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getY() + this.getBbHeight() * 0.55D, this.getZ(), 4, 0.30D, 0.25D, 0.30D, 0.0D);
		}
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// A payout needs an empty hand and a full Pixiu; anything else uses the default
		// neutral-mob interaction.
		if (!player.getItemInHand(hand).isEmpty() || this.fullness < PAYOUT_FULLNESS) {
			return super.mobInteract(player, hand);
		}
		if (this.level().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (this.level() instanceof ServerLevel level) {
			// Fullness is reset to 0 before the bundle drops, so the next payout needs five more
			// treasures.
			this.fullness = 0;
			WaveFourBeastSupport.drop(this, WaveFourBeastSupport.stack("treasure_bundle", 1));
			this.playSound(SoundEvents.DISPENSER_DISPENSE, 0.85F, 1.30F);
			level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, this.getX(), this.getY() + this.getBbHeight() * 0.55D, this.getZ(), 10, 0.40D, 0.35D, 0.40D, 0.02D);
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
		super.dropCustomDeathLoot(level, source, killedByPlayer);
		// Returns eaten value on death as gold coins; a Pixiu at fullness 3 drops 3 gold coins,
		// and one at 0 drops none.
		if (this.fullness > 0) {
			WaveFourBeastSupport.drop(this, WaveFourBeastSupport.stack("gold_coin", this.fullness));
			this.fullness = 0;
		}
	}

	public int fullness() {
		return this.fullness;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("Wave4Fullness", this.fullness);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Clamping keeps loaded data inside the valid range: a stored 9 loads as 5 and a stored -2
		// as 0.
		this.fullness = Mth.clamp(input.getIntOr("Wave4Fullness", 0), 0, PAYOUT_FULLNESS);
	}
}
