/*
 * Defines a schooling fish that carries a synced, saved appearance variant, stays in submerged
 * water through SpiritWaterBoundBehavior helpers, and forms small schools on a timer. The variant
 * id lives in synched entity data, so getVariant, the displayed type name and the save data all
 * read one value, and unknown ids fall back to SPIRIT. aiStep runs water safety on both sides. On
 * the server it then drops school ties involving bonded koi and periodically calls
 * tryJoinNearbySchool. Natural spawns must pass a depth limit, a water clearance check, a local
 * population check and a wilderness check.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.OwnedCompanions;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class SpiritKoiEntity extends AbstractSchoolingFish {
	/**
	 * Holds the variant id rather than the enum, so clients see the same variant the server chose
	 * or loaded.
	 */
	private static final EntityDataAccessor<Integer> DATA_VARIANT =
			SynchedEntityData.defineId(SpiritKoiEntity.class, EntityDataSerializers.INT);

	public static final double MAX_HEALTH = 8.0D;
	public static final int MAX_SCHOOL_SIZE = 6;
	public static final int NATURAL_SPAWN_ROLL = 4;
	public static final int LOCAL_CAP = 6;
	public static final double LOCAL_RADIUS = 48.0D;
	public static final double MANUAL_SCHOOL_JOIN_RADIUS = 12.0D;
	public static final double SWIM_SPEED = 0.7D;
	public static final float SWIM_INPUT_SCALE = 0.01F;

	/**
	 * Starting at 1 lets the first schooling attempt run almost at once. The field is not written
	 * to save data, so a reloaded koi also retries soon.
	 */
	private int nextSchoolJoinTick = 1;
	/**
	 * Set only when startFollowing accepts a koi leader. aiStep reads it only while isFollower()
	 * is true, so a stale value after leaving a school is ignored.
	 */
	private @Nullable SpiritKoiEntity schoolLeader;

	public enum Body {
		STANDARD,
		BUTTERFLY,
		CHAGOI
	}

	public enum KoiVariant {
		SPIRIT(0, Body.STANDARD, "spirit_koi", 30),
		KOHAKU(1, Body.STANDARD, "koi_kohaku", 20),
		KI_MATSUBA(2, Body.STANDARD, "koi_ki_matsuba", 20),
		ASAGI(3, Body.STANDARD, "koi_asagi", 10),
		SHIRO_UTSURI(4, Body.STANDARD, "koi_shiro_utsuri", 10),
		CHAGOI(5, Body.CHAGOI, "koi_chagoi", 10),
		OGON(6, Body.CHAGOI, "koi_ogon", 4),
		KUMONRYU(7, Body.BUTTERFLY, "koi_kumonryu", 4),
		SHOWA(8, Body.BUTTERFLY, "koi_showa", 4),
		TANCHO(9, Body.BUTTERFLY, "koi_tancho", 1);

		/**
		 * This must equal the sum of the weights: 30+20+20+10+10+10+4+4+4+1 = 113. If it is
		 * larger, the extra rolls fall through to SPIRIT. If it is smaller, the later variants
		 * lose their share.
		 */
		public static final int TOTAL_WEIGHT = 113;

		/**
		 * byId indexes this array directly, so each constant's id must match its declaration
		 * position, 0 through 9.
		 */
		private static final KoiVariant[] BY_ID = values();

		private final int id;
		private final Body body;
		private final String textureName;
		private final int weight;
		private final Identifier texture;

		KoiVariant(int id, Body body, String textureName, int weight) {
			this.id = id;
			this.body = body;
			this.textureName = textureName;
			this.weight = weight;
			texture = Identifier.fromNamespaceAndPath("martialarts",
					"textures/entity/" + textureName + ".png");
		}

		public int id() {
			return id;
		}

		public Body body() {
			return body;
		}

		public String textureName() {
			return textureName;
		}

		public int weight() {
			return weight;
		}

		public Identifier texture() {
			return texture;
		}

		public String translationKey() {
			return "entity.martialarts.spirit_koi." + name().toLowerCase(Locale.ROOT);
		}

		/**
		 * An id outside 0..9, for example from a damaged save, maps to SPIRIT instead of throwing.
		 */
		public static KoiVariant byId(int id) {
			return id >= 0 && id < BY_ID.length ? BY_ID[id] : SPIRIT;
		}

		/**
		 * Subtracts each weight from a roll in 0..112 until it goes negative. A roll of 55 gives
		 * 25, then 5, then -15, which picks KI_MATSUBA. TANCHO is picked only on a roll of 112,
		 * which is a 1 in 113 chance.
		 */
		public static KoiVariant pickWeighted(RandomSource random) {
			if (random == null) {
				return SPIRIT;
			}
			int roll = random.nextInt(TOTAL_WEIGHT);
			for (KoiVariant variant : BY_ID) {
				roll -= variant.weight;
				if (roll < 0) return variant;
			}
			return SPIRIT;
		}
	}

	public SpiritKoiEntity(EntityType<? extends SpiritKoiEntity> type, Level level) {
		super(type, level);
		moveControl = SpiritWaterBoundBehavior.neutralMoveControl(this, 85, 9, 1.00F);
		xpReward = 1;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, MAX_HEALTH)
				.add(Attributes.MOVEMENT_SPEED, SWIM_SPEED)
				.add(Attributes.SCALE, 1.0D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Every koi starts as SPIRIT until finalizeSpawn or a saved value sets the variant.
		builder.define(DATA_VARIANT, KoiVariant.SPIRIT.id());
	}

	public KoiVariant getVariant() {
		return KoiVariant.byId(entityData.get(DATA_VARIANT));
	}

	public void setVariant(KoiVariant variant) {
		// Mapping null to SPIRIT keeps the stored id always resolvable by byId.
		entityData.set(DATA_VARIANT, (variant == null ? KoiVariant.SPIRIT : variant).id());
	}

	@Override
	protected Component getTypeName() {
		return Component.translatable(getVariant().translationKey());
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// A negative priority makes the return-to-water goal outrank the fish goals registered by
		// the superclass.
		goalSelector.addGoal(-1, SpiritWaterBoundBehavior.returnToSubmergedWaterGoal(this));
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new SpiritWaterBoundBehavior.SubmergedWaterPathNavigation(this, level);
	}

	@Override
	protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
		SpiritWaterBoundBehavior.travelInWater(this, input, SWIM_INPUT_SCALE);
	}

	@Override
	public void travel(Vec3 input) {
		// Covers the case where the entity is not flagged as in water but the helper finds it
		// fully submerged. Water movement is used then, so it does not fall back to land physics.
		if (!isInWater() && SpiritWaterBoundBehavior.isFullySubmerged(this)) {
			SpiritWaterBoundBehavior.travelInWater(this, input, SWIM_INPUT_SCALE);
			return;
		}
		super.travel(input);
	}

	@Override
	public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			EntitySpawnReason spawnReason, @Nullable SpawnGroupData groupData) {
		// Bred koi are always SPIRIT, while other spawn reasons roll the weighted table. The
		// variant is set before the superclass runs, and the position is settled afterwards.
		setVariant(spawnReason == EntitySpawnReason.BREEDING ? KoiVariant.SPIRIT : KoiVariant.pickWeighted(getRandom()));
		SpawnGroupData finalized = super.finalizeSpawn(level, difficulty, spawnReason, groupData);
		SpiritWaterBoundBehavior.settleInitialSpawn(this);
		return finalized;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("Variant", getVariant().id());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// A missing "Variant" key loads as SPIRIT, and an unknown number is also clamped to SPIRIT
		// by byId.
		setVariant(KoiVariant.byId(input.getIntOr("Variant", KoiVariant.SPIRIT.id())));
	}

	@Override
	public void aiStep() {
		super.aiStep();
		SpiritWaterBoundBehavior.tickWaterSafety(this);
		// Only water safety runs on the client. School membership is decided on the server alone.
		if (level().isClientSide()) return;
		// A koi whose leader has become bonded leaves that school.
		if (isFollower() && schoolLeader != null && OwnedCompanions.isBondedBeast(schoolLeader)) stopFollowing();
		// A bonded koi leaves any school and never reaches the join attempt below.
		if (OwnedCompanions.isBondedBeast(this)) {
			if (isFollower()) stopFollowing();
			return;
		}
		if (tickCount < nextSchoolJoinTick) return;
		tryJoinNearbySchool();
		// Reschedules whether or not the join succeeded, 80 to 120 ticks ahead. At tickCount 200
		// with a random value of 15, the next try is at tick 295.
		nextSchoolJoinTick = tickCount + 80 + random.nextInt(41);
	}

	/**
	 * The superclass uses this limit to decide whether a leader can take more followers.
	 */
	public int getMaxSchoolSize() {
		return MAX_SCHOOL_SIZE;
	}

	/**
	 * Joins an existing nearby school, or starts one with the lowest-id free koi as leader.
	 */
	public boolean tryJoinNearbySchool() {
		if (isFollower() || OwnedCompanions.isBondedBeast(this)) return false;

		// Searches 12 blocks out horizontally and 6 vertically, and keeps this koi in the list.
		// Sorting by entity id makes every koi in the same cluster pick the same leader or seed.
		List<SpiritKoiEntity> candidates = level().getEntitiesOfClass(
				SpiritKoiEntity.class,
				getBoundingBox().inflate(MANUAL_SCHOOL_JOIN_RADIUS, 6.0D, MANUAL_SCHOOL_JOIN_RADIUS),
				other -> other.isAlive() && (other == this || schoolCompatible(this, other)))
				.stream()
				.sorted(Comparator.comparingInt(Entity::getId))
				.toList();
		// A school needs this koi plus at least one compatible neighbour.
		if (candidates.size() < 2) return false;

		// Joining an existing school with room is preferred over starting a new one.
		SpiritKoiEntity leader = candidates.stream()
				.filter(other -> !other.isFollower() && other.hasFollowers() && other.canBeFollowed())
				.findFirst()
				.orElse(null);
		if (leader != null && leader != this) {
			startFollowing(leader);
			return true;
		}

		// Otherwise the lowest-id koi with no school becomes the seed.
		SpiritKoiEntity seed = candidates.stream()
				.filter(other -> !other.isFollower() && !other.hasFollowers())
				.findFirst()
				.orElse(null);
		if (seed == null) return false;
		// When another koi is the seed, this one follows it, and the seed gathers the rest on its
		// own attempt.
		if (seed != this) {
			startFollowing(seed);
			return true;
		}

		// This koi is the seed, so it recruits every other free koi in range. It reports success
		// only if at least one actually joined.
		seed.addFollowers(candidates.stream()
				.filter(other -> other != seed && !other.isFollower() && !other.hasFollowers()));
		return seed.hasFollowers();
	}

	public static boolean schoolCompatible(SpiritKoiEntity first, SpiritKoiEntity second) {
		// Comparing first and second rules out a koi schooling with itself.
		return first != second
				&& !OwnedCompanions.isBondedBeast(first)
				&& !OwnedCompanions.isBondedBeast(second);
	}

	@Override
	public AbstractSchoolingFish startFollowing(AbstractSchoolingFish leader) {
		// A leader that is not a koi, or a bonded pair, is refused. The call then returns this
		// without changing any state.
		if (leader instanceof SpiritKoiEntity koi && schoolCompatible(this, koi)) {
			schoolLeader = koi;
			return super.startFollowing(koi);
		}
		return this;
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false here applies no damage for these sources.
		if (SpiritBeastEcology.sameSpeciesAttack(this, source)
				|| SpiritBeastEcology.isDuelingPlayerAttack(source)) {
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	public boolean canBePickedUpWithBucket(ItemStack stack) {
		return false;
	}

	@Override
	public ItemStack getBucketItemStack() {
		return ItemStack.EMPTY;
	}

	@Override
	protected SoundEvent getFlopSound() {
		return SoundEvents.SALMON_FLOP;
	}

	public static boolean checkNaturalSpawn(
			EntityType<? extends SpiritKoiEntity> type,
			ServerLevelAccessor level,
			EntitySpawnReason reason,
			BlockPos pos,
			RandomSource random) {
		// The spawn position may sit at most 18 blocks below sea level. The cheaper checks run
		// before the population count.
		return pos.getY() >= level.getSeaLevel() - 18
				&& AbstractSpiritWaterBeastEntity.hasWaterClearance(level, pos, BeastSizeProfiles.SPIRIT_KOI)
				&& SpiritBeastEcology.allowsSocialSpawnMember(
						level,
						SpiritKoiEntity.class,
						reason,
						pos,
						random,
						LOCAL_RADIUS,
						LOCAL_CAP,
						NATURAL_SPAWN_ROLL)
				&& AbstractSpiritWaterBeastEntity.isWilderness(level, pos);
	}
}
