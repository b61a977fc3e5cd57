/*
 * A four-slot forge that turns one or two inputs into a result using spiritual heat from its heat
 * slot or from earth fire. On each server tick it works out the current recipe from the inputs: an
 * artifact refinement, a vessel assembly, a spirit alloy, or vanilla smelting of a single input.
 * It then checks vessel mastery and output space, reads the heat, and turns heat into cook
 * progress. When progress reaches the total, it crafts, consumes inputs and unbinds the refiner;
 * without heat or valid work, progress decays. The refiner is the last player to open the menu
 * nearby and is bound for the length of a cycle. Heat and cook values reach the menu through
 * `ContainerData`.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.artifact.ArtifactRefinementRecipe;
import com.jalvilix.martialarts.artifact.ArtifactRefinementService;
import com.jalvilix.martialarts.artifact.SpiritVesselForgeRecipe;
import com.jalvilix.martialarts.block.SpiritForgeBlock;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.inventory.SpiritForgeMenu;
import com.jalvilix.martialarts.item.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class SpiritForgeBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
	public static final int SLOT_INPUT_A = 0;
	public static final int SLOT_INPUT_B = 1;
	public static final int SLOT_HEAT = 2;
	public static final int SLOT_RESULT = 3;
	/**
	 * An alias of `SLOT_HEAT`, so both names refer to slot 2.
	 */
	public static final int SLOT_FUEL = SLOT_HEAT;
	public static final int NUM_DATA = 4;

	/**
	 * Automation inserts into the inputs from the top, extracts the result from the bottom, and
	 * uses the heat slot plus both inputs from the sides.
	 */
	private static final int[] SLOTS_UP = {SLOT_INPUT_A, SLOT_INPUT_B};
	private static final int[] SLOTS_DOWN = {SLOT_RESULT};
	private static final int[] SLOTS_SIDE = {SLOT_FUEL, SLOT_INPUT_A, SLOT_INPUT_B};
	private static final PlayerFeedback.FeedbackKey MASTERY_FEEDBACK = PlayerFeedback.key(
			"spirit_forge",
			"vessel_mastery");

	private NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
	private int heatCode;
	private int heatPower;
	private int cook;
	private int cookTotal;
	/**
	 * Heat below one `NORMAL_POWER` step carries over between ticks; load clamps it to [0,
	 * `NORMAL_POWER` - 1].
	 */
	private int heatRemainder;
	/**
	 * Set when a server player opens the menu, together with the game time in `lastRefinerAt`.
	 */
	private @Nullable UUID lastRefiner;
	private long lastRefinerAt;
	/**
	 * Bound while `cycleRefinerLocked` is true; it can be null while locked when no refiner was
	 * present as the cycle started.
	 */
	private @Nullable UUID cycleRefiner;
	private boolean cycleRefinerLocked;
	/**
	 * Game time of the last mastery warning, used to send at most one warning per 80 ticks.
	 */
	private long lastMasteryWarningAt;

	private final RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> quickCheck =
			RecipeManager.createCheck(RecipeType.SMELTING);

	/**
	 * Indices 0 to 3 expose heat code, heat power, cook and cook total, matching `NUM_DATA`.
	 */
	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int id) {
			return switch (id) {
				case 0 -> heatCode;
				case 1 -> heatPower;
				case 2 -> cook;
				case 3 -> cookTotal;
				default -> 0;
			};
		}

		@Override
		public void set(int id, int value) {
			switch (id) {
				case 0 -> heatCode = value;
				case 1 -> heatPower = value;
				case 2 -> cook = value;
				case 3 -> cookTotal = value;
				default -> {
				}
			}
		}

		@Override
		public int getCount() {
			return NUM_DATA;
		}
	};

	public SpiritForgeBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SPIRIT_FORGE.get(), pos, state);
	}

	@Override
	protected Component getDefaultName() {
		return Component.translatable("container.martialarts.spirit_forge");
	}

	@Override
	public int getContainerSize() {
		return items.size();
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		return items;
	}

	@Override
	protected void setItems(NonNullList<ItemStack> list) {
		items = list;
	}

	@Override
	protected AbstractContainerMenu createMenu(int id, Inventory inv) {
		// Only server-side openers are recorded as refiners.
		if (inv.player instanceof ServerPlayer player) {
			lastRefiner = player.getUUID();
			lastRefinerAt = player.level().getGameTime();
			setChanged();
		}
		return new SpiritForgeMenu(id, inv, this, data);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		// A fresh list sized to the container means slots absent from the save load as empty.
		items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
		ContainerHelper.loadAllItems(in, items);
		cook = in.getIntOr("cooking_time_spent", 0);
		cookTotal = in.getIntOr("cooking_total_time", 0);
		heatRemainder = Mth.clamp(in.getIntOr("heat_remainder", 0), 0, SpiritualHeat.NORMAL_POWER - 1);
		var refiner = in.getStringOr("last_refiner", "");
		// A malformed UUID string loads as null instead of failing the load.
		try {
			lastRefiner = refiner.isBlank() ? null : UUID.fromString(refiner);
		} catch (IllegalArgumentException ignored) {
			lastRefiner = null;
		}
		lastRefinerAt = in.getLongOr("last_refiner_at", 0L);
		var cycleOwner = in.getStringOr("cycle_refiner", "");
		try {
			cycleRefiner = cycleOwner.isBlank() ? null : UUID.fromString(cycleOwner);
		} catch (IllegalArgumentException ignored) {
			cycleRefiner = null;
		}
		// A lock survives loading only while a cycle is in progress (cook > 0); otherwise the
		// bound refiner is dropped.
		cycleRefinerLocked = in.getBooleanOr("cycle_refiner_locked", false) && cook > 0;
		if (!cycleRefinerLocked) {
			cycleRefiner = null;
		}
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putInt("inventory_schema", 2);
		out.putInt("cooking_time_spent", cook);
		out.putInt("cooking_total_time", cookTotal);
		out.putInt("heat_remainder", heatRemainder);
		out.putString("last_refiner", lastRefiner == null ? "" : lastRefiner.toString());
		out.putLong("last_refiner_at", lastRefinerAt);
		out.putString("cycle_refiner", cycleRefiner == null ? "" : cycleRefiner.toString());
		out.putBoolean("cycle_refiner_locked", cycleRefinerLocked);
		ContainerHelper.saveAllItems(out, items);
	}

	public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, SpiritForgeBlockEntity be) {
		boolean wasLit = state.getValue(SpiritForgeBlock.LIT);
		boolean changed = false;
		// Clears a lock left over from a cycle that no longer has any progress.
		if (be.cook <= 0 && be.cycleRefinerLocked) {
			be.clearCycleRefiner();
			changed = true;
		}
		ForgeResult result = be.currentResult(level);
		// While locked, only the bound player counts; otherwise it is the recent opener, if still
		// within range.
		ServerPlayer activeRefiner = be.cycleRefinerLocked ? be.lockedRefiner(level) : be.activeRefiner(level);
		// Mastery gates only vessel assemblies; with no result this is true, but `canWork` is
		// still false.
		boolean masteryReady = result == null
				|| result.vesselAssembly() == null
				|| result.vesselAssembly().canAssemble(activeRefiner);
		boolean canWork = result != null && masteryReady && be.canOutput(result);
		// The detail passed along is "required:current", for example "3:1" when 3 mastery is
		// needed and the player has 1.
		if (result != null
				&& result.vesselAssembly() != null
				&& !masteryReady
				&& activeRefiner != null
				&& level.getGameTime() - be.lastMasteryWarningAt >= 80L) {
			be.lastMasteryWarningAt = level.getGameTime();
			int requiredMastery = result.vesselAssembly().requiredMastery();
			int currentMastery = CraftPathData.get(activeRefiner).refinementMastery();
			PlayerFeedback.status(
					activeRefiner,
					MASTERY_FEEDBACK,
					requiredMastery + ":" + currentMastery,
					PlayerFeedback.Priority.WARNING,
					Component.translatable(
							"message.martialarts.vessel_forge_mastery",
							requiredMastery,
							currentMastery));
		}
		ItemStack fuelStack = be.items.get(SLOT_HEAT);
		SpiritualHeat.HeatSource heat = SpiritualHeat.forForging(level, pos, fuelStack);
		// `changed` is set only when the heat actually differs from the stored values.
		if (be.heatCode != heat.code() || be.heatPower != heat.power()) {
			be.heatCode = heat.code();
			be.heatPower = heat.power();
			changed = true;
		}
		if (heat.available() && canWork) {
			// Re-reading through `lockedRefiner` yields null if no player was bound or the bound
			// player has left the range.
			if (!be.cycleRefinerLocked) {
				// The refiner present when a cycle starts stays bound to it until it finishes or cools off.
				be.lockCycleRefiner(activeRefiner);
				activeRefiner = be.lockedRefiner(level);
				changed = true;
			}
			// With power 1500 and remainder 0: tick one gives 1500 → cook+1, remainder 500; tick
			// two gives 2000 → cook+2, remainder 0. Power 500 advances one step every two ticks.
			be.heatRemainder += heat.power();
			// Each full NORMAL_POWER of heat advances cooking by one step; the rest carries over.
			while (be.heatRemainder >= SpiritualHeat.NORMAL_POWER && be.cook < result.totalTime()) {
				be.heatRemainder -= SpiritualHeat.NORMAL_POWER;
				be.cook++;
			}
			changed = true;
			// Cook and remainder are reset before crafting, and the refiner is unbound afterwards,
			// so the next cycle starts clean.
			if (be.cook >= result.totalTime()) {
				be.cook = 0;
				be.heatRemainder = 0;
				be.craft(level, result, activeRefiner);
				be.clearCycleRefiner();
				changed = true;
			}
		} else if (be.cook > 0) {
			be.cook = Mth.clamp(be.cook - 2, 0, be.cookTotal);
			be.heatRemainder = 0;
			changed = true;
			if (be.cook == 0) {
				be.clearCycleRefiner();
			}
		}
		// `LIT` follows heat-and-work, and the block state is rewritten only when that value
		// flips.
		boolean isLit = heat.available() && canWork;
		if (wasLit != isLit) {
			changed = true;
			level.setBlock(pos, state.setValue(SpiritForgeBlock.LIT, isLit), Block.UPDATE_ALL);
		}
		if (changed) {
			setChanged(level, pos, state);
		}
	}

	/**
	 * Also sets `cookTotal` as a side effect. With both inputs filled it tries refinement, then
	 * vessel, then alloy, and returns null if none matches, without trying smelting. Smelting
	 * applies only when exactly one input holds items.
	 */
	private @Nullable ForgeResult currentResult(ServerLevel level) {
		ItemStack a = items.get(SLOT_INPUT_A);
		ItemStack b = items.get(SLOT_INPUT_B);
		if (!a.isEmpty() && !b.isEmpty()) {
			ArtifactRefinementRecipe refinement = ArtifactRefinementRecipe.match(a, b);
			if (refinement != null) {
				cookTotal = refinement.totalTime();
				return new ForgeResult(
						new ItemStack(ModItems.FLYING_SWORD.get()),
						refinement.totalTime(),
						false,
						refinement,
						null);
			}
			SpiritVesselForgeRecipe vessel = SpiritVesselForgeRecipe.match(a, b);
			if (vessel != null) {
				cookTotal = vessel.totalTime();
				return new ForgeResult(vessel.result(), vessel.totalTime(), false, null, vessel);
			}
			ItemStack alloy = SpiritAlloys.match(a, b);
			if (!alloy.isEmpty()) {
				cookTotal = SpiritAlloys.TIME;
				return new ForgeResult(alloy, SpiritAlloys.TIME, true, null, null);
			}
			return null;
		}
		// Slot A is preferred, matching the slot that `craft` shrinks for smelting.
		ItemStack lone = !a.isEmpty() ? a : b;
		if (lone.isEmpty()) {
			return null;
		}
		var input = new SingleRecipeInput(lone);
		return quickCheck.getRecipeFor(input, level)
				.map(holder -> {
					int time = holder.value().cookingTime();
					this.cookTotal = time;
					return new ForgeResult(
							holder.value().assemble(input),
							time,
							false,
							null,
							null);
				})
				.orElse(null);
	}

	/**
	 * Refinements and vessels need an empty result slot. Other outputs merge only with the same
	 * item and components and within the smaller stack limit; for example, 62 + 3 against a limit
	 * of 64 is rejected.
	 */
	private boolean canOutput(ForgeResult result) {
		if (result.refinement() != null || result.vesselAssembly() != null) {
			return items.get(SLOT_RESULT).isEmpty();
		}
		ItemStack out = result.output();
		ItemStack cur = items.get(SLOT_RESULT);
		if (cur.isEmpty()) {
			return true;
		}
		if (!ItemStack.isSameItemSameComponents(cur, out)) {
			return false;
		}
		return cur.getCount() + out.getCount() <= Math.min(getMaxStackSize(), out.getMaxStackSize());
	}

	private void craft(ServerLevel level, ForgeResult result, @Nullable ServerPlayer refiner) {
		// Refinement output is resolved through the service with the refiner, which may be null;
		// other outputs are copies of the computed stack.
		ItemStack out = result.refinement() == null
				? result.output().copy()
				: ArtifactRefinementService.resolve(level, worldPosition, refiner, result.refinement());
		// The colossus plate inherits the components of the chestplate it was forged from.
		for (int slot : SLOTS_UP) {
			// Both input slots are checked because alloy inputs can sit in either order.
			ItemStack input = items.get(slot);
			if (result.alloy()
					&& input.getItem() == ModItems.EMPYREAN_CHESTPLATE.get()
					&& out.getItem() == ModItems.COLOSSUS_PLATE.get()) {
				out.applyComponents(input.getComponentsPatch());
			}
		}
		// Growing is safe here because `canOutput` passed in the same tick before crafting was
		// reached.
		ItemStack cur = items.get(SLOT_RESULT);
		if (cur.isEmpty()) {
			items.set(SLOT_RESULT, out);
		} else {
			cur.grow(out.getCount());
		}
		// A vessel consumes the amount the recipe reports for each slot. Mastery is recorded and a
		// message sent only when a refiner is present, while the sound always plays.
		if (result.vesselAssembly() != null) {
			int consumeA = result.vesselAssembly().consumeFrom(items.get(SLOT_INPUT_A));
			int consumeB = result.vesselAssembly().consumeFrom(items.get(SLOT_INPUT_B));
			items.get(SLOT_INPUT_A).shrink(consumeA);
			items.get(SLOT_INPUT_B).shrink(consumeB);
			if (refiner != null) {
				CraftPathData.get(refiner).recordVesselAssembly(
						result.vesselAssembly().requiredMastery());
				refiner.sendSystemMessage(Component.translatable(
						"message.martialarts.vessel_forge_complete",
						out.getHoverName(),
						CraftPathData.get(refiner).refinementMastery()));
			}
			level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.2f);
		} else if (result.alloy() || result.refinement() != null) {
			items.get(SLOT_INPUT_A).shrink(1);
			items.get(SLOT_INPUT_B).shrink(1);
		} else if (!items.get(SLOT_INPUT_A).isEmpty()) {
			items.get(SLOT_INPUT_A).shrink(1);
		} else {
			items.get(SLOT_INPUT_B).shrink(1);
		}
	}

	/**
	 * The player who last opened the forge, if that was within the last 1200 ticks and the
	 * player is still in this level within 32 blocks.
	 */
	private @Nullable ServerPlayer activeRefiner(ServerLevel level) {
		// The squared distance limit 1,024 is 32², which gives the 32-block range; an offline
		// player yields null.
		if (lastRefiner == null || level.getGameTime() - lastRefinerAt > 1_200L) {
			return null;
		}
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(lastRefiner);
		return player == null
				|| player.level() != level
				|| player.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 1_024.0
				? null : player;
	}

	/**
	 * The lock is set even when the refiner is null, so no later opener can take over the cycle.
	 */
	private void lockCycleRefiner(@Nullable ServerPlayer refiner) {
		cycleRefinerLocked = true;
		cycleRefiner = refiner == null ? null : refiner.getUUID();
	}

	private void clearCycleRefiner() {
		cycleRefinerLocked = false;
		cycleRefiner = null;
	}

	/**
	 * Applies the same level and 32-block checks to the bound player as `activeRefiner` applies to
	 * the opener.
	 */
	private @Nullable ServerPlayer lockedRefiner(ServerLevel level) {
		if (!cycleRefinerLocked || cycleRefiner == null) {
			return null;
		}
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(cycleRefiner);
		return player == null
				|| player.level() != level
				|| player.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 1_024.0
				? null
				: player;
	}

	public boolean isActivelyRefining() {
		// All three values must be positive, so this turns false once cooling brings cook to 0 or
		// the heat drops to nothing.
		return cookTotal > 0 && cook > 0 && heatPower > 0;
	}

	public int heatPower() {
		return heatPower;
	}

	/**
	 * `alloy` marks `SpiritAlloys` output; `currentResult` sets at most one of `refinement` and
	 * `vesselAssembly`.
	 */
	private record ForgeResult(
			ItemStack output,
			int totalTime,
			boolean alloy,
			@Nullable ArtifactRefinementRecipe refinement,
			@Nullable SpiritVesselForgeRecipe vesselAssembly) {
	}

	@Override
	public int[] getSlotsForFace(Direction direction) {
		return direction == Direction.DOWN ? SLOTS_DOWN : direction == Direction.UP ? SLOTS_UP : SLOTS_SIDE;
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
		return canPlaceItem(slot, stack);
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
		// Any face may extract, but only from the result slot.
		return slot == SLOT_RESULT;
	}

	/**
	 * The result slot rejects placement, the heat slot accepts only spiritual flames, and both
	 * inputs accept any stack.
	 */
	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		if (slot == SLOT_RESULT) {
			return false;
		}
		if (slot == SLOT_HEAT) {
			return SpiritualHeat.isFlame(stack);
		}
		return true;
	}
}
