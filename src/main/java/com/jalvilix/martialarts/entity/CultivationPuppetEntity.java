/*
 * Runs a player-owned combat and labour companion whose server tick first checks that its owner is
 * online in the same level, then lets combat take priority, then runs the active work mode
 * (mining, gardening or formation refuelling), or walks in follow or guard mode. Orders come from
 * the assign and toggle methods. Each of these calls clearAllJobs when it replaces the current
 * job, so only one job's state is live at a time. The three professions draw on one charge pool,
 * the miningCharges field, and one cargo list. Every world change first tests the cargo on a copy
 * from copyCargo, and the copy becomes the real cargo only after the break or place events allow
 * the change. Integrity is a separate wear meter; it falls with each work action, and at zero the
 * puppet collapses until it is repaired. All job, wear and cargo state is written to and read back
 * from named save keys, so key names must stay stable.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritCropBlock;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.puppet.PuppetCombatAuthority;
import com.jalvilix.martialarts.entity.puppet.PuppetFormationCustodian;
import com.jalvilix.martialarts.entity.puppet.PuppetGardening;
import com.jalvilix.martialarts.entity.puppet.PuppetGrade;
import com.jalvilix.martialarts.entity.puppet.PuppetMiningPlanner;
import com.jalvilix.martialarts.entity.puppet.PuppetRemovalData;
import com.jalvilix.martialarts.entity.puppet.PuppetWorkBudget;
import com.jalvilix.martialarts.item.BackpackItem;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.PuppetProfessionMatrixItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Player-owned construct that follows, guards, mines, tends spirit crops or
 * refuels formation cores; all work consumes charges from low spirit stones.
 */
public final class CultivationPuppetEntity extends PathfinderMob implements EffectiveHealthCarrier {
    /**
     * Grade kept as the PuppetGrade ordinal in synched data so clients see it. grade() decodes it
     * through byNetworkId and applyGrade is the only writer shown.
     */
    private static final EntityDataAccessor<Integer> DATA_GRADE =
            SynchedEntityData.defineId(CultivationPuppetEntity.class, EntityDataSerializers.INT);
    /**
     * Holds one of the MINING_VISUAL_* values (0 to 3). It is written only through
     * setMiningVisual, which clamps it into that range.
     */
    private static final EntityDataAccessor<Integer> DATA_MINING_ACTIVITY =
            SynchedEntityData.defineId(CultivationPuppetEntity.class, EntityDataSerializers.INT);
    /**
     * Crack stage 0 to 9 shown while breaking, the same value passed to destroyBlockProgress in
     * tickMining.
     */
    private static final EntityDataAccessor<Integer> DATA_MINING_PROGRESS =
            SynchedEntityData.defineId(CultivationPuppetEntity.class, EntityDataSerializers.INT);

    /**
     * Mode strings are stored as-is in the mode field, saved under "PuppetMode", and appended to
     * "puppet_mode.martialarts." in sendStatus. Renaming one changes both the save format and the
     * translation key.
     */
    public static final String FOLLOW = "follow";
    public static final String GUARD = "guard";
    public static final String MINING = "mining";
    public static final String GARDENING = "gardening";
    public static final String FORMATION_CUSTODIAN = "formation_custodian";
    /**
     * Cargo slots without a storage upgrade. readAdditionalSaveData falls back to this when the
     * saved upgrade is missing or invalid.
     */
    public static final int CARGO_SIZE = 9;
    /**
     * Largest cargo the load path accepts; it equals the 45 slots storageCapacity gives the high
     * storage ring.
     */
    public static final int MAX_CARGO_SIZE = 45;
    /**
     * Caps each mining plan list, the live queue when a tunnel is prepended, and the number of
     * queue entries written to the save.
     */
    public static final int MAX_QUEUE = 96;
    /** Upper bound of stored work charges. */
    public static final int MAX_CHARGES = 64;
    /**
     * addMiningCharges refuses when charges exceed this value, so an accepted stone never
     * overshoots MAX_CHARGES. Example: 20 charges become 52, 32 become 64, and 33 are refused
     * because 65 would pass the cap.
     */
    public static final int CHARGES_PER_STONE = 32;
    /**
     * Visual states for clients: idle, scanning for ore, walking to a target, and breaking.
     */
    public static final int MINING_VISUAL_IDLE = 0;
    public static final int MINING_VISUAL_SEARCHING = 1;
    public static final int MINING_VISUAL_SEEKING = 2;
    public static final int MINING_VISUAL_BREAKING = 3;
    /**
     * The three ore tags map to tiers 0, 1 and 2 in tier(), checked in that order, so a block in
     * several tags gets the lowest tier.
     */
    public static final TagKey<Block> BASIC_ORES =
            blockTag("puppet_mineable_basic");
    public static final TagKey<Block> ADVANCED_ORES =
            blockTag("puppet_mineable_advanced");
    public static final TagKey<Block> CELESTIAL_ORES =
            blockTag("puppet_mineable_celestial");
    /**
     * Blocks that may be cut away for an access tunnel. tickMining also accepts them as queue
     * entries that are not the ordered ore.
     */
    public static final TagKey<Block> EXCAVATABLE =
            blockTag("puppet_excavatable");

    /**
     * Squared 48-block radius (2304), compared against distSqr and distanceToSqr results so no
     * square root is needed. It limits how far the owner may stand from an ordered block.
     */
    private static final double ORDER_PLAYER_RANGE_SQR = 48.0D * 48.0D;
    /**
     * Squared 48-block radius around a job's anchor. Tunnel cells, vein blocks, stand cells, path
     * nodes and work targets must all stay inside it.
     */
    private static final double WORK_ANCHOR_RANGE_SQR = 48.0D * 48.0D;
    /**
     * Mastery needed for tier 1 and tier 2 ores. Mining also needs realm 1 or 2, and the values
     * appear as arguments in the gardening lock messages.
     */
    private static final int ADVANCED_MASTERY = 25;
    private static final int CELESTIAL_MASTERY = 60;
    /**
     * Each tick spent fighting pushes combatPauseUntil this far ahead (100 ticks, five seconds at
     * 20 ticks per second). Work modes stay stopped until it passes.
     */
    private static final int COMBAT_RECOVERY_TICKS = 100;
    /**
     * Frame repair is refused for 200 ticks after the last accepted damage. After a repair, the
     * next one must wait 40 ticks.
     */
    private static final int REPAIR_COMBAT_LOCK_TICKS = 200;
    private static final int REPAIR_COOLDOWN_TICKS = 40;
    /**
     * Integrity lost per garden or custodian action, compared with 0.25 per mined block in
     * attemptBreak.
     */
    private static final float GARDEN_INTEGRITY_COST = 0.05F;
    private static final float CUSTODIAN_INTEGRITY_COST = 0.05F;

    /**
     * Each key names one channel given to PlayerFeedback. The retry keys carry warnings from
     * miningRetry, gardenRetry and custodianRetry, and the state keys carry order and progress
     * confirmations.
     */
    private static final PlayerFeedback.FeedbackKey MINING_SETUP_FEEDBACK =
            PlayerFeedback.key("puppet", "mining_setup");
    private static final PlayerFeedback.FeedbackKey MINING_RETRY_FEEDBACK =
            PlayerFeedback.key("puppet", "mining_retry");
    private static final PlayerFeedback.FeedbackKey MINING_STATE_FEEDBACK =
            PlayerFeedback.key("puppet", "mining_state");
    private static final PlayerFeedback.FeedbackKey ACCESS_FEEDBACK =
            PlayerFeedback.key("puppet", "access");
    private static final PlayerFeedback.FeedbackKey CARGO_FEEDBACK =
            PlayerFeedback.key("puppet", "cargo");
    private static final PlayerFeedback.FeedbackKey COLLAPSED_FEEDBACK =
            PlayerFeedback.key("puppet", "collapsed");
    private static final PlayerFeedback.FeedbackKey PROFESSION_SETUP_FEEDBACK =
            PlayerFeedback.key("puppet", "profession_setup");
    private static final PlayerFeedback.FeedbackKey GARDEN_RETRY_FEEDBACK =
            PlayerFeedback.key("puppet", "garden_retry");
    private static final PlayerFeedback.FeedbackKey GARDEN_STATE_FEEDBACK =
            PlayerFeedback.key("puppet", "garden_state");
    private static final PlayerFeedback.FeedbackKey CUSTODIAN_RETRY_FEEDBACK =
            PlayerFeedback.key("puppet", "custodian_retry");
    private static final PlayerFeedback.FeedbackKey CUSTODIAN_STATE_FEEDBACK =
            PlayerFeedback.key("puppet", "custodian_state");
    private static final PlayerFeedback.FeedbackKey SUPPLY_FEEDBACK =
            PlayerFeedback.key("puppet", "supply");

    /**
     * Stays null until initialize, initializeFromLegacy or a load with a valid UUID. While null,
     * tick does nothing, isOwnedBy is false and hurtServer refuses all damage.
     */
    private UUID ownerId;
    private String mode = FOLLOW;
    /**
     * Guard position for GUARD mode. Recall and follow toggles also reset it to the current block.
     */
    private BlockPos anchor = BlockPos.ZERO;
    /**
     * Centre of the 48-block range for the active mining order. It is set to the puppet's own
     * block when the order is given, not to the clicked ore.
     */
    private BlockPos miningAnchor = BlockPos.ZERO;
    /**
     * Wear meter separate from health, capped at the grade's maxIntegrity. When it reaches zero,
     * tick keeps the puppet idle until repairFrame raises it again.
     */
    private float integrity = 30.0F;
    /**
     * Successful hits counted so that every fourth one within 64 blocks of the owner records
     * puppetry practice.
     */
    private int practiceAttacks;
    private boolean miningMatrixInstalled;
    /**
     * Shared work charge pool despite the name: mining, gardening and custodian actions each spend
     * one. It is saved under both "PuppetWorkCharges" and "PuppetMiningCharges".
     */
    private int miningCharges;
    private int miningPracticeBlocks;
    /**
     * Registry id of the ordered ore. Only blocks with this id count as selected ore, and an empty
     * value makes tickMiningSearch finish the order instead of scanning.
     */
    private String miningBlockId = "";
    /**
     * Replaced as a whole by simulated copies after successful work, and by a larger list when a
     * storage upgrade is installed.
     */
    private NonNullList<ItemStack> cargo = NonNullList.withSize(CARGO_SIZE, ItemStack.EMPTY);
    private ItemStack storageUpgrade = ItemStack.EMPTY;
    /**
     * Head is the current target. Tunnel cells come before the ore they reach, and skipTarget or
     * attemptBreak remove the head.
     */
    private final ArrayDeque<BlockPos> miningQueue = new ArrayDeque<>();
    private int miningProgress;
    /**
     * Chunk coordinates searched for more ore once the queue empties, taken from the chunk holding
     * the ordered block.
     */
    private int miningSearchChunkX;
    private int miningSearchChunkZ;
    /**
     * Resume point within the search chunk, stored so the scan continues across ticks and saves.
     */
    private int miningScanCursor;
    /**
     * Target and stand cell for which a path was last chosen. tickMining only repaths when the
     * target changes, the stand is unset, navigation is done, or every 20 ticks.
     */
    private BlockPos miningApproachFor;
    private BlockPos miningStand;
    /**
     * Game time before which work modes stand still after combat.
     */
    private long combatPauseUntil;
    /**
     * Starts far in the past so the repair lock, which ends 200 ticks after this value, has
     * already expired for a new puppet: -1,000,000 + 200 = -999,800, earlier than any game time.
     */
    private long lastFrameDamageAt = -1_000_000L;
    private long nextRepairAt;
    /**
     * Not saved, so a reloaded puppet finds its target again through findTarget.
     */
    private LivingEntity combatTarget;
    /**
     * Shared by pause, pauseGarden and pauseCustodian, so only the first pause warning is sent.
     * Any progress, new charges, cargo retrieval or a new order clears it so the next pause is
     * reported again.
     */
    private boolean pauseNoticeSent;
    /**
     * Block currently showing this entity's crack overlay, remembered so clearCrack can remove it.
     */
    private BlockPos crackedBlock;

    private boolean gardenMatrixInstalled;
    private BlockPos gardenAnchor = BlockPos.ZERO;
    private String gardenSeedId = "";
    /**
     * Index into the garden square, advanced by one per inspection and wrapped by the cell count.
     */
    private int gardenCursor;
    /**
     * Ticks to wait before the next garden step. It is set after each action or refusal and capped
     * at 1,200 on load.
     */
    private int gardenCooldown;
    private int gardenPracticeActions;
    /**
     * Cell chosen for the next harvest or planting. It is cleared after each attempt so the next
     * inspection picks again.
     */
    private BlockPos gardenTarget;

    private boolean formationCustodianMatrixInstalled;
    private BlockPos custodianAnchor = BlockPos.ZERO;
    /**
     * Order of this list sets the refuelling rotation. When the binding cap drops, cores are
     * removed from the end, and at most four are saved.
     */
    private final List<BlockPos> custodianCores = new ArrayList<>();
    private int custodianCursor;
    private int custodianCooldown;
    private int custodianPracticeTransfers;
    private BlockPos custodianTarget;
    /**
     * Set when cargo and installed parts have been dropped, so reclaim and the later onRemoval
     * call cannot drop them twice.
     */
    private boolean contentsReleased;

    /**
     * grade() can be read here because the synched data is defined during the superclass
     * constructor. setPersistenceRequired keeps the puppet from despawning.
     */
    public CultivationPuppetEntity(EntityType<? extends CultivationPuppetEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setInvulnerable(false);
        updateGradeName();
        setCustomNameVisible(true);
    }

