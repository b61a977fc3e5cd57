/*
 * Server-spawned, unsaved, undamageable effect entity whose parameters sit in synched entity data,
 * so the client copy sees the variant, direction, scale and ids set on the server. Static
 * factories clamp and normalise their inputs, then add the entity; spawnAttached and
 * spawnHomingSword add an anchor or target id on top of spawn. Each server tick the entity either
 * follows its anchor, or moves by variant relative to its owner or direction; it then releases
 * queued follow-up effects and discards itself once its lifetime is reached. On the client this
 * class draws particles only for QI_SHIELD and FLAME_BOLT.
 */
package com.jalvilix.martialarts.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Short-lived, unsaved entity that carries the visual of a technique.
 *
 * Depending on the variant it travels along its direction, follows its owner or
 * stays attached to an anchor entity. Follow-up effects can be queued with thenFx.
 */
public final class TechniqueEffectEntity extends Entity {
    /**
     * Synched data keys; values written on the server through entityData reach the client copy,
     * which reads them for particles and avatar timing.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_PALM_TRAVEL_SPEED =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Y =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_VISIBLE_COUNT =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICK =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_SIDE =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANCHOR_ID =
            SynchedEntityData.defineId(TechniqueEffectEntity.class, EntityDataSerializers.INT);

    /**
     * Golden angle, about 2.39996 radians; stepping sample indices by it keeps neighbouring points
     * from lining up in columns.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));
    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * Fading dust options for the shield shell: even samples use this one and odd samples the
     * next; the last argument is particle size.
     */
    private static final DustColorTransitionOptions SHIELD_JADE =
            new DustColorTransitionOptions(0x35D1B9, 0xAFFFFF, 1.05F);
    private static final DustColorTransitionOptions SHIELD_AZURE =
            new DustColorTransitionOptions(0x35BFEA, 0xD9FFFF, 0.9F);
    /**
     * Single-colour dust for the counter-rotating shield ring.
     */
    private static final DustParticleOptions SHIELD_GOLD =
            new DustParticleOptions(0xFFD66B, 0.72F);
    /**
     * Flame bolt dust: core particles trail the head, mantle particles spiral around them, and
     * embers mirror the spiral.
     */
    private static final DustColorTransitionOptions FLAME_CORE =
            new DustColorTransitionOptions(0xFFFFE8, 0xFFD44F, 1.3F);
    private static final DustColorTransitionOptions FLAME_MANTLE =
            new DustColorTransitionOptions(0xFFB62F, 0xED3D16, 1.0F);
    private static final DustParticleOptions FLAME_EMBER =
            new DustParticleOptions(0xA91812, 0.72F);

    /**
     * Follow-up effects queued by thenFx. They are neither synched nor saved, so only the server
     * instance releases them. An entry whose delay exceeds the lifetime never fires, because the
     * entity is discarded first.
     */
    private final List<PendingFx> pendingFx = new ArrayList<>();

