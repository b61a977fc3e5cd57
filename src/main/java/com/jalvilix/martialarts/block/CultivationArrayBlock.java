/*
 * Defines the cultivation array block, which owns a CultivationArrayBlockEntity and turns
 * right-clicks into actions on it according to the held item. useItemOn checks, in order, for a
 * formation brush, a formation rubbing, a formation access token, a sect token on a sect-boundary
 * formation, and finally fuel items. Any other item falls through to useWithoutItem, which reports
 * the array status. Each branch returns SUCCESS on the client and does its work only on the
 * server, and the block entity ticks only on the server.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.block.entity.ModBlockEntities;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.FormationAccessTokenItem;
import com.jalvilix.martialarts.item.FormationBrushItem;
import com.jalvilix.martialarts.item.FormationRubbingItem;
import com.jalvilix.martialarts.item.SectTokenItem;
import com.jalvilix.martialarts.sect.SectBoundaryService;
import com.jalvilix.martialarts.sect.SectData;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public final class CultivationArrayBlock extends BaseEntityBlock {
    public static final MapCodec<CultivationArrayBlock> CODEC = simpleCodec(CultivationArrayBlock::new);
    /**
     * Reuses the vanilla LIT property, so the active flag is stored in the block state as lit.
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.LIT;
    /**
     * Keys grouping the feedback this block sends: seal access denials, fuel-source warnings and
     * fuel confirmations.
     */
    private static final PlayerFeedback.FeedbackKey SEAL_ACCESS_FEEDBACK = PlayerFeedback.key("formation", "seal_access");
    private static final PlayerFeedback.FeedbackKey FUEL_SOURCE_FEEDBACK = PlayerFeedback.key("formation", "fuel_source");
    private static final PlayerFeedback.FeedbackKey FUEL_RESULT_FEEDBACK = PlayerFeedback.key("formation", "fuel_result");

    public CultivationArrayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every newly placed array starts inactive.
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<CultivationArrayBlock> codec() { return CODEC; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CultivationArrayBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker, so all ticking runs server-side. createTickerHelper yields
        // null when the type is not the registered cultivation array type.
        return level instanceof ServerLevel ? createTickerHelper(type, ModBlockEntities.CULTIVATION_ARRAY.get(),
                (tickLevel, tickPos, tickState, blockEntity) -> CultivationArrayBlockEntity.serverTick((ServerLevel) tickLevel, tickPos, tickState, blockEntity)) : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The brush forms the array and then costs one durability unless the player has instabuild
        // (creative) abilities. Durability is spent after tryForm regardless of its outcome.
        if (stack.getItem() instanceof FormationBrushItem) {
            // Returning SUCCESS on the client plays the hand swing while the server does the real
            // work; every branch below follows the same pattern.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (!(level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core)) return InteractionResult.FAIL;
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.FAIL;
            core.tryForm(serverPlayer);
            if (!serverPlayer.getAbilities().instabuild) stack.hurtAndBreak(1, serverPlayer, hand);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (stack.getItem() instanceof FormationRubbingItem) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // Recording is delegated entirely to the rubbing item, including the interaction
            // result returned.
            if (player instanceof ServerPlayer serverPlayer) return FormationRubbingItem.recordAt(serverPlayer, stack, pos);
            return InteractionResult.FAIL;
        }
        if (stack.getItem() instanceof FormationAccessTokenItem) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // Sneaking is passed to bindFromCore and also picks the message: rotated seals when
            // sneaking, a plain binding otherwise. Both messages name the core's owner.
            if (level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core && player instanceof ServerPlayer serverPlayer
                && FormationAccessTokenItem.bindFromCore(stack, serverPlayer, core, serverPlayer.isShiftKeyDown())) {
                serverPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    serverPlayer.isShiftKeyDown() ? "message.martialarts.formation_seals_rotated" : "message.martialarts.formation_seal_bound",
                    core.ownerName()));
                return InteractionResult.SUCCESS_SERVER;
            }
            // Every failed binding, whatever the reason, ends here with the same denial warning.
            if (player instanceof ServerPlayer serverPlayer) {
                PlayerFeedback.status(serverPlayer, SEAL_ACCESS_FEEDBACK, PlayerFeedback.Priority.WARNING,
                    net.minecraft.network.chat.Component.translatable("message.martialarts.formation_seal_denied"));
            }
            return InteractionResult.FAIL;
        }
        // A sect token is handled only on a sect-boundary formation; on any other array it falls
        // through to the fuel check below. This condition is therefore evaluated on the client as
        // well.
        if (stack.getItem() instanceof SectTokenItem && level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core
                && CultivationArrayBlockEntity.isSectBoundaryFormation(core.formationType())) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer serverPlayer) {
                // Token validity is checked before any binding state, so an unusable token gets
                // only the invalid message and changes nothing.
                if (!SectTokenItem.isUsableBy(serverPlayer, stack)) {
                    serverPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.martialarts.sect.token_invalid"));
                    return InteractionResult.FAIL;
                }
                // On a bound boundary, a plain click shows the sect and entry rank. Sneaking
                // advances the entry rank one step, for example OUTER_DISCIPLE to INNER_DISCIPLE,
                // but only if configureEntryRank permits it.
                if (core.hasSectBinding()) {
                    if (!serverPlayer.isShiftKeyDown()) {
                        serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.boundary_setting",
                            core.boundSectName(), Component.translatable(core.sectEntryRank().translationKey())));
                        return InteractionResult.SUCCESS_SERVER;
                    }
                    SectData.Rank nextRank = nextBoundaryEntryRank(core.sectEntryRank());
                    if (SectBoundaryService.configureEntryRank(serverPlayer, core, nextRank)) {
                        serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.boundary_rank_set",
                            Component.translatable(nextRank.translationKey())));
                        return InteractionResult.SUCCESS_SERVER;
                    }
                    serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.boundary_manage_denied"));
                    return InteractionResult.FAIL;
                }
                // An unbound boundary has no rank to change, so a sneaking click is refused
                // instead of binding.
                if (serverPlayer.isShiftKeyDown()) {
                    serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.boundary_bind_first"));
                    return InteractionResult.FAIL;
                }
                // New bindings start at SERVANT, the first rank in the cycle.
                if (SectBoundaryService.bindBoundary(serverPlayer, core, SectData.Rank.SERVANT)) {
                    serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.boundary_bound",
                        core.boundSectName(), Component.translatable(SectData.Rank.SERVANT.translationKey())));
                    return InteractionResult.SUCCESS_SERVER;
                }
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect.boundary_bind_failed"));
                return InteractionResult.FAIL;
            }
            return InteractionResult.FAIL;
        }
        // A non-positive fuel value means the item is not fuel. TRY_WITH_EMPTY_HAND lets the game
        // fall back to useWithoutItem, so clicking with any other item shows the status.
        int fuel = CultivationArrayBlockEntity.fuelValue(stack.getItem());
        if (fuel <= 0) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Arrays that do not accept consumable fuel refuse the item with a warning about crystal
        // pylons, and the item is kept.
        if (level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core && player instanceof ServerPlayer serverPlayer
                && !core.acceptsConsumableFuel()) {
            PlayerFeedback.status(serverPlayer, FUEL_SOURCE_FEEDBACK, PlayerFeedback.Priority.WARNING,
                net.minecraft.network.chat.Component.translatable("message.martialarts.feedback.formation.uses_crystal_pylons"));
            return InteractionResult.FAIL;
        }
        // One item is consumed only when addFuel accepts it. fuelTicks is then turned into whole
        // seconds at 20 ticks per second, so 1210 ticks reports 60.
        if (level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core && player instanceof ServerPlayer serverPlayer && core.addFuel(fuel)) {
            stack.consume(1, player);
            int seconds = core.fuelTicks() / 20;
            PlayerFeedback.transition(serverPlayer, FUEL_RESULT_FEEDBACK, seconds, PlayerFeedback.Priority.CONFIRMATION,
                net.minecraft.network.chat.Component.translatable("message.martialarts.formation_fueled", seconds));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Reached when addFuel refuses, the block entity is absent or the player is not a
        // ServerPlayer; nothing is consumed.
        return InteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // An empty-handed click reports the array status to the server player. SUCCESS_SERVER is
        // returned even when no block entity is present.
        if (level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity core && player instanceof ServerPlayer serverPlayer) {
            core.reportStatus(serverPlayer);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
    /**
     * Cycles the entry rank upward and wraps to SERVANT after ELDER. SECT_LEADER also maps to
     * SERVANT, so the cycle never selects it. Because this is an exhaustive switch over the enum,
     * a new Rank constant will not compile until it is handled here.
     */
    private static SectData.Rank nextBoundaryEntryRank(SectData.Rank current) {
        return switch (current) {
            case SERVANT -> SectData.Rank.OUTER_DISCIPLE;
            case OUTER_DISCIPLE -> SectData.Rank.INNER_DISCIPLE;
            case INNER_DISCIPLE -> SectData.Rank.CORE_DISCIPLE;
            case CORE_DISCIPLE -> SectData.Rank.ELDER;
            case ELDER, SECT_LEADER -> SectData.Rank.SERVANT;
        };
    }

    /**
     * ACTIVE must be registered here, or the setValue on the default state in the constructor
     * would throw.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(ACTIVE); }
}
