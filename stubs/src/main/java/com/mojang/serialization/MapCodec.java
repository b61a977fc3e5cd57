// Working replacement for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes some named fields of a map (a record's fields, or one field). */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Puts this codec's fields into output; the result is the input or an error. */
    public abstract <T> DataResult<A> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    public Codec<A> codec() {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                Map<String, T> fields = new LinkedHashMap<>();
                return MapCodec.this.encode(input, ops, fields).map(written -> ops.createMap(fields));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> MapCodec.this.decode(ops, fields));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
