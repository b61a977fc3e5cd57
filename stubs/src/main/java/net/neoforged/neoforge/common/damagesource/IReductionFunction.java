// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common.damagesource;

/** Changes a reduction of a DamageContainer as it is set; returns the new reduction. */
@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
