/*
 * Holds the few appearance values clients need to draw a player. The server builds it from the
 * player and its MartialData and stores it as an attachment. The compact constructor clamps every
 * field, so values from from, DEFAULT and the stream codec all fall in the same ranges. sync
 * writes the attachment only when the new record differs.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.family.PlayerLineageService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The small cross-side slice of progression that client visuals interpret.
 */
public record PublicAppearance(boolean female,
                               int chestSize,
                               long pregnantUntilDay,
                               boolean wearingBackpack,
                               int playerPregnancyPercent,
                               boolean auraOn,
                               int auraColor) {
    public static final PublicAppearance DEFAULT =
            new PublicAppearance(false, 0, -1L, false, 0, false, 0xFFFFFF);

    public static final StreamCodec<RegistryFriendlyByteBuf, PublicAppearance> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                // Reader and writer are positional, so the field order here must match the reader
                // below.
                buf.writeBoolean(value.female);
                // Written as single bytes and read back unsigned; the constructor's clamps to 0–2
                // and 0–100 keep both within a byte.
                buf.writeByte(value.chestSize);
                buf.writeLong(value.pregnantUntilDay);
                buf.writeBoolean(value.wearingBackpack);
                buf.writeByte(value.playerPregnancyPercent);
                buf.writeBoolean(value.auraOn);
                buf.writeInt(value.auraColor);
            },
            buf -> new PublicAppearance(
                    buf.readBoolean(),
                    buf.readUnsignedByte(),
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readUnsignedByte(),
                    buf.readBoolean(),
                    buf.readInt()));

    public PublicAppearance {
        // Example: chestSize 5 becomes 2, and -3 becomes 0.
        chestSize = Math.max(0, Math.min(2, chestSize));
        pregnantUntilDay = Math.max(-1L, pregnantUntilDay);
        playerPregnancyPercent = Math.max(0, Math.min(100, playerPregnancyPercent));
        // Keeps only the low 24 RGB bits: 0xFF112233 becomes 0x112233.
        auraColor &= 0x00FFFFFF;
    }

    public static PublicAppearance from(Player player, MartialData data) {
        // Only a ServerPlayer gets the alignment-based color and real pregnancy progress; other
        // players fall back to the style color and 0 percent.
        int color = player instanceof ServerPlayer sp
                ? AuraAlignmentService.auraColor(sp, data)
                : MartialData.auraColor(data.style);
        return new PublicAppearance(data.isFemale(),
                data.chestSize,
                data.pregnantUntilDay,
                AccessorySlot.isWearingBackpack(player),
                player instanceof ServerPlayer sp
                        ? PlayerLineageService.pregnancyProgressPercent(sp)
                        : 0,
                data.auraOn,
                color);
    }

    public static void sync(Player player, MartialData data) {
        if (player.level().isClientSide()) return;
        PublicAppearance next = from(player, data);
        PublicAppearance current = player.getExistingDataOrNull(ModAttachments.PUBLIC_APPEARANCE.get());
        // Record equals compares every field, and a missing current value always differs, so the
        // first sync always writes.
        if (!next.equals(current)) {
            player.setData(ModAttachments.PUBLIC_APPEARANCE.get(), next);
        }
    }
}
