/*
 * Draws and validates random trunk shapes for three tree families: Ginkgo, Pine and Ironwood. Each
 * family has a profile enum, an immutable record whose compact constructor rejects parameters out
 * of range, and a static factory. The factory draws a profile and parameters from a RandomSource,
 * then overrides some of them per profile so that the record's checks pass. The record methods
 * turn the profile and parameters into geometry values, such as split heights, drift, tier spacing
 * and bough length. No state is shared, and the class cannot be instantiated.
 */
package com.jalvilix.martialarts.worldgen.tree;

import net.minecraft.util.RandomSource;

public final class SpiritTreeVariation {
    public static final int GINKGO_SWEEP_MIN = 2;
    public static final int GINKGO_SWEEP_MAX = 3;
    public static final int PINE_BEND_JITTER = 1;
    public static final int PINE_BOUGH_MIN = 1;
    public static final int PINE_BOUGH_MAX = 2;
    public static final int IRONWOOD_FORK_MIN = 3;
    public static final int IRONWOOD_FORK_MAX = 4;
    /**
     * Each factory uses this as the bound when it indexes values(), so it must match the size of
     * every profile enum; an extra constant would never be picked.
     */
    public static final int PROFILES_PER_FAMILY = 5;

    private SpiritTreeVariation() {
    }

    public enum GinkgoProfile {
        ELDER_SPLIT,
        LEANING_SAGE,
        LOW_CROWN,
        TWIN_ELDER,
        ROOTED_ANCIENT
    }

    public record GinkgoTrunk(GinkgoProfile profile, int tallSweepLength, int shortSweepLength, boolean mirrorCrown) {
        public GinkgoTrunk {
            requireRange(tallSweepLength, GINKGO_SWEEP_MIN, GINKGO_SWEEP_MAX, "tall Ginkgo sweep");
            requireRange(shortSweepLength, GINKGO_SWEEP_MIN, GINKGO_SWEEP_MAX, "short Ginkgo sweep");
            // Only ROOTED_ANCIENT and TWIN_ELDER may have two short sweeps; for example,
            // (LOW_CROWN, 2, 2) throws here.
            if (profile != GinkgoProfile.ROOTED_ANCIENT
                    && profile != GinkgoProfile.TWIN_ELDER
                    && tallSweepLength != GINKGO_SWEEP_MAX
                    && shortSweepLength != GINKGO_SWEEP_MAX) {
                throw new IllegalArgumentException("At least one Ginkgo sweep must stay full length");
            }
        }

        /**
         * For the default profiles the split sits at most four blocks up: a height of 10 gives 4
         * and a height of 7 gives 3; nothing stops a height of 4 or less from giving 0 or a
         * negative value.
         */
        public int splitHeight(int treeHeight) {
            return switch (profile) {
                case LOW_CROWN -> 2;
                case ROOTED_ANCIENT -> 3;
                default -> Math.min(4, treeHeight - 4);
            };
        }

        public boolean singleStem() {
            return profile == GinkgoProfile.LEANING_SAGE;
        }

        public boolean doubledRoots() {
            return profile == GinkgoProfile.ROOTED_ANCIENT;
        }

        /**
         * ROOTED_ANCIENT drops by 2 and every other profile drops by 1.
         */
        public int shortStemDrop() {
            return switch (profile) {
                case LOW_CROWN, TWIN_ELDER -> 1;
                case ROOTED_ANCIENT -> 2;
                default -> 1;
            };
        }
    }

    public enum PineProfile {
        WINDSWEPT,
        STORM_S,
        HIGH_KINK,
        SENTINEL,
        BANNER
    }

