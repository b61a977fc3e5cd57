/*
 * A harmless beast that cannot breed and spins spirit silk on a timer. Once its game-time deadline
 * passes, it checks that it stands on grass near certain leaf blocks. If so, it stops moving for a
 * spin period and then drops one spirit silk. The deadline is an absolute game tick and the spin
 * is a countdown. Both are saved, so the cycle survives reloads. Spawning relies entirely on the
 * shared ground check.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SilkSylphEntity extends AbstractWaveFourAnimalEntity {
    /**
     * nextDelay adds nextInt(4801), which yields 0 to 4800, so delays range from 4800 to 9600
     * ticks inclusive, 4 to 8 minutes at 20 ticks per second.
     */
    private static final int MIN_SILK_DELAY = 4_800;
    private static final int SILK_VARIANCE = 4_801;
    /**
     * 60 ticks is 3 s of standing still before the drop.
     */
    private static final int SPIN_TIME = 60;

    /**
     * An absolute game tick. A value of 0 or less, as on a fresh entity or a save without the key,
     * is replaced by a newly drawn deadline on the next server tick.
     */
    private long nextSilkAt;
    private int spinTicks;

    public SilkSylphEntity(EntityType<? extends SilkSylphEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 16.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.15D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends SilkSylphEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random,
                SilkSylphEntity.class, 40.0D, 5, 3, true, false);
    }

    @Override
    public double authoredEffectiveHealth() {
        return 16.0D;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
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
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }

        long now = level.getGameTime();
        if (nextSilkAt <= 0L) {
            nextSilkAt = now + nextDelay();
        }

        // While spinning, navigation is stopped every tick and the method returns early, so no
        // scheduling checks run mid-spin.
        if (spinTicks > 0) {
            spinTicks--;
            getNavigation().stop();
            // The decrement runs before this test, so from 60 the clouds appear at 50, 40, 30, 20,
            // 10 and 0.
            if (spinTicks % 10 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + getBbHeight() * 0.5D, getZ(),
                        2, 0.18D, 0.12D, 0.18D, 0.0D);
            }
            if (spinTicks == 0) {
                WaveFourBeastSupport.drop(this, WaveFourBeastSupport.stack("spirit_silk", 1));
                playSound(SoundEvents.WOOL_PLACE, 0.8F, 1.35F);
                // The next deadline is drawn from the time of the drop, not from when the spin
                // began.
                nextSilkAt = now + nextDelay();
            }
            return;
        }

        // Both the deadline and a grass block underfoot are required. Off grass it simply tries
        // again next tick, with no backoff.
        if (now < nextSilkAt || !level.getBlockState(blockPosition().below()).is(Blocks.GRASS_BLOCK)) {
            return;
        }

        // The helper's radius is 6 and the predicate accepts the ginkgo leaves id or any id ending
        // in spirit_leaves.
        boolean nearGinkgo = WaveFourBeastSupport.hasLoadedBlockPath(level, blockPosition(), 6,
                path -> path.equals("jadeheart_ginkgo_leaves") || path.endsWith("spirit_leaves"));
        if (nearGinkgo) {
            spinTicks = SPIN_TIME;
        } else {
            // Without leaves nearby, the next attempt is pushed 400 ticks (20 s) later instead of
            // scanning every tick.
            nextSilkAt = now + 400L;
        }
    }

    private int nextDelay() {
        return MIN_SILK_DELAY + random.nextInt(SILK_VARIANCE);
    }

    public boolean isSpinningSilk() {
        return spinTicks > 0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putLong("Wave4NextSilkAt", nextSilkAt);
        output.putInt("Wave4SpinTicks", spinTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        nextSilkAt = input.getLongOr("Wave4NextSilkAt", 0L);
        spinTicks = input.getIntOr("Wave4SpinTicks", 0);
    }
}
