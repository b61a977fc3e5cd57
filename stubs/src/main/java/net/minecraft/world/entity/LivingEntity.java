// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.effect.MobEffects;

import net.neoforged.neoforge.common.damagesource.DamageContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraft.world.item.component.Consumable;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps health, absorption, effects, equipment and the attribute modifiers that equipped items
 * give, and runs damage through the NeoForge incoming-damage, death, drops and damage events.
 * Unlike the game, it has no hurt cooldown and removes a dead entity at once, and its travel,
 * swing and line-of-sight checks are much reduced.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private BlockPos sleepingPos;
    private final Brain<?> brain = new Brain<>();
    protected float xxa;
    protected float yya;
    protected float zza;
    private float speed;
    protected boolean jumping;
    public boolean swinging;
    public int hurtTime;
    private boolean fallFlying;
    public float yBodyRot;
    public float yHeadRot;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = EntityAttributeCreationEvent.supplierFor(type);
        this.attributes = (supplier != null ? supplier : createLivingAttributes().build()).createMap();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.FLYING_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.store("attributes", com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING,
                com.mojang.serialization.Codec.DOUBLE), attributes.saveBaseValues());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("attributes", com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING,
                com.mojang.serialization.Codec.DOUBLE)).ifPresent(attributes::loadBaseValues);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }

    // ---- attributes ----
    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // ---- health ----
    /** Size from age; nothing is a baby here, so it is 1. */
    public float getAgeScale() {
        return 1.0f;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No LivingHealEvent is posted here, unlike NeoForge, where that event may change or
        // cancel the amount before any healing.
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Replaces an active effect of the same kind unless that one has a higher amplifier, and
        // posts no effect events; the game instead merges an equal or weaker instance into the
        // active one, keeping the longer duration, and lets effect events veto or observe the
        // change.
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current != null && current.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    @Override
    public boolean isInvisibleTo(Player player) {
        // Only the invisibility effect counts here, for every viewer; the game checks the
        // invisible flag and lets spectators, and teammates who can see friendly invisibles, see
        // the entity.
        return hasEffect(MobEffects.INVISIBILITY);
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** The slot an equippable item goes to; anything else is held in the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equippable equippable = stack.getOrDefault(DataComponents.EQUIPPABLE, null);
        return equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND;
    }

    /**
     * A stack that came into or left a slot since the last look adds or takes away the attribute
     * modifiers it gives in that slot. The host looks each tick; the launcher also after putting a
     * stack in hand, as that tick would before the next input.
     */
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(before, now)) continue;
            before.forEachModifier(slot, (attribute, modifier) -> {
                if (getAttribute(attribute) != null) getAttribute(attribute).removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                if (getAttribute(attribute) != null) getAttribute(attribute).addTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- combat ----
    /**
     * The damage path: LivingIncomingDamageEvent may cancel or change the amount, armour takes its
     * share (unless the damage type bypasses it), absorption is used up next, death (or a held totem)
     * follows at zero health, then LivingDamageEvent.Post reports what was dealt.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // There is no invulnerability window after a hit, so each call lands with its full amount,
        // unlike the game, which ignores or lessens hits for about ten ticks after one lands;
        // shields, protection enchantments and the resistance effect are not applied either.
        if (isRemoved() || dead || isDeadOrDying()
                || isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) {
            return false;
        }
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            container.setReduction(DamageContainer.Reduction.ARMOR, container.getNewDamage() - damageAfterArmor(container.getNewDamage()));
        }
        float dealt = Math.max(0.0F, container.getNewDamage());
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) {
                setLastHurtByPlayer(player, 100);
            }
        }
        container.setReduction(DamageContainer.Reduction.ABSORPTION, Math.min(getAbsorptionAmount(), dealt));
        setAbsorptionAmount(getAbsorptionAmount() - container.getReduction(DamageContainer.Reduction.ABSORPTION));
        setHealth(getHealth() - Math.max(0.0F, container.getNewDamage()));
        hurtTime = 10;
        if (isDeadOrDying() && !checkTotemDeathProtection()) {
            die(source);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dealt));
        return true;
    }

    /**
     * The game's armour rule: armour points take 4% of the damage each, from at least a fifth of the
     * armour up to 20 points, fewer the harder the hit against the toughness.
     */
    private float damageAfterArmor(float damage) {
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float points = Math.min(20.0F, Math.max(armor / 5.0F, armor - 4.0F * damage / (toughness + 8.0F)));
        return damage * (1.0F - points / 25.0F);
    }

    /** A totem of undying in either hand is used up and leaves the entity at one health. */
    private boolean checkTotemDeathProtection() {
        // The totem only restores one health here: unlike the game, it gives no regeneration,
        // absorption or fire resistance, clears no effects, and also saves from damage that
        // bypasses invulnerability, such as falling out of the world.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = getItemInHand(hand);
            if (held.is(Items.TOTEM_OF_UNDYING)) {
                held.shrink(1);
                setHealth(1.0F);
                return true;
            }
        }
        return false;
    }

    /** Death: LivingDeathEvent may cancel it; otherwise the entity is removed as killed. */
    private void die(DamageSource source) {
        if (dead || isRemoved()) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
            // A mob's experience: the event only (the stand-in has no experience orbs).
            if (this instanceof Mob mob) NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, mob.xpReward));
        }
        // Removal is immediate, unlike the game, where a dead entity stays in the level through
        // its death animation and is removed about a second later.
        remove(RemovalReason.KILLED);
    }

    /** Collects what the entity drops and hands it to LivingDropsEvent, which may cancel the drops. */
    private void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        capturedDrops = new ArrayList<>();
        try {
            net.minecraft.world.level.storage.loot.LootTable.entityDrops(EntityType.getKey(getType()), getRandom())
                    .forEach(stack -> spawnAtLocation(level, stack));
            dropCustomDeathLoot(level, source, lastHurtByPlayer != null);
        } finally {
            List<ItemEntity> drops = capturedDrops;
            capturedDrops = null;
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops)).isCanceled()) {
                drops.forEach(level::addFreshEntity);
            }
        }
    }

    /** Drops beyond the loot table; subclasses add their own here. */
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    public boolean canAttack(LivingEntity target) {
        // The game also refuses player targets on peaceful difficulty; here only creative and
        // spectator players are refused.
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    public void setLastHurtByPlayer(Player player, int memoryTime) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerMemoryTime = memoryTime;
    }

    public int getLastHurtByPlayerMemoryTime() {
        return lastHurtByPlayerMemoryTime;
    }

    /** Pushes away from (x, z) by the strength, less the knockback resistance. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0D || length < 1.0E-5D) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0D - x / length * strength, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength)
                : motion.y, motion.z / 2.0D - z / length * strength);
    }

    /** A living entity can be hit by projectiles until it is removed. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** No blocks block sight in the stand-in: any entity in the same dimension is in sight (the client sees the server's entities). */
    public boolean hasLineOfSight(Entity other) {
        return other.level().dimension().equals(level().dimension());
    }

    /** Starts using the held item over its consume time, unless LivingEntityUseItemEvent.Start is cancelled. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack)).isCanceled()) {
            return;
        }
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        useItem = stack;
        usedItemHand = hand;
        useItemRemaining = consumable == null ? 0 : (int) (consumable.consumeSeconds() * 20.0F);
    }

    /** Each tick of a use while the item stays in hand: a Tick event; at the end finishUsingItem and the Finish event. */
    private void updatingUsingItem() {
        if (useItem.isEmpty()) {
            return;
        }
        if (getItemInHand(usedItemHand) != useItem) {
            stopUsingItem();
            return;
        }
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem));
        if (--useItemRemaining > 0) {
            return;
        }
        ItemStack used = useItem.copy();
        ItemStack left = EventHooks.onItemUseFinish(this, used, 0, useItem.finishUsingItem(level(), this));
        if (left != useItem) {
            setItemInHand(usedItemHand, left);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        this.fallFlying = false;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swing(hand);
    }

    /** Progress 0..1 of the arm swing for drawing; the stand-in tracks no swing animation. */
    public float getAttackAnim(float partialTick) {
        return 0.0F;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Moves straight there, without looking for free space. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport) {
        setPos(x, y, z);
        return true;
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    // ---- sleeping ----
    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void startSleeping(BlockPos pos) {
        this.sleepingPos = pos;
        setPos(pos.getX() + 0.5D, pos.getY() + 0.6875D, pos.getZ() + 0.5D);
    }

    public void stopSleeping() {
        this.sleepingPos = null;
    }

    // ---- ticking ----
    /** One tick: the entity's own tick, effects counting down, then the living step. */
    @Override
    public void tick() {
        super.tick();
        detectEquipmentUpdates();
        activeEffects.values().removeIf(effect -> !effect.tickDown());
        if (hurtTime > 0) {
            hurtTime--;
        }
        updatingUsingItem();
        aiStep();
        swinging = false;
    }

    public void aiStep() {
    }

    public void travel(Vec3 input) {
        // Only the current motion is applied: the input, gravity, drag and friction that the
        // game's travel uses are all ignored, so nothing slows the entity here.
        move(MoverType.SELF, getDeltaMovement());
    }

    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        moveRelative(0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
    }

    protected void travelFlying(Vec3 input, float speed) {
        moveRelative(speed, input);
        move(MoverType.SELF, getDeltaMovement());
    }
}
