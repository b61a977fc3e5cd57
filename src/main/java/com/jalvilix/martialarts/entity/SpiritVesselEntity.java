/*
 * Runs a rideable vessel whose state is split in two. Tier, fuel, the installed-formation bitmask,
 * the flight flag and the bank angle live in synced entity data. Owner, aegis values and the Ark
 * identity and revision are plain fields. Each server tick first keeps an Ark registered, then
 * moves the hull under the first passenger's input, then places passengers on the tier's seats,
 * and finally lets VesselModuleService act on the moved vessel. Every Ark ledger call passes the
 * last revision this entity holds and stores the revision the ledger returns; a null return stops
 * the step.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.artifact.CloudPalaceArkData;
import com.jalvilix.martialarts.artifact.CloudPalaceCabinService;
import com.jalvilix.martialarts.artifact.SpiritVesselTier;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.VesselFormationModule;
import com.jalvilix.martialarts.formation.VesselModuleService;
import com.jalvilix.martialarts.item.FormationBrushItem;
import com.jalvilix.martialarts.item.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A deployed flying vessel. Its owner boards it, feeds it spirit stones as fuel, installs formation
 * modules and packs it back into its hull item. The first passenger pilots it; flight burns fuel
 * and needs the lift formation on every tier but the Grand Sword. A Cloud Palace Ark is also
 * tracked in the server's Ark ledger.
 */
public class SpiritVesselEntity extends Entity {
    /**
     * Each constant is a single module bit; hasFormation tests it against the DATA_FORMATIONS
     * bitmask, where install also sets it.
     */
    public static final int FORMATION_LIFT = VesselFormationModule.SKY_BEARING.bit();
    public static final int FORMATION_WARD = VesselFormationModule.AEGIS_WARD.bit();
    public static final int FORMATION_OFFENSE = VesselFormationModule.SWORD_BATTERY.bit();
    public static final int FORMATION_UTILITY = VesselFormationModule.WIND_GUIDANCE.bit();

