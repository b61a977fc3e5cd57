/*
 * Maps a verified realm, and for Child slots the minor stage, to Starfold limits, channel times
 * and cooldowns. The timing tables clamp the realm to 1..4, so higher realms use the realm-4 row;
 * realms below 1 unlock no Child slots.
 */
package com.jalvilix.martialarts.artifact;

/**
 * Realm-based Starfold limits: Child and void endpoint slots, channel times and cooldowns.
 */
public final class StarfoldProgression {
	public static final int MINIMUM_REALM = 1;
	public static final int MAX_CHILDREN = 4;

	private StarfoldProgression() {}

	/** Realm 1 unlocks one Child plus one per minor stage, up to four; higher realms unlock all four. */
	public static int childSlots(int realm, int minorStage) {
		if (realm < MINIMUM_REALM) return 0;
		if (realm > 1) return MAX_CHILDREN;
		return 1 + Math.max(0, Math.min(3, minorStage));
	}

	/**
	 * Realm 2 binds one endpoint, realm 3 three, and realm 4 and above four.
	 */
	public static int voidEndpointSlots(int realm) {
		return switch (realm) {
			case 0, 1 -> 0;
			case 2 -> 1;
			case 3 -> 3;
			default -> 4;
		};
	}

	public static boolean allowsCrossDimension(int realm) { return realm >= 2; }

	/**
	 * Game ticks at 20 per second, so realm 1 channels for 3 seconds.
	 */
	public static int motherChannelTicks(int realm) {
		return switch (Math.max(1, Math.min(4, realm))) {
			case 1 -> 60;
			case 2 -> 52;
			case 3 -> 44;
			default -> 36;
		};
	}

	public static int childChannelTicks(int realm) {
		return switch (Math.max(1, Math.min(4, realm))) {
			case 1 -> 100;
			case 2 -> 88;
			case 3 -> 76;
			default -> 64;
		};
	}

	/**
	 * Crossing dimensions costs more: at realm 2 that is 300,000 ms instead of 105,000 ms.
	 */
	public static long motherCooldownMillis(int realm, boolean crossDimension) {
		int clamped = Math.max(1, Math.min(4, realm));
		if (crossDimension) return switch (clamped) {
			case 1, 2 -> 300_000L;
			case 3 -> 240_000L;
			default -> 180_000L;
		};
		return switch (clamped) {
			case 1 -> 120_000L;
			case 2 -> 105_000L;
			case 3 -> 90_000L;
			default -> 75_000L;
		};
	}

	public static long childCooldownMillis(int realm) {
		return switch (Math.max(1, Math.min(4, realm))) {
			case 1 -> 180_000L;
			case 2 -> 160_000L;
			case 3 -> 140_000L;
			default -> 120_000L;
		};
	}

	public static long voidCooldownMillis(int realm) {
		return switch (Math.max(1, Math.min(4, realm))) {
			case 1, 2 -> 300_000L;
			case 3 -> 240_000L;
			default -> 180_000L;
		};
	}
}
