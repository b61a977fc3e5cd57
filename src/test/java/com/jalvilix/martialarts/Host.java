package com.jalvilix.martialarts;

import com.jalvilix.martialarts.beasttaming.BeastBondLedgerData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueOutput;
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
        return player().level();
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

    /** Puts the stack in the player's main hand and right-clicks the air with it (the launcher's "use"). */
    public static InteractionResult use(ItemStack stack) {
        return use(player(), stack);
    }

    /** As use(stack), by another player. */
    public static InteractionResult use(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return launcher().useItem(player, InteractionHand.MAIN_HAND);
    }

    /** Right-clicks the top face of the block at pos holding the stack in the main hand (the launcher's "use X Y Z"). */
    public static InteractionResult useOn(ItemStack stack, BlockPos pos) {
        return useOn(player(), stack, pos);
    }

    /** As useOn(stack, pos), by another player. */
    public static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return launcher().useItemOn(player, InteractionHand.MAIN_HAND, pos);
    }

    /** Summons an entity of the type at the position in the player's level (the launcher's "summon"). */
    public static <T extends Entity> T spawn(Supplier<EntityType<T>> type, double x, double y, double z) {
        return launcher().summon(level(), type.get(), x, y, z);
    }

    /** The entity saved, discarded and loaded back, as a chunk reload does; the copy is not yet in the level. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T reloaded(T entity) {
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level().registryAccess());
        entity.save(saved);
        entity.discard();
        return (T) EntityType.loadEntityRecursive(entity.getType(), saved.buildResult(), level(), EntitySpawnReason.LOAD, e -> e);
    }

    /** Drops every bond the player holds in the beast ledger, so the other tests keep their bond capacity. */
    public static void dropBonds(ServerPlayer player) {
        BeastBondLedgerData ledger = BeastBondLedgerData.get(server());
        for (BeastBondLedgerData.BondRecord record : ledger.recordsFor(player.getUUID())) ledger.removeExact(player.getUUID(), record.beastUuid(), record.bondUuid());
    }

    /** Puts the stack in the player's main hand and right-clicks the entity with it (the launcher's "interact"). */
    public static InteractionResult interact(Entity target, ItemStack stack) {
        ServerPlayer player = player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return launcher().interactOn(player, target, InteractionHand.MAIN_HAND);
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
