/*
 * A player-owned child mob that either keeps a 32-block home area or follows its owner. It grows
 * through four size stages with age, takes gear from its owner, and gains health and damage from
 * taught techniques. On the server, aiStep ages it, re-derives the stage and calls
 * refreshAttributes, which readAdditionalSaveData and teachTechnique also call. refreshAttributes
 * turns stage and technique count into max health, attack damage and scale. Gender, follow mode
 * and stage travel to clients as synched entity data. Owner, style, technique count and age are
 * plain fields that are saved but not synched.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.network.Payloads;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ChildEntity — a player's child NPC. It either holds a home position or
 * follows its owner, grows through stages over time ({@link #DATA_STAGE},
 * advanced in {@code aiStep} every {@value #TICKS_PER_STAGE} ticks), can be
 * handed equipment, and can be taught a fighting style and techniques that
 * raise its health and damage.
 */
public class ChildEntity extends PathfinderMob {

    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.defineId(ChildEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FOLLOWING =
            SynchedEntityData.defineId(ChildEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stage runs from 0 to STAGE_GROWN and selects both the scale entry and the stat bonus in
     * refreshAttributes.
     */
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(ChildEntity.class, EntityDataSerializers.INT);

    /**
     * Stage is clamped to this value with Math.min, so any age past 72000 ticks stays at stage 3.
     */
    public static final int STAGE_GROWN = 3;
    private static final int TICKS_PER_STAGE = 24000; // one Minecraft day
    /**
     * Indexed by stage, one entry per stage 0..3; for example, stage 1 renders at 0.6.
     */
    private static final float[] STAGE_SCALE = { 0.45f, 0.6f, 0.8f, 1.0f };

    /** The player who owns this child; only they may equip or open its dialogue. */
    private UUID owner;
    /**
     * NONE means no style has been taught yet, which is the only state in which teachStyle accepts
     * a new one.
     */
    private FightingStyle style = FightingStyle.NONE;
    private int techniquesTaught = 0;
    /**
     * Passed into MobTechniques.tick each server tick while techniques are known; the returned
     * value replaces it.
     */
    private int techniqueCooldown = 60;
    /** Server ticks this child has lived; drives its growth stage. */
    private long ageTicks = 0;

    public ChildEntity(EntityType<? extends ChildEntity> type, Level level) {
        super(type, level);
        // Keeps the child from despawning like an ordinary mob.
        this.setPersistenceRequired();
    }

    /**
     * These starting values apply until refreshAttributes first runs; after that it overwrites
     * health, damage and scale.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.SCALE, (double) STAGE_SCALE[0]);
    }

    /**
     * Lower numbers take precedence: following the owner (2) outranks melee (3) and strolling (6).
     * HurtByTargetGoal supplies the target that MeleeAttackGoal chases.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new FollowParentPlayerGoal());
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FEMALE, false);
        builder.define(DATA_FOLLOWING, false);
        builder.define(DATA_STAGE, 0);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Aging, homing and techniques run only on the server; clients just read the synched data.
        if (level().isClientSide()) {
            return;
        }
        // A child without a home that isn't following gets a home where it stands.
        if (getHomeRadius() == -1 && !isFollowing()) {
            // A home radius of -1 means no home is set.
            setHomeTo(blockPosition(), 32);
        }
        ageTicks++;
        // Only re-check the growth stage every 200 ticks.
        if (ageTicks % 200 == 0) {
            // For example, 50000 / 24000 = 2 gives stage 2, and 100000 / 24000 = 4 is clamped to
            // 3.
            int expectedStage = (int) Math.min(STAGE_GROWN, ageTicks / TICKS_PER_STAGE);
            if (expectedStage != getStage()) {
                entityData.set(DATA_STAGE, expectedStage);
                refreshAttributes();
                // The growth message is sent only if the owner is found through this level's
                // getPlayerByUUID.
                if (owner != null && level().getPlayerByUUID(owner) instanceof Player parent) {
                    parent.sendSystemMessage(Component.translatable(
                            "message.martialarts.child_grew",
                            getName(),
                            Component.translatable("dialog.martialarts.child_stage_" + expectedStage)));
                }
            }
        }
        // Technique use is capped at 3 here, but every taught technique still counts toward health
        // and damage in refreshAttributes.
        int techniques = Math.min(3, techniquesTaught);
        if (techniques > 0) {
            techniqueCooldown = MobTechniques.tick(this, style, techniques, techniqueCooldown);
        }
    }

    public int getStage() {
        return entityData.get(DATA_STAGE);
    }

    public boolean isBaby() {
        return getStage() < STAGE_GROWN;
    }

    /**
     * Returning 1 leaves size to the SCALE attribute alone, so the stage scale is not applied a
     * second time.
     */
    @Override
    public float getAgeScale() {
        // Size comes only from the SCALE attribute set per stage.
        return 1.0f;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click cannot act twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // A child with no owner accepts interaction from any player.
        if (owner != null && !owner.equals(player.getUUID())) {
            serverPlayer.sendSystemMessage(Component.translatable("dialog.martialarts.child_not_yours"));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Holding an item: equip one of it on the child and give back whatever
        // was in that slot before.
        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty()) {
            EquipmentSlot slot = getEquipmentSlotForItem(held);
            // Only one item is taken from the held stack.
            ItemStack toGive = held.copyWithCount(1);
            ItemStack old = getItemBySlot(slot);
            setItemSlot(slot, toGive);
            setDropChance(slot, 1f); // given gear always drops on death
            // With infinite materials the held stack is not shrunk, and the replaced item is not
            // handed back.
            if (!player.hasInfiniteMaterials()) {
                held.shrink(1);
                // The previous gear goes to the player's inventory, or is dropped at the player if
                // the inventory is full.
                if (!old.isEmpty() && !player.getInventory().add(old)) {
                    player.drop(old, false);
                }
            }
            serverPlayer.sendSystemMessage(Component.translatable(
                    "message.martialarts.child_equipped", toGive.getHoverName()));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Empty hand → the training/status dialogue.
        PacketDistributor.sendToPlayer(serverPlayer, new Payloads.OpenChildPayload(
                getId(), isFollowing(), style.id(), techniquesTaught,
                isFemaleChild(), getStage()));
        return InteractionResult.SUCCESS_SERVER;
    }

    // --- Ownership & gender ---

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwner() {
        return owner;
    }

    public boolean isFemaleChild() {
        return entityData.get(DATA_FEMALE);
    }

    public void setFemaleChild(boolean female) {
        entityData.set(DATA_FEMALE, female);
    }

    // --- Following ---

    public boolean isFollowing() {
        return entityData.get(DATA_FOLLOWING);
    }

    /**
     * Home and follow mode are exclusive. Following clears the home so the child can roam with the
     * owner; stopping pins a 32-block home at the current block.
     */
    public void setFollowing(boolean following) {
        entityData.set(DATA_FOLLOWING, following);
        // Following drops the home; stopping sets a new home where the child stands.
        if (following) {
            clearHome();
        } else {
            setHomeTo(blockPosition(), 32);
        }
    }

    // --- Style & techniques ---

    public FightingStyle getStyle() {
        return style;
    }

    /** Sets the child's style; once a style is set, further calls are ignored. */
    public void teachStyle(FightingStyle newStyle) {
        if (style != FightingStyle.NONE) {
            return;
        }
        // Resetting the count lets a newly chosen style start from zero techniques.
        style = newStyle;
        techniquesTaught = 0;
    }

    /**
     * There is no upper limit on the count. Each call recomputes stats and heals fully through
     * refreshAttributes.
     */
    public int teachTechnique() {
        techniquesTaught++;
        refreshAttributes();
        return techniquesTaught;
    }

    /** Recomputes health, damage and scale from growth stage and techniques, then heals fully. */
    private void refreshAttributes() {
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (hp != null) {
            // Worked example: stage 2 with 3 techniques gives 10 + 8 + 12 = 30 max health.
            hp.setBaseValue(10.0 + 4.0 * getStage() + 4.0 * techniquesTaught);
        }
        if (dmg != null) {
            // For the same case, damage is 1 + 1.5 + 4.5 = 6.5.
            dmg.setBaseValue(1.0 + 0.75 * getStage() + 1.5 * techniquesTaught);
        }
        if (scale != null) {
            // The index is clamped to 0..3, so an out-of-range stage cannot overrun the array.
            scale.setBaseValue(STAGE_SCALE[Math.max(0, Math.min(STAGE_SCALE.length - 1, getStage()))]);
        }
        // Full healing follows every recompute, including stage changes, taught techniques and
        // loading from save.
        setHealth(getMaxHealth());
    }

    public int getTechniquesTaught() {
        return techniquesTaught;
    }

    // --- Persistence ---

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // A missing owner is written as an empty string, which readAdditionalSaveData turns back
        // into null.
        output.putString("ChildOwner", owner == null ? "" : owner.toString());
        output.putString("MartialStyle", style.name());
        output.putInt("Taught", techniquesTaught);
        output.putBoolean("ChildFemale", isFemaleChild());
        output.putBoolean("Following", isFollowing());
        output.putLong("AgeTicks", ageTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        String ownerRaw = input.getStringOr("ChildOwner", "");
        // UUID.fromString throws on a malformed non-empty value.
        owner = ownerRaw.isEmpty() ? null : UUID.fromString(ownerRaw);
        style = FightingStyle.byName(input.getStringOr("MartialStyle", "NONE"));
        techniquesTaught = input.getIntOr("Taught", 0);
        entityData.set(DATA_FEMALE, input.getBooleanOr("ChildFemale", false));
        entityData.set(DATA_FOLLOWING, input.getBooleanOr("Following", false));
        ageTicks = input.getLongOr("AgeTicks", 0L);
        // The stage is not saved; it is rebuilt from ageTicks with the same formula aiStep uses.
        entityData.set(DATA_STAGE, (int) Math.min(STAGE_GROWN, ageTicks / TICKS_PER_STAGE));
        // Stats are recomputed on load, so saved stage and techniques are reflected before the
        // first tick.
        refreshAttributes();
    }

    // --- AI ---

    /** While following, walks towards the owner and teleports to them when
     *  more than 24 blocks away. */
    private class FollowParentPlayerGoal extends Goal {
        /**
         * Cached by canUse and cleared in stop; tick relies on it being set while the goal runs.
         */
        private Player parent;

        FollowParentPlayerGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!isFollowing() || owner == null) {
                return false;
            }
            // Following starts only beyond 4 blocks and continues until within 3. The gap keeps
            // the goal from flickering on and off at one distance.
            parent = level().getPlayerByUUID(owner);
            return parent != null && parent.isAlive()
                    && distanceTo(parent) > 4.0f;
        }

        @Override
        public boolean canContinueToUse() {
            return isFollowing() && parent != null && parent.isAlive()
                    && parent.level() == level()
                    && distanceTo(parent) > 3.0f;
        }

        @Override
        public void tick() {
            if (parent == null) {
                return;
            }
            // Beyond 24 blocks the child skips pathing and teleports onto the owner for that tick.
            if (distanceTo(parent) > 24.0f) {
                teleportTo(parent.getX(), parent.getY(), parent.getZ());
                return;
            }
            // tickCount is the child's own tick counter, so the path to the owner is recomputed
            // every 10 ticks rather than every tick.
            if (tickCount % 10 == 0) {
                getNavigation().moveTo(parent, 1.15);
            }
        }

        @Override
        public void stop() {
            // Halts any path still in progress, so the child does not keep walking after the goal
            // ends.
            getNavigation().stop();
            parent = null;
        }
    }
}
