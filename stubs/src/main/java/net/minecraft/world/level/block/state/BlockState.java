// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties; each state exists once, so states compare with ==. */
public final class BlockState {
    private static final CollisionContext NO_CONTEXT = new CollisionContext() { };

    /** {Name: block id, Properties: {property: value}}; unknown properties or values are left at the default. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Map<String, T> properties = new LinkedHashMap<>();
            for (Property<?> property : state.getProperties()) properties.put(property.getName(), ops.createString(state.valueName(property)));
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("Name", ops.createString(BuiltInRegistries.BLOCK.getKey(state.block).toString()));
            if (!properties.isEmpty()) fields.put("Properties", ops.createMap(properties));
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                Identifier id = fields.containsKey("Name") ? ops.getStringValue(fields.get("Name")).result().map(Identifier::tryParse).orElse(null) : null;
                if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return DataResult.error(() -> "Unknown block: " + fields.get("Name"));
                BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
                Map<String, T> properties = fields.containsKey("Properties") ? ops.getMap(fields.get("Properties")).result().orElse(Map.of()) : Map.of();
                for (Property<?> property : state.getProperties()) {
                    T value = properties.get(property.getName());
                    if (value != null) state = ops.getStringValue(value).result().map(state.withName(property)).orElse(state);
                }
                return DataResult.success(state);
            });
        }
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    private BlockBehaviour.Properties props() { return ((BlockBehaviour) block).properties(); }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }

    public boolean isAir() { return props().isAir; }

    // ----- properties -----

    public Collection<Property<?>> getProperties() { return block.getStateDefinition().getProperties(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        Comparable<?> value = values.get(property);
        return value == null ? fallback : (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    /** Like setValue, but returns this state unchanged when the block has no such property. */
    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    // ----- behaviour, answered by the block -----

    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, NO_CONTEXT);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return props().hasCollision && block.getCollisionShape(this, level, pos, NO_CONTEXT).isFullBlock();
    }

    /**
     * The face argument is ignored: a face counts as sturdy here only when the whole collision
     * shape is a full block, whereas the game checks the support shape of that one face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

    /**
     * This stub only asks for collision and not air; the game's blocksMotion tests whether the
     * state is solid and makes exceptions for cobwebs and bamboo saplings, so the two can
     * disagree.
     */
    public boolean blocksMotion() { return props().hasCollision && !isAir(); }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public boolean canBeReplaced() { return props().replaceable; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().destroyTime; }

    public boolean requiresCorrectToolForDrops() { return props().requiresCorrectToolForDrops; }

    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        return !requiresCorrectToolForDrops() || player.getMainHandItem().isCorrectToolForDrops(this);
    }

    /**
     * Only subclasses of BaseEntityBlock count here; the game tests for the EntityBlock interface,
     * so a block that implements EntityBlock directly reports no block entity in this stub.
     */
    public boolean hasBlockEntity() { return block instanceof BaseEntityBlock; }

    public int getLightEmission() { return props().lightEmission.applyAsInt(this); }

    public boolean isRandomlyTicking() { return block.isRandomlyTicking(this); }

    /** Marks a bed occupied or free. */
    public void setBedOccupied(Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {
        if (hasProperty(BedBlock.OCCUPIED)) level.setBlock(pos, setValue(BedBlock.OCCUPIED, occupied), Block.UPDATE_ALL);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { block.randomTick(this, level, pos, random); }

    /** A scheduled tick of this state (ServerLevel.scheduleTick). */
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { block.tick(this, level, pos, random); }

    /** A right click on this state with an item in hand: the block's own reaction first. */
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** A right click on this state with an empty hand (or when useItemOn answered TRY_WITH_EMPTY_HAND). */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** Called by the level when this state is set into it. */
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        block.onPlace(this, level, pos, oldState, movedByPiston);
    }

    /** Called by the level after this state was replaced by another block. */
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        block.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    private <T extends Comparable<T>> String valueName(Property<T> property) { return property.getName(getValue(property)); }

    private <T extends Comparable<T>> java.util.function.Function<String, BlockState> withName(Property<T> property) {
        return name -> property.getValue(name).map(value -> setValue(property, value)).orElse(this);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(block.toString());
        for (Property<?> property : getProperties()) {
            text.append(text.indexOf("[") < 0 ? "[" : ",").append(property.getName()).append('=').append(valueName(property));
        }
        return values.isEmpty() ? text.toString() : text.append(']').toString();
    }
}
