/*
 * Captures a right-clicked creature into the held bag, and on use either cycles the selected slot
 * (while sneaking) or releases the selected beast; BeastBagService does all three on the server.
 * As a soulbound artifact, it binds the stack to an owner and drops slot entries whose server
 * capsule record no longer agrees with the stack. A stack counts as canonical only when every slot
 * still matches a record for that owner. Two stacks count as the same artifact when they share a
 * bag id or any capsule id.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.SoulboundArtifact;
import com.jalvilix.martialarts.beasttaming.BeastBagItemData;
import com.jalvilix.martialarts.beasttaming.BeastBagService;
import com.jalvilix.martialarts.beasttaming.BeastBagStorageData;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Inventory carrier and user-facing controls for the server-owned beast-bag ledger. */
public final class BeastBagItem extends Item implements SoulboundArtifact {
	public BeastBagItem(Properties properties) { super(properties); }

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		if (player.level().isClientSide()) return InteractionResult.SUCCESS;
		if (player instanceof ServerPlayer serverPlayer) {
			BeastBagService.capture(serverPlayer, stack, target);
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		if (player instanceof ServerPlayer serverPlayer) {
			ItemStack bag = player.getItemInHand(hand);
			if (player.isShiftKeyDown()) BeastBagService.cycleSelected(serverPlayer, bag);
			else BeastBagService.releaseSelected(serverPlayer, bag);
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	@Override
	public Optional<UUID> bindOrGetOwner(ServerPlayer carrier, ItemStack stack) {
		// Only a single-item stack can be bound; a null carrier, a null stack or a stacked count
		// yields no owner.
		if (carrier == null || stack == null || stack.getCount() != 1) return Optional.empty();
		BeastBagItemData.State state = BeastBagItemData.read(stack);
		// An owner already stored is kept, and only an unowned bag takes the carrier as owner.
		UUID owner = state.ownerUuid().orElse(carrier.getUUID());
		if (BeastBagItemData.ensureIdentity(stack, owner).isEmpty()) return Optional.empty();
		// Pruning runs after identity is ensured, so the slots are checked against the owner the
		// stack now holds.
		pruneStaleMirrors(carrier.level().getServer(), stack, owner);
		// The owner is read back from the stack instead of returning the local value, so the
		// result reflects what ensureIdentity stored.
		return BeastBagItemData.read(stack).ownerUuid();
	}

	@Override
	public boolean isCanonical(MinecraftServer server, ItemStack stack, UUID owner) {
		if (server == null || stack == null || stack.getCount() != 1 || owner == null) return false;
		BeastBagItemData.State state = BeastBagItemData.read(stack);
		// A bag without its own id, or one owned by someone else or by nobody, is not canonical.
		if (state.bagUuid().isEmpty() || state.ownerUuid().filter(owner::equals).isEmpty()) return false;
		BeastBagStorageData storage = BeastBagStorageData.get(server);
		// Every slot must agree with its ledger record; with no slots the loop is skipped and the
		// bag is canonical.
		for (BeastBagItemData.Slot slot : state.slots()) {
			// A slot without a capsule uuid, or with one the ledger does not know, gets a null
			// record and fails the match.
			BeastBagStorageData.CapsuleRecord record = slot.capsuleUuid().flatMap(storage::record).orElse(null);
			if (!matches(record, owner, slot)) return false;
		}
		return true;
	}

	@Override
	public boolean sameArtifact(ItemStack first, ItemStack second) {
		if (!(first.getItem() instanceof BeastBagItem) || !(second.getItem() instanceof BeastBagItem)) return false;
		BeastBagItemData.State firstState = BeastBagItemData.read(first);
		BeastBagItemData.State secondState = BeastBagItemData.read(second);
		// Equal bag ids settle the question, but two stacks with no bag id fall through to the
		// capsule comparison instead of counting as equal.
		if (firstState.bagUuid().isPresent() && firstState.bagUuid().equals(secondState.bagUuid())) return true;
		Set<String> capsules = new java.util.HashSet<>();
		// One shared capsule id is enough, for example a stack with a different bag id that still
		// lists one capsule of the first stack.
		for (BeastBagItemData.Slot slot : firstState.slots()) capsules.add(slot.capsuleId());
		return secondState.slots().stream().anyMatch(candidate -> capsules.contains(candidate.capsuleId()));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> adder, TooltipFlag flag) {
		BeastBagItemData.State state = BeastBagItemData.read(stack);
		adder.accept(Component.translatable("tooltip.martialarts.beast_bag.capture").withStyle(ChatFormatting.AQUA));
		adder.accept(Component.translatable("tooltip.martialarts.beast_bag.controls").withStyle(ChatFormatting.GRAY));
		if (state.ownerUuid().isPresent()) {
			adder.accept(Component.translatable("tooltip.martialarts.beast_bag.soulbound").withStyle(ChatFormatting.DARK_AQUA));
		}
		// Four slot lines are always shown, numbered 1 to 4; a selected() value outside 0 to 3
		// highlights none of them.
		for (int index = 0; index < 4; index++) {
			BeastBagItemData.Slot slot = state.slot(index).orElse(null);
			boolean selected = state.selected() == index;
			Component line = slot == null
					? Component.translatable("tooltip.martialarts.beast_bag.slot_empty", index + 1)
					: Component.translatable("tooltip.martialarts.beast_bag.slot", index + 1, slot.name());
			adder.accept(Component.translatable(
					selected ? "tooltip.martialarts.beast_bag.selected" : "tooltip.martialarts.beast_bag.unselected",
					line).withStyle(selected ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
		}
		adder.accept(Component.translatable("tooltip.martialarts.beast_bag.capacity").withStyle(ChatFormatting.DARK_GRAY));
	}

	private static void pruneStaleMirrors(MinecraftServer server, ItemStack stack, UUID owner) {
		BeastBagStorageData storage = BeastBagStorageData.get(server);
		BeastBagItemData.State state = BeastBagItemData.read(stack);
		for (BeastBagItemData.Slot slot : state.slots()) {
			BeastBagStorageData.CapsuleRecord record = slot.capsuleUuid().flatMap(storage::record).orElse(null);
			// Only the mismatched slot's entry is removed, by index and capsule uuid, and a slot
			// without a capsule uuid is left as it is.
			if (!matches(record, owner, slot)) slot.capsuleUuid().ifPresent(capsule -> BeastBagItemData.remove(stack, slot.index(), capsule));
		}
	}

	/**
	 * A null record or owner never matches; otherwise the owner, capsule id, beast id, bond id and
	 * species must all equal the slot's copies.
	 */
	private static boolean matches(BeastBagStorageData.CapsuleRecord record, UUID owner, BeastBagItemData.Slot slot) {
		return record != null && owner != null && record.ownerUuid().equals(owner)
				&& record.capsuleId().equals(slot.capsuleId())
				&& record.beastId().equals(slot.beastId())
				&& record.bondId().equals(slot.bondId())
				&& record.species().equals(slot.species());
	}
}
