package com.jalvilix.martialarts.core;

import java.util.Locale;

/**
 * Every fighting style a martial artist can learn. The moveset inventory is keyed by these.
 *
 * <p>Polarity is explicit: Tiger, Crane and Dragon are good; Serpent, Demon Spear and Shadow
 * are evil. A path-less player sees every style; a committed cultivator sees the styles
 * matching the path's affinity.
 */
public enum FightingStyle {
  /**
   * byId falls back to NONE for unknown ids.
   */
  NONE(0, false, false),

  // === Good ===
  TIGER(1, false, false),
  CRANE(2, false, false),
  DRAGON(3, false, false),

  // === Evil ===
  SERPENT(4, true, false),
  DEMON_SPEAR(5, true, false),
  SHADOW(6, true, false),

  // === Legendary (good / evil) ===
  PHOENIX(7, false, true),
  THUNDER(8, false, true),
  BLOOD_DEMON(9, true, true),
  VOID(10, true, true);

  private final int id;
  private final boolean evil;
  private final boolean legendary;

  FightingStyle(int id, boolean evil, boolean legendary) {
    this.id = id;
    this.evil = evil;
    this.legendary = legendary;
  }

  public int id() {
    return id;
  }

  public boolean isEvil() {
    return evil;
  }

  public boolean isLegendary() {
    return legendary;
  }

  /// The path affinity of this style: common for NONE, demonic for evil styles, orthodox
  /// otherwise.
  public PathAffinity affinity() {
    if (this == NONE) return PathAffinity.COMMON;
    return evil ? PathAffinity.DEMONIC : PathAffinity.ORTHODOX;
  }

  /// Whether `data` may see this style.
  ///
  /// <p>A player without a path sees every style. Gluttony sees styles it already knows and
  /// those of its own polarity; every other path sees the styles matching its affinity.
  public boolean visibleFor(MartialData data) {
    // NONE is never visible, and null data sees nothing.
    if (this == NONE || data == null) return false;
    if (data.cultivationPath == MartialData.CultivationPath.NONE) return true;
    if (data.cultivationPath == MartialData.CultivationPath.GLUTTONY) {
      // Known styles stay visible even when their polarity differs from the player's.
      return data.movesets.containsKey(this) || evil == data.isEvil();
    }
    return affinity().matches(data.cultivationPath);
  }

  /**
   * Learning follows visibility exactly.
   */
  public boolean learnableFor(MartialData data) {
    return visibleFor(data);
  }

  public static FightingStyle byId(int id) {
    for (var s : values()) if (s.id == id) return s;
    return NONE;
  }

  /**
   * Matches constant names only and is case-sensitive, so "tiger" yields NONE.
   */
  public static FightingStyle byName(String name) {
    try {
      return FightingStyle.valueOf(name);
    } catch (IllegalArgumentException e) {
      return NONE;
    }
  }

  public String translationKey() {
    // ROOT keeps the lowercasing independent of the locale, so DEMON_SPEAR becomes
    // "style.martialarts.demon_spear".
    return "style.martialarts." + name().toLowerCase(java.util.Locale.ROOT);
  }

  public String passiveTranslationKey() {
    return "style.martialarts." + name().toLowerCase(java.util.Locale.ROOT) + ".passive";
  }

  // === Style listings ===

  public static final FightingStyle[] GOOD_STYLES = {TIGER, CRANE, DRAGON};
  public static final FightingStyle[] EVIL_STYLES = {SERPENT, DEMON_SPEAR, SHADOW};
  public static final FightingStyle[] LEGENDARY_GOOD = {PHOENIX, THUNDER};
  public static final FightingStyle[] LEGENDARY_EVIL = {BLOOD_DEMON, VOID};
}
