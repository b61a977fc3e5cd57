/*
 * Lets a player pick one of four divine beast bosses on a held seal and summon the chosen one on a
 * reckoning altar. Using the seal in the air shows the current choice, sneaking cycles it, and
 * using it on an altar's top face runs trySummon. trySummon checks the world and the player,
 * builds the boss, checks its arrival box, reserves a ledger entry, saves the ledger, and only
 * then adds the boss to the level. The choice is stored in the stack's custom data under one
 * string key and read back through selected. Every failure after the boss is built discards it,
 * and failures after a reservation also roll the ledger back.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.DemonicReckoningService;
import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.SpiritLanternWard;
import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.boss.AzureDragonEntity;
import com.jalvilix.martialarts.entity.boss.BlackTortoiseEntity;
import com.jalvilix.martialarts.entity.boss.DivineBeastBossEntity;
import com.jalvilix.martialarts.entity.boss.FourSymbolsEncounterData;
import com.jalvilix.martialarts.entity.boss.VermilionPhoenixEntity;
import com.jalvilix.martialarts.entity.boss.WhiteTigerEntity;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class FourSymbolsChallengeSealItem extends Item {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Players whose realm is below 3, or who have not learned cultivation, are refused.
     */
    public static final int REQUIRED_REALM = 3;
    /**
     * Horizontal radius in blocks shared by the ledger anchor check, the loaded-beast scan and the
     * reservation itself.
     */
    public static final double EXCLUSION_RADIUS = 160.0D;
    private static final String SELECTED = "FourSymbolsSelected";
    /**
     * Cycling follows enum declaration order: azure dragon, vermilion phoenix, white tiger, black
     * tortoise, then back to azure dragon.
     */
    private static final List<Kind> ORDER = List.of(Kind.values());

    public FourSymbolsChallengeSealItem(Properties properties) {
        super(properties);
    }

    /**
     * On the server, sneaking advances the choice and a plain use only reports it. The client
     * returns SUCCESS without acting, and any other case passes.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack stack = player.getItemInHand(hand);
            if (player.isShiftKeyDown()) cycle(serverPlayer, stack);
            else showSelection(serverPlayer, stack);
            return InteractionResult.SUCCESS_SERVER;
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /**
     * Client-side or non-player uses return SUCCESS without acting. On the server, sneaking on a
     * block cycles rather than summons, so a summon needs a non-sneaking click.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        if (player.isShiftKeyDown()) {
            cycle(player, stack);
            return InteractionResult.SUCCESS_SERVER;
        }
        trySummon(level, player, stack, context.getClickedPos(), context.getClickedFace());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The checks run in a fixed order, and each failure sends one warning and returns, so the
     * player sees only the first problem found.
     */
    private static void trySummon(ServerLevel level, ServerPlayer player, ItemStack stack, BlockPos altar, Direction face) {
        // Only the top face of a block that DemonicReckoningService accepts as a reckoning altar
        // counts.
        if (face != Direction.UP || !DemonicReckoningService.hasReckoningAltar(level, altar)) {
            warn(player, "altar", Component.translatable("message.martialarts.four_symbols.invalid_altar"));
            return;
        }
        MartialData data = MartialData.get(player);
        if (!data.cultivationLearned || data.realm < REQUIRED_REALM) {
            warn(player, "realm", Component.translatable("message.martialarts.four_symbols.realm_required"));
            return;
        }
        if (DuelManager.isDueling(player)) {
            warn(player, "duel", Component.translatable("message.martialarts.four_symbols.duel_blocked"));
            return;
        }
        if (level.dimension() != Level.OVERWORLD) {
            warn(player, "dimension", Component.translatable("message.martialarts.four_symbols.overworld_only"));
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL || !level.isSpawningMonsters()) {
            warn(player, "peaceful", Component.translatable("message.martialarts.four_symbols.peaceful"));
            return;
        }
        if (!level.mayInteract(player, altar) || level.getServer().isUnderSpawnProtection(level, altar, player)) {
            warn(player, "protected", Component.translatable("message.martialarts.four_symbols.protected"));
            return;
        }
        if (SpiritLanternWard.isProtected(level, altar)) {
            warn(player, "lantern", Component.translatable("message.martialarts.four_symbols.lantern"));
            return;
        }
        var encounters = FourSymbolsEncounterData.get(level.getServer());
        // Ledger times come from the overworld game time, the same clock hasNearbyDivineBeast
        // reads.
        long now = level.getServer().overworld().getGameTime();
        if (encounters.hasActiveForOwner(player.getUUID(), now)) {
            warn(player, "owner_active", Component.translatable("message.martialarts.four_symbols.owner_active"));
            return;
        }
        // Both persisted ledger anchors and beasts in loaded chunks are checked, so a live beast
        // near the altar blocks a summon even without a matching active anchor.
        if (encounters.hasActiveAnchorWithin(altar, EXCLUSION_RADIUS, now) || hasNearbyLoadedDivineBeast(level, altar)) {
            warn(player, "nearby", Component.translatable("message.martialarts.four_symbols.nearby"));
            return;
        }

        Kind kind = selected(stack);
        // Flying kinds appear at their size profile's airborne offset above the altar, and ground
        // kinds stand one block above it.
        BlockPos spawn = altar.above(kind.flying ? kind.size.airborneSpawnOffset() : 1);
        if (!level.hasChunkAt(spawn) || !level.getWorldBorder().isWithinBounds(spawn)) {
            warn(player, "unloaded", Component.translatable("message.martialarts.four_symbols.unloaded"));
            return;
        }

        DivineBeastBossEntity boss = kind.type().create(level, EntitySpawnReason.TRIGGERED);
        if (boss == null) {
            warn(player, "create", Component.translatable("message.martialarts.four_symbols.failed"));
            return;
        }
        // Centres the boss on the block and sets its yaw opposite the player's, so it faces back
        // toward a player who is looking at the altar.
        boss.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot() + 180.0F, 0.0F);
        // The box is read after snapTo, so it describes the boss at its spawn position.
        AABB arrivalBox = boss.getBoundingBox();
        if (!arrivalBoxReady(level, arrivalBox)) {
            boss.discard();
            warn(player, "unloaded", Component.translatable("message.martialarts.four_symbols.unloaded"));
            return;
        }
        if (!level.noCollision(boss, arrivalBox)) {
            boss.discard();
            warn(player, "space", Component.translatable("message.martialarts.four_symbols.no_space"));
            return;
        }

        // The ledger applies its own checks at reservation time, and a refusal carries a denial
        // reason that warnReservationDenied turns into a message.
        var reserve = encounters.reserve(player.getUUID(), boss.getUUID(), altar, now, EXCLUSION_RADIUS);
        if (!reserve.accepted()) {
            boss.discard();
            warnReservationDenied(player, reserve.denial());
            return;
        }
        var reservation = reserve.reservation().orElseThrow();
        // The boss is bound to its ledger entry before the save and the spawn, so it already
        // carries the binding when it enters the level.
        boss.bindFourSymbolsEncounter(reservation.encounter());
        // The reservation must be on disk before the boss exists in the level. If the save fails,
        // the entry is rolled back and the boss is never added.
        if (!flushEncounterLedger(level.getServer(), "challenge reservation")) {
            rollbackFailedReservation(level.getServer(), encounters, reservation, "unsaved challenge reservation");
            boss.discard();
            warn(player, "save", Component.translatable("message.martialarts.four_symbols.ledger_save_failed"));
            return;
        }
        boolean added = false;
        try {
            // A false return and a thrown runtime exception are both treated as a failed spawn
            // below.
            added = level.addFreshEntity(boss);
        } catch (RuntimeException spawnFailure) {
            LOGGER.error("Reserved Four Symbols boss {} could not enter the level", boss.getUUID(), spawnFailure);
        }
        if (!added) {
            rollbackFailedReservation(level.getServer(), encounters, reservation, "failed challenge spawn");
            boss.discard();
            warn(player, "space", Component.translatable("message.martialarts.four_symbols.no_space"));
            return;
        }
        boss.setTarget(player);
        // Players with instabuild keep the seal, and everyone else spends one.
        if (!player.getAbilities().instabuild) stack.consume(1, player);
        level.playSound(null, altar, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.0F, kind.pitch);
        level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.martialarts.boss_summoned", boss.getDisplayName(), player.getDisplayName()), false);
    }

    // The box must lie within build height and the world border, and every chunk it touches must be loaded.
    private static boolean arrivalBoxReady(ServerLevel level, AABB box) {
        if (box.minY < level.getMinY()
                || box.maxY > level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        // floorDiv keeps negative coordinates in the correct chunk. For example, minX -0.3 floors
        // to -1, and floorDiv(-1, 16) is -1, whereas plain division would give 0.
        int minChunkX = Math.floorDiv(Mth.floor(box.minX), 16);
        int maxChunkX = Math.floorDiv(Mth.floor(box.maxX), 16);
        int minChunkZ = Math.floorDiv(Mth.floor(box.minZ), 16);
        int maxChunkZ = Math.floorDiv(Mth.floor(box.maxZ), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // A null from getChunkNow for any touched chunk rejects the whole box.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    /**
     * Runs the same two-part nearby check trySummon uses, fetching the ledger and the overworld
     * time itself.
     */
    public static boolean hasNearbyDivineBeast(ServerLevel level, BlockPos altar) {
        long now = level.getServer().overworld().getGameTime();
        return FourSymbolsEncounterData.get(level.getServer()).hasActiveAnchorWithin(altar, EXCLUSION_RADIUS, now)
                || hasNearbyLoadedDivineBeast(level, altar);
    }

    /**
     * The query box is a square column 320 blocks wide over the full build height, and the
     * predicate narrows it to a horizontal circle. A beast at dx 150, dz 100 is inside the box,
     * but 150²+100² = 32500 exceeds 25600, so it is ignored. Only the four beast classes count.
     */
    private static boolean hasNearbyLoadedDivineBeast(ServerLevel level, BlockPos altar) {
        double centerX = altar.getX() + 0.5;
        double centerZ = altar.getZ() + 0.5;
        double radiusSqr = EXCLUSION_RADIUS * EXCLUSION_RADIUS;
        AABB bounds = new AABB(
                centerX - EXCLUSION_RADIUS, level.getMinY(), centerZ - EXCLUSION_RADIUS,
                centerX + EXCLUSION_RADIUS, level.getMaxY(), centerZ + EXCLUSION_RADIUS);
        return !level.getEntitiesOfClass(Mob.class, bounds, entity -> {
            if (!(entity instanceof AzureDragonEntity)
                    && !(entity instanceof VermilionPhoenixEntity)
                    && !(entity instanceof WhiteTigerEntity)
                    && !(entity instanceof BlackTortoiseEntity)) return false;
            double dx = entity.getX() - centerX;
            double dz = entity.getZ() - centerZ;
            return dx * dx + dz * dz <= radiusSqr;
        }).isEmpty();
    }

    private static void warnReservationDenied(
            ServerPlayer player,
            FourSymbolsEncounterData.DenialReason denial
    ) {
        // NONE and CAPACITY both produce the ledger-full warning.
        switch (denial) {
            case OWNER_ACTIVE -> warn(player, "owner_active",
                    Component.translatable("message.martialarts.four_symbols.owner_active"));
            case NEARBY_ACTIVE -> warn(player, "nearby",
                    Component.translatable("message.martialarts.four_symbols.nearby"));
            case NONE, CAPACITY -> warn(player, "capacity",
                    Component.translatable("message.martialarts.four_symbols.ledger_full"));
        }
    }

    /**
     * The rollback is saved only when rollback reports a change. A failed save is logged by
     * flushEncounterLedger and not otherwise reported.
     */
    private static void rollbackFailedReservation(
            MinecraftServer server,
            FourSymbolsEncounterData encounters,
            FourSymbolsEncounterData.Reservation reservation,
            String operation
    ) {
        if (encounters.rollback(reservation)) {
            flushEncounterLedger(server, operation + " rollback");
        }
    }

    /**
     * Forces the overworld data storage to save and waits for it. Any runtime exception is logged
     * with the operation label and becomes false.
     */
    private static boolean flushEncounterLedger(MinecraftServer server, String operation) {
        try {
            server.overworld().getDataStorage().saveAndJoin();
            return true;
        } catch (RuntimeException persistenceFailure) {
            LOGGER.error("Four Symbols encounter ledger could not persist during {}",
                    operation, persistenceFailure);
            return false;
        }
    }

    private static void cycle(ServerPlayer player, ItemStack stack) {
        // selected always returns an enum member, so indexOf is never -1. floorMod wraps the
        // index, for example black tortoise at 3 becomes (3+1) mod 4 = 0, the azure dragon.
        int index = Math.floorMod(ORDER.indexOf(selected(stack)) + 1, ORDER.size());
        Kind next = ORDER.get(index);
        // Only the selection key is written, and other custom data on the stack is left as is.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putString(SELECTED, next.id));
        showSelection(player, stack);
    }

    private static void showSelection(ServerPlayer player, ItemStack stack) {
        // The selection report uses one fixed feedback key at CONFIRMATION priority, passing the
        // kind id along with the message.
        Kind kind = selected(stack);
        PlayerFeedback.status(
                player,
                PlayerFeedback.key("four_symbols", "selection"),
                kind.id,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable(
                        "message.martialarts.four_symbols.selected",
                        Component.translatable(kind.translationKey())));
    }

    /**
     * Each subject gets its own feedback key under "four_symbols" at WARNING priority.
     */
    private static void warn(ServerPlayer player, String subject, Component message) {
        PlayerFeedback.status(player,
                PlayerFeedback.key("four_symbols", subject),
                PlayerFeedback.Priority.WARNING,
                message);
    }

    public static String selectedId(ItemStack stack) {
        return selected(stack).id;
    }

    /**
     * A missing tag or an unknown id falls back to the azure dragon, so a stale or edited stack
     * still cycles and summons.
     */
    private static Kind selected(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String id = tag.getString(SELECTED).orElse(Kind.AZURE_DRAGON.id);
        return ORDER.stream().filter(kind -> kind.id.equals(id)).findFirst().orElse(Kind.AZURE_DRAGON);
    }

    /**
     * Adds four lines: lore, current selection, controls and cost. The selection line is resolved
     * from the stack, so it changes as the player cycles.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        adder.accept(Component.translatable("tooltip.martialarts.four_symbols.lore")
                .withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.four_symbols.selected",
                        Component.translatable(selected(stack).translationKey()))
                .withStyle(ChatFormatting.GOLD));
        adder.accept(Component.translatable("tooltip.martialarts.four_symbols.controls")
                .withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.four_symbols.cost_parity")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Each constant pairs an id with a flying flag, growl pitch and size profile. The id is stored
     * in custom data and also forms the entity translation key, for example
     * "entity.martialarts.white_tiger".
     */
    private enum Kind {
        AZURE_DRAGON("azure_dragon", true, 0.85F, BeastSizeProfiles.AZURE_DRAGON),
        VERMILION_PHOENIX("vermilion_phoenix", true, 1.15F, BeastSizeProfiles.VERMILION_PHOENIX),
        WHITE_TIGER("white_tiger", false, 0.70F, BeastSizeProfiles.WHITE_TIGER),
        BLACK_TORTOISE("black_tortoise", false, 0.55F, BeastSizeProfiles.BLACK_TORTOISE);

        private final String id;
        private final boolean flying;
        private final float pitch;
        private final BeastSizeProfiles.Profile size;

        Kind(String id, boolean flying, float pitch, BeastSizeProfiles.Profile size) {
            this.id = id;
            this.flying = flying;
            this.pitch = pitch;
            this.size = size;
        }

        /**
         * The entity type is looked up through the registry holders at call time.
         */
        private EntityType<? extends DivineBeastBossEntity> type() {
            return switch (this) {
                case AZURE_DRAGON -> ModEntities.AZURE_DRAGON.get();
                case VERMILION_PHOENIX -> ModEntities.VERMILION_PHOENIX.get();
                case WHITE_TIGER -> ModEntities.WHITE_TIGER.get();
                case BLACK_TORTOISE -> ModEntities.BLACK_TORTOISE.get();
            };
        }

        private String translationKey() {
            return "entity.martialarts." + id;
        }
    }
}
