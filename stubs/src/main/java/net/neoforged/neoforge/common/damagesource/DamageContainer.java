// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public enum Reduction {
        ;
    }
}
