// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data: one live instance per SavedDataType, created on first use (or decoded from
 * what was saved before), and encoded through the type's codec into NBT when saved.
 */
public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    /** What a save wrote, by id: the stand-in's "disk". */
    private final Map<Identifier, Tag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            Tag tag = saved.get(type.id());
            return tag == null ? type.constructor().get()
                    : type.codec().parse(NbtOps.INSTANCE, tag).result().orElseGet(type.constructor());
        });
    }

    /** Saves every dirty entry through its codec and waits for the write (here: in memory). */
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) {
                save(type, data);
                data.setDirty(false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void save(SavedDataType<T> type, SavedData data) {
        type.codec().encodeStart(NbtOps.INSTANCE, (T) data).result().ifPresent(tag -> saved.put(type.id(), tag));
    }
}
