/*
 * Declares the one bossXp value that each boss type must supply.
 */
package com.jalvilix.martialarts.entity.boss;

public interface BossEntity {
    int bossXp();
}