    /**
     * Synced so clients see them: the tier as an enum ordinal, fuel, the formation bitmask,
     * whether fly ran this tick with lift, and the roll angle.
     */
    private static final EntityDataAccessor<Integer> DATA_TIER =
            SynchedEntityData.defineId(SpiritVesselEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FUEL =
            SynchedEntityData.defineId(SpiritVesselEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FORMATIONS =
            SynchedEntityData.defineId(SpiritVesselEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.defineId(SpiritVesselEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_BANK =
            SynchedEntityData.defineId(SpiritVesselEntity.class, EntityDataSerializers.FLOAT);

    /** Yaw change per tick while the pilot holds left or right, before wind guidance. */
    private static final float TURN_RATE = 4.0F;
    /** Sink speed of a vessel with no active lift. */
    private static final double SINK_SPEED = 0.06D;
    /**
     * Half-width of the cabin floor square: 4 gives 9 by 9 blocks around the cell origin.
     */
    private static final int HULL_FLOOR_RADIUS = 4;

    /**
     * Stays null until configure or a save that carries an Owner; while null, isOwner is false for
     * every player and claimArk cannot allocate a record.
     */
    private UUID ownerId;
    private String ownerName = "";
    /**
     * Kept for the modules through the accessors below; the entity itself only stores, clamps and
     * saves them.
     */
    private int aegisCharge;
    private long aegisLastHit;
    /**
     * The Ark's ledger identity and the record revision this entity last saw; a mismatch makes the
     * ledger refuse the update.
     */
    private UUID arkId;
    private long arkRevision;

    public SpiritVesselEntity(EntityType<? extends SpiritVesselEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Grand Sword is also the tier readAdditionalSaveData falls back to for a missing or
        // unknown name.
        builder.define(DATA_TIER, SpiritVesselTier.GRAND_SWORD.ordinal());
        builder.define(DATA_FUEL, 0);
        builder.define(DATA_FORMATIONS, 0);
        builder.define(DATA_ACTIVE, false);
        builder.define(DATA_BANK, 0.0F);
    }

    /** Sets the tier and binds the vessel to the player who deploys it. */
    public void configure(SpiritVesselTier tier, Player owner) {
        // refreshDimensions is needed because getDimensions reads the tier; without it the
        // bounding box keeps the previous tier's size.
        entityData.set(DATA_TIER, tier.ordinal());
        this.ownerId = owner.getUUID();
        this.ownerName = owner.getScoreboardName();
        refreshDimensions();
    }

    /** Restores fuel, formations, aegis charge and Ark identity stored on a hull item. */
    public void loadPortableState(ItemStack stack) {
        // Missing keys read as 0, or null for ArkId. setFuel clamps to the capacity of the tier
        // set at call time, so the tier must already be set.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        setFuel(tag.getIntOr("VesselFuel", 0));
        entityData.set(DATA_FORMATIONS, tag.getIntOr("VesselFormations", 0));
        this.aegisCharge = tag.getIntOr("VesselAegis", 0);
        // A missing or malformed ArkId gives null, and claimArk then allocates a fresh record.
        this.arkId = tag.getString("ArkId").map(SpiritVesselEntity::parseUuid).orElse(null);
        this.arkRevision = tag.getLongOr("ArkRevision", 0L);
    }

    private void savePortableState(ItemStack stack) {
        // Ark keys are written only for a registered Ark, so other hulls carry fuel, formations
        // and aegis only.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt("VesselFuel", fuel());
            tag.putInt("VesselFormations", entityData.get(DATA_FORMATIONS));
            tag.putInt("VesselAegis", aegisCharge);
            if (arkId != null) {
                tag.putString("ArkId", arkId.toString());
                tag.putLong("ArkRevision", arkRevision);
            }
        });
    }

    // ---- state read by the modules, the renderer and the item ----
    public SpiritVesselTier vesselTier() {
        return SpiritVesselTier.byOrdinal(entityData.get(DATA_TIER));
    }

    public boolean hasFormation(int formation) {
        // Passing several bits returns true if any one is installed: LIFT | WARD is true with only
        // the ward present.
        return (entityData.get(DATA_FORMATIONS) & formation) != 0;
    }

    public int fuel() {
        return entityData.get(DATA_FUEL);
    }

    private void setFuel(int fuel) {
        // Example with capacity 100: 130 stores 100 and -5 stores 0.
        entityData.set(DATA_FUEL, Mth.clamp(fuel, 0, vesselTier().fuelCapacity()));
    }

    /** Spends the fuel if the tank holds enough; false leaves the tank unchanged. */
    public boolean consumeFuel(int amount) {
        // Negative amounts are refused, so this can never add fuel. Example: fuel 5, amount 8
        // returns false and leaves 5.
        if (amount < 0 || fuel() < amount) return false;
        setFuel(fuel() - amount);
        return true;
    }

    public float fuelRatio() {
        // Ranges 0 to 1 because setFuel clamps fuel to the capacity.
        return fuel() / (float) vesselTier().fuelCapacity();
    }

    public int aegisCharge() {
        return aegisCharge;
    }

    public void setAegisCharge(int charge) {
        // Negative charges floor at 0.
        this.aegisCharge = Math.max(0, charge);
    }

    /** Records the game time of an absorbed hit, which delays the aegis recharge. */
    public void markAegisHit() {
        this.aegisLastHit = level().getGameTime();
    }

    public long aegisLastHit() {
        return aegisLastHit;
    }

    /** Ticks since the vessel was deployed or loaded: the entity's own tick count. */
    public int vesselTick() {
        return tickCount;
    }

    public boolean isFlightActive() {
        return entityData.get(DATA_ACTIVE);
    }

    public float visualBank() {
        return entityData.get(DATA_BANK);
    }

    /** A vessel resting on the ground with its lift off is anchored. */
    public boolean isAnchored() {
        // Reads the flag the last fly call stored, so it lags one tick behind a change in fuel or
        // pilot.
        return onGround() && !isFlightActive();
    }

    public boolean isOwner(Player player) {
        // A null ownerId never equals a player's UUID, so an unowned vessel has no owner.
        return player != null && player.getUUID().equals(ownerId);
    }

    private boolean canFly() {
        // Flight needs fuel plus either an exempt tier or the lift bit installed.
        return fuel() > 0 && (!vesselTier().needsLiftFormation() || hasFormation(FORMATION_LIFT));
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return vesselTier().dimensions();
    }

    // ---- interaction ----
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the main hand acts, so one click is handled once. Clients report success and leave
        // the outcome to the server.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        // Checks run in order and the first match wins. A sneaking owner holding a spirit stone
        // refuels instead of packing up.
        if (isOwner(player) && player.isShiftKeyDown() && held.isEmpty()) {
            packUp(serverPlayer);
            return InteractionResult.SUCCESS_SERVER;
        }
        int stoneFuel = CultivationArrayBlockEntity.fuelValue(held.getItem());
        if (stoneFuel > 0) {
            refuel(serverPlayer, held, stoneFuel);
            return InteractionResult.SUCCESS_SERVER;
        }
        VesselFormationModule module = moduleFor(held);
        if (module != null) {
            install(serverPlayer, held, module);
            return InteractionResult.SUCCESS_SERVER;
        }
        // Boards only while a seat is free and the player rides nothing; a full vessel still
        // consumes the click with no effect.
        if (getPassengers().size() < vesselTier().passengers() && !player.isPassenger()) {
            player.startRiding(this, false, true);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /** A formation brush inscribes the lift; each prepared plate installs its own module. */
    private static VesselFormationModule moduleFor(ItemStack held) {
        Item item = held.getItem();
        // Matched by class, so any FormationBrushItem installs the lift.
        if (item instanceof FormationBrushItem) return VesselFormationModule.SKY_BEARING;
        if (held.is(ModItems.AEGIS_WARD_PLATE.get())) return VesselFormationModule.AEGIS_WARD;
        if (held.is(ModItems.SWORD_BATTERY_PLATE.get())) return VesselFormationModule.SWORD_BATTERY;
        if (held.is(ModItems.WIND_GUIDANCE_PLATE.get())) return VesselFormationModule.WIND_GUIDANCE;
        return null;
    }

    private void refuel(ServerPlayer player, ItemStack stone, int amount) {
        // Like a cultivation array, a stone that would overfill the tank is refused whole.
        if (amount > vesselTier().fuelCapacity() - fuel()) {
            player.sendSystemMessage(Component.translatable("message.martialarts.spirit_vessel_fuel_full"));
            return;
        }
        setFuel(fuel() + amount);
        // Creative players keep the stone.
        if (!player.hasInfiniteMaterials()) stone.shrink(1);
    }

    /**
     * Only the owner installs modules. The lift follows the tier's formation requirements, the
     * others their own; every module takes one of the tier's formation slots.
     */
    private void install(ServerPlayer player, ItemStack held, VesselFormationModule module) {
        // Mastery and prerequisite come from the tier for the lift and from the module itself for
        // the others.
        SpiritVesselTier tier = vesselTier();
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        boolean lift = module == VesselFormationModule.SKY_BEARING;
        int mastery = lift ? tier.requiredFormationMastery() : module.requiredMastery();
        var prerequisite = lift ? tier.prerequisiteFormation() : module.prerequisite();
        String refusal = null;
        if (!isOwner(player)) {
            refusal = "message.martialarts.spirit_vessel_not_owner";
        } else if (lift && !tier.needsLiftFormation() || hasFormation(module.bit())) {
            refusal = "message.martialarts.spirit_vessel_formation_present";
        } else if (Integer.bitCount(entityData.get(DATA_FORMATIONS)) >= tier.formationSlots()) {
            refusal = "message.martialarts.spirit_vessel_slots_full";
        } else if (knowledge.mastery() < mastery || prerequisite != null && !knowledge.knows(prerequisite)) {
            refusal = "message.martialarts.spirit_vessel_formation_unknown";
        }
        if (refusal != null) {
            player.sendSystemMessage(Component.translatable(refusal,
                    Component.translatable(module.translationKey())));
            return;
        }
        // The bit is known to be absent here, so OR adds exactly one module and one used slot.
        entityData.set(DATA_FORMATIONS, entityData.get(DATA_FORMATIONS) | module.bit());
        // The brush is a tool and stays; a plate is used up.
        if (!lift && !player.hasInfiniteMaterials()) held.shrink(1);
        player.sendSystemMessage(Component.translatable("message.martialarts.spirit_vessel_formation_installed",
                Component.translatable(module.translationKey())));
    }

    /** Returns the vessel to its hull item, keeping fuel, formations and Ark identity on it. */
    private void packUp(ServerPlayer player) {
        // An Ark may only pack up once the ledger accepts the portable transition. A null record
        // aborts everything: the vessel stays deployed and no hull is given.
        if (arkId != null && level().getServer() != null) {
            CloudPalaceArkData.ArkRecord record = CloudPalaceArkData.get(level().getServer())
                    .markPortable(arkId, arkRevision, getUUID());
            if (record == null) return;
            // The revision is updated before savePortableState, so the hull carries the one the
            // ledger now expects.
            arkRevision = record.revision();
        }
        // State is written onto a fresh hull before the entity is discarded. If the inventory is
        // full, the hull drops at the player.
        ItemStack hull = new ItemStack(vesselTier().item());
        savePortableState(hull);
        ejectPassengers();
        if (!player.getInventory().add(hull)) player.drop(hull, false);
        discard();
    }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        // All flight, seating and module logic is server-only; the client does only the base tick.
        if (!(level() instanceof ServerLevel level)) return;
        // A refused Ark removes itself on its first server tick, for example a second copy of a
        // hull whose record is already deployed elsewhere.
        if (vesselTier() == SpiritVesselTier.CLOUD_PALACE_ARK && !claimArk(level)) {
            discard();
            return;
        }
        List<Entity> passengers = getPassengers();
        // Only the first passenger pilots, and only as a ServerPlayer; otherwise pilot is null and
        // fly treats the vessel as inactive.
        ServerPlayer pilot = !passengers.isEmpty() && passengers.getFirst() instanceof ServerPlayer player ? player : null;
        // The hull moves first, so seats and modules see this tick's position and yaw.
        fly(pilot);
        positionPassengers(passengers);
        VesselModuleService.tick(this, pilot);
    }

    private void fly(ServerPlayer pilot) {
        SpiritVesselTier tier = vesselTier();
        // Recomputed every tick, so running dry or losing the pilot stops flight at once.
        boolean active = pilot != null && canFly();
        entityData.set(DATA_ACTIVE, active);
        if (!active) {
            // The bank decays by 20% per tick, 10 then 8 then 6.4. Horizontal motion stops, and an
            // airborne hull sinks 0.06 blocks per tick.
            entityData.set(DATA_BANK, visualBank() * 0.8F);
            setDeltaMovement(0.0D, onGround() ? 0.0D : -SINK_SPEED, 0.0D);
            move(MoverType.SELF, getDeltaMovement());
            return;
        }
        Input input = pilot.getLastClientInput();
        // Holding both keys cancels out. Right alone gives +4 degrees per tick before the wind
        // multiplier.
        float turn = (input.left() ? -TURN_RATE : 0.0F) + (input.right() ? TURN_RATE : 0.0F);
        turn *= VesselModuleService.windTurnMultiplier(this);
        setYRot(Mth.wrapDegrees(getYRot() + turn));
        // The roll target is -turn*4, so turn 4 aims at -16, and each tick covers 20% of the gap.
        entityData.set(DATA_BANK, Mth.lerp(0.2F, visualBank(), -turn * 4.0F));
        // Reverse runs at half power: 1 forward, -0.5 back, 0.5 with both held.
        double forward = (input.forward() ? 1.0D : 0.0D) - (input.backward() ? 0.5D : 0.0D);
        double speed = forward * tier.speed() * VesselModuleService.windSpeedMultiplier(this);
        // Jump climbs and sprint descends at the tier's vertical speed; both together cancel.
        double vertical = (input.jump() ? tier.verticalSpeed() : 0.0D) - (input.sprint() ? tier.verticalSpeed() : 0.0D);
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // Follows the game's yaw convention: yaw 0 moves toward +z, and yaw 90 toward -x.
        setDeltaMovement(-Mth.sin(yaw) * speed, vertical, Mth.cos(yaw) * speed);
        move(MoverType.SELF, getDeltaMovement());
        // The drain is capped at the remaining fuel, so the last tick empties the tank instead of
        // failing; canFly is then false next tick. Fuel burns only on active ticks.
        consumeFuel(Math.min(fuel(), VesselModuleService.adjustedLiftDrain(this, tier.fuelDrain())));
    }

    /** Seats follow the hull's yaw: seat x is to the side, z along the keel. */
    private void positionPassengers(List<Entity> passengers) {
        List<SpiritVesselTier.Seat> seats = vesselTier().seats();
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yaw);
        double cos = Mth.cos(yaw);
        // Passengers beyond the tier's seat list are not placed by this loop.
        for (int i = 0; i < passengers.size() && i < seats.size(); i++) {
            SpiritVesselTier.Seat seat = seats.get(i);
            // Rotates the seat by the yaw and lifts it to the top of the hull box. Example: at yaw
            // 90 the seat (x, z) lands at (-z, x).
            Vec3 offset = new Vec3(seat.x() * cos - seat.z() * sin, getBbHeight(), seat.x() * sin + seat.z() * cos);
            passengers.get(i).setPos(position().add(offset));
        }
    }

    /**
     * Keeps a Cloud Palace Ark registered as this deployed entity in the Ark ledger, allocating a
     * record on the first deployment. False when the ledger refuses, as for a stale copy of a hull.
     */
    private boolean claimArk(ServerLevel level) {
        // No record plus no arkId with a known owner means a first deployment, so a record is
        // allocated. A stored arkId unknown to the ledger, or a missing owner, is refused.
        CloudPalaceArkData ledger = CloudPalaceArkData.get(level.getServer());
        CloudPalaceArkData.ArkRecord record = arkId == null ? null : ledger.record(arkId);
        if (record == null) {
            if (arkId != null || ownerId == null) return false;
            record = ledger.allocate(ownerId, ownerName);
            if (record == null) return false;
            arkId = record.identity();
            arkRevision = record.revision();
        }
        // Already deployed as this very entity at the expected revision, so nothing needs writing.
        if (record.lifecycle() == CloudPalaceArkData.Lifecycle.DEPLOYED
                && record.deployedEntityId().equals(getStringUUID()) && record.revision() == arkRevision) {
            return true;
        }
        // Re-registers this entity, dimension and packed block position, for example after a load
        // or unpacking; success returns a new revision.
        record = ledger.markDeployed(arkId, arkRevision, ownerId, getUUID(),
                level.dimension().identifier().toString(), blockPosition().asLong());
        if (record == null) return false;
        arkRevision = record.revision();
        // The cabin is only touched after the ledger accepts the deployment.
        initializeCabin(level, ledger, record);
        return true;
    }

    /** Lays the cabin floor of the Ark's cell once, when the cabin dimension is present. */
    private void initializeCabin(ServerLevel level, CloudPalaceArkData ledger, CloudPalaceArkData.ArkRecord record) {
        ServerLevel cabin = level.getServer().getLevel(CloudPalaceCabinService.CABIN_LEVEL);
        // Reads the flag from the record markDeployed returned. If the cabin dimension is absent,
        // the flag stays unset and the floor is tried at the next markDeployed.
        if (record.cabinInitialized() || cabin == null) return;
        BlockPos origin = CloudPalaceCabinService.cellOrigin(record.cellIndex());
        // betweenClosed is inclusive, so radius 4 covers 9 by 9 blocks at the origin's height.
        // Flag 3 updates neighbours and sends the change to clients.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-HULL_FLOOR_RADIUS, 0, -HULL_FLOOR_RADIUS),
                origin.offset(HULL_FLOOR_RADIUS, 0, HULL_FLOOR_RADIUS))) {
            cabin.setBlock(pos, ModBlocks.CLOUDSTONE.get().defaultBlockState(), 3);
        }
        CloudPalaceArkData.ArkRecord initialized = ledger.markCabinInitialized(arkId, arkRevision);
        // If the ledger refuses, the revision is left as is and the floor may be laid again on a
        // later deployment.
        if (initialized != null) arkRevision = initialized.revision();
    }

    /** The hull cannot be broken; only its owner packs it up. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Save keys differ from the hull item's; the world save also keeps the owner and the last
        // aegis hit time, which a hull does not.
        output.putString("Tier", vesselTier().serializedName());
        output.putInt("Fuel", fuel());
        output.putInt("Formations", entityData.get(DATA_FORMATIONS));
        output.putInt("Aegis", aegisCharge);
        output.putLong("AegisLastHit", aegisLastHit);
        if (ownerId != null) {
            output.putString("Owner", ownerId.toString());
            output.putString("OwnerName", ownerName);
        }
        if (arkId != null) {
            output.putString("ArkId", arkId.toString());
            output.putLong("ArkRevision", arkRevision);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // The tier is restored first so that setFuel clamps against the saved tier's capacity. A
        // missing or unknown name yields Grand Sword.
        entityData.set(DATA_TIER, SpiritVesselTier.byName(input.getStringOr("Tier", ""), SpiritVesselTier.GRAND_SWORD).ordinal());
        setFuel(input.getIntOr("Fuel", 0));
        entityData.set(DATA_FORMATIONS, input.getIntOr("Formations", 0));
        aegisCharge = input.getIntOr("Aegis", 0);
        aegisLastHit = input.getLongOr("AegisLastHit", 0L);
        // A missing or malformed owner becomes null, leaving the vessel ownerless and unable to
        // allocate an Ark.
        ownerId = parseUuid(input.getStringOr("Owner", ""));
        ownerName = input.getStringOr("OwnerName", "");
        arkId = parseUuid(input.getStringOr("ArkId", ""));
        arkRevision = input.getLongOr("ArkRevision", 0L);
        // Resizes the bounding box to the restored tier.
        refreshDimensions();
    }

    /**
     * Blank, null and malformed strings all map to null instead of throwing.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
