// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

/** A fixed list of holders. */
public class HolderSet<T> {
    private final List<Holder<T>> holders;

    private HolderSet(List<Holder<T>> holders) {
        this.holders = holders;
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new HolderSet<>(List.of(holders));
    }

    public boolean contains(Holder<T> holder) {
        return holders.contains(holder);
    }

    public Stream<Holder<T>> stream() {
        return holders.stream();
    }
}
