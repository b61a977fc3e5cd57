/*
 * Defines a fixed size, visual and network profile for each spirit-beast id and copies the
 * engine-facing parts onto an entity type builder. Each Profile checks its own values when it is
 * constructed. Because every constant is a static field, one inconsistent profile fails class
 * initialization rather than producing a malformed entity type later. apply() transfers the
 * hitbox, eye height, tracking range, update interval and optional passenger attachment.
 * renderScale, shadowRadius and cullingInflation stay on the record for callers to read. ALL
 * gathers the thirty profiles in declaration order.
 */
package com.jalvilix.martialarts.entity;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class BeastSizeProfiles {
    public record Profile(
            String id,
            float hitboxWidth,
            float hitboxHeight,
            float eyeHeight,
            float renderScale,
            float shadowRadius,
            float cullingInflation,
            int trackingRange,
            int updateInterval,
            float passengerAttachmentHeight) {
        /**
         * The checks are written as !(x > 0f) so that NaN also fails them, since every comparison
         * with NaN is false.
         */
        public Profile {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Blank beast id");
            }
            if (!(hitboxWidth > 0f) || !(hitboxHeight > 0f)) {
                throw new IllegalArgumentException(id + " requires a positive hitbox");
            }
            // The eye must sit strictly above the feet and no higher than the top of the hitbox;
            // equal to hitboxHeight is allowed.
            if (!(eyeHeight > 0f) || eyeHeight > hitboxHeight) {
                throw new IllegalArgumentException(id + " eye height must fit its hitbox");
            }
            // Only the render scale must be strictly positive; a shadow radius or culling
            // inflation of exactly zero is accepted.
            if (!(renderScale > 0f) || shadowRadius < 0f || cullingInflation < 0f) {
                throw new IllegalArgumentException(id + " has an invalid visual size");
            }
            // Both network values must be at least one; zero or negative would be meaningless as a
            // range or an interval.
            if (trackingRange < 1 || updateInterval < 1) {
                throw new IllegalArgumentException(id + " has an invalid network profile");
            }
            // The attachment may run from 0 to the full hitbox height inclusive; 0 is reserved to
            // mean "no custom attachment" in apply().
            if (passengerAttachmentHeight < 0f || passengerAttachmentHeight > hitboxHeight) {
                throw new IllegalArgumentException(id + " has an invalid passenger attachment");
            }
        }

        /**
         * Mutates the given builder and returns that same builder so it can be chained. Only
         * hitbox, eye, tracking and interval (plus a positive attachment) are written; the visual
         * fields are left to other code.
         */
        public <T extends Entity> EntityType.Builder<T> apply(EntityType.Builder<T> builder) {
            builder.sized(hitboxWidth, hitboxHeight)
                    .eyeHeight(eyeHeight)
                    .clientTrackingRange(trackingRange)
                    .updateInterval(updateInterval);
            // A zero height leaves the builder's own passenger attachments untouched. Among the
            // constants here, only SPIRIT_CRANE sets a nonzero value.
            if (passengerAttachmentHeight > 0f) {
                builder.passengerAttachments(passengerAttachmentHeight);
            }
            return builder;
        }

        /**
         * Rounds the hitbox height up to whole blocks and adds three. Example: STONE_COLOSSUS
         * height 3.1 gives ceil 4 + 3 = 7, and SPIRIT_KOI height 0.7 gives 1 + 3 = 4.
         */
        public int airborneSpawnOffset() {
            return (int) Math.ceil(hitboxHeight) + 3;
        }
    }

    /**
     * Shorthand for profiles without a passenger attachment; it always passes 0f as the last
     * record component.
     */
    private static Profile profile(
            String id,
            float width,
            float height,
            float eye,
            float scale,
            float shadow,
            float culling,
            int tracking,
            int interval) {
        return new Profile(
                id, width, height, eye, scale, shadow, culling, tracking, interval, 0f);
    }

    /**
     * Argument order for profile(): id, width, height, eye, render scale, shadow, culling,
     * tracking range, update interval. Swapping width and height or eye and height can trip the
     * eye-fits-hitbox check at class load.
     */
    public static final Profile SPIRIT_BOAR =
            profile("spirit_boar", 1.1f, 1.05f, 0.82f, 1.15f, .65f, .75f, 10, 3);
    public static final Profile DIRE_WOLF =
            profile("dire_wolf", 1.15f, 1.2f, .96f, 1.2f, .7f, .9f, 10, 3);
    public static final Profile STONE_BEAST =
            profile("stone_beast", 1.75f, 1.9f, 1.55f, 1.35f, 1f, 1.1f, 12, 3);
    public static final Profile JADE_SERPENT =
            profile("jade_serpent", 2.05f, 2.3f, 1.9f, 1.55f, 1.35f, 1.8f, 14, 2);
    public static final Profile STONE_COLOSSUS =
            profile("stone_colossus", 3.0f, 3.1f, 2.45f, 1.55f, 1.65f, 1.4f, 16, 2);
    public static final Profile AZURE_DRAGON =
            profile("azure_dragon", 3.8f, 3.6f, 2.55f, 2.25f, 2.8f, 4.8f, 20, 1);
    public static final Profile VERMILION_PHOENIX =
            profile("vermilion_phoenix", 3.2f, 3.0f, 2.3f, 2.2f, 2.35f, 2.8f, 20, 1);
    public static final Profile WHITE_TIGER =
            profile("white_tiger", 2.0f, 1.75f, 1.42f, 1.9f, 1.55f, 1.8f, 18, 1);
    public static final Profile BLACK_TORTOISE =
            profile("black_tortoise", 3.3f, 2.4f, 1.8f, 2.15f, 2.25f, 2.3f, 18, 1);
    /**
     * Uses the full constructor to place a passenger attachment at 1.35, which is within the 2.15
     * hitbox height as the record requires.
     */
    public static final Profile SPIRIT_CRANE =
            new Profile("spirit_crane", 1.05f, 2.15f, 1.92f, 1.45f, .7f, 1.1f, 12, 2, 1.35f);
    public static final Profile DEMON_APE =
            profile("demon_ape", 1.35f, 2.3f, 1.93f, 1.25f, .9f, 1.1f, 12, 2);
    public static final Profile QI_STAG =
            profile("qi_stag", 1.05f, 1.8f, 1.6f, 1.2f, .65f, 1f, 10, 3);

    public static final Profile FLOOD_DRAGON =
            profile("flood_dragon", 3.5f, 2.4f, 1.55f, 2.3f, 2.65f, 5f, 20, 1);
    public static final Profile KUN =
            profile("kun", 5f, 3.4f, 2.1f, 3.75f, 4.5f, 6.5f, 22, 2);

    public static final Profile INK_KRAKEN =
            profile("ink_kraken", 1.6f, 2f, 1.15f, 1.5f, .95f, 1.6f, 14, 2);
    public static final Profile MOON_JELLY =
            profile("moon_jelly", .95f, 1.1f, .62f, 1.2f, .42f, 1f, 10, 3);
    public static final Profile SPIRIT_KOI =
            profile("spirit_koi", .72f, .7f, .42f, 1.15f, .38f, .85f, 10, 3);

    public static final Profile MIST_RAM =
            profile("mist_ram", .9f, 1.3f, 1.08f, 1f, .5f, .85f, 10, 3);
    public static final Profile STORM_ROC =
            profile("storm_roc", 1.1f, 1.4f, 1.05f, 1.15f, .7f, 2.2f, 16, 1);
    public static final Profile CINDER_HOUND =
            profile("cinder_hound", .8f, 1f, .8f, .95f, .5f, .8f, 12, 2);
    public static final Profile NINE_TAILED_FOX =
            profile("nine_tailed_fox", .7f, .9f, .72f, 1f, .5f, 1.85f, 12, 2);
    public static final Profile QILIN =
            profile("qilin", 1f, 1.5f, 1.28f, 1.1f, .6f, 1.25f, 14, 2);
    public static final Profile PIXIU =
            profile("pixiu", .95f, 1.2f, .98f, 1f, .55f, 1.1f, 12, 2);

    public static final Profile GOLDEN_TOAD =
            profile("golden_toad", .8f, .6f, .42f, .9f, .45f, .65f, 10, 3);
    public static final Profile TAOTIE_SPAWN =
            profile("taotie_spawn", .9f, .9f, .7f, 1f, .55f, .95f, 12, 2);
    public static final Profile BONE_SERPENT =
            profile("bone_serpent", .9f, .5f, .36f, 1f, .5f, 1.2f, 12, 2);

    public static final Profile SILK_SYLPH =
            profile("silk_sylph", .6f, .5f, .32f, .8f, .35f, .75f, 10, 3);
    public static final Profile GALE_SHRIKE =
            profile("gale_shrike", .8f, .5f, .35f, .85f, .4f, 1.2f, 14, 1);
    public static final Profile THUNDER_MOTH =
            profile("thunder_moth", .9f, .6f, .38f, .9f, .4f, 1.35f, 14, 1);
    public static final Profile BLOOD_BAT =
            profile("blood_bat", .5f, .5f, .32f, .8f, .35f, 1f, 12, 1);

    /**
     * List.of yields an unmodifiable list and rejects null elements, so a constant left
     * uninitialized here would fail loading instead of slipping through.
     */
    public static final List<Profile> ALL =
            List.of(
                    SPIRIT_BOAR,
                    DIRE_WOLF,
                    STONE_BEAST,
                    JADE_SERPENT,
                    STONE_COLOSSUS,
                    AZURE_DRAGON,
                    VERMILION_PHOENIX,
                    WHITE_TIGER,
                    BLACK_TORTOISE,
                    SPIRIT_CRANE,
                    DEMON_APE,
                    QI_STAG,
                    FLOOD_DRAGON,
                    KUN,
                    INK_KRAKEN,
                    MOON_JELLY,
                    SPIRIT_KOI,
                    MIST_RAM,
                    STORM_ROC,
                    CINDER_HOUND,
                    NINE_TAILED_FOX,
                    QILIN,
                    PIXIU,
                    GOLDEN_TOAD,
                    TAOTIE_SPAWN,
                    BONE_SERPENT,
                    SILK_SYLPH,
                    GALE_SHRIKE,
                    THUNDER_MOTH,
                    BLOOD_BAT);

    private BeastSizeProfiles() {}
}
