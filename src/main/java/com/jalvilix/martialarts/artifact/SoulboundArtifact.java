/*
 * Contract used by the soulbound event handlers: bindOrGetOwner yields an owner UUID, isCanonical
 * confirms a stack is valid for that owner, and sameArtifact matches a candidate stack against a
 * wanted one.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Implemented by artifacts whose identity can never be transferred.
 */
public interface SoulboundArtifact {
    Optional<UUID> bindOrGetOwner(ServerPlayer player, ItemStack stack);

    boolean isCanonical(MinecraftServer server, ItemStack stack, UUID expectedOwner);

    boolean sameArtifact(ItemStack wanted, ItemStack candidate);
}
