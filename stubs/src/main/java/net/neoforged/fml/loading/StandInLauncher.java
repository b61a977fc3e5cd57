// The host's part of the stand-in (FML and a server/client are not served here): loads the mod and runs typed commands.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JavaOps;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Registry;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

/**
 * What FML and a server (and with --client, a client in the same process) do, and no more:
 * construct the @Mod class with a mod bus and a ModContainer, register the @EventBusSubscriber
 * classes, fire the mod-bus events in the host's order, start a server with one level and one
 * player, then read lines: "/command" runs as the player, "tick N" runs N server ticks, the
 * player's own actions ("hold", "use", "break", "summon", "interact", "attack", "drop" ...) are done
 * in the host's order with its events, "key NAME" presses a key mapping (--client), "quit" or end
 * of input stops the server.
 */
public final class StandInLauncher {
    /** The client's mod-bus registration events, fired in this order with --client (class names, nested with $). */
    private static final List<String> CLIENT_EVENTS = List.of(
            "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
            "net.neoforged.neoforge.client.event.RegisterMenuScreensEvent",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$AddLayers",
            "net.neoforged.neoforge.client.event.RegisterGuiLayersEvent",
            "net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent",
            "net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent");

    private final boolean client;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final Map<String, Object> clientCollections = new LinkedHashMap<>();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private MinecraftServer server;
    private ServerPlayer player;

    private StandInLauncher(boolean client) {
        this.client = client;
    }

    public static void main(String[] args) throws Exception {
        StandInLauncher host = start(Arrays.asList(args).contains("--client"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) host.input(line);
        host.stop();
    }

    /** Loads the mod, starts the server with one level and logs one player in (once per process). */
    public static StandInLauncher start(boolean client) throws Exception {
        StandInLauncher host = new StandInLauncher(client);
        host.load();
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    private void load() throws Exception {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> c : scanOwnClasses()) {
            if (c.isAnnotationPresent(Mod.class)) mods.add(c);
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(dist)) subscribers.add(c);
        }
        if (mods.size() != 1) throw new IllegalStateException("Expected one @Mod class, found " + mods);
        Class<?> modClass = mods.get(0);
        String modId = modClass.getAnnotation(Mod.class).value();
        Map<String, String> toml = readModsToml();
        if (!modId.equals(toml.getOrDefault("modId", modId))) throw new IllegalStateException("@Mod id " + modId + " differs from mods.toml");
        ModContainer container = new ModContainer(modId,
                new IModInfo(toml.getOrDefault("displayName", modId), toml.getOrDefault("version", "dev")));
        ModList.get().add(container);
        // The game's own blocks, items and entity types exist before any mod loads.
        Class.forName(Blocks.class.getName());
        Class.forName(Items.class.getName());
        Class.forName(net.minecraft.world.entity.EntityTypes.class.getName());

        // Construction: FML passes whichever of the bus and the container the constructor asks for.
        Constructor<?> ctor = modClass.getDeclaredConstructors()[0];
        Object[] ctorArgs = Arrays.stream(ctor.getParameterTypes())
                .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : t == Dist.class ? dist : null).toArray();
        ctor.setAccessible(true);
        ctor.newInstance(ctorArgs);
        for (Class<?> c : subscribers) registerSubscriber(c);
        System.out.println("[launcher] constructed " + modClass.getName() + " (" + dist + "), "
                + subscribers.size() + " @EventBusSubscriber classes registered");

