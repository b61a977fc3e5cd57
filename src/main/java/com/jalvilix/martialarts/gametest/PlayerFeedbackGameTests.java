/*
 * Registers and runs a game test that drives the player feedback broker and checks which
 * action-bar and chat messages reach players. The test gives each broker rule its own capturing
 * player, so the throttles and floors of one scenario cannot affect another. It queues feedback
 * through PlayerFeedback and TrainingFeedback, then calls PlayerFeedback.tick by hand. It then
 * compares each player's recorded overlay and chat strings with the expected lists. Later steps
 * scheduled with runAfterDelay at 1, 4, 5, 21 and 40 ticks check the four-tick floor, the cooldown
 * second buckets and the forty-tick repeat throttle. Those steps end by clearing every player and
 * calling succeed.
 */
package com.jalvilix.martialarts.gametest;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.TrainingFeedback;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PlayerFeedbackGameTests {
    /**
     * Test functions live in the game's TEST_FUNCTION registry under the martialarts namespace,
     * and they only exist once register attaches this to the mod event bus.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS =
            DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "martialarts");
    /**
     * The key of this holder is what the FunctionGameTestInstance in registerTests points at, so
     * the two ids must stay in step.
     */
    public static final DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>
            TRANSIENT_FEEDBACK_BROKER = TEST_FUNCTIONS.register("transient_feedback_broker",
            () -> PlayerFeedbackGameTests::verifyTransientFeedbackBroker);

    private PlayerFeedbackGameTests() {
    }

    /**
     * Both hooks are needed: the deferred register supplies the test function, and the listener
     * creates the test instance that refers to it.
     */
    public static void register(IEventBus modEventBus) {
        TEST_FUNCTIONS.register(modEventBus);
        modEventBus.addListener(PlayerFeedbackGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        // The environment is registered under its own id and handed to TestData, which needs an
        // environment holder rather than a bare definition.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("transient_feedback_environment"),
                new TestEnvironmentDefinition.AllOf());
        // The structure is dojo_tiger with a 70-tick budget. The last scheduled step runs at 40
        // ticks, so that step has to stay below this limit.
        event.registerTest(id("transient_feedback_broker"), new FunctionGameTestInstance(
                TRANSIENT_FEEDBACK_BROKER.getKey(), new TestData(environment,
                id("dojo_tiger"), 70, 0, true, Rotation.NONE, false, 1, 1, false, 0)));
    }

    private static void verifyTransientFeedbackBroker(GameTestHelper helper) {
        // Broker state is static, so it is wiped first to keep entries from earlier runs from
        // throttling or deferring these players.
        PlayerFeedback.clearAll();
        ServerLevel level = helper.getLevel();
        CapturingPlayer duplicatePlayer = new CapturingPlayer(level, "FeedbackDuplicate");
        CapturingPlayer priorityPlayer = new CapturingPlayer(level, "FeedbackPriority");
        CapturingPlayer cooldownPlayer = new CapturingPlayer(level, "FeedbackCooldown");
        CapturingPlayer episodePlayer = new CapturingPlayer(level, "FeedbackEpisode");
        CapturingPlayer deferredPlayer = new CapturingPlayer(level, "FeedbackDeferred");
        CapturingPlayer floorPlayer = new CapturingPlayer(level, "FeedbackFloor");
        CapturingPlayer bypassPlayer = new CapturingPlayer(level, "FeedbackBypass");
        CapturingPlayer trainingPlayer = new CapturingPlayer(level, "FeedbackTraining");
        CapturingPlayer cappedTrainingPlayer = new CapturingPlayer(level, "FeedbackTrainingCap");

        // The same key and component are sent twice in one tick, and only one overlay is expected.
        PlayerFeedback.FeedbackKey fixedKey = PlayerFeedback.key("gametest", "fixed_error");
        Component fixed = Component.literal("A fixed warning");
        PlayerFeedback.status(duplicatePlayer, fixedKey, PlayerFeedback.Priority.WARNING, fixed);
        PlayerFeedback.status(duplicatePlayer, fixedKey, PlayerFeedback.Priority.WARNING, fixed);

        // Four statuses arrive in one tick. The expected winner is the later of the two WARNING
        // entries, which means WARNING outranks CONFIRMATION and AMBIENT here, and ties go to the
        // most recent call.
        PlayerFeedback.status(priorityPlayer, PlayerFeedback.key("gametest", "ambient"),
                "ambient", PlayerFeedback.Priority.AMBIENT, Component.literal("ambient"));
        PlayerFeedback.status(priorityPlayer, PlayerFeedback.key("gametest", "warning_early"),
                "warning-early", PlayerFeedback.Priority.WARNING, Component.literal("warning early"));
        PlayerFeedback.status(priorityPlayer, PlayerFeedback.key("gametest", "warning_latest"),
                "warning-latest", PlayerFeedback.Priority.WARNING, Component.literal("warning latest"));
        PlayerFeedback.status(priorityPlayer, PlayerFeedback.key("gametest", "confirmation"),
                "confirmation", PlayerFeedback.Priority.CONFIRMATION, Component.literal("confirmation"));

        // The deadline is 40 ticks ahead of overworld time, which is 2 seconds at 20 ticks per
        // second. That is why the first overlay reads "2 seconds".
        long readyAt = level.getServer().overworld().getGameTime() + 40L;
        PlayerFeedback.FeedbackKey cooldownKey = PlayerFeedback.key("gametest", "cooldown");
        PlayerFeedback.cooldownTicks(cooldownPlayer, cooldownKey, readyAt, PlayerFeedback.Priority.PROGRESS,
                seconds -> Component.literal("authoritative " + seconds + " seconds"));
        // This second call falls in the same tick and the same second bucket, so the test expects
        // only its text ("latest") to be sent.
        PlayerFeedback.cooldownTicks(cooldownPlayer, cooldownKey, readyAt, PlayerFeedback.Priority.PROGRESS,
                seconds -> Component.literal("authoritative " + seconds + " seconds latest"));
        // The fixed-component form of cooldownTicks is used on a separate player, so the
        // new-deadline check at delay 5 starts from a single overlay.
        PlayerFeedback.cooldownTicks(episodePlayer, cooldownKey, readyAt, PlayerFeedback.Priority.PROGRESS,
                Component.literal("first cooldown episode"));

        // These are two different keys at equal priority in one tick. Only the later one is
        // expected now, and "aura fades" must still appear at the delay-4 tick rather than being
        // dropped.
        PlayerFeedback.transition(deferredPlayer, PlayerFeedback.key("gametest", "aura_depleted"),
                "aura-episode", PlayerFeedback.Priority.WARNING, Component.literal("aura fades"));
        PlayerFeedback.transition(deferredPlayer, PlayerFeedback.key("gametest", "air_step_depleted"),
                "air-step-episode", PlayerFeedback.Priority.WARNING, Component.literal("air step spent"));
        // The floor and bypass players each get a first message now, so the step at delay 1 can
        // test the four-tick floor against a known send.
        PlayerFeedback.transition(floorPlayer, PlayerFeedback.key("gametest", "floor_first"),
                "first", PlayerFeedback.Priority.CONFIRMATION, Component.literal("floor first"));
        PlayerFeedback.transition(bypassPlayer, PlayerFeedback.key("gametest", "bypass_progress"),
                "progress", PlayerFeedback.Priority.PROGRESS, Component.literal("bypass progress"));

        // Body level 2 gains one level twice in one tick. The test expects a single action-bar
        // update and no chat.
        MartialData training = new MartialData();
        training.bodyLevel = 2;
        TrainingFeedback.levelsGained(trainingPlayer, training, MartialData.Stat.BODY, 1);
        TrainingFeedback.levelsGained(trainingPlayer, training, MartialData.Stat.BODY, 1);
        // A starting body level of 10 is the cap case. The test expects one overlay plus one chat
        // milestone.
        MartialData cappedTraining = new MartialData();
        cappedTraining.bodyLevel = 10;
        TrainingFeedback.levelsGained(cappedTrainingPlayer, cappedTraining, MartialData.Stat.BODY, 1);

        // Nothing is delivered until tick runs, so every assertion below reads what this one flush
        // sent.
        PlayerFeedback.tick(level.getServer());
        helper.assertValueEqual(duplicatePlayer.overlays.size(), 1, "same-tick fixed feedback packet count");
        helper.assertValueEqual(priorityPlayer.overlays, List.of("warning latest"),
                "same-tick priority and latest-tie arbitration");
        helper.assertValueEqual(cooldownPlayer.overlays.size(), 1,
                "same whole-second cooldown packet count");
        helper.assertValueEqual(cooldownPlayer.overlays, List.of("authoritative 2 seconds latest"),
                "cooldown text uses the broker's authoritative bucket");
        helper.assertValueEqual(episodePlayer.overlays.size(), 1,
                "first cooldown episode packet count");
        helper.assertValueEqual(deferredPlayer.overlays, List.of("air step spent"),
                "latest equal-priority transition wins the first tick");
        helper.assertValueEqual(floorPlayer.overlays, List.of("floor first"),
                "initial global-floor message");
        helper.assertValueEqual(bypassPlayer.overlays, List.of("bypass progress"),
                "initial priority-bypass message");
        helper.assertValueEqual(trainingPlayer.overlays.size(), 1,
                "same-level training progress action-bar packet count");
        helper.assertValueEqual(trainingPlayer.systemMessages.size(), 0,
                "routine training progress chat packet count");
        helper.assertValueEqual(cappedTrainingPlayer.overlays.size(), 1,
                "training-cap action-bar packet count");
        helper.assertValueEqual(cappedTrainingPlayer.systemMessages.size(), 1,
                "training-cap durable chat milestone count");
        // cappedTrainingPlayer is left out because it is expected to have exactly one chat
        // message.
        assertNoChat(helper, duplicatePlayer, priorityPlayer, cooldownPlayer, episodePlayer,
                deferredPlayer, floorPlayer, bypassPlayer, trainingPlayer);
        PlayerFeedback.clear(priorityPlayer);

        // One tick after the first sends, equal-priority CONFIRMATION on floorPlayer has to wait.
        // The WARNING on bypassPlayer outranks its earlier PROGRESS and is expected at once.
        helper.runAfterDelay(1L, () -> {
            PlayerFeedback.transition(floorPlayer, PlayerFeedback.key("gametest", "floor_second"),
                    "second", PlayerFeedback.Priority.CONFIRMATION, Component.literal("floor second"));
            PlayerFeedback.transition(bypassPlayer, PlayerFeedback.key("gametest", "bypass_warning"),
                    "warning", PlayerFeedback.Priority.WARNING, Component.literal("bypass warning"));
            PlayerFeedback.tick(level.getServer());
            helper.assertValueEqual(floorPlayer.overlays, List.of("floor first"),
                    "equal-priority feedback waits behind the four-tick floor");
            helper.assertValueEqual(bypassPlayer.overlays,
                    List.of("bypass progress", "bypass warning"),
                    "higher-priority feedback bypasses the four-tick floor");
        });
        // At four ticks the floor has opened, so the queued "floor second" and the deferred "aura
        // fades" are both expected in this flush.
        helper.runAfterDelay(4L, () -> {
            PlayerFeedback.tick(level.getServer());
            helper.assertValueEqual(deferredPlayer.overlays,
                    List.of("air step spent", "aura fades"),
                    "same-tick transition is deferred instead of lost");
            helper.assertValueEqual(floorPlayer.overlays,
                    List.of("floor first", "floor second"),
                    "queued equal-priority feedback sends when the floor opens");
        });
        // At five ticks about 35 ticks remain on readyAt, which is still the 2-second bucket. The
        // repeated cooldown should therefore send nothing, and the repeated fixed warning is still
        // inside its forty-tick throttle.
        helper.runAfterDelay(5L, () -> {
            PlayerFeedback.status(duplicatePlayer, fixedKey, PlayerFeedback.Priority.WARNING, fixed);
            PlayerFeedback.cooldownTicks(cooldownPlayer, cooldownKey, readyAt, PlayerFeedback.Priority.PROGRESS,
                    seconds -> Component.literal("authoritative " + seconds + " seconds again"));
            PlayerFeedback.tick(level.getServer());
            helper.assertValueEqual(duplicatePlayer.overlays.size(), 1,
                    "fixed feedback inside the forty-tick throttle");
            helper.assertValueEqual(cooldownPlayer.overlays.size(), 1,
                    "unchanged whole-second cooldown bucket");
            // A fresh deadline 40 ticks from now lands in the same 2-second bucket. The test still
            // expects it to send, because the deadline differs from the first episode.
            long nextReadyAt = level.getServer().overworld().getGameTime() + 40L;
            PlayerFeedback.cooldownTicks(episodePlayer, cooldownKey, nextReadyAt,
                    PlayerFeedback.Priority.PROGRESS, Component.literal("second cooldown episode"));
            PlayerFeedback.tick(level.getServer());
            helper.assertValueEqual(episodePlayer.overlays,
                    List.of("first cooldown episode", "second cooldown episode"),
                    "new cooldown deadline with the same seconds bucket");
            assertNoChat(helper, duplicatePlayer, priorityPlayer, cooldownPlayer, episodePlayer);
        });
        // readyAt is unchanged, and about 19 ticks remain, which moves the bucket to 1 second.
        // That new bucket is expected to trigger a second overlay.
        helper.runAfterDelay(21L, () -> {
            PlayerFeedback.cooldownTicks(cooldownPlayer, cooldownKey, readyAt, PlayerFeedback.Priority.PROGRESS,
                    seconds -> Component.literal("authoritative " + seconds + " second"));
            PlayerFeedback.tick(level.getServer());
            helper.assertValueEqual(cooldownPlayer.overlays,
                    List.of("authoritative 2 seconds latest", "authoritative 1 second"),
                    "changed whole-second cooldown bucket");
        });
        // Forty ticks after the first fixed warning, the throttle has lapsed, so the identical
        // status is expected to show again.
        helper.runAfterDelay(40L, () -> {
            PlayerFeedback.status(duplicatePlayer, fixedKey, PlayerFeedback.Priority.WARNING, fixed);
            PlayerFeedback.tick(level.getServer());
            helper.assertValueEqual(duplicatePlayer.overlays,
                    List.of("A fixed warning", "A fixed warning"),
                    "fixed feedback reappears after the forty-tick throttle");
            assertNoChat(helper, duplicatePlayer, priorityPlayer, cooldownPlayer, episodePlayer,
                    deferredPlayer, floorPlayer, bypassPlayer);
            // Every player is cleared before succeed, so no per-player broker state outlives the
            // test.
            PlayerFeedback.clear(duplicatePlayer);
            PlayerFeedback.clear(priorityPlayer);
            PlayerFeedback.clear(cooldownPlayer);
            PlayerFeedback.clear(episodePlayer);
            PlayerFeedback.clear(deferredPlayer);
            PlayerFeedback.clear(floorPlayer);
            PlayerFeedback.clear(bypassPlayer);
            PlayerFeedback.clear(trainingPlayer);
            PlayerFeedback.clear(cappedTrainingPlayer);
            helper.succeed();
        });
    }

    /**
     * Each player's chat list must be empty. The profile name in the message identifies which
     * player failed.
     */
    private static void assertNoChat(GameTestHelper helper, CapturingPlayer... players) {
        for (CapturingPlayer player : players) {
            helper.assertValueEqual(player.systemMessages.size(), 0,
                    player.getGameProfile().name() + " chat packet count");
        }
    }

    /**
     * Test and environment ids share the martialarts namespace used by TEST_FUNCTIONS.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("martialarts", path);
    }

    /**
     * A ServerPlayer with no network connection that records message text in lists instead of
     * sending packets. The assertions inspect those lists directly.
     */
    private static final class CapturingPlayer extends ServerPlayer {
        private final List<String> overlays = new ArrayList<>();
        private final List<String> systemMessages = new ArrayList<>();

        /**
         * A random UUID keeps the nine players in this test distinct. Only the display names tie
         * the failure messages to scenarios.
         */
        private CapturingPlayer(ServerLevel level, String name) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
                    ClientInformation.createDefault());
            // Abilities are set to match the SURVIVAL value that gameMode reports, so the two stay
            // consistent.
            GameType.SURVIVAL.updatePlayerAbilities(getAbilities());
        }

        @Override
        public GameType gameMode() {
            return GameType.SURVIVAL;
        }

        public boolean isClientAuthoritative() {
            return false;
        }

        @Override
        public void sendSystemMessage(Component message) {
            systemMessages.add(message.getString());
        }

        @Override
        public void sendOverlayMessage(Component message) {
            overlays.add(message.getString());
        }
    }
}
