// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

/** The vanilla blocks the mod names, registered under minecraft:<name>. */
public class Blocks {
    public static final Block AIR = register("air", new Block(props("air").air().noCollision().replaceable()));
    public static final Block STONE = plain("stone", 1.5F, 6.0F, true);
    public static final Block GRASS_BLOCK = plain("grass_block", 0.6F, 0.6F, false);
    public static final Block DIRT = plain("dirt", 0.5F, 0.5F, false);
    public static final Block COARSE_DIRT = plain("coarse_dirt", 0.5F, 0.5F, false);
    public static final Block PODZOL = plain("podzol", 0.5F, 0.5F, false);
    public static final Block MYCELIUM = plain("mycelium", 0.6F, 0.6F, false);
    public static final Block MUD = plain("mud", 0.5F, 0.5F, false);
    public static final Block MUDDY_MANGROVE_ROOTS = plain("muddy_mangrove_roots", 0.7F, 0.7F, false);
    public static final Block MANGROVE_ROOTS = plain("mangrove_roots", 0.7F, 0.7F, false);
    public static final Block MOSS_BLOCK = plain("moss_block", 0.1F, 0.1F, false);
    public static final Block SAND = plain("sand", 0.5F, 0.5F, false);
    public static final Block RED_SAND = plain("red_sand", 0.5F, 0.5F, false);
    public static final Block GRAVEL = plain("gravel", 0.6F, 0.6F, false);
    public static final Block SNOW_BLOCK = plain("snow_block", 0.2F, 0.2F, true);
    public static final Block PACKED_ICE = plain("packed_ice", 0.5F, 0.5F, false);
    public static final Block POWDER_SNOW = register("powder_snow", new Block(props("powder_snow").strength(0.25F).noCollision()));
    public static final Block CALCITE = plain("calcite", 0.75F, 0.75F, true);
    public static final Block TUFF = plain("tuff", 1.5F, 6.0F, true);
    public static final Block BASALT = plain("basalt", 1.25F, 4.2F, true);
    public static final Block BLACKSTONE = plain("blackstone", 1.5F, 6.0F, true);
    public static final Block POLISHED_BLACKSTONE_BRICKS = plain("polished_blackstone_bricks", 1.5F, 6.0F, true);
    public static final Block DEEPSLATE = plain("deepslate", 3.0F, 6.0F, true);
    public static final Block DEEPSLATE_BRICKS = plain("deepslate_bricks", 3.5F, 6.0F, true);
    public static final Block DEEPSLATE_TILES = plain("deepslate_tiles", 3.5F, 6.0F, true);
    public static final Block POLISHED_DEEPSLATE = plain("polished_deepslate", 3.5F, 6.0F, true);
    public static final Block DARK_PRISMARINE = plain("dark_prismarine", 1.5F, 6.0F, true);
    public static final Block OBSIDIAN = plain("obsidian", 50.0F, 1200.0F, true);
    public static final Block IRON_ORE = plain("iron_ore", 3.0F, 3.0F, true);
    public static final Block DIAMOND_BLOCK = plain("diamond_block", 5.0F, 6.0F, true);
    /**
     * Magma block gives no light in this stub; in Minecraft it emits light level 3.
     */
    public static final Block MAGMA_BLOCK = plain("magma_block", 0.5F, 0.5F, true);
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(props("sea_lantern").strength(0.3F).lightLevel(s -> 15)));
    public static final Block DARK_OAK_PLANKS = plain("dark_oak_planks", 2.0F, 3.0F, false);
    public static final Block RED_STAINED_GLASS = plain("red_stained_glass", 0.3F, 0.3F, false);
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(props("oak_log").strength(2.0F)));
    /**
     * Cactus, sweet berry bush and wheat carry no age property in this stub, unlike Minecraft's.
     */
    public static final Block CACTUS = register("cactus", new Block(props("cactus").strength(0.4F).randomTicks()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(props("sweet_berry_bush").noCollision().randomTicks()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(props("wither_rose").noCollision().instabreak()));
    public static final Block WHEAT = register("wheat", new CropBlock(props("wheat").noCollision().randomTicks().instabreak()));
    /**
     * Chests and barrels are plain stateless blocks here; Minecraft's have facing and other states
     * plus block entities.
     */
    public static final Block CHEST = plain("chest", 2.5F, 2.5F, false);
    public static final Block TRAPPED_CHEST = plain("trapped_chest", 2.5F, 2.5F, false);
    public static final Block BARREL = plain("barrel", 2.5F, 2.5F, false);
    /**
     * The furnace and campfires get only LIT here; Minecraft's also have facing, and campfires
     * also have signal_fire and waterlogged.
     */
    public static final Block FURNACE = register("furnace", new LitBlock(props("furnace").strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block CAMPFIRE = register("campfire", new LitBlock(props("campfire").strength(2.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new LitBlock(props("soul_campfire").strength(2.0F)));
    public static final Block FIRE = register("fire", new Block(props("fire").noCollision().instabreak().replaceable().lightLevel(s -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(props("soul_fire").noCollision().instabreak().replaceable().lightLevel(s -> 10)));
    /**
     * Water and lava have no level property in this stub, unlike Minecraft's liquid blocks, so
     * every state holds the same fluid.
     */
    public static final Block WATER = register("water", new FluidBlock(props("water").noCollision().replaceable().strength(100.0F), "water"));
    public static final Block LAVA = register("lava", new FluidBlock(props("lava").noCollision().replaceable().strength(100.0F).lightLevel(s -> 15), "lava"));
    public static final Block LIGHT = register("light", new LightBlock(props("light").strength(-1.0F).noCollision().replaceable().lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(props("nether_portal").noCollision().strength(-1.0F).lightLevel(s -> 11)));
    public static final Block END_PORTAL = register("end_portal", new Block(props("end_portal").noCollision().strength(-1.0F).lightLevel(s -> 15)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(props("end_gateway").noCollision().strength(-1.0F).lightLevel(s -> 15)));
    public static final Block BEDROCK = register("bedrock", new Block(props("bedrock").strength(-1.0F)));

    private static BlockBehaviour.Properties props(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    static {
        // Named by id only (a sect quest gather target in the mod's game tests).
        plain("cobblestone", 2.0F, 6.0F, true);
        // Named by id only (the cake GluttonyPath watches during the ritual).
        register("cake", new CakeBlock(props("cake").strength(0.5F)));
    }

    private static Block plain(String name, float destroyTime, float resistance, boolean needsTool) {
        BlockBehaviour.Properties properties = props(name).strength(destroyTime, resistance);
        return register(name, new Block(needsTool ? properties.requiresCorrectToolForDrops() : properties));
    }

    private static <B extends Block> B register(String name, B block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
    }

    /** Furnaces and campfires: a block with a LIT state. */
    private static final class LitBlock extends Block {
        LitBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.LIT);
        }
    }

    /** Water and lava: a block whose every state holds its fluid. */
    private static final class FluidBlock extends Block {
        private final FluidState fluid;

        FluidBlock(BlockBehaviour.Properties properties, String fluid) {
            super(properties);
            this.fluid = new FluidState(Identifier.withDefaultNamespace(fluid));
        }

        @Override
        protected FluidState getFluidState(BlockState state) { return fluid; }
    }
}
