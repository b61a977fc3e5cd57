/*
 * Handles the vein-seeking tool on the server: sample records the resonance of a clicked ore onto
 * the stack, selectNextSample cycles the active sample, and survey scans loaded blocks around the
 * player for the nearest block sharing the active resonance. How strong a survey is comes from
 * profile, which turns the player's vein mastery from CraftPathData into radius, bearing
 * precision, qi cost and cooldown. A per-level budget map caps how many surveys run in one game
 * tick. Warnings and survey results go through PlayerFeedback under the survey key, and sample
 * confirmations go under the sample key.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.VeinResonanceData;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class VeinMastery {
    /**
     * Caps blockstate reads in one findNearestLoaded call. At the top radius of 16 the full cube
     * is 33 × 33 × 33 = 35,937 blocks, which fits under this cap.
     */
    public static final int MAX_BLOCK_INSPECTIONS = 40_000;
    /**
     * claimSurveyBudget grants at most this many surveys per level in one game tick, and any
     * further request in that tick gets the "busy" message.
     */
    public static final int MAX_SURVEYS_PER_LEVEL_TICK = 2;

    private static final PlayerFeedback.FeedbackKey SURVEY_FEEDBACK =
            PlayerFeedback.key("vein_seeker", "survey");
    private static final PlayerFeedback.FeedbackKey SAMPLE_FEEDBACK =
            PlayerFeedback.key("vein_seeker", "sample");
    /**
     * Weak keys let the entry for an unloaded level be collected. The map is also locked
     * explicitly in claimSurveyBudget so that its read-then-put runs as one step.
     */
    private static final Map<ServerLevel, TickBudget> LEVEL_BUDGETS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VeinMastery() {
    }

    /**
     * Checks run in this order: active sample, qi (skipped in creative), then the tick budget.
     * Cooldown and qi are charged only after all three pass, so a refused survey costs nothing.
     * Returns true whenever a scan ran, even if it found nothing.
     */
    public static boolean survey(ServerPlayer player, ItemStack seeker) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        VeinResonanceData.Sample sample = VeinResonanceData.read(seeker).active();
        if (sample == null) {
            feedback(player, "no_sample", PlayerFeedback.Priority.WARNING, Component.translatable(
                    "message.martialarts.vein_survey_no_sample"));
            return false;
        }
        // The profile comes from mastery as it stood before this survey. Messages read
        // path.veinMastery() after the lesson is recorded, so they show the updated value.
        SurveyProfile profile = profile(CraftPathData.get(player).veinMastery());
        MartialData martial = MartialData.get(player);
        if (!player.isCreative() && martial.energy < profile.qiCost()) {
            feedback(player, "no_qi:" + profile.qiCost(), PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.vein_survey_no_qi", profile.qiCost()));
            return false;
        }
        if (!claimSurveyBudget(level)) {
            feedback(player, "busy", PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.vein_survey_busy"));
            return false;
        }

        // The cooldown applies in creative mode too; only the qi charge is skipped there.
        player.getCooldowns().addCooldown(seeker, profile.cooldownTicks());
        if (!player.isCreative()) {
            martial.energy -= profile.qiCost();
            martial.regenDirty = true;
        }
        SurveyHit hit = findNearestLoaded(level, player.blockPosition(), sample.resonanceKey(), profile.radius());
        CraftPathData path = CraftPathData.get(player);
        if (hit == null) {
            path.recordVeinSurveyLesson(surveyLessonKey("quiet", sample.resonanceKey(), player.blockPosition()),
                    level.getGameTime(), false);
            feedback(player, "quiet:" + sample.resonanceKey() + ":" + profile.tier(),
                    PlayerFeedback.Priority.PROGRESS, Component.translatable(
                    "message.martialarts.vein_survey_quiet", sampleName(sample), profile.radius(), path.veinMastery()));
            return true;
        }

        path.recordVeinSurveyLesson(surveyLessonKey("found", sample.resonanceKey(), hit.pos()),
                level.getGameTime(), true);
        int learned = path.veinMastery();
        BlockPos origin = player.blockPosition();
        int dx = hit.pos().getX() - origin.getX();
        int dy = hit.pos().getY() - origin.getY();
        int dz = hit.pos().getZ() - origin.getZ();
        double horizontalDistance = Math.sqrt((double) dx * dx + (double) dz * dz);
        // Only tier 0 (mastery below 20) has zero direction points, so it confirms that the ore is
        // present without giving a bearing.
        if (profile.directionPoints() == 0) {
            feedback(player, "present:" + sample.resonanceKey(), PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.vein_survey_present",
                            sampleName(sample), profile.radius(), learned));
            return true;
        }
        // atan2(dx, -dz) measures clockwise from north (negative z). For example, dx=0, dz=-10
        // gives 0°, and dx=10, dz=0 gives 90° (east).
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        String direction = directionKey(angle, profile.directionPoints());
        // Example at tier 1 (band 8): a horizontal distance of 13.4 gives 13.4/8 ≈ 1.68, which
        // rounds to 2 and reports 16 blocks.
        int distance = roundPositive(horizontalDistance, profile.distanceBand());
        int verticalDistance = roundPositive(Math.abs(dy), profile.verticalBand());
        // A hit counts as "level" when |dy| is within half the vertical band, and never less than
        // 1. At tier 1 (band 8) that is up to 4 blocks; at tier 4 (band 2) it is 1.
        String vertical = Math.abs(dy) <= Math.max(1, profile.verticalBand() / 2) ? "level"
                : dy > 0 ? "above" : "below";
        feedback(player, "hit:" + sample.resonanceKey() + ":" + direction + ":" + distance + ":"
                + vertical + ":" + verticalDistance, PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.vein_survey_bearing",
                        sampleName(sample), Component.translatable("direction.martialarts." + direction),
                        distance, Component.translatable("vertical.martialarts." + vertical), verticalDistance,
                        profile.radius(), learned));
        return true;
    }

    /**
     * Returns false with no message when the clicked chunk is not already loaded, because
     * getChunkNow does not load chunks. Practice points are awarded only when recordVeinResonance
     * returns true. The 40-tick cooldown applies to every valid sample.
     */
    public static boolean sample(ServerPlayer player, ItemStack seeker, BlockPos clicked) {
        if (!(player.level() instanceof ServerLevel level)
                || level.getChunkSource().getChunkNow(clicked.getX() >> 4, clicked.getZ() >> 4) == null) {
            return false;
        }
        BlockState state = level.getBlockState(clicked);
        if (!isSampleable(state)) {
            feedback(player, "not_ore", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.vein_sample_invalid"));
            return false;
        }
        VeinResonanceData.RecordResult result = VeinResonanceData.recordSample(seeker, state, level.getGameTime());
        CraftPathData path = CraftPathData.get(player);
        if (path.recordVeinResonance(result.sample().resonanceKey())) {
            path.awardVeinPractice(12);
        }
        player.getCooldowns().addCooldown(seeker, 40);
        // Pushes the changed seeker stack data to the client's inventory view.
        player.inventoryMenu.broadcastChanges();
        String key = switch (result.outcome()) {
            case ADDED -> "message.martialarts.vein_sample_added";
            case REPLACED -> "message.martialarts.vein_sample_replaced";
            case SELECTED -> "message.martialarts.vein_sample_selected";
        };
        PlayerFeedback.status(player, SAMPLE_FEEDBACK,
                result.outcome().name() + ":" + result.sample().resonanceKey(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable(key, state.getBlock().getName(), result.size(),
                        8, path.veinMastery()));
        return true;
    }

    public static boolean selectNextSample(ServerPlayer player, ItemStack seeker) {
        VeinResonanceData.Sample sample = VeinResonanceData.selectNext(seeker);
        if (sample == null) {
            feedback(player, "no_sample", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.vein_survey_no_sample"));
            return false;
        }
        player.inventoryMenu.broadcastChanges();
        PlayerFeedback.status(player, SAMPLE_FEEDBACK, "selected:" + sample.resonanceKey(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.vein_sample_active", sampleName(sample),
                        VeinResonanceData.read(seeker).samples().size()));
        return true;
    }

    /**
     * The radius is clamped to between 1 and the top-tier radius (16). The scan walks x from the
     * negative side, then z, then y, and skips whole columns whose chunk is not loaded. Because
     * the comparison is a strict less-than on squared 3D distance, a tie keeps the block found
     * first. Returns null when nothing matched.
     */
    public static SurveyHit findNearestLoaded(ServerLevel level, BlockPos origin, String resonance, int requestedRadius) {
        int radius = Math.max(1, Math.min(profile(100).radius(), requestedRadius));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos nearest = null;
        BlockState nearestState = null;
        double nearestDistance = Double.MAX_VALUE;
        int inspected = 0;
        // The vertical range is the radius around the origin, cut to the level's height limits.
        int minimumY = Math.max(level.getMinY(), origin.getY() - radius);
        int maximumY = Math.min(level.getMaxY() - 1, origin.getY() + radius);
        search:
        for (int dx = -radius; dx <= radius; dx++) {
            int x = origin.getX() + dx;
            for (int dz = -radius; dz <= radius; dz++) {
                int z = origin.getZ() + dz;
                if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                    continue;
                }
                for (int y = minimumY; y <= maximumY; y++) {
                    // Checking the cap before each read means the inspection count never exceeds
                    // MAX_BLOCK_INSPECTIONS. Breaking out of all three loops returns the nearest
                    // match among the blocks inspected so far.
                    if (inspected >= MAX_BLOCK_INSPECTIONS) {
                        break search;
                    }
                    inspected++;
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (!resonance.equals(resonanceKey(state))) {
                        continue;
                    }
                    double distance = cursor.distSqr(origin);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        // cursor is reused for every block, so the match must be stored as an
                        // immutable position or it would move on the next iteration.
                        nearest = cursor.immutable();
                        nearestState = state;
                    }
                }
            }
        }
        return nearest == null ? null : new SurveyHit(nearest, nearestState, inspected);
    }

    /**
     * Mastery is clamped to 0–100 and mapped to five tiers. For example, mastery 55 gives tier 2:
     * radius 10, eight directions, distance and vertical bands of 6, qi cost 6 and a cooldown of
     * 400 ticks.
     */
    public static SurveyProfile profile(int mastery) {
        int value = Math.max(0, Math.min(100, mastery));
        if (value >= 90) {
            return new SurveyProfile(4, 90, 16, 8, 2, 2, 8, 300);
        }
        if (value >= 70) {
            return new SurveyProfile(3, 70, 12, 8, 4, 4, 7, 340);
        }
        if (value >= 45) {
            return new SurveyProfile(2, 45, 10, 8, 6, 6, 6, 400);
        }
        if (value >= 20) {
            return new SurveyProfile(1, 20, 8, 4, 8, 8, 5, 460);
        }
        return new SurveyProfile(0, 0, 6, 0, 0, 0, 4, 500);
    }

    public static boolean isSampleable(BlockState state) {
        // A block is sampleable only if it carries the MeridianHarvesting.VEIN_HARVESTABLE_ORES
        // tag.
        return state != null && state.is(MeridianHarvesting.VEIN_HARVESTABLE_ORES);
    }

    /**
     * Removing the "deepslate_" prefix from the path lets both ore variants share one key, so
     * minecraft:deepslate_iron_ore and minecraft:iron_ore both give minecraft:iron_ore. Blocks
     * that are not sampleable give an empty string.
     */
    public static String resonanceKey(BlockState state) {
        if (!isSampleable(state)) {
            return "";
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        if (path.startsWith("deepslate_")) {
            path = path.substring("deepslate_".length());
        }
        return id.getNamespace() + ":" + path;
    }

    /**
     * Unlike resonanceKey, this keeps the full registry id, including any deepslate prefix.
     */
    public static String blockId(BlockState state) {
        if (!isSampleable(state)) {
            return "";
        }
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Falls back to the raw resonance key when the stored block id does not parse or is no longer
     * in the block registry.
     */
    private static Component sampleName(VeinResonanceData.Sample sample) {
        Identifier id = Identifier.tryParse(sample.blockId());
        if (id == null) {
            return Component.literal(sample.resonanceKey());
        }
        Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
        return block == null ? Component.literal(sample.resonanceKey()) : block.getName();
    }

    /**
     * An entry from an earlier tick counts as zero used. For example, at tick 500 with 2 used, the
     * request is refused; at tick 501 it is granted and stored as (501, 1).
     */
    private static boolean claimSurveyBudget(ServerLevel level) {
        synchronized (LEVEL_BUDGETS) {
            long tick = level.getGameTime();
            TickBudget current = LEVEL_BUDGETS.get(level);
            int used = current != null && current.gameTick() == tick ? current.used() : 0;
            if (used >= MAX_SURVEYS_PER_LEVEL_TICK) {
                return false;
            }
            LEVEL_BUDGETS.put(level, new TickBudget(tick, used + 1));
            return true;
        }
    }

    private static void feedback(
            ServerPlayer player,
            Object token,
            PlayerFeedback.Priority priority,
            Component component
    ) {
        PlayerFeedback.status(player, SURVEY_FEEDBACK, token, priority, component);
    }

    /**
     * Values below 0.5 give 0, and a band of 1 or less gives a plain rounding. Otherwise the
     * result is the nearest multiple of the band, but never below one band. For example, value 3
     * with band 8 gives round(0.375)=0, which is raised to 8.
     */
    private static int roundPositive(double value, int band) {
        if (value < 0.5) {
            return 0;
        }
        if (band <= 1) {
            return Math.max(0, (int) Math.round(value));
        }
        return Math.max(band, (int) Math.round(value / band) * band);
    }

    /**
     * Shifting right by 4 groups positions into 16-block cells, flooring for negatives so that
     * x=-1 falls in cell -1. Nearby surveys of the same resonance therefore share one lesson key.
     */
    private static String surveyLessonKey(String kind, String resonance, BlockPos pos) {
        return kind + ":" + resonance + ":" + (pos.getX() >> 4) + ":"
                + (pos.getY() >> 4) + ":" + (pos.getZ() >> 4);
    }

    /**
     * Assumes the angle is at least -360, which holds for atan2 output in degrees. With four
     * points each sector spans ±45° around a cardinal direction, and with more it spans ±22.5°.
     * The & mask folds 360° back to north. For example, -30° normalizes to 330°, and (330+45)/90
     * floors to 4, which masks to 0 (north).
     */
    static String directionKey(double angle, int points) {
        double normalized = (angle + 360.0D) % 360.0D;
        if (points <= 4) {
            int quadrant = (int) Math.floor((normalized + 45.0D) / 90.0D) & 3;
            return switch (quadrant) {
                case 0 -> "north";
                case 1 -> "east";
                case 2 -> "south";
                default -> "west";
            };
        }
        int octant = (int) Math.floor((normalized + 22.5D) / 45.0D) & 7;
        return switch (octant) {
            case 0 -> "north";
            case 1 -> "northeast";
            case 2 -> "east";
            case 3 -> "southeast";
            case 4 -> "south";
            case 5 -> "southwest";
            case 6 -> "west";
            default -> "northwest";
        };
    }

    /**
     * minimumMastery is the lowest mastery in the tier's range; distanceBand and verticalBand feed
     * roundPositive.
     */
    public record SurveyProfile(int tier, int minimumMastery, int radius, int directionPoints,
                                int distanceBand, int verticalBand, int qiCost, int cooldownTicks) {
    }

    public record SurveyHit(BlockPos pos, BlockState state, int inspectedBlocks) {
        public SurveyHit {
            // A null position becomes BlockPos.ZERO, and any other position is stored as
            // immutable.
            pos = pos == null ? BlockPos.ZERO : pos.immutable();
        }
    }

    /**
     * Records the game tick and how many surveys were granted during it.
     */
    private record TickBudget(long gameTick, int used) {
    }
}
