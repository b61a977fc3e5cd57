/*
 * Checks the beast bond ledger on its own, outside any saved world: capacity use, which bonds
 * count as active under a given capacity, admission checks and the codec round trip. Bonds are
 * added with timestamps 1, 2 and 3, which fixes their age order.
 */
package com.jalvilix.martialarts.beasttaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

class BeastBondLedgerDataTest {
    @Test
    void bondsAreActiveOldestFirstUntilOneNoLongerFitsAndSurviveASaveAndLoad() {
        Host.server();
        BeastBondLedgerData ledger = new BeastBondLedgerData();
        UUID owner = UUID.randomUUID();
        UUID wolf = UUID.randomUUID();
        UUID stone = UUID.randomUUID();
        UUID boar = UUID.randomUUID();
        add(ledger, owner, wolf, BeastTamingProfiles.Species.DIRE_WOLF, 1L);
        add(ledger, owner, stone, BeastTamingProfiles.Species.STONE_BEAST, 2L);
        add(ledger, owner, boar, BeastTamingProfiles.Species.SPIRIT_BOAR, 3L);
        assertEquals(7, ledger.usedCapacity(owner));
        // Active bonds are taken oldest first while they fit. At capacity 6 the wolf and the stone
        // beast fit and the boar does not; at 5 only the wolf does.
        assertEquals(Set.of(wolf, stone), ledger.activeBeasts(owner, 6));
        assertEquals(Set.of(wolf), ledger.activeBeasts(owner, 5));
        assertEquals(BeastBondLedgerData.AdmissionCode.ALREADY_BONDED, ledger.preflight(owner, wolf, 1, 8).code());
        // Used capacity is 7, so a cost of 2 against a limit of 8 makes 9 and is refused as
        // CAPACITY.
        assertEquals(BeastBondLedgerData.AdmissionCode.CAPACITY, ledger.preflight(owner, UUID.randomUUID(), 2, 8).code());
        // With a second UUID that does not match the stored one, removeExact removes nothing, so
        // the boar is still present after loading.
        assertTrue(ledger.removeExact(owner, boar, UUID.randomUUID()).isEmpty());

        Tag saved = BeastBondLedgerData.CODEC.encodeStart(NbtOps.INSTANCE, ledger).getOrThrow();
        BeastBondLedgerData loaded = BeastBondLedgerData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow();
        // The loaded ledger keeps the bonds in the order they were added.
        assertEquals(List.of(wolf, stone, boar), loaded.recordsFor(owner).stream().map(BeastBondLedgerData.BondRecord::beastUuid).toList());
        assertEquals(7, loaded.usedCapacity(owner));
    }

    private static void add(BeastBondLedgerData ledger, UUID owner, UUID beast, BeastTamingProfiles.Species species, long now) {
        assertTrue(ledger.add(owner, beast, UUID.randomUUID(), species, species.path(), "minecraft:overworld",
                BlockPos.ZERO, now, 0, 8).success());
    }
}
