package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.MasterEntity;
import com.jalvilix.martialarts.entity.ScholarEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Separates a character's true cultivation path from the path visible to a
 * particular observer.
 *
 * <p>Socially, a Gluttony path reads as demonic when the player is evil and as
 * orthodox otherwise.
 */
public final class AuraAlignmentService {
    public static final int ORTHODOX_AURA_COLOR = 0xD6E8C0;
    public static final int DEMONIC_AURA_COLOR = 0x8F143B;
    public static final int GLUTTONY_AURA_COLOR = 0xD88B2B;

    private AuraAlignmentService() { }

    /**
     * The cultivation path truly used by the engine. Without a stored path,
     * evil data is treated as demonic and everything else as orthodox.
     */
    public static MartialData.CultivationPath truePath(MartialData data) {
        // A stored path wins. Only NONE falls back to the evil flag, so truePath never returns
        // NONE.
        if (data.cultivationPath != MartialData.CultivationPath.NONE) {
            return data.cultivationPath;
        }
        return data.isEvil() ? MartialData.CultivationPath.DEMONIC
                : MartialData.CultivationPath.ORTHODOX;
    }

    public static MartialData.CultivationPath truePath(ServerPlayer player) {
        return truePath(MartialData.get(player));
    }

    /**
     * The path a living observer perceives: an active disguise the observer
     * does not pierce, otherwise the true path.
     */
    public static MartialData.CultivationPath perceivedPath(ServerPlayer subject, LivingEntity observer) {
        return perceivedPath(subject, observerDetection(observer));
    }

    /** Perceived path for an observer of the given detection strength. */
    public static MartialData.CultivationPath perceivedPath(ServerPlayer subject, int observerDetection) {
        MartialData.CultivationPath projection = AuraDisguiseService.projectedPath(subject, observerDetection);
        // NONE here means no live disguise, or one this observer pierces.
        return projection == MartialData.CultivationPath.NONE ? truePath(subject) : projection;
    }

    /**
     * How strongly an observer senses through an aura disguise, by entity type
     * and rank. Players use their realm, plus one while their aura is on.
     */
    public static int observerDetection(LivingEntity observer) {
        // The first match wins, so a type that matches several checks gets the earliest value.
        if (observer instanceof ImmortalMasterEntity) return 8;
        if (observer instanceof GrandmasterEntity) return 6;
        if (observer instanceof GuardEntity guard) {
            return guard.isLeader() ? 5 : 2;
        }
        if (observer instanceof MasterEntity) return 2;
        if (observer instanceof ScholarEntity) return 1;
        if (observer instanceof DemonicCultivatorEntity demon) {
            // A switch expression over an enum must be exhaustive, so adding a rank constant will
            // not compile until it is given a value here.
            return switch (demon.getRank()) {
                case ACOLYTE -> 1;
                case INSTRUCTOR -> 3;
                case ELDER -> 6;
            };
        }
        if (observer instanceof EvilMartialArtistEntity bandit) {
            return switch (bandit.getRank()) {
                case DISCIPLE -> 1;
                case LEADER -> 3;
                case GRANDMASTER -> 6;
            };
        }
        if (observer instanceof ServerPlayer player) {
            MartialData data = MartialData.get(player);
            // Realm 3 with aura on gives 4, which pierces a disguise of strength 3 (piercing needs
            // strictly greater). A negative sum becomes 0.
            return Math.max(0, data.realm + (data.auraOn ? 1 : 0));
        }
        // Detection 0 never pierces, since piercing needs detection above the disguise strength.
        return 0;
    }

    /** Orthodox when perceived as orthodox, or as Gluttony on a non-evil player. */
    public static boolean appearsOrthodox(ServerPlayer player, LivingEntity observer) {
        MartialData.CultivationPath perceived = perceivedPath(player, observer);
        // perceivedPath never returns NONE, so for every player exactly one of appearsOrthodox and
        // appearsDemonic is true. Gluttony is split by the evil flag.
        return perceived == MartialData.CultivationPath.ORTHODOX
                || (perceived == MartialData.CultivationPath.GLUTTONY && !MartialData.get(player).isEvil());
    }

    /** Demonic when perceived as demonic, or as Gluttony on an evil player. */
    public static boolean appearsDemonic(ServerPlayer player, LivingEntity observer) {
        MartialData.CultivationPath perceived = perceivedPath(player, observer);
        return isSociallyDemonic(player, perceived);
    }

    /** Variant taking a detection strength instead of a live observer. */
    public static boolean appearsDemonic(ServerPlayer player, int observerDetection) {
        return isSociallyDemonic(player, perceivedPath(player, observerDetection));
    }

    private static boolean isSociallyDemonic(ServerPlayer player, MartialData.CultivationPath perceived) {
        return perceived == MartialData.CultivationPath.DEMONIC
                || (perceived == MartialData.CultivationPath.GLUTTONY && MartialData.get(player).isEvil());
    }

    /**
     * An orthodox teacher accepts a student who appears orthodox to them. A
     * demonic teacher accepts a student who appears demonic, or one allowed to
     * seek demonic instruction.
     */
    public static boolean acceptsOrthodoxTeacher(ServerPlayer player, LivingEntity teacher) {
        return appearsOrthodox(player, teacher);
    }

    public static boolean acceptsDemonicTeacher(ServerPlayer player, LivingEntity teacher) {
        return appearsDemonic(player, teacher)
                || DemonicCultivation.canSeekDemonicInstruction(MartialData.get(player));
    }

    /**
     * Aura colour follows the active disguise projection, or the style colour
     * when no projection is active.
     */
    public static int auraColor(ServerPlayer player, MartialData data) {
        // Uses the projection with no observer, so the colour shows the disguise even to observers
        // who pierce it.
        MartialData.CultivationPath projected = AuraDisguiseService.projectedPath(player);
        return switch (projected) {
            case ORTHODOX -> ORTHODOX_AURA_COLOR;
            case DEMONIC -> DEMONIC_AURA_COLOR;
            case GLUTTONY -> GLUTTONY_AURA_COLOR;
            // Without a projection the colour comes from the style, not from the true path.
            case NONE -> MartialData.auraColor(data.style);
        };
    }
}
