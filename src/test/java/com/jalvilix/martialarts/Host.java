package com.jalvilix.martialarts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

    /** Runs one launcher input line ("/command", "tick N", "key NAME", "click LABEL") and returns what it printed. */
    public static String run(String line) {
        StandInLauncher host = launcher();
        return capture(() -> host.input(line));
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
