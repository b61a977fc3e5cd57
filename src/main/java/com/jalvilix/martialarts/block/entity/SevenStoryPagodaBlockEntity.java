/*
 * Holds the identity of a placed pagoda: its artifact id, owner id and name, and a revision
 * number. `configure` copies these values in from an item, and `createItem` writes them back onto
 * a fresh stack. Once every 20 ticks, `serverTick` looks up the shared `PagodaData` record and
 * goes on only when that record is placed, open to creatures, and matches this block's revision
 * and owner. It then tries to capture nearby non-player living entities and stops after the first
 * success. All four fields are saved and loaded under fixed keys, and missing values fall back to
 * their defaults.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.artifact.PagodaData;
import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public final class SevenStoryPagodaBlockEntity extends BlockEntity {
	/**
	 * An empty artifact id marks an unbound pagoda, and `serverTick` returns at once for it.
	 */
	private String artifactId = "";
	private String ownerId = "";
	private String ownerName = "Unbound";
	/**
	 * Compared against the shared record's revision each check; any mismatch makes the tick do
	 * nothing.
	 */
	private int revision;

	public SevenStoryPagodaBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SEVEN_STORY_PAGODA.get(), pos, state);
	}

	public void configure(SevenStoryPagodaItem.Identity identity) {
		artifactId = identity.artifactId();
		ownerId = identity.ownerId();
		ownerName = identity.ownerName();
		revision = identity.revision();
		setChanged();
	}

	public String artifactId() {
		return artifactId;
	}

	public String ownerId() {
		return ownerId;
	}

	public String ownerName() {
		return ownerName;
	}

	public int revision() {
		return revision;
	}

	public boolean isOwner(Player player) {
		// An empty owner id never matches, so no player owns an unbound pagoda.
		return !ownerId.isEmpty() && ownerId.equals(player.getUUID().toString());
	}

	public ItemStack createItem(PagodaData.ArtifactRecord record) {
		ItemStack stack = new ItemStack(ModItems.SEVEN_STORY_PAGODA.get());
		// The identity on the item uses this block's artifact id, while the remaining data comes
		// from the given record.
		SevenStoryPagodaItem.writeIdentity(stack, artifactId, record);
		return stack;
	}

	public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, SevenStoryPagodaBlockEntity pagoda) {
		// Only ticks whose game time is a multiple of 20 (0, 20, 40, …) do any work.
		if (level.getGameTime() % 20L != 0L || pagoda.artifactId.isEmpty()) {
			return;
		}
		PagodaData.ArtifactRecord record = PagodaData.get(level.getServer()).artifact(pagoda.artifactId);
		if (record == null
				|| !record.placed()
				|| !record.creaturesOpen()
				|| record.revision() != pagoda.revision
				|| !record.ownerId().equals(pagoda.ownerId)) {
			return;
		}
		// `AABB(pos)` is the block's unit cube; inflating it by 1.2, 1.5 and 1.2 on each side
		// gives a box 3.4 wide, 4 tall and 3.4 deep, and players are filtered out.
		for (LivingEntity candidate : level.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(pos).inflate(1.2, 1.5, 1.2),
				entity -> !(entity instanceof Player))) {
			// Returning on the first capture limits each check to at most one creature.
			if (PagodaService.captureCreature(level, pagoda.artifactId, record, candidate)) {
				return;
			}
		}
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		artifactId = in.getStringOr("artifact_id", "");
		ownerId = in.getStringOr("owner_id", "");
		ownerName = in.getStringOr("owner_name", "Unbound");
		// A negative stored revision is clamped to 0.
		revision = Math.max(0, in.getIntOr("revision", 0));
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putString("artifact_id", artifactId);
		out.putString("owner_id", ownerId);
		out.putString("owner_name", ownerName);
		out.putInt("revision", revision);
	}
}
