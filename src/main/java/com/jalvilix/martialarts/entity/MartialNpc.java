/*
 * Reports an NPC's current ki and stamina; both maxima default to 100.
 */
package com.jalvilix.martialarts.entity;

public interface MartialNpc {
    int kiEnergy();

    int kiStamina();

    default int kiEnergyMax() {
        return 100;
    }

    default int kiStaminaMax() {
        return 100;
    }
}
