/*
 * Defines a persistent village protector whose strength comes from one of four cultivation
 * profiles, rolled once with fixed weights. The profile is synced to clients as an enum ordinal
 * and turned into attribute modifiers on top of base values that equal the MID_QI stats. The
 * entity also keeps a per-dimension memory of village landmark positions, which is saved and
 * loaded with the profile. A main-hand interaction on the server opens either the quest board or
 * the protector screen.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.VillageProtectorService;
import com.jalvilix.martialarts.network.Payloads;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class CultivatorProtectorEntity extends GuardEntity {
    // Base attributes match the MID_QI profile; other profiles add the difference as modifiers.
    private static final double BASE_HEALTH = 90.0;
    private static final double BASE_DAMAGE = 14.0;
    private static final double BASE_ARMOR = 6.0;
    private static final double BASE_TOUGHNESS = 0.0;

    /**
     * Fixed modifier ids let each profile bonus be found and replaced on its attribute instead of
     * piling up.
     */
    private static final Identifier PROFILE_HEALTH_ID = id("protector_profile_health");
    private static final Identifier PROFILE_DAMAGE_ID = id("protector_profile_damage");
    private static final Identifier PROFILE_ARMOR_ID = id("protector_profile_armor");
    private static final Identifier PROFILE_TOUGHNESS_ID = id("protector_profile_toughness");

    /**
     * Holds the profile's ordinal as an int so the client can read the profile too; the default is
     * MID_QI.
     */
    private static final EntityDataAccessor<Integer> DATA_PROFILE =
            SynchedEntityData.defineId(CultivatorProtectorEntity.class, EntityDataSerializers.INT);

    /**
     * Landmark positions this protector has learned; they only make sense within
     * knownLandmarkDimension.
     */
    private final EnumMap<VillageProtectorService.Landmark, BlockPos> knownLandmarks = new EnumMap<>(
            VillageProtectorService.Landmark.class);
    /**
     * An empty string means no dimension has been recorded yet, so the next landmark access takes
     * the current one.
     */
    private String knownLandmarkDimension = "";
    /**
     * Keeps the weighted roll to a single time per entity; it is set after rolling or read from
     * saved data.
     */
    private boolean profileInitialized;

    public CultivatorProtectorEntity(EntityType<? extends CultivatorProtectorEntity> type,
                                     Level level) {
        super(type, level, true);
        // Marks the protector so it is never despawned for being far from players.
        setPersistenceRequired();
    }

    /**
     * These base values equal MID_QI, so that profile needs no modifiers and the others add only
     * the difference.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, BASE_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, BASE_DAMAGE)
                .add(Attributes.ARMOR, BASE_ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS, BASE_TOUGHNESS)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.65D)
                .add(Attributes.FOLLOW_RANGE, 32D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PROFILE, CultivationProfile.MID_QI.ordinal());
    }

    @Override
    protected void ensureRoleProfile() {
        if (profileInitialized) return;
        // nextInt(100) gives 0 to 99, which lines up with the 100-point weight table in
        // CultivationProfile.
        setCultivationProfile(CultivationProfile.byWeightedRoll(getRandom().nextInt(100)));
        profileInitialized = true;
    }

    @Override
    protected void applyRoleCombatModifiers() {
        CultivationProfile profile = getCultivationProfile();
        applyAdded(getAttribute(Attributes.MAX_HEALTH), PROFILE_HEALTH_ID,
                profile.health - BASE_HEALTH);
        applyAdded(getAttribute(Attributes.ATTACK_DAMAGE), PROFILE_DAMAGE_ID,
                profile.damage - BASE_DAMAGE);
        applyAdded(getAttribute(Attributes.ARMOR), PROFILE_ARMOR_ID,
                profile.armor - BASE_ARMOR);
        applyAdded(getAttribute(Attributes.ARMOR_TOUGHNESS), PROFILE_TOUGHNESS_ID,
                profile.toughness - BASE_TOUGHNESS);
    }

    @Override
    protected float maximumStrengthBonus() {
        return 0.20F;
    }

    @Override
    protected boolean usesPopulationScaling() {
        return false;
    }

    @Override
    protected int villagePatrolRadius() {
        return 12;
    }

    @Override
    protected double villageDefenseRadius() {
        return 28D;
    }

    @Override
    protected double hardReturnRadius() {
        return 30D;
    }

    @Override
    protected Component createRoleName(String personalName) {
        return Component.translatable("entity.martialarts.cultivator_protector.named", personalName);
    }

    @Override
    public float techniqueStrengthScale() {
        // Multiplies the profile's scale by the entity's strength scale and caps the result at
        // 2.0. For example, FOUNDATION_EARLY at 2.0 × 1.1 = 2.2 is clamped to 2.0.
        return Math.min(2.0F, getCultivationProfile().techniqueScale() * getStrengthScale());
    }

    public CultivationProfile getCultivationProfile() {
        // A synced ordinal outside the enum range falls back to MID_QI instead of throwing.
        int ordinal = entityData.get(DATA_PROFILE);
        CultivationProfile[] values = CultivationProfile.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : CultivationProfile.MID_QI;
    }

    private void setCultivationProfile(CultivationProfile profile) {
        // A null profile is stored as MID_QI, so DATA_PROFILE always holds a valid ordinal.
        entityData.set(DATA_PROFILE, (profile == null ? CultivationProfile.MID_QI : profile).ordinal());
    }

    public BlockPos villagePost() {
        // Uses the home position when one is set, otherwise the current block. The copy is
        // immutable so callers cannot be handed a mutable position.
        return (hasHome() ? getHomePosition() : blockPosition()).immutable();
    }

    public BlockPos knownLandmark(VillageProtectorService.Landmark landmark) {
        // Checks the dimension before reading, so positions learned in another dimension are
        // cleared and return null.
        ensureLandmarkDimension();
        return landmark == null ? null : knownLandmarks.get(landmark);
    }

    public void rememberLandmark(VillageProtectorService.Landmark landmark, BlockPos position) {
        if (landmark == null || position == null) return;
        ensureLandmarkDimension();
        // Stored as immutable so a caller cannot change the remembered position through a mutable
        // instance it passed in.
        knownLandmarks.put(landmark, position.immutable());
    }

    /**
     * The first call records the current dimension. A later call from a different dimension
     * discards every remembered landmark, because their coordinates belong to the old dimension.
     */
    private void ensureLandmarkDimension() {
        String current = level().dimension().identifier().toString();
        if (knownLandmarkDimension.isEmpty()) {
            knownLandmarkDimension = current;
        } else if (!knownLandmarkDimension.equals(current)) {
            knownLandmarks.clear();
            knownLandmarkDimension = current;
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click does not trigger a second time through the
        // off-hand pass.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client reports success without acting; the screens are opened only on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            // Sneaking opens the quest board; a plain click opens the protector screen.
            if (serverPlayer.isShiftKeyDown()) Payloads.openQuestBoard(serverPlayer, this);
            else VillageProtectorService.open(serverPlayer, this);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Rolling here makes sure a protector saved before its profile was set still writes a real
        // rolled profile, not just the synced default.
        ensureRoleProfile();
        output.putString("ProtectorProfile", getCultivationProfile().name());
        output.putBoolean("ProtectorProfileInitialized", profileInitialized);
        // The dimension is stamped before it is written so the saved landmarks always come with
        // the dimension they belong to.
        ensureLandmarkDimension();
        output.putString("ProtectorLandmarkDimension", knownLandmarkDimension);
        for (VillageProtectorService.Landmark landmark : VillageProtectorService.Landmark.values()) {
            BlockPos known = knownLandmarks.get(landmark);
            if (known != null)
                output.putLong("ProtectorLandmark_" + landmark.name(), known.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // The name is matched case-insensitively by byName. A missing or unknown name gives
        // MID_QI.
        setCultivationProfile(CultivationProfile.byName(input.getStringOr("ProtectorProfile", "MID_QI")));
        // When the flag is missing it is taken as true, so the profile just read is kept rather
        // than rolled again.
        profileInitialized = input.getBooleanOr("ProtectorProfileInitialized", true);
        knownLandmarkDimension = input.getStringOr("ProtectorLandmarkDimension", "");
        // The map is cleared first so entries from before the load cannot outlive it; only keys
        // present in the saved data are put back.
        knownLandmarks.clear();
        for (VillageProtectorService.Landmark landmark : VillageProtectorService.Landmark.values()) {
            input.getLong("ProtectorLandmark_" + landmark.name()).map(BlockPos::of)
                    .ifPresent(position -> knownLandmarks.put(landmark, position));
        }
    }

    /**
     * Removing by id before adding makes repeated calls replace the bonus. A zero amount just
     * clears it. The modifier is transient, so it is not saved with the attribute and must be
     * applied again.
     */
    private static void applyAdded(AttributeInstance attribute, Identifier id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        if (amount != 0D)
            attribute.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_VALUE));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }

    public enum CultivationProfile {
        // Weights add up to 100 for byWeightedRoll.
        MID_QI(45, 90D, 14D, 6D, 0D, 1.25F, "profile.martialarts.cultivator_protector.mid_qi"),
        LATE_QI(28, 120D, 18D, 8D, 0D, 1.45F,
                "profile.martialarts.cultivator_protector.late_qi"),
        PEAK_QI(19, 165D, 24D, 10D, 1D, 1.70F,
                "profile.martialarts.cultivator_protector.peak_qi"),
        FOUNDATION_EARLY(8, 320D, 38D, 14D, 4D, 2.00F,
                "profile.martialarts.cultivator_protector.foundation_early");

        private final int weight;
        private final double health;
        private final double damage;
        private final double armor;
        private final double toughness;
        private final float techniqueScale;
        private final String translationKey;

        CultivationProfile(int weight, double health, double damage, double armor, double toughness,
                           float techniqueScale, String translationKey) {
            this.weight = weight;
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.toughness = toughness;
            this.techniqueScale = techniqueScale;
            this.translationKey = translationKey;
        }

        public int weight() { return weight; }
        public double health() { return health; }
        public double damage() { return damage; }
        public double armor() { return armor; }
        public double toughness() { return toughness; }
        public float techniqueScale() { return techniqueScale; }

        public Component displayName() {
            return Component.translatable(translationKey);
        }

        public static CultivationProfile byWeightedRoll(int roll) {
            // floorMod maps any int into 0–99, so −1 becomes 99 and picks FOUNDATION_EARLY. A roll
            // of 50 passes 45 and stops below 73, giving LATE_QI.
            int normalized = Math.floorMod(roll, 100);
            int cumulative = 0;
            for (CultivationProfile profile : values()) {
                cumulative += profile.weight;
                if (normalized < cumulative) return profile;
            }
            // Reached only if the rolled value is not below the total weight.
            return FOUNDATION_EARLY;
        }

        public static CultivationProfile byName(String name) {
            if (name == null) return MID_QI;
            try {
                // The name is upper-cased in the ROOT locale so it matches the enum constants
                // whatever the default locale.
                return CultivationProfile.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return MID_QI;
            }
        }
    }
}
