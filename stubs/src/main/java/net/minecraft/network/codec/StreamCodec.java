// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.codec;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Writes a value of type V to a buffer of type B and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /**
     * Takes a java.util.function BiConsumer and Function here, where Minecraft's form takes its
     * own StreamEncoder and StreamDecoder interfaces.
     */
    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return decoder.apply(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.accept(buf, value);
            }
        };
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) {
        return operation.apply(this);
    }

    /** Turns a codec of S into a codec of T (e.g. ByteBufCodecs.list). */
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            Function<T1, C> constructor) {
        return Composite.of(List.of(c1), List.of(g1), v -> constructor.apply((T1) v[0]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            BiFunction<T1, T2, C> constructor) {
        return Composite.of(List.of(c1, c2), List.of(g1, g2), v -> constructor.apply((T1) v[0], (T2) v[1]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Function3<T1, T2, T3, C> constructor) {
        return Composite.of(List.of(c1, c2, c3), List.of(g1, g2, g3), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            Function4<T1, T2, T3, T4, C> constructor) {
        return Composite.of(List.of(c1, c2, c3, c4), List.of(g1, g2, g3, g4), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            Function5<T1, T2, T3, T4, T5, C> constructor) {
        return Composite.of(List.of(c1, c2, c3, c4, c5), List.of(g1, g2, g3, g4, g5), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            Function6<T1, T2, T3, T4, T5, T6, C> constructor) {
        return Composite.of(List.of(c1, c2, c3, c4, c5, c6), List.of(g1, g2, g3, g4, g5, g6), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            StreamCodec<? super B, T7> c7, Function<C, T7> g7,
            Function7<T1, T2, T3, T4, T5, T6, T7, C> constructor) {
        return Composite.of(List.of(c1, c2, c3, c4, c5, c6, c7), List.of(g1, g2, g3, g4, g5, g6, g7), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
    }

    /** The shared body of the composite forms: each part encoded in order, then the constructor. */
    final class Composite {
        private Composite() {
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        static <B, C> StreamCodec<B, C> of(List<StreamCodec<? super B, ?>> codecs, List<Function<C, ?>> getters,
                Function<Object[], C> constructor) {
            return new StreamCodec<>() {
                @Override
                public C decode(B buf) {
                    Object[] values = new Object[codecs.size()];
                    for (int i = 0; i < values.length; i++) values[i] = codecs.get(i).decode(buf);
                    return constructor.apply(values);
                }

                @Override
                public void encode(B buf, C value) {
                    for (int i = 0; i < codecs.size(); i++) ((StreamCodec) codecs.get(i)).encode(buf, getters.get(i).apply(value));
                }
            };
        }
    }

    /**
     * Function3 to Function7 are nested here; Minecraft's composite forms take the Function3 to
     * Function7 types from DataFixerUpper's com.mojang.datafixers.util package.
     */
    @FunctionalInterface
    interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    @FunctionalInterface
    interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    @FunctionalInterface
    interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }
}
