// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** A list of tags. The getXOr forms give the default when the index is out of range or holds no number. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public Tag get(int index) {
        return tags.get(index);
    }

    public int size() {
        return tags.size();
    }

    public Tag set(int index, Tag tag) {
        return tags.set(index, tag);
    }

    public void add(int index, Tag tag) {
        tags.add(index, tag);
    }

    public Tag remove(int index) {
        return tags.remove(index);
    }

    private Number number(int index, Number defaultValue) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof NumericTag numeric ? numeric.box() : defaultValue;
    }

    public int getIntOr(int index, int defaultValue) {
        return number(index, defaultValue).intValue();
    }

    public float getFloatOr(int index, float defaultValue) {
        return number(index, defaultValue).floatValue();
    }

    public double getDoubleOr(int index, double defaultValue) {
        return number(index, defaultValue).doubleValue();
    }

    public Stream<CompoundTag> compoundStream() {
        return tags.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast);
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.tags.add(tag.copy()));
        return copy;
    }

    /** A type byte, a length and the payloads. */
    public int sizeInBytes() {
        int size = 5;
        for (Tag tag : tags) size += tag.sizeInBytes();
        return size;
    }
}
