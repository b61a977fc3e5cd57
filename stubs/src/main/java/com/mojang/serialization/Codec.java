// Working replacement for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Encodes an A into any format given by DynamicOps and parses it back. */
public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            // BOOL in this stub reads only numbers, with any non-zero int value as true. So a
            // Boolean, such as JavaOps.createBoolean returns, fails with "Not a number" and does
            // not read back. DataFixerUpper reads booleans through DynamicOps.getBooleanValue,
            // which its JavaOps answers for Boolean values.
            return ops.getNumberValue(input).map(number -> number.intValue() != 0);
        }
    };
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                return DataResult.success(ops.createNumeric(input));
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    static Codec<String> sizeLimitedString(int maxLength) {
        Function<String, DataResult<String>> check = value -> value.length() <= maxLength
                ? DataResult.success(value)
                : DataResult.error(() -> "String \"" + value + "\" is too long: " + value.length() + " > " + maxLength);
        return STRING.flatXmap(check, check);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                DataResult<Map<String, T>> result = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    // Each encoded key goes through getStringValue, so a key codec that does not
                    // encode to a string fails the whole map here. DataFixerUpper hands the
                    // encoded keys to the ops as they are.
                    result = result.flatMap(map -> keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue)
                            .flatMap(key -> valueCodec.encodeStart(ops, entry.getValue()).map(value -> {
                                map.put(key, value);
                                return map;
                            })));
                }
                return result.map(ops::createMap);
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    DataResult<Map<K, V>> result = DataResult.success(new LinkedHashMap<>());
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        // The first entry whose key or value fails ends the parse with that error
                        // alone and no map. DataFixerUpper keeps the entries that did parse as a
                        // partial result and reports every failure.
                        result = result.flatMap(map -> keyCodec.parse(ops, ops.createString(entry.getKey()))
                                .flatMap(key -> valueCodec.parse(ops, entry.getValue()).map(value -> {
                                    map.put(key, value);
                                    return map;
                                })));
                    }
                    return result.map(Collections::unmodifiableMap);
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(value -> Codec.this.encodeStart(ops, value));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return Codec.this.parse(ops, input).flatMap(to);
            }
        };
    }

    /** A map whose "type" field (read by this codec) names its kind; the kind's MapCodec reads and writes the other fields. */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        MapCodec<A> typeField = fieldOf("type");
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E input) {
                Map<String, T> fields = new LinkedHashMap<>();
                return typeField.encode(type.apply(input), ops, fields)
                        .flatMap(kind -> ((MapCodec<E>) codec.apply(kind)).encode(input, ops, fields))
                        .map(written -> ops.createMap(fields));
            }

            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> typeField.decode(ops, fields).flatMap(kind -> codec.apply(kind).decode(ops, fields)));
            }
        };
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    /** A list whose size must lie in [minSize, maxSize], checked when encoding and when parsing. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return new Codec<>() {
            private DataResult<Integer> checkSize(int size) {
                return size >= minSize && size <= maxSize ? DataResult.success(size)
                        : DataResult.error(() -> "List size " + size + " outside of range [" + minSize + ":" + maxSize + "]");
            }

            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                DataResult<List<T>> result = checkSize(input.size()).map(size -> new ArrayList<>());
                for (A element : input) {
                    result = result.flatMap(list -> Codec.this.encodeStart(ops, element).map(value -> {
                        list.add(value);
                        return list;
                    }));
                }
                return result.map(ops::createList);
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    DataResult<List<A>> result = checkSize(elements.size()).map(size -> new ArrayList<>());
                    for (T element : elements) {
                        // Parsing stops at the first element that fails, with no partial list, as
                        // in unboundedMap. DataFixerUpper keeps the elements that parsed as a
                        // partial result.
                        result = result.flatMap(list -> Codec.this.parse(ops, element).map(value -> {
                            list.add(value);
                            return list;
                        }));
                    }
                    return result.map(List::copyOf);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name) : Codec.this.parse(ops, value);
            }

            public <T> DataResult<A> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return Codec.this.encodeStart(ops, input).map(value -> {
                    output.put(name, value);
                    return input;
                });
            }
        };
    }

    /** A missing field reads as empty; a present field that does not parse is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : Codec.this.parse(ops, value).map(Optional::of);
            }

            public <T> DataResult<Optional<A>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> output) {
                return input.isEmpty() ? DataResult.success(input) : Codec.this.encodeStart(ops, input.get()).map(value -> {
                    output.put(name, value);
                    return input;
                });
            }
        };
    }

    /** As optionalFieldOf(name), with the default for a missing field; a value equal to the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return optional.decode(ops, input).map(value -> value.orElse(defaultValue));
            }

            public <T> DataResult<A> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                Optional<A> value = Objects.equals(input, defaultValue) ? Optional.empty() : Optional.of(input);
                return optional.encode(value, ops, output).map(written -> input);
            }
        };
    }
}
