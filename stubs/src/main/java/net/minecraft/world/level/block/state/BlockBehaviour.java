// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

/** What every block does unless it overrides it; the block's state answers by calling these. */
public abstract class BlockBehaviour {
    static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);
    static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);

    private final Properties properties;
    protected final ResourceKey<Block> id;

    /** The game refuses a block whose properties carry no id; the register supplies it. */
    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.id = java.util.Objects.requireNonNull(properties.id, "Block id not set");
    }

    Properties properties() { return properties; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // In this stub the outline is empty for an air block built with noCollision, and full
        // otherwise; the game's default getShape returns a full cube whatever the properties, and
        // air blocks get their empty outline by overriding it.
        return properties.hasCollision || !state.isAir() ? FULL : EMPTY;
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : EMPTY;
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** How a block is built: hardness, drops rule, light, collision, ticking, piston reaction. */
    public static class Properties {
        @Nullable ResourceKey<Block> id;
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean isAir;
        boolean forceSolidOn;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }

        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) { this.lightEmission = lightEmission; return this; }

        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }

        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }

        public Properties pushReaction(PushReaction pushReaction) { this.pushReaction = pushReaction; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties air() { this.isAir = true; return this; }
    }
}
