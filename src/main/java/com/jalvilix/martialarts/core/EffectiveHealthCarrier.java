package com.jalvilix.martialarts.core;

import net.minecraft.world.entity.LivingEntity;

/// An entity whose authored maximum health may exceed its runtime maximum health.
public interface EffectiveHealthCarrier {
  double effectiveMaxHealth();

  /// Converts authored damage to runtime damage for `target`, scaling it down by the ratio of the
  /// runtime maximum to the authored maximum when the latter is larger.
  static double runtimeAuthoredDamage(LivingEntity target, double authoredDamage) {
    // Non-finite or non-positive damage, or an invalid maximum, yields 0.
    if (!Double.isFinite(authoredDamage) || authoredDamage <= 0) return 0.0;
    if (target instanceof EffectiveHealthCarrier carrier) {
      double effectiveMaximum = carrier.effectiveMaxHealth();
      double runtimeMaximum = target.getMaxHealth();
      if (!Double.isFinite(effectiveMaximum) || effectiveMaximum <= 0 ||
          !Double.isFinite(runtimeMaximum) || runtimeMaximum <= 0) return 0.0;
      // The ratio is capped at 1, so damage never scales up. For example, authored 30 with runtime
      // 100 and effective 400 gives 7.5.
      return authoredDamage * Math.min(1.0, runtimeMaximum / effectiveMaximum);
    }
    return authoredDamage;
  }

  static double runtimeDamageFloor(LivingEntity target, double authoredDamage) {
    return runtimeAuthoredDamage(target, authoredDamage);
  }
}
