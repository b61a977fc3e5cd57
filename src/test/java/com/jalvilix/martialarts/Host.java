package com.jalvilix.martialarts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Test helper: the mod loaded once per test run on the stand-in launcher, as the host loads it,
 * with its client in the same process; input lines run as the launcher's player ("Dev").
 */
public final class Host {
    private static StandInLauncher launcher;

    private Host() {}

    public static synchronized StandInLauncher launcher() {
        if (launcher == null) {
            try {
                launcher = StandInLauncher.start(true);
            } catch (Exception e) {
                throw new IllegalStateException("the mod did not load", e);
            }
        }
        return launcher;
    }

    public static ServerPlayer player() {
        return launcher().player();
    }

    public static MinecraftServer server() {
        return launcher().server();
    }

    public static ServerLevel level() {
        return (ServerLevel) player().level();
    }

    /** A second online player with that name, logged in once (the launcher's "login NAME"). */
    public static synchronized ServerPlayer otherPlayer(String name) {
        ServerPlayer online = server().getPlayerList().getPlayerByName(name);
        if (online != null) return online;
        run("login " + name);
        return server().getPlayerList().getPlayerByName(name);
    }

    /** The player with no menu open, not sneaking, and an empty inventory. */
    public static ServerPlayer freshPlayer() {
        ServerPlayer player = player();
        player.closeContainer();
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        return player;
    }

    /** Puts the stack in the player's main hand and right-clicks the air with it (Item.use). */
    public static InteractionResult use(ItemStack stack) {
        return use(player(), stack);
    }

    /** As use(stack), by another player. */
    public static InteractionResult use(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Right-clicks the top face of the block at pos holding the stack in the main hand, in the host's
     * order: the block's useItemOn (skipped while sneaking with an item, unless both hands' items
     * doesSneakBypassUse), its useWithoutItem when that answers TRY_WITH_EMPTY_HAND, then the item's useOn.
     */
    public static InteractionResult useOn(ItemStack stack, BlockPos pos) {
        return useOn(player(), stack, pos);
    }

    /** As useOn(stack, pos), by another player. */
    public static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
        BlockState state = player.level().getBlockState(pos);
        boolean bypass = stack.doesSneakBypassUse(player.level(), pos, player)
                && player.getOffhandItem().doesSneakBypassUse(player.level(), pos, player);
        if (!(player.isSecondaryUseActive() && !(stack.isEmpty() && player.getOffhandItem().isEmpty()) && !bypass)) {
            InteractionResult result = stack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND
                    : state.useItemOn(stack, player.level(), player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction() || result instanceof InteractionResult.Fail) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
                result = state.useWithoutItem(player.level(), player, hit);
                if (result.consumesAction() || result instanceof InteractionResult.Fail) return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** Creates an entity of the type at the position and adds it to the player's level. */
    public static <T extends Entity> T spawn(Supplier<EntityType<T>> type, double x, double y, double z) {
        ServerLevel level = level();
        T entity = type.get().create(level, EntitySpawnReason.COMMAND);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Puts the stack in the player's main hand and right-clicks the entity with it (Entity.interact). */
    public static InteractionResult interact(Entity target, ItemStack stack) {
        ServerPlayer player = player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return target.interact(player, InteractionHand.MAIN_HAND);
    }

    /** How many of the item lie on the ground as item entities within three blocks of the entity. */
    public static int dropped(Entity near, Item item) {
        return level().getEntitiesOfClass(ItemEntity.class, near.getBoundingBox().inflate(3.0D),
                drop -> drop.getItem().is(item)).stream().mapToInt(drop -> drop.getItem().getCount()).sum();
    }

    /** Runs one launcher input line ("/command", "tick N", "key NAME", "click LABEL") and returns what it printed. */
    public static String run(String line) {
        StandInLauncher host = launcher();
        return capture(() -> host.input(line));
    }

    /**
     * Runs the action with every level's clock at the time of day (the launcher's "time" input), then
     * sets the clocks to where they would stand had the time not been changed.
     */
    public static void atTime(long dayTime, Runnable action) {
        ServerLevel overworld = server().overworld();
        long before = overworld.getOverworldClockTime();
        long start = overworld.getGameTime();
        run("time " + dayTime);
        try {
            action.run();
        } finally {
            run("time " + (before + overworld.getGameTime() - start));
        }
    }

    /** Runs an input line as another logged-in player (see otherPlayer; the launcher's "as NAME LINE") and returns what it printed. */
    public static String runAs(ServerPlayer player, String line) {
        return run("as " + player.getScoreboardName() + " " + line);
    }

    /** Runs the drawing (a screen's or HUD layer's render) once and returns every text it drew, one per line. */
    public static String drawn(Consumer<GuiGraphicsExtractor> draw) {
        return StandInLauncher.drawn(draw);
    }

    /** Runs the action and returns what it printed (messages to players, payloads, command replies). */
    public static synchronized String capture(Runnable action) {
        launcher();
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        original.print(printed);
        return printed;
    }
}