        // Mod-bus events in the host's order.
        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM));
        for (Registry<?> r : BuiltInRegistries.all()) if (!registries.contains(r)) registries.add(r);
        for (Registry<?> r : registries) modBus.post(new RegisterEvent(r));
        List<Identifier> unbound = DeferredRegister.unboundEntries();
        if (!unbound.isEmpty()) throw new IllegalStateException("Unbound deferred holders (register never attached?): " + unbound);
        modBus.post(new EntityAttributeCreationEvent());
        List<Identifier> modTypes = BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals(modId)).toList();
        List<Identifier> withoutAttributes = modTypes.stream()
                .filter(id -> EntityAttributeCreationEvent.supplierFor(BuiltInRegistries.ENTITY_TYPE.getValue(id)) == null).toList();
        RegisterSpawnPlacementsEvent placements = modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent());
        modBus.post(new RegisterGameTestsEvent());
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
        System.out.println("[launcher] registries filled: " + registries.stream().filter(r -> !r.keySet().isEmpty())
                .map(r -> r.key().identifier().getPath() + "=" + r.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count()).toList());
        System.out.println("[launcher] entity types " + modTypes.size() + ", without attributes (not living) " + withoutAttributes
                + "; spawn placements " + placements.size() + "; payloads to server " + PayloadRegistrar.count(true)
                + ", to client " + PayloadRegistrar.count(false));
        if (client) startClient();

        // The server: a superflat overworld and the mod's own (void) dimensions, the host's commands
        // then the mod's, one player logged in as an operator.
        server = new MinecraftServer();
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        level.setFloor(List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()));
        for (Identifier dimension : dataFiles("dimension")) server.createLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        for (Identifier feature : dataFiles("worldgen/configured_feature")) {
            BuiltInRegistries.registry(Registries.CONFIGURED_FEATURE).register(feature, ConfiguredFeature.CODEC.parse(JavaOps.INSTANCE, LootTable.readDataFiles(
                    "data/" + feature.getNamespace() + "/worldgen/configured_feature/" + feature.getPath() + ".json").getFirst()).getOrThrow());
        }
        registerTeleportCommand();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        if (client) NeoForge.EVENT_BUS.addListener(PlayerContainerEvent.Open.class, this::showMenu);
        server.getPlayerList().op(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)));
        player = join("Dev", client);
        System.out.println("[launcher] " + player.getScoreboardName() + " joined " + level.dimension().identifier() + "; type /command, tick N, time T, weather rain|clear,"
                + " select N, hold ITEM [N], offhand ITEM [N], inv, pos, use [X Y Z], break X Y Z, setblock X Y Z BLOCK, summon TYPE X Y Z,"
                + " interact ID, attack ID, drop, sneak on|off, move KEYS TICKS, look YAW PITCH, tp X Y Z, login NAME, as NAME LINE"
                + (client ? ", key NAME [TICKS], inventory, screen, click LABEL, click X Y, shiftclick X Y, esc, tooltip, type [TEXT]" : "") + " or quit");
    }

    /**
     * One line of input: "/command" as the player, "tick N", "time T", "weather rain|clear", the
     * player's actions and the client's inputs (see the start message and the README).
     */
    public void input(String line) {
        line = line.trim();
        try {
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), player.createCommandSourceStack());
            } else if (line.startsWith("time ")) {
                for (ServerLevel l : server.getAllLevels()) l.dayTime = Long.parseLong(line.substring(5).trim());
            } else if (line.startsWith("weather ")) {
                for (ServerLevel l : server.getAllLevels()) l.raining = line.substring(8).trim().equals("rain");
            } else if (line.startsWith("tick")) {
                int n = line.length() > 4 ? Integer.parseInt(line.substring(4).trim()) : 1;
                for (int i = 0; i < n; i++) tick();
            } else if (line.startsWith("hold ") || line.startsWith("offhand ")) {
                hold(player, line.startsWith("hold ") ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, words(line));
            } else if (line.matches("select [0-8]")) {
                player.getInventory().setSelectedSlot(line.charAt(7) - '0');
                player.detectEquipmentUpdates();
            } else if (line.equals("inv")) {
                printInventory(player);
            } else if (line.equals("use")) {
                if (player == PacketDistributor.connectedClient()) useItem(Minecraft.getInstance().player, InteractionHand.MAIN_HAND);
                System.out.println("[launcher] use: " + useItem(player, InteractionHand.MAIN_HAND));
            } else if (line.startsWith("use ")) {
                BlockPos pos = blockPos(words(line), 1);
                if (player == PacketDistributor.connectedClient()) useItemOn(Minecraft.getInstance().player, InteractionHand.MAIN_HAND, pos);
                List<Entity> before = player.level().entityList();
                System.out.println("[launcher] use on block: " + useItemOn(player, InteractionHand.MAIN_HAND, pos));
                printAdded(player.level(), before);
            } else if (line.startsWith("break ")) {
                BlockPos pos = blockPos(words(line), 1);
                System.out.println("[launcher] broken: " + player.gameMode.destroyBlock(pos));
                printLyingThere(player.level(), new AABB(pos));
            } else if (line.startsWith("setblock ")) {
                setBlock(player.level(), words(line));
            } else if (line.startsWith("summon ")) {
                summon(player.level(), words(line));
            } else if (line.startsWith("interact ")) {
                interact(player, words(line));
            } else if (line.startsWith("attack ")) {
                attack(player, words(line));
            } else if (line.equals("drop")) {
                drop(player);
            } else if (line.startsWith("sneak ")) {
                sneak(player, line.endsWith(" on"));
            } else if (line.matches("move \\S+ \\d+")) {
                move(player, words(line));
            } else if (line.startsWith("look ")) {
                look(player, words(line));
            } else if (line.startsWith("tp ")) {
                teleport(player, words(line));
            } else if (line.equals("pos")) {
                System.out.printf("[launcher] %s in %s at %.2f %.2f %.2f, look %.1f %.1f, on ground %s%n", player.getScoreboardName(),
                        player.level().dimension().identifier(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.onGround());
            } else if (client && line.startsWith("key ")) {
                pressKey(line.substring(4).trim());
            } else if (client && line.equals("inventory")) {
                Minecraft.getInstance().gui.setScreen(new InventoryScreen(Minecraft.getInstance().player));
            } else if (client && line.equals("screen")) {
                printScreen();
            } else if (client && line.matches("(shift)?click -?\\d+ -?\\d+")) {
                String[] words = words(line);
                clickAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words[0].equals("click") ? 0 : GLFW.GLFW_MOD_SHIFT);
            } else if (client && line.equals("esc")) {
                pressEscape();
            } else if (client && line.equals("tooltip")) {
                tooltip();
            } else if (line.startsWith("login ")) {
                login(line.substring(6).trim());
            } else if (line.startsWith("as ")) {
                runAs(line.substring(3).trim());
            } else if (client && line.startsWith("click ")) {
                click(line.substring(6).trim());
            } else if (client && (line.equals("type") || line.startsWith("type "))) {
                type(line.substring(Math.min(5, line.length())));
            } else if (!line.isEmpty()) {
                System.out.println("[launcher] unknown input: " + line);
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException | ReflectiveOperationException e) {
            e.printStackTrace(System.out);
        }
        server.runPendingTasks();
        respawnIfDead();
        if (client) followServerPlayer();
    }

    // ---- the player's own actions, as the host's client and server do them ----

    private static String[] words(String line) {
        return line.trim().split("\\s+");
    }

    private static BlockPos blockPos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** The registry entry with that id ("minecraft:" may be left out), or null after saying it is unknown. */
    private static <T> T lookup(Registry<T> registry, String id) {
        Identifier key = Identifier.tryParse(id);
        if (key != null && registry.containsKey(key)) return registry.getValue(key);
        System.out.println("[launcher] unknown " + registry.key().identifier().getPath() + " " + id);
        return null;
    }

    /**
     * "hold ITEM [COUNT]" / "offhand ITEM [COUNT]": the stack goes to the main hand (the selected hotbar slot) or off hand,
     * and its attribute modifiers count from the next input on.
     */
    private static void hold(ServerPlayer who, InteractionHand hand, String[] words) {
        Item item = lookup(BuiltInRegistries.ITEM, words[1]);
        if (item != null) who.setItemInHand(hand, new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
        who.detectEquipmentUpdates();
    }

    /** "inv": the non-empty inventory slots, then the worn items. */
    private static void printInventory(ServerPlayer who) {
        for (int slot = 0; slot < who.getInventory().getNonEquipmentItems().size(); slot++) {
            ItemStack stack = who.getInventory().getItem(slot);
            if (!stack.isEmpty()) System.out.println("[launcher] slot " + slot + (slot == who.getInventory().getSelectedSlot() ? " (held)" : "") + ": " + stack);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND && !who.getItemBySlot(slot).isEmpty()) {
                System.out.println("[launcher] " + slot.name().toLowerCase(java.util.Locale.ROOT) + ": " + who.getItemBySlot(slot));
            }
        }
    }

    /**
     * A right click with the hand's item in the air: PlayerInteractEvent.RightClickItem (a cancel
     * ends it), the item cooldown, then Item.use. An eaten or drunk item goes on in the player's ticks.
     */
    public InteractionResult useItem(Player who, InteractionHand hand) {
        ItemStack stack = who.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(who, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        if (who.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.getItem().use(who.level(), who, hand);
    }

    /**
     * A right click on the top face of the block at pos: PlayerInteractEvent.RightClickBlock (a
     * cancel ends it); the block's useItemOn (skipped while sneaking with an item, unless both hands'
     * items doesSneakBypassUse), its useWithoutItem when that answers TRY_WITH_EMPTY_HAND; then the
     * item's useOn (a block item places its block).
     */
    public InteractionResult useItemOn(Player who, InteractionHand hand, BlockPos pos) {
        ItemStack stack = who.getItemInHand(hand);
        Level level = who.level();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(who, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.getBlockState(pos);
        boolean handsEmpty = who.getMainHandItem().isEmpty() && who.getOffhandItem().isEmpty();
        boolean bypass = who.getMainHandItem().doesSneakBypassUse(level, pos, who) && who.getOffhandItem().doesSneakBypassUse(level, pos, who);
        if (!who.isSecondaryUseActive() || handsEmpty || bypass) {
            InteractionResult result = stack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND : state.useItemOn(stack, level, who, hand, hit);
            if (result.consumesAction() || result instanceof InteractionResult.Fail) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
                result = state.useWithoutItem(level, who, hit);
                if (result.consumesAction() || result instanceof InteractionResult.Fail) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(who, hand, hit));
    }

    /** The entities the action added to the level since before (e.g. a placed vessel), with their ids. */
    private static void printAdded(Level level, List<Entity> before) {
        for (Entity entity : level.entityList()) {
            if (!before.contains(entity)) System.out.println("[launcher] added " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " id " + entity.getId());
        }
    }

    /** "setblock X Y Z BLOCK": sets the block's default state, as /setblock does. */
    private static void setBlock(ServerLevel level, String[] words) {
        Block block = lookup(BuiltInRegistries.BLOCK, words[4]);
        if (block != null) level.setBlock(blockPos(words, 1), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** "summon TYPE X Y Z": prints the new entity's id. */
    private void summon(ServerLevel level, String[] words) {
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, words[1]);
        if (type == null) return;
        Entity entity = summon(level, type, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
        System.out.println("[launcher] summoned " + words[1] + " id " + entity.getId());
    }

    /** As /summon does: the entity is created at the position, a mob's spawn is finalized (FinalizeSpawnEvent), and it joins the level. */
    public <T extends Entity> T summon(ServerLevel level, EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.setPos(x, y, z);
        if (entity instanceof Mob mob) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.COMMAND, null);
        }
        level.addFreshEntity(entity);
        return entity;
    }

    /** The entity with the id given after the input's first word in the player's level, or null after saying there is none. */
    private static Entity entity(ServerPlayer who, String[] words) {
        Entity target = who.level().getEntity(Integer.parseInt(words[1]));
        if (target == null) System.out.println("[launcher] no entity " + words[1]);
        return target;
    }

    /** "interact ID": prints the result. */
    private void interact(ServerPlayer who, String[] words) {
        Entity target = entity(who, words);
        if (target != null) System.out.println("[launcher] interact: " + interactOn(who, target, InteractionHand.MAIN_HAND));
    }

    /** "attack ID": prints whether it was hurt and its health. */
    private void attack(ServerPlayer who, String[] words) {
        Entity target = entity(who, words);
        if (target == null) return;
        System.out.println("[launcher] hurt: " + attack(who, target)
                + (target instanceof LivingEntity living ? ", health " + living.getHealth() + "/" + living.getMaxHealth() : ""));
        if (target.isRemoved() || target instanceof LivingEntity living && living.isDeadOrDying()) printLyingThere(who.level(), target.getBoundingBox());
    }

    /** The item entities within a block of the box, as a player looking there would see them. */
    private static void printLyingThere(Level level, AABB box) {
        System.out.println("[launcher] lying there: " + level.getEntitiesOfClass(ItemEntity.class, box.inflate(1.0D), e -> true)
                .stream().map(e -> e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem())).toList());
    }

    /** A right click on the entity: Entity.interact, then when that passes the held item's interactLivingEntity. */
    public InteractionResult interactOn(ServerPlayer who, Entity target, InteractionHand hand) {
        InteractionResult result = target.interact(who, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = who.getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            result = stack.getItem().interactLivingEntity(stack, who, living, hand);
            if (result.consumesAction()) return result;
        }
        return InteractionResult.PASS;
    }

    /** A melee hit: AttackEntityEvent, then the target is hurt by a player attack with the player's attack damage; true when it was hurt. */
    public boolean attack(ServerPlayer who, Entity target) {
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(who));
        return target.hurtServer(who.level(), who.damageSources().playerAttack(who), (float) who.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** "drop": one of the held item is thrown; ItemTossEvent may keep it in hand, else it lies as an item entity. */
    private static void drop(ServerPlayer who) {
        ItemStack held = who.getMainHandItem();
        if (held.isEmpty()) return;
        ItemEntity item = new ItemEntity(who.level(), who.getX(), who.getEyeY() - 0.3D, who.getZ(), held.split(1));
        item.setDeltaMovement(who.getLookAngle().scale(0.3D));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, who)).isCanceled()) {
            held.grow(item.getItem().getCount());
        } else {
            who.level().addFreshEntity(item);
            System.out.println("[launcher] dropped " + item.getItem() + ", id " + item.getId());
        }
    }

    /**
     * "move KEYS TICKS": the player holds the movement keys (forward, back, left, right, jump,
     * sprint, joined by +) for that many ticks, the server's player having them as its client's
     * last input, then lets them go.
     */
    private void move(ServerPlayer who, String[] words) {
        List<String> keys = List.of(words[1].split("\\+"));
        if (!List.of("forward", "back", "left", "right", "jump", "sprint").containsAll(keys)) {
            System.out.println("[launcher] movement keys are forward, back, left, right, jump, sprint: " + words[1]);
            return;
        }
        who.setLastClientInput(new Input(keys.contains("forward"), keys.contains("back"), keys.contains("left"),
                keys.contains("right"), keys.contains("jump"), false, keys.contains("sprint")));
        for (int i = 0; i < Integer.parseInt(words[2]); i++) tick();
        who.setLastClientInput(Input.EMPTY);
    }

    /** "look YAW PITCH": where the player faces. */
    private static void look(ServerPlayer who, String[] words) {
        who.setYRot(Float.parseFloat(words[1]));
        who.setXRot(Float.parseFloat(words[2]));
        who.setYHeadRot(who.getYRot());
    }

    /** "tp X Y Z": moves the player within its level. */
    private static void teleport(ServerPlayer who, String[] words) {
        who.teleportTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
    }

    /** "sneak on|off": the player's crouch, and the client's copy of the player with --client. */
    private void sneak(ServerPlayer who, boolean on) {
        who.setShiftKeyDown(on);
        if (client && who == player && Minecraft.getInstance().player != null) Minecraft.getInstance().player.setShiftKeyDown(on);
    }

    /** Logs the player out and stops the server, saving each level's data. */
    public void stop() {
        if (client) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft.getInstance().player = null;
            Minecraft.getInstance().level = null;
            Minecraft.getInstance().gameMode = null;
            PacketDistributor.connectClient(null);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        for (ServerLevel l : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(l));
            l.getDataStorage().saveAndJoin();
        }
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.println("[launcher] server stopped");
    }

    /** Registers the static @SubscribeEvent methods: mod-bus events on the mod bus, the rest on the game bus. */
    @SuppressWarnings("unchecked")
    private void registerSubscriber(Class<?> c) throws IllegalAccessException {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            Class<?> type = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : Object.class;
            if (!Modifier.isStatic(m.getModifiers()) || !Event.class.isAssignableFrom(type)) {
                throw new IllegalStateException("@SubscribeEvent needs a static method taking one event: " + m);
            }
            m.setAccessible(true);
            MethodHandle handle = MethodHandles.lookup().unreflect(m);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(sub.priority(), sub.receiveCanceled(), (Class<Event>) type, event -> {
                try {
                    handle.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private void tick() {
        server.tickServer();
        if (client) tickClient();
    }

    /** One client tick: the client's player follows the server's and ages one tick (its item cooldowns too), the open screen ticks, then ClientTickEvent. */
    private void tickClient() {
        followServerPlayer();
        Minecraft.getInstance().player.tickCount++;
        Minecraft.getInstance().player.getCooldowns().tick();
        Screen open = Minecraft.getInstance().gui.screen();
        if (open != null) open.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The client's player is kept in step with the server's, as the game's packets do: position,
     * inventory and worn items, the selected slot, health and crouch, and the open menu's screen.
     */
    private void followServerPlayer() {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null) return;
        self.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            self.getInventory().setItem(slot, player.getInventory().getItem(slot).copy());
        }
        self.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        self.setHealth(player.getHealth());
        self.setShiftKeyDown(player.isShiftKeyDown());
        // A menu the server closed closes its screen.
        if (Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> open
                && open.getMenu() != player.containerMenu && open.getMenu() != self.inventoryMenu) {
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    /**
     * The host's /tp, in the forms the mod's tests need: "/tp X Y Z" moves the source's entity and
     * "/tp TARGET X Y Z" moves that player, to the position in the source's level.
     * EntityTeleportEvent.TeleportCommand may refuse it; then the entity moves (teleportTo, into
     * that level if need be).
     */
    private void registerTeleportCommand() {
        ArgumentType<Vec3> location = reader -> {
            double[] xyz = new double[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0 && (!reader.canRead() || reader.peek() != ' ')) throw reader.error("Expected 3 coordinates");
                if (i > 0) reader.skip();
                int start = reader.getCursor();
                try {
                    xyz[i] = Double.parseDouble(reader.readUnquotedString());
                } catch (NumberFormatException e) {
                    reader.setCursor(start);
                    throw reader.error("Expected a coordinate");
                }
            }
            return new Vec3(xyz[0], xyz[1], xyz[2]);
        };
        dispatcher.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", location)
                        .executes(c -> teleport(c.getSource(), c.getSource().getEntity(), c.getArgument("location", Vec3.class))))
                .then(Commands.argument("target", EntityArgument.player()).then(Commands.argument("location", location)
                        .executes(c -> teleport(c.getSource(), EntityArgument.getPlayer(c, "target"), c.getArgument("location", Vec3.class))))));
    }

    private static int teleport(CommandSourceStack source, Entity target, Vec3 to) throws CommandSyntaxException {
        if (target == null) throw new CommandSyntaxException("An entity is required to run this command here");
        ServerLevel level = source.getLevel();
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(target, level, to.x, to.y, to.z)).isCanceled()
                || !target.teleportTo(level, to.x, to.y, to.z, Set.of(), target.getYRot(), target.getXRot(), true)) {
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.teleport.success.location.single",
                target.getDisplayName(), to.x, to.y, to.z), true);
        return 1;
    }

    /**
     * A player logs in as the host logs one in: a play connection, the player list, the client in
     * this process (for the launcher's own player), then PlayerLoggedInEvent.
     */
    private ServerPlayer join(String name, boolean withClient) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), joined,
                new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false, ConnectionType.OTHER));
        server.getPlayerList().placeNewPlayer(joined);
        if (withClient) joinClient(joined);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        server.runPendingTasks();
        return joined;
    }

    /** "login NAME": a second player joins (no client of its own); a name already online is kept. */
    private ServerPlayer login(String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            System.out.println("[launcher] " + online.getScoreboardName() + " is already online");
            return online;
        }
        ServerPlayer joined = join(name, false);
        System.out.println("[launcher] " + name + " joined " + joined.level().dimension().identifier());
        return joined;
    }

    /** "as NAME LINE": runs the input line with that logged-in player as the acting player (the client stays the launcher's). */
    private void runAs(String nameAndLine) {
        String[] parts = nameAndLine.split(" ", 2);
        ServerPlayer other = server.getPlayerList().getPlayerByName(parts[0]);
        if (other == null || parts.length < 2) {
            System.out.println("[launcher] as NAME LINE needs a logged-in player and a line; online: "
                    + server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList());
            return;
        }
        ServerPlayer self = player;
        player = other;
        try {
            input(parts[1]);
        } finally {
            if (other != self) player = self;
        }
    }

    /**
     * The client joins as the same profile: its level and player are set on Minecraft, and a
     * container button click goes to the server player's open menu, as the game's packet would.
     */
    private static void joinClient(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(player.level().dimension());
        connectClient(player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** The client's own copy of the player, connected to the server's player. */
    private static void connectClient(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.gameMode = new MultiPlayerGameMode((containerId, buttonId) -> {
            AbstractContainerMenu menu = player.containerMenu;
            if (menu.containerId == containerId && menu.stillValid(player)) menu.clickMenuButton(player, buttonId);
        });
        PacketDistributor.connectClient(player, mc.player);
    }

    /** A dead player respawns, as the death screen's respawn button does (the client sees its player dead for one tick first). */
    private void respawnIfDead() {
        if (!player.isDeadOrDying()) return;
        boolean own = player == PacketDistributor.connectedClient();
        if (own) {
            tickClient();
            server.runPendingTasks();
        }
        player = server.getPlayerList().respawn(player);
        if (own) connectClient(player);
        System.out.println("[launcher] " + player.getScoreboardName() + " respawned");
    }

    /** The client shows a menu the server opened for its player with the screen registered for the menu's type; the screen reads the server's menu. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void showMenu(PlayerContainerEvent.Open event) {
        Object screen = ((Map<?, ?>) clientCollections.get("RegisterMenuScreensEvent")).get(event.getContainer().getType());
        if (event.getEntity() != PacketDistributor.connectedClient() || screen == null) return;
        Minecraft.getInstance().gui.setScreen(((RegisterMenuScreensEvent.ScreenConstructor) screen)
                .create(event.getContainer(), Minecraft.getInstance().player.getInventory(), PacketDistributor.connectedClient().menuTitle()));
    }

    /** The client in this process: its registration events; the collections they fill are kept for input. */
    private void startClient() {
        for (String name : CLIENT_EVENTS) {
            Event event = name.endsWith("$AddLayers") ? addLayers() : construct(name);
            if (event != null) modBus.post(event);
        }
        for (CreativeModeTab tab : BuiltInRegistries.registry(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB).stream().toList()) {
            System.out.println("[launcher] creative tab " + tab.getDisplayName().getString() + ": " + tab.buildContents().size()
                    + " items, icon " + tab.getIconItem());
        }
        clientCollections.forEach((what, collection) -> System.out.println("[launcher] client " + what + ": "
                + (collection instanceof Map<?, ?> map ? map.size() : ((Collection<?>) collection).size())));
    }

    /** The game builds its player renderers (wide and slim) from the registered layer definitions before AddLayers. */
    @SuppressWarnings("unchecked")
    private Event addLayers() {
        EntityModelSet models = new EntityModelSet((Map<ModelLayerLocation, Supplier<LayerDefinition>>) clientCollections.get("RegisterLayerDefinitions"));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models);
        Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players = new LinkedHashMap<>();
        players.put(PlayerModelType.WIDE, new AvatarRenderer<>(context, false));
        players.put(PlayerModelType.SLIM, new AvatarRenderer<>(context, true));
        clientCollections.put("AddLayers", players);
        return new EntityRenderersEvent.AddLayers(players, models);
    }

    /** A collection a client registration event filled (e.g. "RegisterKeyMappingsEvent", "AddLayers"), for tests. */
    public Object clientCollection(String what) {
        return clientCollections.get(what);
    }

    /** Builds a host event; Map/List parameters get new collections that the host keeps, others get null. */
    private Event construct(String className) {
        try {
            Class<?> type = Class.forName(className);
            Constructor<?> ctor = type.getConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                args[i] = Map.class.isAssignableFrom(p) ? new LinkedHashMap<>() : List.class.isAssignableFrom(p) ? new ArrayList<>() : null;
                if (args[i] != null) clientCollections.put(type.getSimpleName() + (args.length > 1 ? "#" + i : ""), args[i]);
            }
            return (Event) ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + className, e);
        }
    }

    /** "key NAME [TICKS]": holds the key mapping down for that many client ticks (default 1), then releases it for one. */
    @SuppressWarnings("unchecked")
    private void pressKey(String nameAndTicks) {
        String[] parts = nameAndTicks.split(" +");
        String name = parts[0];
        int ticks = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        List<KeyMapping> mappings = (List<KeyMapping>) clientCollections.getOrDefault("RegisterKeyMappingsEvent", List.of());
        KeyMapping mapping = mappings.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
        if (mapping == null) {
            System.out.println("[launcher] no key mapping " + name + "; known: " + mappings.stream().map(KeyMapping::getName).toList());
            return;
        }
        mapping.setDown(true);
        for (int i = 0; i < ticks; i++) tick();
        mapping.setDown(false);
        tick();
    }

    /** Clicks the widget of the open screen whose label is that text (a trailing * matches a label's start), as a mouse click on its centre. */
    private void click(String label) throws ReflectiveOperationException {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            System.out.println("[launcher] no screen is open");
            return;
        }
        List<?> widgets = widgets(screen);
        for (Object o : widgets) {
            AbstractWidget widget = (AbstractWidget) o;
            String text = widget.getMessage().getString();
            if (widget.visible && (label.endsWith("*") ? text.startsWith(label.substring(0, label.length() - 1)) : text.equals(label))) {
                clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
                return;
            }
        }
        System.out.println("[launcher] no button " + label + " on " + screen.getClass().getSimpleName() + "; buttons: "
                + widgets.stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList());
    }

    /** "click X Y" / "shiftclick X Y": a left click at that point of the open screen, with the modifier keys held. */
    private void clickAt(double x, double y, int modifiers) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            System.out.println("[launcher] no screen is open");
        } else if (!screen.mouseClicked(new MouseButtonEvent(x, y, 0, modifiers), false)) {
            System.out.println("[launcher] nothing took the click at " + x + " " + y + " on " + screen.getClass().getSimpleName());
        }
        server.runPendingTasks();
    }

    /** "esc": Escape pressed on the open screen. */
    private void pressEscape() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            System.out.println("[launcher] no screen is open");
        } else {
            screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        }
        server.runPendingTasks();
    }

    /**
     * "screen": the open screen's class and title, the text it draws in one frame, its visible
     * widgets with their bounds, and a container screen's slots (where they are drawn) and the stack on the cursor.
     */
    private void printScreen() throws ReflectiveOperationException {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            System.out.println("[launcher] no screen is open");
            return;
        }
        System.out.println("[screen] " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
        for (String text : drawn(g -> screen.extractRenderState(g, 0, 0, 0)).split("\n")) {
            if (!text.isEmpty()) System.out.println("[screen text] " + text);
        }
        for (Object o : widgets(screen)) {
            AbstractWidget w = (AbstractWidget) o;
            if (w.visible) System.out.println("[screen button] " + w.getMessage().getString() + " at " + w.getX() + " " + w.getY()
                    + " size " + w.getWidth() + "x" + w.getHeight() + (w.active ? "" : " (inactive)"));
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            for (Slot slot : container.getMenu().slots) {
                System.out.println("[screen slot] " + slot.index + " at " + (container.getLeftPos() + slot.x) + " "
                        + (container.getTopPos() + slot.y) + ": " + (slot.hasItem() ? slot.getItem() : "empty"));
            }
            if (!container.getMenu().getCarried().isEmpty()) System.out.println("[screen carried] " + container.getMenu().getCarried());
        }
    }

    /** Runs the drawing (a screen's or HUD layer's render) once and returns every text it drew, one per line. */
    public static String drawn(Consumer<GuiGraphicsExtractor> draw) {
        StringBuilder text = new StringBuilder();
        draw.accept(new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, String line, int x, int y, int color, boolean shadow) {
                text.append(line).append('\n');
            }

            @Override
            public void text(Font font, String line, int x, int y, int color) {
                text(font, line, x, y, color, false);
            }

            @Override
            public void text(Font font, Component line, int x, int y, int color, boolean shadow) {
                text(font, line.getString(), x, y, color, shadow);
            }

            @Override
            public void text(Font font, FormattedCharSequence line, int x, int y, int color, boolean shadow) {
                text(font, line.plainText(), x, y, color, shadow);
            }
        });
        return text.toString();
    }

    /** "tooltip": the client player's held item's tooltip as the host builds it: its name, the item's hover text, then ItemTooltipEvent. */
    private void tooltip() {
        ItemStack stack = Minecraft.getInstance().player.getMainHandItem();
        if (stack.isEmpty()) {
            System.out.println("[launcher] the main hand is empty");
            return;
        }
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, new Item.TooltipContext() {}, new TooltipDisplay(), lines::add, () -> false);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
        for (Component line : lines) System.out.println("[tooltip] " + line.getString());
    }

    /** Types the text into the focused text field of the open screen, or else its first visible one (replacing its value). */
    private void type(String text) throws ReflectiveOperationException {
        Screen screen = Minecraft.getInstance().gui.screen();
        EditBox box = screen != null && screen.getFocused() instanceof EditBox focused ? focused : null;
        for (Object o : screen == null ? List.of() : widgets(screen)) {
            if (box == null && o instanceof EditBox candidate && candidate.visible) box = candidate;
        }
        if (box == null) {
            System.out.println("[launcher] no text field on " + (screen == null ? "no screen" : screen.getClass().getSimpleName()));
            return;
        }
        box.setValue(text);
    }

    /** The screen's widgets (its protected renderables list). */
    private static List<?> widgets(Screen screen) throws ReflectiveOperationException {
        Field field = Screen.class.getDeclaredField("renderables");
        field.setAccessible(true);
        return List.copyOf((List<?>) field.get(screen));
    }

    /** The entries the mod's data declares in a folder: data/<namespace>/<folder>/<path>.json in the code source. */
    private static List<Identifier> dataFiles(String folder) throws Exception {
        Path data = codeRoot().resolve("data");
        if (!Files.isDirectory(data)) return List.of();
        try (Stream<Path> files = Files.walk(data)) {
            return files.filter(p -> p.toString().endsWith(".json"))
                    .map(data::relativize)
                    .filter(p -> p.getNameCount() > 2 && p.subpath(1, p.getNameCount() - 1).toString().replace('\\', '/').equals(folder))
                    .map(p -> Identifier.fromNamespaceAndPath(p.getName(0).toString(), p.getFileName().toString().replace(".json", "")))
                    .sorted(java.util.Comparator.comparing(Identifier::toString)).toList();
        }
    }

    /** The mod's own classes: every class in the code source of this launcher that carries @Mod or @EventBusSubscriber. */
    private static List<Class<?>> scanOwnClasses() throws Exception {
        Path base = codeRoot();
        byte[] mod = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        byte[] sub = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        try (Stream<Path> files = Files.walk(base)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                byte[] bytes = Files.readAllBytes(f);
                if (indexOf(bytes, mod) < 0 && indexOf(bytes, sub) < 0) continue;
                String name = base.relativize(f).toString().replace('/', '.').replace('\\', '.');
                found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        return found;
    }

    /** The folder (or jar) this launcher and the mod's classes and data were loaded from. */
    private static Path codeRoot() throws Exception {
        Path base = Path.of(StandInLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return Files.isDirectory(base) ? base : FileSystems.newFileSystem(base).getPath("/");
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** modId, version and displayName from META-INF/neoforge.mods.toml (first mod entry). */
    private static Map<String, String> readModsToml() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        try (InputStream in = StandInLauncher.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return values;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2 && kv[1].trim().startsWith("\"")) values.putIfAbsent(kv[0].trim(), kv[1].trim().replace("\"", ""));
            }
        }
        return values;
    }
}
