/*
 * Defines a persistent trainer NPC whose fighting style, ki and stamina are synced to clients as
 * integers. On its first server tick it sets a home at its position if none exists and equips a
 * weapon for its style, and a saved flag keeps that from repeating after reload. Each server tick
 * after that advances its technique cooldown and feeds whether a technique fired into the shared
 * NPC ki update. Right-clicking with the main hand either sends the player a rejection message or
 * opens the trainer dialog on the client, depending on the aura check.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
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
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Persistent orthodox grandmaster. Opens the trainer dialog for players his aura check accepts and
 * uses his style's techniques in combat.
 */
public class GrandmasterEntity extends PathfinderMob implements MartialNpc {
    /**
     * Style is stored as its integer id, and getStyle maps it back through FightingStyle.byId.
     */
    private static final EntityDataAccessor<Integer> DATA_STYLE =
            SynchedEntityData.defineId(GrandmasterEntity.class, EntityDataSerializers.INT);
    /**
     * Ki and stamina start at 100 and are changed only through MartialNpcKi.serverTick.
     */
    private static final EntityDataAccessor<Integer> DATA_KI =
            SynchedEntityData.defineId(GrandmasterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAMINA =
            SynchedEntityData.defineId(GrandmasterEntity.class, EntityDataSerializers.INT);

    /**
     * Saved as MartialInit so home setup and weapon equipping run once per entity, not on every
     * load.
     */
    private boolean initialized = false;

    /** Ticks until he next deploys a signature technique. */
    private int techniqueCooldown = 30;

    public GrandmasterEntity(EntityType<? extends GrandmasterEntity> type, Level level) {
        super(type, level);
        // Marked persistent so he does not despawn like an ordinary mob.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // High health, armour and full knockback resistance make him a boss-grade fighter; follow
        // range 32 also bounds how far his target goals look.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.ATTACK_DAMAGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so floating and melee come before wandering and idle looking.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.15, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.3));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Retaliates first and calls nearby allies of his type to join.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Only mobs that SpiritBeastEcology flags as automatic combat threats are attacked
        // unprovoked.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Mob.class, true,
                (target, level) -> target instanceof Mob mob && SpiritBeastEcology.isAutomaticCombatThreat(mob)));
        // He is the orthodox teacher: a perceived demonic cultivator draws his guard too.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true,
                (target, level) -> target instanceof ServerPlayer player
                        && AuraAlignmentService.perceivedPath(player, this)
                        == MartialData.CultivationPath.DEMONIC));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Phoenix is the style until saved data overrides it in readAdditionalSaveData.
        builder.define(DATA_STYLE, FightingStyle.PHOENIX.id());
        builder.define(DATA_KI, 100);
        builder.define(DATA_STAMINA, 100);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        if (!initialized) {
            initialized = true;
            // A home radius of -1 is treated as no home yet; he is then tied to his spawn block
            // with radius 20.
            if (getHomeRadius() == -1) {
                setHomeTo(blockPosition(), 20);
            }
            CombatGear.equipWeapon(this, getStyle(), 1.0F);
        }

        // A rise in the cooldown means a technique was just used this tick.
        int cooldownBefore = techniqueCooldown;
        // MobTechniques.tick returns the new cooldown; for example 3 falling to 2 reports no
        // technique, while 2 jumping back to a larger value reports that one was used, which
        // MartialNpcKi receives as true.
        techniqueCooldown = MobTechniques.tick(this, getStyle(), 5, techniqueCooldown);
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
        // Raw id for saving and for the dialog payload, skipping the enum lookup.
        return entityData.get(DATA_STYLE);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Keys written here must match those read in readAdditionalSaveData.
        output.putInt("MartialStyle", getStyleId());
        output.putBoolean("MartialInit", initialized);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        entityData.set(DATA_STYLE, input.getIntOr("MartialStyle", FightingStyle.PHOENIX.id()));
        // Data without MartialInit reads as false, so setup runs again on the next tick.
        initialized = input.getBooleanOr("MartialInit", false);
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Always true, matching the persistence flag set in the constructor.
        return true;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so one right-click does not run the dialog twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) {
            // The client only reports success; the aura check and the packet happen on the server.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(serverPlayer, this)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.grandmaster_rejects"));
            } else {
                // The payload carries this entity's network id and style id so the client dialog
                // can refer back to him.
                PacketDistributor.sendToPlayer(serverPlayer,
                        new Payloads.OpenDialogPayload(getId(), getStyleId(), 2));
            }
        }
        // Returned even when the player is not a ServerPlayer, so the click is consumed either
        // way.
        return InteractionResult.SUCCESS_SERVER;
    }
}
