/*
 * Defines a passive animal that spawns in groups, flees when hurt and wanders idly. Its goal list
 * has no attack, and both breeding hooks are shut off: no item is food, and no offspring is
 * produced. Its spawn rule goes through the same ground helper the hunters use.
 */
package com.jalvilix.martialarts.entity.wave4;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Small peaceful drifter of bright places; it cannot be bred.
 */
public final class GoldenSpiritToadEntity extends AbstractWaveFourAnimalEntity {
	public GoldenSpiritToadEntity(EntityType<? extends GoldenSpiritToadEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Built on the animal attribute base instead of the monster one, and no ATTACK_DAMAGE is
		// added.
		return Animal.createAnimalAttributes()
			.add(Attributes.MAX_HEALTH, BeastThreatBalance.GOLDEN_TOAD_HEALTH)
			.add(Attributes.MOVEMENT_SPEED, 0.2D)
			.add(Attributes.FOLLOW_RANGE, 16.0D);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends GoldenSpiritToadEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// Same ground helper and argument order as the bone serpent and cinder hound, with the two
		// flags the other way round from theirs.
		return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random, GoldenSpiritToadEntity.class, 40.0D, 4, 3, true, false);
	}

	@Override
	public double authoredEffectiveHealth() {
		return BeastThreatBalance.GOLDEN_TOAD_HEALTH;
	}

	@Override
	protected void registerGoals() {
		// A lower priority number wins when goals compete. Floating comes first to keep the toad
		// at the water surface, then panic at 1.3 times speed once hurt, ahead of idle strolling
		// at 0.7 and looking around.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, new PanicGoal(this, 1.3D));
		this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
		// Turns to watch players within 6 blocks.
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// Since no item counts as food, players cannot feed the toad into breeding mode.
		return false;
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
		// Returning null means any breeding attempt yields no offspring; isFood already keeps one
		// from starting.
		return null;
	}
}
