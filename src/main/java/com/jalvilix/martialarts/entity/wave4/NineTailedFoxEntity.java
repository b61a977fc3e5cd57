/*
 * Models a strong neutral beast that dodges hits by teleporting, takes less damage from magic or
 * mod technique sources, and carries off one item it finds on the ground. A tribute of a golden
 * apple or spirit fruit makes it leave for good. hurtServer tries a blink before any damage
 * applies, and tryBlink searches loaded ground 6 to 10 blocks away. The item-seeking goal added in
 * the constructor feeds pickUpOneItem. A tribute in mobInteract sets departing, which aiStep turns
 * into dropping the carried item and removing the fox on the next server tick.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NineTailedFoxEntity extends AbstractWaveFourNeutralEntity {
	/**
	 * Ticks that must pass after a successful blink before another can be tried; aiStep counts
	 * blinkCooldown down by one each tick.
	 */
	private static final int BLINK_COOLDOWN = 40;
	private static final int MAX_BLINK_ATTEMPTS = 12;
	private int blinkCooldown;
	/**
	 * Holds at most one item with a count of 1; EMPTY means the fox is free to pick something up.
	 */
	private ItemStack carriedItem = ItemStack.EMPTY;
	/**
	 * Stays true after the first tribute, so a second tribute item gets only the default
	 * interaction.
	 */
	private boolean giftGiven;
	private boolean departing;

	public NineTailedFoxEntity(EntityType<? extends NineTailedFoxEntity> type, Level level) {
		super(type, level);
		// The filter lambda reads carriedItem at the time it is called, so the goal stops
		// targeting items as soon as the fox holds one.
		this.goalSelector.addGoal(3, new WaveFourBeastSupport.SeekItemGoal(
			this,
			5.0D,
			1.05D,
			false,
			false,
			item -> this.carriedItem.isEmpty(),
			this::pickUpOneItem));
	}

	public static AttributeSupplier.Builder createAttributes() {
		return createMobAttributes()
			.add(Attributes.MAX_HEALTH, 360.0D)
			.add(Attributes.ATTACK_DAMAGE, 34.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.32D)
			.add(Attributes.FOLLOW_RANGE, 24.0D);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends NineTailedFoxEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random, NineTailedFoxEntity.class, 96.0D, 1, 8, false, true);
	}

	@Override
	public double authoredEffectiveHealth() {
		return 360.0D;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// This check runs first, so damage the shared helper rejects can never trigger a blink or
		// use up the cooldown.
		if (!WaveFourBeastSupport.canReceiveDamage(this, source)) {
			return false;
		}
		// The 60% roll is made only when the cooldown is at 0, and tryBlink runs only if that roll
		// passes. A successful blink cancels the whole hit and starts the cooldown. A failed
		// search leaves the cooldown at 0 and lets the hit land.
		if (this.blinkCooldown <= 0 && this.random.nextFloat() < 0.60F && this.tryBlink(level)) {
			this.blinkCooldown = BLINK_COOLDOWN;
			return false;
		}
		if (this.isTechniqueLike(source)) {
			// Technique-like hits are cut to 70%; a 20-point hit deals 14.
			amount *= 0.70F;
		}
		return super.hurtServer(level, source, amount);
	}

	private boolean isTechniqueLike(DamageSource source) {
		// Any damage message id containing "magic" or "technique" counts, whatever entity caused
		// it.
		if (source.getMsgId().contains("magic") || source.getMsgId().contains("technique")) {
			return true;
		}
		if (source.getDirectEntity() == null) {
			return false;
		}
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(source.getDirectEntity().getType());
		// Otherwise the direct entity's type must be in the martialarts namespace with "technique"
		// or "projectile" in its path.
		return id.getNamespace().equals("martialarts") && (id.getPath().contains("technique") || id.getPath().contains("projectile"));
	}

	private boolean tryBlink(ServerLevel level) {
		Vec3 old = this.position();
		// Tries up to 12 random columns. Each column lies at a random angle and 6 to 10 blocks
		// away horizontally, measured from the current position.
		for (int attempt = 0; attempt < MAX_BLINK_ATTEMPTS; attempt++) {
			double angle = this.random.nextDouble() * Math.PI * 2.0D;
			double distance = 6.0D + this.random.nextDouble() * 4.0D;
			int x = Mth.floor(this.getX() + Math.cos(angle) * distance);
			int z = Mth.floor(this.getZ() + Math.sin(angle) * distance);
			int chunkX = Math.floorDiv(x, 16);
			int chunkZ = Math.floorDiv(z, 16);
			// getChunkNow gives null for a chunk that is not loaded, so such columns are skipped
			// without forcing a chunk load.
			if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
				continue;
			}
			// Each column is scanned from 4 blocks above the fox down to 8 blocks below, clamped
			// to the world's height limits, so the highest valid spot wins. At block Y 64 the scan
			// runs from 68 down to 56.
			int top = Math.min(level.getMaxY() - 2, this.getBlockY() + 4);
			for (int y = top; y >= Math.max(level.getMinY() + 1, this.getBlockY() - 8); y--) {
				BlockPos feet = new BlockPos(x, y, z);
				BlockPos floor = feet.below();
				if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
					continue;
				}
				// Both the feet block and the block above must be free of fluid.
				if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
					continue;
				}
				Vec3 target = Vec3.atBottomCenterOf(feet);
				// Shifts the current bounding box by the offset from the current position to the
				// target, so the collision test uses the fox's exact size at the new spot.
				AABB box = this.getBoundingBox().move(target.subtract(this.position()));
				if (!WaveFourBeastSupport.boxFullyLoaded(level, box) || !level.noCollision(this, box)) {
					continue;
				}
				// If the teleport is refused, the scan keeps going lower in the same column. The
				// departure particles use old, which was captured before the fox moved.
				if (this.randomTeleport(target.x, target.y, target.z, true)) {
					level.sendParticles(ParticleTypes.PORTAL, old.x, old.y + this.getBbHeight() * 0.5D, old.z, 14, 0.40D, 0.50D, 0.40D, 0.08D);
					level.sendParticles(ParticleTypes.ENCHANT, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 10, 0.35D, 0.45D, 0.35D, 0.04D);
					this.playSound(SoundEvents.FOX_SCREECH, 0.8F, 1.15F);
					return true;
				}
			}
		}
		return false;
	}

	private void pickUpOneItem(ItemEntity item) {
		// Also guards direct calls, such as a goal that fires after another pickup has already
		// filled the fox's hands.
		if (!this.carriedItem.isEmpty() || item == null || !item.isAlive()) {
			return;
		}
		// Takes exactly one item from the ground stack; the ground entity is removed only when
		// that was its last item.
		this.carriedItem = item.getItem().copyWithCount(1);
		item.getItem().shrink(1);
		if (item.getItem().isEmpty()) {
			item.discard();
		}
		this.playSound(SoundEvents.ITEM_PICKUP, 0.45F, 1.20F);
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		boolean tribute = held.is(Items.GOLDEN_APPLE) || WaveFourBeastSupport.isModItem(held, "spirit_fruit");
		// A tribute is only handled while giftGiven is false; everything else goes to the default
		// neutral-mob interaction.
		if (!tribute || this.giftGiven) {
			return super.mobInteract(player, hand);
		}
		if (this.level().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (this.level() instanceof ServerLevel level && player instanceof ServerPlayer serverPlayer) {
			// Creative players keep their tribute item.
			if (!player.hasInfiniteMaterials()) {
				held.shrink(1);
			}
			this.giftGiven = true;
			// Removal is left to aiStep, so the drop, the effect and the particles below still
			// happen on this tick.
			this.departing = true;
			WaveFourBeastSupport.drop(this, WaveFourBeastSupport.stack("fox_bead", 1));
			serverPlayer.addEffect(new MobEffectInstance(MobEffects.LUCK, 2400, 0, false, true));
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getY() + this.getBbHeight() * 0.6D, this.getZ(), 12, 0.45D, 0.35D, 0.45D, 0.0D);
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (this.blinkCooldown > 0) {
			this.blinkCooldown--;
		}
		// Because departing is saved, a fox stored mid-departure drops its item and vanishes on
		// its first server tick after loading.
		if (this.departing && this.level() instanceof ServerLevel level) {
			if (!this.carriedItem.isEmpty()) {
				WaveFourBeastSupport.drop(this, this.carriedItem);
				this.carriedItem = ItemStack.EMPTY;
			}
			level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 16, 0.45D, 0.50D, 0.45D, 0.02D);
			this.discard();
		}
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
		super.dropCustomDeathLoot(level, source, killedByPlayer);
		// Drops the carried item on death so it is not lost; clearing the field stops it from
		// being dropped twice.
		if (!this.carriedItem.isEmpty()) {
			WaveFourBeastSupport.drop(this, this.carriedItem);
			this.carriedItem = ItemStack.EMPTY;
		}
	}

	public ItemStack carriedItem() {
		// Callers receive a copy, so changing the returned stack cannot alter what the fox holds.
		return this.carriedItem.copy();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("Wave4BlinkCooldown", this.blinkCooldown);
		output.putBoolean("Wave4GiftGiven", this.giftGiven);
		output.putBoolean("Wave4Departing", this.departing);
		// The key is written only for a non-empty stack; a missing key reads back as EMPTY.
		if (!this.carriedItem.isEmpty()) {
			output.store("Wave4CarriedItem", ItemStack.CODEC, this.carriedItem);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		this.blinkCooldown = input.getIntOr("Wave4BlinkCooldown", 0);
		this.giftGiven = input.getBooleanOr("Wave4GiftGiven", false);
		this.departing = input.getBooleanOr("Wave4Departing", false);
		this.carriedItem = input.read("Wave4CarriedItem", ItemStack.CODEC).orElse(ItemStack.EMPTY);
	}
}