    public record PineTrunk(
            PineProfile profile,
            int firstBendOffset,
            int secondBendOffset,
            int shortenedTier,
            boolean shortenOpposite,
            boolean spiralBoughs
    ) {
        public PineTrunk {
            requireRange(firstBendOffset, -PINE_BEND_JITTER, PINE_BEND_JITTER, "first Pine bend");
            requireRange(secondBendOffset, -PINE_BEND_JITTER, PINE_BEND_JITTER, "second Pine bend");
            // A value of -1 means no tier is shortened, because boughLength only accepts tiers 0
            // to 4, so -1 never matches.
            requireRange(shortenedTier, -1, 4, "shortened Pine tier");
        }

        /**
         * Gives the sideways offset at height y, with the bend heights supplied by the caller.
         * With WINDSWEPT and bends at 3 and 6, y=2 gives 0, y=4 gives 1 and y=7 gives 2; STORM_S
         * steps out by 1 between the bends and returns to 0 above them. The switch has no default,
         * so a new profile must be added here.
         */
        public int drift(int y, int firstBend, int secondBend) {
            return switch (profile) {
                case WINDSWEPT, BANNER -> y >= secondBend ? 2 : y >= firstBend ? 1 : 0;
                case STORM_S -> y >= secondBend ? 0 : y >= firstBend ? 1 : 0;
                case HIGH_KINK -> y >= secondBend ? 1 : 0;
                case SENTINEL -> 0;
            };
        }

        /**
         * With HIGH_KINK, the gaps run 3, 3, then 2 from the third gap on; STORM_S widens only the
         * second gap to 4.
         */
        public int tierSpacing(int gapIndex) {
            return switch (profile) {
                case STORM_S -> gapIndex == 1 ? 4 : 3;
                case HIGH_KINK -> gapIndex >= 2 ? 2 : 3;
                case SENTINEL -> gapIndex == 0 ? 2 : 3;
                default -> 3;
            };
        }

        /**
         * BANNER ignores shortenedTier and always shortens the opposite side; other profiles
         * shorten at most the single tier and side pair that was drawn.
         */
        public int boughLength(int tier, boolean opposite) {
            requireRange(tier, 0, 4, "Pine tier");
            if (profile == PineProfile.BANNER) {
                return opposite ? PINE_BOUGH_MIN : PINE_BOUGH_MAX;
            }
            return tier == shortenedTier && opposite == shortenOpposite ? PINE_BOUGH_MIN : PINE_BOUGH_MAX;
        }
    }

    public enum IronwoodProfile {
        TWIN_ANTLER,
        TRIDENT,
        SHATTERED,
        LOW_BRUTE,
        SPIRE
    }

    public record IronwoodTrunk(
            IronwoodProfile profile,
            int firstForkLength,
            int secondForkLength,
            boolean turnClockwise
    ) {
        public IronwoodTrunk {
            requireRange(firstForkLength, IRONWOOD_FORK_MIN, IRONWOOD_FORK_MAX, "first Ironwood fork");
            requireRange(secondForkLength, IRONWOOD_FORK_MIN, IRONWOOD_FORK_MAX, "second Ironwood fork");
            // TRIDENT and SHATTERED are exempt from the full-length rule, matching the factory,
            // which gives them two length-3 forks.
            if (profile != IronwoodProfile.TRIDENT
                    && profile != IronwoodProfile.SHATTERED
                    && firstForkLength != IRONWOOD_FORK_MAX
                    && secondForkLength != IRONWOOD_FORK_MAX) {
                throw new IllegalArgumentException("At least one Ironwood fork must stay full length");
            }
        }

        /**
         * The split height has no lower bound, so a short tree can give a split at or below zero.
         */
        public int splitHeight(int treeHeight) {
            return switch (profile) {
                case TRIDENT, SHATTERED -> treeHeight - 6;
                case LOW_BRUTE -> treeHeight - 7;
                default -> treeHeight - 5;
            };
        }

        public boolean centralSpike() {
            return profile == IronwoodProfile.TRIDENT;
        }

        public boolean doubledProngs() {
            return profile == IronwoodProfile.SHATTERED;
        }

        public boolean clawTips() {
            return profile == IronwoodProfile.LOW_BRUTE;
        }

        /**
         * Every profile except SPIRE grows a second antler.
         */
        public boolean secondAntler() {
            return profile != IronwoodProfile.SPIRE;
        }
    }

