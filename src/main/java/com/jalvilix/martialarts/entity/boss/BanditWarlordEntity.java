/*
 * Defines a persistent bandit boss monster. It shows a red boss bar to players who track it, syncs
 * ki and stamina values, and targets players and qualifying puppets while sparing faction allies.
 * canAttack, doHurtTarget, hurtServer and aiStep share the faction rules, and each server tick
 * updates the bar and drops invalid targets. The same tick equips the saber once, runs blood-demon
 * techniques whose use feeds the ki update, tries a leap on its cooldown, and applies the frenzy
 * effects below 40% health.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.entity.BanditFaction;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.MartialNpc;
import com.jalvilix.martialarts.entity.MartialNpcKi;
import com.jalvilix.martialarts.entity.MobTechniques;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Bandit boss: saber wielder with a leap, blood demon techniques and a low-health frenzy. */
public class BanditWarlordEntity extends Monster implements BossEntity, MartialNpc {

    /**
     * Synced integers read by kiEnergy and kiStamina and passed to MartialNpcKi.serverTick each
     * tick; both start at 100 in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> DATA_KI = SynchedEntityData.defineId(BanditWarlordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAMINA = SynchedEntityData.defineId(BanditWarlordEntity.class, EntityDataSerializers.INT);

    /**
     * A fixed identifier lets the frenzy check detect that the speed modifier is already present,
     * so it is never stacked.
     */
    private static final Identifier FRENZY_SPEED_ID = Identifier.fromNamespaceAndPath("martialarts", "warlord_frenzy");

    /**
     * The bar title is taken from the display name when the entity is built.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Mth.createInsecureUUID(random), getDisplayName(),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Starts false for every new instance, so the saber is set on that instance's first server
     * tick.
     */
    private boolean initialized = false;
    /**
     * Countdown in ticks, handed to and returned from MobTechniques.tickBoss each tick.
     */
    private int techniqueCooldown = 40;
    /**
     * Ticks until the next leap; it is reset to 120 after each leap.
     */
    private int leapCooldown = 80;

    public BanditWarlordEntity(EntityType<? extends BanditWarlordEntity> type, Level level) {
        super(type, level);
        // Combined with requiresCustomPersistence, this keeps the boss from being despawned.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0)
                .add(Attributes.ATTACK_DAMAGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_KI, 100);
        builder.define(DATA_STAMINA, 100);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Damage from evil martial artists or other warlords does not start a retaliation.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, EvilMartialArtistEntity.class, BanditWarlordEntity.class));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Puppets are chosen only when they count as righteous bandit targets in the current
        // level.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, CultivationPuppetEntity.class, true, (target, level) ->
                target instanceof CultivationPuppetEntity puppet && puppet.isRighteousBanditTarget(level)));
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // && binds tighter than ||, so this is three alternatives: faction allies, puppets that
        // are evil bandit allies on the server, or the default ally rule.
        return BanditFaction.areAllies(this, other)
                || other instanceof CultivationPuppetEntity puppet && this.level() instanceof ServerLevel serverLevel
                && puppet.isEvilBanditAlly(serverLevel)
                || super.considersEntityAsAlly(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // On the client, or for a puppet that is not a righteous target, the attack is refused
        // before the faction check.
        if (target instanceof CultivationPuppetEntity puppet
                && (!(this.level() instanceof ServerLevel serverLevel)
                || !puppet.isRighteousBanditTarget(serverLevel))) {
            return false;
        }
        return !BanditFaction.areAllies(this, target) && super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The rule is checked again at the moment of the hit, so a target that became invalid
        // after it was chosen is not struck.
        if (target instanceof LivingEntity living && !canAttack(living)) return false;
        return super.doHurtTarget(level, target);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Faction friendly fire is cancelled, and any retaliation it started is cleared.
        if (BanditFaction.isFriendlyFire(this, source)) {
            BanditFaction.clearFriendlyRetaliation(this);
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override public int bossXp() { return 60; }
    @Override public int kiEnergy() { return entityData.get(DATA_KI); }
    @Override public int kiStamina() { return entityData.get(DATA_STAMINA); }
    /**
     * With 900 max health, the frenzy starts below 360.
     */
    public boolean frenzied() { return getHealth() < getMaxHealth() * 0.4F; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        bossEvent.setProgress(getHealth() / getMaxHealth());

        // Clears retaliation when the current target is a faction ally, before the canAttack check
        // below also drops that target.
        if (BanditFaction.areAllies(this, getTarget())) {
            BanditFaction.clearFriendlyRetaliation(this);
        }
        if (getTarget() != null && !canAttack(getTarget())) {
            setTarget(null);
            getNavigation().stop();
        }

        if (!initialized) {
            initialized = true;
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.WARLORDS_SABER.get()));
            setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }

        // Techniques; a raised cooldown means one was just used.
        int before = techniqueCooldown;
        techniqueCooldown = MobTechniques.tickBoss(this, FightingStyle.BLOOD_DEMON, 5, techniqueCooldown);
        // before is captured ahead of the technique call, so the comparison tells the ki update
        // whether a technique fired this tick.
        MartialNpcKi.serverTick(this, DATA_KI, DATA_STAMINA, techniqueCooldown > before);

        // Leap toward a target at mid range.
        if (leapCooldown > 0) { leapCooldown--; }
        else {
            // Once the cooldown reaches 0, this check repeats every tick until the conditions
            // hold, and the cooldown stays at 0 until then.
            LivingEntity target = getTarget();
            if (target != null && target.isAlive() && onGround()) {
                double dist = distanceTo(target);
                // Both range bounds are exclusive, so targets 5 or fewer blocks away are left to
                // melee.
                if (dist > 5 && dist < 14) {
                    Vec3 toward = target.position().subtract(position()).normalize();
                    setDeltaMovement(toward.x * 0.9, 0.55, toward.z * 0.9);
                    // Setting hurtMarked makes the new velocity reach clients, so the leap is
                    // seen.
                    hurtMarked = true;
                    leapCooldown = 120;
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8F, 1.4F);
                }
            }
        }

        // Frenzy below 40%: speed up, and show it.
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            if (frenzied() && !speed.hasModifier(FRENZY_SPEED_ID)) {
                // ADD_MULTIPLIED_TOTAL scales the final speed by 1.25, so a base speed of 0.34
                // becomes 0.425. The roar plays only when the modifier is first added.
                speed.addTransientModifier(new AttributeModifier(FRENZY_SPEED_ID, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2F, 0.7F);
            }
        }
        // Once per second (every 20 ticks) while frenzied, a burst of 10 dust particles shows the
        // state.
        if (frenzied() && tickCount % 20 == 0) {
            level.sendParticles(new DustParticleOptions(0xCC0000, 1.4F), getX(), getY() + 1.0, getZ(), 10, 0.4, 0.6, 0.4, 0.0);
        }
    }

    /**
     * Players see the boss bar only while they track the entity.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); bossEvent.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossEvent.removePlayer(player); }
    @Override public boolean requiresCustomPersistence() { return true; }
}
