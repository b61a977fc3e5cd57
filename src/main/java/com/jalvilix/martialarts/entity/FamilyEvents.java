/*
 * A child entity is created, placed standing centred on top of the given block, and given the
 * owner, a random gender and a name from the gender's table. It is then added to the world with
 * heart particles and a level-up sound. The gendered birth message goes only to an owner found on
 * this level.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.NameTables;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;

/** Spawns a newborn child and tells its parent about the birth. */
public class FamilyEvents {

    public static void spawnChild(ServerLevel level, BlockPos pos, UUID owner) {
        ChildEntity child = ModEntities.CHILD.get().create(level, EntitySpawnReason.BREEDING);
        // If the entity type fails to create a child, nothing happens: no particles, sound or
        // message.
        if (child == null) return;
        child.snapTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        child.setOwner(owner);
        boolean girl = level.getRandom().nextBoolean();
        child.setFemaleChild(girl);
        child.setCustomName(Component.literal(NameTables.pick(level.getRandom(), girl)));
        level.addFreshEntity(child);
        level.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 2.0, pos.getZ() + 0.5,
                14, 0.6, 0.6, 0.6, 0.1);
        level.playSound(null, pos.getX(), pos.getY(), pos.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0F, 1.4F);
        // A null owner is allowed: the child still spawns, but no message is sent.
        if (owner != null) {
            Player parent = level.getPlayerByUUID(owner);
            if (parent != null) {
                parent.sendSystemMessage(Component.translatable(girl
                        ? "message.martialarts.child_born_girl" : "message.martialarts.child_born_boy"));
            }
        }
    }
}
