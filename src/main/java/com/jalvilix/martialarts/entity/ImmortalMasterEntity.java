package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.artifact.LegendaryInheritanceService;
import com.jalvilix.martialarts.core.ImmortalTradeCatalog;
import com.jalvilix.martialarts.network.Payloads;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Persistent cultivation master of the Immortal Village. A plain use opens his dialog of
 * teachings and daily trades; a sneaking use asks after the legendary inheritance.
 */
public class ImmortalMasterEntity extends PathfinderMob {
    /** Today's remaining units, indexed by {@link ImmortalTradeCatalog} ordinal. */
    private final int[] tradeStock = new int[ImmortalTradeCatalog.values().length];

    /** Game-day the stock was last rolled for. -1 forces a roll on first contact. */
    private long lastRefreshDay = -1;

    public ImmortalMasterEntity(EntityType<? extends ImmortalMasterEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 500.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.25));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // A home radius of -1 means no home is set; the spawn position becomes a 12-block home.
        if (!level().isClientSide() && getHomeRadius() == -1) {
            setHomeTo(blockPosition(), 12);
        }
    }

    /** The game-day index: overworld clock ticks divided by 24000 ticks per day. */
    private long currentDay() {
        return level().getOverworldClockTime() / 24000L;
    }

    /** Re-rolls every offer's stock once the game-day has changed. */
    private void refreshStockIfNewDay() {
        long day = currentDay();
        if (day == lastRefreshDay) return;
        lastRefreshDay = day;
        ImmortalTradeCatalog[] catalog = ImmortalTradeCatalog.values();
        for (int i = 0; i < catalog.length; i++) {
            tradeStock[i] = catalog[i].rollDailyStock(getRandom());
        }
    }

    /** Units of the offer left today; an unknown id reads as 0. */
    public int tradeStockOf(String offerId) {
        refreshStockIfNewDay();
        ImmortalTradeCatalog offer = ImmortalTradeCatalog.byId(offerId);
        return offer == null ? 0 : tradeStock[offer.ordinal()];
    }

    /** Takes one unit of the offer; false if it is unknown or sold out today. */
    public boolean takeOneTrade(String offerId) {
        refreshStockIfNewDay();
        ImmortalTradeCatalog offer = ImmortalTradeCatalog.byId(offerId);
        if (offer == null || tradeStock[offer.ordinal()] <= 0) return false;
        tradeStock[offer.ordinal()] -= 1;
        return true;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click opens the dialog at most once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // Sneaking asks after the inheritance, holding the chosen trophy; otherwise the dialog
            // opens, and the action handler turns away demonic and evil cultivators.
            if (sp.isShiftKeyDown()) {
                LegendaryInheritanceService.interact(sp, this, sp.getItemInHand(hand));
            } else {
                Payloads.openImmortal(sp, this);
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putLong("TradeStockDay", lastRefreshDay);
        // Keyed by offer id, so reordering the catalogue keeps each offer's saved count.
        for (ImmortalTradeCatalog offer : ImmortalTradeCatalog.values()) {
            output.putInt("TradeStock_" + offer.id(), tradeStock[offer.ordinal()]);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        lastRefreshDay = input.getLongOr("TradeStockDay", -1L);
        for (ImmortalTradeCatalog offer : ImmortalTradeCatalog.values()) {
            tradeStock[offer.ordinal()] = input.getIntOr("TradeStock_" + offer.id(), 0);
        }
    }
}
