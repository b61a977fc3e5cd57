// Stand-in for FML (not served here): only the members this mod calls.
package net.neoforged.fml;

public class ModList {
}