    public static GinkgoTrunk ginkgoTrunk(RandomSource random) {
        GinkgoProfile profile = GinkgoProfile.values()[random.nextInt(PROFILES_PER_FAMILY)];
        int tall;
        int shortSweep;
        // The three patterns give (3,2), (2,3) and (3,3), so at least one sweep is always full
        // length.
        switch (random.nextInt(3)) {
            case 0 -> {
                tall = GINKGO_SWEEP_MAX;
                shortSweep = GINKGO_SWEEP_MIN;
            }
            case 1 -> {
                tall = GINKGO_SWEEP_MIN;
                shortSweep = GINKGO_SWEEP_MAX;
            }
            default -> {
                tall = GINKGO_SWEEP_MAX;
                shortSweep = GINKGO_SWEEP_MAX;
            }
        }
        // This overrides the drawn pattern for the two exempt profiles; the pattern draw above has
        // still consumed one random value.
        if (profile == GinkgoProfile.ROOTED_ANCIENT) {
            tall = GINKGO_SWEEP_MIN;
            shortSweep = GINKGO_SWEEP_MIN;
        } else if (profile == GinkgoProfile.TWIN_ELDER) {
            shortSweep = GINKGO_SWEEP_MIN;
        }
        boolean mirrorCrown = random.nextBoolean();
        return new GinkgoTrunk(profile, tall, shortSweep, mirrorCrown);
    }

    public static PineTrunk pineTrunk(RandomSource random) {
        PineProfile profile = PineProfile.values()[random.nextInt(PROFILES_PER_FAMILY)];
        // Offsets span -1..1 inclusive
        int firstBendOffset = random.nextInt(3) - 1;
        int secondBendOffset = random.nextInt(3) - 1;
        // Half the time no tier is shortened (-1); only the other half consumes the extra
        // nextInt(5).
        int shortenedTier = random.nextBoolean() ? random.nextInt(5) : -1;
        boolean shortenOpposite = random.nextBoolean();
        // Because of short-circuiting, BANNER skips this nextBoolean, so it consumes one fewer
        // random value than the other profiles.
        boolean spiralBoughs = profile == PineProfile.BANNER || random.nextBoolean();
        return new PineTrunk(profile, firstBendOffset, secondBendOffset, shortenedTier, shortenOpposite, spiralBoughs);
    }

    public static IronwoodTrunk ironwoodTrunk(RandomSource random) {
        IronwoodProfile profile = IronwoodProfile.values()[random.nextInt(PROFILES_PER_FAMILY)];
        // A value of 0 gives (4,3), 1 gives (3,4) and 2 gives (4,4).
        int forkProfile = random.nextInt(3);
        int firstLength = forkProfile == 1 ? IRONWOOD_FORK_MIN : IRONWOOD_FORK_MAX;
        int secondLength = forkProfile == 0 ? IRONWOOD_FORK_MIN : IRONWOOD_FORK_MAX;
        // TRIDENT and SHATTERED get two short forks, which only their constructor exemption
        // allows; SPIRE is fixed at (4,3).
        if (profile == IronwoodProfile.TRIDENT || profile == IronwoodProfile.SHATTERED) {
            firstLength = IRONWOOD_FORK_MIN;
            secondLength = IRONWOOD_FORK_MIN;
        } else if (profile == IronwoodProfile.SPIRE) {
            firstLength = IRONWOOD_FORK_MAX;
            secondLength = IRONWOOD_FORK_MIN;
        }
        return new IronwoodTrunk(profile, firstLength, secondLength, random.nextBoolean());
    }

    /**
     * Both bounds are inclusive, and the message reports the rejected value.
     */
    private static void requireRange(int value, int minimum, int maximum, String name) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum + ": " + value);
        }
    }
}
