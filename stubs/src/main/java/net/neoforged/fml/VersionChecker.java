// Stand-in for FML (not served here): only the members this mod calls.
package net.neoforged.fml;

/** No version check runs in the stand-in, so no status is ever reported. */
public class VersionChecker {
    public enum Status {
        ;

        public boolean shouldDraw() { return false; }

        public boolean isAnimated() { return false; }

        public int getSheetOffset() { return 0; }
    }
}
