/*
 * Keeps a merchant mob near its post, opens a shop on a main-hand interaction by an accepted
 * player, and tracks one daily stock counter per catalogue offer. Each server aiStep maintains the
 * post and applies any market profile, and the first run also names the merchant and rolls stock.
 * Sale, restore and snapshot calls share the stock array and lastRefreshDay, and most of them
 * refresh first, so a new game-day rerolls the whole array before any change. Market merchants
 * draw a cultivation profile that adds health, armor and toughness as modifiers, and their health
 * fraction survives save and load.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.MerchantCatalog;
import com.jalvilix.martialarts.core.MerchantKind;
import com.jalvilix.martialarts.core.MerchantOfferDomain;
import com.jalvilix.martialarts.core.NameTables;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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

/**
 * A persistent merchant NPC. Its stock is kept server-side, one counter per
 * {@link MerchantCatalog} offer, and is re-rolled once per game-day; an offer with no units
 * left cannot be bought.
 */
public class MerchantEntity extends PathfinderMob {
    /**
     * Radius handed to the post's ensure and enforce calls and to the stroll goal; the hard radius
     * goes only to enforce.
     */
    private static final int PATROL_RADIUS = 12;
    private static final double HARD_RETURN_RADIUS = 16.0;
    /**
     * Rare market offers get their chance multiplied by 2 and divided by 8, so a 0.20 chance
     * becomes 0.20 * 2 / 8 = 0.05 per broker per day.
     */
    private static final int MARKET_BROKER_COUNT = 8;
    private static final float MARKET_RARE_ACCESS_MULTIPLIER = 2.0F;
    /**
     * Offers at or below this chance, with a daily stock of 1 and not bought by the merchant,
     * count as rare retail.
     */
    private static final float RARE_RETAIL_CHANCE_MAX = 0.20F;
    /**
     * Fixed modifier ids: applyAdded removes any modifier with the same id before adding, so
     * reapplying a profile replaces its bonus instead of stacking it.
     */
    private static final Identifier MARKET_HEALTH_ID =
            Identifier.fromNamespaceAndPath("martialarts", "market_merchant_health");
    private static final Identifier MARKET_ARMOR_ID =
            Identifier.fromNamespaceAndPath("martialarts", "market_merchant_armor");
    private static final Identifier MARKET_TOUGHNESS_ID =
            Identifier.fromNamespaceAndPath("martialarts", "market_merchant_toughness");

    /** Today's remaining units, indexed by {@link MerchantCatalog} ordinal. */
    private final int[] stock = new int[MerchantCatalog.values().length];

    /** Game-day the stock was last rolled for. -1 forces a roll on first contact. */
    private long lastRefreshDay = -1;
    /**
     * Saved, so a loaded merchant does not get renamed or run its first-contact roll again.
     */
    private boolean initialized = false;
    private MerchantKind merchantKind = MerchantKind.VILLAGE;
    private MarketCultivationProfile marketProfile = MarketCultivationProfile.NONE;
    /**
     * Not saved, and cleared on load, because transient attribute modifiers are not stored with
     * the entity and must be added again.
     */
    private boolean marketProfileApplied;
    /**
     * Health fraction to restore once the profile modifiers are in place; any negative value means
     * none is pending.
     */
    private float pendingMarketHealthFraction = -1.0F;
    /**
     * Created lazily through post(), because registerGoals can run from the superclass constructor
     * before field initializers, and the stroll goal must hold the same instance that is later
     * saved and loaded.
     */
    private NpcPost post;

