/*
 * A dragon tagged as a natural divine spawn, with no ledger entry, must be removed within 20
 * ticks, while an untagged dragon spawned the same way stays.
 */
package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import org.junit.jupiter.api.Test;

class NaturalDivineEncounterServiceTest {
    @Test
    void aNaturalDivineBeastTheLedgerDoesNotHoldIsRemovedAtItsNextCheck() {
        AzureDragonEntity dragon = Host.spawn(ModEntities.AZURE_DRAGON, 5350, 90, 5450);
        // Only this tag marks the dragon as natural; nothing records it in the ledger.
        dragon.getPersistentData().putBoolean(NaturalDivineEncounterService.NATURAL_DIVINE_TAG, true);
        AzureDragonEntity summoned = Host.spawn(ModEntities.AZURE_DRAGON, 5350, 90, 5480);
        Host.run("tick 20");
        assertTrue(dragon.isRemoved());
        assertFalse(summoned.isRemoved());
        summoned.discard();
    }
}
