/*
 * Defines the mod's custom network messages and the server-side logic behind the client-to-server
 * ones. Each payload is a record with a Type under the martialarts namespace and a StreamCodec,
 * and the codec's field order is the order on the wire. register binds each server-bound type to a
 * handler that defers its body with ctx.enqueueWork, and each client-bound type to a ClientHooks
 * method. Most server handlers follow one pattern: confirm a ServerPlayer, re-resolve and
 * range-check the target entity, check alignment and the player's MartialData, charge the Wallet,
 * then change state and call MartialData.sync. The open* methods build snapshots of quest boards,
 * merchants and immortal masters and push them with PacketDistributor, and merchant purchases
 * resend that snapshot after each attempt.
 */
package com.jalvilix.martialarts.network;

import com.jalvilix.martialarts.artifact.StarfoldService;
import com.jalvilix.martialarts.client.ClientHooks;
import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.AirStepState;
import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.AuraChargeState;
import com.jalvilix.martialarts.core.AuraFX;
import com.jalvilix.martialarts.core.CombatRuntime;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.ImmortalTradeCatalog;
import com.jalvilix.martialarts.core.LegendaryArtifactRuntime;
import com.jalvilix.martialarts.core.LockOnState;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.MentorOutfits;
import com.jalvilix.martialarts.core.MentorPricing;
import com.jalvilix.martialarts.core.MerchantKind;
import com.jalvilix.martialarts.core.MerchantOfferDomain;
import com.jalvilix.martialarts.core.MeridianHarvesting;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.QuestBoardKind;
import com.jalvilix.martialarts.core.QuestDef;
import com.jalvilix.martialarts.core.Quests;
import com.jalvilix.martialarts.core.RecipeKnowledge;
import com.jalvilix.martialarts.core.SpiritualRainTechnique;
import com.jalvilix.martialarts.core.StatEffects;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.core.TechniqueMastery;
import com.jalvilix.martialarts.core.TrackingTechniqueState;
import com.jalvilix.martialarts.core.TrainingMethod;
import com.jalvilix.martialarts.core.VillageProtectorService;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.entity.ChildEntity;
import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.entity.DemonicMerchantEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.MasterEntity;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.entity.ScholarEntity;
import com.jalvilix.martialarts.family.PlayerLineagePackets;
import com.jalvilix.martialarts.family.PlayerLineageService;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageService;
import com.jalvilix.martialarts.inventory.BackpackMenu;
import com.jalvilix.martialarts.inventory.CosmeticArmorMenu;
import com.jalvilix.martialarts.inventory.ProvisionGourdMenu;
import com.jalvilix.martialarts.inventory.StorageMenu;
import com.jalvilix.martialarts.item.ProvisionGourdItem;
import com.jalvilix.martialarts.item.StorageRingItem;
import com.jalvilix.martialarts.worldgen.map.CultivationMapService;
import com.jalvilix.martialarts.worldgen.settlement.MarketWardService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.LongFunction;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers payloads and holds the tiny wire formats for lessons, dialogs, styles and techniques. */
public class Payloads {

    /** Server -> client: open the dialog for a particular teacher. */
    public record OpenDialogPayload(int entityId, int styleId, int teacherKind) implements CustomPacketPayload {
        /**
         * The three ints travel as VarInts in entityId, styleId, teacherKind order, and
         * ClientHooks.openMasterDialog receives the decoded record on the client.
         */
        public static final Type<OpenDialogPayload> TYPE =
                new Type<OpenDialogPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_dialog"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenDialogPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenDialogPayload::entityId,
                ByteBufCodecs.VAR_INT, OpenDialogPayload::styleId,
                ByteBufCodecs.VAR_INT, OpenDialogPayload::teacherKind,
                OpenDialogPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final int TEACHER_MASTER = 0;
    public static final int TEACHER_LEADER = 1;
    public static final int TEACHER_GRANDMASTER = 2;
    public static final int TEACHER_BANDIT_GRANDMASTER = 3;
    public static final int TEACHER_DEMONIC_INSTRUCTOR = 4;
    public static final int TEACHER_DEMONIC_ELDER = 5;

    /** Copper paid to marry a civilian. */
    private static final int MARRIAGE_GIFT = 81;

    /** Client -> server: the player picked something in a dialog. */
    public record MasterActionPayload(int entityId, int action, int arg) implements CustomPacketPayload {
        /**
         * What arg means depends on action. For ACTION_LEARN_STYLE it is a FightingStyle id
         * resolved with FightingStyle.byId. For ACTION_LEARN_TECHNIQUE it is a Technique ordinal,
         * and for ACTION_LEARN_METHOD a TrainingMethod ordinal. handleMasterAction ignores arg for
         * limit breaks and outfit purchases, and it drops an ordinal outside the enum's range.
         */
        public static final int ACTION_LEARN_STYLE = 0;
        public static final int ACTION_LEARN_TECHNIQUE = 1;
        public static final int ACTION_LEARN_METHOD = 2;
        public static final int ACTION_LIMIT_BREAK = 3;
        public static final int ACTION_BUY_OUTFIT = 4;

