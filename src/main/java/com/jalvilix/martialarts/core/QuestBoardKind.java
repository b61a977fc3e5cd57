/*
 * Names the four quest board kinds, each with a string id and a seed salt for offer generation,
 * and splits them by karma. Village and market boards serve karma above -30, bandit and demonic
 * boards karma of -30 or below, so -30 goes only to the evil boards and -29 only to the others.
 * byId matches ids regardless of case and returns null for null or unknown input.
 */
package com.jalvilix.martialarts.core;

import java.util.Locale;

public enum QuestBoardKind {
    VILLAGE("village", 0L),
    BANDIT("bandit", 0x2E5A91D3L),
    DEMONIC("demonic", 0x5C17A6B9L),
    MARKET("market", 0x7B43C2E1L);

    private final String id;
    private final long offerSeedSalt;

    QuestBoardKind(String id, long offerSeedSalt) {
        this.id = id;
        this.offerSeedSalt = offerSeedSalt;
    }

    public String id() { return id; }

    public long offerSeedSalt() { return offerSeedSalt; }

    /**
     * Village and market boards accept karma above -30; bandit and demonic boards accept only
     * karma of -30 or below.
     */
    public boolean acceptsQuestKarma(int karma) {
        boolean trulyEvil = karma <= -30;
        return switch (this) {
            case VILLAGE, MARKET -> !trulyEvil;
            case BANDIT, DEMONIC -> trulyEvil;
        };
    }

    public boolean requiresEvilKarma() {
        return this == BANDIT || this == DEMONIC;
    }

    public static QuestBoardKind byId(String raw) {
        if (raw == null) return null;
        String wanted = raw.toLowerCase(Locale.ROOT);
        for (QuestBoardKind kind : values()) if (kind.id.equals(wanted)) return kind;
        return null;
    }
}