    public MerchantEntity(EntityType<? extends MerchantEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    /**
     * Base health of 20 is the figure ensureMarketProfile subtracts when adding the profile's
     * health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        NpcPost post = post();
        goalSelector.addGoal(0, new FloatGoal(this));
        // Walks at speed 1.0 and sprints at 1.2 away from living entities within 10 blocks that
        // the faction policy flags.
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, LivingEntity.class, 10.0F, 1.0, 1.2,
                candidate -> NpcFactionPolicy.isOrthodoxAvoidanceThreat(this, candidate)));
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0));
        goalSelector.addGoal(6, new BoundedNpcStrollGoal(this, 0.4, post, PATROL_RADIUS));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        // Post upkeep runs before the superclass tick so goals work from a current post.
        if (!level().isClientSide()) post().ensure(this, PATROL_RADIUS);
        super.aiStep();
        if (level().isClientSide()) return;
        post().enforce(this, PATROL_RADIUS, HARD_RETURN_RADIUS);
        ensureMarketProfile();
        if (!initialized) {
            initialized = true;
            // An existing custom name, including one loaded from save, is kept.
            if (getCustomName() == null) {
                String personalName = NameTables.pick(getRandom(), false);
                // Market brokers get a translated name built from the personal name and the
                // profile's rank; village merchants get a plain literal name.
                setCustomName(merchantKind == MerchantKind.MARKET
                        ? Component.translatable("entity.martialarts.jade_market_broker.name", personalName, marketProfile.rankName())
                        : Component.literal("Merchant " + personalName));
            }
            refreshStockIfNewDay();
        }
    }

    /** The game-day index: overworld clock ticks divided by 24000 ticks per day. */
    private long currentDay() {
        // For example, 50000 ticks gives day 2.
        return level().getOverworldClockTime() / 24000L;
    }

    /**
     * Re-roll the whole stock if we have crossed into a new game-day. Per-item chance is
     * applied once per day, so a "rare" item is simply absent on most days.
     */
    public void refreshStockIfNewDay() {
        long day = currentDay();
        // Same day means the stock is left as is; a lastRefreshDay of -1 forces a roll.
        if (day == lastRefreshDay) return;
        lastRefreshDay = day;
        MerchantCatalog[] catalog = MerchantCatalog.values();
        for (int i = 0; i < catalog.length; i++) {
            float chance = merchantKind == MerchantKind.MARKET
                    ? marketStockChanceFor(catalog[i])
                    : catalog[i].stockChance();
            // Chances of 1 or more skip the random draw. A 0.3 chance stocks the offer when the
            // draw falls below 0.3, and otherwise sets it to 0 for the day.
            if (chance >= 1.0F || random.nextFloat() < chance) {
                stock[i] = dailyStockFor(i);
            } else {
                stock[i] = 0;
            }
        }
    }

    /** Units left today. Does not refresh; callers that care should refresh first. */
    public int stockOf(int index) {
        // Out-of-range indices read as 0, not as an error.
        return (index >= 0 && index < stock.length) ? stock[index] : 0;
    }

    public int stockOf(String offerId) {
        refreshStockIfNewDay();
        // Unknown ids give a null offer and so 0; the offer's legacy ordinal indexes the stock
        // array.
        MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchantKind, offerId);
        return offer == null ? 0 : stockOf(offer.legacyOrdinal());
    }

    /** Try to sell one unit. Returns false if out of stock or the index is invalid. */
    public boolean takeOne(int index) {
        refreshStockIfNewDay();
        // The refresh runs first, so a sale on a new day comes out of rerolled stock.
        if (index < 0 || index >= stock.length || stock[index] <= 0) return false;
        stock[index] -= 1;
        return true;
    }

