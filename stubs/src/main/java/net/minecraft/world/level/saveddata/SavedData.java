// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        this.dirty = true;
    }

    /** Host side: the data storage writes only dirty entries and clears the mark. */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