        public static final Type<MasterActionPayload> TYPE =
                new Type<MasterActionPayload>(Identifier.fromNamespaceAndPath("martialarts", "master_action"));
        /**
         * All three fields are VarInts, so a negative arg still decodes. The range checks happen
         * in handleMasterAction, not in the codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MasterActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MasterActionPayload::entityId,
                ByteBufCodecs.VAR_INT, MasterActionPayload::action,
                ByteBufCodecs.VAR_INT, MasterActionPayload::arg,
                MasterActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the scholar's dialog. */
    public record OpenScholarPayload(int entityId) implements CustomPacketPayload {
        /**
         * Carries only the scholar's entity id. ClientHooks.openScholar receives it when the
         * packet arrives on the client.
         */
        public static final Type<OpenScholarPayload> TYPE =
                new Type<OpenScholarPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_scholar"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenScholarPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenScholarPayload::entityId,
                OpenScholarPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: buy one recipe bundle. recipeIndex is a RecipeKnowledge ordinal.
     * handleScholarLearn rejects anything outside 0 to values().length - 1, and it re-checks the
     * scholar's distance and alignment on the server before charging.
     */
    public record ScholarLearnPayload(int entityId, int recipeIndex) implements CustomPacketPayload {
        public static final Type<ScholarLearnPayload> TYPE =
                new Type<ScholarLearnPayload>(Identifier.fromNamespaceAndPath("martialarts", "scholar_learn"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScholarLearnPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScholarLearnPayload::entityId,
                ByteBufCodecs.VAR_INT, ScholarLearnPayload::recipeIndex,
                ScholarLearnPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One merchant offer as the client sees it: the offer id, at most 96 characters on the wire,
     * and how many the live merchant has left.
     */
    public record MerchantOfferSnapshot(String offerId, int stock) {
        public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOfferSnapshot> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(96), MerchantOfferSnapshot::offerId,
                ByteBufCodecs.VAR_INT, MerchantOfferSnapshot::stock,
                MerchantOfferSnapshot::new);

        public MerchantOfferSnapshot {
            // Clamps stock so the client never sees a negative count; a stock of -3 is sent as 0.
            stock = Math.max(0, stock);
        }
    }

    /** Server -> client: show the authoritative catalogue for one live merchant kind. */
    public record OpenMerchantPayload(int entityId, String merchantKind, List<MerchantOfferSnapshot> offers)
            implements CustomPacketPayload {
        public static final Type<OpenMerchantPayload> TYPE =
                new Type<OpenMerchantPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_merchant"));
        /**
         * merchantKind carries MerchantKind.id() in at most 16 characters. The offer list is
         * capped at 128 entries, so the codec rejects a longer catalogue instead of truncating it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenMerchantPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenMerchantPayload::entityId,
                ByteBufCodecs.stringUtf8(16), OpenMerchantPayload::merchantKind,
                MerchantOfferSnapshot.CODEC.apply(ByteBufCodecs.list(128)),
                        OpenMerchantPayload::offers,
                OpenMerchantPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: spend copper on a server-defined merchant offer. */
    public record MerchantBuyPayload(int entityId, String offerId) implements CustomPacketPayload {
        /**
         * The offer id must match an entry in the merchant's own catalogue. handleMerchantBuy
         * looks it up with MerchantOfferDomain.byId under the kind of the entity it resolves, so
         * the client never supplies a price, an item or a count.
         */
        public static final Type<MerchantBuyPayload> TYPE =
                new Type<MerchantBuyPayload>(Identifier.fromNamespaceAndPath("martialarts", "merchant_buy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MerchantBuyPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MerchantBuyPayload::entityId,
                ByteBufCodecs.stringUtf8(96), MerchantBuyPayload::offerId,
                MerchantBuyPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: accept, turn in or abandon the quest named defName at the board of
     * entityId. defName is resolved with QuestDef.byName and must belong to the board kind the
     * server derives for that entity. An action code outside the three constants does nothing.
     */
    public record QuestActionPayload(int entityId, String defName, int action) implements CustomPacketPayload {
        public static final int ACTION_ACCEPT = 0;
        public static final int ACTION_TURN_IN = 1;
        public static final int ACTION_ABANDON = 2;
        public static final Type<QuestActionPayload> TYPE =
                new Type<QuestActionPayload>(Identifier.fromNamespaceAndPath("martialarts", "quest_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, QuestActionPayload::entityId,
                ByteBufCodecs.stringUtf8(64), QuestActionPayload::defName,
                ByteBufCodecs.VAR_INT, QuestActionPayload::action,
                QuestActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the player has chosen male or female, ending character creation. */
    public record SetGenderPayload(String gender, int chestSize, int chestColor) implements CustomPacketPayload {
        /**
         * gender must be exactly "MALE" or "FEMALE", sent in at most 8 characters. handleSetGender
         * clamps chestSize into 0 to 2 and chestColor into 0 to 7 instead of rejecting
         * out-of-range values.
         */
        public static final Type<SetGenderPayload> TYPE =
                new Type<SetGenderPayload>(Identifier.fromNamespaceAndPath("martialarts", "set_gender"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetGenderPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(8), SetGenderPayload::gender,
                ByteBufCodecs.VAR_INT, SetGenderPayload::chestSize,
                ByteBufCodecs.VAR_INT, SetGenderPayload::chestColor,
                SetGenderPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the character-creation gender screen. */
    public record OpenCharacterCreationPayload(boolean unused) implements CustomPacketPayload {
        public static final Type<OpenCharacterCreationPayload> TYPE =
                new Type<OpenCharacterCreationPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_char_creation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenCharacterCreationPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, OpenCharacterCreationPayload::unused,
                OpenCharacterCreationPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the player toggled their qi aura. */
    public record AuraTogglePayload(boolean unused) implements CustomPacketPayload {
        /**
         * handleAuraToggle ignores the boolean and flips MartialData.auraOn itself. A duplicated
         * packet therefore toggles the aura a second time rather than repeating the same state.
         */
        public static final Type<AuraTogglePayload> TYPE =
                new Type<AuraTogglePayload>(Identifier.fromNamespaceAndPath("martialarts", "aura_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AuraTogglePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, AuraTogglePayload::unused,
                AuraTogglePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the player pressed the lock-on key. */
    public record LockOnTogglePayload(boolean unused) implements CustomPacketPayload {
        /**
         * Nothing in the payload is read. Each arrival calls LockOnState.toggle once.
         */
        public static final Type<LockOnTogglePayload> TYPE =
                new Type<LockOnTogglePayload>(Identifier.fromNamespaceAndPath("martialarts", "lock_on_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LockOnTogglePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, LockOnTogglePayload::unused,
                LockOnTogglePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the entity id of the player's current lock-on target. */
    public record LockOnSyncPayload(int entityId) implements CustomPacketPayload {
        public static final Type<LockOnSyncPayload> TYPE =
                new Type<LockOnSyncPayload>(Identifier.fromNamespaceAndPath("martialarts", "lock_on_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LockOnSyncPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LockOnSyncPayload::entityId,
                LockOnSyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: an aura charge signal. {@code heldTicks == 0} opens a new
     *  charge; any other value reports how long the charge has been held. */
    public record AuraChargePayload(int heldTicks) implements CustomPacketPayload {
        /**
         * handleAuraCharge sends a zero to AuraChargeState.begin and any other value to
         * AuraChargeState.signal. A negative result from signal drops the packet without
         * particles.
         */
        public static final Type<AuraChargePayload> TYPE =
                new Type<AuraChargePayload>(Identifier.fromNamespaceAndPath("martialarts", "aura_charge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AuraChargePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AuraChargePayload::heldTicks,
                AuraChargePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the held charge was released for {@code chargeTicks} ticks. */
    public record AuraBurstPayload(int chargeTicks) implements CustomPacketPayload {
        /**
         * AuraChargeState.consumeBurst judges chargeTicks. A negative result cancels the burst;
         * otherwise its return value, not the raw tick count, is passed to AuraFX.burst.
         */
        public static final Type<AuraBurstPayload> TYPE =
                new Type<AuraBurstPayload>(Identifier.fromNamespaceAndPath("martialarts", "aura_burst"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AuraBurstPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AuraBurstPayload::chargeTicks,
                AuraBurstPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: the player's current air-step intent and look direction.
     */
    public record AirStepPayload(boolean active, float lookX, float lookY, float lookZ) implements CustomPacketPayload {
        /**
         * The look vector is sent as three raw floats. handleAirStep treats a NaN or infinite
         * component like active == false and clears the intent, so a malformed vector never
         * reaches AirStepState as a direction.
         */
        public static final Type<AirStepPayload> TYPE =
                new Type<AirStepPayload>(Identifier.fromNamespaceAndPath("martialarts", "air_step"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AirStepPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, AirStepPayload::active,
                ByteBufCodecs.FLOAT, AirStepPayload::lookX,
                ByteBufCodecs.FLOAT, AirStepPayload::lookY,
                ByteBufCodecs.FLOAT, AirStepPayload::lookZ,
                AirStepPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: put the encoded technique ("I:" immortal, "M:" or bare martial) in slot {@code slot}. */
    public record AssignSlotPayload(int slot, String technique) implements CustomPacketPayload {
        public static final Type<AssignSlotPayload> TYPE =
                new Type<AssignSlotPayload>(Identifier.fromNamespaceAndPath("martialarts", "assign_slot"));
        /**
         * slot must lie in 0 to 3, and technique fits in 64 characters. Encoding examples: ""
         * clears the martial slot, "I:" clears the immortal slot, "I:NAME" binds an immortal art,
         * and both "M:NAME" and "NAME" bind a martial technique.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AssignSlotPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AssignSlotPayload::slot,
                ByteBufCodecs.stringUtf8(64), AssignSlotPayload::technique,
                AssignSlotPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: the player used the bound backpack key. Opens the equipped accessory, or
     * unequips it.
     */
    public record BackpackKeyPayload(boolean unequip) implements CustomPacketPayload {
        /**
         * When unequip is false, the server chooses the ring, gourd or backpack screen from the
         * item actually worn, not from anything the client says.
         */
        public static final Type<BackpackKeyPayload> TYPE =
                new Type<BackpackKeyPayload>(Identifier.fromNamespaceAndPath("martialarts", "backpack_key"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BackpackKeyPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, BackpackKeyPayload::unequip,
                BackpackKeyPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: the player asked to open the armour-focused cosmetic screen.
     */
    public record OpenCosmeticArmorPayload(boolean open) implements CustomPacketPayload {
        /**
         * The server opens the screen only when open is true and the player is alive; any other
         * combination is dropped.
         */
        public static final Type<OpenCosmeticArmorPayload> TYPE =
                new Type<OpenCosmeticArmorPayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "open_cosmetic_armor"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenCosmeticArmorPayload> CODEC =
                StreamCodec.composite(
                ByteBufCodecs.BOOL, OpenCosmeticArmorPayload::open,
                OpenCosmeticArmorPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: switch to the named fighting style. */
    public record SwitchStylePayload(String style) implements CustomPacketPayload {
        /**
         * style is a FightingStyle name of at most 32 characters. handleSwitchStyle switches only
         * to a learned, visible style that differs from the current one.
         */
        public static final Type<SwitchStylePayload> TYPE =
                new Type<SwitchStylePayload>(Identifier.fromNamespaceAndPath("martialarts", "switch_style"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SwitchStylePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), SwitchStylePayload::style,
                SwitchStylePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: use the technique bound to a hotbar slot. */
    public record UseTechniquePayload(int slot) implements CustomPacketPayload {
        /**
         * slot runs 0 to 3. handleUseTechnique tries the immortal art bound to that slot before
         * the martial technique in it.
         */
        public static final Type<UseTechniquePayload> TYPE =
                new Type<UseTechniquePayload>(Identifier.fromNamespaceAndPath("martialarts", "use_technique"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UseTechniquePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, UseTechniquePayload::slot,
                UseTechniquePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the player began or ended meridian harvesting. */
    public record MeridianHarvestPayload(boolean held) implements CustomPacketPayload {
        /**
         * held is passed unchanged to MeridianHarvesting.setHeld on the server thread.
         */
        public static final Type<MeridianHarvestPayload> TYPE =
                new Type<MeridianHarvestPayload>(Identifier.fromNamespaceAndPath("martialarts", "meridian_harvest"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MeridianHarvestPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, MeridianHarvestPayload::held,
                MeridianHarvestPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the player pressed the meditate key. */
    public record MeditatePayload(boolean unused) implements CustomPacketPayload {
        /**
         * The boolean is not read; each arrival calls Cultivation.toggle once.
         */
        public static final Type<MeditatePayload> TYPE =
                new Type<MeditatePayload>(Identifier.fromNamespaceAndPath("martialarts", "meditate"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MeditatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, MeditatePayload::unused,
                MeditatePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: an action chosen in a civilian's dialog. */
    public record CivilianActionPayload(int entityId, int action) implements CustomPacketPayload {
        /**
         * ACTION_MARRY costs MARRIAGE_GIFT copper. ACTION_TRY_FOR_CHILD only works on a civilian
         * already married to the sender.
         */
        public static final int ACTION_MARRY = 0;
        /** Try for a child, if the couple is eligible. */
        public static final int ACTION_TRY_FOR_CHILD = 1;

        public static final Type<CivilianActionPayload> TYPE =
                new Type<CivilianActionPayload>(Identifier.fromNamespaceAndPath("martialarts", "civilian_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CivilianActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CivilianActionPayload::entityId,
                ByteBufCodecs.VAR_INT, CivilianActionPayload::action,
                CivilianActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the civilian dialog. */
    public record OpenCivilianPayload(int entityId, boolean female, boolean marriedToYou,
                                      boolean canMarry, boolean canTryForChild, boolean pregnant,
                                      int rumorCode) implements CustomPacketPayload {
        /**
         * The fields are sent as entityId, then five flags, then rumorCode. The hand-written codec
         * below writes and reads them in that exact order.
         */
        public static final Type<OpenCivilianPayload> TYPE =
                new Type<OpenCivilianPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_civilian"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenCivilianPayload> CODEC =
                new StreamCodec<RegistryFriendlyByteBuf, OpenCivilianPayload>() {
                    // decode must read in exactly the order encode writes: one VarInt, five
                    // booleans, one VarInt. Swapping two of the boolean reads would still decode
                    // without error but would silently mix up the flags on the client.
                    @Override
                    public OpenCivilianPayload decode(RegistryFriendlyByteBuf buf) {
                        return new OpenCivilianPayload(
                                buf.readVarInt(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readVarInt());
                    }

                    // Mirror of decode. A field added to the record has to be added at the same
                    // position in both methods, or every later field is read from the wrong bytes.
                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, OpenCivilianPayload payload) {
                        buf.writeVarInt(payload.entityId());
                        buf.writeBoolean(payload.female());
                        buf.writeBoolean(payload.marriedToYou());
                        buf.writeBoolean(payload.canMarry());
                        buf.writeBoolean(payload.canTryForChild());
                        buf.writeBoolean(payload.pregnant());
                        buf.writeVarInt(payload.rumorCode());
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: give a child an order. */
    public record ChildActionPayload(int entityId, int action) implements CustomPacketPayload {
        /**
         * ACTION_FOLLOW_TOGGLE flips following on each arrival. The two teach actions stop at the
         * checks in handleChildAction: a style is needed before techniques, and at most three
         * techniques are taught.
         */
        public static final int ACTION_FOLLOW_TOGGLE = 0;
        /** Teach the bearer's own fighting style. */
        public static final int ACTION_TEACH_STYLE = 1;
        /** Teach the next technique (needs the style first). */
        public static final int ACTION_TEACH_TECHNIQUE = 2;

        public static final Type<ChildActionPayload> TYPE =
                new Type<ChildActionPayload>(Identifier.fromNamespaceAndPath("martialarts", "child_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChildActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChildActionPayload::entityId,
                ByteBufCodecs.VAR_INT, ChildActionPayload::action,
                ChildActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the child dialog. */
    public record OpenChildPayload(int entityId, boolean following, int styleId,
                                   int taught, boolean female, int stage) implements CustomPacketPayload {
        public static final Type<OpenChildPayload> TYPE =
                new Type<OpenChildPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_child"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenChildPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenChildPayload::entityId,
                ByteBufCodecs.BOOL, OpenChildPayload::following,
                ByteBufCodecs.VAR_INT, OpenChildPayload::styleId,
                ByteBufCodecs.VAR_INT, OpenChildPayload::taught,
                ByteBufCodecs.BOOL, OpenChildPayload::female,
                ByteBufCodecs.VAR_INT, OpenChildPayload::stage,
                OpenChildPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: give the child a name. */
    public record RenameChildPayload(int entityId, String name) implements CustomPacketPayload {
        /**
         * The wire allows 48 characters, but handleRenameChild strips whitespace and accepts only
         * names of 1 to 24 characters.
         */
        public static final Type<RenameChildPayload> TYPE =
                new Type<RenameChildPayload>(Identifier.fromNamespaceAndPath("martialarts", "rename_child"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RenameChildPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RenameChildPayload::entityId,
                ByteBufCodecs.stringUtf8(48), RenameChildPayload::name,
                RenameChildPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open a quest board. */
    public record OpenQuestsPayload(int entityId, String boardKind, List<String> offers,
                                    List<Integer> offerStates) implements CustomPacketPayload {
        /**
         * Per-offer states, parallel to offers by index. openQuestBoard picks ACTIVE over
         * DONE_TODAY when both would apply to the same quest.
         */
        public static final int STATE_AVAILABLE = 0;
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_DONE_TODAY = 2;

        public static final Type<OpenQuestsPayload> TYPE =
                new Type<OpenQuestsPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_quests"));
        /**
         * offers holds quest names of at most 64 characters, and offerStates holds the matching
         * STATE_ value at the same index. No size cap is given for either list. boardKind is
         * QuestBoardKind.id() in at most 16 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenQuestsPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenQuestsPayload::entityId,
                ByteBufCodecs.stringUtf8(16), OpenQuestsPayload::boardKind,
                ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list()), OpenQuestsPayload::offers,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), OpenQuestsPayload::offerStates,
                OpenQuestsPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One target row of a protector's direction survey. */
    public record ProtectorDirectionRow(int target, int status, int distance, int direction) {
        /**
         * Values the status field can take. All four fields of a row travel as VarInts in target,
         * status, distance, direction order.
         */
        public static final int STATUS_UNSURVEYED = 0;
        public static final int STATUS_SEARCHING = 1;
        public static final int STATUS_KNOWN = 2;
        public static final int STATUS_NOT_FOUND = 3;
        public static final int STATUS_BUSY = 4;
        public static final int STATUS_ERROR = 5;

        public static final StreamCodec<RegistryFriendlyByteBuf, ProtectorDirectionRow> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ProtectorDirectionRow::target,
                ByteBufCodecs.VAR_INT, ProtectorDirectionRow::status,
                ByteBufCodecs.VAR_INT, ProtectorDirectionRow::distance,
                ByteBufCodecs.VAR_INT, ProtectorDirectionRow::direction,
                ProtectorDirectionRow::new);
    }

    /** Server -> client: open the village protector's dialog with its direction rows. */
    public record OpenProtectorPayload(int entityId, String protectorName, String profile, int strengthPercent,
                                       int postX, int postZ,
                                       List<ProtectorDirectionRow> directions) implements CustomPacketPayload {
        public static final Type<OpenProtectorPayload> TYPE =
                new Type<OpenProtectorPayload>(Identifier.fromNamespaceAndPath("martialarts", "open_protector"));
        /**
         * protectorName and profile are capped at 64 and 32 characters, and at most four direction
         * rows fit the list codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenProtectorPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenProtectorPayload::entityId,
                ByteBufCodecs.stringUtf8(64), OpenProtectorPayload::protectorName,
                ByteBufCodecs.stringUtf8(32), OpenProtectorPayload::profile,
                ByteBufCodecs.VAR_INT, OpenProtectorPayload::strengthPercent,
                ByteBufCodecs.VAR_INT, OpenProtectorPayload::postX,
                ByteBufCodecs.VAR_INT, OpenProtectorPayload::postZ,
                ProtectorDirectionRow.CODEC.apply(ByteBufCodecs.list(4)),
                        OpenProtectorPayload::directions,
                OpenProtectorPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: an action chosen in the protector's dialog. */
    public record ProtectorActionPayload(int entityId, int action, int target) implements CustomPacketPayload {
        /**
         * Action codes for the protector dialog. register hands the whole payload to
         * VillageProtectorService.handleAction, which reads action and target.
         */
        public static final int ACTION_COMMISSIONS = 0;
        public static final int ACTION_SURVEY = 1;

        public static final Type<ProtectorActionPayload> TYPE =
                new Type<ProtectorActionPayload>(Identifier.fromNamespaceAndPath("martialarts", "protector_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ProtectorActionPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ProtectorActionPayload::entityId,
                        ByteBufCodecs.VAR_INT, ProtectorActionPayload::action,
                        ByteBufCodecs.VAR_INT, ProtectorActionPayload::target,
                        ProtectorActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: an updated row for one surveyed direction. */
    public record ProtectorDirectionResultPayload(int entityId,
                                                  ProtectorDirectionRow row) implements CustomPacketPayload {
        /**
         * Pairs one ProtectorDirectionRow with the protector's entity id, and
         * ClientHooks.updateProtectorDirection receives both on the client.
         */
        public static final Type<ProtectorDirectionResultPayload> TYPE =
                new Type<ProtectorDirectionResultPayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "protector_direction_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ProtectorDirectionResultPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ProtectorDirectionResultPayload::entityId,
                        ProtectorDirectionRow.CODEC, ProtectorDirectionResultPayload::row,
                        ProtectorDirectionResultPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One Void Passage gate exactly as the server wants it shown. */
    public record VoidPassageDestination(String id, String name, String location, int cost,
                                         String stoneKey, int status) {
        /**
         * String caps: id 36, name 32, location and stoneKey 96 characters. cost and status travel
         * as VarInts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VoidPassageDestination>
                CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), VoidPassageDestination::id,
                ByteBufCodecs.stringUtf8(32), VoidPassageDestination::name,
                ByteBufCodecs.stringUtf8(96), VoidPassageDestination::location,
                ByteBufCodecs.VAR_INT, VoidPassageDestination::cost,
                ByteBufCodecs.stringUtf8(96), VoidPassageDestination::stoneKey,
                ByteBufCodecs.VAR_INT, VoidPassageDestination::status,
                VoidPassageDestination::new);
    }

    /** Server -> client: open the Void Passage screen for a source gate. */
    public record OpenVoidPassagePayload(String sessionId, String sourceId, String sourceName,
                                         boolean canRename,
                                         List<VoidPassageDestination> destinations)
            implements CustomPacketPayload {
        public static final Type<OpenVoidPassagePayload> TYPE =
                new Type<OpenVoidPassagePayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "open_void_passage"));
        /**
         * sessionId and sourceId are capped at 36 characters and sourceName at 32. At most 64
         * destinations fit the list codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenVoidPassagePayload>
                CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), OpenVoidPassagePayload::sessionId,
                ByteBufCodecs.stringUtf8(36), OpenVoidPassagePayload::sourceId,
                ByteBufCodecs.stringUtf8(32), OpenVoidPassagePayload::sourceName,
                ByteBufCodecs.BOOL, OpenVoidPassagePayload::canRename,
                VoidPassageDestination.CODEC.apply(
                        ByteBufCodecs.list(64)),
                OpenVoidPassagePayload::destinations,
                OpenVoidPassagePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: travel from the source gate to a destination. */
    public record ActivateVoidPassagePayload(String sessionId, String sourceId,
                                             String destinationId) implements CustomPacketPayload {
        /**
         * handleActivateVoidPassage passes all three ids unchanged to
         * VoidPassageService.handleActivate, so any matching of session, source and destination
         * happens there.
         */
        public static final Type<ActivateVoidPassagePayload> TYPE =
                new Type<ActivateVoidPassagePayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "activate_void_passage"));
        public static final StreamCodec<RegistryFriendlyByteBuf,
                ActivateVoidPassagePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), ActivateVoidPassagePayload::sessionId,
                ByteBufCodecs.stringUtf8(36), ActivateVoidPassagePayload::sourceId,
                ByteBufCodecs.stringUtf8(36), ActivateVoidPassagePayload::destinationId,
                ActivateVoidPassagePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: name the gateway through which the passage session is open. */
    public record RenameVoidPassagePayload(String sessionId, String sourceId,
                                           String name) implements CustomPacketPayload {
        /**
         * The new name is capped at 32 characters, like sourceName in OpenVoidPassagePayload. It
         * goes unchanged to VoidPassageService.handleRename.
         */
        public static final Type<RenameVoidPassagePayload> TYPE =
                new Type<RenameVoidPassagePayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "rename_void_passage"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RenameVoidPassagePayload> CODEC =
                StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), RenameVoidPassagePayload::sessionId,
                ByteBufCodecs.stringUtf8(36), RenameVoidPassagePayload::sourceId,
                ByteBufCodecs.stringUtf8(32), RenameVoidPassagePayload::name,
                RenameVoidPassagePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One fixed server-authored Starfold command. */
    public record StarfoldMenuEntry(int action, String target, String label, String detail,
                                     boolean enabled) {
        /**
         * action and target are the pair the client sends back in StarfoldActionPayload. label is
         * capped at 64 characters and detail at 160.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StarfoldMenuEntry> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, StarfoldMenuEntry::action,
                        ByteBufCodecs.stringUtf8(64), StarfoldMenuEntry::target,
                        ByteBufCodecs.stringUtf8(64), StarfoldMenuEntry::label,
                        ByteBufCodecs.stringUtf8(160), StarfoldMenuEntry::detail,
                        ByteBufCodecs.BOOL, StarfoldMenuEntry::enabled,
                        StarfoldMenuEntry::new);
    }

    /**
     * Server -> client: the complete current Starfold choice surface. The client renders
     * these fixed commands and returns one action/target pair.
     */
    public record OpenStarfoldPayload(String sessionId, String title, String subtitle,
                                       List<StarfoldMenuEntry> entries) implements CustomPacketPayload {
        public static final Type<OpenStarfoldPayload> TYPE =
                new Type<OpenStarfoldPayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "open_starfold"));
        /**
         * title and subtitle are capped at 64 and 160 characters, and at most 32 entries fit the
         * list codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenStarfoldPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(36), OpenStarfoldPayload::sessionId,
                        ByteBufCodecs.stringUtf8(64), OpenStarfoldPayload::title,
                        ByteBufCodecs.stringUtf8(160), OpenStarfoldPayload::subtitle,
                        StarfoldMenuEntry.CODEC.apply(ByteBufCodecs.list(32)),
                        OpenStarfoldPayload::entries,
                        OpenStarfoldPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the player's artificer stats, indexed by the constants below. */
    public record OpenArtificerJournalPayload(List<Integer> stats)
            implements CustomPacketPayload {
        /**
         * Index constants into stats. STAT_COUNT sets both the list codec's cap and the fixed
         * length the constructor pads or truncates to.
         */
        public static final int REFINEMENT = 0;
        public static final int REFINEMENT_ATTEMPTS = 1;
        public static final int REFINEMENT_SUCCESSES = 2;
        public static final int FLYING_SWORD = 3;
        public static final int PUPPETRY = 4;
        public static final int VEIN_MASTERY = 5;
        public static final int FORMATION = 6;
        private static final int STAT_COUNT = 7;

        public static final Type<OpenArtificerJournalPayload> TYPE =
                new Type<OpenArtificerJournalPayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "open_artificer_journal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenArtificerJournalPayload>
                CODEC = StreamCodec.composite(
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(STAT_COUNT)),
                        OpenArtificerJournalPayload::stats,
                        OpenArtificerJournalPayload::new);

        /**
         * Normalises stats to exactly STAT_COUNT non-negative values: missing tail entries become
         * 0, extra entries are dropped, and negatives clamp to 0. Example: [5, -2, 9] becomes [5,
         * 0, 9, 0, 0, 0, 0]. The stored list is an unmodifiable copy.
         */
        public OpenArtificerJournalPayload {
            ArrayList<Integer> bounded = new ArrayList<Integer>(STAT_COUNT);
            for (int i = 0; i < STAT_COUNT; i++) {
                int value = i < stats.size() ? stats.get(i) : 0;
                bounded.add(Math.max(0, value));
            }
            stats = List.copyOf(bounded);
        }

        /**
         * An index outside the list reads as 0 rather than throwing, so stat(-1) and stat(7) both
         * return 0.
         */
        public int stat(int type) {
            return type >= 0 && type < stats.size() ? stats.get(type) : 0;
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the alchemical ids the player has refined. */
    public record OpenAlchemistJournalPayload(List<String> discovered)
            implements CustomPacketPayload {
        /**
         * Caps the list both in the codec and in the constructor. A longer list built on the
         * server is therefore trimmed before encoding instead of failing in the codec.
         */
        private static final int MAX_DISCOVERED = 64;

        public static final Type<OpenAlchemistJournalPayload> TYPE =
                new Type<OpenAlchemistJournalPayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "open_alchemist_journal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenAlchemistJournalPayload>
                CODEC = StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(64).apply(
                                ByteBufCodecs.list(MAX_DISCOVERED)),
                        OpenAlchemistJournalPayload::discovered,
                        OpenAlchemistJournalPayload::new);

        /**
         * Keeps first-seen order while dropping duplicates, nulls, blank ids and ids longer than
         * 64 characters, and stops after MAX_DISCOVERED survivors. Example: ["a", "a", " ", "b"]
         * becomes ["a", "b"].
         */
        public OpenAlchemistJournalPayload {
            LinkedHashSet<String> bounded = new LinkedHashSet<String>();
            for (String id : discovered) {
                if (bounded.size() >= MAX_DISCOVERED) break;
                if (id != null && !id.isBlank() && id.length() <= 64) {
                    bounded.add(id);
                }
            }
            discovered = List.copyOf(bounded);
        }

        /**
         * Exact string match against the normalised list, so an id dropped by the constructor
         * always reads as not refined.
         */
        public boolean hasRefined(String alchemicalId) { return discovered.contains(alchemicalId); }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: a formation-only snapshot for the expandable Formation Manual. */
    public record OpenFormationManualPayload(List<Integer> state)
            implements CustomPacketPayload {
        /**
         * Layout of the flat state list: seven header slots, then one validation-attempt count per
         * FormationType, starting at ATTEMPTS_START in ordinal order.
         */
        private static final int FOCUS = 0;
        private static final int MASTERY = 1;
        private static final int KNOWN_MASK = 2;
        private static final int FLAGS = 3;
        private static final int CORRECT = 4;
        private static final int REQUIRED = 5;
        private static final int STRAY = 6;
        private static final int ATTEMPTS_START = 7;
        /**
         * Bits of the FLAGS slot: bit 0 says a pattern check was supplied, bit 1 says that check
         * was fully loaded.
         */
        private static final int FLAG_LIVE_CHECK = 1;
        private static final int FLAG_FULLY_LOADED = 1 << 1;
        /**
         * The list length grows with FormationType. Because the codec caps the wire list at 32
         * entries, this count has to stay at or below 32.
         */
        private static final int STATE_COUNT = ATTEMPTS_START + FormationType.values().length;

        public static final Type<OpenFormationManualPayload> TYPE =
                new Type<OpenFormationManualPayload>(
                        Identifier.fromNamespaceAndPath("martialarts",
                                "open_formation_manual"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenFormationManualPayload>
                CODEC = StreamCodec.composite(
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(32)),
                        OpenFormationManualPayload::state,
                        OpenFormationManualPayload::new);

        /**
         * Pads to STATE_COUNT, reads null or missing entries as 0, and clamps negatives to 0. It
         * also clamps FOCUS to the last FormationType ordinal, so focusType() can index values()
         * directly. Example: a focus of 99 is stored as values().length - 1.
         */
        public OpenFormationManualPayload {
            ArrayList<Integer> bounded = new ArrayList<Integer>(STATE_COUNT);
            for (int i = 0; i < STATE_COUNT; i++) {
                int value = i < state.size() && state.get(i) != null ? state.get(i) : 0;
                bounded.add(Math.max(0, value));
            }
            int lastType = FormationType.values().length - 1;
            bounded.set(FOCUS, Math.min(lastType, bounded.get(FOCUS)));
            state = List.copyOf(bounded);
        }

        /**
         * Builds the state list in layout order from the server's FormationKnowledge. The order
         * is: focus ordinal (0 when focus is null), mastery, a bitmask with bit n set for each
         * known type of ordinal n, flags, then the check's correct, required and stray counts (0
         * each without a check). One validation-attempt count per type follows.
         */
        public static OpenFormationManualPayload create(FormationKnowledge knowledge,
                                                        FormationType focus,
                                                        FormationType.PatternCheck check) {
            ArrayList<Integer> values = new ArrayList<Integer>(STATE_COUNT);
            values.add(focus == null ? 0 : focus.ordinal());
            values.add(Math.max(0, knowledge.mastery()));
            // Example: known types with ordinals 0 and 2 give 1 | 4 = 5.
            int knownMask = 0;
            for (FormationType type : knowledge.knownFormations()) {
                knownMask |= 1 << type.ordinal();
            }
            values.add(knownMask);
            // The ternary binds more loosely than |. With a check present, flags is
            // FLAG_LIVE_CHECK plus FLAG_FULLY_LOADED when loaded: 3 when fully loaded, 1
            // otherwise, and 0 with no check.
            int flags = check == null ? 0 : FLAG_LIVE_CHECK
                    | (check.fullyLoaded() ? FLAG_FULLY_LOADED : 0);
            values.add(flags);
            values.add(check == null ? 0 : Math.max(0, check.correct()));
            values.add(check == null ? 0 : Math.max(0, check.required()));
            values.add(check == null ? 0 : Math.max(0, check.stray()));
            for (FormationType type : FormationType.values()) {
                values.add(Math.max(0, knowledge.validationAttempts(type)));
            }
            return new OpenFormationManualPayload(values);
        }

        /**
         * Bounds-checked read shared by all accessors; an index past the list returns 0.
         */
        private int value(int index) {
            return index >= 0 && index < state.size() ? state.get(index) : 0;
        }

        /**
         * Indexes values() directly, relying on the constructor having clamped FOCUS into 0 to the
         * last ordinal.
         */
        public FormationType focusType() { return FormationType.values()[value(FOCUS)]; }
        public int mastery() { return value(MASTERY); }
        /**
         * Tests the bit at the type's ordinal in the known mask; a null type reads as unknown.
         */
        public boolean knows(FormationType type) {
            return type != null && (value(KNOWN_MASK) & (1 << type.ordinal())) != 0;
        }
        public int attempts(FormationType type) {
            return type == null ? 0 : value(ATTEMPTS_START + type.ordinal());
        }
        /**
         * hasLiveCheck separates a real check with zero counts from no check at all, since
         * correct, required and stray read 0 in both cases.
         */
        public boolean hasLiveCheck() { return (value(FLAGS) & FLAG_LIVE_CHECK) != 0; }
        public boolean fullyLoaded() { return (value(FLAGS) & FLAG_FULLY_LOADED) != 0; }
        public int correct() { return value(CORRECT); }
        public int required() { return value(REQUIRED); }
        public int stray() { return value(STRAY); }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the complete portable cultivation guide. */
    public record OpenCultivationGuidePayload() implements CustomPacketPayload {
        /**
         * The payload has no fields, so one shared instance stands for every message.
         */
        public static final OpenCultivationGuidePayload INSTANCE =
                new OpenCultivationGuidePayload();
        public static final Type<OpenCultivationGuidePayload> TYPE =
                new Type<OpenCultivationGuidePayload>(
                        Identifier.fromNamespaceAndPath("martialarts",
                                "open_cultivation_guide"));
        /**
         * Writes no bytes, and decode returns INSTANCE, so the packet body is empty.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenCultivationGuidePayload>
                CODEC = new StreamCodec<RegistryFriendlyByteBuf, OpenCultivationGuidePayload>() {
                    @Override public OpenCultivationGuidePayload decode(
                            RegistryFriendlyByteBuf buf) { return INSTANCE; }
                    @Override public void encode(RegistryFriendlyByteBuf buf,
                                                 OpenCultivationGuidePayload payload) {
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: activate the displayed Starfold action for a session.
     */
    public record StarfoldActionPayload(String sessionId, int action,
                                         String target) implements CustomPacketPayload {
        public static final Type<StarfoldActionPayload> TYPE =
                new Type<StarfoldActionPayload>(
                        Identifier.fromNamespaceAndPath("martialarts", "starfold_action"));
        /**
         * The caps match sessionId in OpenStarfoldPayload and target in StarfoldMenuEntry.
         * handleStarfoldAction forwards all three values unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StarfoldActionPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(36), StarfoldActionPayload::sessionId,
                        ByteBufCodecs.VAR_INT, StarfoldActionPayload::action,
                        ByteBufCodecs.stringUtf8(64), StarfoldActionPayload::target,
                        StarfoldActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Registers every payload with its handler. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The sub-system packet classes register on the same registrar before this class's own
        // payloads, so all of them share one version string.
        PayloadRegistrar reg = event.registrar("42");
        SectPackets.register(reg);
        BeastTamingPackets.register(reg);
        PlayerLineagePackets.register(reg);
        QiInspectionPackets.register(reg);
        AuraParticlePackets.register(reg);

        // The cultivation-map handlers are inline lambdas with the same shape as the named
        // handlers: they run their body through enqueueWork and skip anything that does not come
        // from a ServerPlayer.
        reg.playToServer(CultivationMapPackets.Request.TYPE, CultivationMapPackets.Request.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        CultivationMapService.handleRequest(p, sp);
                    }
                }));
        reg.playToServer(CultivationMapPackets.AddWaypoint.TYPE, CultivationMapPackets.AddWaypoint.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        CultivationMapService.handleAddWaypoint(p, sp);
                    }
                }));
        reg.playToServer(CultivationMapPackets.EditWaypoint.TYPE, CultivationMapPackets.EditWaypoint.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        CultivationMapService.handleEditWaypoint(p, sp);
                    }
                }));

        // Client-to-server payloads. Each named handler below wraps its whole body in
        // ctx.enqueueWork, so game state is touched only from the queued work.
        reg.playToServer(MeridianHarvestPayload.TYPE, MeridianHarvestPayload.CODEC,
                Payloads::handleMeridianHarvest);
        reg.playToServer(UseTechniquePayload.TYPE, UseTechniquePayload.CODEC,
                Payloads::handleUseTechnique);
        reg.playToServer(AssignSlotPayload.TYPE, AssignSlotPayload.CODEC, Payloads::handleAssignSlot);
        reg.playToServer(MeditatePayload.TYPE, MeditatePayload.CODEC, Payloads::handleMeditate);
        reg.playToServer(ImmortalActionPayload.TYPE, ImmortalActionPayload.CODEC, Payloads::handleImmortalAction);
        reg.playToServer(MasterActionPayload.TYPE, MasterActionPayload.CODEC, Payloads::handleMasterAction);
        reg.playToServer(ScholarLearnPayload.TYPE, ScholarLearnPayload.CODEC, Payloads::handleScholarLearn);
        reg.playToServer(MerchantBuyPayload.TYPE, MerchantBuyPayload.CODEC, Payloads::handleMerchantBuy);
        reg.playToServer(SetGenderPayload.TYPE, SetGenderPayload.CODEC, Payloads::handleSetGender);
        reg.playToServer(BackpackKeyPayload.TYPE, BackpackKeyPayload.CODEC, Payloads::handleBackpackKey);
        reg.playToServer(OpenCosmeticArmorPayload.TYPE, OpenCosmeticArmorPayload.CODEC,
                Payloads::handleOpenCosmeticArmor);
        reg.playToServer(SwitchStylePayload.TYPE, SwitchStylePayload.CODEC, Payloads::handleSwitchStyle);
        reg.playToServer(AuraTogglePayload.TYPE, AuraTogglePayload.CODEC, Payloads::handleAuraToggle);
        reg.playToServer(LockOnTogglePayload.TYPE, LockOnTogglePayload.CODEC, Payloads::handleLockOnToggle);
        reg.playToServer(AuraChargePayload.TYPE, AuraChargePayload.CODEC, Payloads::handleAuraCharge);
        reg.playToServer(AuraBurstPayload.TYPE, AuraBurstPayload.CODEC, Payloads::handleAuraBurst);
        reg.playToServer(AirStepPayload.TYPE, AirStepPayload.CODEC, Payloads::handleAirStep);
        reg.playToServer(CivilianActionPayload.TYPE, CivilianActionPayload.CODEC, Payloads::handleCivilianAction);
        reg.playToServer(ChildActionPayload.TYPE, ChildActionPayload.CODEC, Payloads::handleChildAction);
        reg.playToServer(RenameChildPayload.TYPE, RenameChildPayload.CODEC, Payloads::handleRenameChild);
        reg.playToServer(QuestActionPayload.TYPE, QuestActionPayload.CODEC, Payloads::handleQuestAction);
        // The protector handler forwards the whole payload, so the checks on action and target
        // live in VillageProtectorService.
        reg.playToServer(ProtectorActionPayload.TYPE, ProtectorActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                VillageProtectorService.handleAction(sp, p);
            }
        }));
        reg.playToServer(ActivateVoidPassagePayload.TYPE,
                ActivateVoidPassagePayload.CODEC, Payloads::handleActivateVoidPassage);
        reg.playToServer(RenameVoidPassagePayload.TYPE,
                RenameVoidPassagePayload.CODEC, Payloads::handleRenameVoidPassage);
        reg.playToServer(StarfoldActionPayload.TYPE, StarfoldActionPayload.CODEC,
                Payloads::handleStarfoldAction);

        // Client-bound payloads go to ClientHooks with the payload and context unchanged.
        reg.playToClient(OpenDialogPayload.TYPE, OpenDialogPayload.CODEC,
                (p, ctx) -> ClientHooks.openMasterDialog(p, ctx));
        reg.playToClient(OpenImmortalPayload.TYPE, OpenImmortalPayload.CODEC,
                (p, ctx) -> ClientHooks.openImmortal(p, ctx));
        reg.playToClient(OpenScholarPayload.TYPE, OpenScholarPayload.CODEC,
                (p, ctx) -> ClientHooks.openScholar(p, ctx));
        reg.playToClient(OpenMerchantPayload.TYPE, OpenMerchantPayload.CODEC,
                (p, ctx) -> ClientHooks.openMerchant(p, ctx));
        reg.playToClient(OpenCharacterCreationPayload.TYPE, OpenCharacterCreationPayload.CODEC,
                (p, ctx) -> ClientHooks.openCharacterCreation(p, ctx));
        reg.playToClient(OpenCivilianPayload.TYPE, OpenCivilianPayload.CODEC,
                (p, ctx) -> ClientHooks.openCivilian(p, ctx));
        reg.playToClient(OpenChildPayload.TYPE, OpenChildPayload.CODEC,
                (p, ctx) -> ClientHooks.openChild(p, ctx));
        reg.playToClient(OpenQuestsPayload.TYPE, OpenQuestsPayload.CODEC,
                (p, ctx) -> ClientHooks.openQuests(p, ctx));
        reg.playToClient(OpenProtectorPayload.TYPE, OpenProtectorPayload.CODEC,
                (p, ctx) -> ClientHooks.openProtector(p, ctx));
        reg.playToClient(ProtectorDirectionResultPayload.TYPE,
                ProtectorDirectionResultPayload.CODEC,
                (p, ctx) -> ClientHooks.updateProtectorDirection(p, ctx));
        reg.playToClient(LockOnSyncPayload.TYPE, LockOnSyncPayload.CODEC,
                (p, ctx) -> ClientHooks.syncLockOn(p, ctx));
        reg.playToClient(OpenVoidPassagePayload.TYPE, OpenVoidPassagePayload.CODEC,
                (p, ctx) -> ClientHooks.openVoidPassage(p, ctx));
        reg.playToClient(OpenStarfoldPayload.TYPE, OpenStarfoldPayload.CODEC,
                (p, ctx) -> ClientHooks.openStarfold(p, ctx));
        reg.playToClient(OpenArtificerJournalPayload.TYPE, OpenArtificerJournalPayload.CODEC,
                (p, ctx) -> ClientHooks.openArtificerJournal(p, ctx));
        reg.playToClient(OpenAlchemistJournalPayload.TYPE, OpenAlchemistJournalPayload.CODEC,
                (p, ctx) -> ClientHooks.openAlchemistJournal(p, ctx));
        reg.playToClient(OpenFormationManualPayload.TYPE, OpenFormationManualPayload.CODEC,
                (p, ctx) -> ClientHooks.openFormationManual(p, ctx));
        reg.playToClient(OpenCultivationGuidePayload.TYPE, OpenCultivationGuidePayload.CODEC,
                (p, ctx) -> ClientHooks.openCultivationGuide(p, ctx));
        reg.playToClient(CultivationMapPackets.Snapshot.TYPE, CultivationMapPackets.Snapshot.CODEC,
                (p, ctx) -> ClientHooks.syncCultivationMap(p, ctx));
        reg.playToClient(CultivationMapPackets.Delta.TYPE, CultivationMapPackets.Delta.CODEC,
                (p, ctx) -> ClientHooks.updateCultivationMap(p, ctx));
        reg.playToClient(CultivationMapPackets.WaypointResult.TYPE, CultivationMapPackets.WaypointResult.CODEC,
                (p, ctx) -> ClientHooks.finishCultivationWaypoint(p, ctx));
    }

    /**
     * Forwards the session id, action and target to StarfoldService.handleAction from the queued
     * work; packets from anything but a ServerPlayer are ignored.
     */
    private static void handleStarfoldAction(StarfoldActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                StarfoldService.handleAction(player, p.sessionId(), p.action(), p.target());
            }
        });
    }

    /** Client -> server: travel through the open passage to the chosen destination. */
    private static void handleActivateVoidPassage(
            ActivateVoidPassagePayload p, IPayloadContext ctx) {
        // Forwards the three ids to VoidPassageService.handleActivate without checking them here.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                VoidPassageService.handleActivate(player, p.sessionId(), p.sourceId(),
                        p.destinationId());
            }
        });
    }

    /** Client -> server: rename the source gate of the open passage session. */
    private static void handleRenameVoidPassage(
            RenameVoidPassagePayload p, IPayloadContext ctx) {
        // Forwards session, source and the proposed name to VoidPassageService.handleRename
        // without checking them here.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                VoidPassageService.handleRename(player, p.sessionId(), p.sourceId(), p.name());
            }
        });
    }

    /** Client -> server: the chosen gender during character creation. Ignored once created. */
    private static void handleSetGender(SetGenderPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Rejects any gender string other than the two exact upper-case values before touching
            // MartialData, so "male" or an empty string changes nothing.
            if (!p.gender().equals("MALE") && !p.gender().equals("FEMALE")) return;
            MartialData d = MartialData.get(sp);
            // Only from character creation -- the creation screen is one-shot.
            if (d.hasCreatedCharacter()) return;
            d.gender = p.gender();
            // Clamping examples: chestSize 5 becomes 2, and chestColor -1 becomes 0.
            d.chestSize = Math.max(0, Math.min(2, p.chestSize()));
            d.chestColor = Math.max(0, Math.min(7, p.chestColor()));
            MartialData.sync(sp);
            sp.sendSystemMessage(Component.translatable("message.martialarts.character_created"));
        });
    }

    /** Opens a guard's quest board. */
    public static void openQuestBoard(ServerPlayer player, GuardEntity elder) {
        // The cast to Entity makes Java pick the general overload. Without it, the call would
        // resolve to this more specific overload and recurse forever.
        openQuestBoard(player, (Entity) elder);
    }

    /** Opens the quest board of any issuer that offers one to this player. */
    public static void openQuestBoard(ServerPlayer player, Entity source) {
        // The source must be within 8 blocks and must map to a board kind. A distant source, or
        // one that issues no board to this player, opens nothing.
        if (source == null || source.distanceTo(player) > 8) return;
        QuestBoardKind boardKind = questBoardKind(player, source);
        if (boardKind == null) return;
        // A player without affinity for this board gets Quests.rejectBoardAffinity's response
        // instead of the board.
        if (!Quests.hasBoardAffinity(player, boardKind)) {
            Quests.rejectBoardAffinity(player, boardKind);
            return;
        }
        long day = Quests.day(player);
        MartialData data = MartialData.get(player);
        List<QuestDef> offers = Quests.offersFor(player, boardKind);
        List<String> names = new ArrayList<String>(3);
        List<Integer> states = new ArrayList<Integer>(3);
        // Builds names and states as parallel lists. An offer is ACTIVE if the player holds it,
        // else DONE_TODAY if completed on the current quest day, else AVAILABLE; an offer both
        // held and completed shows ACTIVE.
        for (QuestDef def : offers) {
            names.add(def.name());
            if (data.hasQuest(def.name())) {
                states.add(OpenQuestsPayload.STATE_ACTIVE);
            } else if (data.isQuestCompleted(def.name(), day)) {
                states.add(OpenQuestsPayload.STATE_DONE_TODAY);
            } else {
                states.add(OpenQuestsPayload.STATE_AVAILABLE);
            }
        }
        // The source's entity id goes into the payload, and QuestActionPayload names the same
        // entity back to the server.
        PacketDistributor.sendToPlayer(player, new OpenQuestsPayload(
                source.getId(), boardKind.id(), names, states));
    }

    private static void handleQuestAction(QuestActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Re-resolves the entity and its board kind on the server rather than trusting the
            // client, then requires the quest to belong to that board kind. A quest name from
            // another board is ignored.
            Entity source = sp.level().getEntity(p.entityId());
            if (source == null || source.distanceTo(sp) > 8) return;
            QuestBoardKind boardKind = questBoardKind(sp, source);
            if (boardKind == null) return;
            QuestDef def = QuestDef.byName(p.defName());
            if (def == null || def.boardKind() != boardKind) return;
            // Action codes other than the three constants fall through to the empty default.
            switch (p.action()) {
                case QuestActionPayload.ACTION_ACCEPT -> Quests.accept(sp, def, boardKind);
                case QuestActionPayload.ACTION_TURN_IN -> Quests.turnIn(sp, def, boardKind);
                case QuestActionPayload.ACTION_ABANDON -> Quests.abandon(sp, def, boardKind);
                default -> {
                }
            }
        });
    }

    /**
     * Maps an issuer to its board. Guards give MARKET inside a jade market site and VILLAGE
     * elsewhere, but only to players an orthodox teacher accepts. Bandit leaders give BANDIT, and
     * demonic cultivators above ACOLYTE give DEMONIC, both only to players a demonic teacher
     * accepts. Any other entity, including non-living ones, gets null.
     */
    private static QuestBoardKind questBoardKind(ServerPlayer player, Entity source) {
        if (!(source instanceof LivingEntity livingSource)) return null;
        if (source instanceof GuardEntity) {
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(player, livingSource)) return null;
            return isInsideJadeMarket(source) ? QuestBoardKind.MARKET : QuestBoardKind.VILLAGE;
        }
        if (source instanceof EvilMartialArtistEntity bandit && bandit.isLeader()) {
            return AuraAlignmentService.acceptsDemonicTeacher(player, livingSource)
                    ? QuestBoardKind.BANDIT : null;
        }
        if (source instanceof DemonicCultivatorEntity demonic
                && demonic.getRank() != DemonicCultivatorEntity.Rank.ACOLYTE) {
            return AuraAlignmentService.acceptsDemonicTeacher(player, livingSource)
                    ? QuestBoardKind.DEMONIC : null;
        }
        return null;
    }

    /**
     * True only on a server level where MarketWardService.siteAt finds a site at the entity's
     * block position, with 2 passed as its third argument.
     */
    private static boolean isInsideJadeMarket(Entity source) {
        return source.level() instanceof ServerLevel level
                && MarketWardService.siteAt(level, source.blockPosition(), 2) != null;
    }

    /**
     * Opens the storage of the worn accessory (ring, gourd or backpack), or unequips it.
     */
    private static void handleBackpackKey(BackpackKeyPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            ItemStack worn = AccessorySlot.get(sp);
            // The ring and gourd flags are read before any unequip. The unequip message therefore
            // names the item that was worn, even after AccessorySlot.unequip has emptied the slot.
            boolean ring = worn.getItem() instanceof StorageRingItem;
            boolean gourd = worn.getItem() instanceof ProvisionGourdItem;
            if (p.unequip()) {
                if (AccessorySlot.unequip(sp)) {
                    sp.sendSystemMessage(Component.translatable(
                            ring ? "message.martialarts.ring_unequipped"
                                    : gourd ? "message.martialarts.gluttons_provision_gourd_unequipped"
                                    : "message.martialarts.backpack_unequipped"));
                } else {
                    // A false from unequip is reported as a warning with the backpack_none message
                    // rather than dropped silently.
                    retryStatus(sp, "accessory", "none", "none",
                            Component.translatable("message.martialarts.backpack_none"));
                }
            } else if (ring) {
                StorageMenu.openEquipped(sp);
            } else if (gourd) {
                ProvisionGourdMenu.openEquipped(sp);
            } else {
                // Anything that is neither ring nor gourd falls through to the backpack menu, so
                // BackpackMenu.openEquipped also receives the case of an empty accessory slot.
                BackpackMenu.openEquipped(sp);
            }
        });
    }

    /** Server-validated entry point for the armour-focused cosmetic dressing surface. */
    private static void handleOpenCosmeticArmor(OpenCosmeticArmorPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Requires open == true, a ServerPlayer and a living player; a dead player's request
            // is dropped.
            if (p.open() && ctx.player() instanceof ServerPlayer sp && sp.isAlive()) {
                CosmeticArmorMenu.open(sp);
            }
        });
    }

    /** The bearer switched their fighting style. Only a style they actually know will take. */
    private static void handleSwitchStyle(SwitchStylePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            MartialData d = MartialData.get(sp);
            FightingStyle target = FightingStyle.byName(p.style());
            // A name that resolves to NONE never switches. The warning appears only when the
            // player has at most one learned style, so there is nothing to switch to; otherwise
            // the request ends silently.
            if (target == FightingStyle.NONE) {
                if (d.learnedStyles().size() <= 1) {
                    PlayerFeedback.status(sp,
                            PlayerFeedback.key("combat", "no_other_style"),
                            PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.no_other_style"));
                }
                return;
            }
            // Ignore the current style, styles not learned, and styles not visible on the
            // player's cultivation path.
            if (target == d.style || !d.knowsStyle(target) || !target.visibleFor(d)) return;
            // switchStyle can still refuse. In that case nothing is recalculated, synced or
            // announced.
            if (d.switchStyle(target)) {
                StatEffects.recalc(sp); // drop the old style's attribute bonuses at once
                MartialData.sync(sp);
                PlayerFeedback.transition(sp,
                        PlayerFeedback.key("combat", "style_switched"),
                        sp.level().getGameTime() + ":" + target.name(),
                        PlayerFeedback.Priority.CONFIRMATION,
                        Component.translatable("message.martialarts.style_switched",
                                Component.translatable(target.translationKey())));
            }
        });
    }

    /** The bearer switched their qi aura on or off. */
    private static void handleAuraToggle(AuraTogglePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // allowToggle can veto the toggle outright. Otherwise any pending charge is cancelled
            // before the state flips, so a toggle never leaves a half-built charge behind.
            if (!AuraChargeState.allowToggle(sp)) return;
            AuraChargeState.cancel(sp);
            MartialData d = MartialData.get(sp);
            // Turning the aura on needs at least 5 energy; turning it off never does. Example:
            // energy 4 with the aura off is refused with a warning, while energy 4 with the aura
            // on switches it off.
            if (!d.auraOn && d.energy < 5) {
                PlayerFeedback.status(sp, PlayerFeedback.key("aura", "no_qi"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.no_energy"));
                return;
            }
            d.auraOn = !d.auraOn;
            if (!d.auraOn) {
                // Turning the aura off clears the lock-on and any active tracking technique.
                LockOnState.clear(sp, true);
                TrackingTechniqueState.clearActive(sp, true);
            } else if (sp.level() instanceof ServerLevel level) {
                // Switching on plays AuraFX's sense pulse once, and only when the player is in a
                // ServerLevel.
                AuraFX.emitSensePulse(sp, level, 2.6f);
            }
            // The aura is a synced field -- the client learns it here.
            MartialData.sync(sp);
        });
    }

    /** The bearer cycled or cleared their lock-on. */
    private static void handleLockOnToggle(LockOnTogglePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            LockOnState.toggle(sp);
        });
    }

    /** The bearer began or kept holding an aura charge. */
    private static void handleAuraCharge(AuraChargePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.level() instanceof ServerLevel level)) return;
            // A zero opens a fresh charge and emits nothing. Only later nonzero reports produce
            // charging particles.
            if (p.heldTicks() == 0) {
                AuraChargeState.begin(sp);
                return;
            }
            int ok = AuraChargeState.signal(sp, p.heldTicks());
            if (ok < 0) return; // rejected signal
            // The non-negative value returned by signal, not the client's heldTicks, drives the
            // charging effect.
            AuraFX.emitCharging(sp, level, ok);
        });
    }

    /** The bearer released a charge as a burst. */
    private static void handleAuraBurst(AuraBurstPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.level() instanceof ServerLevel level)) return;
            // The burst uses consumeBurst's result, never the raw chargeTicks; a negative result
            // means no burst at all.
            int ok = AuraChargeState.consumeBurst(sp, p.chargeTicks());
            if (ok < 0) return;
            AuraFX.burst(sp, level, ok);
        });
    }

    /** Latest air-step controls; non-finite look vectors end the intent. */
    private static void handleAirStep(AirStepPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Inactive input and non-finite input both clear the intent with a zero vector.
            if (!p.active()) {
                AirStepState.setIntent(sp, false, Vec3.ZERO);
                return;
            }
            if (!Float.isFinite(p.lookX()) || !Float.isFinite(p.lookY())
                    || !Float.isFinite(p.lookZ())) {
                AirStepState.setIntent(sp, false, Vec3.ZERO);
                return;
            }
            // setIntent reports whether the intent took. Only a taken intent interrupts
            // cultivation, so a rejected air step leaves meditation running.
            boolean validIntent = AirStepState.setIntent(sp, true,
                    new Vec3(p.lookX(), p.lookY(), p.lookZ()));
            if (validIntent) Cultivation.interrupt(sp, false);
        });
    }

    /** The bearer asked a civilian to marry them, or to try for a child. */
    private static void handleCivilianAction(CivilianActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(p.entityId());
            // Uses the same 8-block range as the other dialogs. The civilian must also accept the
            // player the way an orthodox teacher would.
            if (!(e instanceof CivilianEntity c) || c.distanceTo(sp) > 8) return;
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(sp, c)) return;
            MartialData d = MartialData.get(sp);
            switch (p.action()) {
                case CivilianActionPayload.ACTION_MARRY -> {
                    // Marriage is refused silently if the civilian already has a spouse, the
                    // player is married, the player has a player spouse, or PlayerLineageService
                    // counts the player as a minor child.
                    if (c.getSpouseOwner() != null || d.isMarried()
                            || PlayerLineageService.hasPlayerSpouse(sp)
                            || PlayerLineageService.isMinorChild(sp)) return;
                    // Requires a created character of the opposite sex.
                    if (!d.hasCreatedCharacter() || d.isFemale() == c.isFemaleCivilian()) return;
                    // All eligibility checks finish before the gift is taken, so a refused
                    // marriage costs nothing. A failed deduction leaves both sides unmarried.
                    if (!Wallet.deduct(sp, MARRIAGE_GIFT)) {
                        retryStatus(sp, "family", "marriage_cost", MARRIAGE_GIFT,
                                Component.translatable("message.martialarts.cant_afford",
                                        Wallet.format(MARRIAGE_GIFT)));
                        return;
                    }
                    // Both sides record the bond: the civilian stores the player's UUID, and
                    // MartialData stores the civilian's UUID as a string.
                    c.marry(sp.getUUID());
                    d.spouseUuid = c.getUUID().toString();
                    MartialData.sync(sp);
                    c.celebrate();
                    sp.sendSystemMessage(Component.translatable("message.martialarts.married"));
                }
                case CivilianActionPayload.ACTION_TRY_FOR_CHILD -> {
                    // Only the player the civilian is married to can ask. An unmarried civilian
                    // has a null spouse owner and is refused.
                    if (c.getSpouseOwner() == null || !c.getSpouseOwner().equals(sp.getUUID())) return;
                    if (c.isPregnant() || d.pregnantUntilDay >= 0L
                            || PlayerLineageService.hasPlayerPregnancy(sp)
                            || PlayerLineageService.isMinorChild(sp)) return;
                    // Due three days from today (24000 ticks per day).
                    long due = sp.level().getOverworldClockTime() / 24000L + 3;
                    // The pregnancy is stored on whichever side is female: a female player's
                    // MartialData, or the civilian spouse through beginPregnancy.
                    if (d.isFemale()) {
                        d.pregnantUntilDay = due; // the player is the one who conceives
                        MartialData.sync(sp);
                        sp.sendSystemMessage(Component.translatable("message.martialarts.pregnant_player"));
                    } else {
                        c.beginPregnancy(due);
                        sp.sendSystemMessage(Component.translatable("message.martialarts.pregnant_spouse"));
                    }
                    c.celebrate();
                }
                default -> {
                }
            }
        });
    }

    /** The bearer gave a child orders. */
    private static void handleChildAction(ChildActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(p.entityId());
            if (!(e instanceof ChildEntity c) || c.distanceTo(sp) > 8) return;
            // An ownerless child takes orders from any player in range; an owned child takes
            // orders only from its owner.
            if (c.getOwner() != null && !c.getOwner().equals(sp.getUUID())) return;
            MartialData d = MartialData.get(sp);
            switch (p.action()) {
                case ChildActionPayload.ACTION_FOLLOW_TOGGLE -> {
                    c.setFollowing(!c.isFollowing());
                    sp.sendSystemMessage(Component.translatable(
                            c.isFollowing() ? "message.martialarts.child_following"
                                    : "message.martialarts.child_staying"));
                }
                case ChildActionPayload.ACTION_TEACH_STYLE -> {
                    // Teaching copies the player's current style. The player needs one, and the
                    // child must not already have one, since a child's style is set once.
                    if (d.style == FightingStyle.NONE) {
                        retryStatus(sp, "child", "training", "no_style",
                                Component.translatable("message.martialarts.no_style"));
                        return;
                    }
                    if (c.getStyle() != FightingStyle.NONE) {
                        retryStatus(sp, "child", "training", "has_style:" + c.getStyle().name(),
                                Component.translatable("message.martialarts.child_has_style",
                                        Component.translatable(c.getStyle().translationKey())));
                        return;
                    }
                    c.teachStyle(d.style);
                    sp.sendSystemMessage(Component.translatable("message.martialarts.child_taught_style",
                            Component.translatable(d.style.translationKey())));
                }
                case ChildActionPayload.ACTION_TEACH_TECHNIQUE -> {
                    if (c.getStyle() == FightingStyle.NONE) {
                        retryStatus(sp, "child", "training", "needs_style",
                                Component.translatable("message.martialarts.child_needs_style"));
                        return;
                    }
                    // Three taught techniques is the cap. Below it, the message reports the count
                    // returned by teachTechnique.
                    if (c.getTechniquesTaught() >= 3) {
                        retryStatus(sp, "child", "training", "fully_trained",
                                Component.translatable("message.martialarts.child_fully_trained"));
                        return;
                    }
                    int taught = c.teachTechnique();
                    sp.sendSystemMessage(Component.translatable(
                            "message.martialarts.child_taught_technique", taught));
                }
                default -> {
                }
            }
        });
    }

    /** The bearer named their child. */
    private static void handleRenameChild(RenameChildPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(p.entityId());
            if (!(e instanceof ChildEntity c) || c.distanceTo(sp) > 8) return;
            if (c.getOwner() != null && !c.getOwner().equals(sp.getUUID())) return;
            // Length is checked after stripping, so a name padded with spaces only needs its
            // visible part to fit 1 to 24 characters. Component.literal shows it as typed, without
            // translation.
            String name = p.name().strip();
            if (name.isEmpty() || name.length() > 24) return;
            c.setCustomName(Component.literal(name));
            sp.sendSystemMessage(Component.translatable("message.martialarts.child_renamed", name));
        });
    }

    /** The bearer pressed the meditate key. */
    private static void handleMeditate(MeditatePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                Cultivation.toggle(sp);
            }
        });
    }

    /** The bearer chose something from the cultivation master's dialog. */
    private static void handleImmortalAction(ImmortalActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(p.entityId());
            if (!(e instanceof ImmortalMasterEntity master) || master.distanceTo(sp) > 8) return;
            MartialData d = MartialData.get(sp);
            // Refusals come in order: first a demonic cultivation path, then any evil standing,
            // each with its own dialog line. Both stop every action, purchases included.
            if (d.cultivationPath == MartialData.CultivationPath.DEMONIC) {
                retryStatus(sp, "immortal", "access", "demonic",
                        Component.translatable("dialog.martialarts.immortal_refuse_demonic"));
                return;
            }
            // The corrupt paths are not the immortal masters' to serve.
            if (d.isEvil()) {
                retryStatus(sp, "immortal", "access", "evil",
                        Component.translatable("dialog.martialarts.immortal_refuse_evil"));
                return;
            }
            switch (p.action()) {
                case ImmortalActionPayload.ACTION_LEARN -> {
                    // Cultivation is learned once; an already-learned player is refused before any
                    // copper is taken.
                    if (d.cultivationLearned) {
                        retryStatus(sp, "immortal", "learn", "already_known",
                                Component.translatable("message.martialarts.already_known"));
                        return;
                    }
                    int price = ImmortalActionPayload.PRICE_LEARN;
                    if (!Wallet.deduct(sp, price)) {
                        retryStatus(sp, "immortal", "learn", "cant_afford:" + price,
                                Component.translatable("message.martialarts.cant_afford",
                                        Wallet.format(price)));
                        return;
                    }
                    d.cultivationLearned = true;
                    // Learning from an immortal master sets the orthodox path.
                    d.cultivationPath = MartialData.CultivationPath.ORTHODOX;
                    MartialData.sync(sp);
                    sp.sendSystemMessage(Component.translatable("message.martialarts.cultivation_learned"));
                    sp.level().playSound(null, master.getX(), master.getY(), master.getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 0.8f);
                }
                case ImmortalActionPayload.ACTION_BREAKTHROUGH -> {
                    // Breakthrough help is refused to gluttony cultivators first, then to anyone
                    // who has not learned cultivation or whose realm is not 0.
                    if (d.isGluttonyCultivator()) {
                        retryStatus(sp, "immortal", "breakthrough", "gluttony_food_only",
                                Component.translatable("dialog.martialarts.immortal_gluttony_food_only"));
                        return;
                    }
                    // The immortals only guide the first breakthrough, from realm 0.
                    if (!d.cultivationLearned || d.realm != 0) {
                        retryStatus(sp, "immortal", "breakthrough", "own_path:" + d.realm,
                                Component.translatable("dialog.martialarts.immortal_own_path"));
                        return;
                    }
                    // performBreakthrough returns false when the player is not ready. The refusal
                    // then shows current qi, the threshold, and the stone count and stone name for
                    // realm 0, with the master's no sound.
                    if (!Cultivation.performBreakthrough(sp, d)) {
                        retryStatus(sp, "immortal", "breakthrough", "not_ready:" + d.qi,
                                Component.translatable("dialog.martialarts.immortal_not_ready",
                                        d.qi, d.qiThreshold(), Cultivation.requiredStones(0),
                                        Cultivation.stoneName(0)));
                        sp.level().playSound(null, master.getX(), master.getY(), master.getZ(),
                                SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0f, 1.0f);
                    }
                }
                case ImmortalActionPayload.ACTION_DIVINE -> {
                    int price = ImmortalActionPayload.PRICE_DIVINE;
                    // Wallet.count is only a pre-check. Copper is taken after divineVein reports
                    // success, so a failed divination costs nothing.
                    if (Wallet.count(sp) < price) {
                        retryStatus(sp, "immortal", "divination", "cant_afford:" + price,
                                Component.translatable("message.martialarts.cant_afford",
                                        Wallet.format(price)));
                        return;
                    }
                    // Charged only when the divination goes through.
                    if (Cultivation.divineVein(sp)) Wallet.deduct(sp, price);
                }
                // Any other action is a purchase from the trade catalogue.
                default -> immortalSell(sp, master, ImmortalTradeCatalog.byAction(p.action()));
            }
        });
    }

    /**
     * Sells one catalogue item; an unknown action (null entry) stops here. Checks the wallet and
     * the master's stock before taking coins and granting the item.
     */
    private static void immortalSell(ServerPlayer sp, ImmortalMasterEntity master,
                                     ImmortalTradeCatalog offer) {
        if (offer == null) return;
        int priceCopper = offer.priceCopper();
        net.minecraft.world.item.ItemStack preview = offer.stack(); // never granted
        // Order of steps: affordability check, stock reservation, then payment. The master's stock
        // is only taken from a player who can pay, and no copper leaves an out-of-stock sale.
        if (Wallet.count(sp) < priceCopper) {
            retryStatus(sp, "immortal", "purchase_cost", offer.id() + ":" + priceCopper,
                    Component.translatable("message.martialarts.cant_afford",
                            Wallet.format(priceCopper)));
            return;
        }
        if (!master.takeOneTrade(offer.id())) {
            retryStatus(sp, "immortal", "out_of_stock:" + offer.id(), "empty",
                    Component.translatable("message.martialarts.immortal_out_of_stock",
                            preview.getHoverName()));
            return;
        }
        // Deduction comes after takeOneTrade has succeeded.
        Wallet.deduct(sp, priceCopper);
        // A second offer.stack() call builds the stack that is handed over. Its name is read
        // before giveOrDrop, which may move the stack into the inventory.
        net.minecraft.world.item.ItemStack stack = offer.stack();
        net.minecraft.network.chat.Component name = stack.getHoverName();
        giveOrDrop(sp, stack);
        sp.sendSystemMessage(Component.translatable("message.martialarts.purchased", name));
        sp.level().playSound(null, master.getX(), master.getY(), master.getZ(),
                SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Open the cultivation master's dialog under a player's interaction. */
    public static void openImmortal(ServerPlayer sp, ImmortalMasterEntity master) {
        // Builds one snapshot per ImmortalTradeCatalog value with the master's current stock, in
        // catalogue order, and sends it with the master's entity id. A master farther than 8
        // blocks gets nothing.
        if (master.distanceTo(sp) > 8) return;
        java.util.List<ImmortalOfferSnapshot> snapshot = new ArrayList<>();
        for (ImmortalTradeCatalog offer : ImmortalTradeCatalog.values())
            snapshot.add(new ImmortalOfferSnapshot(offer.id(), master.tradeStockOf(offer.id())));
        PacketDistributor.sendToPlayer(sp,
                new OpenImmortalPayload(master.getId(), snapshot));
    }

    /**
     * Immortal trade offer id, at most 64 characters, with the master's remaining stock clamped at
     * 0.
     */
    public record ImmortalOfferSnapshot(String offerId, int stock) {
        public static final StreamCodec<RegistryFriendlyByteBuf, ImmortalOfferSnapshot> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(64), ImmortalOfferSnapshot::offerId,
                        ByteBufCodecs.VAR_INT, ImmortalOfferSnapshot::stock,
                        ImmortalOfferSnapshot::new);
        public ImmortalOfferSnapshot { stock = Math.max(0, stock); }
    }

    public record OpenImmortalPayload(int entityId,
                                      java.util.List<ImmortalOfferSnapshot> offers) implements CustomPacketPayload {
        public static final Type<OpenImmortalPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("martialarts", "open_immortal"));
        /**
         * At most 32 snapshots fit. openImmortal sends one per catalogue value, so the catalogue
         * has to stay within that count.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenImmortalPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenImmortalPayload::entityId,
                ImmortalOfferSnapshot.CODEC.apply(ByteBufCodecs.list(32)), OpenImmortalPayload::offers,
                OpenImmortalPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client -> server: an action chosen in the immortal master's dialog; one of the
     * payload's public action constants.
     */
    public record ImmortalActionPayload(int entityId, int action) implements CustomPacketPayload {
        /**
         * Codes 0 to 2 are handled inside handleImmortalAction. Every other code is looked up with
         * ImmortalTradeCatalog.byAction.
         */
        public static final int ACTION_LEARN = 0;
        public static final int ACTION_BREAKTHROUGH = 1;
        public static final int ACTION_DIVINE = 2;
        public static final int ACTION_BUY_CUSHION = 3;
        public static final int ACTION_BUY_STONES = 4;
        public static final int ACTION_BUY_PILL = 5;
        public static final int ACTION_BUY_HEALING_PILL = 6;
        public static final int ACTION_BUY_VIGOR_PILL = 7;
        public static final int ACTION_BUY_KI_PILL = 8;
        public static final int ACTION_BUY_INCENSE = 9;
        /** Immortal services priced in copper. */
        public static final int PRICE_LEARN = 162;
        public static final int PRICE_DIVINE = 81;
        public static final int PRICE_CUSHION = 9;
        public static final int PRICE_STONES = 27;
        public static final int PRICE_PILL = 54;
        public static final int PRICE_HEALING_PILL = 36;
        public static final int PRICE_VIGOR_PILL = 27;
        public static final int PRICE_KI_PILL = 36;
        public static final int PRICE_INCENSE = 45;

        public static final Type<ImmortalActionPayload> TYPE =
                new Type<ImmortalActionPayload>(Identifier.fromNamespaceAndPath("martialarts", "immortal_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ImmortalActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ImmortalActionPayload::entityId,
                ByteBufCodecs.VAR_INT, ImmortalActionPayload::action,
                ImmortalActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The bearer began or stopped meridian harvesting. */
    private static void handleMeridianHarvest(MeridianHarvestPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                MeridianHarvesting.setHeld(sp, p.held());
            }
        });
    }

    /** The bearer used the technique in a hotbar slot; an immortal art takes precedence over a martial one. */
    private static void handleUseTechnique(UseTechniquePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.level() instanceof ServerLevel level)) return;
            // Slots outside 0 to 3 are dropped before any other effect.
            if (p.slot() < 0 || p.slot() >= 4) return;
            // A legendary-artifact block stops every action before cultivation is interrupted, so
            // a blocked press leaves meditation untouched.
            if (LegendaryArtifactRuntime.blocksAllActions(sp)) {
                PlayerFeedback.status(sp, PlayerFeedback.key("combat", "lotus_cocoon_blocked"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.lotus_cocoon_actions_blocked"));
                return;
            }
            // From here on, a cast that fails a later check has still interrupted cultivation.
            Cultivation.interrupt(sp, false);
            MartialData d = MartialData.get(sp);
            // An immortal art bound to the slot wins. The martial technique in the same slot is
            // only tried when this is null.
            ImmortalTechnique immortal = d.assignedImmortalTechnique(p.slot());
            if (immortal != null) {
                if (LegendaryArtifactRuntime.blocksTechnique(sp, immortal)) {
                    PlayerFeedback.status(sp, PlayerFeedback.key("combat", "seal_suppressed"),
                            PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.seal_movement_suppressed"));
                    return;
                }
                if (!immortal.unlockedFor(d)) {
                    PlayerFeedback.status(sp, PlayerFeedback.key("combat", "immortal_unavailable"),
                            immortal.name(), PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.immortal_art_unavailable"));
                    return;
                }
                // Spiritual Rain skips costs, cooldown and cadence here; it is handed to
                // SpiritualRainTechnique as a held slot instead.
                if (immortal == ImmortalTechnique.SPIRITUAL_RAIN) {
                    SpiritualRainTechnique.setHeld(sp, p.slot());
                    return;
                }
                long now = level.getGameTime();
                String masteryKey = TechniqueMastery.key(immortal);
                // Costs and cooldown start from the art's base values and are adjusted by
                // TechniqueMastery for this art's mastery key.
                int staminaCost = TechniqueMastery.effectiveCost(d, masteryKey, immortal.staminaCost());
                int energyCost = TechniqueMastery.effectiveCost(d, masteryKey, immortal.energyCost());
                int cooldown = TechniqueMastery.effectiveCooldown(d, masteryKey, immortal.cooldownTicks());
                long readyAt = d.immortalCooldownUntil.getOrDefault(immortal, 0L);
                // Checks run in a fixed order: cooldown, stamina, energy, canCast, then the global
                // cadence. The first failure shows its warning, and nothing is spent.
                if (now < readyAt) {
                    // The cooldown message receives readyAt and builds its text from the remaining
                    // seconds passed to the LongFunction.
                    PlayerFeedback.cooldownTicks(sp,
                            PlayerFeedback.key("combat", "immortal_cooldown:" + immortal.name()), readyAt,
                            PlayerFeedback.Priority.PROGRESS,
                            (LongFunction<Component>) seconds -> Component.translatable(
                                    "message.martialarts.on_cooldown",
                                    Component.translatable(immortal.translationKey()), seconds));
                    return;
                }
                if (d.stamina < staminaCost) {
                    PlayerFeedback.status(sp, PlayerFeedback.key("combat", "no_stamina"),
                            PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.no_stamina"));
                    return;
                }
                if (d.energy < energyCost) {
                    PlayerFeedback.status(sp, PlayerFeedback.key("combat", "no_qi"),
                            PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.no_energy"));
                    return;
                }
                if (!immortal.canCast(sp)) {
                    String failureKey = immortal.castFailureKey(sp);
                    PlayerFeedback.status(sp,
                            PlayerFeedback.key("combat", "cast_failure:" + immortal.name()), failureKey,
                            PlayerFeedback.Priority.WARNING, Component.translatable(failureKey));
                    return;
                }
                // tryStart applies a recovery shared between techniques, tagged "I:" plus the
                // art's name, with 8 as its last argument. A refusal reports now + remainingTicks
                // as the time it will be ready.
                CombatRuntime.StartResult cadence = CombatRuntime.tryStart(sp, "I:" + immortal.name(), now, 8);
                if (!cadence.accepted()) {
                    PlayerFeedback.cooldownTicks(sp, PlayerFeedback.key("combat", "global_recovery"),
                            now + cadence.remainingTicks(), PlayerFeedback.Priority.AMBIENT,
                            Component.translatable("message.martialarts.recovering"));
                    return;
                }
                if (immortal.usesLockAim()) LockOnState.faceForCast(sp);
                // Decide before execution whether this use counts as mastery practice.
                boolean masteryPractice = TechniqueMastery.canPracticeImmortalUse(sp, immortal);
                // Stamina and energy are spent and the cooldown set before execute runs, so
                // execute works against the reduced values.
                d.stamina -= staminaCost;
                d.energy -= energyCost;
                d.immortalCooldownUntil.put(immortal, now + cooldown);
                immortal.execute(sp, level);
                TechniqueMastery.recordImmortalUse(sp, immortal, masteryPractice);
                // A combo above 1 switches the confirmation to the combo message, which includes
                // the combo count.
                PlayerFeedback.transition(sp, PlayerFeedback.key("combat", "cast_confirmation"), now,
                        PlayerFeedback.Priority.CONFIRMATION,
                        cadence.combo() > 1
                                ? Component.translatable("message.martialarts.technique_combo",
                                        Component.translatable(immortal.translationKey()), cadence.combo())
                                : Component.translatable("message.martialarts.technique_used",
                                        Component.translatable(immortal.translationKey())));
                // Experience follows the base costs, not the mastery-adjusted ones. Any positive
                // base stamina cost gives 2 endurance XP, and any positive base energy cost gives
                // 2 qi XP.
                if (immortal.staminaCost() > 0) d.addXp(MartialData.Stat.ENDURANCE, 2);
                if (immortal.energyCost() > 0) d.addXp(MartialData.Stat.QI, 2);
                // One sync at the end covers the spent resources, the new cooldown and any XP.
                MartialData.sync(sp);
                return;
            }
            Technique tech = d.techniqueInSlot(p.slot());
            // For an empty slot, the warning is about the missing style when the player has none,
            // and about the empty slot otherwise.
            if (tech == null) {
                if (d.style == FightingStyle.NONE) {
                    PlayerFeedback.status(sp, PlayerFeedback.key("combat", "no_style"),
                            PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.no_style"));
                } else {
                    PlayerFeedback.status(sp, PlayerFeedback.key("combat", "no_technique:" + p.slot()),
                            PlayerFeedback.Priority.WARNING,
                            Component.translatable("message.martialarts.no_technique"));
                }
                return;
            }
            if (LegendaryArtifactRuntime.blocksTechnique(sp, tech)) {
                PlayerFeedback.status(sp, PlayerFeedback.key("combat", "seal_suppressed"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.seal_movement_suppressed"));
                return;
            }
            // The technique's style must be visible on the player's path even when the technique
            // already sits in a slot.
            if (!tech.style().visibleFor(d)) {
                PlayerFeedback.status(sp, PlayerFeedback.key("combat", "wrong_path_style"),
                        tech.style().name(), PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.wrong_style"));
                return;
            }
            long now = level.getGameTime();
            String masteryKey = TechniqueMastery.key(tech);
            int staminaCost = TechniqueMastery.effectiveCost(d, masteryKey, tech.staminaCost());
            int energyCost = TechniqueMastery.effectiveCost(d, masteryKey, tech.energyCost());
            int cooldown = TechniqueMastery.effectiveCooldown(d, masteryKey, tech.cooldownTicks());
            long readyAt = d.cooldownUntil.getOrDefault(tech, 0L);
            if (now < readyAt) {
                PlayerFeedback.cooldownTicks(sp,
                        PlayerFeedback.key("combat", "martial_cooldown:" + tech.name()), readyAt,
                        PlayerFeedback.Priority.PROGRESS,
                        (LongFunction<Component>) seconds -> Component.translatable(
                                "message.martialarts.on_cooldown",
                                Component.translatable(tech.translationKey()), seconds));
                return;
            }
            if (d.stamina < staminaCost) {
                PlayerFeedback.status(sp, PlayerFeedback.key("combat", "no_stamina"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.no_stamina"));
                return;
            }
            if (d.energy < energyCost) {
                PlayerFeedback.status(sp, PlayerFeedback.key("combat", "no_qi"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.no_energy"));
                return;
            }
            // The martial branch passes an "M:" tag and 6 as tryStart's last argument; otherwise
            // it matches the immortal branch step for step.
            CombatRuntime.StartResult cadence = CombatRuntime.tryStart(sp, "M:" + tech.name(), now, 6);
            if (!cadence.accepted()) {
                PlayerFeedback.cooldownTicks(sp, PlayerFeedback.key("combat", "global_recovery"),
                        now + cadence.remainingTicks(), PlayerFeedback.Priority.AMBIENT,
                        Component.translatable("message.martialarts.recovering"));
                return;
            }
            if (tech.usesLockAim()) LockOnState.faceForCast(sp);
            // The practice decision is taken before execute, as in the immortal branch.
            boolean masteryPractice = TechniqueMastery.canPracticeMartialUse(sp, tech);
            d.stamina -= staminaCost;
            d.energy -= energyCost;
            d.cooldownUntil.put(tech, now + cooldown);
            tech.execute(sp, level);
            TechniqueMastery.recordMartialUse(sp, tech, masteryPractice);
            PlayerFeedback.transition(sp, PlayerFeedback.key("combat", "cast_confirmation"), now,
                    PlayerFeedback.Priority.CONFIRMATION,
                    cadence.combo() > 1
                            ? Component.translatable("message.martialarts.technique_combo",
                                    Component.translatable(tech.translationKey()), cadence.combo())
                            : Component.translatable("message.martialarts.technique_used",
                                    Component.translatable(tech.translationKey())));
            if (tech.staminaCost() > 0) d.addXp(MartialData.Stat.ENDURANCE, 2);
            if (tech.energyCost() > 0) d.addXp(MartialData.Stat.QI, 2);
            MartialData.sync(sp);
        });
    }

    /** The bearer put a technique into a hotbar slot, or cleared it. */
    private static void handleAssignSlot(AssignSlotPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (p.slot() < 0 || p.slot() >= 4) return;
            MartialData d = MartialData.get(sp);
            // Leading and trailing whitespace is stripped before the prefix test.
            String encoded = p.technique().strip();
            // An empty string clears only the martial binding through assignSlot. The immortal
            // binding of a slot is cleared by "I:" alone.
            if (encoded.isEmpty()) {
                d.assignSlot(p.slot(), null);
            } else if (encoded.startsWith("I:")) {
                String name = encoded.substring(2);
                if (name.isEmpty()) {
                    d.assignImmortalSlot(p.slot(), null);
                } else {
                    ImmortalTechnique immortal = ImmortalTechnique.byName(name);
                    // An unknown or locked immortal art leaves the slot unchanged and returns
                    // before the sync.
                    if (immortal == null || !immortal.unlockedFor(d)) return;
                    d.assignImmortalSlot(p.slot(), immortal);
                }
            } else {
                // Martial names may come with an "M:" prefix or bare.
                String name = encoded.startsWith("M:") ? encoded.substring(2) : encoded;
                Technique tech = Technique.byName(name);
                // A martial technique must be known, belong to the current style, and be visible
                // on the player's path.
                if (tech == null || !d.knows(tech) || tech.style() != d.style
                        || !tech.style().visibleFor(d)) return;
                d.assignSlot(p.slot(), tech);
            }
            // The sync runs only after a successful assignment or clear; every rejection returns
            // before it.
            MartialData.sync(sp);
        });
    }

    /**
     * Maximum distance, in blocks, between player and teacher, checked on every
     * MasterActionPayload.
     */
    private static final int TEACHER_ACCESS_RANGE = 8;

    /** The bearer ordered something from their teacher -- or asked for a limit break. */
    private static void handleMasterAction(MasterActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Only a teacher entity within range is accepted; any other id is a no-op.
            Teacher t = Teacher.resolve(sp.level().getEntity(p.entityId()));
            // The teacher is re-resolved from the entity id on each packet, so rank and styles
            // come from the live entity, not from the dialog.
            if (t == null || t.entity().distanceTo(sp) > TEACHER_ACCESS_RANGE) return;
            MartialData d = MartialData.get(sp);
            // Evil teachers require demonic acceptance and all others orthodox acceptance. A
            // refusal plays the teacher's no sound and ends the request before any action.
            if (t.evil()) {
                if (!AuraAlignmentService.acceptsDemonicTeacher(sp, t.entity())) {
                    refuse(sp, t, "leader_rejects",
                            Component.translatable("message.martialarts.leader_rejects"));
                    return;
                }
            } else if (!AuraAlignmentService.acceptsOrthodoxTeacher(sp, t.entity())) {
                refuse(sp, t, "master_rejects",
                        Component.translatable("message.martialarts.master_rejects"));
                return;
            }
            switch (p.action()) {
                case MasterActionPayload.ACTION_LEARN_STYLE -> {
                    // Style ids that resolve to NONE are ignored.
                    FightingStyle style = FightingStyle.byId(p.arg());
                    if (style != FightingStyle.NONE) learnStyle(sp, d, t, style);
                }
                case MasterActionPayload.ACTION_LEARN_TECHNIQUE -> {
                    // Ordinal bounds check: arg -1, or arg equal to values().length, gives null
                    // and the packet is dropped.
                    Technique tech = p.arg() >= 0 && p.arg() < Technique.values().length
                            ? Technique.values()[p.arg()]
                            : null;
                    if (tech != null) learnTechnique(sp, d, t, tech);
                }
                case MasterActionPayload.ACTION_LEARN_METHOD -> {
                    var methods = TrainingMethod.values();
                    var method = p.arg() >= 0 && p.arg() < methods.length ? methods[p.arg()] : null;
                    if (method != null) learnMethod(sp, d, t, method);
                }
                case MasterActionPayload.ACTION_LIMIT_BREAK -> limitBreak(sp, d, t);
                case MasterActionPayload.ACTION_BUY_OUTFIT -> buyOutfit(sp, t);
                default -> { }
            }
        });
    }

    /** Buy the outfit (top and legs) keyed to the teacher's style. */
    private static void buyOutfit(ServerPlayer sp, Teacher t) {
        // The outfit follows the teacher's outfitStyle. For leaders and instructors that is their
        // own style, even though they teach every evil style.
        var style = t.outfitStyle();
        var sets = MentorOutfits.forStyle(style);
        // A style without an outfit set ends the request with no charge and no message.
        if (sets == null) return;
        if (!Wallet.deduct(sp, sets.priceCopper())) {
            refuse(sp, t, "outfit_cost:" + style.name(),
                    Component.translatable("message.martialarts.cant_afford",
                            Wallet.format(sets.priceCopper())));
            return;
        }
        // Top and legs are granted separately, and each is dropped if it does not fit.
        giveOrDrop(sp, new net.minecraft.world.item.ItemStack(sets.top()));
        giveOrDrop(sp, new net.minecraft.world.item.ItemStack(sets.legs()));
        accept(sp, t, Component.translatable("message.martialarts.outfit_bought",
                Component.translatable(sets.nameKey())));
    }

    /** Never lose a purchase to a full inventory. */
    private static void giveOrDrop(ServerPlayer sp, net.minecraft.world.item.ItemStack stack) {
        // Inventory.add takes what it can. When it reports failure, whatever remains in the stack
        // is dropped at the player.
        if (!sp.getInventory().add(stack)) sp.drop(stack, false);
    }

    /**
     * Indexed by the number of breaks already done: the first break costs 486 copper, the second
     * 1458.
     */
    private static final int[] LIMIT_BREAK_PRICES = {
            486, 1458
    };

    private static void limitBreak(ServerPlayer sp, MartialData d, Teacher t) {
        // Only teachers resolved as grandmasters can do this; for anyone else the request ends
        // silently.
        if (!t.grandmaster()) return; // only a grandmaster can break a limit
        // The two-break ceiling is checked before LIMIT_BREAK_PRICES is indexed, which keeps the
        // index within 0 to 1.
        if (d.limitBreaks >= 2) {
            retryStatus(sp, "teacher", "limit_break", "maximum",
                    Component.translatable("message.martialarts.limit_max"));
            return;
        }
        if (!d.readyForLimitBreak()) {
            retryStatus(sp, "teacher", "limit_break", "not_ready:" + d.limitBreaks,
                    Component.translatable("message.martialarts.limit_not_ready"));
            return;
        }
        // Price is read at the current count; after two breaks the ceiling check above has already
        // returned.
        int price = LIMIT_BREAK_PRICES[d.limitBreaks];
        if (!Wallet.deduct(sp, price)) {
            refuse(sp, t, "limit_cost:" + d.limitBreaks,
                    Component.translatable("message.martialarts.cant_afford", Wallet.format(price)));
            return;
        }
        // Incrementing first means the message shows the new count and 50 + 25 * count: 75 after
        // the first break, 100 after the second.
        d.limitBreaks++;
        // Stats are recalculated before the sync so the new limit applies at once.
        StatEffects.recalc(sp);
        MartialData.sync(sp);
        accept(sp, t, Component.translatable(
                "message.martialarts.limit_broken", d.limitBreaks, 50 + 25 * d.limitBreaks));
        // Mark the moment with an explosion and a shower of sparks.
        if (sp.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    sp.getX(), sp.getY() + 1, sp.getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD,
                    sp.getX(), sp.getY() + 1, sp.getZ(), 60, 0.6, 1.0, 0.6, 0.15);
            level.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8f, 1.6f);
        }
    }

    private static void learnStyle(ServerPlayer sp, MartialData d, Teacher t, FightingStyle style) {
        // A style this teacher does not teach is ignored without feedback. Each later check
        // produces a refusal or a retry status, and copper is taken only after all pass.
        if (!t.teaches(style)) return;
        if (!style.learnableFor(d)) {
            refuse(sp, t, "wrong_path_style:" + style.name(),
                    Component.translatable("message.martialarts.wrong_style"));
            return;
        }
        if (d.knowsStyle(style)) {
            retryStatus(sp, "teacher", "learning", "style_known:" + style.name(),
                    Component.translatable("message.martialarts.already_known"));
            return;
        }
        // A legendary style needs a stat total of at least 60.
        if (style.isLegendary() && d.statTotal() < 60) {
            refuse(sp, t, "style_weak:" + style.name(),
                    Component.translatable("message.martialarts.too_weak", 60));
            return;
        }
        int price = MentorPricing.stylePrice(style);
        if (!Wallet.deduct(sp, price)) {
            refuse(sp, t, "style_cost:" + style.name(),
                    Component.translatable("message.martialarts.cant_afford", Wallet.format(price)));
            return;
        }
        // learnStyle changes stats, so StatEffects.recalc runs before the sync. The message
        // includes the resulting power level.
        d.learnStyle(style);
        StatEffects.recalc(sp);
        MartialData.sync(sp);
        accept(sp, t, Component.translatable("message.martialarts.style_learned",
                Component.translatable(style.translationKey()), d.powerLevel()));
    }

    private static void learnTechnique(ServerPlayer sp, MartialData d, Teacher t, Technique tech) {
        // Checks in order: the teacher teaches the technique's style, the style is learnable on
        // the player's path, it is the player's current style, the technique is not known, and the
        // stat total is high enough. Price comes last.
        if (!t.teaches(tech.style())) return;
        if (!tech.style().learnableFor(d)) {
            refuse(sp, t, "wrong_path_technique:" + tech.name(),
                    Component.translatable("message.martialarts.wrong_style"));
            return;
        }
        if (d.style != tech.style()) {
            refuse(sp, t, "wrong_style:" + tech.name(),
                    Component.translatable("message.martialarts.wrong_style"));
            return;
        }
        if (d.knows(tech)) {
            retryStatus(sp, "teacher", "learning", "technique_known:" + tech.name(),
                    Component.translatable("message.martialarts.already_known"));
            return;
        }
        if (d.statTotal() < tech.requiredStatTotal()) {
            refuse(sp, t, "technique_weak:" + tech.name(),
                    Component.translatable("message.martialarts.too_weak", tech.requiredStatTotal()));
            return;
        }
        int price = tech.priceCopper();
        if (!Wallet.deduct(sp, price)) {
            refuse(sp, t, "technique_cost:" + tech.name(),
                    Component.translatable("message.martialarts.cant_afford", Wallet.format(price)));
            return;
        }
        // The technique is added and then passed to autoAssign before the single sync.
        d.techniques.add(tech);
        d.autoAssign(tech);
        MartialData.sync(sp);
        accept(sp, t, Component.translatable("message.martialarts.technique_learned",
                Component.translatable(tech.translationKey()), d.powerLevel()));
    }

    /** Teach a training method; requires a fighting style. */
    private static void learnMethod(ServerPlayer sp, MartialData d, Teacher t,
                                    TrainingMethod method) {
        if (d.style == FightingStyle.NONE) { // no practice without a school to practise it
            refuse(sp, t, "method_needs_style:" + method.name(),
                    Component.translatable("message.martialarts.need_style"));
            return;
        }
        // The style requirement above is checked before the duplicate check, so a player without a
        // style is told to get one even for a known method.
        if (d.knows(method)) {
            retryStatus(sp, "teacher", "learning", "method_known:" + method.name(),
                    Component.translatable("message.martialarts.already_known"));
            return;
        }
        int price = method.priceCopper();
        if (!Wallet.deduct(sp, price)) {
            refuse(sp, t, "method_cost:" + method.name(),
                    Component.translatable("message.martialarts.cant_afford", Wallet.format(price)));
            return;
        }
        d.methods.add(method);
        MartialData.sync(sp);
        accept(sp, t, Component.translatable("message.martialarts.method_learned",
                Component.translatable(method.translationKey())));
    }

    /**
     * Teacher replies play at the teacher's position. Evil teachers use a lower pitch, 0.7 instead
     * of 1.0.
     */
    private static void accept(ServerPlayer sp, Teacher t, Component line) {
        sp.sendSystemMessage(line);
        t.entity().level().playSound(null, t.entity().getX(), t.entity().getY(), t.entity().getZ(),
                SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0f, t.evil() ? 0.7f : 1.0f);
    }

    /**
     * Refusals go through retryStatus under the teacher/refusal key, with stateToken naming the
     * cause, and add the teacher's no sound.
     */
    private static void refuse(ServerPlayer sp, Teacher t, String stateToken, Component why) {
        retryStatus(sp, "teacher", "refusal", stateToken, why);
        t.entity().level().playSound(null, t.entity().getX(), t.entity().getY(), t.entity().getZ(),
                SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0f, t.evil() ? 0.7f : 1.0f);
    }

    /**
     * All warnings from this class share WARNING priority. family and subject form the
     * PlayerFeedback key, and stateToken is passed alongside it.
     */
    private static void retryStatus(ServerPlayer sp, String family, String subject,
                                    Object stateToken, Component message) {
        PlayerFeedback.status(sp, PlayerFeedback.key(family, subject), stateToken,
                PlayerFeedback.Priority.WARNING, message);
    }

    /** A resolved teacher: the styles it teaches, its outfit style, and its alignment and rank. */
    private record Teacher(LivingEntity entity, FightingStyle[] styles, FightingStyle outfitStyle, boolean evil,
                           boolean grandmaster) {
        /**
         * Linear scan of the teacher's styles by identity.
         */
        boolean teaches(FightingStyle style) {
            for (FightingStyle s : styles) {
                if (s == style) return true;
            }
            return false;
        }

        /**
         * Maps entities to teaching roles. Masters and grandmasters teach only their own style,
         * and only grandmasters can break limits. Bandit grandmasters and demonic elders are evil
         * grandmasters with their own style. Leaders and instructors teach all of
         * FightingStyle.EVIL_STYLES. Disciples, acolytes and any other entity resolve to null.
         */
        static Teacher resolve(Entity entity) {
            if (entity instanceof MasterEntity master) {
                return new Teacher(master, new FightingStyle[]{master.getStyle()}, master.getStyle(), false, false);
            }
            if (entity instanceof GrandmasterEntity grandmaster) {
                return new Teacher(grandmaster, new FightingStyle[]{grandmaster.getStyle()},
                        grandmaster.getStyle(), false, true);
            }
            if (entity instanceof EvilMartialArtistEntity bandit) {
                return switch (bandit.getRank()) {
                    case GRANDMASTER -> new Teacher(bandit, new FightingStyle[]{bandit.getStyle()},
                            bandit.getStyle(), true, true);
                    case LEADER -> new Teacher(bandit, FightingStyle.EVIL_STYLES, bandit.getStyle(), true, false);
                    case DISCIPLE -> null;
                };
            }
            if (entity instanceof DemonicCultivatorEntity demonic) {
                return switch (demonic.getRank()) {
                    case ELDER -> new Teacher(demonic, new FightingStyle[]{demonic.getStyle()},
                            demonic.getStyle(), true, true);
                    case INSTRUCTOR -> new Teacher(demonic, FightingStyle.EVIL_STYLES, demonic.getStyle(),
                            true, false);
                    case ACOLYTE -> null;
                };
            }
            return null;
        }
    }

    /**
     * Maximum distance, in blocks, for opening a merchant and for each purchase.
     */
    private static final int MERCHANT_ACCESS_RANGE = 8;

    /**
     * A merchant entity with its kind. Stock is read from and taken from the live entity.
     */
    private record LiveMerchant(LivingEntity entity, MerchantKind kind) {
        /**
         * Dispatches on the two merchant entity classes. Any other entity reports 0 stock, cannot
         * give stock, and ignores restores.
         */
        int stockOf(String offerId) {
            if (entity instanceof MerchantEntity merchant) return merchant.stockOf(offerId);
            if (entity instanceof DemonicMerchantEntity demonic) return demonic.stockOf(offerId);
            return 0;
        }

        boolean takeOne(String offerId) {
            if (entity instanceof MerchantEntity merchant) return merchant.takeOne(offerId);
            return entity instanceof DemonicMerchantEntity demonic && demonic.takeOne(offerId);
        }

        void restoreOne(String offerId) {
            if (entity instanceof MerchantEntity merchant) merchant.restoreOne(offerId);
            else if (entity instanceof DemonicMerchantEntity demonic) demonic.restoreOne(offerId);
        }
    }

    /**
     * Orthodox merchants need orthodox acceptance and demonic merchants demonic acceptance.
     * Anything else, or a refused player, yields null.
     */
    private static LiveMerchant resolveMerchant(ServerPlayer player, Entity candidate) {
        if (candidate instanceof MerchantEntity citizen) {
            return AuraAlignmentService.acceptsOrthodoxTeacher(player, citizen)
                    ? new LiveMerchant(citizen, citizen.merchantKind()) : null;
        }
        if (candidate instanceof DemonicMerchantEntity demonic) {
            return AuraAlignmentService.acceptsDemonicTeacher(player, demonic)
                    ? new LiveMerchant(demonic, demonic.merchantKind()) : null;
        }
        return null;
    }

    public static void openMerchant(ServerPlayer player, LivingEntity issuer) {
        LiveMerchant merchant = resolveMerchant(player, issuer);
        // A refused or distant merchant is ignored without a message.
        if (merchant == null || merchant.entity().distanceTo(player) > MERCHANT_ACCESS_RANGE) return;
        refreshMerchantScreen(player, merchant);
    }

    private static void refreshMerchantScreen(ServerPlayer player, LiveMerchant merchant) {
        // Lists the offers of the merchant's kind in MerchantOfferDomain order, with the live
        // entity's stock for each, so the client redraws from server numbers.
        java.util.List<MerchantOfferSnapshot> snapshot = new ArrayList<>();
        for (MerchantOfferDomain.Offer offer : MerchantOfferDomain.offers(merchant.kind()))
            snapshot.add(new MerchantOfferSnapshot(offer.id(), merchant.stockOf(offer.id())));
        PacketDistributor.sendToPlayer(player,
                new OpenMerchantPayload(merchant.entity().getId(), merchant.kind().id(), snapshot));
    }

    private static void handleMerchantBuy(MerchantBuyPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            LiveMerchant merchant = resolveMerchant(player, player.level().getEntity(p.entityId()));
            if (merchant == null) return;
            // A purchase from out of range gets a warning plus a fresh snapshot, so the open
            // screen shows the server's current view.
            if (merchant.entity().distanceTo(player) > MERCHANT_ACCESS_RANGE) {
                merchantStatus(player, "too_far", "too_far",
                        Component.translatable("message.martialarts.merchant_too_far"));
                refreshMerchantScreen(player, merchant);
                return;
            }
            MerchantOfferDomain.Offer offer = MerchantOfferDomain.byId(merchant.kind(), p.offerId());
            if (offer == null) { // the merchant's catalogue no longer has this offer
                merchantStatus(player, "offer_changed", p.offerId(),
                        Component.translatable("message.martialarts.merchant_offer_changed"));
                refreshMerchantScreen(player, merchant);
                return;
            }

            // merchantBuys offers run the other way: the player hands over offer.count() accepted
            // items and receives priceCopper.
            if (offer.merchantBuys()) {
                // Count the required quantity before reserving a scarce order.
                int available = countMerchantItems(player, offer);
                // Example: an order for 16 items when 10 are carried is refused, and the message
                // reports the 10 available.
                if (available < offer.count()) {
                    merchantStatus(player, "not_enough:" + offer.id(), available,
                            Component.translatable("message.martialarts.not_enough_to_sell",
                                    offer.count(), merchantOfferName(offer), available));
                    refreshMerchantScreen(player, merchant);
                    return;
                }
                // takeOne reserves one unit of the merchant's order before any item leaves the
                // inventory. If the items then cannot be removed, restoreOne returns that unit.
                if (!merchant.takeOne(offer.id())) {
                    merchantStatus(player, "order_filled:" + offer.id(), "filled",
                            Component.translatable("message.martialarts.merchant_order_filled",
                                    merchantOfferName(offer)));
                    refreshMerchantScreen(player, merchant);
                    return;
                }
                if (!removeMerchantItems(player, offer, offer.count())) { // defensive: never pay copper for missing goods
                    merchant.restoreOne(offer.id());
                    refreshMerchantScreen(player, merchant);
                    return;
                }
                // Payment comes last, after both the order unit and the items have been taken.
                Wallet.give(player, offer.priceCopper());
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.merchant_bought",
                        offer.count(), merchantOfferName(offer), Wallet.format(offer.priceCopper())));
                player.level().playSound(null, merchant.entity().getX(), merchant.entity().getY(),
                        merchant.entity().getZ(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1f, 1.05f);
                refreshMerchantScreen(player, merchant);
                return;
            }

            // Sales to the player follow the same order as immortalSell: wallet check, stock
            // reservation, then deduction.
            if (Wallet.count(player) < offer.priceCopper()) {
                merchantStatus(player, "cant_afford:" + offer.id(), Wallet.count(player),
                        Component.translatable("message.martialarts.cant_afford",
                                Wallet.format(offer.priceCopper())));
                refreshMerchantScreen(player, merchant);
                return;
            }
            if (!merchant.takeOne(offer.id())) { // reserve the stock before charging
                merchantStatus(player, "out_of_stock:" + offer.id(), "empty",
                        Component.translatable("message.martialarts.out_of_stock"));
                refreshMerchantScreen(player, merchant);
                return;
            }
            Wallet.deduct(player, offer.priceCopper());
            // The purchase message reads its name from a fresh offer.stack() rather than the stack
            // just given, which add may have moved into the inventory.
            ItemStack stack = offer.stack();
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            player.sendSystemMessage(
                    Component.translatable("message.martialarts.purchased", offer.stack().getHoverName()));
            player.level().playSound(null, merchant.entity().getX(), merchant.entity().getY(),
                    merchant.entity().getZ(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1f, 1f);
            // Every outcome after the merchant resolves, success or refusal, ends with a refreshed
            // snapshot.
            refreshMerchantScreen(player, merchant);
        });
    }

    private static Component merchantOfferName(MerchantOfferDomain.Offer offer) {
        // Uses the offer's label key when one is set, otherwise a copy of the item's hover name.
        return offer.labelKey() == null
                ? offer.stack().getHoverName().copy()
                : Component.translatable(offer.labelKey());
    }

    /**
     * Sums the counts of every inventory slot whose stack the offer accepts.
     */
    private static int countMerchantItems(ServerPlayer player, MerchantOfferDomain.Offer offer) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (offer.accepts(stack)) total += stack.getCount();
        }
        return total;
    }

    private static boolean removeMerchantItems(ServerPlayer player,
                                               MerchantOfferDomain.Offer offer,
                                               int requested) {
        // Takes from slots in index order until the request is met. Example: requesting 10 with 6
        // in slot 2 and 8 in slot 5 shrinks slot 2 to 0 and slot 5 to 4. Returns true only when
        // the whole amount was found.
        int remaining = requested;
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!offer.accepts(stack)) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        player.getInventory().setChanged();
        return remaining == 0;
    }

    /**
     * Merchant warnings use the merchant family, with subject and stateToken set per cause.
     */
    private static void merchantStatus(ServerPlayer player, String subject, Object stateToken,
                                       Component message) {
        PlayerFeedback.status(player, PlayerFeedback.key("merchant", subject), stateToken,
                PlayerFeedback.Priority.WARNING, message);
    }

    /**
     * The bearer bought a recipe bundle from a scholar.
     */
    private static void handleScholarLearn(ScholarLearnPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(p.entityId());
            // The scholar must exist within 8 blocks and accept the player as an orthodox teacher
            // would.
            if (!(e instanceof ScholarEntity scholar) || scholar.distanceTo(sp) > 8) return;
            if (!AuraAlignmentService.acceptsOrthodoxTeacher(sp, scholar)) return;
            RecipeKnowledge[] all = RecipeKnowledge.values();
            // recipeIndex is a RecipeKnowledge ordinal; values outside the array are dropped.
            if (p.recipeIndex() < 0 || p.recipeIndex() >= all.length) return;
            RecipeKnowledge r = all[p.recipeIndex()];
            MartialData d = MartialData.get(sp);
            // An already-known bundle is refused before payment.
            if (r.knownBy(d)) {
                retryStatus(sp, "scholar", "learning", "known:" + r.name(),
                        Component.translatable("message.martialarts.already_known"));
                return;
            }
            if (!Wallet.deduct(sp, r.priceCopper())) {
                retryStatus(sp, "scholar", "learning", "cant_afford:" + r.name(),
                        Component.translatable("message.martialarts.cant_afford",
                                Wallet.format(r.priceCopper())));
                return;
            }
            List<ResourceKey<Recipe<?>>> awarded = new ArrayList<>();
            // Each path is stored in MartialData.recipes and turned into a recipe key under the
            // martialarts namespace. Example: a path p becomes the key for recipe martialarts:p.
            for (String path : r.recipePaths()) {
                d.recipes.add(path);
                awarded.add(ResourceKey.create(Registries.RECIPE,
                        Identifier.fromNamespaceAndPath("martialarts", path)));
            }
            MartialData.sync(sp);
            // Awarding the recipe makes it appear in the vanilla recipe book -- no extra UI.
            sp.awardRecipesByKey(awarded);
            sp.sendSystemMessage(Component.translatable(
                    "message.martialarts.recipe_learned", Component.translatable(r.labelKey())));
            sp.level().playSound(null, scholar.getX(), scholar.getY(), scholar.getZ(),
                    SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0f, 1.1f);
        });
    }

}
