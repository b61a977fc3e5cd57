/*
 * Smoke-tests the whole entity registry and the beast loot tables. The first test creates one
 * entity of each of the 52 types, spaced apart, ticks them, saves each, loads the save and saves
 * again, and compares the two saves. The second test kills three beasts with a player attack and
 * counts each species' drops. Both tests discard what they spawned.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.item.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

class ModEntitiesTest {
    @Test
    void everyRegisteredTypeIsCreatedTickedSavedAndLoaded() {
        ServerLevel level = Host.level();
        List<Identifier> ids = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> id.getNamespace().equals("martialarts")).toList();
        // The count of registered types is fixed at 52, so adding or removing a type fails here
        // until the number is updated.
        assertEquals(52, ids.size());
        List<Entity> spawned = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(ids.get(i)).create(level, EntitySpawnReason.COMMAND);
            assertNotNull(entity, ids.get(i).toString());
            // Each type stands 8 blocks further along x than the one before.
            entity.setPos(5000 + 8 * i, 64, 5000);
            assertTrue(level.addFreshEntity(entity), ids.get(i).toString());
            spawned.add(entity);
        }
        // The 40 ticks' output must contain no "Exception", so no type may fail while ticking.
        String out = Host.run("tick 40");
        assertFalse(out.contains("Exception"), out);
        for (Entity entity : spawned) {
            String id = EntityType.getKey(entity.getType()).toString();
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            // An entity may remove itself while ticking; any entity still present must save
            // successfully.
            assertTrue(entity.isRemoved() || entity.save(saved), id);
            if (entity.isRemoved()) continue;
            // The loaded copy is never added to the level; it is only saved again for comparison.
            Entity loaded = EntityType.loadEntityRecursive(entity.getType(), saved.buildResult(), level,
                    EntitySpawnReason.LOAD, e -> e);
            TagValueOutput again = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            loaded.save(again);
            // Some types rebuild their attributes on load, and health is clamped to the rebuilt maximum.
            CompoundTag before = saved.buildResult();
            CompoundTag after = again.buildResult();
            // Both tags drop these two keys, so the comparison covers every other saved field.
            for (String rebuilt : new String[] {"Health", "attributes"}) {
                before.remove(rebuilt);
                after.remove(rebuilt);
            }
            // Whatever else a type writes must come back unchanged after one load and save.
            assertEquals(before, after, id);
            entity.discard();
        }
    }

    @Test
    void aBeastKilledByThePlayerDropsItsSpeciesLoot() {
        ServerLevel level = Host.level();
        LivingEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, 5400, 64, 5100);
        LivingEntity wolf = Host.spawn(ModEntities.DIRE_WOLF, 5420, 64, 5100);
        LivingEntity roc = Host.spawn(ModEntities.STORM_ROC, 5440, 64, 5100);
        for (LivingEntity beast : List.of(boar, wolf, roc)) {
            // 100000 damage from a player attack kills each beast in one hit, so the drops come
            // from player kills.
            beast.hurtServer(level, level.damageSources().playerAttack(Host.player()), 100000.0F);
            assertTrue(beast.isRemoved());
        }
        // Each beast must drop exactly one item of each kind listed for its species.
        assertEquals(1, Host.dropped(boar, ModItems.SPIRIT_BOAR_MEAT.get()));
        assertEquals(1, Host.dropped(wolf, ModItems.DIRE_WOLF_MEAT.get()));
        assertEquals(1, Host.dropped(wolf, ModItems.DIRE_WOLF_FANG.get()));
        assertEquals(1, Host.dropped(roc, ModItems.STORM_FEATHER.get()));
        for (LivingEntity beast : List.of(boar, wolf, roc)) {
            // Drops within three blocks of each dead beast are discarded so they cannot show up in
            // later counts.
            level.getEntitiesOfClass(ItemEntity.class, beast.getBoundingBox().inflate(3.0D), drop -> true).forEach(Entity::discard);
        }
    }
}
