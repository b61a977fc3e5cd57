/*
 * A persistent village or market guard mob that patrols an anchored home, fights threatening mobs
 * and players it perceives as demonic, and never fights other guards. On the server, aiStep first
 * makes sure the home restriction and combat profile exist, then runs the vanilla step, boundary
 * checks, one-time setup, periodic population scaling and technique/ki ticks. Attribute bonuses
 * from market role, nearby civilian count and a rolled strength variant are stacked as transient
 * modifiers. Because those modifiers are not saved, loading clears combatProfileApplied and keeps
 * the saved health fraction, so the next server tick rebuilds the modifiers and then restores
 * health.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.NameTables;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;
import com.jalvilix.martialarts.worldgen.settlement.MarketWardService;

import java.util.Locale;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class GuardEntity extends PathfinderMob implements MartialNpc {
    /**
     * Each modifier id is removed before it is re-added, so recomputing a bonus replaces it
     * instead of stacking: SCALE ids carry the population tier, VARIANT ids the strength roll,
     * MARKET ids the role profile.
     */
    private static final Identifier SCALE_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "guard_scale_health");
    private static final Identifier SCALE_DAMAGE_ID = Identifier.fromNamespaceAndPath("martialarts", "guard_scale_damage");
    private static final Identifier VARIANT_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "guard_variant_health");
    private static final Identifier VARIANT_DAMAGE_ID = Identifier.fromNamespaceAndPath("martialarts", "guard_variant_damage");
    private static final Identifier VARIANT_ARMOR_ID = Identifier.fromNamespaceAndPath("martialarts", "guard_variant_armor");
    private static final Identifier MARKET_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "market_guard_health");
    private static final Identifier MARKET_DAMAGE_ID = Identifier.fromNamespaceAndPath("martialarts", "market_guard_damage");
    private static final Identifier MARKET_ARMOR_ID = Identifier.fromNamespaceAndPath("martialarts", "market_guard_armor");
    private static final Identifier MARKET_TOUGHNESS_ID = Identifier.fromNamespaceAndPath("martialarts", "market_guard_toughness");
    /**
     * Speed multiplier for MoveTowardsRestrictionGoal when the guard walks back inside its home
     * area.
     */
    private static final double RETURN_SPEED = 1.15;

    public enum MarketRole {
        NONE, GUARD, CAPTAIN, WARDEN;

        /**
         * Matching ignores case, so "captain" gives CAPTAIN; null, blank or unknown text gives
         * NONE instead of throwing.
         */
        static MarketRole byName(String raw) {
            if (raw == null || raw.isBlank()) {
                return NONE;
            }
            try {
                return valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return NONE;
            }
        }
    }

    /**
     * Synced to clients. The defaults set in defineSynchedData are false, 100 and 100; the server
     * changes them during setup and ki ticks.
     */
    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_KI =
            SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAMINA =
            SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by the constructor. It picks the leader base numbers, which
     * applyRoleCombatModifiers must keep equal to createLeaderAttributes.
     */
    private final boolean leader;
    private FightingStyle style = FightingStyle.NONE;
    /**
     * Becomes true after the first server aiStep and is saved, so gender, style, name and gear are
     * rolled only once per guard.
     */
    private boolean initialized = false;
    private int techniqueCooldown = 40;
    private int populationTier = 0;
    /**
     * Home centre used for every radius check, stored with its dimension id so a guard that
     * changes dimension can re-anchor.
     */
    private @Nullable BlockPos villageAnchor;
    private String villageAnchorDimension = "";
    /**
     * Starts at 0, which is below the valid range, so the first ensureCombatProfile rolls it.
     */
    private float strengthScale;
    private boolean combatProfileApplied;
    /**
     * A negative value means no health fraction is waiting to be restored after a load.
     */
    private float pendingHealthFraction = -1.0f;
    private MarketRole marketRole = MarketRole.NONE;
    private MarketCultivationProfile marketProfile = MarketCultivationProfile.NONE;

    public GuardEntity(EntityType<? extends GuardEntity> type, Level level) {
        this(type, level, false);
    }

    public GuardEntity(EntityType<? extends GuardEntity> type, Level level, boolean leader) {
        super(type, level);
        this.leader = leader;
        // Guards are kept from despawning, like any persistence-required mob.
        this.setPersistenceRequired();
    }

    /**
     * Base stats for ordinary guards. applyRoleCombatModifiers repeats these numbers (30, 6, 2, 0
     * toughness), so the two must change together.
     */
    public static AttributeSupplier.Builder createGuardAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.30)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    public static AttributeSupplier.Builder createLeaderAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 90.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.60)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /**
     * In the goal selector a lower number wins, so returning to the home area (2) comes before
     * chasing in melee (3).
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, RETURN_SPEED));
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.15, false));
        this.goalSelector.addGoal(6, new VillagePatrolGoal(this, 0.6));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Damage from other guards does not cause retaliation, and a hit guard alerts nearby
        // guards to its attacker.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, GuardEntity.class).setAlertOthers());
        // Bonded companion beasts are skipped even when they would count as a combat threat.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Mob.class, true,
                (target, level) -> target instanceof Mob mob
                        && !OwnedCompanions.isBondedBeast(mob)
                        && SpiritBeastEcology.isAutomaticCombatThreat(mob)));
        // The check uses how this guard perceives the player's aura, which may differ from the
        // player's real cultivation path.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (target, level) -> target instanceof ServerPlayer player
                        && AuraAlignmentService.perceivedPath(player, this)
                        == MartialData.CultivationPath.DEMONIC));
    }

    @Override
    public void aiStep() {
        // Runs before super.aiStep so the home restriction and attribute modifiers are in place
        // before any goal ticks.
        if (!level().isClientSide()) {
            ensureVillageHome();
            ensureCombatProfile();
        }
        super.aiStep();
        if (level().isClientSide()) return;

        // Every 10 ticks, targets that have become invalid are dropped and a guard that strayed
        // too far gives up its chase.
        if (tickCount % 10 == 0) enforceVillageBoundary();

        // One-time setup: 40% chance of female. Styles for female guards are 50% crane, 30%
        // dragon, 20% tiger; for male guards 45% tiger, 30% dragon, 25% crane. For example, a
        // female guard rolling 62 gets DRAGON.
        if (!initialized) {
            initialized = true;
            if (getRandom().nextFloat() < 0.40f) {
                entityData.set(DATA_FEMALE, true);
            }
            if (style == FightingStyle.NONE) {
                int roll = getRandom().nextInt(100);
                style = isFemaleGuard()
                        ? (roll < 50 ? FightingStyle.CRANE : roll < 80 ? FightingStyle.DRAGON : FightingStyle.TIGER)
                        : (roll < 45 ? FightingStyle.TIGER : roll < 75 ? FightingStyle.DRAGON : FightingStyle.CRANE);
            }
            // A name that already exists is kept. The market rank in the generated name comes from
            // marketProfile, which ensureCombatProfile rolled earlier in this tick.
            if (getCustomName() == null) {
                setCustomName(createRoleName(NameTables.pick(getRandom(), isFemaleGuard())));
            }
            equipRoleGear();
            updatePopulationScaling();
        }
        // Every 200 ticks the civilian count is taken again so the bonuses follow the village's
        // size.
        if (tickCount % 200 == 0) updatePopulationScaling();
        // Technique tier cap: 3 for leaders, 2 for market roles or population tier 2 and up,
        // otherwise 1.
        int maxTier = leader ? 3 : marketRole != MarketRole.NONE ? 2 : populationTier >= 2 ? 2 : 1;
        // If the cooldown is higher after the tick, a technique was just used, and that is passed
        // to the ki tick.
        int cooldownBefore = techniqueCooldown;
        // Leaders use the mastered routine over all GOOD_STYLES instead of their own rolled style.
        techniqueCooldown = leader
                ? MobTechniques.tickMastered(this, FightingStyle.GOOD_STYLES, techniqueCooldown)
                : MobTechniques.tick(this, style, maxTier, techniqueCooldown);
        MartialNpcKi.serverTick(this, DATA_KI, DATA_STAMINA, techniqueCooldown > cooldownBefore);
    }

    /**
     * The anchor is first taken from an existing home or, failing that, the current block. A
     * missing dimension is filled in with the current one. When the dimension changes, the guard
     * re-anchors where it stands and drops its target and path, so it does not try to walk to
     * coordinates in another world.
     */
    private void ensureVillageHome() {
        String currentDimension = level().dimension().identifier().toString();
        if (villageAnchor == null) {
            villageAnchor = hasHome() ? getHomePosition().immutable() : blockPosition().immutable();
            villageAnchorDimension = currentDimension;
        } else if (villageAnchorDimension.isEmpty()) {
            villageAnchorDimension = currentDimension;
        } else if (!villageAnchorDimension.equals(currentDimension)) {
            villageAnchor = blockPosition().immutable();
            villageAnchorDimension = currentDimension;
            setTarget(null);
            getNavigation().stop();
        }
        // The home is reset only when its radius or centre no longer matches the anchor, so a home
        // that is already correct stays as it is.
        if (!hasHome() || getHomeRadius() != villagePatrolRadius() || !getHomePosition().equals(villageAnchor)) {
            setHomeTo(villageAnchor, villagePatrolRadius());
        }
    }

    /**
     * Drops any target that canAttack now rejects and forgets a guard as its last attacker.
     * Outside the hard return radius it also stops chasing, so MoveTowardsRestrictionGoal can lead
     * it home.
     */
    private void enforceVillageBoundary() {
        LivingEntity rawTarget = getTargetUnchecked();
        if (rawTarget != null && !canAttack(rawTarget)) setTarget(null);
        if (getLastHurtByMob() instanceof GuardEntity) setLastHurtByMob(null);
        if (villageAnchor != null && !villageAnchor.closerToCenterThan(position(), hardReturnRadius())) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    /**
     * True only for the eight listed resident types. Other mod classes use this to recognise
     * residents the guards protect.
     */
    public static boolean isProtectedVillageResident(Entity other) {
        return other instanceof GuardEntity
                || other instanceof CivilianEntity
                || other instanceof MerchantEntity
                || other instanceof ScholarEntity
                || other instanceof MasterEntity
                || other instanceof GrandmasterEntity
                || other instanceof ImmortalMasterEntity
                || other instanceof ChildEntity;
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Treating residents as allies makes isAlliedTo true for them, which canAttack then
        // rejects.
        return isProtectedVillageResident(other) || super.considersEntityAsAlly(other);
    }

    /**
     * Guards and allies in both directions are rejected first, then the vanilla checks run. Once
     * an anchor exists, the guard must be strictly within 30 of it and the target within 28.
     * Example: guard 25 blocks from the anchor and target 29 blocks away gives false.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        if (target instanceof GuardEntity || isAlliedTo(target) || target.isAlliedTo(this)) return false;
        if (!super.canAttack(target)) return false;
        if (villageAnchor == null) return true;
        if (!villageAnchor.closerToCenterThan(position(), hardReturnRadius())) return false;
        return villageAnchor.closerToCenterThan(target.position(), villageDefenseRadius());
    }

    /**
     * Beyond canAttack, the target must be the current target or meet the same threat or
     * demonic-aura test the target goals use, so techniques do not hit bystanders.
     */
    public boolean canUseTechniqueOn(LivingEntity target) {
        if (!canAttack(target)) return false;
        if (target == getTargetUnchecked()) return true;
        if (target instanceof Mob mob && !OwnedCompanions.isBondedBeast(mob)
                && SpiritBeastEcology.isAutomaticCombatThreat(mob)) return true;
        return target instanceof ServerPlayer player
                && AuraAlignmentService.perceivedPath(player, this)
                == MartialData.CultivationPath.DEMONIC;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The check runs at the moment of the hit too, because a target can leave the defense
        // radius between ticks. Non-living targets skip it.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage from a guard, whether direct or through a projectile it owns, is cancelled
        // entirely, and that guard is cleared as last attacker so no retaliation starts.
        if (source.getEntity() instanceof GuardEntity || source.getDirectEntity() instanceof GuardEntity) {
            if (getLastHurtByMob() instanceof GuardEntity) setLastHurtByMob(null);
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    /**
     * Random strolling limited to the home area, used only while the guard has no target.
     */
    private static final class VillagePatrolGoal extends WaterAvoidingRandomStrollGoal {
        private final GuardEntity guard;
        private VillagePatrolGoal(GuardEntity guard, double speedModifier) {
            super(guard, speedModifier);
            this.guard = guard;
        }
        @Override
        public boolean canUse() { return guard.hasHome() && guard.getTarget() == null && super.canUse(); }
        @Override
        public boolean canContinueToUse() {
            // The walk stops if the chosen destination falls outside the home or a target appears.
            return guard.getTarget() == null && guard.isWithinHome(new Vec3(wantedX, wantedY, wantedZ))
                    && super.canContinueToUse();
        }
        @Override
        protected @Nullable Vec3 getPosition() {
            // Up to four random positions are tried. If none lies inside the home, null is
            // returned and the goal does not start this time.
            for (int attempt = 0; attempt < 4; attempt++) {
                Vec3 candidate = super.getPosition();
                if (candidate != null && guard.isWithinHome(candidate)) return candidate;
            }
            return null;
        }
    }

    @Override public int kiEnergy() { return entityData.get(DATA_KI); }
    @Override public int kiStamina() { return entityData.get(DATA_STAMINA); }

    protected void equipUniform() {
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.GUARD_TUNIC.get()));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.GUARD_LEGGINGS.get()));
        // Each uniform piece has a 3% drop chance on death.
        setDropChance(EquipmentSlot.CHEST, 0.03f);
        setDropChance(EquipmentSlot.LEGS, 0.03f);
    }

    protected void equipRoleGear() {
        CombatGear.equipWeapon(this, style, leader ? 1.0f : 0.7f);
        equipUniform();
    }

    /**
     * Market roles use a translation key that takes the personal name and the profile rank as
     * arguments. Other guards get the plain personal name.
     */
    protected Component createRoleName(String personalName) {
        if (marketRole == MarketRole.WARDEN) {
            return Component.translatable(
                    "entity.martialarts.jade_market_warden.name", personalName, marketProfile.rankName());
        }
        if (marketRole == MarketRole.CAPTAIN) {
            return Component.translatable(
                    "entity.martialarts.jade_market_captain.name", personalName, marketProfile.rankName());
        }
        if (marketRole == MarketRole.GUARD) {
            return Component.translatable(
                    "entity.martialarts.jade_market_guard.name", personalName, marketProfile.rankName());
        }
        return Component.literal(personalName);
    }

    /**
     * Counts civilians within 48 blocks horizontally and 16 vertically. Tier is count/6, capped at
     * 4, so 20 civilians give tier 3, which means +9 health and +2.25 damage for a guard, or +15
     * and +3 for a leader. Roles that do not scale have their bonuses removed and tier 0.
     */
    private void updatePopulationScaling() {
        if (!usesPopulationScaling()) {
            populationTier = 0;
            apply(getAttribute(Attributes.MAX_HEALTH), SCALE_HEALTH_ID, 0.0);
            apply(getAttribute(Attributes.ATTACK_DAMAGE), SCALE_DAMAGE_ID, 0.0);
            return;
        }

        long civilians = level().getEntitiesOfClass(CivilianEntity.class,
                getBoundingBox().inflate(48, 16, 48)).size();
        populationTier = (int) Math.min(4, civilians / 6);
        double healthBonus = populationTier * (leader ? 5.0 : 3.0);
        double damageBonus = populationTier * (leader ? 1.0 : 0.75);
        apply(getAttribute(Attributes.MAX_HEALTH), SCALE_HEALTH_ID, healthBonus);
        apply(getAttribute(Attributes.ATTACK_DAMAGE), SCALE_DAMAGE_ID, damageBonus);
    }

    /**
     * Adds a flat ADD_VALUE bonus. Any amount of zero or less just removes the old modifier, so
     * bonuses can never lower a stat.
     */
    private void apply(AttributeInstance instance, Identifier id, double amount) {
        if (instance == null) return;
        instance.removeModifier(id);
        if (amount > 0) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * A strength scale that is non-finite or outside 1 to 1+bonus is rolled again, and a fresh
     * roll also heals to full. Modifiers are applied once per load because they are transient.
     * Health is restored after the modifiers so the fraction is taken from the new maximum.
     */
    private void ensureCombatProfile() {
        ensureRoleProfile();
        boolean rolledNow = false;
        float maximumBonus = maximumStrengthBonus();
        if (!Float.isFinite(strengthScale) || strengthScale < 1.0f || strengthScale > 1.0f + maximumBonus) {
            strengthScale = quadraticStrengthScale(getRandom().nextFloat(), maximumBonus);
            rolledNow = true;
        }
        if (!combatProfileApplied) {
            applyRoleCombatModifiers();
            updatePopulationScaling();
            applyVariant(getAttribute(Attributes.MAX_HEALTH), VARIANT_HEALTH_ID, strengthScale - 1.0f);
            applyVariant(getAttribute(Attributes.ATTACK_DAMAGE), VARIANT_DAMAGE_ID, strengthScale - 1.0f);
            applyVariant(getAttribute(Attributes.ARMOR), VARIANT_ARMOR_ID, (strengthScale - 1.0f) * 0.5f);
            combatProfileApplied = true;
        }
        if (pendingHealthFraction >= 0.0f && Float.isFinite(pendingHealthFraction)) {
            // Example: a saved fraction of 0.5 with max health 45 sets health to 22.5. The
            // fraction is then cleared so this happens only once.
            setHealth(getMaxHealth() * Math.max(0.0f, Math.min(1.0f, pendingHealthFraction)));
            pendingHealthFraction = -1.0f;
        } else if (rolledNow) {
            setHealth(getMaxHealth());
        }
    }

    /**
     * ADD_MULTIPLIED_TOTAL scales the final value: a scale of 1.2 adds 20% health and damage and
     * 10% armor.
     */
    private static void applyVariant(AttributeInstance attribute, Identifier id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        if (amount > 0) {
            attribute.addTransientModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Rolls a profile only when a market role is set and no profile exists yet, so a saved or
     * earlier profile is never rolled again.
     */
    protected void ensureRoleProfile() {
        if (marketRole == MarketRole.NONE || marketProfile != MarketCultivationProfile.NONE) return;
        marketProfile = switch (marketRole) {
            case NONE -> MarketCultivationProfile.NONE;
            case GUARD -> MarketCultivationProfile.rollGuard(getRandom());
            case CAPTAIN -> MarketCultivationProfile.rollCaptain(getRandom());
            case WARDEN -> MarketCultivationProfile.rollWarden(getRandom());
        };
    }

    /**
     * Each flat delta makes base plus delta equal the profile value; for example, a guard profile
     * with 50 health adds +20. A profile value at or below the base adds nothing, because apply
     * skips non-positive amounts.
     */
    protected void applyRoleCombatModifiers() {
        if (marketRole == MarketRole.NONE || marketProfile == MarketCultivationProfile.NONE) return;
        double baseHealth = leader ? 90.0 : 30.0;
        double baseDamage = leader ? 14.0 : 6.0;
        double baseArmor = leader ? 8.0 : 2.0;
        double baseToughness = leader ? 2.0 : 0.0;
        apply(getAttribute(Attributes.MAX_HEALTH), MARKET_HEALTH_ID, marketProfile.health() - baseHealth);
        apply(getAttribute(Attributes.ATTACK_DAMAGE), MARKET_DAMAGE_ID, marketProfile.damage() - baseDamage);
        apply(getAttribute(Attributes.ARMOR), MARKET_ARMOR_ID, marketProfile.armor() - baseArmor);
        apply(getAttribute(Attributes.ARMOR_TOUGHNESS), MARKET_TOUGHNESS_ID, marketProfile.toughness() - baseToughness);
    }
    /**
     * Overridable tuning: the defense radius (28) lies inside the hard return radius (30), so a
     * guard can reach any valid target without crossing the limit.
     */
    protected float maximumStrengthBonus() { return 0.25f; }
    protected boolean usesPopulationScaling() { return marketRole == MarketRole.NONE; }
    protected int villagePatrolRadius() { return 20; }
    protected double villageDefenseRadius() { return 28.0; }
    protected double hardReturnRadius() { return 30.0; }

    /** Clamped to the range 1.0 to 1.0 + maximumStrengthBonus(). */
    public float getStrengthScale() {
        return Math.max(1.0f, Math.min(1.0f + maximumStrengthBonus(), strengthScale));
    }

    /** Leaders scale techniques by an extra 1.3x; the result is capped at 2.0. */
    public float techniqueStrengthScale() {
        return Math.min(2.0f, getStrengthScale() * (leader ? 1.3f : 1.0f));
    }

    /**
     * Squaring the sample pushes most rolls toward 1. Example: sample 0.5 with bonus 0.25 gives
     * 1.0625. Non-finite inputs count as 0, and both inputs are clamped to 0 to 1.
     */
    public static float quadraticStrengthScale(float sample, float maximumBonus) {
        float boundedSample = Float.isFinite(sample) ? Math.max(0.0f, Math.min(1.0f, sample)) : 0.0f;
        float boundedBonus = Float.isFinite(maximumBonus) ? Math.max(0.0f, Math.min(1.0f, maximumBonus)) : 0.0f;
        return 1.0f + boundedSample * boundedSample * boundedBonus;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FEMALE, false);
        builder.define(DATA_KI, 100);
        builder.define(DATA_STAMINA, 100);
    }

    public boolean isFemaleGuard() { return entityData.get(DATA_FEMALE); }

    /**
     * Forces custom persistence handling for this entity.
     */
    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Rolls anything still missing first, so the saved scale and profile are real values and
        // not the unset defaults.
        if (!level().isClientSide()) ensureCombatProfile();
        output.putString("MartialStyle", style.name());
        output.putBoolean("MartialInit", initialized);
        output.putBoolean("Female", isFemaleGuard());
        output.putFloat("GuardStrengthScale", getStrengthScale());
        // Health is saved as a fraction because max health depends on transient modifiers that do
        // not exist yet at load time.
        output.putFloat("GuardHealthFraction", getMaxHealth() <= 0.0f
                ? 1.0f : Math.max(0.0f, Math.min(1.0f, getHealth() / getMaxHealth())));
        // Role keys are written only for market guards, and a missing key reads back as NONE.
        if (marketRole != MarketRole.NONE) {
            output.putString("MarketRole", marketRole.name());
            output.putString("MarketCultivationProfile", marketProfile.name());
        }
        if (villageAnchor != null) output.putLong("VillageAnchor", villageAnchor.asLong());
        if (!villageAnchorDimension.isEmpty()) output.putString("VillageAnchorDimension", villageAnchorDimension);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        style = FightingStyle.byName(input.getStringOr("MartialStyle", "NONE"));
        initialized = input.getBooleanOr("MartialInit", false);
        entityData.set(DATA_FEMALE, input.getBooleanOr("Female", false));
        // A missing value reads as 0, which is out of range and so is rolled again.
        strengthScale = input.getFloatOr("GuardStrengthScale", 0.0f);
        // Modifiers are transient, so they are reapplied on the next server-side profile check.
        combatProfileApplied = false;
        // Used when no saved fraction exists: the current health ratio, clamped to 0 to 1, or 1
        // when max health is not positive.
        float legacyFraction = getMaxHealth() <= 0.0f ? 1.0f
                : Math.max(0.0f, Math.min(1.0f, getHealth() / getMaxHealth()));
        pendingHealthFraction = input.getFloatOr("GuardHealthFraction", legacyFraction);
        // A missing anchor stays null, and ensureVillageHome rebuilds it from the home or current
        // position.
        villageAnchor = input.getLong("VillageAnchor").map(BlockPos::of).orElse(null);
        villageAnchorDimension = input.getStringOr("VillageAnchorDimension", "");
        marketRole = MarketRole.byName(input.getStringOr("MarketRole", ""));
        // When MarketRole is missing or unknown, the string flags MarketWarden and then
        // MarketGuard are checked, and warden wins.
        if (marketRole == MarketRole.NONE && Boolean.parseBoolean(input.getStringOr("MarketWarden", "false"))) {
            marketRole = MarketRole.WARDEN;
        } else if (marketRole == MarketRole.NONE && Boolean.parseBoolean(input.getStringOr("MarketGuard", "false"))) {
            marketRole = MarketRole.GUARD;
        }
        marketProfile = MarketCultivationProfile.byName(input.getStringOr("MarketCultivationProfile", ""));
    }

    public boolean isLeader() { return leader; }
    public boolean isMarketWarden() { return marketRole == MarketRole.WARDEN; }
    public boolean isMarketCaptain() { return marketRole == MarketRole.CAPTAIN; }
    public MarketRole marketRole() { return marketRole; }
    public MarketCultivationProfile marketCultivationProfile() {
        // The profile is rolled lazily here too, so callers never see NONE for a guard that has a
        // market role.
        ensureRoleProfile();
        return marketProfile;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so a single click does not run twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A flight permit may be granted before the quest board opens. A player that is not a
        // ServerPlayer still gets a server-side success result.
        if (player instanceof ServerPlayer serverPlayer) {
            MarketWardService.tryGrantFlightPermit(serverPlayer, this);
            Payloads.openQuestBoard(serverPlayer, this);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
