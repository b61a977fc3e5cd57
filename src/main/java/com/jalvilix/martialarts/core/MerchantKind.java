/*
 * Names the three merchant roles, each with a lowercase string id, and maps ids back to roles
 * without regard to case.
 */
package com.jalvilix.martialarts.core;

import java.util.Locale;

/**
 * Stable identifiers for the merchant roles.
 */
public enum MerchantKind {
    VILLAGE("village"),
    MARKET("market"),
    DEMONIC("demonic");

    private final String id;

    MerchantKind(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Lowercasing with Locale.ROOT means "Market" finds MARKET. A null or unknown id returns null
     * instead of throwing.
     */
    public static MerchantKind byId(String id) {
        if (id == null) {
            return null;
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        for (MerchantKind kind : values()) {
            if (kind.id.equals(normalized)) {
                return kind;
            }
        }
        return null;
    }
}
