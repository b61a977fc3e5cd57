/*
 * Defines a hostile, persistent NPC whose rank (acolyte, instructor, elder) sets its attribute
 * bonuses, technique tier, title, fighting style pool and the dialog it opens. Each server tick
 * aiStep anchors it to its post, drops targets that canAttack, the survival check or a duel rule
 * out, lazily builds its combat profile and identity, then advances techniques and tells the ki
 * tick whether one fired. The combat profile is a set of transient attribute modifiers under fixed
 * ids, built from rank and strengthScale. It is rebuilt after loading or a rank change, and save
 * data stores those inputs plus a health fraction to restore health against the rebuilt maximum.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.NameTables;
import com.jalvilix.martialarts.core.QuestBoardKind;
import com.jalvilix.martialarts.network.Payloads;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.network.PacketDistributor;

public class DemonicCultivatorEntity extends PathfinderMob implements MartialNpc, Enemy {
	public enum Rank {ACOLYTE, INSTRUCTOR, ELDER; 
		/**
		 * Null or unknown names fall back to ACOLYTE; matching ignores case, so "elder" gives
		 * ELDER.
		 */
		public static Rank byName(String s) { if (s == null) return ACOLYTE; try { return valueOf(s.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return ACOLYTE; } } 
	}

	/**
	 * Fixed ids let re-applying a modifier replace it instead of stacking, and let
	 * clearCombatProfile remove exactly these eight.
	 */
	private static final Identifier RANK_HEALTH_ID = id("demonic_rank_health");
	private static final Identifier RANK_DAMAGE_ID = id("demonic_rank_damage");
	private static final Identifier RANK_ARMOR_ID = id("demonic_rank_armor");
	private static final Identifier RANK_KNOCKBACK_ID = id("demonic_rank_knockback");
	private static final Identifier RANK_RANGE_ID = id("demonic_rank_range");
	private static final Identifier VARIANT_HEALTH_ID = id("demonic_variant_health");
	private static final Identifier VARIANT_DAMAGE_ID = id("demonic_variant_damage");
	private static final Identifier VARIANT_ARMOR_ID = id("demonic_variant_armor");
	/**
	 * Synced to clients; defineSynchedData gives defaults of false, 100 and 100.
	 */
	private static final EntityDataAccessor<Boolean> DATA_FEMALE = SynchedEntityData.defineId(DemonicCultivatorEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> DATA_KI = SynchedEntityData.defineId(DemonicCultivatorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_STAMINA = SynchedEntityData.defineId(DemonicCultivatorEntity.class, EntityDataSerializers.INT);

	/**
	 * PATROL_RADIUS bounds strolling and post setup, DEFENSE_RADIUS limits which targets the post
	 * allows, and HARD_RETURN_RADIUS is passed to the post's enforce as a wider bound.
	 */
	private static final int PATROL_RADIUS = 12;
	private static final double DEFENSE_RADIUS = 22;
	private static final double HARD_RETURN_RADIUS = 26;

	/**
	 * Created lazily by post(); the stroll goal keeps this same instance, and loading updates it
	 * in place.
	 */
	private NpcPost post;
	private Rank rank = Rank.ACOLYTE;
	private FightingStyle style = FightingStyle.NONE;
	/**
	 * Guards initializeIdentity so identity is rolled once; setRank and loading can reset it.
	 */
	private boolean initialized;
	/**
	 * MobTechniques returns the next cooldown each tick; a rise compared with the previous value
	 * counts as a technique having fired.
	 */
	private int techniqueCooldown = 60;
	/**
	 * Zero until rolled; any non-finite value or one outside 1.0 to 1.5 makes ensureCombatProfile
	 * roll a new one.
	 */
	private float strengthScale;
	/**
	 * True while the rank and variant modifiers sit on the attributes; clearCombatProfile resets
	 * it so the next ensureCombatProfile re-applies them.
	 */
	private boolean combatProfileApplied;

	public DemonicCultivatorEntity(EntityType<? extends DemonicCultivatorEntity> type, Level level) {
		super(type, level);
		setPersistenceRequired();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 45)
				.add(Attributes.ATTACK_DAMAGE, 8)
				.add(Attributes.ARMOR, 2)
				.add(Attributes.MOVEMENT_SPEED, 0.31)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
				.add(Attributes.FOLLOW_RANGE, 28);
	}

	@Override
	protected void registerGoals() {
		// The post is fetched once here, so the stroll goal and later enforce calls share one
		// object.
		NpcPost p = post();
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 1.15));
		goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.12, false));
		goalSelector.addGoal(6, new BoundedNpcStrollGoal(this, 0.72, p, PATROL_RADIUS));
		goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8));
		goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		// Damage from these two classes does not trigger retaliation; setAlertOthers also sends
		// nearby mobs after the attacker.
		targetSelector.addGoal(1, new HurtByTargetGoal(this, DemonicCultivatorEntity.class, DemonicMerchantEntity.class).setAlertOthers());
		// Players qualify only when they are valid survival targets, not dueling, and hostile
		// under the faction policy; canAttack then adds the post range limit.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
				(target, level) -> target instanceof ServerPlayer player
						&& NightEncounterService.isValidSurvivalTarget(player)
						&& !DuelManager.isDueling(player)
						&& NpcFactionPolicy.isHostileTo(this, player)));
		targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, true,
				(target, level) -> target instanceof Mob mob && NpcFactionPolicy.isHostileTo(this, mob)));
	}

	@Override
	protected boolean considersEntityAsAlly(Entity other) {
		return DemonicFaction.areAllies(this, other) || super.considersEntityAsAlly(other);
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// Allies are never attackable; anyone else must also be allowed by the post within
		// DEFENSE_RADIUS.
		if (DemonicFaction.areAllies(this, target) || isAlliedTo(target) || target.isAlliedTo(this)) return false;
		return post().allowsTarget(target, DEFENSE_RADIUS) && super.canAttack(target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// canAttack is checked again when the blow lands, because the target may have left the
		// post range since it was chosen; non-living targets skip the check.
		if (target instanceof LivingEntity living && !canAttack(living)) return false;
		return super.doHurtTarget(level, target);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Hits from another faction member are cancelled, and the retaliation memory is cleared so
		// members do not turn on each other.
		if (DemonicFaction.isFriendlyFire(this, source)) {
			DemonicFaction.clearFriendlyRetaliation(this);
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	public void aiStep() {
		// The post is ensured before super.aiStep runs the AI, so the goals see an anchored post.
		if (!level().isClientSide()) post().ensure(this, PATROL_RADIUS);
		super.aiStep();
		if (level().isClientSide()) return;
		DemonicFaction.clearFriendlyRetaliation(this);
		post().enforce(this, DEFENSE_RADIUS, HARD_RETURN_RADIUS);
		LivingEntity target = getTarget();
		// A target that has become an ally or moved outside the defended area is dropped, and the
		// path to it is stopped.
		if (target != null && !canAttack(target)) { setTarget(null); getNavigation().stop(); }
		// Players are checked again because they can stop being valid survival targets or start a
		// duel after being targeted.
		if (target instanceof ServerPlayer player
				&& (!NightEncounterService.isValidSurvivalTarget(player) || DuelManager.isDueling(player))) {
			setTarget(null);
			getNavigation().stop();
		}
		// Both calls run every tick but return at once after their first run; ensureCombatProfile
		// still re-rolls a strengthScale that is out of range.
		ensureCombatProfile();
		initializeIdentity();
		int before = techniqueCooldown;
		// The rank picks the technique tier: 1 for acolytes, 3 for instructors, and the boss
		// routine at 5 for elders.
		techniqueCooldown = switch (rank) {
			case ACOLYTE -> MobTechniques.tick(this, style, 1, techniqueCooldown);
			case INSTRUCTOR -> MobTechniques.tick(this, style, 3, techniqueCooldown);
			case ELDER -> MobTechniques.tickBoss(this, style, 5, techniqueCooldown);
		};
		MartialNpcKi.serverTick(this, DATA_KI, DATA_STAMINA, techniqueCooldown > before);
	}

	/**
	 * The sex roll gives female about 42% of the time. A style kept from a save is not re-rolled,
	 * and an existing custom name is kept, so after setRank the title can stay stale. The weapon
	 * is equipped each time this runs, at 0.85 for acolytes.
	 */
	private void initializeIdentity() {
		if (initialized) return;
		initialized = true;
		entityData.set(DATA_FEMALE, getRandom().nextFloat() < 0.42f);
		if (style == FightingStyle.NONE) style = rollStyle();
		if (getCustomName() == null) {
			String title = switch (rank) { case ACOLYTE -> "Demonic Acolyte "; case INSTRUCTOR -> "Demonic Instructor "; case ELDER -> "Demonic Elder "; };
			setCustomName(Component.literal(title + NameTables.pick(getRandom(), isFemale())));
		}
		CombatGear.equipWeapon(this, style, rank == Rank.ACOLYTE ? 0.85f : 1f);
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Only the main hand responds, so one click is not handled twice.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		if (rank == Rank.ACOLYTE) return super.mobInteract(player, hand);
		// The client only reports success; the server checks the alignment and opens the screens.
		if (level().isClientSide()) return InteractionResult.SUCCESS;
		if (player instanceof ServerPlayer sp) {
			// Rolls the style first, because the dialog payload carries the style id.
			initializeIdentity();
			if (!AuraAlignmentService.acceptsDemonicTeacher(sp, this)) {
				sp.sendSystemMessage(Component.translatable("message.martialarts.demonic_cultivator_rejects"));
				return InteractionResult.SUCCESS_SERVER;
			}
			if (sp.isShiftKeyDown()) {
				Payloads.openQuestBoard(sp, this);
			} else {
				// Dialog kind 5 is sent for elders and 4 for instructors; acolytes returned
				// earlier.
				int kind = rank == Rank.ELDER ? 5 : 4;
				PacketDistributor.sendToPlayer(sp, new Payloads.OpenDialogPayload(getId(), style.id(), kind));
			}
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	private FightingStyle rollStyle() {
		// Elders draw uniformly from the legendary pool, all other ranks from the evil styles.
		FightingStyle[] pool = rank == Rank.ELDER ? FightingStyle.LEGENDARY_EVIL : FightingStyle.EVIL_STYLES;
		return pool[getRandom().nextInt(pool.length)];
	}

	/**
	 * The roll squares a uniform value, so results lean toward 1.0: a roll of 0.6 gives 1 + 0.36 ×
	 * 0.5 = 1.18. Health and damage are multiplied by the full extra and armor by half of it. An
	 * instructor then has (45 + 75) × 1.18 = 141.6 max health. Health is reset to full only when a
	 * new scale was rolled.
	 */
	private void ensureCombatProfile() {
		boolean rescale = false;
		if (!Float.isFinite(strengthScale) || strengthScale < 1.0f || strengthScale > 1.5f) {
			float eased = getRandom().nextFloat();
			strengthScale = 1.0f + eased * eased * 0.5f;
			rescale = true;
		}
		if (!combatProfileApplied) {
			applyRankModifiers();
			applyMultiplied(getAttribute(Attributes.MAX_HEALTH), VARIANT_HEALTH_ID, strengthScale - 1.0f);
			applyMultiplied(getAttribute(Attributes.ATTACK_DAMAGE), VARIANT_DAMAGE_ID, strengthScale - 1.0f);
			applyMultiplied(getAttribute(Attributes.ARMOR), VARIANT_ARMOR_ID, (strengthScale - 1.0f) * 0.5f);
			combatProfileApplied = true;
		}
		if (rescale) setHealth(getMaxHealth());
	}

	/**
	 * Ranks add flat bonuses; acolytes get zeros, so applyAdded only removes any old modifier.
	 */
	private void applyRankModifiers() {
		double health = 0, damage = 0, armor = 0, knockback = 0, range = 0;
		if (rank == Rank.INSTRUCTOR) { health = 75; damage = 7; armor = 4; knockback = 0.2; range = 4; }
		else if (rank == Rank.ELDER) { health = 215; damage = 16; armor = 10; knockback = 0.45; range = 8; }
		applyAdded(getAttribute(Attributes.MAX_HEALTH), RANK_HEALTH_ID, health);
		applyAdded(getAttribute(Attributes.ATTACK_DAMAGE), RANK_DAMAGE_ID, damage);
		applyAdded(getAttribute(Attributes.ARMOR), RANK_ARMOR_ID, armor);
		applyAdded(getAttribute(Attributes.KNOCKBACK_RESISTANCE), RANK_KNOCKBACK_ID, knockback);
		applyAdded(getAttribute(Attributes.FOLLOW_RANGE), RANK_RANGE_ID, range);
	}

	private void clearCombatProfile() {
		remove(getAttribute(Attributes.MAX_HEALTH), RANK_HEALTH_ID, VARIANT_HEALTH_ID);
		remove(getAttribute(Attributes.ATTACK_DAMAGE), RANK_DAMAGE_ID, VARIANT_DAMAGE_ID);
		remove(getAttribute(Attributes.ARMOR), RANK_ARMOR_ID, VARIANT_ARMOR_ID);
		remove(getAttribute(Attributes.KNOCKBACK_RESISTANCE), RANK_KNOCKBACK_ID);
		remove(getAttribute(Attributes.FOLLOW_RANGE), RANK_RANGE_ID);
		combatProfileApplied = false;
	}

	/**
	 * Removing first makes a repeat call replace the modifier; an amount of zero leaves none.
	 */
	private static void applyAdded(AttributeInstance attribute, Identifier id, double amount) {
		if (attribute == null) return;
		attribute.removeModifier(id);
		if (amount != 0) attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
	}

	/**
	 * ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount); only positive amounts are
	 * added, so a scale of exactly 1.0 adds nothing.
	 */
	private static void applyMultiplied(AttributeInstance attribute, Identifier id, double amount) {
		if (attribute == null) return;
		attribute.removeModifier(id);
		if (amount > 0) attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void remove(AttributeInstance attribute, Identifier... ids) {
		if (attribute == null) return;
		for (Identifier id : ids) attribute.removeModifier(id);
	}

	/**
	 * Null means ACOLYTE, and the same rank does nothing. The health fraction carries over: at 30
	 * of 60 health (0.5) the new maximum is halved. Style and identity are cleared, so the next
	 * tick rolls a style for the new rank; strengthScale is kept.
	 */
	public void setRank(Rank r) {
		if (r == null) r = Rank.ACOLYTE;
		if (rank == r) return;
		// Avoids dividing by a zero maximum.
		float fraction = getMaxHealth() <= 0 ? 1 : getHealth() / getMaxHealth();
		clearCombatProfile();
		rank = r; style = FightingStyle.NONE; initialized = false;
		ensureCombatProfile();
		setHealth(getMaxHealth() * Math.max(0, Math.min(1, fraction)));
	}
	public Rank getRank() { return rank; }
	public FightingStyle getStyle() { return style; }
	public boolean isFemale() { return entityData.get(DATA_FEMALE); }
	public boolean canTeachBasicStyles() { return rank != Rank.ACOLYTE; }
	public boolean canTeachLegendaryStyles() { return rank == Rank.ELDER; }
	public int auraDetectionTier() { return switch (rank) { case ACOLYTE -> 1; case INSTRUCTOR -> 2; case ELDER -> 3; }; }
	public QuestBoardKind questBoardKind() { return QuestBoardKind.DEMONIC; }
	public float getStrengthScale() {
		// Clamped so an unrolled scale of 0 reports 1.0.
		return Math.max(1.0f, Math.min(1.5f, strengthScale));
	}
	@Override public int kiEnergy() { return entityData.get(DATA_KI); }
	@Override public int kiStamina() { return entityData.get(DATA_STAMINA); }
	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(DATA_FEMALE, false); builder.define(DATA_KI, 100); builder.define(DATA_STAMINA, 100); }
	@Override public boolean requiresCustomPersistence() { return true; }

	@Override protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// Makes sure a scale has been rolled and the modifiers are applied before the values are
		// written.
		if (!level().isClientSide()) ensureCombatProfile();
		output.putString("DemonicRank", rank.name());
		output.putString("MartialStyle", style.name());
		output.putBoolean("MartialInit", initialized);
		output.putBoolean("Female", isFemale());
		output.putFloat("DemonicStrengthScale", getStrengthScale());
		output.putFloat("DemonicHealthFraction", getMaxHealth() <= 0 ? 1 : Math.max(0, Math.min(1, getHealth() / getMaxHealth())));
		post().save(output, "DemonicPost");
	}

	@Override protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Modifiers are cleared first so the profile is rebuilt from the loaded rank and scale.
		clearCombatProfile();
		rank = Rank.byName(input.getStringOr("DemonicRank", "ACOLYTE"));
		style = FightingStyle.byName(input.getStringOr("MartialStyle", "NONE"));
		initialized = input.getBooleanOr("MartialInit", false);
		entityData.set(DATA_FEMALE, input.getBooleanOr("Female", false));
		// A missing key gives 0, which ensureCombatProfile rejects and re-rolls.
		strengthScale = input.getFloatOr("DemonicStrengthScale", 0f);
		post().load(input, "DemonicPost");
		ensureCombatProfile();
		// A missing fraction reads as -1 and leaves health as it is; otherwise the saved share of
		// the rebuilt maximum is applied, after any full-health reset from a re-roll.
		float health = input.getFloatOr("DemonicHealthFraction", -1f);
		if (health >= 0 && Float.isFinite(health)) {
			setHealth(getMaxHealth() * Math.max(0, Math.min(1, health)));
		}
	}

	private NpcPost post() { if (post == null) post = new NpcPost(); return post; }
	private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("martialarts", path); }
}
