// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Where the host tells mods what just happened. */
public class EventHooks {
    /** Posts FinalizeSpawnEvent, then finalizes the mob unless a listener cancelled its spawn. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData groupData) {
        FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, reason));
        return event.isCanceled() || event.isSpawnCancelled() ? groupData
                : mob.finalizeSpawn(level, difficulty, reason, groupData);
    }

    /** Posts LivingEntityUseItemEvent.Finish for the used item; returns what is left in hand. */
    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(entity, item));
        return result;
    }

    /** Posts an EntityPlaceEvent for the block now at the snapshot's position; true when a handler cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot replaced, Direction direction) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(replaced, entity)).isCanceled();
    }
}
