// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.world.level.gamerules.GameRules;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import com.mojang.datafixers.util.Pair;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.WorldGenLevel;

/** A server-side dimension of a MinecraftServer. */
public class ServerLevel extends Level implements WorldGenLevel {
    private static final Holder<Biome> PLAINS = BuiltInRegistries.registry(Registries.BIOME)
            .registerForHolder(Identifier.withDefaultNamespace("plains"), new Biome());
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final GameRules gameRules = new GameRules();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> blockTicks = new net.minecraft.world.ticks.LevelTicks<>();
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return gameRules; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Every chunk counts as loaded here (the blocks live in the level's map). */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunkSource.getChunkNow(chunkX, chunkZ); }

    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** No biomes are generated here: every position is plains. */
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) { return PLAINS; }

    /** The origin when plains match, else null (there is no other biome to find). */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> biome, BlockPos origin, int radius,
                                                           int horizontalStep, int verticalStep) {
        return biome.test(PLAINS) ? Pair.of(origin, PLAINS) : null;
    }

    public ServerExplosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                                   double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        ServerExplosion explosion = new ServerExplosion(this, source, damageSource, calculator, new Vec3(x, y, z), radius);
        explosion.explode();
        return explosion;
    }

    public StructureManager structureManager() { return structureManager; }

    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> found = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof ServerPlayer player) found.add(player);
        return found;
    }

    public Iterable<Entity> getAllEntities() { return entityList(); }

    public boolean addWithUUID(Entity entity) { return addFreshEntity(entity); }

    /** A player leaving this level for another one. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        forgetEntity(player);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
    }

    /** The entity with that UUID in any level of the server. */
    public Entity getEntityInAnyDimension(java.util.UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /** Particles are only sent to clients for rendering; the stand-in sends none. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer player, T particle,
            boolean force, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz,
            double speed) {
        return false;
    }

    /** The world spawn is the origin, standing on the floor where the level has one. */
    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        return new net.minecraft.world.level.storage.LevelData.RespawnData(
                floor.isEmpty() ? BlockPos.ZERO : new BlockPos(0, getMinY() + floor.size(), 0));
    }

    /** Monsters may spawn (the stand-in has no peaceful difficulty switch). */
    public boolean isSpawningMonsters() { return true; }

    /** No villages are generated here. */
    public boolean isCloseToVillage(net.minecraft.core.BlockPos pos, int sectionDistance) { return false; }

    /** No spawn protection here: every player may change every block. */
    public boolean mayInteract(ServerPlayer player, net.minecraft.core.BlockPos pos) { return true; }

    /** One game tick of time (MinecraftServer.tickServer ticks the entities). */
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() { return blockTicks; }

    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        blockTicks.schedule(pos, block, gameTime + delay);
    }

    /** Runs the scheduled block ticks that are due, on blocks still in place (MinecraftServer.tickServer calls this). */
    public void tickScheduledBlocks() {
        blockTicks.runDue(gameTime, (pos, block) -> {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, getRandom());
        });
    }

    /**
     * Random ticks (MinecraftServer.tickServer calls this): in each 16-block section of a loaded
     * chunk, three positions picked at random; a randomly ticking block there gets its randomTick.
     * Only sections where blocks are set are visited (the floor's blocks do nothing on a random tick).
     */
    public void tickRandomBlocks() {
        for (BlockPos section : sectionsWithSetBlocks()) {
            if (!chunkSource.isLoaded(net.minecraft.world.level.ChunkPos.pack(section))) continue;
            for (int i = 0; i < 3; i++) {
                BlockPos pos = section.offset(getRandom().nextInt(16), getRandom().nextInt(16), getRandom().nextInt(16));
                net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(this, pos, getRandom());
            }
        }
    }

    /** One tick of an entity that rides nothing, followed by its tick event. */
    public void tickNonPassenger(Entity entity) {
        entity.tick();
        NeoForge.EVENT_BUS.post(entity instanceof ServerPlayer player
                ? new PlayerTickEvent.Post(player) : new EntityTickEvent.Post(entity));
    }
}
