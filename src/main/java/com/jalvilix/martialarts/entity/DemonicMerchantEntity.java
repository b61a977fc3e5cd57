/*
 * A merchant mob that roams a bounded area around its post, keeps a daily stock count for each
 * demonic offer, and opens a trade screen for players whose aura alignment accepts it. Each server
 * tick in aiStep anchors and enforces the post, rolls a sex and name once, and rerolls stock when
 * the overworld day number changes. Trading code reads and changes stock through stockOf, takeOne,
 * restoreOne and stockSnapshot; all but restoreOne run the daily refresh first. Stock, refresh
 * day, init flag, sex and post are written to and read from saved data.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.MerchantKind;
import com.jalvilix.martialarts.core.MerchantOfferDomain;
import com.jalvilix.martialarts.core.NameTables;
import com.jalvilix.martialarts.network.Payloads;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DemonicMerchantEntity extends PathfinderMob {
    /**
     * Saved alongside the stock; a loaded value that differs resets lastRefreshDay so stock is
     * rerolled.
     */
    private static final int STOCK_SCHEMA = 1;
    private static final int PATROL_RADIUS = 9;
    /**
     * Passed to enforce together with PATROL_RADIUS as the wider limit.
     */
    private static final double HARD_RETURN_RADIUS = 15.0;
    private static final EntityDataAccessor<Boolean> DATA_FEMALE = SynchedEntityData.defineId(DemonicMerchantEntity.class, EntityDataSerializers.BOOLEAN);
    private NpcPost post;
    /**
     * Keyed by offer id; holds remaining units for the current day.
     */
    private final Map<String, Integer> stock = new LinkedHashMap<>();
    /**
     * -1 means no roll has happened yet, so the next refresh always rerolls.
     */
    private long lastRefreshDay = -1;
    private boolean initialized;

    public DemonicMerchantEntity(EntityType<? extends DemonicMerchantEntity> type, Level level) {
        super(type, level);
        // Keeps the merchant from despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        // registerGoals can run inside the superclass constructor before this class assigns
        // fields, so the post comes from the lazy accessor; the stroll goal and the tick logic
        // then share one NpcPost.
        NpcPost post = post();
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 1.1));
        goalSelector.addGoal(3, new AvoidEntityGoal<>(this, GuardEntity.class, 10.0f, 0.9, 1.1));
        goalSelector.addGoal(6, new BoundedNpcStrollGoal(this, 0.4, post, PATROL_RADIUS));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        return DemonicFaction.areAllies(this, other) || super.considersEntityAsAlly(other);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Hits from faction allies do no damage and also drop any retaliation target they would
        // have caused.
        if (DemonicFaction.isFriendlyFire(this, source)) {
            DemonicFaction.clearFriendlyRetaliation(this);
            return false;
        }
        LivingEntity attacker = DemonicFaction.resolveLivingAttacker(source);
        // The attacker is resolved from the source first; defenders are alerted only if damage
        // actually landed and the attacker is someone else.
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && attacker != null && attacker != this) {
            alertDefenders(level, attacker);
        }
        return hurt;
    }

    private void alertDefenders(ServerLevel level, LivingEntity attacker) {
        // Every demonic cultivator within 24 blocks that is able to attack the attacker switches
        // its target to it.
        for (DemonicCultivatorEntity defender : level.getEntitiesOfClass(DemonicCultivatorEntity.class, getBoundingBox().inflate(24.0))) {
            if (defender.canAttack(attacker)) defender.setTarget(attacker);
        }
    }

    @Override
    public void aiStep() {
        // The post is anchored before the superclass tick so the goals see a valid post this tick.
        if (!level().isClientSide()) post().ensure(this, PATROL_RADIUS);
        super.aiStep();
        if (level().isClientSide()) return;
        DemonicFaction.clearFriendlyRetaliation(this);
        post().enforce(this, PATROL_RADIUS, HARD_RETURN_RADIUS);
        // The flag is saved, so sex and name are rolled once per merchant, not on each load.
        if (!initialized) {
            initialized = true;
            // 45% chance of female.
            entityData.set(DATA_FEMALE, getRandom().nextFloat() < 0.45f);
            if (getCustomName() == null) {
                setCustomName(Component.literal("Demonic Broker " + NameTables.pick(getRandom(), isFemaleDemonicMerchant())));
            }
        }
        refreshStockIfNewDay();
    }

    private long currentDay() {
        // 24,000 ticks per day, so a clock of 50,000 gives day 2.
        return level().getOverworldClockTime() / 24_000L;
    }

    public void refreshStockIfNewDay() {
        long day = currentDay();
        if (day == lastRefreshDay) return;
        lastRefreshDay = day;
        stock.clear();
        for (MerchantOfferDomain.Offer offer : MerchantOfferDomain.offers(merchantKind())) {
            // A chance of 1 or more always stocks without using the random source; for chance 0.3
            // and dailyStock 4 the offer gets 4 units 30% of the time, otherwise 0.
            stock.put(offer.id(), offer.stockChance() >= 1.0f || getRandom().nextFloat() < offer.stockChance() ? offer.dailyStock() : 0);
        }
    }

    public int stockOf(String offerId) {
        refreshStockIfNewDay();
        // Unknown ids read as 0, and negative counts are clamped to 0.
        return Math.max(0, stock.getOrDefault(offerId, 0));
    }

    public boolean takeOne(String offerId) {
        refreshStockIfNewDay();
        MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchantKind(), offerId);
        int remaining = stock.getOrDefault(offerId, 0);
        // Refuses unknown offers and exhausted ones, leaving stock unchanged.
        if (offer == null || remaining <= 0) return false;
        stock.put(offerId, remaining - 1);
        return true;
    }

    public void restoreOne(String offerId) {
        MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchantKind(), offerId);
        if (offer == null) return;
        // Puts one unit back, capped at dailyStock: with dailyStock 3 and 3 left it stays 3. This
        // does not run the daily refresh first.
        stock.put(offerId, Math.min(offer.dailyStock(), stock.getOrDefault(offerId, 0) + 1));
    }

    public Map<String, Integer> stockSnapshot() {
        refreshStockIfNewDay();
        // An immutable copy, so callers cannot alter the live stock.
        return Map.copyOf(stock);
    }

    public MerchantKind merchantKind() { return MerchantKind.DEMONIC; }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click does not act twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client reports success without opening anything; the server decides.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            if (!AuraAlignmentService.acceptsDemonicTeacher(serverPlayer, this)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.demonic_merchant_rejects"));
            } else Payloads.openMerchant(serverPlayer, this);
        }
        // Returned even when the merchant refuses, so the click counts as handled.
        return InteractionResult.SUCCESS_SERVER;
    }

    public boolean isFemaleDemonicMerchant() { return entityData.get(DATA_FEMALE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // False until aiStep initializes it or saved data sets it.
        builder.define(DATA_FEMALE, false);
    }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("DemonicStockSchema", STOCK_SCHEMA);
        output.putLong("DemonicStockDay", lastRefreshDay);
        for (MerchantOfferDomain.Offer offer : MerchantOfferDomain.offers(merchantKind())) {
            // Every current offer is written, with 0 for ids missing from the map; entries for ids
            // no longer offered are not written.
            output.putInt(stockKey(offer.id()), Math.max(0, stock.getOrDefault(offer.id(), 0)));
        }
        output.putBoolean("MartialInit", initialized);
        output.putBoolean("Female", isFemaleDemonicMerchant());
        post().save(output, "DemonicPost");
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        int schema = input.getIntOr("DemonicStockSchema", 0);
        lastRefreshDay = input.getLongOr("DemonicStockDay", -1);
        stock.clear();
        for (MerchantOfferDomain.Offer offer : MerchantOfferDomain.offers(merchantKind())) {
            // Each saved count is clamped into 0..dailyStock, and offers with no saved key start
            // at 0.
            stock.put(offer.id(), Math.max(0, Math.min(offer.dailyStock(), input.getIntOr(stockKey(offer.id()), 0))));
        }
        // Older saves force a fresh restock on the next tick
        if (schema != STOCK_SCHEMA) lastRefreshDay = -1;
        initialized = input.getBooleanOr("MartialInit", false);
        // Restores the synced flag directly, since initialized blocks the random roll.
        entityData.set(DATA_FEMALE, input.getBooleanOr("Female", false));
        post().load(input, "DemonicPost");
    }

    private NpcPost post() { if (post == null) post = new NpcPost(); return post; }
    /**
     * One flat key per offer, such as "DemonicStock." followed by the offer id.
     */
    private static String stockKey(String offerId) { return "DemonicStock." + offerId; }
}
