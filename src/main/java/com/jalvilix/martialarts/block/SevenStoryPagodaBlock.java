/*
 * Places a pagoda artifact as a block whose block entity must match a stored PagodaData record
 * before it can be used. When a server player places it, the item's identity is checked against
 * the record; on a match it is copied into the block entity and the record's exterior location is
 * set to this block. Interactions then re-check that match with validExterior. A lead toggles
 * whether creatures are allowed, sneak-use toggles guest access, and plain use enters the pagoda
 * through PagodaService. Only the owner may change settings, and the block entity ticks on the
 * server only.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.artifact.PagodaData;
import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.block.entity.ModBlockEntities;
import com.jalvilix.martialarts.block.entity.SevenStoryPagodaBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class SevenStoryPagodaBlock extends BaseEntityBlock {
    public static final MapCodec<SevenStoryPagodaBlock> CODEC = simpleCodec(SevenStoryPagodaBlock::new);
    /**
     * 14 by 14 pixels wide, with a one-pixel inset on each side, at full block height.
     */
    private static final VoxelShape SHAPE = box(1, 0, 1, 15, 16, 15);
    private static final PlayerFeedback.FeedbackKey ACCESS_FEEDBACK =
            PlayerFeedback.key("pagoda", "block_access");
    private static final PlayerFeedback.FeedbackKey SETTINGS_FEEDBACK =
            PlayerFeedback.key("pagoda", "settings");

    public SevenStoryPagodaBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SevenStoryPagodaBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SevenStoryPagodaBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients get no ticker, and createTickerHelper also gives none if the type isn't the
        // pagoda's.
        return level instanceof ServerLevel
                ? createTickerHelper(type, ModBlockEntities.SEVEN_STORY_PAGODA.get(),
                (tickLevel, tickPos, tickState, blockEntity) ->
                        SevenStoryPagodaBlockEntity.serverTick((ServerLevel) tickLevel, tickPos, tickState, blockEntity))
                : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Needs the server side, a player placer and the block entity already present; placement
        // by anything else leaves the block entity unconfigured.
        if (level instanceof ServerLevel serverLevel
                && placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof SevenStoryPagodaBlockEntity pagoda) {
            SevenStoryPagodaItem.Identity identity = SevenStoryPagodaItem.identity(stack);
            PagodaData data = PagodaData.get(serverLevel.getServer());
            PagodaData.ArtifactRecord canonical = data.artifact(identity.artifactId());
            // Binding happens only when the record exists, is not yet placed, belongs to the
            // placer, and matches the item's revision and owner id; otherwise the block entity
            // stays unconfigured and no exterior is recorded.
            if (canonical == null || canonical.placed()
                    || !canonical.isOwner(player.getUUID())
                    || canonical.revision() != identity.revision()
                    || !canonical.ownerId().equals(identity.ownerId())) {
                return;
            }
            // The block entity is configured before the exterior is recorded, and validExterior
            // later compares both, with the dimension stored as its identifier string.
            pagoda.configure(identity);
            data.updateExterior(identity.artifactId(), serverLevel.dimension().identifier().toString(),
                    pos.getX(), pos.getY(), pos.getZ());
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Items other than a lead fall through to useWithoutItem.
        if (!stack.is(Items.LEAD)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (level.isClientSide()) {
            // The client reports success so the hand swings; the server does the work.
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof SevenStoryPagodaBlockEntity pagoda)) {
            return InteractionResult.FAIL;
        }
        PagodaData data = PagodaData.get(serverPlayer.level().getServer());
        PagodaData.ArtifactRecord record = data.artifact(pagoda.artifactId());
        // The short-circuit keeps record.isOwner from running when validExterior failed, which
        // covers a null record.
        if (!validExterior(level, pos, pagoda, record) || !record.isOwner(player.getUUID())) {
            // With no record, the owner name stored in the block entity is shown instead.
            String ownerName = record == null ? pagoda.ownerName() : record.ownerName();
            PlayerFeedback.status(serverPlayer, ACCESS_FEEDBACK, "not_owner:" + ownerName,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_not_owner", ownerName));
            return InteractionResult.FAIL;
        }
        // Flips creature access and keeps guest access; the message reads the returned record, so
        // it reflects the stored result.
        PagodaData.ArtifactRecord updated = data.settings(pagoda.artifactId(), record.guestsOpen(), !record.creaturesOpen());
        PlayerFeedback.transition(serverPlayer, SETTINGS_FEEDBACK, "creatures:" + updated.creaturesOpen(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable(updated.creaturesOpen()
                        ? "message.martialarts.pagoda_creatures_open"
                        : "message.martialarts.pagoda_creatures_closed"));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof SevenStoryPagodaBlockEntity pagoda)) {
            return InteractionResult.FAIL;
        }
        PagodaData data = PagodaData.get(serverPlayer.level().getServer());
        PagodaData.ArtifactRecord record = data.artifact(pagoda.artifactId());
        // Checked first, so the record is non-null for every call below.
        if (!validExterior(level, pos, pagoda, record)) {
            PlayerFeedback.status(serverPlayer, ACCESS_FEEDBACK, "stale_block",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.pagoda_stale_block"));
            return InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown()) {
            if (!record.isOwner(player.getUUID())) {
                PlayerFeedback.status(serverPlayer, ACCESS_FEEDBACK, "not_owner:" + record.ownerName(),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.pagoda_not_owner", record.ownerName()));
                return InteractionResult.FAIL;
            }
            // Sneak-use by the owner flips guest access and keeps creature access.
            PagodaData.ArtifactRecord updated = data.settings(pagoda.artifactId(), !record.guestsOpen(), record.creaturesOpen());
            PlayerFeedback.transition(serverPlayer, SETTINGS_FEEDBACK, "guests:" + updated.guestsOpen(),
                    PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable(updated.guestsOpen()
                            ? "message.martialarts.pagoda_guests_open"
                            : "message.martialarts.pagoda_guests_closed"));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Non-sneaking use by any player goes to PagodaService, and its boolean maps to success or
        // failure.
        return PagodaService.enter(serverPlayer, pagoda.artifactId())
                ? InteractionResult.SUCCESS_SERVER
                : InteractionResult.FAIL;
    }

    public static boolean validExterior(Level level, BlockPos pos, SevenStoryPagodaBlockEntity pagoda,
            PagodaData.ArtifactRecord record) {
        // Needs every check to hold: a non-null placed record, the same revision and owner id as
        // the block entity, the same dimension id and the exact coordinates; e.g. a block entity
        // at revision 2 against a record at revision 3 fails.
        return record != null && record.placed() && record.revision() == pagoda.revision()
                && record.ownerId().equals(pagoda.ownerId())
                && record.exteriorDimension().equals(level.dimension().identifier().toString())
                && record.exteriorX() == pos.getX()
                && record.exteriorY() == pos.getY()
                && record.exteriorZ() == pos.getZ();
    }
}
