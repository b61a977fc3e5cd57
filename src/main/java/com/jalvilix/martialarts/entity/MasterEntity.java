/*
 * A persistent orthodox master whose style, ki and stamina live in synched entity data, so clients
 * can read them. Only the style id and an init flag are saved. On his first server tick he rolls a
 * good style if none is set, takes his spawn point as a 16-block home, and equips a weapon for
 * that style. After that, each server tick advances his technique cooldown and feeds its outcome
 * into ki and stamina upkeep. A main-hand use on the server asks the aura check whether to open
 * his teaching dialog.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.network.Payloads;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Persistent orthodox master of one of the three good styles. Teaches that style to players his
 * aura check accepts and uses its techniques in combat.
 */
public class MasterEntity extends PathfinderMob implements MartialNpc {
    /**
     * Style id. getStyle turns it back into a FightingStyle through byId; getStyleId returns it
     * raw for saving and for the dialog payload.
     */
    private static final EntityDataAccessor<Integer> DATA_STYLE =
            SynchedEntityData.defineId(MasterEntity.class, EntityDataSerializers.INT);
    /**
     * Ki and stamina both start at 100. MartialNpcKi.serverTick updates them each server tick, and
     * kiEnergy and kiStamina read them back.
     */
    private static final EntityDataAccessor<Integer> DATA_KI =
            SynchedEntityData.defineId(MasterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAMINA =
            SynchedEntityData.defineId(MasterEntity.class, EntityDataSerializers.INT);

    /**
     * Persisted as MartialInit, so style, home and weapon are set once per entity, not again on
     * every reload.
     */
    private boolean initialized = false;

    /** Ticks until he next deploys a technique. */
    private int techniqueCooldown = 30;

    public MasterEntity(EntityType<? extends MasterEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The false flag stops him chasing a target he can no longer see.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.3));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        // A master only fights back; he hunts nobody on his own.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // NONE marks a master whose style is rolled on his first server tick.
        builder.define(DATA_STYLE, FightingStyle.NONE.id());
        builder.define(DATA_KI, 100);
        builder.define(DATA_STAMINA, 100);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        // Because the flag is saved, a reloaded master skips this block. His style, home and
        // weapon are not rolled or handed out again.
        if (!initialized) {
            initialized = true;
            if (getStyle() == FightingStyle.NONE) {
                FightingStyle[] styles = FightingStyle.GOOD_STYLES;
                // Each of the GOOD_STYLES has an equal chance.
                entityData.set(DATA_STYLE, styles[getRandom().nextInt(styles.length)].id());
            }
            // A home radius of -1 means no home is set; the spawn position becomes a 16-block home.
            if (getHomeRadius() == -1) {
                setHomeTo(blockPosition(), 16);
            }
            // This must run after the style roll so the weapon matches the final style, not NONE.
            CombatGear.equipWeapon(this, getStyle(), 0.8F);
        }

        // The cooldown is recorded before MobTechniques.tick so the two values can be compared.
        int cooldownBefore = techniqueCooldown;
        techniqueCooldown = MobTechniques.tick(this, getStyle(), 3, techniqueCooldown);
        // The flag is true only when the returned cooldown is higher than before, meaning it was
        // raised this tick rather than counted down.
        MartialNpcKi.serverTick(this, DATA_KI, DATA_STAMINA, techniqueCooldown > cooldownBefore);
    }

    @Override
    public int kiEnergy() {
        return entityData.get(DATA_KI);
    }

    @Override
    public int kiStamina() {
        return entityData.get(DATA_STAMINA);
    }

    public FightingStyle getStyle() {
        return FightingStyle.byId(entityData.get(DATA_STYLE));
    }

    public int getStyleId() {
        return entityData.get(DATA_STYLE);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("MartialStyle", getStyleId());
        output.putBoolean("MartialInit", initialized);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing MartialStyle reads as NONE and a missing MartialInit as false. An entity saved
        // without these tags is therefore set up afresh on its next tick.
        entityData.set(DATA_STYLE, input.getIntOr("MartialStyle", FightingStyle.NONE.id()));
        initialized = input.getBooleanOr("MartialInit", false);
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click opens the dialog at most once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // A rejected player gets only a system message. An accepted one gets a dialog payload
            // carrying this entity's id, his style id and the master teacher kind.
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(serverPlayer, this)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.master_rejects"));
            } else {
                PacketDistributor.sendToPlayer(serverPlayer,
                        new Payloads.OpenDialogPayload(getId(), getStyleId(), Payloads.TEACHER_MASTER));
            }
        }
        // This is returned for every main-hand use on the server, whether the player was accepted
        // or rejected.
        return InteractionResult.SUCCESS_SERVER;
    }
}
