// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import net.minecraft.core.Holder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import net.minecraft.world.Difficulty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * One dimension: block states in a map (air where nothing was set), block entities, entities by
 * id, game time, day time, a random source and the dimension key.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");

    private static final RegistryAccess REGISTRIES = new RegistryAccess();
    private static final net.minecraft.world.level.border.WorldBorder NO_BORDER = new net.minecraft.world.level.border.WorldBorder();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create(System.nanoTime());
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** How many positions are set in each 16-block section (keyed by its lowest corner), so a section can tell it holds none. */
    private final Map<BlockPos, Integer> setPerSection = new HashMap<>();
    /** The level's floor, one state per layer from the bottom up (the launcher's superflat overworld); empty for a void level. */
    protected List<BlockState> floor = List.of();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    public long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /** A ray stops at the first block whose collision box it meets; fluids are passed through. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        int steps = (int) Math.ceil(from.distanceTo(to) * 8);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, steps == 0 ? 0 : (double) i / steps));
            if (pos.equals(last)) continue;
            last = pos;
            net.minecraft.world.phys.shapes.VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            AABB box = shape.bounds().move(pos.getX(), pos.getY(), pos.getZ());
            java.util.Optional<Vec3> hit = box.contains(from) ? java.util.Optional.of(from) : box.clip(from, to);
            if (hit.isPresent()) return new net.minecraft.world.phys.BlockHitResult(hit.get(), face(box, hit.get()), pos, false);
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to));
    }

    /** The face of the box nearest to a point on its surface. */
    private static net.minecraft.core.Direction face(AABB box, Vec3 p) {
        double[] gaps = {p.y - box.minY, box.maxY - p.y, p.z - box.minZ, box.maxZ - p.z, p.x - box.minX, box.maxX - p.x};
        int best = 0;
        for (int i = 1; i < gaps.length; i++) if (gaps[i] < gaps[best]) best = i;
        return net.minecraft.core.Direction.values()[best];
    }

    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    /** The time of day in ticks (24000 a day), counted on from the start like the game time. */
    public long getOverworldClockTime() { return dayTime; }

    /** Day is the first half of each 24000-tick day. */
    public boolean isBrightOutside() { return Math.floorMod(dayTime, 24000L) < 12000L; }

    public boolean isDarkOutside() { return !isBrightOutside(); }

    /** The light at the position with the sky darkened at night. */
    public int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, isBrightOutside() ? 0 : 11); }

    /** Null on a level without a server (the client's). */
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return REGISTRIES; }

    public int getMinY() { return -64; }

    public int getMaxY() { return 319; }

    public int getHeight() { return getMaxY() - getMinY() + 1; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }

    public int getSeaLevel() { return 63; }

    /** True when no block is set above the position in its column. */
    public boolean canSeeSky(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> other : blocks.entrySet()) {
            BlockPos at = other.getKey();
            if (at.getX() == pos.getX() && at.getZ() == pos.getZ() && at.getY() > pos.getY() && !other.getValue().isAir()) return false;
        }
        return true;
    }

    /** No collision box of the blocks the box touches overlaps it (entities are not counted). */
    public boolean noCollision(Entity entity, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            net.minecraft.world.phys.shapes.VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty() && shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) return false;
        }
        return true;
    }

    /** Weather changes only when the host sets it (the launcher's "weather" input); rain falls where the sky shows. */
    public boolean raining;

    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }

    public boolean isThundering() { return false; }

    public boolean isLoaded(BlockPos pos) { return true; }

    /** One above the highest non-air block of the column (the level's bottom when it is empty). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinY();
    }

    public boolean hasChunkAt(BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : floorAt(pos.getY());
    }

    /** The floor's state at that height: its layer there, air above it (and everywhere in a void level). */
    public BlockState floorAt(int y) {
        int layer = y - getMinY();
        return layer >= 0 && layer < floor.size() ? floor.get(layer) : Blocks.AIR.defaultBlockState();
    }

    /** Lays the level's floor: one state per layer from the bottom of the level up (the launcher does this for its overworld). */
    public void setFloor(List<BlockState> layers) {
        floor = List.copyOf(layers);
    }

    /** True when some position of the 16-block section holding pos is set (blocks placed, or floor cleared). */
    public boolean hasSetBlocksInSection(BlockPos pos) {
        return setPerSection.containsKey(sectionOf(pos));
    }

    /** The lowest corner of each 16-block section that holds set positions. */
    protected List<BlockPos> sectionsWithSetBlocks() {
        return List.copyOf(setPerSection.keySet());
    }

    private static BlockPos sectionOf(BlockPos pos) {
        return new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15);
    }

    /**
     * Stores the state (air clears the position, or is kept where it replaces the floor). A new
     * block drops the old block entity (a container's stacks drop as items) and, if it is a
     * BaseEntityBlock, gets its own; a new state of the same block keeps it.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        boolean wasSet = blocks.containsKey(key);
        boolean clear = (state == null || state.isAir()) && floorAt(key.getY()).isAir();
        if (clear) blocks.remove(key);
        else blocks.put(key, state == null ? Blocks.AIR.defaultBlockState() : state);
        if (wasSet == clear) setPerSection.merge(sectionOf(key), clear ? -1 : 1, (a, b) -> a + b == 0 ? null : a + b);
        BlockState now = getBlockState(key);
        BlockEntity entity = blockEntities.get(key);
        if (entity != null && old.getBlock() == now.getBlock()) {
            entity.setBlockState(now);
        } else {
            BlockEntity removed = blockEntities.remove(key);
            if (removed instanceof net.minecraft.world.Container container && this instanceof net.minecraft.server.level.ServerLevel) {
                // A removed container's stacks are left lying where it stood.
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.removeItemNoUpdate(i);
                    if (!stack.isEmpty()) addFreshEntity(new ItemEntity(this, key.getX() + 0.5, key.getY() + 0.5, key.getZ() + 0.5, stack));
                }
            }
            if (removed != null) removed.setRemoved();
            if (now.getBlock() instanceof BaseEntityBlock block) {
                BlockEntity created = block.newBlockEntity(key, now);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(key, created);
                }
            }
        }
        // The replaced block hears of its removal, then the new state of its placing.
        if (old.getBlock() != now.getBlock() && this instanceof net.minecraft.server.level.ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, key, false);
        }
        if (old != now) now.onPlace(this, key, old, false);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /** Runs each block entity's ticker, as its block hands it out (MinecraftServer.tickServer calls this). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            BlockState state = entity.getBlockState();
            if (entity.isRemoved() || !(state.getBlock() instanceof BaseEntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return NO_BORDER; }

    /** Difficulty does not vary by place or time here. */
    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(); }

    public DamageSources damageSources() { return damageSources; }

    /** Game events (vibrations) are not modelled: nothing listens. */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) { }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) { }

    /** The stand-in plays on normal difficulty. */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Adds the entity to this level; false if it is already in it or EntityJoinLevelEvent refused it. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.containsKey(entity.getId())) return false;
        if (!isClientSide && NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes an entity out of this level without removing it, as it moves to another level. */
    protected void forgetEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    /** The entities still in this level, in the order they were added (removed ones are dropped). */
    public List<Entity> entityList() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entityList()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public List<? extends Player> players() {
        List<Player> found = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof Player player) found.add(player);
        return found;
    }

    /** The nearest player within distance of the entity (any distance when negative), or null. */
    public Player getNearestPlayer(Entity entity, double distance) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            double d = player.distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
            if (d < best && !player.isSpectator()) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Replaces the block with air; false if there was none. With drop, what it drops with no tool follows (dropBlockLoot). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity blockEntity = getBlockEntity(pos);
        boolean removed = setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (drop) dropBlockLoot(pos, state, blockEntity, breaker, ItemStack.EMPTY);
        return removed;
    }

    /**
     * What a removed block leaves on a server level: BlockDropsEvent and, unless that is cancelled,
     * its drops (Block.getDrops with the tool) at the block's centre as item entities.
     */
    public void dropBlockLoot(BlockPos pos, BlockState state, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)
                || NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, blockEntity, breaker, tool)).isCanceled()) {
            return;
        }
        for (ItemStack stack : net.minecraft.world.level.block.Block.getDrops(state, server, pos, blockEntity, breaker, tool)) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    /** Sounds are not played in the stand-in. */
    public void playSound(Entity except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch) {
    }

    /** Client particles are rendering only. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleOptions particle, boolean force,
            double x, double y, double z, double dx, double dy, double dz) {
    }

    /** The crack overlay is rendering only. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }
    /** What an explosion does to blocks; NONE leaves them all. */
    public enum ExplosionInteraction {
        NONE
    }
}