    public boolean takeOne(String offerId) {
        MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchantKind, offerId);
        return offer != null && takeOne(offer.legacyOrdinal());
    }

    /** Put one unit back, never above the offer's daily stock. */
    public void restoreOne(int index) {
        if (index >= 0 && index < stock.length) {
            // Capped at the daily amount, so with a daily stock of 4 and 4 left, a restore keeps
            // 4. It does not refresh, so the cap uses the current kind's amount.
            stock[index] = Math.min(stock[index] + 1, dailyStockFor(index));
        }
    }

    public void restoreOne(String offerId) {
        MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchantKind, offerId);
        if (offer != null) restoreOne(offer.legacyOrdinal());
    }

    public List<Integer> stockSnapshot() {
        refreshStockIfNewDay();
        List<Integer> snapshot = new ArrayList<>();
        // List order matches catalogue ordinals.
        for (int s : stock) snapshot.add(s);
        return snapshot;
    }

    public MerchantKind merchantKind() {
        return merchantKind;
    }

    private int dailyStockFor(int index) {
        if (index < 0 || index >= MerchantCatalog.values().length) return 0;
        MerchantCatalog offer = MerchantCatalog.values()[index];
        // For an index, market merchants use the market amount and all others the catalogue's own.
        return merchantKind == MerchantKind.MARKET ? marketDailyStockFor(offer) : offer.dailyStock();
    }

    public static float marketStockChanceFor(MerchantCatalog offer) {
        if (!isRareRetail(offer)) return offer.stockChance();
        // Capped at 1, which refreshStockIfNewDay treats as a sure stock.
        return Math.min(1.0F, offer.stockChance() * MARKET_RARE_ACCESS_MULTIPLIER
                / MARKET_BROKER_COUNT);
    }

    public static int marketDailyStockFor(MerchantCatalog offer) {
        // Rare offers stock exactly 1. Others double, capped at 64, so a daily stock of 40 becomes
        // min(64, 80) = 64.
        return isRareRetail(offer) ? 1 : Math.min(64, offer.dailyStock() * 2);
    }

    public static boolean isRareRetail(MerchantCatalog offer) {
        // Null counts as not rare, so marketStockChanceFor and marketDailyStockFor fall back to
        // the plain chance and doubled amount.
        return offer != null && !offer.merchantBuys()
                && offer.dailyStock() == 1 && offer.stockChance() <= RARE_RETAIL_CHANCE_MAX;
    }

    // Merchants are never despawned.
    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected net.minecraft.world.InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main-hand interaction opens the shop.
        if (hand != InteractionHand.MAIN_HAND) return net.minecraft.world.InteractionResult.PASS;
        // The client only reports success. The alignment check and the shop opening happen on the
        // server.
        if (level().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // Players the alignment service rejects get a scared message instead of the shop.
            if (!com.jalvilix.martialarts.core.AuraAlignmentService.acceptsOrthodoxTeacher(sp, this)) {
                sp.sendSystemMessage(net.minecraft.network.chat.Component.translatable("dialog.martialarts.civilian_scared"));
            } else {
                Payloads.openMerchant(sp, this);
            }
        }
        return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The stock count is saved so loading can tell that the catalogue has grown since the
        // save.
        output.putLong("StockDay", lastRefreshDay);
        output.putInt("CatalogSize", stock.length);
        for (int i = 0; i < stock.length; i++) {
            output.putInt("Stock" + i, stock[i]);
        }
        output.putBoolean("MartialInit", initialized);
        output.putString("MerchantKind", merchantKind.name());
        if (merchantKind == MerchantKind.MARKET) {
            // Ensures a profile exists, rolling one if needed, so a market merchant never saves
            // without a profile.
            ensureMarketProfile();
            output.putString("MarketCultivationProfile", marketProfile.name());
            // Stored as a ratio clamped to 0..1 rather than raw health; zero max health saves 1.
            output.putFloat("MarketHealthFraction", getMaxHealth() <= 0.0F ? 1.0F
                    : Math.max(0.0F, Math.min(1.0F, getHealth() / getMaxHealth())));
        }
        post().save(output, "MerchantPost");
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        lastRefreshDay = input.getLongOr("StockDay", -1L);
        int savedCatalogSize = input.getIntOr("CatalogSize", 0);
        // Only the current catalogue size is read; keys missing from older saves load as 0.
        for (int i = 0; i < stock.length; i++) {
            stock[i] = input.getIntOr("Stock" + i, 0);
        }
        // A save written before a catalogue extension must roll fresh stock for new ordinals
        // once, even if the saved game-day itself is current.
        if (savedCatalogSize < stock.length) lastRefreshDay = -1L;
        initialized = input.getBooleanOr("MartialInit", false);
        // An unrecognised kind name falls back to VILLAGE.
        MerchantKind loadedKind = MerchantKind.byId(input.getStringOr("MerchantKind", MerchantKind.VILLAGE.name()));
        merchantKind = loadedKind == null ? MerchantKind.VILLAGE : loadedKind;
        marketProfile = MarketCultivationProfile.byName(input.getStringOr("MarketCultivationProfile", ""));
        // Forces ensureMarketProfile to re-add the modifiers on the next call.
        marketProfileApplied = false;
        // Fallback for saves with no stored fraction: the ratio of the loaded health to the
        // current max health, clamped to 0..1.
        float legacyFraction = getMaxHealth() <= 0.0F ? 1.0F
                : Math.max(0.0F, Math.min(1.0F, getHealth() / getMaxHealth()));
        pendingMarketHealthFraction = input.getFloatOr("MarketHealthFraction", legacyFraction);
        post().load(input, "MerchantPost");
    }

    public MarketCultivationProfile marketCultivationProfile() {
        ensureMarketProfile();
        return marketProfile;
    }

    private void ensureMarketProfile() {
        if (merchantKind != MerchantKind.MARKET || marketProfileApplied) return;
        // A profile is rolled only while none is set, so a loaded profile is reused.
        boolean rolledNow = marketProfile == MarketCultivationProfile.NONE;
        if (rolledNow) marketProfile = MarketCultivationProfile.rollResident(getRandom());
        // Base max health is 20, so this makes total max health equal the profile's health; a
        // profile with 60 adds 40.
        applyAdded(Attributes.MAX_HEALTH, MARKET_HEALTH_ID, marketProfile.health() - 20.0);
        applyAdded(Attributes.ARMOR, MARKET_ARMOR_ID, marketProfile.armor());
        applyAdded(Attributes.ARMOR_TOUGHNESS, MARKET_TOUGHNESS_ID, marketProfile.toughness());
        marketProfileApplied = true;
        // Fraction priority: a pending saved fraction first, then full health for a fresh roll,
        // then the current ratio clamped to 0..1.
        float fraction = pendingMarketHealthFraction >= 0.0F ? pendingMarketHealthFraction
                : rolledNow ? 1.0F
                : Math.max(0.0F, Math.min(1.0F, getHealth() / getMaxHealth()));
        // Runs after the modifiers so the max health already includes the profile bonus.
        setHealth(getMaxHealth() * fraction);
        pendingMarketHealthFraction = -1.0F;
    }

    private void applyAdded(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            Identifier id, double amount) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return;
        // Removing first means a repeat call replaces the bonus; an amount of zero leaves no
        // modifier at all.
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private NpcPost post() {
        if (post == null) post = new NpcPost();
        return post;
    }
}
