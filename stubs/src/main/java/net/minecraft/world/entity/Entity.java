// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import com.mojang.serialization.Codec;
import net.minecraft.core.UUIDUtil;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/**
 * Holds an entity's identity, position, rotation, motion, riding links, fire, removal state and
 * saved data in plain fields. NeoForge events are posted on mounting, dismounting, changing level
 * and removal. Unlike Minecraft, moves pass through blocks, fluids and client tracking are not
 * modelled, and the ground is found only by testing a thin slab under the bounding box.
 */
public abstract class Entity implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() {
        return attachments;
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create(ThreadLocalRandom.current().nextLong());
    protected final SynchedEntityData entityData;
    public int tickCount;
    public float yRotO;
    public double fallDistance;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean needsSync;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private EntityDimensions dimensions;
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Component customName;
    private boolean invulnerable;
    private int remainingFireTicks;
    /** While a living entity dies, the item entities it spawns are collected here for its drops event. */
    protected List<ItemEntity> capturedDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /** Plain entities take no damage; living ones override this with the damage path. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    // ---- identity ----
    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- name ----
    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    /** Name tags are not rendered by the stand-in. */
    public void setCustomNameVisible(boolean visible) {
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    // ---- position, rotation, motion ----
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return net.minecraft.world.level.ChunkPos.containing(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void setYHeadRot(float yHeadRot) {
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
    }

    /** The horizontal direction the entity faces: south at yaw 0, then west, north and east. */
    public Direction getDirection() {
        Direction[] byQuarter = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        return byQuarter[Math.floorMod((int) Math.floor(yRot / 90.0D + 0.5D), 4)];
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    private static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
    }

    /** Moves by the given offset; blocks do not stop the move here, but one under the new position grounds it. */
    public void move(MoverType type, Vec3 offset) {
        // Unlike Minecraft's move, this updates none of horizontalCollision, verticalCollision or
        // fallDistance.
        setPos(x + offset.x, y + offset.y, z + offset.z);
        onGround = standsOnBlock();
    }

    /** On the ground: not riding, with a block's collision box right under the bounding box. */
    private boolean standsOnBlock() {
        AABB box = getBoundingBox();
        return vehicle == null && !level.noCollision(this, new AABB(box.minX, box.minY - 1.0E-3D, box.minZ, box.maxX, box.minY, box.maxZ));
    }

    /** Adds the input, turned by the entity's yaw, to its motion. */
    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7D) {
            return;
        }
        Vec3 scaled = (length > 1.0D ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        push(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * Moves the entity, into another level if need be (EntityTravelToDimensionEvent may refuse
     * that). There a copy takes its place, as the host does, and this entity is removed.
     */
    public boolean teleportTo(ServerLevel destination, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        double tx = relatives.contains(Relative.X) ? this.x + x : x;
        double ty = relatives.contains(Relative.Y) ? this.y + y : y;
        double tz = relatives.contains(Relative.Z) ? this.z + z : z;
        float ty2 = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float tx2 = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        if (destination == level) {
            snapTo(tx, ty, tz, ty2, tx2);
            return true;
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.dimension())).isCanceled()) {
            return false;
        }
        Entity copy = type.create(destination, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null) {
            return false;
        }
        copy.restoreFrom(this);
        copy.snapTo(tx, ty, tz, ty2, tx2);
        remove(RemovalReason.CHANGED_DIMENSION);
        return destination.addFreshEntity(copy);
    }

    /** The stand-in tracks no fluids around entities. */
    public boolean isInWater() {
        return false;
    }

    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0.0D;
    }

