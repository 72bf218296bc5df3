// Stand-in for DataFixerUpper: DynamicOps over Gson's JSON tree.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createByte(byte value) { return new JsonPrimitive(value); }
    @Override public JsonElement createShort(short value) { return new JsonPrimitive(value); }
    @Override public JsonElement createInt(int value) { return new JsonPrimitive(value); }
    @Override public JsonElement createLong(long value) { return new JsonPrimitive(value); }
    @Override public JsonElement createFloat(float value) { return new JsonPrimitive(value); }
    @Override public JsonElement createDouble(double value) { return new JsonPrimitive(value); }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(object::add);
        return object;
    }

    /**
     * Whole numbers become int (or long when too big for an int), other numbers double, and
     * booleans a byte 1 or 0, since a tree format like NBT has no booleans.
     */
    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input == null || input.isJsonNull()) return outOps.empty();
        if (input.isJsonObject()) {
            Map<String, U> entries = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : input.getAsJsonObject().entrySet()) {
                entries.put(e.getKey(), convertTo(outOps, e.getValue()));
            }
            return outOps.createMap(entries);
        }
        if (input.isJsonArray()) {
            return outOps.createList(input.getAsJsonArray().asList().stream().map(e -> convertTo(outOps, e)));
        }
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isBoolean()) return outOps.createByte((byte) (p.getAsBoolean() ? 1 : 0));
        if (p.isString()) return outOps.createString(p.getAsString());
        double d = p.getAsDouble();
        if (d == Math.rint(d) && !Double.isInfinite(d) && !p.getAsString().contains(".")) {
            long l = p.getAsLong();
            // Whole numbers become only int or long here, unlike DataFixerUpper's JsonOps, which
            // picks the smallest of byte, short, int and long.
            return l == (int) l ? outOps.createInt((int) l) : outOps.createLong(l);
        }
        return outOps.createDouble(d);
    }

    @Override
    public String toString() { return "JSON"; }
}
