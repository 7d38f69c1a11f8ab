// Stand-in for Minecraft's block model read from JSON (textures and elements); not the game's code.
package net.minecraft;

import java.io.Reader;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.joml.Vector3f;

public final class class_793 implements class_1100 {
    private final Map<String, String> textures;
    private final List<Element> elements;

    private class_793(Map<String, String> textures, List<Element> elements) {
        this.textures = Map.copyOf(textures);
        this.elements = List.copyOf(elements);
    }

    /** deserialize; malformed input throws JsonParseException */
    public static class_793 method_3437(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, String> textures = new LinkedHashMap<>();
        // Only the textures and elements keys are read here; keys the game's loader also reads,
        // such as parent, display and ambientocclusion, are ignored by this stub.
        if (root.has("textures")) {
            root.getAsJsonObject("textures").entrySet().forEach(entry -> textures.put(entry.getKey(), entry.getValue().getAsString()));
        }
        JsonArray rawElements = root.has("elements") ? root.getAsJsonArray("elements") : new JsonArray();
        return new class_793(textures, rawElements.asList().stream().map(raw -> element(raw.getAsJsonObject())).toList());
    }

    public Map<String, String> textures() {
        return textures;
    }

    public List<Element> elements() {
        return elements;
    }

    private static Element element(JsonObject raw) {
        Vector3f from = vector(raw.getAsJsonArray("from"));
        Vector3f to = vector(raw.getAsJsonArray("to"));
        Rotation rotation = null;
        if (raw.has("rotation")) {
            JsonObject rot = raw.getAsJsonObject("rotation");
            class_2350.class_2351 axis = switch (rot.get("axis").getAsString()) {
                case "x" -> class_2350.class_2351.field_11048;
                case "y" -> class_2350.class_2351.field_11052;
                case "z" -> class_2350.class_2351.field_11051;
                default -> throw new JsonParseException("invalid rotation axis");
            };
            rotation = new Rotation(vector(rot.getAsJsonArray("origin")), axis, rot.get("angle").getAsFloat(),
                    rot.has("rescale") && rot.get("rescale").getAsBoolean());
        }
        Map<class_2350, Face> faces = new EnumMap<>(class_2350.class);
        for (Map.Entry<String, JsonElement> entry : raw.getAsJsonObject("faces").entrySet()) {
            JsonObject face = entry.getValue().getAsJsonObject();
            float[] uv = null;
            if (face.has("uv")) {
                JsonArray array = face.getAsJsonArray("uv");
                uv = new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat()};
            }
            // Unlike the game, this stub drops each face's cullface and accepts any face rotation,
            // while the game rejects rotations other than 0, 90, 180 and 270.
            faces.put(class_2350.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), new Face(face.get("texture").getAsString(), uv,
                    face.has("rotation") ? face.get("rotation").getAsInt() : 0, face.has("tintindex") ? face.get("tintindex").getAsInt() : -1));
        }
        if (faces.isEmpty()) throw new JsonParseException("element has no faces");
        return new Element(from, to, rotation, faces);
    }

    private static Vector3f vector(JsonArray array) {
        if (array == null || array.size() != 3) throw new JsonParseException("expected 3 coordinates");
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    public record Element(Vector3f from, Vector3f to, Rotation rotation, Map<class_2350, Face> faces) {
    }

    public record Rotation(Vector3f origin, class_2350.class_2351 axis, float angle, boolean rescale) {
    }

    /** uv is null when the face takes it from the element's bounds. */
    public record Face(String texture, float[] uv, int rotation, int tintIndex) {
    }
}
