/*
 * Registers the mod's server commands with Brigadier and implements each one as a static handler.
 * Most handlers edit a player's MartialData or other attached state, then sync it and send
 * feedback. onRegisterCommands builds the /martialarts tree (also reachable as /ma), a top-level
 * /heal, and the player-facing /duel and /track commands; most leaf commands exist once for the
 * caller and once with a player argument. Locate and teleport commands queue work on
 * SafeLocationSearchService and react to its progress, result and failure callbacks. The teleport
 * callbacks pick a landing block using only the chunks the search prepared.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.artifact.LegendaryArtifactData;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService;
import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;
import com.jalvilix.martialarts.artifact.PagodaData;
import com.jalvilix.martialarts.artifact.PagodaService;
import com.jalvilix.martialarts.forestry.SpiritualPlanterData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.item.SevenStoryPagodaItem;
import com.jalvilix.martialarts.worldgen.MartialBiomes;
import com.jalvilix.martialarts.worldgen.smallworld.GrottoSpatialNodeLocator;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "martialarts")
public class ModCommands {

    /**
     * Search radius for every biome lookup. The same number is passed to reportSearchFailure as
     * fixedRadius, so an exhausted biome search reports "not found within 50,000 blocks" instead
     * of a candidate count.
     */
    private static final int BIOME_SEARCH_RADIUS_BLOCKS = 50_000;
    /**
     * Passed unchanged as the horizontal and vertical resolution arguments of both searchBiome
     * calls, for locate and for teleport.
     */
    private static final int BIOME_SEARCH_HORIZONTAL_RESOLUTION = 128;
    private static final int BIOME_SEARCH_VERTICAL_RESOLUTION = 64;

    /**
     * Budget for findInteriorLanding, counted per block height tested rather than per column. With
     * a 256-block tall search range, the budget runs out after 256 columns. When that happens, the
     * search returns null and the teleport reports an unsafe destination.
     */
    private static final int MAX_LANDING_BLOCK_CHECKS = 65_536;
    /**
     * Budget for findSurfaceLanding, counted per sampled column. Rings up to radius 31 cover 63 ×
     * 63 = 3,969 columns, so the cap is reached partway through ring 32. At that point the best
     * candidate found so far is returned.
     */
    private static final int MAX_SURFACE_COLUMNS = 4_096;

    private static final String PAGODA_ARTIFACT_PATH = "seven_story_pagoda";

    /**
     * Chooses the landing search after a structure is found. SURFACE scores heightmap columns
     * around the structure's centre. INTERIOR scans columns inside the bounding box from the
     * bottom up.
     */
    private enum TeleportMode {
        SURFACE, INTERIOR
    }

    /**
     * CALLER starts a search at the caller's position when the caller is already in the target
     * dimension. WORLD_SPAWN always starts at the target level's respawn point, and for structures
     * it also switches the search order to BIOME_PRIORITIZED.
     */
    private enum SearchAnchor {
        CALLER, WORLD_SPAWN
    }

    /** Insight unlocks that can be granted through the insight give commands. */
    private enum InsightUnlock {
        /**
         * Each constant carries the literal registered under insight give and supplies its own
         * translated name. That name appears in giveInsight's feedback message.
         */
        AIR_STEP("air_step") {
            @Override
            Component displayName() {
                return Component.translatable("key.martialarts.air_step");
            }
        },
        FAR_REACHING_QI_SENSE("far_reaching_qi_sense") {
            @Override
            Component displayName() {
                return Component.translatable("passive_technique.martialarts.far_reaching_spiritual_sense");
            }
        },
        SPIRITUAL_RAIN("spiritual_rain") {
            @Override
            Component displayName() {
                return Component.translatable(ImmortalTechnique.SPIRITUAL_RAIN.translationKey());
            }
        };

        /**
         * The literal registered for this unlock by the loop in onRegisterCommands. The extra
         * qi_sense spelling is added separately there and points at FAR_REACHING_QI_SENSE.
         */
        private final String commandName;

        InsightUnlock(String commandName) {
            this.commandName = commandName;
        }

        abstract Component displayName();
    }

    /**
     * Common signature for every mastery handler. It lets per-technique lambdas and the set-all
     * methods be wired through addMasteryTarget, where the player is either the caller or the
     * parsed player argument.
     */
    @FunctionalInterface
    private interface MasterySetter {
        int set(CommandContext<CommandSourceStack> ctx, TechniqueMastery.Tier tier, ServerPlayer player);
    }

    /**
     * One locatable structure and every literal that reaches it. The legacy placement list is not
     * read here; it is forwarded unchanged to searchStructure.
     */
    private record StructureTarget(
            String id,
            ResourceKey<Structure> key,
            ResourceKey<Level> dimension,
            TeleportMode mode,
            List<String> aliases,
            List<SafeLocationSearchService.LegacyRandomSpread> legacyPlacements
    ) {
        /**
         * Form for structures without a legacy placement. The dimension is fixed to the overworld
         * and the placement list is empty.
         */
        private StructureTarget(String id, ResourceKey<Structure> key, TeleportMode mode, String... aliases) {
            this(id, key, Level.OVERWORLD, mode, List.of(aliases), List.of());
        }

        /**
         * Adds exactly one legacy placement. Every entry in STRUCTURE_TARGETS is built through one
         * of these two constructors, so every structure target searches the overworld.
         */
        private StructureTarget(String id, ResourceKey<Structure> key, TeleportMode mode,
                                SafeLocationSearchService.LegacyRandomSpread legacyPlacement,
                                String... aliases) {
            this(id, key, Level.OVERWORLD, mode, List.of(aliases), List.of(legacyPlacement));
        }
    }

    /**
     * Biome counterpart of StructureTarget. Its short constructor also fixes the dimension to the
     * overworld.
     */
    private record BiomeTarget(
            String id,
            ResourceKey<Biome> key,
            ResourceKey<Level> dimension,
            List<String> aliases
    ) {
        /**
         * Varargs aliases become an immutable list. A biome given no aliases, such as
         * cloudpiercer, is reachable only by its id.
         */
        private BiomeTarget(String id, ResourceKey<Biome> key, String... aliases) {
            this(id, key, Level.OVERWORLD, List.of(aliases));
        }
    }

    /**
     * Builds a structure key in the martialarts namespace. The explicit ResourceKey.create
     * constants that follow produce keys in exactly the same way, just written inline.
     */
    private static ResourceKey<Structure> structureKey(String id) {
        return ResourceKey.create(Registries.STRUCTURE,
                Identifier.fromNamespaceAndPath("martialarts", id));
    }

    private static final ResourceKey<Structure> DOJO =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "dojo"));
    private static final ResourceKey<Structure> BANDIT_CAMP =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "bandit_camp"));
    private static final ResourceKey<Structure> VILLAGE =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "martial_village"));
    private static final ResourceKey<Structure> FORTRESS =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "bandit_fortress"));
    private static final ResourceKey<Structure> PAVILION =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "grandmaster_pavilion"));
    private static final ResourceKey<Structure> TEMPLE =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "ancient_temple"));
    private static final ResourceKey<Structure> MINE_T1 =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "spirit_stone_mine_t1"));
    private static final ResourceKey<Structure> MINE_T2 =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "spirit_stone_mine_t2"));
    private static final ResourceKey<Structure> MINE_T3 =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", "spirit_stone_mine_t3"));

    private static final ResourceKey<Structure> SPIRIT_MINE = structureKey("spirit_mine");
    private static final ResourceKey<Structure> SPIRIT_LODE = structureKey("spirit_lode");
    private static final ResourceKey<Structure> DEEP_LODE = structureKey("deep_lode");
    private static final ResourceKey<Structure> BLACK_LOTUS_HALL = structureKey("black_lotus_hall");
    private static final ResourceKey<Structure> BLOOD_FURNACE_GROTTO = structureKey("blood_furnace_grotto");
    private static final ResourceKey<Structure> JADE_MARKET_TOWN = structureKey("jade_market_town");

    /**
     * Legacy placement parameters for the four targets that list one. The values are handed to the
     * structure search and are not interpreted anywhere in this class.
     */
    private static final SafeLocationSearchService.LegacyRandomSpread LEGACY_BANDIT_FORTRESS =
            new SafeLocationSearchService.LegacyRandomSpread(48, 12, 918_273_645, 32);
    private static final SafeLocationSearchService.LegacyRandomSpread LEGACY_BLACK_LOTUS_HALL =
            new SafeLocationSearchService.LegacyRandomSpread(52, 20, 183_746_291, 32);
    private static final SafeLocationSearchService.LegacyRandomSpread LEGACY_BLOOD_FURNACE_GROTTO =
            new SafeLocationSearchService.LegacyRandomSpread(44, 16, 734_816_205, 32);
    private static final SafeLocationSearchService.LegacyRandomSpread LEGACY_JADE_MARKET_TOWN =
            new SafeLocationSearchService.LegacyRandomSpread(112, 40, 596_214_837, 32);

    /**
     * Every structure reachable through locate, tp, teleport and their global branches.
     * addStructureCommand registers each id and each alias as a separate literal that runs the
     * same target, so for example both bandit_fortress and fortress reach FORTRESS.
     */
    private static final List<StructureTarget> STRUCTURE_TARGETS = List.of(
            new StructureTarget("dojo", DOJO, TeleportMode.SURFACE),
            new StructureTarget("bandit_camp", BANDIT_CAMP, TeleportMode.SURFACE, "camp"),
            new StructureTarget("martial_village", VILLAGE, TeleportMode.SURFACE, "village"),
            new StructureTarget("bandit_fortress", FORTRESS, TeleportMode.SURFACE, LEGACY_BANDIT_FORTRESS, "fortress"),
            new StructureTarget("grandmaster_pavilion", PAVILION, TeleportMode.SURFACE, "pavilion"),
            new StructureTarget("ancient_temple", TEMPLE, TeleportMode.SURFACE, "temple"),
            new StructureTarget("spirit_mine", SPIRIT_MINE, TeleportMode.INTERIOR, "mine"),
            new StructureTarget("spirit_lode", SPIRIT_LODE, TeleportMode.INTERIOR, "lode"),
            new StructureTarget("deep_lode", DEEP_LODE, TeleportMode.INTERIOR, "deep_mine"),
            new StructureTarget("spirit_stone_mine_t1", MINE_T1, TeleportMode.INTERIOR, "mine_t1"),
            new StructureTarget("spirit_stone_mine_t2", MINE_T2, TeleportMode.INTERIOR, "mine_t2"),
            new StructureTarget("spirit_stone_mine_t3", MINE_T3, TeleportMode.INTERIOR, "mine_t3"),
            new StructureTarget("black_lotus_hall", BLACK_LOTUS_HALL, TeleportMode.SURFACE,
                    LEGACY_BLACK_LOTUS_HALL, "black_lotus"),
            new StructureTarget("blood_furnace_grotto", BLOOD_FURNACE_GROTTO, TeleportMode.SURFACE,
                    LEGACY_BLOOD_FURNACE_GROTTO, "blood_furnace"),
            new StructureTarget("jade_market_town", JADE_MARKET_TOWN, TeleportMode.SURFACE,
                    LEGACY_JADE_MARKET_TOWN, "market")
    );

    /**
     * Biomes reachable through the same branches as structures, keyed by the constants in
     * MartialBiomes.
     */
    private static final List<BiomeTarget> BIOME_TARGETS = List.of(
            new BiomeTarget("spirit_peaks", MartialBiomes.SPIRIT_PEAKS, "peaks"),
            new BiomeTarget("cloudpiercer", MartialBiomes.CLOUDPIERCER),
            new BiomeTarget("ashen_ridge", MartialBiomes.ASHEN_RIDGE)
    );

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Root of the admin tree. The gamemaster permission check on this node guards every
        // subcommand below it, and running the bare command prints the help lines.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("martialarts")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ModCommands::help);

        // locate only reports coordinates. Bare locate and locate list both print the fixed
        // location list.
        LiteralArgumentBuilder<CommandSourceStack> locate = Commands.literal("locate")
                .executes(ModCommands::listLocations)
                .then(Commands.literal("list").executes(ModCommands::listLocations));

        // tp and teleport are two spellings of the same branch. Each gets its own builder because
        // each receives its own copy of every child below.
        LiteralArgumentBuilder<CommandSourceStack> teleportShort = Commands.literal("tp")
                .then(Commands.literal("list").executes(ModCommands::listLocations));

        LiteralArgumentBuilder<CommandSourceStack> teleportLong = Commands.literal("teleport")
                .then(Commands.literal("list").executes(ModCommands::listLocations));

        // Spawn-anchored branches, one for each teleport spelling. Like locate, bare global prints
        // the location list.
        LiteralArgumentBuilder<CommandSourceStack> teleportGlobalShort = Commands.literal("global")
                .executes(ModCommands::listLocations)
                .then(Commands.literal("list").executes(ModCommands::listLocations));

        LiteralArgumentBuilder<CommandSourceStack> teleportGlobalLong = Commands.literal("global")
                .executes(ModCommands::listLocations)
                .then(Commands.literal("list").executes(ModCommands::listLocations));

        // Registers each target on all five branches: locate without teleport, the two
        // caller-anchored teleport spellings, and the two spawn-anchored global spellings.
        for (StructureTarget target : STRUCTURE_TARGETS) {
            addStructureCommand(locate, target, false, SearchAnchor.CALLER);
            addStructureCommand(teleportShort, target, true, SearchAnchor.CALLER);
            addStructureCommand(teleportLong, target, true, SearchAnchor.CALLER);
            addStructureCommand(teleportGlobalShort, target, true, SearchAnchor.WORLD_SPAWN);
            addStructureCommand(teleportGlobalLong, target, true, SearchAnchor.WORLD_SPAWN);
        }

        for (BiomeTarget target : BIOME_TARGETS) {
            addBiomeCommand(locate, target, false, SearchAnchor.CALLER);
            addBiomeCommand(teleportShort, target, true, SearchAnchor.CALLER);
            addBiomeCommand(teleportLong, target, true, SearchAnchor.CALLER);
            addBiomeCommand(teleportGlobalShort, target, true, SearchAnchor.WORLD_SPAWN);
            addBiomeCommand(teleportGlobalLong, target, true, SearchAnchor.WORLD_SPAWN);
        }

        // The global branches are attached only after the loops have filled them, because
        // Brigadier builds a child node at the moment then is called. Children added to a builder
        // later would not show up under tp or teleport.
        teleportShort.then(teleportGlobalShort);
        teleportLong.then(teleportGlobalLong);

        // Grotto node lookup has no teleport form. It is handed whole to GrottoSpatialNodeLocator
        // with the command source.
        locate.then(Commands.literal("grotto_spatial_node")
                .executes(ctx -> GrottoSpatialNodeLocator.locate(ctx.getSource())));

        root.then(locate);
        root.then(teleportShort);
        root.then(teleportLong);
        // structures and locations are further spellings of the same location list.
        root.then(Commands.literal("structures").executes(ModCommands::listLocations));
        root.then(Commands.literal("locations").executes(ModCommands::listLocations));
        root.then(Commands.literal("help").executes(ModCommands::help));

        LiteralArgumentBuilder<CommandSourceStack> stats = Commands.literal("stats");

        // Each pass adds a fresh set and xp literal to stats. Brigadier merges sibling literals
        // with the same name, so all stats end up under one set node and one xp node. For example,
        // the tree accepts "stats set body 10" and "stats xp body 50 <player>".
        for (MartialData.Stat s : MartialData.Stat.values()) {
            // The stat literal is the lowercased enum name, so BODY becomes body and QI becomes
            // qi.
            String n = s.name().toLowerCase(Locale.ROOT);

            stats.then(Commands.literal("set").then(
                    Commands.literal(n)
                            .then(Commands.argument("level", IntegerArgumentType.integer(1, 120))
                                    .executes(ctx -> setStat(ctx, s, self(ctx)))
                                    .then(Commands.argument("player", EntityArgument.player())
                                            .executes(ctx -> setStat(ctx, s, EntityArgument.getPlayer(ctx, "player"))))
                            )
            ));

            stats.then(Commands.literal("xp").then(
                    Commands.literal(n)
                            .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                    .executes(ctx -> giveXp(ctx, s, self(ctx)))
                                    .then(Commands.argument("player", EntityArgument.player())
                                            .executes(ctx -> giveXp(ctx, s, EntityArgument.getPlayer(ctx, "player"))))
                            )
            ));
        }
        root.then(stats);

        LiteralArgumentBuilder<CommandSourceStack> style = Commands.literal("style");
        // One literal per FightingStyle, named by its lowercased enum name. The handler teaches
        // the style through learnStyle.
        for (FightingStyle s : FightingStyle.values()) {
            style.then(Commands.literal(s.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> setStyle(ctx, s, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> setStyle(ctx, s, EntityArgument.getPlayer(ctx, "player")))));
        }
        root.then(style);

        LiteralArgumentBuilder<CommandSourceStack> technique = Commands.literal("technique");
        LiteralArgumentBuilder<CommandSourceStack> give = Commands.literal("give");
        // Techniques use their own commandName as the literal rather than the enum name.
        for (Technique t : Technique.values()) {
            give.then(Commands.literal(t.commandName())
                    .executes(ctx -> giveTechnique(ctx, t, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> giveTechnique(ctx, t, EntityArgument.getPlayer(ctx, "player")))));
        }
        // all adds every technique but never calls autoAssign, unlike the single-technique form.
        give.then(Commands.literal("all")
                .executes(ctx -> giveAllTechniques(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> giveAllTechniques(ctx, EntityArgument.getPlayer(ctx, "player")))));
        technique.then(give);

        LiteralArgumentBuilder<CommandSourceStack> techniqueMastery = Commands.literal("mastery");
        // Gives each martial technique a tier subtree: technique mastery <name> <tier> [player].
        for (Technique t : Technique.values()) {
            addMasteryTarget(techniqueMastery, t.commandName(),
                    (ctx, tier, player) -> setTechniqueMastery(ctx, t, tier, player));
        }
        addMasteryTarget(techniqueMastery, "all", ModCommands::setAllTechniqueMastery);
        technique.then(techniqueMastery);
        root.then(technique);

        LiteralArgumentBuilder<CommandSourceStack> immortal = Commands.literal("immortal");
        LiteralArgumentBuilder<CommandSourceStack> immortalMastery = Commands.literal("mastery");
        for (ImmortalTechnique t : ImmortalTechnique.values()) {
            // Immortal techniques use their lowercased enum name as the literal, unlike martial
            // techniques.
            addMasteryTarget(immortalMastery, t.name().toLowerCase(Locale.ROOT),
                    (ctx, tier, player) -> setImmortalMastery(ctx, t, tier, player));
        }
        addMasteryTarget(immortalMastery, "all", ModCommands::setAllImmortalMastery);
        immortal.then(immortalMastery);
        root.then(immortal);

        LiteralArgumentBuilder<CommandSourceStack> passive = Commands.literal("passive");
        LiteralArgumentBuilder<CommandSourceStack> passiveMastery = Commands.literal("mastery");
        // far_reaching_qi_sense and qi_sense are two literals for the same passive key and
        // translation.
        addMasteryTarget(passiveMastery, "far_reaching_qi_sense", (ctx, tier, player) -> setPassiveMastery(
                ctx,
                "P:FAR_REACHING_SPIRITUAL_SENSE",
                "passive_technique.martialarts.far_reaching_spiritual_sense",
                tier,
                player));
        addMasteryTarget(passiveMastery, "qi_sense", (ctx, tier, player) -> setPassiveMastery(
                ctx,
                "P:FAR_REACHING_SPIRITUAL_SENSE",
                "passive_technique.martialarts.far_reaching_spiritual_sense",
                tier,
                player));
        // Held in a variable so that hundredfold_harvest and meridian_harvesting register the same
        // setter for P:MERIDIAN_HARVESTING_ART.
        MasterySetter hundredfoldHarvest = (ctx, tier, player) -> setPassiveMastery(
                ctx,
                "P:MERIDIAN_HARVESTING_ART",
                "passive_technique.martialarts.meridian_harvesting_art",
                tier,
                player);
        addMasteryTarget(passiveMastery, "hundredfold_harvest", hundredfoldHarvest);
        addMasteryTarget(passiveMastery, "meridian_harvesting", hundredfoldHarvest);
        addMasteryTarget(passiveMastery, "all", ModCommands::setAllPassiveMastery);
        passive.then(passiveMastery);
        root.then(passive);

        // Planter mastery from 0 to 100 is passed straight to
        // SpiritualPlanterData.setMasteryForTesting.
        root.then(Commands.literal("profession")
                .then(Commands.literal("spiritual_planter")
                        .then(Commands.literal("mastery")
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> setSpiritualPlanterMastery(ctx, self(ctx)))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> setSpiritualPlanterMastery(
                                                        ctx,
                                                        EntityArgument.getPlayer(ctx, "player"))))))));

        LiteralArgumentBuilder<CommandSourceStack> insight = Commands.literal("insight");
        LiteralArgumentBuilder<CommandSourceStack> insightGive = Commands.literal("give");
        // Registers each unlock under its own name, then qi_sense as a second literal for the
        // far-reaching sense.
        for (InsightUnlock unlock : InsightUnlock.values()) {
            addInsightTarget(insightGive, unlock.commandName, unlock);
        }
        addInsightTarget(insightGive, "qi_sense", InsightUnlock.FAR_REACHING_QI_SENSE);
        // insight give all grants every InsightUnlock in one pass and sends a single summary
        // message.
        insightGive.then(Commands.literal("all")
                .executes(ctx -> giveAllInsights(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> giveAllInsights(ctx, EntityArgument.getPlayer(ctx, "player")))));
        insight.then(insightGive);
        root.then(insight);

        LiteralArgumentBuilder<CommandSourceStack> method = Commands.literal("method");
        LiteralArgumentBuilder<CommandSourceStack> methodGive = Commands.literal("give");
        // Training methods use their commandName. all adds every method before one finish call.
        for (TrainingMethod m : TrainingMethod.values()) {
            methodGive.then(Commands.literal(m.commandName())
                    .executes(ctx -> giveMethod(ctx, m, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> giveMethod(ctx, m, EntityArgument.getPlayer(ctx, "player")))));
        }
        methodGive.then(Commands.literal("all")
                .executes(ctx -> giveAllMethods(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> giveAllMethods(ctx, EntityArgument.getPlayer(ctx, "player")))));
        method.then(methodGive);
        root.then(method);

        // Coins need a positive amount. The handler goes through Wallet, not MartialData.
        root.then(Commands.literal("coins")
                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> giveCoins(ctx, self(ctx)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> giveCoins(ctx, EntityArgument.getPlayer(ctx, "player"))))));

        LiteralArgumentBuilder<CommandSourceStack> g = Commands.literal("gender");
        // gvUpper is made once per pass, so each lambda captures the uppercase value that
        // setGender stores; for example, male is stored as MALE.
        for (String gv : new String[]{"male", "female"}) {
            String gvUpper = gv.toUpperCase(Locale.ROOT);
            g.then(Commands.literal(gv).executes(ctx -> setGender(ctx, gvUpper, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> setGender(ctx, gvUpper, EntityArgument.getPlayer(ctx, "player")))));
        }
        root.then(g);

        // Karma is limited by the parser to -200 through 200.
        root.then(Commands.literal("karma")
                .then(Commands.argument("value", IntegerArgumentType.integer(-200, 200))
                        .executes(ctx -> setKarma(ctx, self(ctx)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> setKarma(ctx, EntityArgument.getPlayer(ctx, "player"))))));

        root.then(Commands.literal("refill")
                .executes(ctx -> refill(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> refill(ctx, EntityArgument.getPlayer(ctx, "player")))));

        // heal under the root shares its layout with the top-level /heal registered later.
        root.then(buildHeal());

        // Quest subcommands take no player argument and always act on the caller. slot is limited
        // to 1 through 3 and is resolved by questAt.
        LiteralArgumentBuilder<CommandSourceStack> quest = Commands.literal("quest");
        quest.then(Commands.literal("list").executes(ctx -> questList(ctx, self(ctx))));
        quest.then(Commands.literal("abandon")
                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 3))
                        .executes(ctx -> questAbandon(ctx, self(ctx)))));
        quest.then(Commands.literal("complete")
                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 3))
                        .executes(ctx -> questComplete(ctx, self(ctx)))));
        root.then(quest);

        LiteralArgumentBuilder<CommandSourceStack> cultivation = Commands.literal("cultivation");
        // cultivation learn marks cultivation as learned and gives a default path when none is
        // set.
        cultivation.then(Commands.literal("learn")
                .executes(ctx -> cultivationLearn(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> cultivationLearn(ctx, EntityArgument.getPlayer(ctx, "player")))));

        LiteralArgumentBuilder<CommandSourceStack> cultivationPath = Commands.literal("path");
        for (MartialData.CultivationPath path : MartialData.CultivationPath.values()) {
            // NONE is skipped, so the path subcommand only offers real paths. Handlers that mark
            // cultivation as learned turn NONE into ORTHODOX themselves.
            if (path == MartialData.CultivationPath.NONE) continue;
            cultivationPath.then(Commands.literal(path.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> cultivationPath(ctx, path, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> cultivationPath(
                                    ctx,
                                    path,
                                    EntityArgument.getPlayer(ctx, "player")))));
        }
        cultivation.then(cultivationPath);

        // Essence accepts any non-negative amount. cultivationEssence clamps it to the player's
        // capacity.
        cultivation.then(Commands.literal("essence")
                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                        .executes(ctx -> cultivationEssence(ctx, self(ctx)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> cultivationEssence(
                                        ctx,
                                        EntityArgument.getPlayer(ctx, "player"))))));

        // Deviation is limited to 0 through 100 by the parser.
        cultivation.then(Commands.literal("deviation")
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 100))
                        .executes(ctx -> cultivationDeviation(ctx, self(ctx)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> cultivationDeviation(
                                        ctx,
                                        EntityArgument.getPlayer(ctx, "player"))))));

        // realm is limited to 0 through 4. cultivationRealm also resets the minor stage and qi.
        cultivation.then(Commands.literal("realm")
                .then(Commands.argument("realm", IntegerArgumentType.integer(0, 4))
                        .executes(ctx -> cultivationRealm(ctx, self(ctx)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> cultivationRealm(ctx, EntityArgument.getPlayer(ctx, "player"))))));

        LiteralArgumentBuilder<CommandSourceStack> cultivationStage = Commands.literal("stage");
        // Each stage literal passes the stage's id. cultivationStage maps the id back through
        // byId.
        for (MartialData.CultivationStage stage : MartialData.CultivationStage.values()) {
            cultivationStage.then(Commands.literal(stage.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> cultivationStage(ctx, stage.id(), self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> cultivationStage(
                                    ctx,
                                    stage.id(),
                                    EntityArgument.getPlayer(ctx, "player")))));
        }
        cultivation.then(cultivationStage);

        cultivation.then(Commands.literal("qi")
                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                        .executes(ctx -> cultivationQi(ctx, self(ctx)))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> cultivationQi(ctx, EntityArgument.getPlayer(ctx, "player"))))));
        root.then(cultivation);

        LiteralArgumentBuilder<CommandSourceStack> artifact = Commands.literal("artifact");
        LiteralArgumentBuilder<CommandSourceStack> artifactGrant = Commands.literal("grant");
        // The pagoda has its own grant literal and handler because it is imprinted through
        // PagodaService rather than granted through LegendaryArtifactService.
        artifactGrant.then(Commands.literal("seven_story_pagoda")
                .executes(ctx -> artifactGrantPagoda(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> artifactGrantPagoda(ctx, EntityArgument.getPlayer(ctx, "player")))));
        for (LegendaryArtifactType type : LegendaryArtifactTypes.values()) {
            // The literal is the path part of the type's id. artifactGrant uses the same path to
            // build the item translation key.
            String path = type.id().getPath();
            artifactGrant.then(Commands.literal(path)
                    .executes(ctx -> artifactGrant(ctx, type, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> artifactGrant(ctx, type, EntityArgument.getPlayer(ctx, "player")))));
        }
        artifact.then(artifactGrant);
        artifact.then(Commands.literal("audit").executes(ModCommands::artifactAudit));
        artifact.then(Commands.literal("inspect")
                .then(Commands.argument("artifact_uuid", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(ModCommands::artifactInspect)));
        // recover, reset_cooldowns, unbind and invalidate all go through artifactAdmin, which
        // switches on the action string passed here. These strings must match its cases exactly,
        // or it throws.
        artifact.then(Commands.literal("recover")
                .then(Commands.argument("artifact_uuid", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(ctx -> artifactAdmin(ctx, "recover"))));
        artifact.then(Commands.literal("reset_cooldowns")
                .then(Commands.argument("artifact_uuid", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(ctx -> artifactAdmin(ctx, "reset_cooldowns"))));
        artifact.then(Commands.literal("unbind")
                .then(Commands.argument("artifact_uuid", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(ctx -> artifactAdmin(ctx, "unbind"))));
        artifact.then(Commands.literal("invalidate")
                .then(Commands.argument("artifact_uuid", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(ctx -> artifactAdmin(ctx, "invalidate"))));
        root.then(artifact);

        root.then(Commands.literal("reset")
                .executes(ctx -> reset(ctx, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> reset(ctx, EntityArgument.getPlayer(ctx, "player")))));

        // register builds the whole root tree, so every child must be attached before this line.
        // The returned node is the redirect target for /ma.
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(root);
        // ma needs its own permission check. The redirect continues straight into the root node's
        // children, so the requirement on martialarts itself is not consulted for /ma.
        dispatcher.register(Commands.literal("ma")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .redirect(node));
        // A second heal tree, from a separate buildHeal call, is registered at top level with the
        // same permission requirement. This lets /heal run without the martialarts prefix.
        dispatcher.register(buildHeal()
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)));

        // Player-facing duel commands: challenge a player, plus accept/decline/forfeit.
        LiteralArgumentBuilder<CommandSourceStack> duel = Commands.literal("duel");
        // Duel commands have no permission requirement and always act for the calling player, so a
        // console source fails in self.
        duel.then(Commands.literal("accept").executes(ctx -> DuelManager.accept(self(ctx))));
        duel.then(Commands.literal("decline").executes(ctx -> DuelManager.decline(self(ctx))));
        duel.then(Commands.literal("forfeit").executes(ctx -> DuelManager.forfeit(self(ctx))));
        // A player argument directly after duel sends a challenge from the caller to that player.
        // The literals accept, decline and forfeit are matched as commands rather than as player
        // names.
        duel.then(Commands.argument("player", EntityArgument.player()).executes(
                ctx -> DuelManager.challenge(self(ctx), EntityArgument.getPlayer(ctx, "player"))));
        dispatcher.register(duel);

        // Bare track shows the caller's tracking status. track clear drops the selection, and
        // track <player> selects a target.
        LiteralArgumentBuilder<CommandSourceStack> track = Commands.literal("track")
                .executes(ctx -> TrackingTechniqueState.status(self(ctx)));
        track.then(Commands.literal("clear").executes(ctx -> TrackingTechniqueState.clearSelection(self(ctx))));
        track.then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> TrackingTechniqueState.select(
                        self(ctx),
                        EntityArgument.getPlayer(ctx, "player"))));
        dispatcher.register(track);
        // Lineage commands are added to the same dispatcher by their own class.
        com.jalvilix.martialarts.family.PlayerLineageCommands.register(dispatcher);
    }

    /**
     * Builds heal with one literal per bar. The bare command and the all literal both heal every
     * bar on the caller; each bar literal also accepts a player argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildHeal() {
        LiteralArgumentBuilder<CommandSourceStack> heal =
                Commands.literal("heal").executes(ctx -> heal(ctx, "all", self(ctx)));
        for (String bar : new String[]{"health", "energy", "stamina", "all"}) {
            heal.then(Commands.literal(bar)
                    .executes(ctx -> heal(ctx, bar, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> heal(ctx, bar, EntityArgument.getPlayer(ctx, "player")))));
        }
        return heal;
    }

    /**
     * Throws a command syntax exception when the source is not a player. Every caller-only form
     * therefore fails from the console, which is why most leaves also have a player-argument form.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * Adds commandName under parent with one child per TechniqueMastery.Tier, named by the
     * lowercased tier. Each child runs setter for the caller, or for the player argument when one
     * is given.
     */
    private static void addMasteryTarget(LiteralArgumentBuilder<CommandSourceStack> parent, String commandName,
                                         MasterySetter setter) {
        LiteralArgumentBuilder<CommandSourceStack> target = Commands.literal(commandName);
        for (TechniqueMastery.Tier tier : TechniqueMastery.Tier.values()) {
            target.then(Commands.literal(tier.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> setter.set(ctx, tier, self(ctx)))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> setter.set(ctx, tier, EntityArgument.getPlayer(ctx, "player")))));
        }
        parent.then(target);
    }

    /**
     * Registers one insight literal that grants unlock to the caller, or to the named player.
     */
    private static void addInsightTarget(LiteralArgumentBuilder<CommandSourceStack> parent, String commandName,
                                         InsightUnlock unlock) {
        parent.then(Commands.literal(commandName)
                .executes(ctx -> giveInsight(ctx, unlock, self(ctx)))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> giveInsight(ctx, unlock, EntityArgument.getPlayer(ctx, "player")))));
    }

    /**
     * Registers the id and every alias as separate literals on branch. All of them run the same
     * target with the same teleport flag and anchor.
     */
    private static void addStructureCommand(LiteralArgumentBuilder<CommandSourceStack> branch,
                                            StructureTarget target, boolean teleport, SearchAnchor anchor) {
        addStructureLiteral(branch, target.id(), target, teleport, anchor);
        for (String alias : target.aliases()) {
            addStructureLiteral(branch, alias, target, teleport, anchor);
        }
    }

    private static void addStructureLiteral(LiteralArgumentBuilder<CommandSourceStack> branch, String literal,
                                            StructureTarget target, boolean teleport, SearchAnchor anchor) {
        // The teleport flag is fixed at registration, so locate branches always report coordinates
        // and tp branches always teleport. The anchor is ignored on the locate path.
        branch.then(Commands.literal(literal).executes(ctx -> teleport
                ? teleportToStructure(ctx.getSource(), target, anchor)
                : locateStructure(ctx.getSource(), target)));
    }

    /**
     * Biome version of addStructureCommand. The id and each alias become literals that run the
     * same biome target.
     */
    private static void addBiomeCommand(LiteralArgumentBuilder<CommandSourceStack> branch,
                                        BiomeTarget target, boolean teleport, SearchAnchor anchor) {
        addBiomeLiteral(branch, target.id(), target, teleport, anchor);
        for (String alias : target.aliases()) {
            addBiomeLiteral(branch, alias, target, teleport, anchor);
        }
    }

    private static void addBiomeLiteral(LiteralArgumentBuilder<CommandSourceStack> branch, String literal,
                                        BiomeTarget target, boolean teleport, SearchAnchor anchor) {
        // Same split as addStructureLiteral: teleportToBiome uses the anchor, while locateBiome
        // always searches from searchOrigin.
        branch.then(Commands.literal(literal).executes(ctx -> teleport
                ? teleportToBiome(ctx.getSource(), target, anchor)
                : locateBiome(ctx.getSource(), target)));
    }

    /**
     * Sends the five lines command.martialarts.help.1 through .5. line is copied into an
     * effectively final local because the feedback lambda cannot capture the changing loop
     * variable.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        for (int i = 1; i <= 5; i++) {
            int line = i;
            ctx.getSource().sendSuccess(() -> Component.translatable("command.martialarts.help." + line), false);
        }
        return 1;
    }

    /**
     * Prints fixed translated text and does not read STRUCTURE_TARGETS or BIOME_TARGETS. A newly
     * added target only shows up here if these translations are updated.
     */
    private static int listLocations(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> Component.translatable("command.martialarts.locations.header"), false);

        for (int i = 1; i <= 3; i++) {
            int line = i;
            source.sendSuccess(() -> Component.translatable(
                    "command.martialarts.locations.structures." + line), false);
        }
        source.sendSuccess(() -> Component.translatable("command.martialarts.locations.biomes"), false);
        source.sendSuccess(() -> Component.translatable("command.martialarts.locations.aliases"), false);
        source.sendSuccess(() -> Component.translatable("command.martialarts.locations.dimensions"), false);
        return 1;
    }

    /**
     * Translated name followed by the namespaced id. For example, dojo gives the translation of
     * command.martialarts.location.dojo followed by " (martialarts:dojo)".
     */
    private static Component locationLabel(String id) {
        return Component.translatable("command.martialarts.location." + id)
                .append(Component.literal(" (martialarts:" + id + ")"));
    }

    private static Component dimensionLabel(ResourceKey<Level> dimension) {
        return Component.literal(dimension.identifier().toString());
    }

    /**
     * When the server has no level for the dimension, sends the failure itself and returns null.
     * Callers then just return 0.
     */
    private static ServerLevel targetLevel(CommandSourceStack source, ResourceKey<Level> dimension) {
        ServerLevel level = source.getServer().getLevel(dimension);
        if (level == null) {
            source.sendFailure(Component.translatable(
                    "command.martialarts.dimension_unavailable", dimensionLabel(dimension)));
        }
        return level;
    }

    /**
     * Starts from the caller's block position when the caller is in the target dimension.
     * Otherwise it uses the target level's respawn point, since the caller's coordinates belong to
     * another dimension.
     */
    private static BlockPos searchOrigin(CommandSourceStack source, ServerLevel target) {
        if (source.getLevel().dimension().equals(target.dimension())) {
            return BlockPos.containing(source.getPosition());
        }
        return target.getRespawnData().pos();
    }

    /**
     * Always the target level's respawn point, regardless of where the caller stands. Used by the
     * global teleport branches.
     */
    private static BlockPos administrativeSearchOrigin(ServerLevel target) {
        return target.getRespawnData().pos();
    }

    /**
     * Queues an asynchronous structure search and returns at once. Its outcome arrives later
     * through the progress, result and failure callbacks. The return value only reflects whether
     * the search was queued, as decided by reportSearchQueued.
     */
    private static int locateStructure(CommandSourceStack source, StructureTarget target) {
        ServerLevel level = targetLevel(source, target.dimension());
        if (level == null) return 0;
        Component label = locationLabel(target.id());
        Component dimension = dimensionLabel(target.dimension());
        SafeLocationSearchService.StartStatus status = SafeLocationSearchService.searchStructure(
                level, searchOrigin(source, level), target.key(), requesterId(source), false,
                SafeLocationSearchService.SearchOrder.NEAREST, target.legacyPlacements(),
                progress -> reportSearchProgress(source, label, dimension, progress),
                result -> {
                    // Only X and Z are reported for a located structure. No landing search runs on
                    // the locate path.
                    BlockPos pos = result.located();
                    source.sendSuccess(() -> Component.translatable(
                            "command.martialarts.located_dimension", label, dimension,
                            pos.getX(), pos.getZ()), false);
                },
                failure -> reportSearchFailure(source, label, dimension, failure, 0));
        return reportSearchQueued(source, label, dimension, status);
    }

    /**
     * Resolves the player before queueing, so a non-player source fails immediately instead of
     * after a long search.
     */
    private static int teleportToStructure(CommandSourceStack source, StructureTarget target,
                                           SearchAnchor anchor) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = targetLevel(source, target.dimension());
        if (level == null) return 0;
        Component label = locationLabel(target.id());
        Component dimension = dimensionLabel(target.dimension());
        // Global branches always search from spawn. Caller-anchored ones start at the caller when
        // they are in the same dimension.
        BlockPos origin = anchor == SearchAnchor.WORLD_SPAWN
                ? administrativeSearchOrigin(level)
                : searchOrigin(source, level);
        // Spawn-anchored structure searches use the BIOME_PRIORITIZED order. Caller-anchored
        // searches use NEAREST, the same order as locate.
        SafeLocationSearchService.SearchOrder order = anchor == SearchAnchor.WORLD_SPAWN
                ? SafeLocationSearchService.SearchOrder.BIOME_PRIORITIZED
                : SafeLocationSearchService.SearchOrder.NEAREST;

        SafeLocationSearchService.StartStatus status = SafeLocationSearchService.searchStructure(
                level, origin, target.key(), requesterId(source), true, order, target.legacyPlacements(),
                progress -> reportSearchProgress(source, label, dimension, progress),
                result -> {
                    // The result can arrive after the player has left. A removed player gets no
                    // teleport and no message.
                    if (player.isRemoved()) return;
                    BlockPos located = result.located();
                    // INTERIOR targets need the structure start to search inside its box. SURFACE
                    // targets can fall back to the located position when the start is missing.
                    BlockPos destination = target.mode() == TeleportMode.INTERIOR
                            ? findInteriorLanding(level, result.start(), result.preparedChunks())
                            : findSurfaceLanding(level, located, result.start(), result.preparedChunks());
                    // No safe block was found within the prepared chunks or the budgets. The
                    // failure message still gives the located X and Z so an admin can go there by
                    // hand.
                    if (destination == null) {
                        source.sendFailure(Component.translatable(
                                "command.martialarts.unsafe_destination", label, dimension,
                                located.getX(), located.getZ()));
                        return;
                    }
                    // Adding 0.5 centres the player on the landing block. The empty relative set
                    // makes every coordinate absolute, and the player keeps their current
                    // rotation.
                    player.teleportTo(level, destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5,
                            Set.of(), player.getYRot(), player.getXRot(), false);
                    // Unlike the search messages, this feedback passes true, so the teleport is
                    // also broadcast to other operators.
                    source.sendSuccess(() -> Component.translatable(
                            "command.martialarts.teleported_dimension", label, dimension,
                            destination.getX(), destination.getY(), destination.getZ()), true);
                },
                failure -> reportSearchFailure(source, label, dimension, failure, 0));
        return reportSearchQueued(source, label, dimension, status);
    }

    /**
     * Finds the lowest safe standing block inside a structure's bounding box. It walks square
     * rings outward from the box centre and tests every height in each column from minY upward,
     * returning the first safe block. For a box 40 blocks across and 20 deep, maxRadius is min(96,
     * 40 / 2 + 2) = 22. The search ends early with null once MAX_LANDING_BLOCK_CHECKS heights have
     * been tested.
     */
    private static BlockPos findInteriorLanding(ServerLevel level, StructureStart start,
                                                List<ChunkAccess> preparedChunks) {
        // A missing or invalid start has no box to search. The caller then reports an unsafe
        // destination.
        if (start == null || !start.isValid()) {
            return null;
        }
        BoundingBox box = start.getBoundingBox();
        // The arithmetic shift floors the midpoint, even for negative sums. For example, minX -5
        // and maxX 10 give 5 >> 1 = 2, and a sum of -3 gives -2.
        int centerX = (box.minX() + box.maxX()) >> 1;
        int centerZ = (box.minZ() + box.maxZ()) >> 1;
        // Keeps feet one block above the world floor and two below the top, so the floor and head
        // positions can exist. The box limits apply when they are tighter.
        int minY = Math.max(level.getMinY() + 1, box.minY());
        int maxY = Math.min(level.getMaxY() - 2, box.maxY());
        int maxRadius = Math.min(96, Math.max(box.maxX() - box.minX(), box.maxZ() - box.minZ()) / 2 + 2);
        int checks = 0;
        for (int radius = 0; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips cells strictly inside the current ring, so each radius visits only its
                    // border. Radius 0 is the centre alone, radius 1 has 8 cells, and radius 2 has
                    // 25 - 9 = 16 cells.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    // Ring cells past a narrow side of the box are skipped. They do not use any of
                    // the check budget.
                    if (x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ()) {
                        continue;
                    }
                    // Scanning upward means the lowest safe space in the column wins. Each height
                    // tested counts once against the budget.
                    for (int y = minY; y <= maxY; y++) {
                        if (++checks > MAX_LANDING_BLOCK_CHECKS) {
                            return null;
                        }
                        BlockPos candidate = new BlockPos(x, y, z);
                        if (isSafeLanding(level, preparedChunks, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks a safe heightmap-top block near the structure, preferring heights close to expectedY
     * and then nearness to the centre. It samples square rings out to maxRadius, keeps the best
     * score, and can stop early once a close-enough height has been seen. Without a valid start,
     * it centres on the located position instead of the box.
     */
    private static BlockPos findSurfaceLanding(ServerLevel level, BlockPos located, StructureStart start,
                                               List<ChunkAccess> preparedChunks) {
        BoundingBox box = start != null && start.isValid() ? start.getBoundingBox() : null;
        int centerX = box == null ? located.getX() : (box.minX() + box.maxX()) >> 1;
        int centerZ = box == null ? located.getZ() : (box.minZ() + box.maxZ()) >> 1;
        BlockPos centerSurface = surfaceCandidate(level, preparedChunks, centerX, centerZ);
        // With no box, the expected height is the centre column's surface, or sea level + 1 when
        // that column has no safe block. With a box, it is one above the box floor.
        int expectedY = box == null && centerSurface != null
                ? centerSurface.getY()
                : box == null ? level.getSeaLevel() + 1 : box.minY() + 1;
        // Half the larger box side, or 16 without a box. maxRadius adds 16 to it and is capped at
        // 64; for example, a 60-wide box gives halfSpan 30 and maxRadius 46.
        int halfSpan = box == null ? 16 : Math.max(box.maxX() - box.minX(), box.maxZ() - box.minZ()) / 2;
        int maxRadius = Math.min(64, halfSpan + 16);
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        int columns = 0;
        for (int radius = 0; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    if (++columns > MAX_SURFACE_COLUMNS) {
                        return best;
                    }
                    BlockPos candidate = surfaceCandidate(level, preparedChunks, centerX + dx, centerZ + dz);
                    if (candidate == null) continue;
                    // Height error counts 128 per block, which outweighs any radius up to 64. A
                    // candidate one block nearer expectedY therefore always wins, and ties on
                    // height go to the smaller ring. For example, dy 0 at radius 10 scores 10,
                    // while dy 1 at radius 0 scores 128. Equal scores keep the earlier candidate.
                    int score = Math.abs(candidate.getY() - expectedY) * 128 + radius;
                    if (score < bestScore) {
                        best = candidate;
                        bestScore = score;
                    }
                }
            }
            // Checked after each full ring. Once the best candidate is within 2 blocks of
            // expectedY and the ring has reached min(halfSpan, 12), stop. With halfSpan 30, the
            // earliest stop is after ring 12; with halfSpan 5, it is after ring 5.
            if (best != null && Math.abs(best.getY() - expectedY) <= 2 && radius >= Math.min(halfSpan, 12)) {
                return best;
            }
        }
        return best;
    }

    /**
     * Tests one column. Chunk coordinates come from x >> 4 and z >> 4, which floor, so x = -1 maps
     * to chunk -1. Columns outside the prepared chunks return null instead of loading anything.
     */
    private static BlockPos surfaceCandidate(ServerLevel level, List<ChunkAccess> preparedChunks, int x, int z) {
        ChunkAccess chunk = preparedChunk(preparedChunks, x >> 4, z >> 4);
        if (chunk == null) {
            return null;
        }
        // The +1 puts the feet one block above the height reported by the heightmap that ignores
        // leaves.
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        BlockPos candidate = new BlockPos(x, y, z);
        return isSafeLanding(level, preparedChunks, candidate) ? candidate : null;
    }

    /**
     * Accepts feet only when floor, feet and head are inside build height and the prepared chunks,
     * the feet are inside the world border, none of the three holds fluid, the floor's top face is
     * sturdy, feet and head have no collision shape, and none of the three is a hazard block. The
     * cheap position checks run before any block state is read.
     */
    private static boolean isSafeLanding(ServerLevel level, List<ChunkAccess> preparedChunks, BlockPos feet) {
        BlockPos head = feet.above();
        BlockPos floorPos = feet.below();
        if (level.isOutsideBuildHeight(floorPos) || level.isOutsideBuildHeight(head)
                || !level.getWorldBorder().isWithinBounds(feet)) {
            return false;
        }
        BlockState floor = preparedBlockState(preparedChunks, floorPos);
        BlockState feetState = preparedBlockState(preparedChunks, feet);
        BlockState headState = preparedBlockState(preparedChunks, head);
        // A null state means the position lies outside the prepared chunks, which counts as
        // unsafe.
        if (floor == null || feetState == null || headState == null) {
            return false;
        }
        // Uses the fluid state, so a waterlogged block counts as containing fluid even though the
        // block itself is not a liquid.
        if (!floor.getFluidState().isEmpty() || !feetState.getFluidState().isEmpty()
                || !headState.getFluidState().isEmpty()) {
            return false;
        }
        // The floor's upward face must be sturdy. A slab-like or partial top cannot hold the
        // player.
        if (!floor.isFaceSturdy(level, floorPos, Direction.UP)) {
            return false;
        }
        // Any collision shape at feet or head, even a partial one, rejects the spot, so the player
        // cannot spawn inside a block.
        if (!feetState.getCollisionShape(level, feet).isEmpty()
                || !headState.getCollisionShape(level, head).isEmpty()) {
            return false;
        }
        return !(isHazard(floor) || isHazard(feetState) || isHazard(headState));
    }

    /**
     * Reads a block state only from the prepared chunks. Returns null when the position's chunk is
     * not among them.
     */
    private static BlockState preparedBlockState(List<ChunkAccess> preparedChunks, BlockPos pos) {
        ChunkAccess chunk = preparedChunk(preparedChunks, pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /**
     * Linear scan that returns the first chunk whose position matches. Each block lookup repeats
     * the scan, so its cost grows with the prepared list.
     */
    private static ChunkAccess preparedChunk(List<ChunkAccess> preparedChunks, int chunkX, int chunkZ) {
        for (ChunkAccess chunk : preparedChunks) {
            if (chunk.getPos().x() == chunkX && chunk.getPos().z() == chunkZ) {
                return chunk;
            }
        }
        return null;
    }

    /**
     * Blocks that burn, damage or trap a player. They are rejected whether they sit at the floor,
     * feet or head.
     */
    private static boolean isHazard(BlockState state) {
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW);
    }

    /**
     * Queues an asynchronous biome search within BIOME_SEARCH_RADIUS_BLOCKS of searchOrigin and
     * reports only X and Z when it succeeds. Like locateStructure, it returns whether the search
     * was queued, not whether the biome was found.
     */
    private static int locateBiome(CommandSourceStack source, BiomeTarget target) {
        ServerLevel level = targetLevel(source, target.dimension());
        if (level == null) return 0;
        Component label = locationLabel(target.id());
        Component dimension = dimensionLabel(target.dimension());
        SafeLocationSearchService.StartStatus status = SafeLocationSearchService.searchBiome(
                level, searchOrigin(source, level), target.key(), BIOME_SEARCH_RADIUS_BLOCKS,
                BIOME_SEARCH_HORIZONTAL_RESOLUTION, BIOME_SEARCH_VERTICAL_RESOLUTION,
                requesterId(source), false, result -> {
                    BlockPos pos = result.located();
                    source.sendSuccess(() -> Component.translatable(
                            "command.martialarts.located_dimension", label, dimension,
                            pos.getX(), pos.getZ()), false);
                },
                failure -> reportSearchFailure(source, label, dimension, failure,
                        BIOME_SEARCH_RADIUS_BLOCKS));
        return reportSearchQueued(source, label, dimension, status);
    }

    /**
     * Searches for the biome and, on success, teleports the player to the highest safe surface
     * block near the found point that is still in the biome. A removed player is skipped, and no
     * qualifying block yields an unsafe destination message.
     */
    private static int teleportToBiome(CommandSourceStack source, BiomeTarget target, SearchAnchor anchor)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = targetLevel(source, target.dimension());
        if (level == null) return 0;
        Component label = locationLabel(target.id());
        Component dimension = dimensionLabel(target.dimension());
        BlockPos origin = anchor == SearchAnchor.WORLD_SPAWN
                ? administrativeSearchOrigin(level)
                : searchOrigin(source, level);

        SafeLocationSearchService.StartStatus status = SafeLocationSearchService.searchBiome(
                level, origin, target.key(), BIOME_SEARCH_RADIUS_BLOCKS,
                BIOME_SEARCH_HORIZONTAL_RESOLUTION, BIOME_SEARCH_VERTICAL_RESOLUTION,
                requesterId(source), true, result -> {
                    if (player.isRemoved()) return;
                    BlockPos found = result.located();
                    BlockPos best = null;
                    // Samples an 11 × 11 grid with 4-block spacing from -20 to +20 around the
                    // found point, 121 columns in total. Only columns inside the prepared chunks
                    // can qualify.
                    for (int dx = -20; dx <= 20; dx += 4) {
                        for (int dz = -20; dz <= 20; dz += 4) {
                            BlockPos candidate = surfaceCandidate(level, result.preparedChunks(),
                                    found.getX() + dx, found.getZ() + dz);
                            // A candidate must be safe and lie in the target biome, and it
                            // replaces the best one only when strictly higher. Among equal
                            // heights, the first sampled wins.
                            if (candidate != null && level.getBiome(candidate).is(target.key())
                                    && (best == null || candidate.getY() > best.getY())) {
                                best = candidate;
                            }
                        }
                    }
                    if (best == null) {
                        source.sendFailure(Component.translatable(
                                "command.martialarts.unsafe_destination", label, dimension,
                                found.getX(), found.getZ()));
                        return;
                    }

                    BlockPos destination = best;
                    player.teleportTo(level, destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5,
                            Set.of(), player.getYRot(), player.getXRot(), false);
                    source.sendSuccess(() -> Component.translatable(
                            "command.martialarts.teleported_dimension", label, dimension,
                            destination.getX(), destination.getY(), destination.getZ()), true);
                },
                failure -> reportSearchFailure(source, label, dimension, failure,
                        BIOME_SEARCH_RADIUS_BLOCKS));
        return reportSearchQueued(source, label, dimension, status);
    }

    /**
     * Uses the source entity's UUID, or null for a source without an entity such as the console.
     */
    private static UUID requesterId(CommandSourceStack source) {
        return source.getEntity() == null ? null : source.getEntity().getUUID();
    }

    /**
     * QUEUED sends the searching message and returns 1. BUSY and any other status send a failure
     * and return 0, so the result count shows whether a search started.
     */
    private static int reportSearchQueued(CommandSourceStack source, Component label, Component dimension,
                                          SafeLocationSearchService.StartStatus status) {
        if (status == SafeLocationSearchService.StartStatus.QUEUED) {
            source.sendSuccess(() -> Component.translatable(
                    "command.martialarts.searching_dimension", label, dimension), false);
            return 1;
        }
        if (status == SafeLocationSearchService.StartStatus.BUSY) {
            source.sendFailure(Component.translatable("command.martialarts.search_busy"));
        } else {
            source.sendFailure(Component.translatable(
                    "command.martialarts.search_unavailable_dimension", label, dimension));
        }
        return 0;
    }

    /**
     * When the search signals that it is preparing the destination, sends that message instead of
     * the count. Otherwise it reports checked versus total candidates.
     */
    private static void reportSearchProgress(CommandSourceStack source, Component label, Component dimension,
                                             SafeLocationSearchService.SearchProgress progress) {
        if (progress.preparingDestination()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.martialarts.preparing_destination", label, dimension), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.martialarts.search_progress_dimension", label, dimension,
                    progress.checkedCandidates(), progress.totalCandidates()), false);
        }
    }

    private static void reportSearchFailure(CommandSourceStack source, Component label, Component dimension,
                                            SafeLocationSearchService.SearchFailure failure,
                                            int fixedRadius) {
        // fixedRadius is positive only for biome searches, so only they say "not found within" a
        // radius. An exhausted structure search reports its candidate count instead. Timeouts
        // report the count, and any other failure kind gets a generic message.
        if (failure.kind() == SafeLocationSearchService.FailureKind.EXHAUSTED && fixedRadius > 0) {
            source.sendFailure(Component.translatable("command.martialarts.not_found_dimension",
                    label, dimension, fixedRadius));
        } else if (failure.kind() == SafeLocationSearchService.FailureKind.EXHAUSTED) {
            source.sendFailure(Component.translatable("command.martialarts.search_exhausted_dimension",
                    label, dimension, failure.checkedCandidates()));
        } else if (failure.kind() == SafeLocationSearchService.FailureKind.TIMED_OUT) {
            source.sendFailure(Component.translatable("command.martialarts.search_timed_out_dimension",
                    label, dimension, failure.checkedCandidates()));
        } else {
            source.sendFailure(Component.translatable("command.martialarts.search_failed_dimension",
                    label, dimension));
        }
    }

    /**
     * Sets the chosen stat's level from the level argument and zeroes that stat's XP, so progress
     * restarts at the new level.
     */
    private static int setStat(CommandContext<CommandSourceStack> ctx, MartialData.Stat stat, ServerPlayer p) {
        int lvl = IntegerArgumentType.getInteger(ctx, "level");

        MartialData d = MartialData.get(p);

        switch (stat) {
            case BODY -> {
                d.bodyLevel = lvl;
                d.bodyXp = 0;
            }
            case QI -> {
                d.chiLevel = lvl;
                d.chiXp = 0;
            }
            case ENDURANCE -> {
                d.enduranceLevel = lvl;
                d.enduranceXp = 0;
            }
            case COMPREHENSION -> {
                d.comprehensionLevel = lvl;
                d.comprehensionXp = 0;
            }
            // Any other Stat value changes nothing here, but finish still runs and reports.
            default -> {
            }
        }

        finish(ctx, p, d);
        return 1;
    }

    /**
     * Marks cultivation as learned and gives ORTHODOX only when no path is set, so an existing
     * path is kept.
     */
    private static int cultivationLearn(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        d.cultivationLearned = true;
        if (d.cultivationPath == MartialData.CultivationPath.NONE) {
            d.cultivationPath = MartialData.CultivationPath.ORTHODOX;
        }
        finish(ctx, p, d);
        return 1;
    }

    /**
     * Sets any path other than NONE. Every path except DEMONIC clears baleful essence, deviation,
     * crisis ticks and the pending crisis reward.
     */
    private static int cultivationPath(CommandContext<CommandSourceStack> ctx,
                                       MartialData.CultivationPath path, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        d.cultivationLearned = true;
        d.cultivationPath = path;
        if (path != MartialData.CultivationPath.DEMONIC) {
            d.balefulEssence = 0;
            d.qiDeviation = 0;
            d.deviationCrisisTicks = 0;
            d.crisisRewardPending = false;
        }
        // Runs after the fields are changed, so GluttonyPath sees the new path, and before finish,
        // so its changes are synced.
        GluttonyPath.onAdminPathChanged(p, d);
        finish(ctx, p, d);
        return 1;
    }

    private static int cultivationEssence(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // Clamped to the current capacity. For example, a capacity of 500 with an amount of 800
        // stores 500.
        d.balefulEssence = Math.min(DemonicCultivation.essenceCapacity(d), amount);
        finish(ctx, p, d);
        return 1;
    }

    private static int cultivationDeviation(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // Deviation is zeroed first and then raised through DemonicCultivation.addDeviation. The
        // resulting value is whatever that method produces from zero plus amount, rather than a
        // direct store.
        d.qiDeviation = 0;
        DemonicCultivation.addDeviation(p, d, amount);
        finish(ctx, p, d);
        return 1;
    }

    /**
     * Sets the realm and resets the minor stage to EARLY and qi to 0. It also marks cultivation
     * learned, with ORTHODOX as the default path.
     */
    private static int cultivationRealm(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        d.realm = IntegerArgumentType.getInteger(ctx, "realm");
        d.minorStage = MartialData.CultivationStage.EARLY.id();
        d.qi = 0L;
        d.cultivationLearned = true;
        if (d.cultivationPath == MartialData.CultivationPath.NONE) {
            d.cultivationPath = MartialData.CultivationPath.ORTHODOX;
        }
        finish(ctx, p, d);
        return 1;
    }

    /**
     * Refused with a message while realm is 0. Otherwise it sets the stage through byId, clears
     * qi, and makes sure cultivation is learned.
     */
    private static int cultivationStage(CommandContext<CommandSourceStack> ctx, int stage, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        if (d.realm == 0) {
            ctx.getSource().sendFailure(Component.translatable("command.martialarts.stage_requires_realm"));
            return 0;
        }
        d.minorStage = MartialData.CultivationStage.byId(stage).id();
        d.qi = 0L;
        d.cultivationLearned = true;
        if (d.cultivationPath == MartialData.CultivationPath.NONE) {
            d.cultivationPath = MartialData.CultivationPath.ORTHODOX;
        }
        finish(ctx, p, d);
        return 1;
    }

    private static int cultivationQi(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        // qi is clamped to the current threshold. For example, a threshold of 1,000 with an amount
        // of 5,000 stores 1,000.
        d.qi = Math.min(d.qiThreshold(), IntegerArgumentType.getInteger(ctx, "amount"));
        finish(ctx, p, d);
        return 1;
    }

    /**
     * Delegates XP gain for the stat to MartialData.addXp, then recalculates, syncs and reports.
     */
    private static int giveXp(CommandContext<CommandSourceStack> ctx, MartialData.Stat stat, ServerPlayer p) {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");

        MartialData d = MartialData.get(p);

        d.addXp(stat, amount);

        finish(ctx, p, d);
        return 1;
    }

    private static int setStyle(CommandContext<CommandSourceStack> ctx, FightingStyle s, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        d.learnStyle(s);

        finish(ctx, p, d);
        return 1;
    }

    /**
     * Adds the technique and calls autoAssign only when the player's current style matches the
     * technique's style.
     */
    private static int giveTechnique(CommandContext<CommandSourceStack> ctx, Technique t, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        d.techniques.add(t);

        if (d.style == t.style()) {
            d.autoAssign(t);
        }

        finish(ctx, p, d);
        return 1;
    }

    private static int giveAllTechniques(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        for (Technique t : Technique.values()) {
            d.techniques.add(t);
        }

        finish(ctx, p, d);
        return 1;
    }

    /**
     * Sets a martial technique's mastery through the shared setMastery path, using
     * TechniqueMastery.key for the technique.
     */
    private static int setTechniqueMastery(CommandContext<CommandSourceStack> ctx, Technique technique,
                                           TechniqueMastery.Tier tier, ServerPlayer p) {
        return setMastery(ctx, p, TechniqueMastery.key(technique), tier,
                Component.translatable(technique.translationKey()));
    }

    /**
     * Writes planter mastery directly and reports it. It does not call finish, so no MartialData
     * sync or stat recalculation happens here.
     */
    private static int setSpiritualPlanterMastery(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        int level = IntegerArgumentType.getInteger(ctx, "level");
        SpiritualPlanterData.get(p).setMasteryForTesting(level);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.spiritual_planter_mastery_set", p.getDisplayName(), level), true);
        return 1;
    }

    /**
     * Writes the tier's XP for every martial technique and then syncs once through
     * finishAllMastery.
     */
    private static int setAllTechniqueMastery(CommandContext<CommandSourceStack> ctx,
                                              TechniqueMastery.Tier tier, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        for (Technique technique : Technique.values()) {
            setMasteryValue(d, TechniqueMastery.key(technique), tier);
        }
        return finishAllMastery(ctx, p, tier, Component.translatable("command.martialarts.mastery.category.martial"));
    }

    private static int setImmortalMastery(CommandContext<CommandSourceStack> ctx, ImmortalTechnique technique,
                                          TechniqueMastery.Tier tier, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        // Spiritual Rain needs cultivation, so setting its mastery also marks cultivation learned
        // and gives a default path.
        if (technique == ImmortalTechnique.SPIRITUAL_RAIN) {
            ensureCultivationLearned(d);
        }
        return setMastery(ctx, p, TechniqueMastery.key(technique), tier,
                Component.translatable(technique.translationKey()));
    }

    /**
     * Marks cultivation learned once, then writes the tier for every immortal technique.
     */
    private static int setAllImmortalMastery(CommandContext<CommandSourceStack> ctx,
                                             TechniqueMastery.Tier tier, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        ensureCultivationLearned(d);
        for (ImmortalTechnique technique : ImmortalTechnique.values()) {
            setMasteryValue(d, TechniqueMastery.key(technique), tier);
        }
        return finishAllMastery(ctx, p, tier, Component.translatable("command.martialarts.mastery.category.immortal"));
    }

    private static int setPassiveMastery(CommandContext<CommandSourceStack> ctx, String key,
                                         String translationKey, TechniqueMastery.Tier tier,
                                         ServerPlayer p) {
        MartialData d = MartialData.get(p);
        // The far-reaching sense key also marks the sense learned and clears its insight counter.
        // Other passive keys only get the mastery XP.
        if ("P:FAR_REACHING_SPIRITUAL_SENSE".equals(key)) {
            d.farReachingSenseLearned = true;
            d.farReachingSenseInsight = 0;
        }
        return setMastery(ctx, p, key, tier, Component.translatable(translationKey));
    }

    /**
     * Applies the far-reaching sense unlock and writes the tier for both passive keys known here.
     */
    private static int setAllPassiveMastery(CommandContext<CommandSourceStack> ctx,
                                            TechniqueMastery.Tier tier, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        d.farReachingSenseLearned = true;
        d.farReachingSenseInsight = 0;
        setMasteryValue(d, "P:FAR_REACHING_SPIRITUAL_SENSE", tier);
        setMasteryValue(d, "P:MERIDIAN_HARVESTING_ART", tier);
        return finishAllMastery(ctx, p, tier, Component.translatable("command.martialarts.mastery.category.passive"));
    }

    /**
     * Stores the tier's XP for key, syncs, and reports both the stored XP and the key's perfection
     * requirement. For example, the message can show 400 of 1,000 XP.
     */
    private static int setMastery(CommandContext<CommandSourceStack> ctx, ServerPlayer p, String key,
                                  TechniqueMastery.Tier tier, Component displayName) {
        MartialData d = MartialData.get(p);
        int xp = setMasteryValue(d, key, tier);
        MartialData.sync(p);
        int requirement = TechniqueMastery.perfectionRequirement(key);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.mastery_set", displayName, p.getDisplayName(),
                Component.translatable(tier.translationKey()), xp, requirement), true);
        return 1;
    }

    /**
     * Overwrites the key's mastery XP with the tier's value and removes any pending practice entry
     * for it. Returns the XP stored.
     */
    private static int setMasteryValue(MartialData data, String key, TechniqueMastery.Tier tier) {
        int xp = TechniqueMastery.xpForTier(key, tier);
        data.techniqueMasteryXp.put(key, xp);
        data.masteryPracticeUntil.remove(key);
        return xp;
    }

    /**
     * Shared tail for the set-all commands. It syncs once after all keys are written and reports
     * the category and tier.
     */
    private static int finishAllMastery(CommandContext<CommandSourceStack> ctx, ServerPlayer p,
                                        TechniqueMastery.Tier tier, Component category) {
        MartialData.sync(p);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.mastery_all_set", category, p.getDisplayName(),
                Component.translatable(tier.translationKey())), true);
        return 1;
    }

    /**
     * Grants one insight unlock, syncs, and reports the unlock's translated name.
     */
    private static int giveInsight(CommandContext<CommandSourceStack> ctx,
                                   InsightUnlock unlock, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        grantInsight(d, unlock);

        MartialData.sync(p);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.insight_granted", unlock.displayName(), p.getDisplayName()), true);
        return 1;
    }

    private static int giveAllInsights(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);
        for (InsightUnlock unlock : InsightUnlock.values()) {
            grantInsight(d, unlock);
        }
        MartialData.sync(p);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.insight_all_granted", p.getDisplayName()), true);
        return 1;
    }

    /**
     * putIfAbsent seeds mastery XP at 0 only when no entry exists, so granting an insight never
     * lowers mastery already earned.
     */
    private static void grantInsight(MartialData data, InsightUnlock unlock) {
        switch (unlock) {
            case AIR_STEP -> data.airStep = true;
            case FAR_REACHING_QI_SENSE -> {
                data.farReachingSenseLearned = true;
                data.farReachingSenseInsight = 0;
                data.techniqueMasteryXp.putIfAbsent("P:FAR_REACHING_SPIRITUAL_SENSE", 0);
            }
            case SPIRITUAL_RAIN -> {
                ensureCultivationLearned(data);
                data.techniqueMasteryXp.putIfAbsent(TechniqueMastery.key(ImmortalTechnique.SPIRITUAL_RAIN), 0);
            }
        }
    }

    /**
     * Marks cultivation learned and fills in ORTHODOX only when the path is NONE.
     */
    private static void ensureCultivationLearned(MartialData data) {
        data.cultivationLearned = true;
        if (data.cultivationPath == MartialData.CultivationPath.NONE) {
            data.cultivationPath = MartialData.CultivationPath.ORTHODOX;
        }
    }

    /**
     * Adds one training method, then recalculates, syncs and reports through finish.
     */
    private static int giveMethod(CommandContext<CommandSourceStack> ctx, TrainingMethod m, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        d.methods.add(m);

        finish(ctx, p, d);
        return 1;
    }

    private static int giveAllMethods(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        for (TrainingMethod m : TrainingMethod.values()) {
            d.methods.add(m);
        }

        finish(ctx, p, d);
        return 1;
    }

    /**
     * Coins go through Wallet.give. The message formats the amount with Wallet.format, not as a
     * raw number.
     */
    private static int giveCoins(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");

        Wallet.give(p, amount);

        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.martialarts.coins_given", Wallet.format(amount), p.getDisplayName()),
                true);
        return 1;
    }

    /**
     * Stores MALE or FEMALE as passed from registration and syncs without recalculating stats.
     */
    private static int setGender(CommandContext<CommandSourceStack> ctx, String g, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        d.gender = g;

        MartialData.sync(p);

        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.martialarts.gender_set", p.getDisplayName(), g),
                true);
        return 1;
    }

    /**
     * Stores karma and reports it together with the translated alignment that d.alignmentKey
     * returns for the new value.
     */
    private static int setKarma(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        d.karma = IntegerArgumentType.getInteger(ctx, "value");

        MartialData.sync(p);

        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.martialarts.karma_set", p.getDisplayName(), d.karma,
                        Component.translatable(d.alignmentKey())),
                true);
        return 1;
    }

    /**
     * Lists active quests numbered by position. Entries whose quest definition cannot be found are
     * skipped but still take their number. Returns 0 when there are no active quests.
     */
    private static int questList(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        if (d.activeQuests.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("message.martialarts.quest_none_active"), false);
            return 0;
        }

        for (int i = 0; i < d.activeQuests.size(); i++) {
            String entry = d.activeQuests.get(i);
            QuestDef def = QuestDef.byName(MartialData.questName(entry));

            if (def == null) {
                continue;
            }

            // Numbers are the list index plus one, the same slot number that questAt uses for
            // abandon and complete.
            int n = i + 1;

            ctx.getSource().sendSuccess(
                    () -> Component.literal(n + ". ")
                            .append(Component.translatable(def.titleKey()))
                            .append(" \u2014 " + MartialData.get(p).questProgress(def.name()) + "/" + def.count()),
                    false);
        }

        return 1;
    }

    /**
     * Maps slot 1 to 3 to a list index. Returns null when the slot is past the end of the active
     * list, or when the definition cannot be found.
     */
    private static QuestDef questAt(ServerPlayer p, CommandContext<CommandSourceStack> ctx) {
        int slot = IntegerArgumentType.getInteger(ctx, "slot");

        MartialData d = MartialData.get(p);

        if (slot > d.activeQuests.size()) {
            return null;
        }

        return QuestDef.byName(MartialData.questName(d.activeQuests.get(slot - 1)));
    }

    /**
     * Abandons the quest in the slot through Quests.abandon with the quest's own board kind. An
     * empty slot returns 0 with no message.
     */
    private static int questAbandon(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        QuestDef def = questAt(p, ctx);

        if (def == null) {
            return 0;
        }

        Quests.abandon(p, def, def.boardKind());

        return 1;
    }

    /**
     * Sets the quest's progress to its required count and syncs, then reports the quest title. No
     * other quest handling is called here.
     */
    private static int questComplete(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        QuestDef def = questAt(p, ctx);

        if (def == null) {
            return 0;
        }

        MartialData d = MartialData.get(p);
        d.setQuestProgress(def.name(), def.count());

        MartialData.sync(p);

        ctx.getSource().sendSuccess(() -> Component.translatable(def.titleKey()), false);

        return 1;
    }

    /**
     * health, energy and stamina restore one bar each. all and any other value restore all three.
     */
    private static int heal(CommandContext<CommandSourceStack> ctx, String which, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        switch (which) {
            case "health" -> BodyHealthService.restoreBoth(p);
            case "energy" -> d.energy = d.maxEnergy();
            case "stamina" -> d.stamina = d.maxStamina();
            default -> {
                BodyHealthService.restoreBoth(p);
                d.energy = d.maxEnergy();
                d.stamina = d.maxStamina();
            }
        }

        MartialData.sync(p);

        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.martialarts.healed", p.getDisplayName(), which),
                true);
        return 1;
    }

    /**
     * Tops up stamina and energy but not body health, then recalculates, syncs and reports.
     */
    private static int refill(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        MartialData d = MartialData.get(p);

        d.stamina = d.maxStamina();
        d.energy = d.maxEnergy();

        finish(ctx, p, d);
        return 1;
    }

    /**
     * Replaces martial, body-health and formation data with fresh instances, then recalculates
     * stat effects. It restores health so the new body data starts full, and syncs both martial
     * and formation data.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        p.setData(ModAttachments.MARTIAL.get(), new MartialData());
        p.setData(ModAttachments.BODY_HEALTH.get(), new BodyHealthData());
        p.setData(ModAttachments.FORMATION_KNOWLEDGE.get(), new FormationKnowledge());

        StatEffects.recalc(p);
        BodyHealthService.restoreBoth(p);
        MartialData.sync(p);
        FormationKnowledge.sync(p);

        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.martialarts.reset", p.getDisplayName()),
                true);
        return 1;
    }

    /**
     * Grants a legendary artifact through LegendaryArtifactService. A failed grant reports the
     * failure's enum name, and success reports the new artifact id.
     */
    private static int artifactGrant(CommandContext<CommandSourceStack> ctx, LegendaryArtifactType type,
                                     ServerPlayer player) {
        LegendaryArtifactService.GrantResult result = LegendaryArtifactService.grant(player, type);
        if (!result.success()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.artifact_failed", result.failure().name()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.artifact_granted",
                Component.translatable("item.martialarts." + type.id().getPath()),
                player.getDisplayName(),
                result.artifactId().toString()), true);
        return 1;
    }

    /**
     * Imprints a fresh pagoda stack for the player, then delivers a copy. The grant fails when
     * imprinting returns no record or leaves the artifact id blank.
     */
    private static int artifactGrantPagoda(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ItemStack stack = new ItemStack(ModItems.SEVEN_STORY_PAGODA.get());
        PagodaData.ArtifactRecord record = PagodaService.ensureImprinted(player, stack);
        String artifactId = SevenStoryPagodaItem.identity(stack).artifactId();
        if (record == null || artifactId.isBlank()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.artifact_failed", "PAGODA_IMPRINT_FAILED"));
            return 0;
        }
        // Inventory.add shrinks the stack by what it stores. Whatever does not fit goes to the
        // ender chest, and any rest is dropped at the player.
        ItemStack remainder = stack.copy();
        player.getInventory().add(remainder);
        if (!remainder.isEmpty()) {
            remainder = player.getEnderChestInventory().addItem(remainder);
        }
        if (!remainder.isEmpty()) {
            player.drop(remainder, false);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.artifact_granted",
                Component.translatable("item.martialarts.seven_story_pagoda"),
                player.getDisplayName(),
                artifactId), true);
        return 1;
    }

    /**
     * Runs both audits and prints a combined total, one summary per service, and one line per
     * issue, prefixed SHARED or PAGODA with its severity.
     */
    private static int artifactAudit(CommandContext<CommandSourceStack> ctx) {
        LegendaryArtifactService.AuditReport report = LegendaryArtifactService.audit(ctx.getSource().getServer());
        PagodaService.AuditReport pagodas = PagodaService.audit(ctx.getSource().getServer());
        int totalIssues = report.issues().size() + pagodas.issues().size();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.artifact_audit_all",
                report.artifactCount(),
                pagodas.artifactCount(),
                totalIssues), false);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.artifact_audit",
                report.artifactCount(),
                report.boundCount(),
                report.recoveryPendingCount(),
                report.invalidatedCount(),
                report.issues().size()), false);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.artifact_audit_pagoda",
                pagodas.artifactCount(),
                pagodas.boundCount(),
                pagodas.placedCount(),
                pagodas.issues().size()), false);
        for (LegendaryArtifactService.AuditIssue issue : report.issues()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[SHARED/" + issue.severity() + "] " + issue.code() + ": " + issue.detail()), false);
        }
        for (PagodaService.AuditIssue issue : pagodas.issues()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[PAGODA/" + issue.severity() + "] " + issue.code()
                            + " (" + issue.artifactId() + "): " + issue.detail()), false);
        }
        // Returns 1 only when both audits report healthy, so the result count shows whether
        // problems were found.
        return report.healthy() && pagodas.healthy() ? 1 : 0;
    }

    /**
     * Prints one line for a stored artifact record, or reports that the id is unknown.
     */
    private static int artifactInspect(CommandContext<CommandSourceStack> ctx) {
        UUID id = artifactUuid(ctx);
        if (id == null) return 0;
        LegendaryArtifactData.ArtifactRecord record = LegendaryArtifactData.get(ctx.getSource().getServer())
                .artifact(id);
        if (record == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.artifact_not_found", id.toString()));
            return 0;
        }
        // Remaining cooldowns are clamped at zero and truncated to whole seconds. For example,
        // ready at now + 2,500 ms shows 2s, and an expired cooldown shows 0s.
        long now = System.currentTimeMillis();
        ctx.getSource().sendSuccess(() -> Component.literal(
                record.artifactId() + " | " + record.typeId()
                        + " | owner=" + record.ownerName()
                        + " | revision=" + record.revision()
                        + " | state=" + record.lifecycle()
                        + " | charge=" + String.format(Locale.ROOT, "%.1f", record.storedCharge())
                        + " | primary=" + Math.max(0L, record.primaryReadyAtMillis() - now) / 1000L + "s"
                        + " | secondary=" + Math.max(0L, record.secondaryReadyAtMillis() - now) / 1000L + "s"), false);
        return 1;
    }

    private static int artifactAdmin(CommandContext<CommandSourceStack> ctx, String action) {
        UUID id = artifactUuid(ctx);
        if (id == null) return 0;
        // Only the four action strings registered in onRegisterCommands reach this switch. Any
        // other string throws.
        LegendaryArtifactService.AdminResult result = switch (action) {
            case "recover" -> LegendaryArtifactService.recover(ctx.getSource().getServer(), id);
            case "reset_cooldowns" -> LegendaryArtifactService.resetCooldowns(ctx.getSource().getServer(), id);
            case "unbind" -> LegendaryArtifactService.unbind(ctx.getSource().getServer(), id);
            case "invalidate" -> LegendaryArtifactService.invalidate(ctx.getSource().getServer(), id);
            default -> throw new IllegalArgumentException("Unknown artifact admin action " + action);
        };
        if (!result.success()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.artifact_failed", result.failure().name()));
            return 0;
        }
        // After a successful recover, an owner who is online gets pending artifacts restored right
        // away.
        if ("recover".equals(action) && result.record().flatMap(LegendaryArtifactData.ArtifactRecord::ownerId).isPresent()) {
            UUID ownerId = result.record().get().ownerId().get();
            ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayer(ownerId);
            if (online != null) {
                LegendaryArtifactService.restorePending(online);
            }
        }
        // After a successful unbind run by a player, a fresh item is minted for that admin. What
        // does not fit in the inventory is dropped, with no ender chest step.
        if ("unbind".equals(action) && ctx.getSource().getEntity() instanceof ServerPlayer admin) {
            LegendaryArtifactService.MintResult handle = LegendaryArtifactService.materializeForAdmin(ctx.getSource().getServer(), id);
            if (handle.success()) {
                ItemStack remainder = handle.stack().copy();
                admin.getInventory().add(remainder);
                if (!remainder.isEmpty()) admin.drop(remainder, false);
            }
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "command.martialarts.artifact_admin", action, id.toString()), true);
        return 1;
    }

    /**
     * Parses the word argument as a UUID. A malformed value sends a translated error and returns
     * null, which callers turn into 0.
     */
    private static UUID artifactUuid(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "artifact_uuid");
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            ctx.getSource().sendFailure(Component.translatable(
                    "command.martialarts.artifact_bad_uuid", raw));
            return null;
        }
    }

    /**
     * Common tail for stat-changing commands. It recalculates stat effects, syncs MartialData, and
     * reports the levels, style and power.
     */
    private static void finish(CommandContext<CommandSourceStack> ctx, Player player, MartialData d) {
        StatEffects.recalc(player);
        MartialData.sync(player);

        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.martialarts.updated", player.getDisplayName(), d.bodyLevel,
                        d.chiLevel, d.enduranceLevel, Component.translatable(d.style.translationKey()), d.powerLevel()),
                true);
    }
}
