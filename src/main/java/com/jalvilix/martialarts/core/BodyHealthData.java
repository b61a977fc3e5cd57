/*
 * Stores the body meter as whole milli-health units, 1000 per point, so repeated heals and damage
 * never drift, and converts to double points only at the edges. Values are clamped at every entry
 * point. The private constructor used by both codecs bounds loaded values, the setters clamp into
 * 0..maximum, and the conversions turn NaN, infinities and negatives into 0 and oversized values
 * into MAX_UNITS. The mutators return whether anything changed, or the amount applied, so callers
 * can decide when to sync. An instance counts as uninitialized until initialize or
 * reconcileMaximum sets the schema version and the flag.
 */
package com.jalvilix.martialarts.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The player's body-life state. The pool is stored as exact integer
 * milli-health units, with a double health-point view for display.
 */
public final class BodyHealthData {
    /**
     * Written by initialize and reconcileMaximum; stored data with any other value makes both of
     * them report a change.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Example: 1.5 health points is stored as 1500 units.
     */
    public static final long UNITS_PER_POINT = 1000L;
    public static final long MAX_UNITS = 9_000_000_000_000_000_000L;

    /**
     * A default instance holds 20 points and is full.
     */
    private long currentUnits = 20_000L;
    private long maximumUnits = 20_000L;
    /**
     * Zero and false until first setup. The codec defaults match, so saves lacking these keys load
     * as needing setup.
     */
    private int schemaVersion;
    private boolean initialized;

