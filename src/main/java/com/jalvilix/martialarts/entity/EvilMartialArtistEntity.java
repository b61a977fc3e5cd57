/*
 * A hostile martial-artist mob comes in three ranks, and its server-side aiStep drives most of its
 * behaviour. Each tick it follows a witnessed theft, drops targets that are no longer valid, and
 * applies a rolled strength bonus. On its first tick it runs a one-time setup of home, gender,
 * style and gear. It then ticks techniques and syncs ki and stamina. The registered goals pick
 * targets, while canAttack, the ally checks and the per-tick checks keep bandit factions from
 * fighting each other. The strength scale and health fraction are saved, so the transient
 * attribute modifiers can be rebuilt on load. Leaders and grandmasters also open teaching dialogs.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;
import com.jalvilix.martialarts.entity.boss.BossEntity;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;

import java.util.UUID;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class EvilMartialArtistEntity extends Monster implements MartialNpc {
    /**
     * Fixed at construction, the rank selects the attribute builder, home radius, gender and style
     * rules, technique tick, and whether the mob teaches.
     */
    public enum Rank { DISCIPLE, LEADER, GRANDMASTER }

    /**
     * These ids name the strength modifiers; applyVariant removes by id before adding, so
     * reapplying replaces a modifier instead of stacking it.
     */
    private static final Identifier VARIANT_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "bandit_variant_health");
    private static final Identifier VARIANT_DAMAGE_ID = Identifier.fromNamespaceAndPath("martialarts", "bandit_variant_damage");
    private static final Identifier VARIANT_ARMOR_ID = Identifier.fromNamespaceAndPath("martialarts", "bandit_variant_armor");
    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.defineId(EvilMartialArtistEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Ki and stamina are written by MartialNpcKi.serverTick on the server and read through
     * kiEnergy and kiStamina, so clients see the synced values.
     */
    private static final EntityDataAccessor<Integer> DATA_KI =
            SynchedEntityData.defineId(EvilMartialArtistEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAMINA =
            SynchedEntityData.defineId(EvilMartialArtistEntity.class, EntityDataSerializers.INT);

    private final Rank rank;
    private FightingStyle style = FightingStyle.NONE;
    /**
     * This guards the one-time setup in aiStep, and it is saved so a reloaded mob keeps its
     * gender, style and gear instead of rolling them again.
     */
    private boolean initialized = false;
    /**
     * The first technique waits for this starting value; aiStep compares it before and after the
     * technique tick.
     */
    private int techniqueCooldown = 60;
    /**
     * A valid scale lies in [1, 2], and the default 0 counts as not yet rolled; strengthApplied
     * records whether the modifiers sit on the current attribute instances.
     */
    private float strengthScale;
    private boolean strengthApplied;
    /**
     * The thief, origin and deadline are set together in witnessFortressTheft and cleared together
     * in tickWitnessedTheft.
     */
    private UUID witnessedThief;
    private BlockPos witnessedTheftOrigin;
    private long witnessedTheftUntil;
    /**
     * This is 600 game ticks, which is 30 seconds at 20 ticks per second.
     */
    private static final int THEFT_AGGRO_TICKS = 20 * 30;
    /**
     * The radius is compared squared (48 × 48 = 2304) against squared distances.
     */
    private static final double THEFT_PURSUIT_RADIUS = 48.0;

    public EvilMartialArtistEntity(EntityType<? extends EvilMartialArtistEntity> type, Level level) {
        // The two-argument constructor always makes a disciple.
        this(type, level, Rank.DISCIPLE);
    }

    public EvilMartialArtistEntity(EntityType<? extends EvilMartialArtistEntity> type, Level level, Rank rank) {
        super(type, level);
        this.rank = rank;
    }

    /**
     * These are base values; ensureStrengthVariant later multiplies health, damage and armor by
     * the rolled scale.
     */
    public static AttributeSupplier.Builder createDiscipleAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.300)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    public static AttributeSupplier.Builder createLeaderAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.320)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    public static AttributeSupplier.Builder createGrandmasterAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 150.0)
                .add(Attributes.ATTACK_DAMAGE, 15.0)
                .add(Attributes.MOVEMENT_SPEED, 0.320)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        // This goal retaliates against attackers, but does not retarget fellow bandits or
        // warlords, and setAlertOthers pulls nearby same-type mobs into the fight.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, EvilMartialArtistEntity.class, BanditWarlordEntity.class)
                .setAlertOthers());
        // Players are skipped while dueling, while allied in either direction, when they fail the
        // survival-target check, or when their aura is perceived as demonic.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, true,
                (target, level) -> target instanceof ServerPlayer player
                        && NightEncounterService.isValidSurvivalTarget(player)
                        && !DuelManager.isDueling(player)
                        && AuraAlignmentService.perceivedPath(player, this)
                        != MartialData.CultivationPath.DEMONIC
                        && !isAlliedTo(player) && !player.isAlliedTo(this)));
        // Puppets are only hunted when the level marks them as a target for righteous bandits.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, CultivationPuppetEntity.class, true,
                (target, level) -> target instanceof CultivationPuppetEntity puppet
                        && puppet.isRighteousBanditTarget(level)));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, GuardEntity.class, true));
        // This is the lowest-priority fallback: any other monster except fellow bandits and
        // bosses.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(
                this, Monster.class, true,
                (target, level) -> !(target instanceof EvilMartialArtistEntity) && !(target instanceof BossEntity)));
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Because && binds tighter than ||, the puppet clauses form one group: a puppet is an ally
        // only on a server level and only when it counts as an evil-bandit ally.
        return BanditFaction.areAllies(this, other)
                || other instanceof CultivationPuppetEntity puppet
                && level() instanceof ServerLevel serverLevel
                && puppet.isEvilBanditAlly(serverLevel)
                || super.considersEntityAsAlly(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // On the client a puppet is never attackable, because the server-only check cannot run
        // there.
        if (target instanceof CultivationPuppetEntity puppet) {
            if (!(level() instanceof ServerLevel serverLevel)
                    || !puppet.isRighteousBanditTarget(serverLevel)) {
                return false;
            }
        }
        return !BanditFaction.areAllies(this, target) && super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Attackability is checked again at hit time, because allegiance can change between
        // picking a target and swinging.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage from friendly fire is dropped entirely, and retaliation is cleared so the ally
        // does not become a target.
        if (BanditFaction.isFriendlyFire(this, source)) {
            BanditFaction.clearFriendlyRetaliation(this);
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        if (level() instanceof ServerLevel serverLevel) {
            // The theft check runs before the validity checks below, so a thief it reasserts as
            // target is still dropped if canAttack rejects them.
            tickWitnessedTheft(serverLevel);
        }
        if (BanditFaction.areAllies(this, getTarget())) {
            BanditFaction.clearFriendlyRetaliation(this);
        }
        // Navigation is stopped as well, so the mob does not keep walking toward a target it has
        // dropped.
        if (getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
            getNavigation().stop();
        }
        // The target goal's player filter only applies when a target is acquired, so the duel,
        // ally and survival conditions are checked again every tick.
        if (getTarget() instanceof ServerPlayer player && (!NightEncounterService.isValidSurvivalTarget(player)
                || DuelManager.isDueling(player)
                || isAlliedTo(player) || player.isAlliedTo(this))) {
            setTarget(null);
        }
        // This runs every tick, but it only does work when the scale is unrolled or the modifiers
        // are missing.
        ensureStrengthVariant();
        if (!initialized) {
            initialized = true;
            // A home radius of -1 means no home is set yet; disciples get 24 and the other ranks
            // 20.
            if (getHomeRadius() == -1) setHomeTo(blockPosition(), rank == Rank.DISCIPLE ? 24 : 20);
            // Disciples and leaders may be female; a grandmaster's gender follows its style below.
            if (rank != Rank.GRANDMASTER && random.nextFloat() < 0.40F)
                entityData.set(DATA_FEMALE, true);
            // Gender is rolled before the style because rollBasicEvilStyle reads isFemaleBandit; a
            // style loaded from a save is kept.
            if (style == FightingStyle.NONE) style = switch (rank) {
                case DISCIPLE, LEADER -> rollBasicEvilStyle();
                case GRANDMASTER -> FightingStyle.LEGENDARY_EVIL[random.nextInt(FightingStyle.LEGENDARY_EVIL.length)];
            };
            // A grandmaster's gender overrides any earlier value: it is female only with the
            // BLOOD_DEMON style.
            if (rank == Rank.GRANDMASTER)
                entityData.set(DATA_FEMALE, style == FightingStyle.BLOOD_DEMON);
            // Leaders/grandmasters are always styled; basic disciples sometimes fight in their bare hands.
            CombatGear.equipWeapon(this, style, rank == Rank.DISCIPLE ? 0.80F : 1.0F);
            if (rank == Rank.DISCIPLE) {
                // With wrapCut at 45 for females, rolls 0–44 give shadow wraps, 45–79 rogue
                // leathers and 80–99 bandit garb; for males the bands are 0–24, 25–59 and 60–99.
                int roll = random.nextInt(100);
                int wrapCut = isFemaleBandit() ? 45 : 25;
                if (roll < wrapCut) CombatGear.equipOutfit(this,
                        ModItems.SHADOW_WRAPS_TOP.get(), ModItems.SHADOW_WRAPS_PANTS.get(), 0.80F, 0.60F);
                else if (roll < wrapCut + 35) CombatGear.equipOutfit(this,
                        ModItems.ROGUE_LEATHERS_TOP.get(), ModItems.ROGUE_LEATHERS_PANTS.get(), 0.80F, 0.60F);
                else CombatGear.equipOutfit(this,
                        ModItems.BANDIT_GARB_TOP.get(), ModItems.BANDIT_GARB_PANTS.get(), 0.70F, 0.55F);
            }
        }
        // The flag passed to the ki tick is true only when the technique tick raised the cooldown
        // instead of counting it down.
        int cooldownBefore = techniqueCooldown;
        techniqueCooldown = switch (rank) {
            case DISCIPLE -> MobTechniques.tick(this, style, 1, techniqueCooldown);
            // Leaders draw on every evil style through tickMastered; disciples and grandmasters
            // tick only their own style, passing 1 and 5 respectively.
            case LEADER -> MobTechniques.tickMastered(this, FightingStyle.EVIL_STYLES, techniqueCooldown);
            case GRANDMASTER -> MobTechniques.tick(this, style, 5, techniqueCooldown);
        };
        MartialNpcKi.serverTick(this, DATA_KI, DATA_STAMINA, techniqueCooldown > cooldownBefore);
    }

    /** Makes this bandit pursue a player seen stealing from its fortress. */
    public void witnessFortressTheft(ServerPlayer thief, BlockPos theftOrigin) {
        // Calls are ignored on the client and for spectators or dead players.
        if (level().isClientSide() || thief.isSpectator() || !thief.isAlive()) {
            return;
        }
        witnessedThief = thief.getUUID();
        // The position is copied immutably, because a caller's BlockPos may be mutable and change
        // later.
        witnessedTheftOrigin = theftOrigin.immutable();
        witnessedTheftUntil = level().getGameTime() + THEFT_AGGRO_TICKS;
        setTarget(thief);
        getNavigation().stop();
    }

    private void tickWitnessedTheft(ServerLevel level) {
        if (witnessedThief == null || witnessedTheftOrigin == null) {
            return;
        }
        Player possibleThief = level.getPlayerByUUID(witnessedThief);
        ServerPlayer thief = possibleThief instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        double radiusSq = THEFT_PURSUIT_RADIUS * THEFT_PURSUIT_RADIUS;
        boolean expired = level.getGameTime() > witnessedTheftUntil;
        // The chase ends if the thief is offline, in a duel, allied, or more than 48 blocks from
        // the centre of the theft block, or if this bandit is more than 48 blocks from the thief;
        // for example, 50 blocks gives 2500 > 2304.
        boolean invalid = thief == null
                || !NightEncounterService.isValidSurvivalTarget(thief)
                || DuelManager.isDueling(thief)
                || isAlliedTo(thief)
                || thief.isAlliedTo(this)
                || thief.distanceToSqr(Vec3.atCenterOf(witnessedTheftOrigin)) > radiusSq
                || thief != null && distanceToSqr(thief) > radiusSq;
        if (expired || invalid) {
            LivingEntity target = getTarget();
            // The target is cleared only if it is still the thief, so an unrelated fight
            // continues.
            if (target != null && target.getUUID().equals(witnessedThief)) {
                setTarget(null);
            }
            witnessedThief = null;
            witnessedTheftOrigin = null;
            witnessedTheftUntil = 0;
            return;
        }
        // While the chase is valid, the thief is reasserted every tick, overriding whatever the
        // target goals picked.
        if (getTarget() != thief) {
            setTarget(thief);
        }
    }

    @Override
    public int kiEnergy() {
        return entityData.get(DATA_KI);
    }

    @Override
    public int kiStamina() {
        return entityData.get(DATA_STAMINA);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only evil leaders/grandmasters teach, and only players who accept a demonic teacher.
        if (rank == Rank.DISCIPLE || hand != InteractionHand.MAIN_HAND) {
            return super.mobInteract(player, hand);
        }
        // The client just reports success; all dialog and quest work happens on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            // Players the aura service rejects get a refusal message; accepted players open the
            // quest board when sneaking and the dialog otherwise.
            if (!AuraAlignmentService.acceptsDemonicTeacher(serverPlayer, this)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.leader_rejects"));
            } else if (serverPlayer.isShiftKeyDown()) {
                Payloads.openQuestBoard(serverPlayer, this);
            } else {
                // The kind value tells the dialog whether it is a grandmaster (3) or a leader (1).
                int kind = rank == Rank.GRANDMASTER ? 3 : 1;
                PacketDistributor.sendToPlayer(serverPlayer,
                        new Payloads.OpenDialogPayload(getId(), style.id(), kind));
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    private FightingStyle rollBasicEvilStyle() {
        // Disciples get no style 40% of the time (nextFloat ≥ 0.60), while leaders always roll
        // one.
        if (rank == Rank.DISCIPLE && random.nextFloat() >= 0.60F) return FightingStyle.NONE;
        int roll = random.nextInt(100);
        // Females get serpent 50%, shadow 30% and demon spear 20%; males get demon spear 45%,
        // shadow 30% and serpent 25%.
        if (isFemaleBandit()) return roll < 50 ? FightingStyle.SERPENT : roll < 80 ? FightingStyle.SHADOW : FightingStyle.DEMON_SPEAR;
        return roll < 45 ? FightingStyle.DEMON_SPEAR : roll < 75 ? FightingStyle.SHADOW : FightingStyle.SERPENT;
    }

    private void ensureStrengthVariant() {
        boolean rolledNow = false;
        // A NaN or out-of-range scale triggers a roll; squaring the sample biases it toward 1, so
        // a sample of 0.5 gives 1.25, and the maximum is just under 2.
        if (!Float.isFinite(strengthScale) || strengthScale < 1.0F || strengthScale > 2.0F) {
            float sample = random.nextFloat();
            strengthScale = 1.0F + sample * sample;
            rolledNow = true;
        }
        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount, so a scale of 1.5 turns a
        // leader's 60 health into 90 and its 3 armor into 3.75, since armor gets only half the
        // bonus.
        if (!strengthApplied) {
            applyVariant(getAttribute(Attributes.MAX_HEALTH), VARIANT_HEALTH_ID, strengthScale - 1.0F);
            applyVariant(getAttribute(Attributes.ATTACK_DAMAGE), VARIANT_DAMAGE_ID, strengthScale - 1.0F);
            applyVariant(getAttribute(Attributes.ARMOR), VARIANT_ARMOR_ID, (strengthScale - 1.0F) * 0.5F);
            strengthApplied = true;
        }
        // Only a fresh roll fills health to the new maximum; on load, readAdditionalSaveData
        // restores the saved fraction instead.
        if (rolledNow) setHealth(getMaxHealth());
    }

    private static void applyVariant(AttributeInstance attribute, Identifier id, double amount) {
        if (attribute == null) return;
        // Removing first means a repeat call replaces the modifier, and an amount of 0 leaves no
        // modifier at all.
        attribute.removeModifier(id);
        // The modifier is transient, so it is not saved; this is why loading resets
        // strengthApplied and applies it again.
        if (amount > 0) attribute.addTransientModifier(
                new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * The value is clamped for callers, so an unrolled scale of 0 reports as 1.
     */
    public float getStrengthScale() { return Math.max(1.0F, Math.min(2.0F, strengthScale)); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FEMALE, false);
        builder.define(DATA_KI, 100);
        builder.define(DATA_STAMINA, 100);
    }

    public boolean isFemaleBandit() { return entityData.get(DATA_FEMALE); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The scale is rolled before saving, so a mob saved before its first tick still stores a
        // real scale.
        if (!level().isClientSide()) ensureStrengthVariant();
        output.putString("MartialStyle", style.name());
        output.putBoolean("MartialInit", initialized);
        output.putBoolean("Female", isFemaleBandit());
        output.putFloat("BanditStrengthScale", getStrengthScale());
        // Health is stored as a fraction of max health, so it can be restored after the transient
        // strength modifiers are re-added on load.
        output.putFloat("BanditHealthFraction", getMaxHealth() <= 0 ? 1.0F
                : Math.max(0.0F, Math.min(1.0F, getHealth() / getMaxHealth())));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing style name loads as NONE.
        style = FightingStyle.byName(input.getStringOr("MartialStyle", "NONE"));
        initialized = input.getBooleanOr("MartialInit", false);
        entityData.set(DATA_FEMALE, input.getBooleanOr("Female", false));
        strengthScale = input.getFloatOr("BanditStrengthScale", 0.0F);
        // The transient modifiers are not on a freshly loaded entity, so they must be applied
        // again.
        strengthApplied = false;
        // Only a valid saved scale is applied here; a missing or invalid one is rolled on the next
        // tick, which also refills health.
        if (strengthScale >= 1.0F && strengthScale <= 2.0F) {
            ensureStrengthVariant();
            // The -1 default marks a missing fraction, and in that case the loaded health is left
            // as it is.
            float fraction = input.getFloatOr("BanditHealthFraction", -1.0F);
            if (fraction >= 0.0F && Float.isFinite(fraction))
                setHealth(getMaxHealth() * Math.max(0.0F, Math.min(1.0F, fraction)));
        }
    }

    /**
     * Grandmasters count as leaders too.
     */
    public boolean isLeader() { return rank != Rank.DISCIPLE; }
    public Rank getRank() { return rank; }
    public FightingStyle getStyle() { return style; }
}
