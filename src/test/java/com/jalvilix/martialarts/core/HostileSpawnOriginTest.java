/*
 * Checks how zombies are tagged with a spawn origin, and that only world-spawned ones may become
 * baleful. A zombie created as NATURAL and run through finalizeMobSpawn reads "NATURAL" and is
 * eligible. One created by COMMAND and added directly reads AUTHORED_SYNTHETIC and is not
 * eligible. A LOAD zombie that only receives a join event marked as loaded from disk reads
 * LEGACY_UNKNOWN.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class HostileSpawnOriginTest {
    @Test
    void onlyWorldSpawnedMobsAreEligibleForBalefulStatus() {
        ServerLevel level = Host.level();
        BlockPos pos = new BlockPos(5900, 64, 5000);
        Zombie natural = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        // finalizeMobSpawn is what a natural spawn goes through before the entity is added. That
        // step is why this zombie counts as NATURAL.
        EventHooks.finalizeMobSpawn(natural, level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
        level.addFreshEntity(natural);
        assertEquals("NATURAL", HostileSpawnOrigin.originId(natural));
        assertTrue(HostileSpawnOrigin.isEligibleForBaleful(natural));

        Zombie spawned = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        spawned.setPos(5901, 64, 5000);
        // This zombie is added without finalizing, as a command-summoned mob would be, and it ends
        // up tagged as authored.
        level.addFreshEntity(spawned);
        assertEquals(HostileSpawnOrigin.AUTHORED_SYNTHETIC, HostileSpawnOrigin.originId(spawned));
        assertFalse(HostileSpawnOrigin.isEligibleForBaleful(spawned));

        Zombie legacy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.LOAD);
        // The last constructor argument marks the entity as loaded from disk. An entity arriving
        // that way with no recorded origin gets the legacy tag.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(legacy, level, true));
        assertEquals(HostileSpawnOrigin.LEGACY_UNKNOWN, HostileSpawnOrigin.originId(legacy));
        // Only the two zombies that were added to the level are discarded. The legacy one was
        // never added.
        natural.discard();
        spawned.discard();
    }
}