    /**
     * Missing keys fall back to 20 points, full, schema 0 and uninitialized, and every value
     * passes through the clamping constructor.
     */
    public static final MapCodec<BodyHealthData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.LONG.optionalFieldOf("current_units", 20_000L).forGetter(BodyHealthData::currentUnits),
            Codec.LONG.optionalFieldOf("maximum_units", 20_000L).forGetter(BodyHealthData::maximumUnits),
            Codec.INT.optionalFieldOf("schema", 0).forGetter(BodyHealthData::schemaVersion),
            Codec.BOOL.optionalFieldOf("initialized", false).forGetter(BodyHealthData::initialized)
    ).apply(instance, (current, maximum, schema, init) ->
            new BodyHealthData(current, maximum, schema, init)));

    public static final StreamCodec<RegistryFriendlyByteBuf, BodyHealthData> STREAM_CODEC = StreamCodec.of(
            (buffer, data) -> {
                // The write order must match the read order in the decoder below.
                buffer.writeLong(data.currentUnits);
                buffer.writeLong(data.maximumUnits);
                buffer.writeVarInt(data.schemaVersion);
                buffer.writeBoolean(data.initialized);
            },
            buffer -> new BodyHealthData(buffer.readLong(), buffer.readLong(), buffer.readVarInt(), buffer.readBoolean()));

    public BodyHealthData() {}

    /**
     * The maximum is forced to at least 1 unit before the current value is clamped against it.
     */
    private BodyHealthData(long currentUnits, long maximumUnits, int schemaVersion, boolean initialized) {
        this.maximumUnits = sanitizeMaximum(maximumUnits);
        this.currentUnits = clampUnits(currentUnits, 0L, this.maximumUnits);
        this.schemaVersion = Math.max(0, schemaVersion);
        this.initialized = initialized && maximumUnits > 0L;
    }

    public long currentUnits() {
        return currentUnits;
    }

    public long maximumUnits() {
        return maximumUnits;
    }

    public double current() {
        return fromUnits(currentUnits);
    }

    public double maximum() {
        return fromUnits(maximumUnits);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public boolean initialized() {
        return initialized;
    }

    public double fraction() {
        // Example: 15000 of 20000 units gives 0.75.
        return maximumUnits <= 0L ? 0.0D : (double) currentUnits / (double) maximumUnits;
    }

    /** First setup. The supplied fraction sets the current share of the new maximum. */
    public boolean initialize(double maximumHealthPoints, double matchFraction) {
        // Example: 30 points at a match fraction of 0.5 gives a maximum of 30000 units and a
        // current of 15000.
        long newMaximum = toUnits(maximumHealthPoints);
        long newCurrent = fractionUnits(newMaximum, matchFraction);
        // The comparison runs before the fields are assigned, so the return reports whether
        // anything differed.
        boolean changed = !initialized
                || maximumUnits != newMaximum
                || currentUnits != newCurrent
                || schemaVersion != SCHEMA_VERSION;
        maximumUnits = newMaximum;
        currentUnits = newCurrent;
        schemaVersion = SCHEMA_VERSION;
        initialized = true;
        return changed;
    }

    /** Resizes the maximum while keeping the current fraction. */
    public boolean reconcileMaximum(double maximumHealthPoints) {
        long newMaximum = toUnits(maximumHealthPoints);
        // The old fraction is read before the fields change. Example: 10000 of 20000 units resized
        // to 40 points becomes 20000 of 40000.
        long newCurrent = fractionUnits(newMaximum, fraction());
        boolean changed = maximumUnits != newMaximum
                || currentUnits != newCurrent
                || schemaVersion != SCHEMA_VERSION
                || !initialized;
        maximumUnits = newMaximum;
        currentUnits = newCurrent;
        schemaVersion = SCHEMA_VERSION;
        initialized = true;
        return changed;
    }

    public boolean setCurrent(double healthPoints) {
        // Unlike a maximum, zero is allowed here, and values above the maximum are capped.
        long next = clampUnits(toUnitsAllowZero(healthPoints), 0L, maximumUnits);
        if (next == currentUnits) return false;
        currentUnits = next;
        return true;
    }

    public boolean setCurrentUnits(long units) {
        long next = clampUnits(units, 0L, maximumUnits);
        if (next == currentUnits) return false;
        currentUnits = next;
        return true;
    }

    public boolean fill() {
        return setCurrentUnits(maximumUnits);
    }

    /** Regeneration can only approach, never exceed, the maximum. */
    public double heal(double healthPoints) {
        // Non-finite or non-positive amounts, and a body that is already full, return 0 with no
        // change.
        if (!Double.isFinite(healthPoints) || healthPoints <= 0.0D || currentUnits >= maximumUnits) return 0.0D;
        // Any positive heal moves at least one unit, so tiny amounts that round to zero still
        // count.
        long units = Math.max(1L, toUnitsAllowZero(healthPoints));
        long before = currentUnits;
        // Example: 19500 of 20000 units healed by 2.0 points adds 2000, is capped at 20000, and
        // returns 0.5.
        currentUnits = saturatingAdd(currentUnits, units);
        if (currentUnits > maximumUnits) currentUnits = maximumUnits;
        return fromUnits(currentUnits - before);
    }

    /** Direct damage always reduces a live body by at least one internal unit. */
    public double damage(double healthPoints) {
        if (!Double.isFinite(healthPoints) || healthPoints <= 0.0D || currentUnits <= 0L) return 0.0D;
        // Rounding up in damageUnits means even 0.0001 points removes one unit.
        long units = damageUnits(healthPoints);
        long before = currentUnits;
        // Damage is limited to what remains, so the return value is the amount actually taken.
        currentUnits = Math.max(0L, currentUnits - Math.min(currentUnits, units));
        return fromUnits(before - currentUnits);
    }

    public static long toUnits(double healthPoints) {
        // Used for maximums, which may never be zero units.
        return Math.max(1L, toUnitsAllowZero(healthPoints));
    }

    public static long toUnitsAllowZero(double healthPoints) {
        if (!Double.isFinite(healthPoints) || healthPoints <= 0.0D) return 0L;
        // An overflowing scale, or anything at or above the cap, returns MAX_UNITS. Otherwise the
        // value rounds to nearest, so 0.0004 points becomes 0 units.
        double scaled = healthPoints * UNITS_PER_POINT;
        if (!Double.isFinite(scaled) || scaled >= MAX_UNITS) return MAX_UNITS;
        return clampUnits(Math.round(scaled), 0L, MAX_UNITS);
    }

    public static double fromUnits(long units) {
        // Example: 1500 units reads as 1.5 points, and a negative input reads as 0.
        return clampUnits(units, 0L, MAX_UNITS) / (double) UNITS_PER_POINT;
    }

    private static long damageUnits(double healthPoints) {
        if (!Double.isFinite(healthPoints) || healthPoints <= 0.0D) return 0L;
        double scaled = healthPoints * UNITS_PER_POINT;
        if (!Double.isFinite(scaled) || scaled >= MAX_UNITS) return MAX_UNITS;
        return Math.max(1L, (long) Math.ceil(scaled));
    }

    private static long fractionUnits(long maximum, double fraction) {
        // A NaN or infinite fraction counts as full. Example: 0.333 of 20000 units rounds to 6660.
        double bounded = Double.isFinite(fraction) ? Math.max(0.0D, Math.min(1.0D, fraction)) : 1.0D;
        if (bounded >= 1.0D) return maximum; // avoids double-rounding the maximum itself
        return clampUnits(Math.round(maximum * bounded), 0L, maximum);
    }

    private static long sanitizeMaximum(long units) {
        return clampUnits(units, 1L, MAX_UNITS);
    }

    private static long saturatingAdd(long left, long right) {
        // Non-positive additions leave the value unchanged. The next check compares against
        // MAX_UNITS minus right, so the sum itself never overflows.
        if (right <= 0L) return left;
        if (left >= MAX_UNITS - right) return MAX_UNITS;
        return left + right;
    }

    private static long clampUnits(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
