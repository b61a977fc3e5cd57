/*
 * Declares the mod's data attachment types on one DeferredRegister under the "martialarts"
 * namespace; they exist only once ATTACHMENTS is registered on the mod event bus. Each type pairs
 * a default value factory with an optional save codec, optional copy on death, and an optional
 * network sync handler. Two private helpers build the handlers used here: one sends only to the
 * owning player and skips the initial sync, the other sends on every sync to any connected player.
 * Public appearance passes its stream codec straight to sync() and has no save codec, so it is not
 * written to disk.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.beasttaming.BeastBondState;
import com.jalvilix.martialarts.beasttaming.BeastTamingData;
import com.jalvilix.martialarts.forestry.SpiritualPlanterData;
import com.jalvilix.martialarts.formation.FormationKnowledge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Data attachments registered by the mod.
 */
public class ModAttachments {

	/**
	 * Every holder below is registered on this register, so the attachment types can be resolved
	 * only after registration has run.
	 */
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "martialarts");

	/** The player's martial data, kept across death and synced to the owner only. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<MartialData>> MARTIAL =
			ATTACHMENTS.register("martial", () -> AttachmentType.builder(MartialData::new)
					.serialize(MartialData.MAP_CODEC)
					.copyOnDeath()
					.sync(ownerOnlyNoInitial(MartialData.STREAM_CODEC))
					.build());

	/** Body health data, synced to connected players. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<BodyHealthData>> BODY_HEALTH =
			ATTACHMENTS.register("body_health", () -> AttachmentType.builder(BodyHealthData::new)
					.serialize(BodyHealthData.MAP_CODEC)
					.sync(connectedTracking(BodyHealthData.STREAM_CODEC))
					.build());

	/** Per-player formation knowledge, kept across death and synced to the owner only. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<FormationKnowledge>> FORMATION_KNOWLEDGE =
			ATTACHMENTS.register("formation_knowledge",
					() -> AttachmentType.builder(FormationKnowledge::new)
							.serialize(FormationKnowledge.MAP_CODEC)
							.copyOnDeath()
							.sync(ownerOnlyNoInitial(FormationKnowledge.STREAM_CODEC))
							.build());

	/** Per-player craft path data, kept across death. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<CraftPathData>> CRAFT_PATHS =
			ATTACHMENTS.register("craft_paths", () -> AttachmentType.builder(CraftPathData::new)
					.serialize(CraftPathData.MAP_CODEC)
					.copyOnDeath()
					.build());

	/** Per-player spiritual planter data, kept across death. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<SpiritualPlanterData>> SPIRITUAL_PLANTER =
			ATTACHMENTS.register("spiritual_planter",
					() -> AttachmentType.builder(SpiritualPlanterData::new)
							.serialize(SpiritualPlanterData.MAP_CODEC)
							.copyOnDeath()
							.build());

	/** Per-player beast taming data, kept across death. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<BeastTamingData>> BEAST_TAMING =
			ATTACHMENTS.register("beast_taming", () -> AttachmentType.builder(BeastTamingData::new)
					.serialize(BeastTamingData.MAP_CODEC)
					.copyOnDeath()
					.build());

	/** Taming bond state of a beast, synced to connected players. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<BeastBondState>> BEAST_BOND =
			ATTACHMENTS.register("beast_bond", () -> AttachmentType.builder(() -> BeastBondState.UNBOUND)
					.serialize(BeastBondState.MAP_CODEC)
					.sync(connectedTracking(BeastBondState.STREAM_CODEC))
					.build());

	/** Publicly shown appearance; synced but not saved. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<PublicAppearance>> PUBLIC_APPEARANCE =
			ATTACHMENTS.register("public_appearance",
					() -> AttachmentType.builder(() -> PublicAppearance.DEFAULT)
							.sync(PublicAppearance.STREAM_CODEC)
							.build());

	/** Accessory stack, kept across death and synced to the owner only. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> ACCESSORY =
			ATTACHMENTS.register("accessory", () -> AttachmentType.builder(() -> ItemStack.EMPTY)
					.serialize(ItemStack.OPTIONAL_CODEC.optionalFieldOf("accessory", ItemStack.EMPTY))
					.copyOnDeath()
					.sync(ownerOnlyNoInitial(ItemStack.OPTIONAL_STREAM_CODEC))
					.build());

	/** Cosmetic armor, kept across death and synced to connected players. */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<CosmeticArmorData>> COSMETIC_ARMOR =
			ATTACHMENTS.register("cosmetic_armor", () -> AttachmentType.builder(() -> CosmeticArmorData.EMPTY)
					.serialize(CosmeticArmorData.MAP_CODEC)
					.copyOnDeath()
					.sync(connectedTracking(CosmeticArmorData.STREAM_CODEC))
					.build());

	/**
	 * Sync handler that sends the value only to the player who holds it and encodes nothing when
	 * the sync is an initial one.
	 */
	private static <T> AttachmentSyncHandler<T> ownerOnlyNoInitial(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
		return new AttachmentSyncHandler<>() {
			@Override
			public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer recipient) {
				// Compares by reference, so a value on any holder other than the recipient player
				// itself is never sent.
				return holder == recipient;
			}

			@Override
			public void write(RegistryFriendlyByteBuf buf, T value, boolean initialSync) {
				// During initial sync the buffer is left empty; only later updates carry the
				// encoded value.
				if (!initialSync) {
					codec.encode(buf, value);
				}
			}

			@Override
			public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue) {
				// Ignores previousValue and replaces the client's copy with the decoded value.
				return codec.decode(buf);
			}
		};
	}

	/**
	 * Sync handler that sends to any recipient with a network connection and encodes the value on
	 * every sync, initial ones included.
	 */
	private static <T> AttachmentSyncHandler<T> connectedTracking(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
		return new AttachmentSyncHandler<>() {
			@Override
			public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer recipient) {
				// A recipient without a connection, such as a server-side fake player, is skipped;
				// no holder check is made, so any connected recipient qualifies.
				return recipient.connection != null;
			}

			@Override
			public void write(RegistryFriendlyByteBuf buf, T value, boolean initialSync) {
				// No initialSync branch here, so newly tracking players also receive the current
				// value.
				codec.encode(buf, value);
			}

			@Override
			public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue) {
				// Like the owner-only handler, the decoded value fully replaces the previous one.
				return codec.decode(buf);
			}
		};
	}
}
