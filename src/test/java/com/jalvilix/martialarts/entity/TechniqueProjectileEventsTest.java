/*
 * Checks that a technique fireball's explosion sorts its victims by side. A blast sourced from the
 * fireball and its caster must leave the caster's health, the caster's body health and the child
 * he owns untouched, while a nearby zombie is hurt.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.BodyHealthService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TechniqueProjectileEventsTest {
    @Test
    void aTechniqueBlastSparesTheCasterAndTheirChildButHitsAnEnemy() {
        Host.run("/martialarts reset");
        ServerLevel level = Host.level();
        ServerPlayer caster = Host.player();
        caster.teleportTo(5700, 64, 5000);
        ChildEntity child = Host.spawn(ModEntities.CHILD, 5701, 64, 5000);
        // Making the caster the child's owner is what puts the child on the spared side.
        child.setOwner(caster.getUUID());
        Zombie zombie = Host.spawn(() -> EntityTypes.ZOMBIE, 5700, 64, 5001);
        TechniqueFireballEntity fireball = TechniqueFireballEntity.launch(level, caster, new Vec3(1, 0, 0), 1.0F);
        // Centres the blast on the caster's block, so the caster, the child one block east and the
        // zombie one block south all lie inside the 2.0 radius.
        fireball.setPos(5700.5, 64, 5000.5);
        level.addFreshEntity(fireball);
        // Both vanilla health and the mod's body health are recorded, since the blast must leave
        // each unchanged.
        float casterHealth = caster.getHealth();
        double casterBody = BodyHealthService.current(caster);

        // The host's explosion with a calculator that hurts everything in reach: only the handler filters.
        new ServerExplosion(level, fireball, level.damageSources().explosion(fireball, caster),
                new ExplosionDamageCalculator(), fireball.position(), 2.0F).explode();
        assertEquals(casterHealth, caster.getHealth());
        assertEquals(casterBody, BodyHealthService.current(caster));
        assertEquals(child.getMaxHealth(), child.getHealth());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        fireball.discard();
        child.discard();
        zombie.discard();
    }
}
