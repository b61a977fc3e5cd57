// Working replacement for DataFixerUpper (not served here): only the members the stand-in's data reading needs.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Codecs read plain Java values through this: maps, lists, numbers and strings, as a data file's JSON is read. */
public class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();

    private JavaOps() {}

    public Object createNumeric(Number value) {
        return value;
    }

    public Object createBoolean(boolean value) {
        return value;
    }

    public Object createString(String value) {
        return value;
    }

    public Object createList(List<Object> values) {
        return values;
    }

    public Object createMap(Map<String, Object> values) {
        return values;
    }

    public DataResult<Number> getNumberValue(Object input) {
        return input instanceof Number number ? DataResult.success(number) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Object input) {
        return input instanceof String string ? DataResult.success(string) : DataResult.error(() -> "Not a string: " + input);
    }

    @SuppressWarnings("unchecked")
    public DataResult<List<Object>> getList(Object input) {
        return input instanceof List<?> list ? DataResult.success((List<Object>) list) : DataResult.error(() -> "Not a list: " + input);
    }

    @SuppressWarnings("unchecked")
    public DataResult<Map<String, Object>> getMap(Object input) {
        return input instanceof Map<?, ?> map ? DataResult.success((Map<String, Object>) map) : DataResult.error(() -> "Not a map: " + input);
    }
}
