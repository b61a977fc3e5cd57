package com.jalvilix.martialarts.core;

/**
 * Practice affinity matched against a cultivation path. COMMON matches
 * every path.
 */
public enum PathAffinity {
    COMMON,
    ORTHODOX,
    DEMONIC,
    GLUTTONY;

    /**
     * COMMON matches any path, including null. Every other value needs the exactly matching path,
     * so a null path matches only COMMON.
     */
    public boolean matches(MartialData.CultivationPath realmPath) {
        return this == COMMON
                || (this == ORTHODOX && realmPath == MartialData.CultivationPath.ORTHODOX)
                || (this == DEMONIC && realmPath == MartialData.CultivationPath.DEMONIC)
                || (this == GLUTTONY && realmPath == MartialData.CultivationPath.GLUTTONY);
    }
}
