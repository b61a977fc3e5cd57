/*
 * Stores in each server-side mob's persistent data the reason it entered the world, and answers
 * whether that origin counts as a world spawn for the baleful feature. FinalizeSpawnEvent records
 * the reason at spawn finalization. EntityJoinLevelEvent fills in untagged mobs from their own
 * spawn type; otherwise it stores LEGACY_UNKNOWN if the mob was loaded from disk and an
 * authored-synthetic mark if not. isEligibleForBaleful reads the stored tag back.
 */
package com.jalvilix.martialarts.core;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

@EventBusSubscriber(modid = "martialarts")
public final class HostileSpawnOrigin {
    private static final String ORIGIN_TAG = "MartialBalefulSpawnOrigin";
    private static final String SOURCE_TAG = "MartialBalefulSyntheticSource";
    public static final String AUTHORED_SYNTHETIC = "AUTHORED_SYNTHETIC";
    public static final String LEGACY_UNKNOWN = "LEGACY_UNKNOWN";

    /**
     * Only these reasons make a mob eligible; any reason outside this set is refused.
     */
    private static final Set<EntitySpawnReason> WORLD_ORIGINS = EnumSet.of(
            EntitySpawnReason.NATURAL, EntitySpawnReason.CHUNK_GENERATION, EntitySpawnReason.STRUCTURE,
            EntitySpawnReason.PATROL, EntitySpawnReason.REINFORCEMENT, EntitySpawnReason.JOCKEY);
    /**
     * Checked before WORLD_ORIGINS. The two sets share no reason, so this order only shortcuts the
     * denial.
     */
    private static final Set<EntitySpawnReason> SYNTHETIC_ORIGINS = EnumSet.of(
            EntitySpawnReason.SPAWNER, EntitySpawnReason.TRIAL_SPAWNER, EntitySpawnReason.COMMAND,
            EntitySpawnReason.TRIGGERED, EntitySpawnReason.EVENT, EntitySpawnReason.MOB_SUMMONED,
            EntitySpawnReason.BREEDING, EntitySpawnReason.CONVERSION, EntitySpawnReason.BUCKET,
            EntitySpawnReason.SPAWN_ITEM_USE, EntitySpawnReason.DISPENSER, EntitySpawnReason.LOAD,
            EntitySpawnReason.DIMENSION_TRAVEL);

    private HostileSpawnOrigin() {}

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        recordSpawnReason(event.getEntity(), event.getSpawnType());
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        // An existing tag wins, so a reason recorded at finalization, or a synthetic mark set
        // before joining, is never overwritten here.
        if (!originId(mob).isEmpty()) return;
        if (mob.getSpawnType() != null) {
            recordSpawnReason(mob, mob.getSpawnType());
        } else if (event.loadedFromDisk()) {
            mob.getPersistentData().putString(ORIGIN_TAG, LEGACY_UNKNOWN);
        } else {
            // Mobs added without passing FinalizeSpawnEvent are marked as
            // authored synthetic spawns.
            markAuthoredSynthetic(mob, "unfinalized");
        }
    }

    public static void recordSpawnReason(Mob mob, EntitySpawnReason reason) {
        if (mob == null || reason == null) return;
        mob.getPersistentData().putString(ORIGIN_TAG, reason.name());
        // Overwrites any earlier tag and drops the source. A markAuthoredSynthetic call therefore
        // has to come after finalization for the synthetic mark to survive.
        mob.getPersistentData().remove(SOURCE_TAG);
    }

    /**
     * Entities that are not mobs are ignored. A null or blank source is stored as "unspecified".
     */
    public static void markAuthoredSynthetic(Entity entity, String source) {
        if (!(entity instanceof Mob mob)) return;
        mob.getPersistentData().putString(ORIGIN_TAG, AUTHORED_SYNTHETIC);
        mob.getPersistentData().putString(SOURCE_TAG, source == null || source.isBlank() ? "unspecified" : source);
    }

    public static boolean isEligibleForBaleful(Entity entity) {
        String origin = originId(entity);
        // Untagged, authored and legacy mobs are refused before any set lookup. A mob tagged
        // "NATURAL" passes, and one tagged "SPAWNER" is refused.
        if (origin.isEmpty() || AUTHORED_SYNTHETIC.equals(origin) || LEGACY_UNKNOWN.equals(origin)) return false;
        for (EntitySpawnReason denied : SYNTHETIC_ORIGINS) if (denied.name().equals(origin)) return false;
        for (EntitySpawnReason allowed : WORLD_ORIGINS) if (allowed.name().equals(origin)) return true;
        return false;
    }

    public static String originId(Entity entity) {
        if (entity == null) return "";
        // A missing tag reads as the empty string, which the other methods treat as no recorded
        // origin.
        return entity.getPersistentData().getString(ORIGIN_TAG).orElse("");
    }
}
