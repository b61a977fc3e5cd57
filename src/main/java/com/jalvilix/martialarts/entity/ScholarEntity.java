/*
 * A persistent scholar NPC that wanders around a patrol post, flees from mobs the faction policy
 * flags, names itself on its first server tick and may carry a market cultivation profile. On the
 * server, aiStep anchors the post and applies the profile before the superclass AI runs, then
 * holds the scholar to its radii. The profile's health, armor and toughness boosts are transient
 * attribute modifiers, so they are not saved. After a load they are rebuilt by
 * ensureMarketProfile, which also restores the saved health fraction. Right-clicking on the server
 * either refuses the player, completes a formation disc acquisition, or sends a payload that opens
 * the scholar screen.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.artifact.MyriadFormationDiscAcquisition;
import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.NameTables;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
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
import net.neoforged.neoforge.network.PacketDistributor;

public class ScholarEntity extends PathfinderMob {
    private boolean initialized = false;
    /**
     * Created lazily by post(); always read it through post(), because registerGoals can run
     * inside the Mob constructor before this field could be assigned.
     */
    private NpcPost post;
    /**
     * Set only from save data in this class, and forced true whenever a profile other than NONE is
     * loaded.
     */
    private boolean marketResident;
    private MarketCultivationProfile marketProfile = MarketCultivationProfile.NONE;
    /**
     * Cleared on every load because the modifiers it tracks are transient and must be added again.
     */
    private boolean marketProfileApplied;
    /**
     * A negative value means no fraction is pending. Otherwise it holds a saved health fraction
     * until ensureMarketProfile has raised max health, since health loaded before that is measured
     * against the base max.
     */
    private float pendingMarketHealthFraction = -1f;

    private static final int PATROL_RADIUS = 12;
    /**
     * 16 blocks, a four-block margin beyond the patrol radius.
     */
    private static final double HARD_RETURN_RADIUS = PATROL_RADIUS + 4.0;
    /**
     * Fixed ids let applyAdded remove the earlier modifier before adding a new one, so repeated
     * application never stacks.
     */
    private static final Identifier MARKET_HEALTH_ID = Identifier.fromNamespaceAndPath("martialarts", "market_scholar_health");
    private static final Identifier MARKET_ARMOR_ID = Identifier.fromNamespaceAndPath("martialarts", "market_scholar_armor");
    private static final Identifier MARKET_TOUGHNESS_ID = Identifier.fromNamespaceAndPath("martialarts", "market_scholar_toughness");

    public ScholarEntity(EntityType<? extends ScholarEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The base max health of 20 is the value ensureMarketProfile subtracts to turn the
        // profile's total into an added amount.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        // The stroll goal keeps this same instance, so later post().load calls change the post
        // that goal uses.
        NpcPost post = post();
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Flees within 10 blocks, at speed 1.0 when walking and 1.2 when sprinting, but only from
        // candidates the orthodox policy marks as threats.
        this.goalSelector.addGoal(2, new AvoidEntityGoal<>(this, LivingEntity.class, 10f, 1.0, 1.2,
                candidate -> NpcFactionPolicy.isOrthodoxAvoidanceThreat(this, candidate)));
        this.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0));
        this.goalSelector.addGoal(6, new BoundedNpcStrollGoal(this, 0.4, post, PATROL_RADIUS));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8f));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        // Runs before super.aiStep so this tick's goals see an anchored post, and so the profile
        // is rolled before naming reads its rankName.
        if (!level().isClientSide()) {
            post().ensure(this, PATROL_RADIUS);
            ensureMarketProfile();
        }
        super.aiStep();
        if (level().isClientSide()) return;
        // Applied after this tick's movement, checking against the 12-block patrol and 16-block
        // hard-return radii.
        post().enforce(this, PATROL_RADIUS, HARD_RETURN_RADIUS);

        // One-time naming on first tick
        if (!initialized) {
            initialized = true;
            // Keeps any custom name that is already set, such as one from a name tag or from save
            // data.
            if (this.getCustomName() == null) {
                String personalName = NameTables.pick(this.getRandom(), true);
                this.setCustomName(marketResident
                        ? Component.translatable("entity.martialarts.jade_market_scholar.name",
                        personalName, marketProfile.rankName())
                        : Component.literal("Scholar " + personalName));
            }
        }
    }

    // ===== Persistence =====

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("MartialInit", this.initialized);
        // Non-residents write no market keys, so on reload they fall back to NONE and stay
        // non-residents.
        if (marketResident) {
            // Rolls a profile if none exists yet, so a resident saved before its first tick never
            // writes NONE.
            ensureMarketProfile();
            out.putString("MarketResident", "true");
            out.putString("MarketCultivationProfile", marketProfile.name());
            // Clamped to between 0 and 1; for example, 30 of 60 health saves 0.5.
            out.putFloat("MarketHealthFraction", getMaxHealth() <= 0f
                    ? 1f
                    : Math.max(0f, Math.min(1f, getHealth() / getMaxHealth())));
        }
        post().save(out, "ScholarPost");
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        this.initialized = in.getBooleanOr("MartialInit", false);
        // Stored as a string, so any value other than "true" reads back as false.
        this.marketResident = Boolean.parseBoolean(in.getStringOr("MarketResident", "false"));
        this.marketProfile = MarketCultivationProfile.byName(in.getStringOr("MarketCultivationProfile", ""));
        this.marketResident |= marketProfile != MarketCultivationProfile.NONE;
        this.marketProfileApplied = false;
        // Fallback for saves without the key, computed from health the superclass has already
        // loaded.
        float legacyFraction = getMaxHealth() <= 0f
                ? 1f
                : Math.max(0f, Math.min(1f, getHealth() / getMaxHealth()));
        this.pendingMarketHealthFraction = in.getFloatOr("MarketHealthFraction", legacyFraction);
        post().load(in, "ScholarPost");
    }

    public MarketCultivationProfile marketCultivationProfile() {
        ensureMarketProfile();
        return marketProfile;
    }

    private void ensureMarketProfile() {
        // Does nothing for non-residents, and does nothing again once the modifiers are in place.
        if (!marketResident || marketProfileApplied) return;
        boolean rolledNow = marketProfile == MarketCultivationProfile.NONE;
        if (rolledNow) marketProfile = MarketCultivationProfile.rollResident(getRandom());
        // A profile health of 60, for example, adds +40 to the base 20, giving a max of 60.
        applyAdded(Attributes.MAX_HEALTH, MARKET_HEALTH_ID, marketProfile.health() - 20.0);
        applyAdded(Attributes.ARMOR, MARKET_ARMOR_ID, marketProfile.armor());
        applyAdded(Attributes.ARMOR_TOUGHNESS, MARKET_TOUGHNESS_ID, marketProfile.toughness());
        marketProfileApplied = true;
        // A pending saved fraction wins; a fresh roll starts at full health; otherwise the current
        // proportion is kept. For example, a pending 0.5 with a max of 60 sets health to 30.
        float fraction = pendingMarketHealthFraction >= 0f
                ? pendingMarketHealthFraction
                : rolledNow ? 1f : Math.max(0f, Math.min(1f, getHealth() / getMaxHealth()));
        setHealth(getMaxHealth() * fraction);
        // Cleared so that later calls cannot apply the fraction a second time.
        pendingMarketHealthFraction = -1f;
    }

    private void applyAdded(Holder<Attribute> attribute,
                            Identifier id,
                            double amount) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return;
        // Removing first makes each call a replacement, and an amount of zero leaves no modifier
        // at all.
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    // ===== Interaction =====

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off-hand call returns PASS so each click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success; all logic runs on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sp) {
            // A player rejected by the alignment check gets only the scared message, whatever they
            // are holding.
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(sp, this)) {
                sp.sendSystemMessage(Component.translatable("dialog.martialarts.civilian_scared"));
            } else if (sp.isShiftKeyDown()
                    && sp.getItemInHand(hand).is(ModItems.FORMATION_COMPASS.get())) {
                MyriadFormationDiscAcquisition.tryComplete(sp);
            } else {
                // The client finds this scholar by its entity id to open the screen.
                PacketDistributor.sendToPlayer(sp, new Payloads.OpenScholarPayload(getId()));
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    private NpcPost post() {
        if (post == null) post = new NpcPost();
        return post;
    }
}
