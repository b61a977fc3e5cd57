/*
 * A village civilian whose server-side tick keeps it near its post, lazily applies any market
 * cultivation profile, and on its first tick picks a look, a name and, for female looks, an
 * outfit. The same tick resolves a pregnancy once its world day arrives and syncs a 0-100 belly
 * percent to clients. A right-click works out marriage and child eligibility for the clicking
 * player and sends them one payload that opens the dialog. Save and load keep spouse, pregnancy,
 * rumour, post and market state; market attribute modifiers are transient, so after a load they
 * are re-added and the saved health fraction is restored.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.VillageRumors;
import com.jalvilix.martialarts.family.PlayerLineageService;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Village civilian. Right-click opens a dialog covering marriage, children and village rumours.
 */
public class CivilianEntity extends PathfinderMob {
    /**
     * Patrol radius is shared by the stroll goal and by post().ensure and post().enforce; the hard
     * radius is passed only to enforce.
     */
    private static final int PATROL_RADIUS = 12;
    private static final double HARD_RETURN_RADIUS = 16;
    /**
     * Fixed modifier ids let applyAdded remove the previous modifier before adding, so re-applying
     * a profile replaces its bonuses instead of stacking them.
     */
    private static final Identifier MARKET_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "market_civilian_health");
    private static final Identifier MARKET_ARMOR_ID = Identifier.fromNamespaceAndPath("martialarts", "market_civilian_armor");
    private static final Identifier MARKET_TOUGHNESS_ID = Identifier.fromNamespaceAndPath("martialarts", "market_civilian_toughness");
    /**
     * Synced look index, -1 until the first server tick rolls 0 to VARIANT_COUNT-1; it also
     * decides gender.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(CivilianEntity.class, EntityDataSerializers.INT);
    /**
     * Synced belly percent for rendering, 0 when not pregnant.
     */
    private static final EntityDataAccessor<Integer> DATA_PREGNANCY =
            SynchedEntityData.defineId(CivilianEntity.class, EntityDataSerializers.INT);
    public static final int VARIANT_COUNT = 8;
    private boolean initialized = false;
    private UUID spouseOwner; // player UUID this civilian is married to, or null
    private long pregnantUntilDay = -1; // world day a pregnancy with spouseOwner resolves, or -1
    /**
     * The rumour is rolled once, on the first interaction, then saved so the civilian repeats the
     * same rumour.
     */
    private boolean rumorInitialized; private int rumorCode = 0;
    private NpcPost post;
    private boolean marketResident;
    private MarketCultivationProfile marketProfile = MarketCultivationProfile.NONE;
    /**
     * Reset on every load because the modifiers it tracks are transient and are not saved.
     */
    private boolean marketProfileApplied;
    /**
     * A health fraction to restore once market modifiers are applied; -1 means none is pending.
     */
    private float pendingMarketHealthFraction = -1f;

    public CivilianEntity(EntityType<? extends CivilianEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired(); // civilians always persist
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 16)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.ARMOR_TOUGHNESS, 0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 16);
    }

    /**
     * The stroll goal keeps the NpcPost from post(), and load() later fills that same object
     * instead of replacing it, so the goal sees the loaded post.
     */
    @Override protected void registerGoals() {
        NpcPost p = post();
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, LivingEntity.class,
                10f, 1.0, 1.3, candidate -> NpcFactionPolicy.isOrthodoxAvoidanceThreat(this, candidate)));
        goalSelector.addGoal(4, new SleepAtNightGoal(this));
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0));
        goalSelector.addGoal(6, new BoundedNpcStrollGoal(this, 0.5, p, PATROL_RADIUS));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /**
     * Variant starts at -1 so the first server tick knows it still has to roll one.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_VARIANT, -1);
        b.define(DATA_PREGNANCY, 0);
    }

    @Override public void aiStep() {
        if (!level().isClientSide()) {
            // Post and market profile are set up before super.aiStep, so this tick's goals already
            // use them.
            post().ensure(this, PATROL_RADIUS);
            ensureMarketProfile();
        }
        super.aiStep();
        if (level().isClientSide()) return;
        SleepAtNightGoal.maintainSleepingState(this);
        // Post enforcement is skipped while asleep, so a sleeping civilian is not moved off its
        // bed.
        if (!isSleeping()) {
            post().enforce(this, PATROL_RADIUS, HARD_RETURN_RADIUS);
        }
        // One-time setup on first tick.
        if (!initialized) {
            initialized = true;
            // A variant read from a save is kept; only an unset -1 is rolled.
            if (getVariant() < 0) {
                entityData.set(DATA_VARIANT, getRandom().nextInt(VARIANT_COUNT));
            }
            if (getCustomName() == null) {
                String personalName = com.jalvilix.martialarts.core.NameTables.pick(getRandom(), isFemaleCivilian());
                // Market residents get a translated name that combines the personal name with the
                // profile's rank name.
                setCustomName(marketResident
                        ? net.minecraft.network.chat.Component.translatable(
                                "entity.martialarts.jade_market_resident.name",
                                personalName,
                                marketProfile.rankName())
                        : net.minecraft.network.chat.Component.literal(personalName));
            }
            // Female looks only; both chances are 1.0, so the chest and legs slots are always
            // filled.
            if (isFemaleCivilian()) {
                boolean qipao = getRandom().nextBoolean(); // variety: roughly 50/50 top+skirt vs qipao
                CombatGear.equipOutfit(this,
                        qipao ? ModItems.QIPAO_TOP.get() : ModItems.SILK_DRESS_TOP.get(),
                        qipao ? ModItems.QIPAO_SKIRT.get() : ModItems.SILK_DRESS_SKIRT.get(),
                        1.0f, 1.0f);
            }
        }
        // Pregnancy resolution (~every 5s; allowed to be slow since it spans days)
        if (pregnantUntilDay >= 0 && tickCount % 100 == 0
                && level().getOverworldClockTime() / 24000L >= pregnantUntilDay
                && level() instanceof ServerLevel server) {
            // Cleared before spawning so the child is spawned once. For example, pregnantUntilDay
            // 10 resolves on the first 100-tick check at clock 240000 or later.
            pregnantUntilDay = -1;
            FamilyEvents.spawnChild(server, blockPosition(), spouseOwner);
        }
        // Sync pregnancy progress for the belly render
        int pct = 0;
        if (pregnantUntilDay >= 0) {
            // Assumes the end day is three days after the start. With end 10 and start 7, day 8
            // gives (8-7)/3*100 = 33, and day 7 gives 0, clamped to 1, so a pregnancy never reads
            // as 0.
            long end = pregnantUntilDay, start = end - 3; // 3-day gestation
            long day = level().getOverworldClockTime() / 24000L;
            pct = (int) Math.round((day - start) / (double) (end - start) * 100.0);
            pct = Math.max(1, Math.min(100, pct));
        }
        // Written only on change, so an unchanged value is not marked dirty for resync each tick.
        if (entityData.get(DATA_PREGNANCY) != pct) entityData.set(DATA_PREGNANCY, pct);
    }

    @Override
    public void startSleeping(net.minecraft.core.BlockPos bedPosition) {
        SleepAtNightGoal.stopMovement(this);
        super.startSleeping(bedPosition);
        SleepAtNightGoal.stopMovement(this);
    }

    @Override public void stopSleeping() {
        SleepAtNightGoal.stopMovement(this);
        super.stopSleeping();
        SleepAtNightGoal.stopMovement(this);
    }

    /** Belly progress 1-100 while pregnant, else 0. */
    public int getPregnancyPercent() { return entityData.get(DATA_PREGNANCY); }

    public int getVariant() { return entityData.get(DATA_VARIANT); }
    public boolean isFemaleCivilian() {
        int v = getVariant();
        // Variants 2, 3, 6 and 7 are female, four of eight; an unset -1 reads as not female.
        return v == 2 || v == 3 || v == 6 || v == 7;
    }

    public UUID getSpouseOwner() { return spouseOwner; }
    /**
     * These setters do no eligibility checks of their own.
     */
    public void marry(UUID player) { this.spouseOwner = player; }
    public boolean isPregnant() { return pregnantUntilDay >= 0; }
    /**
     * Takes the world day the pregnancy resolves, not a duration.
     */
    public void beginPregnancy(long day) { this.pregnantUntilDay = day; }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so one right-click is handled once; the client only reports
        // success and the server does the work.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // A player whose alignment this civilian refuses gets a scared message, and no dialog
            // opens.
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(sp, this)) {
                sp.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "dialog.martialarts.civilian_scared"));
                return InteractionResult.SUCCESS_SERVER;
            }
            com.jalvilix.martialarts.core.MartialData d =
                    com.jalvilix.martialarts.core.MartialData.get(sp);
            boolean mine = spouseOwner != null && spouseOwner.equals(player.getUUID());
            // Gender only counts once the player has created a character, so without one, marriage
            // is never offered.
            boolean oppositeGender = d.hasCreatedCharacter() && d.isFemale() != isFemaleCivilian();
            // Marriage needs both sides free: an unmarried civilian, a player not married in
            // MartialData, no player spouse, and a player who is not a minor child.
            var canMarry = spouseOwner == null
                    && !d.isMarried()
                    && oppositeGender
                    && !PlayerLineageService.hasPlayerSpouse(sp)
                    && !PlayerLineageService.isMinorChild(sp);
            // Only the spouse may try, and only when neither the civilian nor the player already
            // has a pregnancy.
            boolean canTryForChild = mine && !isPregnant()
                    && d.pregnantUntilDay < 0
                    && !PlayerLineageService.hasPlayerPregnancy(sp)
                    && !PlayerLineageService.isMinorChild(sp);
            if (!rumorInitialized && level() instanceof ServerLevel sl) {
                rumorInitialized = true; rumorCode = VillageRumors.roll(sl, blockPosition(), getRandom());
            }
            // All eligibility is decided here; the payload carries only the entity id and flags
            // for the client dialog.
            PacketDistributor.sendToPlayer(sp, new Payloads.OpenCivilianPayload(
                    getId(), isFemaleCivilian(), mine, canMarry, canTryForChild,
                    isPregnant(), rumorCode));
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    public void celebrate() {
        if (level() instanceof ServerLevel sl) {
            // Ten heart particles two blocks above the civilian, shown only when running on the
            // server level.
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    getX(), getY() + 2.0, getZ(), 10, 0.5, 0.5, 0.5, 0.1);
        }
    }

    @Override public boolean requiresCustomPersistence() { return true; }

    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putInt("CivVariant", getVariant());
        nbt.putBoolean("MartialInit", initialized);
        // A null spouse is stored as an empty string, which load turns back into null.
        nbt.putString("SpouseOwner", spouseOwner == null ? "" : spouseOwner.toString());
        nbt.putLong("PregnantUntil", pregnantUntilDay);
        nbt.putBoolean("RumorInitialized", rumorInitialized);
        nbt.putInt("RumorCode", rumorCode);
        if (marketResident) {
            // Applied first so a resident saves a rolled profile rather than NONE.
            ensureMarketProfile();
            nbt.putString("MarketResident", "true");
            nbt.putString("MarketCultivationProfile", marketProfile.name());
            // Example: 30 of 40 health saves 0.75; a non-positive max saves 1.
            nbt.putFloat("MarketHealthFraction", getMaxHealth() <= 0f ? 1f
                    : Math.max(0f, Math.min(1f, getHealth() / getMaxHealth())));
        }
        post().save(nbt, "CivilianPost");
    }

    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        entityData.set(DATA_VARIANT, nbt.getIntOr("CivVariant", -1));
        initialized = nbt.getBooleanOr("MartialInit", false);
        String s = nbt.getStringOr("SpouseOwner", "");
        spouseOwner = s.isEmpty() ? null : UUID.fromString(s);
        pregnantUntilDay = nbt.getLongOr("PregnantUntil", -1);
        rumorInitialized = nbt.getBooleanOr("RumorInitialized", false);
        rumorCode = nbt.getIntOr("RumorCode", 0);
        // The resident flag is stored as the string "true" and parsed back with
        // Boolean.parseBoolean.
        marketResident = Boolean.parseBoolean(nbt.getStringOr("MarketResident", "false"));
        marketProfile = MarketCultivationProfile.byName(nbt.getStringOr("MarketCultivationProfile", ""));
        // Any saved profile other than NONE marks the civilian as a resident, even if the flag is
        // missing.
        marketResident |= marketProfile != MarketCultivationProfile.NONE;
        marketProfileApplied = false;
        // When no fraction was saved, the current health over max is used instead, read before any
        // modifier is re-added.
        float legacyFraction = getMaxHealth() <= 0f ? 1f : Math.max(0f, Math.min(1f, getHealth() / getMaxHealth()));
        pendingMarketHealthFraction = nbt.getFloatOr("MarketHealthFraction", legacyFraction);
        post().load(nbt, "CivilianPost");
    }

    public boolean isMarketResident() { return marketResident; }

    public MarketCultivationProfile marketCultivationProfile() {
        ensureMarketProfile();
        return marketProfile;
    }

    /**
     * Runs once per load or spawn for residents. It rolls a profile if none is set and adds
     * bonuses over the base attributes: a profile health of 40 adds +24 to the base 16. It then
     * sets health from a fraction of the new max.
     */
    private void ensureMarketProfile() {
        if (!marketResident || marketProfileApplied) return;
        boolean rolledNow = marketProfile == MarketCultivationProfile.NONE;
        if (rolledNow) marketProfile = MarketCultivationProfile.rollResident(getRandom());
        applyAdded(Attributes.MAX_HEALTH, MARKET_HEALTH_ID, marketProfile.health() - 16.0);
        applyAdded(Attributes.ARMOR, MARKET_ARMOR_ID, marketProfile.armor());
        applyAdded(Attributes.ARMOR_TOUGHNESS, MARKET_TOUGHNESS_ID, marketProfile.toughness());
        marketProfileApplied = true;
        // A pending saved fraction wins; a freshly rolled profile starts at full health; otherwise
        // the current ratio is kept.
        float fraction = pendingMarketHealthFraction >= 0f ? pendingMarketHealthFraction
                : rolledNow ? 1f
                : Math.max(0f, Math.min(1f, getHealth() / getMaxHealth()));
        setHealth(getMaxHealth() * fraction);
        pendingMarketHealthFraction = -1f;
    }

    private void applyAdded(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
            Identifier id, double amount) {
        AttributeInstance instance = getAttribute(attr);
        if (instance == null) return;
        // Removing by id first makes repeated calls idempotent; an amount of 0 leaves no modifier
        // at all.
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(
                    id,
                    amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Created lazily because registerGoals needs the post while the superclass is still
     * constructing; the field has no initializer, so this instance is kept afterwards.
     */
    private NpcPost post() {
        if (post == null) post = new NpcPost();
        return post;
    }
}
