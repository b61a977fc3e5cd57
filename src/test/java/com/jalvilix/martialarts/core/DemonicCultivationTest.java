/*
 * Checks that a demonic player gains baleful essence from killing a zombie spawned the way the
 * world spawns mobs, and not from one placed by Host.spawn. The natural zombie is created with the
 * NATURAL reason and passed through NeoForge's spawn finalization hook before it is added to the
 * level.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.event.EventHooks;
import org.junit.jupiter.api.Test;

class DemonicCultivationTest {
    @Test
    void aDemonicPlayerHarvestsEssenceOnlyFromWorldSpawnedHostiles() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        ServerLevel level = Host.level();
        MartialData data = MartialData.get(player);
        data.cultivationPath = MartialData.CultivationPath.DEMONIC;
        Zombie natural = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        natural.setPos(5960, 64, 5020);
        // The spawn finalization runs as for a natural spawn, with null for the group data.
        EventHooks.finalizeMobSpawn(natural, level, level.getCurrentDifficultyAt(natural.blockPosition()),
                EntitySpawnReason.NATURAL, null);
        level.addFreshEntity(natural);
        Zombie summoned = Host.spawn(() -> EntityTypes.ZOMBIE, 5962, 64, 5020);
        Host.run("tick 100");

        // 1000 damage kills a zombie in one hit, and the summoned zombie's death must leave
        // essence at 0.
        summoned.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        assertEquals(0, data.balefulEssence);
        // The natural zombie's death adds exactly one essence.
        natural.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        assertEquals(1, data.balefulEssence);
        Host.run("/martialarts reset");
    }
}
