/*
 * Killing a resident tied to a reclaimable site frees its spawn slot and schedules the site's
 * renewal. A dojo site with one guard slot is registered by hand, a guard is spawned with the site
 * id and slot index in its persistent data, and it is killed. The site must then list no alive
 * slots and have a non-negative ready tick.
 */
package com.jalvilix.martialarts.worldgen.reclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

class StructureReclaimServiceTest {
    @Test
    void aSlainResidentFreesItsSlotAndStartsTheSitesRenewalTimer() {
        BlockPos center = new BlockPos(5350, 64, 5750);
        StructureReclaimData data = StructureReclaimData.get(Host.server());
        // The box reaches 10 blocks from the center on X and Z and runs from 4 below to 12 above
        // it, so the slot's spawn point two blocks east and south lies inside.
        BoundingBox bounds = new BoundingBox(center.getX() - 10, center.getY() - 4, center.getZ() - 10,
                center.getX() + 10, center.getY() + 12, center.getZ() + 10);
        StructureReclaimData.SpawnSlot slot = new StructureReclaimData.SpawnSlot(0, "martialarts:guard",
                center.getX() + 2, center.getY(), center.getZ() + 2, 0.0F, 0.0F, new CompoundTag());
        // Slot 0 starts out listed as alive and the ready tick starts at -1, so both final
        // assertions can only pass if the death changed the site.
        data.put(new StructureReclaimData.Site("t5-dojo", "minecraft:overworld", "martialarts:dojo", bounds,
                center.getX() >> 4, center.getZ() >> 4, List.of(slot), List.of(), List.of(0), -1L, 0, false, ""));
        GuardEntity resident = Host.spawn(ModEntities.GUARD, center.getX() + 2, center.getY(), center.getZ() + 2);
        // These two tags tie the spawned guard to site t5-dojo and slot 0, which is how its death
        // is traced back to the site.
        resident.getPersistentData().putString(StructureReclaimService.SITE_TAG, "t5-dojo");
        resident.getPersistentData().putInt(StructureReclaimService.ENTITY_SLOT_TAG, 0);

        // 100000 points of generic kill damage make sure the guard dies in a single hit, whatever
        // its health.
        resident.hurtServer(Host.level(), Host.level().damageSources().genericKill(), 100000.0F);
        StructureReclaimData.Site site = data.site("t5-dojo");
        assertEquals(List.of(), site.aliveSlots());
        assertTrue(site.readyAtGameTick() >= 0L);
    }
}
