/*
 * A peaceful, persistent beast that cannot be bred and never takes damage. A hit whose source has
 * a living causing entity gives that entity Weakness and makes the beast vanish at once. Offering
 * a spirit stone makes it drop one qilin scale and leave after a 40-tick countdown. Natural
 * spawning needs the shared ground check and also open sky above the spawn position. On server
 * ticks it buffs nearby players and emits particles. The tribute flag and the remaining countdown
 * are saved and loaded, so a departure in progress carries on after a reload.
 */
package com.jalvilix.martialarts.entity.wave4;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class QilinEntity extends AbstractWaveFourAnimalEntity {
    /**
     * Set by the first accepted spirit stone and never cleared. Later stones then fall through to
     * the inherited interaction, so each qilin takes at most one tribute.
     */
    private boolean tributeReceived;
    /**
     * Remaining ticks before self-removal after a tribute; 0 means no departure is pending. It is
     * set to 40 in mobInteract and counted down in aiStep.
     */
    private int gracefulDepartureTicks;

    public QilinEntity(EntityType<? extends QilinEntity> type, Level level) {
        super(type, level);
        // Marks the entity as persistent so it is not despawned for being far from players.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health goes through BeastThreatBalance.runtimeMaxHealth, while
        // authoredEffectiveHealth reports the raw 1000.
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(1_000.0))
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ARMOR, 20.0D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends QilinEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The shared ground check must pass before the sky test runs, so both conditions are
        // required.
        if (!WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random,
                QilinEntity.class, 2_000.0D, 1, 12, true, false)) {
            return false;
        }

        return level.canSeeSky(pos);
    }

    @Override
    public double authoredEffectiveHealth() {
        return 1_000.0D;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.72D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // getEntity is the causing entity, so a projectile counts through its shooter. Sources
        // with no living cause, such as falling, do nothing here.
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            // Weakness for 200 ticks (10 s) at amplifier 1, which is level II.
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, true));
            blessingFlash(level, 28);
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.25F, 0.8F);
            // discard removes the entity without running death, so no death handling or loot
            // follows a hit.
            discard();
        }

        // Always returns false without calling super, so no source ever lowers this entity's
        // health.
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        String path = WaveFourBeastSupport.itemPath(held);
        // All four stone tiers are treated the same and give the same reward.
        boolean spiritStone = path.equals("spirit_stone_low")
                || path.equals("spirit_stone_medium")
                || path.equals("spirit_stone_high")
                || path.equals("spirit_stone_top");

        if (spiritStone && !tributeReceived) {
            // The client only reports success so the hand swings; all state changes happen on the
            // server.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }

            // On the server, a player that is not a ServerPlayer gets PASS below and nothing is
            // consumed.
            if (level() instanceof ServerLevel level && player instanceof ServerPlayer) {
                // Players with infinite materials, such as in creative mode, keep their stone.
                if (!player.hasInfiniteMaterials()) {
                    held.shrink(1);
                }

                tributeReceived = true;
                // 40 ticks is 2 s at 20 ticks per second before aiStep removes the qilin.
                gracefulDepartureTicks = 40;
                WaveFourBeastSupport.drop(this, WaveFourBeastSupport.stack("qilin_scale", 1));
                blessingFlash(level, 18);
                playSound(SoundEvents.AMETHYST_CLUSTER_HIT, 1.0F, 1.25F);
                return InteractionResult.SUCCESS_SERVER;
            }

            return InteractionResult.PASS;
        }

        return super.mobInteract(player, hand);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }

        // Every 40 ticks, up to 16 living non-spectator players within 8 blocks of the bounding
        // box get 60-tick effects. Since 60 exceeds 40, the buffs overlap and stay on while a
        // player remains near.
        if (tickCount % 40 == 0) {
            level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(8.0D),
                            player -> player.isAlive() && !player.isSpectator())
                    .stream()
                    .limit(16L)
                    .forEach(player -> {
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, true));
                        player.addEffect(new MobEffectInstance(MobEffects.LUCK, 60, 0, true, true));
                    });
        }

        if (tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 0.15D, getZ(),
                    2, getBbWidth() * 0.35D, 0.08D, getBbWidth() * 0.35D, 0.0D);
        }

        // The counter is decremented before the checks, so from 40 particles fire at 36, 32, … 4
        // and 0. The final burst shares the tick with the discard.
        if (gracefulDepartureTicks > 0) {
            gracefulDepartureTicks--;
            if (gracefulDepartureTicks % 4 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, getX(),
                        getY() + random.nextDouble() * getBbHeight(), getZ(),
                        3, 0.35D, 0.3D, 0.35D, 0.02D);
            }
            if (gracefulDepartureTicks == 0) {
                discard();
            }
        }
    }

    /**
     * count sets how many particles appear: 28 when hit and 18 when a tribute is taken.
     */
    private void blessingFlash(ServerLevel level, int count) {
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + getBbHeight() * 0.55D, getZ(),
                count, 0.65D, 0.8D, 0.65D, 0.08D);
    }

    public boolean hasReceivedTribute() {
        return tributeReceived;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Wave4TributeReceived", tributeReceived);
        output.putInt("Wave4DepartureTicks", gracefulDepartureTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Saves without these keys load as no tribute and no pending departure.
        tributeReceived = input.getBooleanOr("Wave4TributeReceived", false);
        gracefulDepartureTicks = input.getIntOr("Wave4DepartureTicks", 0);
    }
}
