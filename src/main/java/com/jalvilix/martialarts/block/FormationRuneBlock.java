package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.formation.VoidPassageService;

import java.util.function.BiPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A rune trace painted on the ground by the formation brush. SYMBOL and FACING are what formation
 * patterns (FormationType nodes) match against; a trace that belongs to a formed core or to a
 * registered void passage is stabilized. Traces decay: each is audited on a scheduled tick and
 * wiped unless it is stabilized or matches a node of a formation whose core is in build grace.
 */
public final class FormationRuneBlock extends Block {
    public static final EnumProperty<FormationSymbol> SYMBOL = EnumProperty.create("symbol", FormationSymbol.class);
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
    /** Ticks between audits of a trace: the length of a core's build grace window. */
    private static final int AUDIT_DELAY = 12_000;

    public FormationRuneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SYMBOL, FormationSymbol.EXPERIMENTAL).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SYMBOL, FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** A trace needs solid ground under it; FormationType.check also counts only surviving runes. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level instanceof ServerLevel serverLevel) serverLevel.scheduleTick(pos, this, AUDIT_DELAY);
    }

    /** The audit: a held trace waits for the next one, a trace nothing holds is wiped. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isStabilizedTrace(level, pos, state) || heldByCore(level, pos, state, CultivationArrayBlockEntity::hasBuildGrace)) {
            level.scheduleTick(pos, this, AUDIT_DELAY);
        } else {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** A removed trace may break a registered void passage, which then drops its endpoint. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        VoidPassageService.onRuneRemoved(level, pos);
    }

    /** The state is a rune with the node's symbol, and its facing when the node names one. */
    public static boolean matchesNode(BlockState state, FormationType.Node node) {
        return state.getBlock() instanceof FormationRuneBlock
                && state.getValue(SYMBOL) == node.symbol()
                && (node.facing() == null || state.getValue(FACING) == node.facing());
    }

    /**
     * True when the rune is a node of a formed core of that formation type, or of a registered
     * void passage. Half-painted work that no core or endpoint has taken up stays editable.
     */
    public static boolean isStabilizedTrace(Level level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof FormationRuneBlock)) return false;
        if (heldByCore(level, pos, state, (core, type) -> core.isFormed() && core.formationType() == type)) return true;
        if (!(level instanceof ServerLevel serverLevel)) return false;
        VoidPassageData passages = VoidPassageData.get(serverLevel.getServer());
        for (FormationType.Node node : FormationType.VOID_PASSAGE.nodes()) {
            if (matchesNode(state, node) && passages.endpointAt(serverLevel, pos.offset(-node.dx(), 0, -node.dz())) != null) {
                return true;
            }
        }
        return false;
    }

    /** True when the rune matches a node of a core formation whose core, at that node's offset, holds it for that type. */
    private static boolean heldByCore(Level level, BlockPos pos, BlockState state,
            BiPredicate<CultivationArrayBlockEntity, FormationType> holds) {
        for (FormationType type : FormationType.values()) {
            if (!type.requiresCore()) continue;
            for (FormationType.Node node : type.nodes()) {
                if (!matchesNode(state, node)) continue;
                BlockPos corePos = pos.offset(-node.dx(), 0, -node.dz());
                if (level.hasChunkAt(corePos) && level.getBlockEntity(corePos) instanceof CultivationArrayBlockEntity core
                        && holds.test(core, type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