    /** Nothing falls in the stand-in, so gravity has nothing to switch off. */
    public void setNoGravity(boolean noGravity) {
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) {
        return dimensions;
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(Pose.STANDING);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public AABB getBoundingBox() {
        return dimensions.makeBoundingBox(x, y, z);
    }

    // ---- fire, invulnerability ----
    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void extinguishFire() {
        remainingFireTicks = 0;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Portals are not modelled, so there is no cooldown to start. */
    public void setPortalCooldown() {
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Only living entities under an invisibility effect are hidden. */
    public boolean isInvisibleTo(Player player) {
        return false;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /** Drowning and freezing are not modelled: air and frost are never read back. */
    public void setAirSupply(int airSupply) {
    }

    public void setTicksFrozen(int ticksFrozen) {
    }

    /** Gets off the vehicle and drops every passenger. */
    public void unRide() {
        ejectPassengers();
        stopRiding();
    }

    /** Sound does nothing in the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    /** Drops the stack as an item entity at this entity's feet; null for an empty stack. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            level.addFreshEntity(item);
        }
        return item;
    }

    /** Takes over the data of the entity this one replaces (as after a change of dimension). */
    public void restoreFrom(Entity old) {
        // Minecraft copies the old entity's whole saved data, UUID included. Here only position,
        // rotation, persistent data and attachments carry over, and the attachment values are the
        // same objects the old entity holds.
        setPos(old.x, old.y, old.z);
        setRot(old.yRot, old.xRot);
        if (old.persistentData != null) {
            persistentData = old.persistentData.copy();
        }
        attachments.putAll(old.attachments);
    }

    /** Client tracking is not modelled; these are called as players start or stop seeing the entity. */
    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public boolean isPickable() {
        return false;
    }

    /** Rendering is not modelled; every distance counts as in range. */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    public boolean hasControllingPassenger() {
        return false;
    }

    // ---- allies ----
    public boolean isAlliedTo(Entity other) {
        return other != null && (considersEntityAsAlly(other) || other.considersEntityAsAlly(this));
    }

    protected boolean considersEntityAsAlly(Entity other) {
        return false;
    }

    // ---- removal ----
    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            ejectPassengers();
            stopRiding();
            onRemoval(reason);
            if (level != null && !level.isClientSide()) {
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
            }
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Called once when the entity is removed from its level. */
    public void onRemoval(RemovalReason reason) {
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    // ---- passengers and vehicle ----
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** Mounts the other entity; EntityMountEvent may refuse it. */
    public boolean startRiding(Entity mount, boolean force, boolean sendEventAndTriggers) {
        // Unlike Minecraft, force and sendEventAndTriggers are ignored, and there is no canRide,
        // passenger-capacity or riding-cycle check. Any mount other than itself or its current
        // vehicle is accepted unless the event is cancelled.
        if (mount == this || mount == vehicle
                || NeoForge.EVENT_BUS.post(new EntityMountEvent(this, mount, true)).isCanceled()) {
            return false;
        }
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        sitOnVehicle();
        return true;
    }

    /** A rider sits on top of its vehicle's bounding box. */
    private void sitOnVehicle() {
        setPos(vehicle.x, vehicle.y + vehicle.getBbHeight(), vehicle.z);
    }

    /** Gets off the vehicle (EntityMountEvent may refuse it) onto the block right under the seat, as a fall would put it there. */
    public void stopRiding() {
        if (vehicle != null && !NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, false)).isCanceled()) {
            vehicle.passengers.remove(this);
            vehicle = null;
            BlockHitResult below = level.clip(new ClipContext(position(), position().add(0.0D, -1.0D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (below.getType() == HitResult.Type.BLOCK) setPos(x, below.getLocation().y, z);
            onGround = standsOnBlock();
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) {
            passenger.stopRiding();
        }
    }

    // ---- ticking and saving ----
    /**
     * Writes the type id and the entity's data; false (writing nothing) for a passenger or an
     * entity that is not kept, such as a removed one.
     */
    public boolean save(ValueOutput output) {
        if (isPassenger() || !shouldBeSaved()) {
            return false;
        }
        // Only id, UUID, Pos, Rotation, NeoForgeData, attachments and the subclass data are
        // written. Unlike Minecraft, motion, fire ticks, custom name, invulnerability and
        // passengers are not saved, so they do not survive a load.
        output.putString("id", EntityType.getKey(type).toString());
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        if (persistentData != null) {
            output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        }
        serializeAttachments(output);
        addAdditionalSaveData(output);
        return true;
    }

    /** Reads back what save wrote. */
    public void load(ValueInput input) {
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        input.read("Pos", Codec.DOUBLE.listOf()).filter(pos -> pos.size() == 3)
                .ifPresent(pos -> setPos(pos.get(0), pos.get(1), pos.get(2)));
        input.read("Rotation", Codec.FLOAT.listOf()).filter(rot -> rot.size() == 2)
                .ifPresent(rot -> setRot(rot.get(0), rot.get(1)));
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(tag -> persistentData = tag);
        deserializeAttachments(input);
        readAdditionalSaveData(input);
    }

    /** One game tick: counts age, keeps a rider on its seat, finds the ground below and burns down fire. */
    public void tick() {
        tickCount++;
        yRotO = yRot;
        if (vehicle != null) {
            sitOnVehicle();
        }
        onGround = standsOnBlock();
        // Fire only counts down here. Minecraft also deals fire damage every twenty ticks and
        // burns down faster for fire-immune entities.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        /**
         * Derived from the destroy flag, so UNLOADED_WITH_PLAYER and CHANGED_DIMENSION report true
         * here. Minecraft keeps a separate save flag, under which those two are not saved.
         */
        public boolean shouldSave() {
            return !destroy;
        }
    }
}