    private static TagKey<Block> blockTag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("martialarts", path));
    }

    /**
     * Base attributes come from the TRAINING grade. applyGrade overwrites every base except follow
     * range and knockback resistance, which stays at 1.0 for full resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, PuppetGrade.TRAINING.effectiveHealth())
                .add(Attributes.ATTACK_DAMAGE, PuppetGrade.TRAINING.baseDamage())
                .add(Attributes.MOVEMENT_SPEED, PuppetGrade.TRAINING.movementSpeed())
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, PuppetGrade.TRAINING.armor())
                .add(Attributes.ARMOR_TOUGHNESS, PuppetGrade.TRAINING.toughness())
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_GRADE, PuppetGrade.TRAINING.ordinal());
        builder.define(DATA_MINING_ACTIVITY, MINING_VISUAL_IDLE);
        builder.define(DATA_MINING_PROGRESS, 0);
    }

    /**
     * Only swimming and looking goals are registered. Walking, fighting and working are driven
     * from tick() through the navigation directly.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * With no requested position the puppet follows and anchors at its own block; with one it
     * guards that spot. Starting integrity is 30 plus 0.30 per mastery point, capped by the grade.
     * Example: mastery 50 gives 45.
     */
    public void initialize(ServerPlayer owner, @Nullable BlockPos requested) {
        ownerId = owner.getUUID();
        mode = requested == null ? FOLLOW : GUARD;
        anchor = requested == null ? blockPosition() : requested.immutable();
        miningAnchor = blockPosition();
        integrity = Math.min(grade().maxIntegrity(),
                30.0F + CraftPathData.get(owner).puppetryMastery() * 0.30F);
        // preserveHealthRatio is false, so a new puppet starts at full runtime health.
        applyGrade(PuppetGrade.TRAINING, false);
    }

    /**
     * Converts an older puppet into this entity. Integrity is kept at 0.25 or more so the
     * converted frame does not start collapsed, and applyGrade keeps its health fraction.
     */
    public void initializeFromLegacy(ServerPlayer owner, String legacyMode, BlockPos legacyAnchor,
                                     float legacyIntegrity, int legacyAttacks) {
        ownerId = owner.getUUID();
        mode = GUARD.equals(legacyMode) ? GUARD : FOLLOW;
        anchor = legacyAnchor.immutable();
        miningAnchor = blockPosition();
        integrity = Math.max(0.25F, legacyIntegrity);
        practiceAttacks = Math.max(0, legacyAttacks);
        applyGrade(PuppetGrade.TRAINING, true);
    }

    public boolean isOwnedBy(Player player) {
        return ownerId != null && ownerId.equals(player.getUUID());
    }

    /**
     * True only while the owner is online, alive and in the same level, and the puppet is not
     * invulnerable. Because tick makes it invulnerable when the owner is away, an unattended
     * puppet is never reported. It differs from isEvilBanditAlly only in the isEvil test.
     */
    public boolean isRighteousBanditTarget(ServerLevel level) {
        if (ownerId == null || isInvulnerable()) return false;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        return owner != null && owner.isAlive() && owner.level() == level
                && !com.jalvilix.martialarts.core.MartialData.isEvil(owner);
    }

    public boolean isEvilBanditAlly(ServerLevel level) {
        if (ownerId == null || isInvulnerable()) return false;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        return owner != null && owner.isAlive() && owner.level() == level
                && com.jalvilix.martialarts.core.MartialData.isEvil(owner);
    }

    public UUID ownerId() { return ownerId; }
    /**
     * Decodes the synched ordinal, so it also gives the right grade on clients.
     */
    public PuppetGrade grade() { return PuppetGrade.byNetworkId(entityData.get(DATA_GRADE)); }

    /**
     * Grade value reported to health logic. It is separate from the MAX_HEALTH attribute, which
     * BeastThreatBalance.runtimeMaxHealth derives from it.
     */
    @Override public double effectiveMaxHealth() { return grade().effectiveHealth(); }

    /**
     * Keeps the health fraction when asked, otherwise heals to full. The old maximum is floored at
     * 1 to avoid dividing by zero. Example: 30 of 60 health gives fraction 0.5, so a new maximum
     * of 100 leaves 50. Integrity is cut down to the new grade's maxIntegrity but is never raised.
     */
    private void applyGrade(PuppetGrade grade, boolean preserveHealthRatio) {
        double oldMaximum = Math.max(1.0D, getMaxHealth());
        double oldFraction = preserveHealthRatio ? Mth.clamp(getHealth() / oldMaximum, 0.0D, 1.0D) : 1.0D;
        entityData.set(DATA_GRADE, grade.ordinal());
        setAttributeBase(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(grade.effectiveHealth()));
        setAttributeBase(Attributes.ATTACK_DAMAGE, grade.baseDamage());
        setAttributeBase(Attributes.ARMOR, grade.armor());
        setAttributeBase(Attributes.ARMOR_TOUGHNESS, grade.toughness());
        setAttributeBase(Attributes.MOVEMENT_SPEED, grade.movementSpeed());
        setHealth((float) (getMaxHealth() * oldFraction));
        integrity = Math.min(integrity, grade.maxIntegrity());
        updateGradeName();
    }

    /**
     * Missing attributes are skipped rather than treated as an error.
     */
    private void setAttributeBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    private void updateGradeName() {
        setCustomName(Component.translatable("entity.martialarts.cultivation_puppet.graded",
                Component.translatable(grade().translationKey())));
    }

    public String mode() { return mode; }
    public boolean hasMiningMatrix() { return miningMatrixInstalled; }
    public boolean hasGardenMatrix() { return gardenMatrixInstalled; }
    public boolean hasFormationCustodianMatrix() { return formationCustodianMatrixInstalled; }
    public int miningCharges() { return miningCharges; }
    public int queuedBlocks() { return miningQueue.size(); }
    public int miningVisualActivity() { return entityData.get(DATA_MINING_ACTIVITY); }
    public int miningVisualProgress() { return entityData.get(DATA_MINING_PROGRESS); }
    public int boundFormationCores() { return custodianCores.size(); }
    /**
     * Counts slots holding anything, not item totals.
     */
    public int occupiedCargoSlots() {
        int slots = 0;
        for (ItemStack stack : cargo) if (!stack.isEmpty()) slots++;
        return slots;
    }
    public int cargoCapacity() { return cargo.size(); }
    public ItemStack miningTool() { return getMainHandItem(); }

    public int cargoCount(Item item) {
        int count = 0;
        for (ItemStack stack : cargo) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    public float integrity() { return integrity; }

    /**
     * Drops every job, including bound formation cores, before switching to guard.
     */
    public void orderGuard(ServerPlayer owner, BlockPos guardPos) {
        if (!isOwnedBy(owner)) return;
        clearAllJobs();
        mode = GUARD;
        anchor = guardPos.immutable();
    }

    /**
     * Switching to guard anchors at the current block; switching to follow keeps the old anchor.
     */
    public void toggleFollowGuard(ServerPlayer owner) {
        if (!isOwnedBy(owner)) return;
        clearAllJobs();
        if (FOLLOW.equals(mode)) {
            mode = GUARD;
            anchor = blockPosition();
        } else {
            mode = FOLLOW;
        }
    }

    /**
     * Places the puppet 1.7 blocks behind the owner's horizontal look direction at the owner's
     * height. If that spot collides, it moves back and returns false. Jobs are cleared before the
     * attempt either way, but mode stays unchanged on failure.
     */
    public boolean recallBeside(ServerPlayer owner) {
        if (!isOwnedBy(owner) || owner.level() != level()) return false;
        clearAllJobs();
        Vec3 old = position();
        Vec3 look = owner.getLookAngle();
        snapTo(owner.getX() - look.x * 1.7D, owner.getY(), owner.getZ() - look.z * 1.7D,
                getYRot(), getXRot());
        if (!level().noCollision(this, getBoundingBox())) {
            snapTo(old.x, old.y, old.z, getYRot(), getXRot());
            return false;
        }
        mode = FOLLOW;
        anchor = blockPosition();
        getNavigation().stop();
        return true;
    }

    /** Consumes exactly one matrix on successful installation. */
    public boolean installMiningMatrix(ServerPlayer owner, ItemStack matrix) {
        if (!isOwnedBy(owner)) return false;
        if (miningMatrixInstalled) {
            PlayerFeedback.status(owner, MINING_SETUP_FEEDBACK, "matrix_installed",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_matrix_installed"));
            return false;
        }
        miningMatrixInstalled = true;
        // Creative owners keep the matrix item.
        if (!owner.isCreative()) matrix.shrink(1);
        owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_matrix_install_success"));
        level().playSound(null, blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.PLAYERS, 0.9F, 1.25F);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, getX(), getY() + 1.0D, getZ(),
                    24, 0.4D, 0.7D, 0.4D, 0.05D);
        }
        return true;
    }

    public boolean installProfessionMatrix(ServerPlayer owner, ItemStack stack,
                                           PuppetProfessionMatrixItem.Profession profession) {
        if (!isOwnedBy(owner) || profession == null) return false;
        // The switch covers every Profession constant, so adding a profession requires a new case
        // and a new installed flag.
        boolean occupied = switch (profession) {
            case FIVE_GRAIN_STEWARD -> gardenMatrixInstalled;
            case FORMATION_CUSTODIAN -> formationCustodianMatrixInstalled;
        };
        if (occupied) {
            PlayerFeedback.status(owner, PROFESSION_SETUP_FEEDBACK,
                    "installed:" + profession.serializedName(), PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_profession_installed",
                            Component.translatable("item.martialarts." + profession.itemPath())));
            return false;
        }
        switch (profession) {
            case FIVE_GRAIN_STEWARD -> gardenMatrixInstalled = true;
            case FORMATION_CUSTODIAN -> formationCustodianMatrixInstalled = true;
        }
        if (!owner.isCreative()) stack.shrink(1);
        owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_profession_install_success",
                Component.translatable("item.martialarts." + profession.itemPath())));
        level().playSound(null, blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.PLAYERS, 0.9F, 1.25F);
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ENCHANT, getX(), getY() + 1.0D,
                    getZ(), 24, 0.4D, 0.7D, 0.4D, 0.05D);
        }
        return true;
    }

    /** Consumes exactly one spirit stone and grants 32 charges. */
    public boolean addMiningCharges(ServerPlayer owner, ItemStack stone) {
        // Any one installed matrix is enough, because the charge pool serves all three
        // professions.
        if (!isOwnedBy(owner) || !stone.is(ModItems.SPIRIT_STONE_LOW.get()) || stone.isEmpty()) return false;
        if (!miningMatrixInstalled && !gardenMatrixInstalled && !formationCustodianMatrixInstalled) {
            miningRetry(owner, "matrix_required", "message.martialarts.puppet_matrix_required");
            return false;
        }
        // Refuses when a full stone would pass the cap, without consuming it. The stone is shrunk
        // before charges are added.
        if (miningCharges > CHARGES_PER_STONE) {
            miningRetry(owner, "charge_no_room:" + miningCharges,
                    "message.martialarts.puppet_charge_no_room", miningCharges, MAX_CHARGES);
            return false;
        }
        if (!owner.isCreative()) {
            int before = stone.getCount();
            stone.shrink(1);
            // Charges are granted only after the stack is seen to lose exactly one item.
            if (stone.getCount() != before - 1) return false;
        }
        miningCharges = Math.min(MAX_CHARGES, miningCharges + CHARGES_PER_STONE);
        pauseNoticeSent = false;
        owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_charged",
                miningCharges, MAX_CHARGES));
        level().playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        return true;
    }

    /** Swaps the puppet's physical pickaxe; the replaced tool returns to its owner. */
    public boolean equipMiningPickaxe(ServerPlayer owner, ItemStack held) {
        // Needs the mining matrix. The pickaxe is copied as one item before the held stack
        // shrinks.
        if (!isOwnedBy(owner) || !miningMatrixInstalled || held.isEmpty()
                || !held.is(ItemTags.PICKAXES)) return false;
        ItemStack installed = held.copyWithCount(1);
        if (!owner.isCreative()) {
            int before = held.getCount();
            held.shrink(1);
            if (held.getCount() != before - 1) return false;
        }
        ItemStack previous = getMainHandItem().copy();
        setItemSlot(EquipmentSlot.MAINHAND, installed);
        // Zero drop chance keeps the equipment drop from releasing the pickaxe.
        // dropCargoAndMatrices spawns it instead when the puppet is reclaimed or destroyed.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        // The previous pickaxe goes to the owner, or drops at the owner's feet if the inventory is
        // full.
        if (!previous.isEmpty()) giveOrDrop(owner, previous);
        PlayerFeedback.status(owner, SUPPLY_FEEDBACK,
                "pickaxe:" + BuiltInRegistries.ITEM.getKey(installed.getItem()),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_pickaxe_equipped", installed.getHoverName()));
        return true;
    }

    /** Replaces carried cargo space after validating the physical upgrade item. */
    public boolean installStorageUpgrade(ServerPlayer owner, ItemStack held) {
        if (!isOwnedBy(owner) || held.isEmpty()) return false;
        Item upgradeItem = held.getItem();
        int targetCapacity = storageCapacity(upgradeItem);
        // Items that are not storage items are ignored silently. mobInteract only routes here when
        // storageCapacity is positive.
        if (targetCapacity <= 0) return false;
        // Storage items that still hold contents are refused, since only the item itself is
        // installed.
        if (!containerIsEmpty(held)) {
            PlayerFeedback.status(owner, SUPPLY_FEEDBACK, "storage_not_empty",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_storage_not_empty"));
            return false;
        }
        // Only strictly larger capacities are accepted. Example: with 18 slots a low ring (27) is
        // taken, but another backpack (18) is refused.
        if (targetCapacity <= cargo.size()) {
            PlayerFeedback.status(owner, SUPPLY_FEEDBACK, "storage_not_upgrade:" + targetCapacity,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_storage_not_upgrade", cargo.size()));
            return false;
        }

        ItemStack installed = held.copyWithCount(1);
        if (!owner.isCreative()) {
            int before = held.getCount();
            held.shrink(1);
            if (held.getCount() != before - 1) return false;
        }
        ItemStack previous = storageUpgrade.copy();
        NonNullList<ItemStack> expanded = NonNullList.withSize(targetCapacity, ItemStack.EMPTY);
        // Existing stacks keep their slot indices and the new slots start empty. Example: going
        // from 9 to 18 slots leaves 0 to 8 unchanged and 9 to 17 empty.
        for (int i = 0; i < cargo.size(); i++) expanded.set(i, cargo.get(i));
        cargo = expanded;
        storageUpgrade = installed;
        if (!previous.isEmpty()) giveOrDrop(owner, previous);
        String storageId = BuiltInRegistries.ITEM.getKey(upgradeItem).toString();
        PlayerFeedback.status(owner, SUPPLY_FEEDBACK,
                "storage:" + storageId,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_storage_installed", targetCapacity));
        return true;
    }

    /**
     * Cargo slots granted by each storage item, or 0 for anything else. Callers treat 0 as not a
     * storage upgrade.
     */
    private static int storageCapacity(Item item) {
        if (item instanceof BackpackItem) return 18;
        if (item == ModItems.STORAGE_RING_LOW.get()) return 27;
        if (item == ModItems.STORAGE_RING_MID.get()) return 36;
        if (item == ModItems.STORAGE_RING_HIGH.get()) return 45;
        return 0;
    }

    /**
     * A stack with no container component counts as empty.
     */
    private static boolean containerIsEmpty(ItemStack stack) {
        var contents = stack.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY);
        for (int i = 0; i < contents.getSlots(); i++) {
            if (!contents.getStackInSlot(i).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Used only when reading the older id-only storage save. Blank, unparsable and unknown ids all
     * yield null.
     */
    @Nullable private static Item itemFromId(String id) {
        if (id == null || id.isBlank()) return null;
        Identifier key = Identifier.tryParse(id);
        if (key == null) return null;
        Item item = BuiltInRegistries.ITEM.getValue(key);
        return item == Items.AIR ? null : item;
    }

    /**
     * Inventory.add shrinks the stack by what fit, so whatever remains is dropped at the owner.
     */
    private static void giveOrDrop(ServerPlayer owner, ItemStack stack) {
        if (stack.isEmpty()) return;
        owner.getInventory().add(stack);
        if (!stack.isEmpty()) owner.drop(stack, false);
    }

    /** Deposits as much of a profession supply stack as fits into carried cargo. */
    public int depositProfessionSupply(ServerPlayer owner, ItemStack held) {
        if (!isOwnedBy(owner) || held.isEmpty()) return 0;
        if (!containerIsEmpty(held)) return 0;
        // Seeds count only with the garden matrix and fuel only with the custodian matrix.
        boolean seed = gardenMatrixInstalled && PuppetGardening.isSupportedSeed(held.getItem());
        boolean formationFuel = formationCustodianMatrixInstalled
                && CultivationArrayBlockEntity.fuelValue(held.getItem()) > 0;
        if (!seed && !formationFuel) return 0;

        ItemStack transfer = held.copy();
        NonNullList<ItemStack> simulated = copyCargo();
        // Inserts into a copy to learn how much fits. Example: 64 seeds with room for 40 leave a
        // remainder of 24, so 40 are moved and the held stack drops to 24.
        ItemStack remainder = insert(simulated, transfer.copy());
        int moved = held.getCount() - remainder.getCount();
        if (moved <= 0) {
            PlayerFeedback.status(owner, SUPPLY_FEEDBACK, "full",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_cargo_full"));
            return 0;
        }
        // Creative owners keep the held items, but the cargo still receives them.
        if (!owner.isCreative()) {
            int before = held.getCount();
            held.shrink(moved);
            if (held.getCount() != before - moved) return 0;
        }
        // The copy becomes the cargo only after the held stack has shrunk by the moved amount.
        cargo = simulated;
        pauseNoticeSent = false;
        PlayerFeedback.status(owner, SUPPLY_FEEDBACK,
                "deposited:" + BuiltInRegistries.ITEM.getKey(transfer.getItem()) + ":" + moved,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_supply_deposited", moved, transfer.getHoverName()));
        return moved;
    }

    /** Queues the clicked ore vein, plus an access tunnel when needed, as a mining order. */
    public boolean assignMiningOrder(ServerPlayer owner, BlockPos start) {
        // Checks run from cheap to costly. The plan is built before any state is touched, so a
        // refused order leaves the current job in place.
        if (!isOwnedBy(owner) || !(level() instanceof ServerLevel level)) return false;
        if (!miningMatrixInstalled) {
            miningRetry(owner, "matrix_required", "message.martialarts.puppet_matrix_required");
            return false;
        }
        if (miningCharges <= 0) {
            miningRetry(owner, "charge_required", "message.martialarts.puppet_charge_required");
            return false;
        }
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING).booleanValue()) {
            miningRetry(owner, "mob_griefing_off", "message.martialarts.puppet_mob_griefing_off");
            return false;
        }
        if (!level.hasChunkAt(start)) {
            miningRetry(owner, "chunk_unloaded", "message.martialarts.puppet_chunk_unloaded");
            return false;
        }
        if (owner.distanceToSqr(Vec3.atCenterOf(start)) > ORDER_PLAYER_RANGE_SQR) {
            miningRetry(owner, "order_too_far", "message.martialarts.puppet_order_too_far");
            return false;
        }

        // The puppet's current block becomes the order's anchor, so it must already stand within
        // 48 blocks of the ore.
        BlockPos workAnchor = blockPosition().immutable();
        if (start.distSqr(workAnchor) > WORK_ANCHOR_RANGE_SQR) {
            miningRetry(owner, "anchor_too_far", "message.martialarts.puppet_anchor_too_far");
            return false;
        }
        BlockState startState = level.getBlockState(start);
        int tier = tier(startState);
        if (tier < 0) {
            miningRetry(owner, "invalid_ore", "message.martialarts.puppet_invalid_ore");
            return false;
        }
        // tierUnlocked sends its own lock message.
        if (!tierUnlocked(owner, tier)) return false;
        ItemStack tool = getMainHandItem();
        if (tool.isEmpty() || !tool.is(ItemTags.PICKAXES)) {
            miningRetry(owner, "pickaxe_required", "message.martialarts.puppet_pickaxe_required");
            return false;
        }
        if (startState.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(startState)) {
            miningRetry(owner, "tool_too_weak", "message.martialarts.puppet_tool_too_weak");
            return false;
        }
        // Stopped before planning so the path search in buildMiningPlan starts from a standing
        // puppet.
        getNavigation().stop();
        List<BlockPos> marked = buildMiningPlan(level, start, workAnchor, startState);
        // An empty plan means no reachable ore or tunnel cell lies within range and loaded chunks.
        if (marked.isEmpty()) {
            return false;
        }
        clearAllJobs();
        miningQueue.addAll(marked);
        miningBlockId = blockId(startState);
        miningAnchor = workAnchor;
        // The ordered block's chunk becomes the search area, and the scan restarts at cursor 0.
        ChunkPos searchChunk = ChunkPos.containing(start);
        miningSearchChunkX = searchChunk.x();
        miningSearchChunkZ = searchChunk.z();
        miningScanCursor = 0;
        miningProgress = 0;
        pauseNoticeSent = false;
        mode = MINING;
        setMiningVisual(MINING_VISUAL_SEEKING, 0);
        PlayerFeedback.status(owner, MINING_STATE_FEEDBACK,
                "ordered:" + start.asLong() + ":" + marked.size() + ":" + miningCharges,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_ordered", marked.size(), miningCharges));
        return true;
    }

    public boolean assignGardeningOrder(ServerPlayer owner, BlockPos clicked, ItemStack selectedSeed) {
        if (!isOwnedBy(owner) || !(level() instanceof ServerLevel level)) return false;
        if (!gardenMatrixInstalled) {
            gardenRetry(owner, "matrix_required", "message.martialarts.puppet_garden_matrix_required");
            return false;
        }
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            gardenRetry(owner, "mob_griefing_off", "message.martialarts.puppet_mob_griefing_off");
            return false;
        }
        if (!level.hasChunkAt(clicked)) {
            gardenRetry(owner, "chunk_unloaded", "message.martialarts.puppet_chunk_unloaded");
            return false;
        }

        // Clicking a crop uses the soil below and that crop's seed; clicking bare spiritual soil
        // leaves the seed unset. Anything else is refused without a message.
        BlockState clickedState = level.getBlockState(clicked);
        BlockPos soilCenter;
        Item chosenSeed = null;
        if (PuppetGardening.isSupportedCrop(clickedState)) {
            soilCenter = clicked.below();
            chosenSeed = PuppetGardening.seedFor(clickedState);
        } else if (clickedState.is(ModBlocks.SPIRITUAL_SOIL.get())) {
            soilCenter = clicked;
        } else {
            return false;
        }
        // A supported seed in hand replaces the seed taken from the crop.
        if (!selectedSeed.isEmpty() && PuppetGardening.isSupportedSeed(selectedSeed.getItem())) {
            chosenSeed = selectedSeed.getItem();
        }
        // Tier gating only applies when a seed is chosen. A seedless order may still harvest, and
        // tickGardening checks each crop's tier.
        if (chosenSeed != null) {
            var selectedCrop = PuppetGardening.cropForSeed(chosenSeed);
            int selectedTier = selectedCrop == null ? -1 : PuppetGardening.tier(selectedCrop.defaultBlockState());
            if (selectedTier < 0 || !gardenTierUnlocked(owner, selectedTier)) return false;
        }
        if (owner.distanceToSqr(Vec3.atCenterOf(soilCenter.above())) > ORDER_PLAYER_RANGE_SQR) {
            gardenRetry(owner, "order_too_far", "message.martialarts.puppet_order_too_far");
            return false;
        }
        if (soilCenter.distSqr(blockPosition()) > WORK_ANCHOR_RANGE_SQR) {
            gardenRetry(owner, "anchor_too_far", "message.martialarts.puppet_anchor_too_far");
            return false;
        }

        clearAllJobs();
        gardenAnchor = soilCenter.immutable();
        gardenSeedId = chosenSeed == null ? "" : PuppetGardening.seedId(chosenSeed);
        gardenCursor = 0;
        gardenCooldown = 0;
        mode = GARDENING;
        // Radius depends on grade. The message shows the side of the square, 2r+1; for example
        // radius 2 gives 5 by 5.
        int radius = PuppetGardening.radius(grade());
        PlayerFeedback.status(owner, GARDEN_STATE_FEEDBACK,
                "ordered:" + soilCenter.asLong() + ":" + radius + ":" + gardenSeedId,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_garden_ordered",
                        radius * 2 + 1, radius * 2 + 1));
        return true;
    }

    /** Binds or unbinds a formation core for custodian refuelling. */
    public boolean toggleFormationCustodianOrder(ServerPlayer owner, BlockPos corePos) {
        if (!isOwnedBy(owner) || !(level() instanceof ServerLevel level)) return false;
        if (!formationCustodianMatrixInstalled) {
            custodianRetry(owner, "matrix_required",
                    "message.martialarts.puppet_custodian_matrix_required");
            return false;
        }
        if (!level.hasChunkAt(corePos)) {
            custodianRetry(owner, "chunk_unloaded", "message.martialarts.puppet_chunk_unloaded");
            return false;
        }
        // Positions without a cultivation array block entity are refused silently.
        if (!(level.getBlockEntity(corePos) instanceof CultivationArrayBlockEntity core)) return false;
        // Unbinding is tried before the validity checks, so a core that is no longer formed or
        // owned can still be removed. Removing the last core returns the puppet to follow.
        if (FORMATION_CUSTODIAN.equals(mode) && custodianCores.remove(corePos)) {
            custodianTarget = null;
            if (custodianCores.isEmpty()) {
                mode = FOLLOW;
                custodianAnchor = blockPosition();
            }
            PlayerFeedback.status(owner, CUSTODIAN_STATE_FEEDBACK, "unbound:" + corePos.asLong(),
                    PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.puppet_custodian_unbound",
                            custodianCores.size(), PuppetFormationCustodian.bindingCap(owner)));
            return true;
        }
        if (!core.isFormed() || !core.isOwner(owner) || !core.acceptsConsumableFuel()) {
            custodianRetry(owner, "invalid_core", "message.martialarts.puppet_custodian_core_invalid");
            return false;
        }
        if (owner.distanceToSqr(Vec3.atCenterOf(corePos)) > ORDER_PLAYER_RANGE_SQR) {
            custodianRetry(owner, "order_too_far", "message.martialarts.puppet_order_too_far");
            return false;
        }
        // Entering custodian mode clears other jobs and anchors at the puppet's block. Later
        // bindings are measured against that anchor. If the first binding is then refused, the
        // empty list sends tickFormationCustodian back to follow on the next tick.
        if (!FORMATION_CUSTODIAN.equals(mode)) {
            clearAllJobs();
            mode = FORMATION_CUSTODIAN;
            custodianAnchor = blockPosition().immutable();
        }
        if (corePos.distSqr(custodianAnchor) > WORK_ANCHOR_RANGE_SQR) {
            custodianRetry(owner, "anchor_too_far", "message.martialarts.puppet_anchor_too_far");
            return false;
        }
        int cap = PuppetFormationCustodian.bindingCap(owner);
        if (custodianCores.size() >= cap) {
            custodianRetry(owner, "binding_cap:" + cap,
                    "message.martialarts.puppet_custodian_binding_cap", cap);
            return false;
        }
        // A core already in the list is not added twice, but the cooldown still resets so the
        // rotation starts at once.
        if (!custodianCores.contains(corePos)) custodianCores.add(corePos.immutable());
        custodianCooldown = 0;
        PlayerFeedback.status(owner, CUSTODIAN_STATE_FEEDBACK, "bound:" + corePos.asLong(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_custodian_bound",
                        custodianCores.size(), cap));
        return true;
    }

    /**
     * Any locked tier other than 1 gets the celestial message.
     */
    private static boolean gardenTierUnlocked(ServerPlayer owner, int tier) {
        if (PuppetGardening.unlocked(owner, tier)) return true;
        if (tier == 1) {
            gardenRetry(owner, "advanced_locked", "message.martialarts.puppet_garden_advanced_locked", ADVANCED_MASTERY);
        } else {
            gardenRetry(owner, "celestial_locked", "message.martialarts.puppet_garden_celestial_locked", CELESTIAL_MASTERY);
        }
        return false;
    }

    /**
     * Static checks that do not need a puppet instance: whether a block is a valid mining, garden
     * or custodian target.
     */
    public static boolean isMarkedOre(BlockState state) { return tier(state) >= 0; }

    public static boolean isGardenOrderTarget(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(ModBlocks.SPIRITUAL_SOIL.get()) || PuppetGardening.isSupportedCrop(state);
    }

    public static boolean isFormationCustodianTarget(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity;
    }

    /**
     * Builds one bounded queue: an access tunnel when the vein has no walkable
     * approach, followed by the connected blocks of the vein.
     */
    private List<BlockPos> buildMiningPlan(ServerLevel level, BlockPos start, BlockPos workAnchor,
                                           BlockState startState) {
        List<BlockPos> result = new ArrayList<>(MAX_QUEUE);
        Set<BlockPos> included = new HashSet<>();
        if (findWalkableMiningApproach(level, start, workAnchor) == null) {
            appendAccessTunnel(level, blockPosition(), start, workAnchor, result, included);
        }
        appendVein(level, start, workAnchor, startState, result, included);
        return result;
    }

    private static void appendAccessTunnel(ServerLevel level, BlockPos origin, BlockPos start,
                                           BlockPos workAnchor, List<BlockPos> result,
                                           Set<BlockPos> included) {
        // Samples the straight line from origin to start at as many steps as the largest axis
        // difference. Steps 1 to steps-1 leave out both ends. Example: from (0,64,0) to (4,62,0)
        // there are 4 steps, and step 1 (t 0.25) lands at x 1, y floor(63.5) = 63, so (1,63,0) and
        // its head cell (1,64,0) are tried.
        int dx = start.getX() - origin.getX();
        int dy = start.getY() - origin.getY();
        int dz = start.getZ() - origin.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        for (int step = 1; step < steps && result.size() < MAX_QUEUE; step++) {
            double t = step / (double) Math.max(1, steps);
            int x = net.minecraft.util.Mth.floor(net.minecraft.util.Mth.lerp(t, origin.getX(), start.getX()));
            int y = net.minecraft.util.Mth.floor(net.minecraft.util.Mth.lerp(t, origin.getY(), start.getY()));
            int z = net.minecraft.util.Mth.floor(net.minecraft.util.Mth.lerp(t, origin.getZ(), start.getZ()));
            // Each sample adds the foot cell and the cell above it, giving a two-high passage.
            for (int headroom = 0; headroom <= 1 && result.size() < MAX_QUEUE; headroom++) {
                BlockPos pos = new BlockPos(x, y + headroom, z).immutable();
                if (!included.add(pos)) continue;
                if (!level.hasChunkAt(pos) || pos.distSqr(workAnchor) > WORK_ANCHOR_RANGE_SQR) continue;
                BlockState state = level.getBlockState(pos);
                // Cells outside the tag or holding a block entity are left in place rather than
                // ending the tunnel.
                if (!state.is(EXCAVATABLE) || level.getBlockEntity(pos) != null) continue;
                result.add(pos);
            }
        }
    }

    /**
     * Queues an access tunnel in front of an ore target that has no walkable
     * approach; the target stays directly behind the tunnel.
     */
    private boolean prependAccessTunnel(ServerLevel level, BlockPos oreTarget) {
        List<BlockPos> tunnel = new ArrayList<>();
        Set<BlockPos> included = new HashSet<>(miningQueue);
        appendAccessTunnel(level, blockPosition(), oreTarget, miningAnchor, tunnel, included);
        if (tunnel.isEmpty() || !oreTarget.equals(miningQueue.peekFirst())) return false;
        // Re-inserting the ore at the front first means the reversed tunnel pushes below land
        // ahead of it in step order.
        miningQueue.removeFirst();
        miningQueue.addFirst(oreTarget.immutable());
        for (int i = tunnel.size() - 1; i >= 0; i--) {
            while (miningQueue.size() >= MAX_QUEUE) miningQueue.removeLast();
            miningQueue.addFirst(tunnel.get(i));
        }
        return true;
    }

    private static void appendVein(ServerLevel level, BlockPos start, BlockPos workAnchor,
                                   BlockState startState, List<BlockPos> result,
                                   Set<BlockPos> included) {
        // A full list loses its last tunnel cell so at least the clicked ore fits.
        if (result.size() >= MAX_QUEUE) {
            BlockPos removed = result.remove(result.size() - 1);
            included.remove(removed);
        }
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        frontier.add(start.immutable());
        visited.add(start.immutable());
        // Breadth-first search over the six neighbours. Only blocks of the same block as the start
        // are queued and expanded; other blocks are visited but never expanded, which bounds the
        // search to the connected vein within range and loaded chunks.
        while (!frontier.isEmpty() && result.size() < MAX_QUEUE) {
            BlockPos current = frontier.removeFirst();
            if (!level.hasChunkAt(current) || current.distSqr(workAnchor) > WORK_ANCHOR_RANGE_SQR) continue;
            BlockState state = level.getBlockState(current);
            if (!state.is(startState.getBlock())) continue;
            if (included.add(current.immutable())) result.add(current.immutable());
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction).immutable();
                if (visited.add(next) && next.distSqr(workAnchor) <= WORK_ANCHOR_RANGE_SQR
                        && level.hasChunkAt(next)) {
                    frontier.addLast(next);
                }
            }
        }
    }

    /**
     * Tier 0 is always open. Tier 1 needs 25 mastery and realm 1, tier 2 needs 60 mastery and
     * realm 2. The failing check sends the matching warning.
     */
    private static boolean tierUnlocked(ServerPlayer owner, int tier) {
        int mastery = CraftPathData.get(owner).puppetryMastery();
        int realm = MartialData.get(owner).realm;
        if (tier == 1 && (mastery < ADVANCED_MASTERY || realm < 1)) {
            miningRetry(owner, "advanced_locked", "message.martialarts.puppet_advanced_locked", ADVANCED_MASTERY);
            return false;
        }
        if (tier == 2 && (mastery < CELESTIAL_MASTERY || realm < 2)) {
            miningRetry(owner, "celestial_locked", "message.martialarts.puppet_celestial_locked", CELESTIAL_MASTERY);
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for anything outside the three ore tags; isMarkedOre and the order checks treat
     * that as not mineable.
     */
    private static int tier(BlockState state) {
        if (state.is(BASIC_ORES)) return 0;
        if (state.is(ADVANCED_ORES)) return 1;
        if (state.is(CELESTIAL_ORES)) return 2;
        return -1;
    }

    /**
     * Block registry id, compared against miningBlockId so only the ordered ore type counts as
     * selected.
     */
    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level) || ownerId == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || !owner.isAlive() || owner.level() != level) {
            // Without its owner present the puppet is invulnerable and pauses all work.
            setInvulnerable(true);
            combatTarget = null;
            pauseAway(level);
            return;
        }
        setInvulnerable(false);
        if (integrity <= 0.0F) {
            // A collapsed frame stays idle until repaired.
            combatTarget = null;
            getNavigation().stop();
            interruptWork(level);
            return;
        }

        // Combat authority can change every tick. While it denies combat, any held target is
        // dropped.
        boolean mayInitiateCombat = PuppetCombatAuthority.canInitiateCombat(level, owner, this);
        if (!mayInitiateCombat) combatTarget = null;
        // A target is dropped when it dies, changes level or moves beyond 14 blocks (196 squared).
        if (combatTarget != null && (!combatTarget.isAlive()
                || combatTarget.level() != level || distanceToSqr(combatTarget) > 14.0D * 14.0D)) {
            combatTarget = null;
        }
        // New targets are searched for only every tenth tick to limit entity queries.
        if (mayInitiateCombat && tickCount % 10 == 0 && combatTarget == null) combatTarget = findTarget(level, owner);
        if (combatTarget != null) {
            // Each combat tick resets the 100-tick pause, so work resumes five seconds after the
            // last fighting tick.
            combatPauseUntil = level.getGameTime() + COMBAT_RECOVERY_TICKS;
            interruptWork(level);
            tickCombat(level, owner, combatTarget);
            return;
        }
        // Only work modes wait out the pause; follow and guard move again at once.
        if (isWorkMode() && level.getGameTime() < combatPauseUntil) {
            getNavigation().stop();
            return;
        }
        if (MINING.equals(mode)) {
            tickMining(level, owner);
            return;
        }
        if (GARDENING.equals(mode)) {
            tickGardening(level, owner);
            return;
        }
        if (FORMATION_CUSTODIAN.equals(mode)) {
            tickFormationCustodian(level, owner);
            return;
        }
        tickMovement(owner);
    }

    private void pauseAway(ServerLevel level) {
        getNavigation().stop();
        interruptWork(level);
    }

    private void interruptMining(ServerLevel level) {
        miningProgress = 0;
        miningApproachFor = null;
        miningStand = null;
        setMiningVisual(MINING_VISUAL_IDLE, 0);
        clearCrack(level);
    }

    private void interruptWork(ServerLevel level) {
        interruptMining(level);
        gardenTarget = null;
        custodianTarget = null;
    }

    private boolean isWorkMode() {
        return MINING.equals(mode) || GARDENING.equals(mode) || FORMATION_CUSTODIAN.equals(mode);
    }

    @Nullable
    private LivingEntity findTarget(ServerLevel level, ServerPlayer owner) {
        // Search box is 6 blocks wide around a working puppet and 9 otherwise, 4 blocks high in
        // both. The nearest mob passing every filter is chosen.
        AABB area = getBoundingBox().inflate(isWorkMode() ? 6.0D : 9.0D, 4.0D, isWorkMode() ? 6.0D : 9.0D);
        return level.getEntitiesOfClass(LivingEntity.class, area, entity ->
                entity.isAlive() && entity != owner && entity != this
                        && entity instanceof Mob mob
                        && (SpiritBeastEcology.isCombatThreatTo(mob, owner)
                        || SpiritBeastEcology.isCombatThreatTo(mob, this))
                        && (!MartialData.isEvil(owner)
                        || !BanditFaction.isMember(entity))
                        && !OwnedCompanions.allied(this, entity)
                        && Technique.allowedTarget(owner, entity)).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    private void tickCombat(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        // Walks up until within about 2.24 blocks (5 squared). Attacks also need 7 squared range
        // and line of sight.
        if (distanceToSqr(target) > 5.0D) getNavigation().moveTo(target, 1.15D); else getNavigation().stop();
        int mastery = CraftPathData.get(owner).puppetryMastery();
        // Every 25 mastery points shortens the interval by 4 ticks, down to 12. Example: mastery
        // 60 gives 24 - 2×4 = 16 ticks, and mastery 100 would give 8 but is held at 12.
        int attackInterval = Math.max(12, 24 - (mastery / 25) * 4);
        if (tickCount % attackInterval != 0 || distanceToSqr(target) > 7.0D || !hasLineOfSight(target)) return;

        // Mastery adds up to a fifth at 100 points. Example: base damage 5 at mastery 50 deals 5 ×
        // 1.1 = 5.5.
        float damage = (float) (grade().baseDamage() * (1.0D + mastery / 500.0D));
        Player previousCredit = target.getLastHurtByPlayer();
        int previousCreditTime = target.getLastHurtByPlayerMemoryTime();
        // Credits the owner as the last attacking player for 100 ticks. If the hit is refused, the
        // previous credit and its time are restored.
        target.setLastHurtByPlayer(owner, 100);
        if (!target.hurtServer(level, level.damageSources().mobAttack(this), damage)) {
            target.setLastHurtByPlayer(previousCredit, previousCreditTime);
            return;
        }
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.6D,
                target.getZ(), 8, 0.25D, 0.25D, 0.25D, 0.08D);
        level.playSound(null, target.blockPosition(), SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 0.7F, 1.2F);
        // Hit mobs that can attack the puppet and are not allied are made to target it.
        if (target instanceof Mob mob && mob.canAttack(this)
                && !isAlliedTo(mob) && !mob.isAlliedTo(this)) {
            mob.setLastHurtByMob(this);
            mob.setTarget(this);
        }
        if (owner.distanceToSqr(this) <= 64.0D * 64.0D && (++practiceAttacks % 4 == 0)) {
            CraftPathData.get(owner).recordPuppetryPractice(level.getGameTime(), 1);
        }
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Companions of the same owner count as allies before the default rules.
        if (OwnedCompanions.allied(this, other)) return true;
        return super.considersEntityAsAlly(other);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Damage caused directly or indirectly by an allied companion is ignored.
        if (isFriendlyDamageSource(attacker) || isFriendlyDamageSource(direct)) return false;

        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        // With the owner offline, dead or in another level, the puppet takes no damage, in line
        // with the invulnerability set in tick.
        if (owner == null || !owner.isAlive() || owner.level() != level) return false;
        setInvulnerable(false);
        // Incoming damage is rescaled against the grade's effective health before the normal
        // health pipeline. Only accepted hits start the repair lock.
        boolean accepted = super.hurtServer(level, source,
                BeastThreatBalance.scaleIncomingDamage(source, amount, effectiveMaxHealth()));
        if (accepted) lastFrameDamageAt = level.getGameTime();
        return accepted;
    }

    private boolean isFriendlyDamageSource(@Nullable Entity source) {
        return source != null && ownerId != null
                && OwnedCompanions.allied(this, source);
    }

    private void tickMovement(ServerPlayer owner) {
        if (FOLLOW.equals(mode)) {
            double distance = distanceToSqr(owner);
            // Beyond 24 blocks it teleports beside the owner, beyond about 3.16 blocks (10
            // squared) it walks, and closer it stops.
            if (distance > 24.0D * 24.0D) recallBeside(owner);
            else if (distance > 10.0D) getNavigation().moveTo(owner, 1.05D);
            else getNavigation().stop();
        } else if (GUARD.equals(mode)) {
            // Guard mode walks to the anchor's centre once the block distance squared exceeds 2.
            if (blockPosition().distSqr(anchor) > 2.0D) getNavigation().moveTo(anchor.getX() + 0.5D, anchor.getY(), anchor.getZ() + 0.5D, 1.0D);
            else getNavigation().stop();
        }
    }

    private void tickGardening(ServerLevel level, ServerPlayer owner) {
        // The order is dropped if the matrix is gone, for example after a reload without it.
        if (!gardenMatrixInstalled) {
            clearGardenOrder();
            mode = FOLLOW;
            return;
        }
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING).booleanValue()) {
            pauseGarden(owner, "message.martialarts.puppet_mob_griefing_off");
            return;
        }
        if (gardenCooldown > 0) {
            gardenCooldown--;
            return;
        }
        if (gardenTarget == null) {
            // Inspecting one cell uses the server-wide inspection budget; without it this tick
            // does nothing.
            if (!PuppetWorkBudget.claimInspection(level.getServer())) return;
            int radius = PuppetGardening.radius(grade());
            BlockPos candidate = PuppetGardening.cropPosition(gardenAnchor, radius, gardenCursor++);
            // floorMod wraps the cursor back into the square. Reaching 0 marks a full pass, which
            // is when a missing seed is reported.
            gardenCursor = Math.floorMod(gardenCursor, PuppetGardening.cellCount(radius));
            if (!level.hasChunkAt(candidate)) return;

            BlockState state = level.getBlockState(candidate);
            // Mature crops count only if their tier is unlocked. Plantable cells need air above
            // spiritual soil and a seed of the ordered kind in cargo.
            boolean mature = PuppetGardening.isMature(state)
                    && PuppetGardening.unlocked(owner, PuppetGardening.tier(state));
            Item selected = PuppetGardening.seedFromId(gardenSeedId);
            if (gardenCursor == 0 && selected != null && !contains(cargo, selected)) {
                gardenRetry(owner, "seed_required:" + gardenSeedId, "message.martialarts.puppet_garden_seed_required");
            }
            boolean plantable = state.isAir() && selected != null && contains(cargo, selected)
                    && level.getBlockState(candidate.below()).is(ModBlocks.SPIRITUAL_SOIL.get());
            if (!mature && !plantable) return;
            gardenTarget = candidate.immutable();
        }

        BlockPos target = gardenTarget;
        if (!level.hasChunkAt(target)) {
            pauseGarden(owner, "message.martialarts.puppet_chunk_unloaded");
            return;
        }
        // The owner must be within 48 blocks of the target, or the garden pauses with a single
        // notice.
        if (owner.distanceToSqr(Vec3.atCenterOf(target)) > WORK_ANCHOR_RANGE_SQR) {
            pauseGarden(owner, "message.martialarts.puppet_owner_too_far");
            return;
        }
        int radius = PuppetGardening.radius(grade());
        // Targets outside the current square, or not one block above the anchor, are dropped. The
        // radius follows the grade, and targets can come from a save.
        if (Math.abs(target.getX() - gardenAnchor.getX()) > radius
                || Math.abs(target.getZ() - gardenAnchor.getZ()) > radius
                || target.getY() != gardenAnchor.getY() + 1) {
            gardenTarget = null;
            return;
        }
        if (miningCharges <= 0) {
            pauseGarden(owner, "message.martialarts.puppet_charge_required");
            return;
        }
        // Works from within 3.4 blocks; farther away it walks to the nearest standable neighbour.
        if (distanceToSqr(Vec3.atCenterOf(target)) > 3.4D * 3.4D) {
            BlockPos approach = approachPosition(level, target);
            // With no standable neighbour the cell is dropped for 20 ticks and the owner is
            // warned.
            if (approach == null) {
                gardenTarget = null;
                gardenCooldown = 20;
                gardenRetry(owner, "target_blocked", "message.martialarts.puppet_target_blocked");
                return;
            }
            getNavigation().moveTo(approach.getX() + 0.5D, approach.getY(), approach.getZ() + 0.5D, 1.0D);
            return;
        }

        getNavigation().stop();
        BlockState state = level.getBlockState(target);
        boolean success;
        if (PuppetGardening.isMature(state)) success = harvestAndReplant(level, owner, target, state);
        else if (state.isAir()) success = plantSelectedCrop(level, owner, target);
        else {
            gardenTarget = null;
            return;
        }
        if (!success) return;

        // Charge, practice, cooldown and wear are applied only after a successful harvest or
        // planting. Practice is recorded every fourth action.
        miningCharges--;
        gardenPracticeActions++;
        if (gardenPracticeActions % 4 == 0) {
            CraftPathData.get(owner).recordPuppetryPractice(level.getGameTime(), 1);
        }
        gardenTarget = null;
        gardenCooldown = PuppetGardening.actionInterval(owner);
        pauseNoticeSent = false;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX() + 0.5D,
                target.getY() + 0.35D, target.getZ() + 0.5D, 5, 0.22D, 0.12D, 0.22D, 0.02D);
        reduceIntegrity(level, owner, GARDEN_INTEGRITY_COST);
    }

    private boolean harvestAndReplant(ServerLevel level, ServerPlayer owner, BlockPos target,
                                      BlockState original) {
        // Tier is checked again at harvest time because mastery or realm can change while the
        // puppet walks.
        int cropTier = PuppetGardening.tier(original);
        if (!gardenTierUnlocked(owner, cropTier)) {
            gardenTarget = null;
            gardenCooldown = 20;
            return false;
        }
        if (!(original.getBlock() instanceof SpiritCropBlock crop)) {
            gardenTarget = null;
            return false;
        }
        Item seed = PuppetGardening.seedFor(original);
        if (seed == null) {
            gardenTarget = null;
            return false;
        }

        List<ItemStack> drops = new ArrayList<>();
        // Drops are computed with no tool before anything changes, so cargo space can be checked
        // first.
        for (ItemStack drop : Block.getDrops(original, level, target, null, this, ItemStack.EMPTY)) {
            if (!drop.isEmpty()) drops.add(drop.copy());
        }
        NonNullList<ItemStack> simulated = copyCargo();
        // The replant seed is taken from the drops first and from cargo only if the crop dropped
        // none.
        if (!reserveOne(drops, seed) && !takeOne(simulated, seed)) {
            pauseGarden(owner, "message.martialarts.puppet_garden_seed_required");
            gardenCooldown = 20;
            return false;
        }
        // Every remaining drop must fit the simulated cargo, otherwise the garden pauses before
        // the world is touched.
        for (ItemStack drop : drops) {
            if (!insert(simulated, drop.copy()).isEmpty()) {
                pauseGarden(owner, "message.martialarts.puppet_cargo_full");
                gardenCooldown = 20;
                return false;
            }
        }
        if (!PuppetWorkBudget.claimMutation(level.getServer())) return false;

        BlockState replanted = crop.getStateForAge(0);
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, target);
        // The break is posted as the owner so protection handlers can deny it.
        BreakBlockEvent event = CommonHooks.fireBlockBreak(level, owner.gameMode(), owner, target, original);
        if (event.isCanceled()) {
            gardenRetry(owner, "break_denied", "message.martialarts.puppet_break_denied");
            gardenTarget = null;
            gardenCooldown = 20;
            return false;
        }
        // The block is re-read because a break handler may have changed it; it must still be the
        // same mature crop.
        BlockState afterBreakEvent = level.getBlockState(target);
        if (!afterBreakEvent.is(original.getBlock())
                || !PuppetGardening.isMature(afterBreakEvent)) {
            gardenTarget = null;
            return false;
        }
        if (!level.setBlock(target, replanted, 3)) return false;
        // The replant is posted as the owner's placement. If denied, the snapshot is restored, and
        // if that fails the original state is set again. The message then depends on whether
        // either restore worked.
        if (EventHooks.onBlockPlace(owner, snapshot, Direction.UP)) {
            if (!snapshot.restore() && !level.setBlock(target, original, 3)) {
                gardenRetry(owner, "restore_failed", "message.martialarts.puppet_garden_retry_later");
            } else {
                gardenRetry(owner, "place_denied", "message.martialarts.puppet_plant_denied");
            }
            gardenTarget = null;
            gardenCooldown = 20;
            return false;
        }

        // Cargo is updated only now, so any refusal above leaves the drops and the seed untouched.
        cargo = simulated;
        level.playSound(null, target, SoundEvents.GRASS_BREAK, SoundSource.BLOCKS,
                0.65F, 1.15F);
        return true;
    }

    private boolean plantSelectedCrop(ServerLevel level, ServerPlayer owner, BlockPos target) {
        Item seed = PuppetGardening.seedFromId(gardenSeedId);
        SpiritCropBlock crop = seed == null ? null : PuppetGardening.cropForSeed(seed);
        if (crop == null) {
            gardenTarget = null;
            return false;
        }
        int cropTier = PuppetGardening.tier(crop.defaultBlockState());
        if (!gardenTierUnlocked(owner, cropTier)) {
            gardenTarget = null;
            gardenCooldown = 20;
            return false;
        }
        // Planting needs air, spiritual soil below and a raw brightness of at least 8.
        if (!level.getBlockState(target).isAir()
                || !level.getBlockState(target.below()).is(ModBlocks.SPIRITUAL_SOIL.get())
                || level.getRawBrightness(target, 0) < 8) {
            gardenTarget = null;
            return false;
        }
        BlockState planted = crop.getStateForAge(0);
        if (!planted.canSurvive(level, target)) {
            gardenTarget = null;
            return false;
        }
        NonNullList<ItemStack> simulated = copyCargo();
        if (!takeOne(simulated, seed)) {
            pauseGarden(owner, "message.martialarts.puppet_garden_seed_required");
            gardenCooldown = 20;
            return false;
        }
        if (!PuppetWorkBudget.claimMutation(level.getServer())) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, target);
        if (!level.setBlock(target, planted, 3)) return false;
        if (EventHooks.onBlockPlace(owner, snapshot, Direction.UP)) {
            // If the snapshot cannot be restored, its recorded state is written back directly.
            if (!snapshot.restore()) level.setBlock(target, snapshot.getState(), 3);
            gardenRetry(owner, "place_denied", "message.martialarts.puppet_plant_denied");
            gardenTarget = null;
            gardenCooldown = 20;
            return false;
        }
        cargo = simulated;
        level.playSound(null, target, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS,
                0.65F, 1.1F);
        return true;
    }

    private void tickFormationCustodian(ServerLevel level, ServerPlayer owner) {
        // With no matrix or no cores the order ends and the puppet follows.
        if (!formationCustodianMatrixInstalled || custodianCores.isEmpty()) {
            clearCustodianOrder();
            mode = FOLLOW;
            return;
        }
        int bindingCap = PuppetFormationCustodian.bindingCap(owner);
        while (custodianCores.size() > bindingCap) custodianCores.remove(custodianCores.size() - 1);
        if (custodianCooldown > 0) {
            custodianCooldown--;
            return;
        }
        if (custodianTarget == null) {
            if (!PuppetWorkBudget.claimInspection(level.getServer())) return;
            if (custodianCores.isEmpty()) return;
            // floorMod keeps the cursor in range after removals. Each inspection checks one core
            // and moves the cursor on, so cores are visited in turn.
            custodianCursor = Math.floorMod(custodianCursor, custodianCores.size());
            BlockPos candidate = custodianCores.get(custodianCursor++);
            if (!level.hasChunkAt(candidate)) return;
            // Cores that are gone are unbound and the rotation restarts. A core whose owner
            // changed is unbound with a warning.
            if (!(level.getBlockEntity(candidate) instanceof CultivationArrayBlockEntity core)) {
                custodianCores.remove(candidate);
                custodianCursor = 0;
                return;
            }
            if (!core.isOwner(owner)) {
                custodianCores.remove(candidate);
                custodianCursor = 0;
                custodianRetry(owner, "ownership_changed",
                        "message.martialarts.puppet_custodian_ownership_changed");
                return;
            }
            if (!core.isFormed() || !core.acceptsConsumableFuel()) return;
            // Cores still holding REFUEL_BELOW_TICKS or more fuel are skipped until they run
            // lower.
            if (core.fuelTicks() >= PuppetFormationCustodian.REFUEL_BELOW_TICKS) return;
            custodianTarget = candidate.immutable();
        }

        BlockPos target = custodianTarget;
        if (!level.hasChunkAt(target)) {
            pauseCustodian(owner, "message.martialarts.puppet_chunk_unloaded");
            return;
        }
        // A core outside the anchor's range is unbound rather than paused.
        if (target.distSqr(custodianAnchor) > WORK_ANCHOR_RANGE_SQR) {
            custodianCores.remove(target);
            custodianTarget = null;
            return;
        }
        if (owner.distanceToSqr(Vec3.atCenterOf(target)) > WORK_ANCHOR_RANGE_SQR) {
            pauseCustodian(owner, "message.martialarts.puppet_owner_too_far");
            return;
        }
        if (miningCharges <= 0) {
            pauseCustodian(owner, "message.martialarts.puppet_charge_required");
            return;
        }
        if (distanceToSqr(Vec3.atCenterOf(target)) > 3.4D * 3.4D) {
            BlockPos approach = approachPosition(level, target);
            if (approach == null) {
                custodianTarget = null;
                custodianCooldown = 20;
                custodianRetry(owner, "target_blocked", "message.martialarts.puppet_target_blocked");
                return;
            }
            getNavigation().moveTo(approach.getX() + 0.5D, approach.getY(), approach.getZ() + 0.5D, 1.0D);
            return;
        }

        getNavigation().stop();
        // Ownership, formation and fuel level are checked again on arrival, since they can change
        // during the walk.
        if (!(level.getBlockEntity(target) instanceof CultivationArrayBlockEntity core)
                || !core.isOwner(owner)) {
            custodianCores.remove(target);
            custodianTarget = null;
            return;
        }
        if (!core.isFormed() || !core.acceptsConsumableFuel()) {
            custodianTarget = null;
            custodianCooldown = 20;
            return;
        }
        if (core.fuelTicks() >= PuppetFormationCustodian.REFUEL_BELOW_TICKS) {
            custodianTarget = null;
            custodianCooldown = 20;
            return;
        }
        // chooseFuel picks a cargo slot and value based on the core's remaining fuel. Without one,
        // the puppet pauses and retries after 20 ticks.
        var fuelChoice = PuppetFormationCustodian.chooseFuel(cargo, core.fuelTicks());
        if (!fuelChoice.present()) {
            pauseCustodian(owner, "message.martialarts.puppet_custodian_fuel_required");
            custodianCooldown = 20;
            return;
        }
        if (!PuppetWorkBudget.claimMutation(level.getServer())) return;
        if (!core.addFuel(fuelChoice.value())) {
            custodianTarget = null;
            custodianCooldown = 20;
            return;
        }
        // One item of the chosen slot is used only after addFuel accepts it.
        cargo.get(fuelChoice.slot()).shrink(1);
        miningCharges--;
        custodianPracticeTransfers++;
        // Unlike mining and gardening, each refuel records practice, not every fourth one.
        CraftPathData.get(owner).recordPuppetryPractice(level.getGameTime(), 1);
        custodianTarget = null;
        custodianCooldown = 20;
        pauseNoticeSent = false;
        level.sendParticles(ParticleTypes.ENCHANT, target.getX() + 0.5D, target.getY() + 0.7D,
                target.getZ() + 0.5D, 10, 0.25D, 0.35D, 0.25D, 0.04D);
        level.playSound(null, target, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.7F, 1.2F);
        PlayerFeedback.status(owner, CUSTODIAN_STATE_FEEDBACK,
                "fueled:" + target.asLong() + ":" + core.fuelTicks(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_custodian_fueled",
                        core.fuelTicks() / 20));
        reduceIntegrity(level, owner, CUSTODIAN_INTEGRITY_COST);
    }

    private void tickMining(ServerLevel level, ServerPlayer owner) {
        // An empty queue switches to searching the search chunk for more of the ordered ore.
        BlockPos target = miningQueue.peekFirst();
        if (target == null) {
            tickMiningSearch(level, owner);
            return;
        }
        // Pauses keep the head target for a later retry, while skipTarget discards it. Checks that
        // can clear on their own, such as game rule, loaded chunk, owner distance or charges,
        // pause.
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING).booleanValue()) {
            pause(owner, "message.martialarts.puppet_mob_griefing_off");
            interruptMining(level);
            return;
        }
        if (!level.hasChunkAt(target)) {
            pause(owner, "message.martialarts.puppet_chunk_unloaded");
            interruptMining(level);
            return;
        }
        if (target.distSqr(miningAnchor) > WORK_ANCHOR_RANGE_SQR) {
            skipTarget(level, owner, "message.martialarts.puppet_anchor_too_far");
            return;
        }
        if (owner.distanceToSqr(Vec3.atCenterOf(target)) > WORK_ANCHOR_RANGE_SQR) {
            pause(owner, "message.martialarts.puppet_owner_too_far");
            interruptMining(level);
            return;
        }
        if (miningCharges <= 0) {
            pause(owner, "message.martialarts.puppet_charge_required");
            interruptMining(level);
            return;
        }

        // Reaching here means work can go on, so the next pause sends a fresh notice.
        pauseNoticeSent = false;
        BlockState state = level.getBlockState(target);
        int oreTier = tier(state);
        // Ore counts only if it is the exact ordered block. Tunnel material is any excavatable
        // block without a block entity.
        boolean selectedOre = oreTier >= 0 && blockId(state).equals(miningBlockId);
        boolean tunnelMaterial = state.is(EXCAVATABLE) && level.getBlockEntity(target) == null;
        if (!selectedOre && !tunnelMaterial) {
            // The block is neither the ordered ore nor tunnel material: skip it silently.
            skipTarget(level, owner, null);
            return;
        }
        // If the owner's tier access has dropped since the order, that ore is skipped with a
        // notice.
        if (selectedOre && !tierUnlockedSilently(owner, oreTier)) {
            skipTarget(level, owner, "message.martialarts.puppet_tier_changed");
            return;
        }
        // While not at a stand cell, progress and the crack reset, so breaking always starts from
        // zero at the stand.
        if (!isAtMiningStand(level, target, miningAnchor)) {
            miningProgress = 0;
            setMiningVisual(MINING_VISUAL_SEEKING, 0);
            clearCrack(level);
            getLookControl().setLookAt(Vec3.atCenterOf(target));
            // Repaths only when the target changed, no stand is cached, navigation is finished, or
            // on every twentieth tick.
            boolean needsPath = !target.equals(miningApproachFor) || miningStand == null
                    || getNavigation().isDone() || tickCount % 20 == 0;
            if (!needsPath) return;
            MiningApproach approach = findWalkableMiningApproach(level, target, miningAnchor);
            if (approach == null) {
                // Only ordered ore gets a new access tunnel; an unreachable tunnel cell is
                // skipped.
                if (selectedOre && prependAccessTunnel(level, target)) {
                    setMiningVisual(MINING_VISUAL_SEEKING, 0);
                    return;
                }
                skipTarget(level, owner, "message.martialarts.puppet_target_blocked");
                return;
            }
            miningApproachFor = target.immutable();
            miningStand = approach.stand();
            // A null path means the stand is already within reach, so there is nothing to walk.
            if (approach.path() != null) getNavigation().moveTo(approach.path(), 1.0D);
            return;
        }
        miningApproachFor = null;
        miningStand = null;
        getNavigation().stop();
        getLookControl().setLookAt(Vec3.atCenterOf(target));

        ItemStack tool = getMainHandItem();
        // A missing pickaxe pauses the order rather than skipping the block.
        if (tool.isEmpty() || !tool.is(ItemTags.PICKAXES)) {
            pause(owner, "message.martialarts.puppet_pickaxe_required");
            return;
        }
        if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) {
            skipTarget(level, owner, "message.martialarts.puppet_tool_too_weak");
            return;
        }
        // Break time comes from breakTicks, and the crack stage scales progress into 0 to 9.
        // Example: 65 break ticks at progress 33 gives 330 / 65 = stage 5.
        int breakTicks = breakTicks(CraftPathData.get(owner).puppetryMastery());
        ++miningProgress;
        int crackStage = Mth.clamp(miningProgress * 10 / breakTicks, 0, 9);
        setMiningVisual(MINING_VISUAL_BREAKING, crackStage);
        // Swings on the first tick and every ten ticks after while breaking.
        if (miningProgress == 1 || miningProgress % 10 == 1) swing(InteractionHand.MAIN_HAND);
        crackedBlock = target;
        level.destroyBlockProgress(getId(), target, crackStage);
        if (miningProgress < breakTicks) return;

        // Progress resets before attemptBreak, so if the break is refused the block is worked
        // again from zero.
        miningProgress = 0;
        setMiningVisual(MINING_VISUAL_SEARCHING, 0);
        clearCrack(level);
        attemptBreak(level, owner, target, state, tool);
    }

    /**
     * Once the queue is empty, scans the search chunk for more of the ordered
     * ore and queues it; the order finishes when the scan completes.
     */
    private void tickMiningSearch(ServerLevel level, ServerPlayer owner) {
        getNavigation().stop();
        miningApproachFor = null;
        miningStand = null;
        clearCrack(level);
        miningProgress = 0;
        // An order without a saved ore id has nothing to search for and ends.
        if (miningBlockId.isBlank()) {
            finishMining(owner);
            return;
        }
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING).booleanValue()) {
            pause(owner, "message.martialarts.puppet_mob_griefing_off");
            return;
        }
        if (miningCharges <= 0) {
            pause(owner, "message.martialarts.puppet_charge_required");
            return;
        }
        ItemStack tool = getMainHandItem();
        if (tool.isEmpty() || !tool.is(ItemTags.PICKAXES)) {
            pause(owner, "message.martialarts.puppet_pickaxe_required");
            return;
        }
        setMiningVisual(MINING_VISUAL_SEARCHING, 0);
        int scanStart = miningScanCursor;
        // Scans the search chunk from the saved cursor for blocks that pass automaticOreCandidate,
        // using the mining anchor's height, the anchor and the 48-block range. The returned cursor
        // is stored so the next tick continues where this one stopped.
        PuppetMiningPlanner.ScanResult scan = PuppetMiningPlanner.scanLoadedChunk(
                level, new ChunkPos(miningSearchChunkX, miningSearchChunkZ), miningScanCursor, 256,
                miningAnchor.getY(), miningAnchor, WORK_ANCHOR_RANGE_SQR,
                (pos, candidateState) -> automaticOreCandidate(level, owner, tool, pos, candidateState));
        if (!scan.chunkLoaded()) {
            pause(owner, "message.martialarts.puppet_chunk_unloaded");
            return;
        }
        miningScanCursor = scan.nextCursor();
        BlockPos found = scan.target();
        if (found != null) {
            // When a find cannot be pursued because the owner is too far or cargo is full, the
            // cursor is rewound so the same block is found again after the pause.
            if (owner.distanceToSqr(Vec3.atCenterOf(found)) > WORK_ANCHOR_RANGE_SQR) {
                miningScanCursor = scanStart;
                pause(owner, "message.martialarts.puppet_owner_too_far");
                return;
            }
            BlockState state = level.getBlockState(found);
            List<ItemStack> drops = Block.getDrops(state, level, found, null, this, tool);
            if (!canFitAll(drops)) {
                miningScanCursor = scanStart;
                pause(owner, "message.martialarts.puppet_cargo_full");
                return;
            }
            // A found block gets a full plan, with a tunnel if needed and its connected vein,
            // appended to the empty queue.
            List<BlockPos> plan = buildMiningPlan(level, found, miningAnchor, state);
            if (!plan.isEmpty()) {
                miningQueue.addAll(plan);
                pauseNoticeSent = false;
                setMiningVisual(MINING_VISUAL_SEEKING, 0);
                return;
            }
        }
        // With nothing usable found, the order only finishes once the scan reports the chunk
        // complete; otherwise the next tick continues.
        if (scan.complete()) finishMining(owner);
    }

    /**
     * Used by the chunk scan. Accepts only the ordered ore, at an unlocked tier, without a block
     * entity, and breakable for drops with the current tool.
     */
    private boolean automaticOreCandidate(ServerLevel level, ServerPlayer owner, ItemStack tool,
                                          BlockPos pos, BlockState state) {
        int oreTier = tier(state);
        return oreTier >= 0
                && blockId(state).equals(miningBlockId)
                && tierUnlockedSilently(owner, oreTier)
                && level.getBlockEntity(pos) == null
                && (!state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state));
    }

    /**
     * Same gates as tierUnlocked without any messages, for per-tick and per-block checks.
     */
    private static boolean tierUnlockedSilently(ServerPlayer owner, int tier) {
        int mastery = CraftPathData.get(owner).puppetryMastery();
        int realm = MartialData.get(owner).realm;
        return tier == 0 || (tier == 1 && mastery >= ADVANCED_MASTERY && realm >= 1)
                || (tier == 2 && mastery >= CELESTIAL_MASTERY && realm >= 2);
    }

    /**
     * Mastery, clamped to 0..100, removes 0.3 ticks per point from 80, leaving 50 to 80 ticks.
     * Example: mastery 0 gives 80, 50 gives 65, and 100 gives 50.
     */
    private static int breakTicks(int mastery) {
        return Mth.clamp(80 - Math.round(Mth.clamp(mastery, 0, 100) * 0.30F), 50, 80);
    }

    /** Stand cell beside a mining target, and the path to it when the puppet is not already there. */
    private record MiningApproach(BlockPos stand, @Nullable Path path) {}

    /**
     * Tries the four horizontal neighbours at one block below, level with and above the target,
     * twelve cells in all. A safe cell within 1.5 blocks returns at once with no path. Otherwise
     * the path with the fewest nodes wins, and equal counts go to the nearer cell.
     */
    private MiningApproach findWalkableMiningApproach(ServerLevel level, BlockPos target, BlockPos workAnchor) {
        MiningApproach best = null;
        int bestNodes = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int yOffset = -1; yOffset <= 1; yOffset++) {
                BlockPos candidate = target.relative(direction).offset(0, yOffset, 0).immutable();
                if (!safeMiningStand(level, candidate, workAnchor)) continue;
                double distance = distanceToSqr(Vec3.atBottomCenterOf(candidate));
                if (distance <= 1.5D * 1.5D) return new MiningApproach(candidate, null);
                // The path is rejected unless every node stays loaded, in range and clear of
                // dangerous node types.
                Path path = getNavigation().createPath(candidate, 0);
                if (!safeLoadedPath(level, path, workAnchor)) continue;
                int nodes = path.getNodeCount();
                if (nodes < bestNodes || (nodes == bestNodes && distance < bestDistance)) {
                    bestNodes = nodes;
                    bestDistance = distance;
                    best = new MiningApproach(candidate, path);
                }
            }
        }
        return best;
    }

    /**
     * Same twelve cells and reach as findWalkableMiningApproach, without pathing, so tickMining
     * can check cheaply whether breaking may start.
     */
    private boolean isAtMiningStand(ServerLevel level, BlockPos target, BlockPos workAnchor) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int yOffset = -1; yOffset <= 1; yOffset++) {
                BlockPos candidate = target.relative(direction).offset(0, yOffset, 0);
                if (safeMiningStand(level, candidate, workAnchor)
                        && distanceToSqr(Vec3.atBottomCenterOf(candidate)) <= 1.5D * 1.5D) return true;
            }
        }
        return false;
    }

    /**
     * A stand needs empty collision and no fluid at feet and head, and a sturdy top face below.
     * All three cells must be loaded, and the stand must be within anchor range.
     */
    private static boolean safeMiningStand(ServerLevel level, BlockPos candidate, BlockPos workAnchor) {
        if (candidate.distSqr(workAnchor) > WORK_ANCHOR_RANGE_SQR || !level.hasChunkAt(candidate)) return false;
        BlockPos head = candidate.above();
        BlockPos support = candidate.below();
        if (!level.hasChunkAt(head) || !level.hasChunkAt(support)) return false;
        BlockState feetState = level.getBlockState(candidate);
        BlockState headState = level.getBlockState(head);
        return feetState.getCollisionShape(level, candidate).isEmpty()
                && headState.getCollisionShape(level, head).isEmpty()
                && feetState.getFluidState().isEmpty()
                && headState.getFluidState().isEmpty()
                && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP);
    }

    /**
     * Null, unreachable or empty paths fail, as does any path with a node that is unloaded, out of
     * range or of a dangerous type.
     */
    private static boolean safeLoadedPath(ServerLevel level, @Nullable Path path, BlockPos workAnchor) {
        if (path == null || !path.canReach() || path.getNodeCount() <= 0) return false;
        for (int i = 0; i < path.getNodeCount(); i++) {
            BlockPos pos = path.getNodePos(i);
            if (!level.hasChunkAt(pos) || pos.distSqr(workAnchor) > WORK_ANCHOR_RANGE_SQR
                    || dangerousPathType(path.getNode(i).type)) return false;
        }
        return true;
    }

    /**
     * Unknown node types count as dangerous, along with blocked, fenced, fluid, fire, damaging,
     * breach and rail types.
     */
    private static boolean dangerousPathType(@Nullable PathType type) {
        return type == null || type == PathType.BLOCKED || type == PathType.FENCE
                || type == PathType.LAVA || type == PathType.WATER
                || type == PathType.WATER_BORDER || type == PathType.POWDER_SNOW
                || type == PathType.FIRE || type == PathType.FIRE_IN_NEIGHBOR
                || type == PathType.DAMAGING || type == PathType.DAMAGING_IN_NEIGHBOR
                || type == PathType.DAMAGE_CAUTIOUS || type == PathType.BREACH
                || type == PathType.UNPASSABLE_RAIL
                || type == PathType.BIG_MOBS_CLOSE_TO_DANGER;
    }

    /**
     * Garden and custodian helper. It checks all six neighbours, including above and below, needs
     * non-full feet and head cells over a full support block, and returns the nearest by squared
     * distance or null.
     */
    @Nullable private BlockPos approachPosition(ServerLevel level, BlockPos target) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            BlockPos candidate = target.relative(direction);
            if (!level.hasChunkAt(candidate) || level.getBlockState(candidate).isCollisionShapeFullBlock(level, candidate)) continue;
            BlockPos head = candidate.above();
            if (!level.hasChunkAt(head) || level.getBlockState(head).isCollisionShapeFullBlock(level, head)) continue;
            BlockPos support = candidate.below();
            if (!level.hasChunkAt(support) || !level.getBlockState(support).isCollisionShapeFullBlock(level, support)) continue;
            double distance = distanceToSqr(Vec3.atBottomCenterOf(candidate));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate.immutable();
            }
        }
        return best;
    }

    private void attemptBreak(ServerLevel level, ServerPlayer owner, BlockPos target, BlockState state, ItemStack tool) {
        // A block entity that appeared since planning makes the target be skipped, since it is not
        // broken here.
        if (level.getBlockEntity(target) != null) {
            skipTarget(level, owner, "message.martialarts.puppet_target_blocked");
            return;
        }
        // Drops are computed with the tool before breaking, and must fit the cargo. Otherwise the
        // order pauses and keeps the target.
        List<ItemStack> drops = Block.getDrops(state, level, target, null, this, tool);
        if (!canFitAll(drops)) {
            pause(owner, "message.martialarts.puppet_cargo_full");
            return;
        }
        // Without the server's mutation budget this tick makes no change, and the target stays at
        // the queue head.
        if (!PuppetWorkBudget.claimMutation(level.getServer())) return;
        BreakBlockEvent event = CommonHooks.fireBlockBreak(level, owner.gameMode(), owner, target, state);
        if (event.isCanceled()) {
            skipTarget(level, owner, "message.martialarts.puppet_break_denied");
            return;
        }
        // destroyBlock is told not to drop items, because the precomputed drops go straight into
        // cargo.
        if (!level.destroyBlock(target, false, this)) {
            // The block could not be destroyed: drop it from the queue.
            skipTarget(level, owner, null);
            return;
        }
        // canFitAll already proved these fit, so the remainder of insert is not checked here.
        for (ItemStack drop : drops) insert(cargo, drop.copy());
        miningQueue.removeFirst();
        miningCharges--;
        tool.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        miningPracticeBlocks++;
        if ((miningPracticeBlocks % 4) == 0) {
            CraftPathData.get(owner).recordPuppetryPractice(level.getGameTime(), 1);
        }
        pauseNoticeSent = false;
        level.sendParticles(ParticleTypes.ENCHANT, target.getX() + 0.5D, target.getY() + 0.5D,
                target.getZ() + 0.5D, 8, 0.25D, 0.25D, 0.25D, 0.03D);
        // Each block costs 0.25 integrity. Example: 30 integrity lasts 120 blocks if no other wear
        // or repair occurs.
        reduceIntegrity(level, owner, 0.25F);
        if (!isRemoved() && miningQueue.isEmpty()) setMiningVisual(MINING_VISUAL_SEARCHING, 0);
    }

    /**
     * Insertion is tried on a copy, so the real cargo is never partly filled.
     */
    private boolean canFitAll(List<ItemStack> drops) {
        NonNullList<ItemStack> simulated = copyCargo();
        for (ItemStack drop : drops) if (!insert(simulated, drop.copy()).isEmpty()) return false;
        return true;
    }

    /**
     * Each stack is copied so simulations never change live cargo stacks.
     */
    private NonNullList<ItemStack> copyCargo() {
        NonNullList<ItemStack> simulated = NonNullList.withSize(cargo.size(), ItemStack.EMPTY);
        for (int i = 0; i < cargo.size(); i++) simulated.set(i, cargo.get(i).copy());
        return simulated;
    }

    /**
     * Takes one matching item from the drop list and removes the entry if that empties it. It
     * changes the caller's list.
     */
    private static boolean reserveOne(List<ItemStack> drops, Item item) {
        for (int i = 0; i < drops.size(); i++) {
            ItemStack stack = drops.get(i);
            if (!stack.is(item)) continue;
            stack.shrink(1);
            if (stack.isEmpty()) drops.remove(i);
            return true;
        }
        return false;
    }

    /**
     * Takes one from the first matching slot. Emptied stacks stay in their slot.
     */
    private static boolean takeOne(NonNullList<ItemStack> inventory, Item item) {
        for (ItemStack stack : inventory) {
            if (!stack.is(item)) continue;
            stack.shrink(1);
            return true;
        }
        return false;
    }

    private static boolean contains(NonNullList<ItemStack> inventory, Item item) {
        for (ItemStack stack : inventory) {
            if (stack.is(item)) return true;
        }
        return false;
    }

    /**
     * First tops up matching partial stacks, then fills empty slots, and returns the unplaced
     * remainder (the changed incoming stack). Example: 70 items with a 60-stack of 64 present: 4
     * top it up, 64 fill one empty slot, and the last 2 fill another.
     */
    private static ItemStack insert(NonNullList<ItemStack> inventory, ItemStack incoming) {
        if (incoming.isEmpty()) return ItemStack.EMPTY;
        for (ItemStack existing : inventory) {
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, incoming)) continue;
            int moved = Math.min(incoming.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (moved <= 0) continue;
            existing.grow(moved);
            incoming.shrink(moved);
            if (incoming.isEmpty()) return ItemStack.EMPTY;
        }
        for (int i = 0; i < inventory.size(); i++) {
            if (!inventory.get(i).isEmpty()) continue;
            int moved = Math.min(incoming.getCount(), incoming.getMaxStackSize());
            inventory.set(i, incoming.copyWithCount(moved));
            incoming.shrink(moved);
            if (incoming.isEmpty()) return ItemStack.EMPTY;
        }
        return incoming;
    }

    /**
     * Collapse effects run only on the step from above zero to zero, so further wear on an empty
     * frame repeats nothing.
     */
    private void reduceIntegrity(ServerLevel level, ServerPlayer owner, float amount) {
        float before = integrity;
        integrity = Math.max(0.0F, integrity - amount);
        if (integrity > 0.0F || before <= 0.0F) {
            return;
        }
        clearCrack(level);
        combatTarget = null;
        mode = FOLLOW;
        getNavigation().stop();
        interruptWork(level);
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8D, getZ(), 20, 0.4D, 0.6D, 0.4D, 0.08D);
        level.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        // The owner's tick count in the token makes each collapse a separate transition.
        PlayerFeedback.transition(owner, COLLAPSED_FEEDBACK,
                getUUID() + ":" + owner.tickCount, PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.puppet_collapsed"));
    }

    /**
     * Clears the same fields as clearMiningOrder except the crack, returns to follow, and reports
     * remaining charges and used cargo slots.
     */
    private void finishMining(ServerPlayer owner) {
        miningQueue.clear();
        miningBlockId = "";
        miningProgress = 0;
        miningSearchChunkX = 0;
        miningSearchChunkZ = 0;
        miningScanCursor = 0;
        miningApproachFor = null;
        miningStand = null;
        pauseNoticeSent = false;
        mode = FOLLOW;
        setMiningVisual(MINING_VISUAL_IDLE, 0);
        int occupied = occupiedCargoSlots();
        PlayerFeedback.status(owner, MINING_STATE_FEEDBACK,
                "complete:" + getUUID() + ":" + miningCharges + ":" + occupied,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_mining_complete",
                        miningCharges, occupied, cargo.size()));
    }

    /**
     * Drops the head target and resets breaking. A null key skips silently, and an empty queue
     * switches the visual to searching.
     */
    private void skipTarget(ServerLevel level, ServerPlayer owner, @Nullable String messageKey) {
        clearCrack(level);
        miningProgress = 0;
        miningApproachFor = null;
        miningStand = null;
        if (!miningQueue.isEmpty()) miningQueue.removeFirst();
        if (messageKey != null) miningRetry(owner, messageKey, messageKey);
        if (miningQueue.isEmpty()) setMiningVisual(MINING_VISUAL_SEARCHING, 0);
    }

    /**
     * Keeps the current target. The warning is sent once until pauseNoticeSent is cleared.
     */
    private void pause(ServerPlayer owner, String messageKey) {
        getNavigation().stop();
        setMiningVisual(MINING_VISUAL_IDLE, 0);
        if (!pauseNoticeSent) {
            miningRetry(owner, messageKey, messageKey);
            pauseNoticeSent = true;
        }
    }

    private void pauseGarden(ServerPlayer owner, String messageKey) {
        getNavigation().stop();
        if (!pauseNoticeSent) {
            gardenRetry(owner, messageKey, messageKey);
            pauseNoticeSent = true;
        }
    }

    private void pauseCustodian(ServerPlayer owner, String messageKey) {
        getNavigation().stop();
        if (!pauseNoticeSent) {
            custodianRetry(owner, messageKey, messageKey);
            pauseNoticeSent = true;
        }
    }

    private void clearMiningOrder() {
        if (level() instanceof ServerLevel level) clearCrack(level);
        miningQueue.clear();
        miningBlockId = "";
        miningProgress = 0;
        miningSearchChunkX = 0;
        miningSearchChunkZ = 0;
        miningScanCursor = 0;
        miningApproachFor = null;
        miningStand = null;
        setMiningVisual(MINING_VISUAL_IDLE, 0);
        pauseNoticeSent = false;
    }

    /**
     * The garden anchor moves to the puppet's block, so an unrelated stale anchor is never reused.
     */
    private void clearGardenOrder() {
        gardenAnchor = blockPosition();
        gardenSeedId = "";
        gardenCursor = 0;
        gardenCooldown = 0;
        gardenTarget = null;
        pauseNoticeSent = false;
    }

    /**
     * Also unbinds every core; orders that clear all jobs drop custodian bindings too.
     */
    private void clearCustodianOrder() {
        custodianAnchor = blockPosition();
        custodianCores.clear();
        custodianCursor = 0;
        custodianCooldown = 0;
        custodianTarget = null;
        pauseNoticeSent = false;
    }

    /**
     * Called before any new order so state from one profession cannot leak into another.
     */
    private void clearAllJobs() {
        clearMiningOrder();
        clearGardenOrder();
        clearCustodianOrder();
    }

    private void clearCrack(ServerLevel level) {
        // Progress -1 removes the crack overlay sent under this entity's id.
        if (crackedBlock != null) level.destroyBlockProgress(getId(), crackedBlock, -1);
        crackedBlock = null;
    }

    /**
     * Values are clamped to the visual range, and synched data is written only when a value
     * changes.
     */
    private void setMiningVisual(int activity, int progress) {
        int boundedActivity = Mth.clamp(activity, MINING_VISUAL_IDLE, MINING_VISUAL_BREAKING);
        int boundedProgress = Mth.clamp(progress, 0, 9);
        if (entityData.get(DATA_MINING_ACTIVITY) != boundedActivity) {
            entityData.set(DATA_MINING_ACTIVITY, boundedActivity);
        }
        if (entityData.get(DATA_MINING_PROGRESS) != boundedProgress) {
            entityData.set(DATA_MINING_PROGRESS, boundedProgress);
        }
    }

    /**
     * Returns every item taken out of cargo, including items dropped at the owner because the
     * inventory was full.
     */
    public int retrieveCargo(ServerPlayer owner) {
        if (!isOwnedBy(owner)) return 0;
        int moved = 0;
        for (int i = 0; i < cargo.size(); i++) {
            ItemStack stack = cargo.get(i);
            if (stack.isEmpty()) continue;
            moved += stack.getCount();
            ItemStack transfer = stack.copy();
            cargo.set(i, ItemStack.EMPTY);
            owner.getInventory().add(transfer);
            if (!transfer.isEmpty()) owner.drop(transfer, false);
        }
        if (moved > 0) pauseNoticeSent = false;
        return moved;
    }

    public boolean reclaim(ServerPlayer owner) {
        if (!isOwnedBy(owner) || isRemoved() || contentsReleased) return false;
        return releaseAndRemove(owner);
    }

    /**
     * dropCargoAndMatrices sets contentsReleased first, so the removal that follows discard does
     * not drop the contents again.
     */
    private boolean releaseAndRemove(ServerPlayer owner) {
        if (!isOwnedBy(owner) || isRemoved() || contentsReleased) return false;
        dropCargoAndMatrices();
        discard();
        CraftPathData.get(owner).unregisterPuppet(getUUID());
        return true;
    }

    public void sendStatus(ServerPlayer owner) {
        double body = BodyHealthService.sensedCurrent(this);
        double maxBody = BodyHealthService.sensedMaximum(this);
        owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_status",
                Component.translatable(grade().translationKey()),
                Component.translatable("puppet_mode.martialarts." + mode),
                Math.round(body), Math.round(maxBody),
                Math.max(0, Math.round(integrity * 4.0F) / 4.0F), grade().maxIntegrity(),
                miningCharges, queuedBlocks(), occupiedCargoSlots(), cargo.size()));
        // Reports whether combat may start right now, using the same check as tick.
        boolean combatActive = level() instanceof ServerLevel level
                && PuppetCombatAuthority.canInitiateCombat(level, owner, this);
        owner.sendSystemMessage(Component.translatable(combatActive
                        ? "message.martialarts.puppet_combat_active"
                        : "message.martialarts.puppet_combat_waiting",
                grade().combatWeight(), 8));
    }

    /**
     * Send warnings under the matching retry channel. The state token lets repeated warnings share
     * an identity; callers often pass the message key itself as the token.
     */
    private static void miningRetry(ServerPlayer owner, Object stateToken, String messageKey,
                                    Object... args) {
        PlayerFeedback.status(owner, MINING_RETRY_FEEDBACK, stateToken,
                PlayerFeedback.Priority.WARNING, Component.translatable(messageKey, args));
    }

    private static void gardenRetry(ServerPlayer owner, Object stateToken, String messageKey,
                                    Object... args) {
        PlayerFeedback.status(owner, GARDEN_RETRY_FEEDBACK, stateToken,
                PlayerFeedback.Priority.WARNING, Component.translatable(messageKey, args));
    }

    private static void custodianRetry(ServerPlayer owner, Object stateToken, String messageKey,
                                       Object... args) {
        PlayerFeedback.status(owner, CUSTODIAN_RETRY_FEEDBACK, stateToken,
                PlayerFeedback.Priority.WARNING, Component.translatable(messageKey, args));
    }

    /**
     * Returns true for any frame material, even when the action is refused, so mobInteract stops
     * routing. Sneaking repairs; otherwise the material must belong to the next grade.
     */
    private boolean handleFrameMaterial(ServerPlayer owner, ItemStack held) {
        PuppetGrade materialGrade = PuppetGrade.forMaterial(held);
        if (materialGrade == null) return false;

        if (owner.isShiftKeyDown()) {
            repairFrame(owner, held, materialGrade);
            return true;
        }

        PuppetGrade current = grade();
        PuppetGrade next = current.next();
        if (next == null) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "grade_max:" + getUUID(),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.puppet_grade_max"));
            return true;
        }
        if (materialGrade != next) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "grade_sequence:" + next.id(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_grade_sequence",
                            Component.translatable(next.translationKey()),
                            8,
                            new ItemStack(next.material()).getHoverName()));
            return true;
        }

        MartialData martial = MartialData.get(owner);
        int mastery = CraftPathData.get(owner).puppetryMastery();
        // Upgrading needs both the next grade's realm and its puppetry mastery.
        if (martial.realm < next.requiredRealm() || mastery < next.requiredMastery()) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "grade_gate:" + next.id(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_grade_gate",
                            Component.translatable(next.translationKey()),
                            Component.translatable("realm.martialarts." + next.requiredRealm()),
                            next.requiredMastery()));
            return true;
        }
        // Instabuild players skip the material cost and the heartwood core; others need
        // REFORGE_COST items in hand and the next grade's heartwood core in the off hand.
        if (!owner.getAbilities().instabuild && held.getCount() < PuppetGrade.REFORGE_COST) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "grade_cost:" + next.id(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_grade_cost",
                            PuppetGrade.REFORGE_COST,
                            new ItemStack(next.material()).getHoverName(), held.getCount()));
            return true;
        }

        ItemStack heartwood = owner.getOffhandItem();
        if (!owner.getAbilities().instabuild
                && (next.heartwoodCore() == null || !heartwood.is(next.heartwoodCore()))) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "grade_heartwood:" + next.id(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_grade_heartwood",
                            new ItemStack(next.heartwoodCore()).getHoverName()));
            return true;
        }
        // Items are consumed only after every check has passed.
        if (!owner.getAbilities().instabuild) {
            held.shrink(PuppetGrade.REFORGE_COST);
            heartwood.shrink(1);
        }
        // Health keeps its fraction across the upgrade, and integrity is capped to the new grade.
        applyGrade(next, true);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, getX(), getY() + getBbHeight() * 0.55D,
                    getZ(), 36, 0.45D, 0.75D, 0.45D, 0.08D);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_USE,
                    SoundSource.PLAYERS, 0.9F, 1.15F);
        }
        PlayerFeedback.transition(owner, ACCESS_FEEDBACK, "grade:" + next.id(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_grade_upgraded",
                        Component.translatable(next.translationKey()),
                        Math.round(next.effectiveHealth()), Math.round(next.baseDamage())));
        sendStatus(owner);
        return true;
    }

    private void repairFrame(ServerPlayer owner, ItemStack held, PuppetGrade materialGrade) {
        PuppetGrade current = grade();
        // Repairs use the material of the current grade, not the next one.
        if (materialGrade != current) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "repair_material:" + current.id(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_repair_material",
                            Component.translatable(current.translationKey()),
                            new ItemStack(current.material()).getHoverName()));
            return;
        }

        // The 0.001 margins stop float rounding from counting a full frame as damaged.
        boolean bodyDamaged = getHealth() + 0.001F < getMaxHealth();
        boolean integrityDamaged = integrity + 0.001F < current.maxIntegrity();
        if (!bodyDamaged && !integrityDamaged) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "repair_full:" + getUUID(),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.puppet_repair_full"));
            return;
        }

        long now = level() instanceof ServerLevel level ? level.getGameTime() : 0L;
        // Repairs wait while a target is held or until 200 ticks after the last accepted damage.
        // Example: hit at tick 1000, tried at 1050, ready at 1200, so ceil(150 / 20) gives 8
        // seconds.
        long combatReadyAt = lastFrameDamageAt + REPAIR_COMBAT_LOCK_TICKS;
        if (combatTarget != null || now < combatReadyAt) {
            int seconds = Math.max(1, (int) Math.ceil((combatReadyAt - now) / 20.0D));
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "repair_combat:" + getUUID(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_repair_combat", seconds));
            return;
        }
        if (now < nextRepairAt) {
            int seconds = Math.max(1, (int) Math.ceil((nextRepairAt - now) / 20.0D));
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "repair_cooldown:" + getUUID(),
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.puppet_repair_cooldown", seconds));
            return;
        }

        // One item heals REPAIR_BODY_FRACTION of max health if damaged and adds REPAIR_INTEGRITY
        // up to the grade cap. It then starts the 40-tick cooldown.
        if (!owner.getAbilities().instabuild) held.shrink(1);
        nextRepairAt = now + REPAIR_COOLDOWN_TICKS;
        if (bodyDamaged) heal(getMaxHealth() * PuppetGrade.REPAIR_BODY_FRACTION);
        integrity = Math.min(current.maxIntegrity(), integrity + PuppetGrade.REPAIR_INTEGRITY);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + getBbHeight() * 0.55D,
                    getZ(), 16, 0.35D, 0.55D, 0.35D, 0.04D);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, 0.55F, 1.35F);
        }
        PlayerFeedback.status(owner, ACCESS_FEEDBACK, "repaired:" + getUUID() + ":" + Math.round(integrity),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.puppet_repaired",
                        Math.round(BodyHealthService.sensedCurrent(this)),
                        Math.round(effectiveMaxHealth()),
                        Math.round(integrity * 4.0F) / 4.0F, current.maxIntegrity()));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand interactions pass, so each click is handled once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Clients return success without acting; the server does all the work.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer owner)) return InteractionResult.PASS;
        // Non-owners get a warning and the interaction is consumed, so it does not pass to other
        // handlers.
        if (!isOwnedBy(owner)) {
            PlayerFeedback.status(owner, ACCESS_FEEDBACK,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.puppet_not_owner"));
            return InteractionResult.SUCCESS_SERVER;
        }

        ItemStack held = owner.getItemInHand(hand);
        // The order of checks is the item priority: frame material, puppet core, matrices,
        // pickaxe, storage upgrade, sneaking fuel deposit, spirit stone, supplies, then empty-hand
        // actions.
        if (handleFrameMaterial(owner, held)) return InteractionResult.SUCCESS_SERVER;
        if (held.is(ModItems.TRAINING_PUPPET_CORE.get())) {
            CraftPathData.get(owner).bindPuppet(getUUID());
            PlayerFeedback.status(owner, ACCESS_FEEDBACK, "selected:" + getUUID(),
                    PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.puppet_selected", getUUID().toString().substring(0, 8)));
            sendStatus(owner);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (held.is(ModItems.EARTHPULSE_MINING_MATRIX.get())) {
            installMiningMatrix(owner, held);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (held.getItem() instanceof PuppetProfessionMatrixItem matrix) {
            installProfessionMatrix(owner, held, matrix.profession());
            return InteractionResult.SUCCESS_SERVER;
        }
        if (held.is(ItemTags.PICKAXES)) {
            equipMiningPickaxe(owner, held);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (storageCapacity(held.getItem()) > 0) {
            installStorageUpgrade(owner, held);
            return InteractionResult.SUCCESS_SERVER;
        }
        // Sneaking with formation fuel deposits it before the spirit stone check. An item that is
        // both fuel and a spirit stone is stored when sneaking and used for charges otherwise.
        if (owner.isShiftKeyDown() && formationCustodianMatrixInstalled
                && CultivationArrayBlockEntity.fuelValue(held.getItem()) > 0) {
            depositProfessionSupply(owner, held);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (held.is(ModItems.SPIRIT_STONE_LOW.get())) {
            addMiningCharges(owner, held);
            return InteractionResult.SUCCESS_SERVER;
        }
        if ((gardenMatrixInstalled && PuppetGardening.isSupportedSeed(held.getItem()))
                || (formationCustodianMatrixInstalled
                && CultivationArrayBlockEntity.fuelValue(held.getItem()) > 0)) {
            depositProfessionSupply(owner, held);
            return InteractionResult.SUCCESS_SERVER;
        }
        // With an empty hand, sneaking reclaims the puppet and a plain click empties the cargo
        // into the owner's inventory.
        if (held.isEmpty()) {
            if (owner.isShiftKeyDown()) {
                if (reclaim(owner)) {
                    PlayerFeedback.status(owner, ACCESS_FEEDBACK, "reclaimed:" + getUUID(),
                            PlayerFeedback.Priority.CONFIRMATION,
                            Component.translatable("message.martialarts.puppet_reclaimed"));
                }
                return InteractionResult.SUCCESS_SERVER;
            }
            int count = retrieveCargo(owner);
            if (count > 0) owner.sendSystemMessage(Component.translatable("message.martialarts.puppet_cargo_retrieved", count));
            else {
                PlayerFeedback.status(owner, CARGO_FEEDBACK,
                        PlayerFeedback.Priority.PROGRESS,
                        Component.translatable("message.martialarts.puppet_cargo_empty"));
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    private void dropCargoAndMatrices() {
        // The flag is set before anything spawns, so a second call from reclaim and removal does
        // nothing.
        if (contentsReleased || !(level() instanceof ServerLevel level)) return;
        contentsReleased = true;
        for (int i = 0; i < cargo.size(); i++) {
            ItemStack stack = cargo.get(i);
            if (!stack.isEmpty()) spawnAtLocation(level, stack.copy());
            cargo.set(i, ItemStack.EMPTY);
        }
        // Installed matrices come back as fresh items and their flags clear.
        if (miningMatrixInstalled) {
            spawnAtLocation(level, new ItemStack(ModItems.EARTHPULSE_MINING_MATRIX.get()));
            miningMatrixInstalled = false;
        }
        if (gardenMatrixInstalled) {
            dropProfessionMatrix(level, PuppetProfessionMatrixItem.Profession.FIVE_GRAIN_STEWARD);
            gardenMatrixInstalled = false;
        }
        if (formationCustodianMatrixInstalled) {
            dropProfessionMatrix(level, PuppetProfessionMatrixItem.Profession.FORMATION_CUSTODIAN);
            formationCustodianMatrixInstalled = false;
        }
        ItemStack pickaxe = getMainHandItem().copy();
        if (!pickaxe.isEmpty()) spawnAtLocation(level, pickaxe);
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        if (!storageUpgrade.isEmpty()) spawnAtLocation(level, storageUpgrade.copy());
        storageUpgrade = ItemStack.EMPTY;
    }

    /**
     * The registry lookup uses the profession's path, and an item is spawned only if it really is
     * that profession's matrix.
     */
    private void dropProfessionMatrix(ServerLevel level,
                                      PuppetProfessionMatrixItem.Profession profession) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
                "martialarts", profession.itemPath()));
        if (item instanceof PuppetProfessionMatrixItem matrix
                && matrix.profession() == profession) {
            spawnAtLocation(level, new ItemStack(item));
        }
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        super.onRemoval(reason);
        // Only destroying removals on the server release contents. If the owner is offline, the
        // unregistration is queued in PuppetRemovalData for later.
        if (level().isClientSide() || !reason.shouldDestroy()
                || ownerId == null || !(level() instanceof ServerLevel level)) return;
        dropCargoAndMatrices();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) CraftPathData.get(owner).unregisterPuppet(getUUID());
        else PuppetRemovalData.get(level.getServer()).queue(ownerId, getUUID());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("PuppetOwner", ownerId == null ? "" : ownerId.toString());
        output.putString("PuppetGrade", grade().id());
        output.putString("PuppetMode", mode);
        output.putLong("PuppetAnchor", anchor.asLong());
        output.putLong("PuppetMiningAnchor", miningAnchor.asLong());
        output.putFloat("PuppetIntegrity", integrity);
        output.putInt("PuppetPracticeAttacks", practiceAttacks);
        output.putBoolean("PuppetMiningMatrix", miningMatrixInstalled);
        // Charges are written under both the shared and the older mining key, so either reader
        // finds them.
        output.putInt("PuppetWorkCharges", miningCharges);
        output.putInt("PuppetMiningCharges", miningCharges);
        output.putInt("PuppetMiningPracticeBlocks", miningPracticeBlocks);
        output.putString("PuppetMiningBlock", miningBlockId);
        String storageId = storageUpgrade.isEmpty()
                ? "" : BuiltInRegistries.ITEM.getKey(storageUpgrade.getItem()).toString();
        output.putString("PuppetStorageUpgrade", storageId);
        // The full upgrade stack is stored, along with its id for loaders that only know the id.
        if (!storageUpgrade.isEmpty()) output.store("PuppetStorageStack", ItemStack.CODEC, storageUpgrade);
        output.putInt("PuppetMiningProgress", miningProgress);
        output.putInt("PuppetMiningSearchChunkX", miningSearchChunkX);
        output.putInt("PuppetMiningSearchChunkZ", miningSearchChunkZ);
        output.putInt("PuppetMiningScanCursor", miningScanCursor);
        output.putLong("PuppetCombatPause", combatPauseUntil);
        output.putLong("PuppetLastFrameDamage", lastFrameDamageAt);
        output.putLong("PuppetNextRepair", nextRepairAt);
        // At most MAX_QUEUE positions are written, numbered from 0, with the count saved first.
        output.putInt("PuppetMiningQueueSize", Math.min(MAX_QUEUE, miningQueue.size()));
        int index = 0;
        for (BlockPos pos : miningQueue) {
            if (index >= MAX_QUEUE) break;
            output.putLong("PuppetMiningQueue" + index++, pos.asLong());
        }
        output.putBoolean("PuppetGardenMatrix", gardenMatrixInstalled);
        output.putLong("PuppetGardenAnchor", gardenAnchor.asLong());
        output.putString("PuppetGardenSeed", gardenSeedId);
        output.putInt("PuppetGardenCursor", gardenCursor);
        output.putInt("PuppetGardenCooldown", gardenCooldown);
        output.putInt("PuppetGardenPractice", gardenPracticeActions);
        output.putBoolean("PuppetGardenTargetPresent", gardenTarget != null);
        if (gardenTarget != null) output.putLong("PuppetGardenTarget", gardenTarget.asLong());
        output.putBoolean("PuppetCustodianMatrix", formationCustodianMatrixInstalled);
        output.putLong("PuppetCustodianAnchor", custodianAnchor.asLong());
        output.putInt("PuppetCustodianCursor", custodianCursor);
        output.putInt("PuppetCustodianCooldown", custodianCooldown);
        output.putInt("PuppetCustodianPractice", custodianPracticeTransfers);
        output.putBoolean("PuppetCustodianTargetPresent", custodianTarget != null);
        if (custodianTarget != null) output.putLong("PuppetCustodianTarget", custodianTarget.asLong());
        // At most four cores are written, the same limit the reader enforces.
        output.putInt("PuppetCustodianCoreCount", Math.min(4,
                custodianCores.size()));
        for (int i = 0; i < Math.min(4, custodianCores.size()); i++) {
            output.putLong("PuppetCustodianCore" + i, custodianCores.get(i).asLong());
        }
        ContainerHelper.saveAllItems(output, cargo);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A blank or malformed owner UUID leaves ownerId null, so the puppet does nothing until
        // reassigned.
        String owner = input.getStringOr("PuppetOwner", "");
        try { ownerId = owner.isBlank() ? null : UUID.fromString(owner); } catch (IllegalArgumentException ignored) { ownerId = null; }
        boolean hasSavedGrade = input.getString("PuppetGrade").isPresent();
        PuppetGrade savedGrade = PuppetGrade.byId(input.getStringOr("PuppetGrade", PuppetGrade.TRAINING.id()));
        // Health is read before applyGrade changes the maximum, so saves without a grade can
        // rescale it.
        float healthBeforeGradeMigration = getHealth();
        setInvulnerable(false);
        applyGrade(savedGrade, true);
        if (!hasSavedGrade) {
            // Saves without a grade keep their health fraction of the former 40-point body.
            float legacyFraction = Mth.clamp(healthBeforeGradeMigration / 40.0F, 0.0F, 1.0F);
            setHealth(getMaxHealth() * legacyFraction);
        }
        String savedMode = input.getStringOr("PuppetMode", FOLLOW);
        // Unknown mode strings fall back to follow.
        mode = GUARD.equals(savedMode) || MINING.equals(savedMode)
                || GARDENING.equals(savedMode) || FORMATION_CUSTODIAN.equals(savedMode)
                ? savedMode : FOLLOW;
        anchor = BlockPos.of(input.getLongOr("PuppetAnchor", BlockPos.ZERO.asLong()));
        miningAnchor = BlockPos.of(input.getLongOr("PuppetMiningAnchor", anchor.asLong()));
        // Integrity is clamped to the saved grade's limit, with 30 when absent.
        integrity = Mth.clamp(input.getFloatOr("PuppetIntegrity", 30.0F), 0.0F, savedGrade.maxIntegrity());
        practiceAttacks = Math.max(0, input.getIntOr("PuppetPracticeAttacks", 0));
        miningMatrixInstalled = input.getBooleanOr("PuppetMiningMatrix", false);
        // The shared charge key wins; the older key is the fallback, and the result is clamped to
        // 0..64.
        miningCharges = Mth.clamp(input.getIntOr("PuppetWorkCharges",
                input.getIntOr("PuppetMiningCharges", 0)), 0, MAX_CHARGES);
        miningPracticeBlocks = Math.max(0, input.getIntOr("PuppetMiningPracticeBlocks", 0));
        miningBlockId = input.getStringOr("PuppetMiningBlock", "");
        miningProgress = Math.max(0, input.getIntOr("PuppetMiningProgress", 0));
        // Without saved search coordinates the anchor's chunk is used; shifting right by 4 divides
        // block coordinates by 16.
        miningSearchChunkX = input.getIntOr("PuppetMiningSearchChunkX", miningAnchor.getX() >> 4);
        miningSearchChunkZ = input.getIntOr("PuppetMiningSearchChunkZ", miningAnchor.getZ() >> 4);
        miningScanCursor = Math.max(0, input.getIntOr("PuppetMiningScanCursor", 0));
        // Path caches are runtime only and the visual restarts idle.
        miningApproachFor = null;
        miningStand = null;
        setMiningVisual(MINING_VISUAL_IDLE, 0);
        combatPauseUntil = Math.max(0L, input.getLongOr("PuppetCombatPause", 0L));
        miningQueue.clear();
        // A count outside 0..MAX_QUEUE is clamped before reading entries.
        int size = Mth.clamp(input.getIntOr("PuppetMiningQueueSize", 0), 0, MAX_QUEUE);
        for (int i = 0; i < size; i++) {
            miningQueue.add(BlockPos.of(input.getLongOr("PuppetMiningQueue" + i, BlockPos.ZERO.asLong())));
        }

        gardenMatrixInstalled = input.getBooleanOr("PuppetGardenMatrix", false);
        gardenAnchor = BlockPos.of(input.getLongOr("PuppetGardenAnchor", anchor.asLong()));
        gardenSeedId = input.getStringOr("PuppetGardenSeed", "");
        // Seed ids that no longer resolve are cleared, so gardening runs without planting.
        if (PuppetGardening.seedFromId(gardenSeedId) == null) gardenSeedId = "";
        gardenCursor = Math.max(0, input.getIntOr("PuppetGardenCursor", 0));
        gardenCooldown = Mth.clamp(input.getIntOr("PuppetGardenCooldown", 0), 0, 1_200);
        gardenPracticeActions = Math.max(0, input.getIntOr("PuppetGardenPractice", 0));
        gardenTarget = input.getBooleanOr("PuppetGardenTargetPresent", false)
                ? BlockPos.of(input.getLongOr("PuppetGardenTarget", BlockPos.ZERO.asLong())) : null;

        formationCustodianMatrixInstalled = input.getBooleanOr("PuppetCustodianMatrix", false);
        custodianAnchor = BlockPos.of(input.getLongOr("PuppetCustodianAnchor", anchor.asLong()));
        custodianCursor = Math.max(0, input.getIntOr("PuppetCustodianCursor", 0));
        custodianCooldown = Mth.clamp(input.getIntOr("PuppetCustodianCooldown", 0), 0, 1_200);
        custodianPracticeTransfers = Math.max(0, input.getIntOr("PuppetCustodianPractice", 0));
        custodianTarget = input.getBooleanOr("PuppetCustodianTargetPresent", false)
                ? BlockPos.of(input.getLongOr("PuppetCustodianTarget", BlockPos.ZERO.asLong())) : null;
        custodianCores.clear();
        int custodianSize = Mth.clamp(input.getIntOr("PuppetCustodianCoreCount", 0),
                0, 4);
        for (int i = 0; i < custodianSize; i++) {
            BlockPos pos = BlockPos.of(input.getLongOr("PuppetCustodianCore" + i, BlockPos.ZERO.asLong()));
            // Duplicate saved cores are collapsed into one binding.
            if (!custodianCores.contains(pos)) custodianCores.add(pos);
        }

        // A saved work mode whose matrix or cores are missing loads as follow.
        if (GARDENING.equals(mode) && !gardenMatrixInstalled) mode = FOLLOW;
        if (FORMATION_CUSTODIAN.equals(mode) && (!formationCustodianMatrixInstalled
                || custodianCores.isEmpty())) mode = FOLLOW;

        // The stored stack is preferred and trimmed to one item; the older id-only value is the
        // fallback.
        storageUpgrade = input.read("PuppetStorageStack", ItemStack.CODEC)
                .map(stack -> stack.copyWithCount(1)).orElse(ItemStack.EMPTY);
        if (storageUpgrade.isEmpty()) {
            Item legacyStorage = itemFromId(input.getStringOr("PuppetStorageUpgrade", ""));
            if (legacyStorage != null) storageUpgrade = new ItemStack(legacyStorage);
        }
        // The cargo capacity comes from the upgrade. An unknown, oversized or non-empty upgrade is
        // dropped from state and the default 9 slots are used.
        int savedCapacity = storageUpgrade.isEmpty() ? CARGO_SIZE : storageCapacity(storageUpgrade.getItem());
        if (savedCapacity <= 0 || savedCapacity > MAX_CARGO_SIZE || !containerIsEmpty(storageUpgrade)) {
            storageUpgrade = ItemStack.EMPTY;
            savedCapacity = CARGO_SIZE;
        }
        lastFrameDamageAt = input.getLongOr("PuppetLastFrameDamage", -1_000_000L);
        nextRepairAt = Math.max(0L, input.getLongOr("PuppetNextRepair", 0L));
        // The cargo list is rebuilt at the checked capacity before the saved items are read into
        // it.
        cargo = NonNullList.withSize(savedCapacity, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, cargo);
        // A loaded puppet can release its contents again.
        contentsReleased = false;
    }
}
