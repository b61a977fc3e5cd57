/*
 * Resolves who owns an entity and whether two entities count as allies, covering beast bonds,
 * cultivation puppets and vanilla tamed or ownable mobs. Every check goes through ownerId, which
 * tries four sources in order: a verified beast bond, a puppet's own owner id, a tame animal's
 * owner, then any ownable entity's owner. isOwnedBy, sameOwner, ownerAndCompanion and allied
 * compare the ids it returns. responsiblePlayer uses them to credit damage dealt by a companion to
 * its owner.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.beasttaming.BeastBondLedgerData;
import com.jalvilix.martialarts.beasttaming.BeastBondState;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/** Provenance-aware ownership for summons and bonded beasts. */
public final class OwnedCompanions {
    private OwnedCompanions() {}

    public static boolean isBondedBeast(Entity entity) {
        return bondedOwnerId(entity).isPresent();
    }

    public static Optional<UUID> bondedOwnerId(Entity entity) {
        if (entity == null || !entity.hasData(ModAttachments.BEAST_BOND)) return Optional.empty();
        BeastBondState state = entity.getExistingDataOrNull(ModAttachments.BEAST_BOND);
        if (state == null || !state.bonded()) return Optional.empty();
        // On the server the attachment alone is not enough: the bond is ignored unless the
        // server's bond ledger matches this entity's state. On the client the attachment is taken
        // as it is.
        if (entity.level() instanceof ServerLevel level && !BeastBondLedgerData.get(level.getServer())
                .matches(entity.getUUID(), state)) {
            return Optional.empty();
        }
        return state.ownerUuid();
    }

    public static Optional<UUID> ownerId(Entity entity) {
        Optional<UUID> bondedOwner = bondedOwnerId(entity);
        // Checked first, so a bonded beast reports its bond owner even if it is also a tamed or
        // ownable mob with a different owner.
        if (bondedOwner.isPresent()) return bondedOwner;
        if (entity instanceof CultivationPuppetEntity puppet) return Optional.ofNullable(puppet.ownerId());
        // An untamed animal counts as unowned here, even if it still holds an owner reference.
        if (entity instanceof TamableAnimal tame && tame.isTame() && tame.getOwnerReference() != null) {
            return Optional.of(tame.getOwnerReference().getUUID());
        }
        if (entity instanceof OwnableEntity ownable && ownable.getOwnerReference() != null) {
            return Optional.of(ownable.getOwnerReference().getUUID());
        }
        return Optional.empty();
    }

    public static boolean isOwnedBy(Entity companion, Player owner) {
        return companion != null && owner != null && ownerId(companion).filter(owner.getUUID()::equals).isPresent();
    }

    public static boolean sameOwner(Entity first, Entity second) {
        Optional<UUID> firstOwner = ownerId(first);
        // Two unowned entities are never the same owner, because an empty first id fails before
        // the equality test.
        return firstOwner.isPresent() && firstOwner.equals(ownerId(second));
    }

    public static boolean ownerAndCompanion(Entity first, Entity second) {
        if (first == null || second == null) return false;
        return (first instanceof Player player && isOwnedBy(second, player))
                || (second instanceof Player secondPlayer && isOwnedBy(first, secondPlayer));
    }

    public static boolean allied(Entity first, Entity second) {
        return ownerAndCompanion(first, second) || sameOwner(first, second);
    }

    public static Optional<ServerPlayer> responsiblePlayer(DamageSource source) {
        if (source == null) return Optional.empty();
        // The causing entity is preferred over the direct one, so a projectile launched by a
        // companion is traced back to that companion.
        Entity actor = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (actor instanceof ServerPlayer serverPlayer) return Optional.of(serverPlayer);
        if (actor == null || !(actor.level() instanceof ServerLevel level)) return Optional.empty();
        // Looks the owner up in the server's player list and drops owners not found there, so
        // damage by a companion of an absent owner is credited to no one.
        return ownerId(actor).map(level.getServer().getPlayerList()::getPlayer).filter(Objects::nonNull);
    }
}