    /**
     * No physics and no gravity, so only the setPos calls in tick move the entity.
     */
    public TechniqueEffectEntity(EntityType<? extends TechniqueEffectEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are a 20-tick lifetime, a travel speed of 0.32 blocks per tick, direction +Z
        // and visible count 5. An id of -1 means no owner, target or anchor. An action tick of
        // -1000 makes avatarAttackAge large until a swing is triggered.
        builder.define(DATA_VARIANT, VisualVariant.HEAVENLY_PALM.id());
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_LIFETIME, 20);
        builder.define(DATA_SCALE, 1.0F);
        builder.define(DATA_PALM_TRAVEL_SPEED, 0.32F);
        builder.define(DATA_DIRECTION_X, 0.0F);
        builder.define(DATA_DIRECTION_Y, 0.0F);
        builder.define(DATA_DIRECTION_Z, 1.0F);
        builder.define(DATA_VISIBLE_COUNT, 5);
        builder.define(DATA_TARGET_ID, -1);
        builder.define(DATA_ACTION_TICK, -1000);
        builder.define(DATA_ACTION_SIDE, 0);
        builder.define(DATA_ANCHOR_ID, -1);
    }

    /**
     * Builds and adds an effect. Lifetime is clamped to 1..1200 ticks and scale to 0.1..16, and
     * owner may be null (stored as -1). The returned entity can be chained with thenFx or the
     * setters.
     */
    public static TechniqueEffectEntity spawn(
            ServerLevel level,
            LivingEntity owner,
            VisualVariant variant,
            Vec3 position,
            Vec3 direction,
            int lifetimeTicks,
            float scale
    ) {
        TechniqueEffectEntity entity = new TechniqueEffectEntity(ModEntities.TECHNIQUE_EFFECT.get(), level);
        // A near-zero direction falls back to +Z and any other direction is normalised: (0,0,0)
        // becomes (0,0,1), and (3,0,4) becomes (0.6,0,0.8).
        Vec3 dir = direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        entity.entityData.set(DATA_VARIANT, variant.id());
        entity.entityData.set(DATA_OWNER_ID, owner == null ? -1 : owner.getId());
        entity.entityData.set(DATA_LIFETIME, Mth.clamp(lifetimeTicks, 1, 1200));
        entity.entityData.set(DATA_SCALE, Mth.clamp(scale, 0.1F, 16.0F));
        entity.entityData.set(DATA_DIRECTION_X, (float) dir.x);
        entity.entityData.set(DATA_DIRECTION_Y, (float) dir.y);
        entity.entityData.set(DATA_DIRECTION_Z, (float) dir.z);
        entity.snapTo(position.x, position.y, position.z);
        // Data and position are set before the entity is added, so it enters the level with them.
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * Spawns at the anchor's position, or at the owner's when anchor is null, in which case owner
     * must not be null. Without an anchor the effect behaves like a plain spawn and moves per
     * variant in tick.
     */
    public static TechniqueEffectEntity spawnAttached(
            ServerLevel level,
            LivingEntity owner,
            Entity anchor,
            VisualVariant variant,
            Vec3 direction,
            int lifetimeTicks,
            float scale
    ) {
        Vec3 position = anchor == null ? owner.position() : anchor.position();
        TechniqueEffectEntity entity = spawn(level, owner, variant, position, direction, lifetimeTicks, scale);
        // Only a real anchor id switches tick to anchor following; the default -1 leaves the
        // variant movement in charge.
        if (anchor != null) entity.entityData.set(DATA_ANCHOR_ID, anchor.getId());
        return entity;
    }

    /**
     * Queues a child effect and returns this for chaining. The delay is at least 1 and is compared
     * with this entity's tickCount, so it counts from spawn, not from the call. A null offset
     * means the parent's position at release time. A null direction captures the parent's
     * direction now. Lifetime and scale are clamped as in spawn.
     */
    public TechniqueEffectEntity thenFx(
            int delayTicks,
            VisualVariant variant,
            Vec3 relativeOffset,
            Vec3 direction,
            int lifetimeTicks,
            float scale
    ) {
        this.pendingFx.add(new PendingFx(
                Math.max(1, delayTicks),
                variant,
                relativeOffset == null ? Vec3.ZERO : relativeOffset,
                direction == null ? this.direction() : direction,
                Mth.clamp(lifetimeTicks, 1, 1200),
                Mth.clamp(scale, 0.1F, 16.0F)
        ));
        return this;
    }

    /**
     * Aims from position at the target's eyes, so target must not be null. If position equals the
     * eye position, spawn falls back to +Z. The target id is kept in synched data.
     */
    public static TechniqueEffectEntity spawnHomingSword(
            ServerLevel level,
            LivingEntity owner,
            LivingEntity target,
            Vec3 position,
            int lifetimeTicks,
            float scale
    ) {
        Vec3 direction = target.getEyePosition().subtract(position);
        TechniqueEffectEntity entity = spawn(level, owner, VisualVariant.SPIRIT_SWORD_SHOT, position, direction, lifetimeTicks, scale);
        entity.entityData.set(DATA_TARGET_ID, target.getId());
        return entity;
    }

    public VisualVariant variant() {
        return VisualVariant.byId(this.entityData.get(DATA_VARIANT));
    }

    public int ownerId() {
        return this.entityData.get(DATA_OWNER_ID);
    }

    /**
     * Returns null for id -1 or when the id no longer resolves in this level, for example after
     * the owner despawned.
     */
    public Entity owner() {
        int id = ownerId();
        return id < 0 ? null : this.level().getEntity(id);
    }

    public int lifetimeTicks() {
        return this.entityData.get(DATA_LIFETIME);
    }

    public float visualScale() {
        return this.entityData.get(DATA_SCALE);
    }

    /**
     * Clamped to 0.05..2.0 blocks per tick; tick applies it to HEAVENLY_PALM and VENOM_GLOB
     * movement.
     */
    public void setPalmTravelSpeed(float blocksPerTick) {
        this.entityData.set(DATA_PALM_TRAVEL_SPEED, Mth.clamp(blocksPerTick, 0.05F, 2.0F));
    }

    /**
     * Same clamp and key as setPalmTravelSpeed.
     */
    public void setTravelSpeed(float blocksPerTick) {
        setPalmTravelSpeed(blocksPerTick);
    }

    /**
     * Re-normalises the stored floats and repeats spawn's +Z fallback, so callers always get a
     * unit vector.
     */
    public Vec3 direction() {
        Vec3 dir = new Vec3(
                this.entityData.get(DATA_DIRECTION_X),
                this.entityData.get(DATA_DIRECTION_Y),
                this.entityData.get(DATA_DIRECTION_Z)
        );
        return dir.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : dir.normalize();
    }

    /**
     * Null or near-zero input is ignored and the last valid direction stays, which keeps an
     * anchored effect facing its last heading while the anchor stands still.
     */
    public void setDirection(Vec3 direction) {
        if (direction == null || direction.lengthSqr() < 1.0E-6D) return;
        Vec3 dir = direction.normalize();
        this.entityData.set(DATA_DIRECTION_X, (float) dir.x);
        this.entityData.set(DATA_DIRECTION_Y, (float) dir.y);
        this.entityData.set(DATA_DIRECTION_Z, (float) dir.z);
    }

    public int visibleCount() {
        // Clamped to 0..5 on read as well as on write.
        return Mth.clamp(this.entityData.get(DATA_VISIBLE_COUNT), 0, 5);
    }

    public void setVisibleCount(int count) {
        this.entityData.set(DATA_VISIBLE_COUNT, Mth.clamp(count, 0, 5));
    }

    /**
     * Records the current tick as the swing start. Side 1 means left arm and 0 means right arm.
     */
    public void triggerAvatarSwing(boolean leftArm) {
        this.entityData.set(DATA_ACTION_SIDE, leftArm ? 1 : 0);
        this.entityData.set(DATA_ACTION_TICK, this.tickCount);
    }

    public boolean avatarUsesLeftArm() {
        return this.entityData.get(DATA_ACTION_SIDE) == 1;
    }

    /**
     * Ticks since the last swing plus the partial tick. A swing at tick 40 read at tick 43 with
     * partial 0.5 gives 3.5. Before any swing the default -1000 gives tickCount plus 1000.
     */
    public float avatarAttackAge(float partialTick) {
        return this.tickCount + partialTick - this.entityData.get(DATA_ACTION_TICK);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only draws and returns, so movement, pending effects and discarding happen on
        // the server, and the client follows the server's position.
        if (this.level().isClientSide()) {
            emitClientParticleVisual();
            return;
        }

        int anchor = this.entityData.get(DATA_ANCHOR_ID);
        // An anchor takes precedence over variant movement; a missing or dead anchor discards the
        // effect at once, dropping any pending effects.
        if (anchor >= 0) {
            Entity anchorEntity = this.level().getEntity(anchor);
            if (anchorEntity == null || !anchorEntity.isAlive()) { this.discard(); return; }
            this.setPos(anchorEntity.position());
            Vec3 moveDelta = anchorEntity.getDeltaMovement();
            // The direction follows the anchor's motion only while it moves faster than 0.001
            // blocks per tick.
            if (moveDelta.lengthSqr() > 1.0E-6D) setDirection(moveDelta);
        } else {
            Entity owner = owner();
            // Without a living owner, no variant moves: the effect stays where it is and still
            // ages out.
            if (owner != null && owner.isAlive()) {
                switch (variant()) {
                    // HEAVENLY_PALM and VENOM_GLOB advance along the direction at the synched
                    // speed, AZURE_DRAGON at 0.42 and CLOUD_STEP at 0.48 blocks per tick. The
                    // variants that follow the owner snap to fixed heights above its feet.
                    // Variants not listed stay put.
                    case HEAVENLY_PALM -> this.setPos(this.position().add(this.direction().scale(this.entityData.get(DATA_PALM_TRAVEL_SPEED))));
                    case SPIRIT_SWORDS -> this.setPos(owner.getX(), owner.getY() + 1.5D, owner.getZ());
                    case GOLDEN_BELL -> this.setPos(owner.getX(), owner.getY() + 1.5D, owner.getZ());
                    case AZURE_DRAGON -> this.setPos(this.position().add(this.direction().scale(0.42D)));
                    case PHOENIX -> this.setPos(owner.getX(), owner.getY() + 1.8D, owner.getZ());
                    case CLOUD_STEP -> this.setPos(this.position().add(this.direction().scale(0.48D)));
                    case SOUL_AVATAR -> this.setPos(owner.getX(), owner.getY() + 2.4D, owner.getZ());
                    case HEAVEN_GOURD -> this.setPos(owner.getX(), owner.getY() + 1.35D, owner.getZ());
                    case NIRVANA_LOTUS -> this.setPos(owner.getX(), owner.getY() + 0.15D, owner.getZ());
                    case VENOM_GLOB -> this.setPos(this.position().add(this.direction().scale(this.entityData.get(DATA_PALM_TRAVEL_SPEED))));
                    default -> { }
                }
            }
        }

        // The cast holds because the client side returned above.
        tickPendingFx((ServerLevel) this.level());
        // The check runs after pending effects, so a child whose delay equals the lifetime still
        // spawns; with lifetime 20 the entity is discarded once tickCount reaches 20.
        if (this.tickCount >= lifetimeTicks()) this.discard();
    }

    private void emitClientParticleVisual() {
        switch (variant()) {
            case QI_SHIELD -> emitQiShieldParticles();
            case FLAME_BOLT -> emitFlameBoltParticles();
            default -> { }
        }
    }

    private void emitQiShieldParticles() {
        // The shell redraws every third tick; 8 samples per frame cover all 48 in six frames, that
        // is every 18 ticks.
        if (this.tickCount % 3 != 0) {
            return;
        }

        Vec3 center = this.position();
        int frame = this.tickCount / 3;
        double spin = this.tickCount * 0.16D;

        // Golden-angle sampling spreads 48 points over a rotating spherical shell;
        // each frame draws the next 8 of them.
        for (int i = 0; i < 8; i++) {
            int sample = Math.floorMod(frame * 8 + i, 48);
            // Heights run evenly from about -0.8225 to 0.8225. Sample 0 has height -0.8225, radius
            // sqrt(1 - 0.6765) ≈ 0.569, and horizontal offset ≈ 0.808 after the 1.42 stretch.
            double vertical = -0.84D + 1.68D * (sample + 0.5D) / 48.0D;
            // The clamp keeps sqrt from seeing a negative value; the shell is then stretched to
            // 1.42 horizontally and 1.05 vertically.
            double horizontalRadius = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
            double angle = sample * GOLDEN_ANGLE + spin;
            double x = 1.42D * horizontalRadius;
            double z = 1.42D * horizontalRadius;
            Vec3 pos = center.add(Math.cos(angle) * x, vertical * 1.05D, Math.sin(angle) * z);
            DustColorTransitionOptions color = (sample & 1) == 0 ? SHIELD_JADE : SHIELD_AZURE;
            // Two of each eight points use addAlwaysVisibleParticle with force set; the rest go
            // through addParticle.
            if (i == 0 || i == 4) {
                this.level().addAlwaysVisibleParticle(color, true, pos.x, pos.y, pos.z, 0.0D, 0.004D, 0.0D);
            } else {
                this.level().addParticle(color, pos.x, pos.y, pos.z, 0.0D, 0.004D, 0.0D);
            }
        }

        // The gold ring draws on every sixth tick, which is every second shell frame.
        if (this.tickCount % 6 != 0) {
            return;
        }

        // Counter-rotating gold ring with a slight vertical wave; every fourth point
        // is always visible and also gets an end rod spark.
        for (int i = 0; i < 8; i++) {
            // The ring turns opposite to the shell at 1.35 times its rate; sin of twice the angle
            // gives two crests per lap.
            double angle = -1.35D * spin + TWO_PI * i / 8.0D;
            Vec3 tilted = center.add(
                    Math.cos(angle) * 1.5D,
                    Math.sin(angle * 2.0D) * 0.18D,
                    Math.sin(angle) * 1.5D
            );
            if ((i & 3) == 0) {
                this.level().addAlwaysVisibleParticle(SHIELD_GOLD, true, tilted.x, tilted.y, tilted.z, 0.0D, 0.006D, 0.0D);
            } else {
                this.level().addParticle(SHIELD_GOLD, tilted.x, tilted.y, tilted.z, 0.0D, 0.006D, 0.0D);
            }
            if ((i & 3) == 0) {
                this.level().addParticle(ParticleTypes.END_ROD, tilted.x, tilted.y, tilted.z, 0.0D, 0.008D, 0.0D);
            }
        }
    }

    /**
     * Runs every client tick.
     */
    private void emitFlameBoltParticles() {
        Vec3 direction = direction();
        Entity directOwner = owner();
        // The bolt is hidden while its centre is within 1.2 blocks (1.44 squared) of the owner's
        // eye position.
        if (directOwner != null && position().distanceToSqr(directOwner.getEyePosition()) < 1.44D) {
            return;
        }

        // The helper axis switches from Y to X when the direction is nearly vertical (|y| ≥ 0.92),
        // so the cross product never degenerates. right and up then form a unit frame
        // perpendicular to the direction.
        Vec3 helperAxis = Math.abs(direction.y) < 0.92D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 right = direction.cross(helperAxis).normalize();
        Vec3 up = right.cross(direction).normalize();
        double spin = this.tickCount * 0.92D;
        // Trail particles drift backwards at 0.012 blocks per tick; mantle and ember particles
        // scale this up.
        Vec3 ageVelocity = direction.scale(-0.012D);

        // Core particles trail behind the head; mantle particles spiral around them
        // with a widening radius, and embers mirror the spiral on the opposite side.
        for (int i = 0; i < 6; i++) {
            // At i = 5 the trail point is 0.9 blocks behind the head and the spiral radius is
            // 0.035 + 0.13 = 0.165.
            double along = i * 0.18D;
            double turn = 0.035D + i * 0.026D;
            Vec3 center = position().subtract(direction.scale(along));
            double angle = spin + i * 1.55D;
            Vec3 spiral = center.add(right.scale(Math.cos(angle) * turn)).add(up.scale(Math.sin(angle) * turn));
            if (i == 0 || i == 3) {
                this.level().addAlwaysVisibleParticle(FLAME_CORE, true, center.x, center.y, center.z, ageVelocity.x, ageVelocity.y, ageVelocity.z);
            } else {
                this.level().addParticle(FLAME_CORE, center.x, center.y, center.z, ageVelocity.x, ageVelocity.y, ageVelocity.z);
            }
            this.level().addParticle(FLAME_MANTLE, spiral.x, spiral.y, spiral.z, ageVelocity.x * 1.7D, ageVelocity.y * 1.7D, ageVelocity.z * 1.7D);
            // Only i = 2..5 whose parity matches the tick emit embers: i = 2 and 4 on even ticks,
            // 3 and 5 on odd ticks. Each ember is the spiral point reflected through the trail
            // centre.
            if (i >= 2 && ((i + this.tickCount) & 1) == 0) {
                Vec3 opposite = center.subtract(spiral.subtract(center));
                this.level().addParticle(FLAME_EMBER, opposite.x, opposite.y, opposite.z, ageVelocity.x * 2.6D, ageVelocity.y * 2.6D, ageVelocity.z * 2.6D);
            }
        }

        // The head particle sits 0.16 ahead and moves forward. A small flame appears 0.28 behind
        // on even ticks, and an end rod on every third tick.
        Vec3 core = position().add(direction.scale(0.16D));
        this.level().addAlwaysVisibleParticle(FLAME_CORE, true, core.x, core.y, core.z, direction.x * 0.012D, direction.y * 0.012D, direction.z * 0.012D);
        if ((this.tickCount & 1) == 0) {
            Vec3 mantle = position().subtract(direction.scale(0.28D));
            this.level().addParticle(ParticleTypes.SMALL_FLAME, mantle.x, mantle.y, mantle.z, ageVelocity.x, ageVelocity.y + 0.006D, ageVelocity.z);
        }
        if (this.tickCount % 3 == 0) {
            this.level().addParticle(ParticleTypes.END_ROD, core.x, core.y, core.z, direction.x * 0.018D, direction.y * 0.018D, direction.z * 0.018D);
        }
    }

    /**
     * Releases each queued entry whose delay has been reached, removing it through the iterator so
     * it spawns only once. A child spawns at the parent's current position plus its offset. It
     * takes the owner only while that owner resolves to a LivingEntity. It is an independent,
     * unanchored entity that carries none of the parent's queue.
     */
    private void tickPendingFx(ServerLevel level) {
        if (this.pendingFx.isEmpty()) {
            return;
        }
        Iterator<PendingFx> iterator = this.pendingFx.iterator();
        while (iterator.hasNext()) {
            PendingFx pending = iterator.next();
            if (this.tickCount < pending.delayTicks()) continue;
            LivingEntity pendingOwner = this.owner() instanceof LivingEntity living ? living : null;
            spawn(
                    level,
                    pendingOwner,
                    pending.variant(),
                    this.position().add(pending.relativeOffset()),
                    pending.direction(),
                    pending.lifetimeTicks(),
                    pending.scale()
            );
            iterator.remove();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 128.0D * 128.0D;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Each id equals the constant's declaration index, which byId depends on when it indexes
     * values().
     */
    public enum VisualVariant {
        HEAVENLY_PALM(0),
        SPIRIT_SWORDS(1),
        GOLDEN_BELL(2),
        AZURE_DRAGON(3),
        PHOENIX(4),
        VOID_RING(5),
        CLOUD_STEP(6),
        SOUL_AVATAR(7),
        SPIRIT_SWORD_SHOT(8),
        HEAVEN_GOURD(9),
        IMPERIAL_SEAL(10),
        NIRVANA_LOTUS(11),
        TIGER_CLAW(12),
        BLOOD_CLAW(13),
        CRANE_WING(14),
        VOID_CRESCENT(15),
        CHI_ORB(16),
        SHADOW_ORB(17),
        DRAGON_FLAME(18),
        VOID_RIFT(19),
        TIGER_ROAR(20),
        SERPENT_FANG(21),
        PHANTOM_LANCE(22),
        PHOENIX_BLAZE(23),
        CRIMSON_CHAINS(24),
        THUNDER_SIGIL(25),
        NOVA_RING(26),
        STORM_RING(27),
        BLOOD_MOON(28),
        QI_SHIELD(29),
        FLAME_BOLT(30),
        DIVINE_JUDGEMENT(31),
        DETONATION(32),
        IMMORTAL_BINDING(33),
        QI_SPIRAL(34),
        BREAKTHROUGH_PILLAR(35),
        BREAKTHROUGH_RINGS(36),
        REALM_SIGIL(37),
        DEMONIC_PILLAR(38),
        QI_SENSE(39),
        DEMONIC_SPIRAL(40),
        DEMONIC_SIGIL(41),
        DEMONIC_RINGS(42),
        DEMONIC_SENSE(43),
        GLUTTONY_PILLAR(44),
        GLUTTONY_SPIRAL(45),
        GLUTTONY_SIGIL(46),
        GLUTTONY_RINGS(47),
        GLUTTONY_SENSE(48),
        AZURE_BREATH(49),
        EMBER_FAN(50),
        TIDE_RING(51),
        VENOM_GLOB(52),
        VENOM_BURST(53);

        private final int id;

        VisualVariant(int id) {
            this.id = id;
        }

        public int id() {
            return this.id;
        }

        /**
         * floorMod wraps any int into range: 54 gives HEAVENLY_PALM and -1 gives VENOM_BURST.
         */
        public static VisualVariant byId(int id) {
            VisualVariant[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * Holds one queued child with the values thenFx already clamped or defaulted; delayTicks is
     * the parent's tickCount at which it is released.
     */
    private record PendingFx(
            int delayTicks,
            VisualVariant variant,
            Vec3 relativeOffset,
            Vec3 direction,
            int lifetimeTicks,
            float scale
    ) {
    }

}
