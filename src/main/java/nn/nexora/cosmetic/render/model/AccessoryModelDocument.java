/*
 * Checks accessory model JSON against strict limits and turns it into an AccessoryModel.Source
 * holding a class_793, a bounding box, element and face statistics and an optional animation.
 * parse reads the text with Gson and rejects other model formats. It then checks the root flags,
 * texture size and texture table, and validates each element's faces, coordinates and rotation
 * while collecting its corners. It builds class_793 from a copy of the JSON without the
 * "nxcosmetic" key. If that key is present, animation also builds one class_793 per bone plus one
 * for unclaimed elements, and the bounds come from sampling each bone's keyframes instead of from
 * the plain corners. Every rejection is an IllegalArgumentException made by invalid.
 */
package nn.nexora.cosmetic.render.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.Objects;

import lombok.val;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor keeps it from being instantiated, and parse
 * is the one entry point outside the class.
 */
final class AccessoryModelDocument {
    /**
     * Upper bound on the elements array; parse also rejects an empty array.
     */
    private static final int MAX_ELEMENTS = 512;
    /**
     * Applies to the running total over all elements, checked after each element is added, so
     * parsing stops at the first element that pushes the sum past 3072.
     */
    private static final int MAX_FACES = 3_072;
    /**
     * Bounds each of width and height, which must also be at least 1.
     */
    private static final int MAX_TEXTURE_DIMENSION = 4_096;
    private static final int MAX_BONES = 64;
    private static final int MAX_KEYFRAMES_PER_BONE = 256;
    /**
     * Each interpolated keyframe segment is cut into this many equal steps when bounds are
     * sampled.
     */
    private static final int BOUNDS_SUBDIVISIONS = 8;

    /**
     * Returns null when the root has no "nxcosmetic" key, which makes parse fall back to plain
     * corner bounds; otherwise it validates the extension and splits the elements between bones
     * and a static remainder.
     */
    private @Nullable static AccessoryModelAnimation animation(@NotNull JsonObject root, @NotNull JsonArray elements) {
        if (!root.has("nxcosmetic")) return null;
        val extension = object(root.get("nxcosmetic"), "nxcosmetic");
        only(extension, java.util.Set.of("version", "animation"), "nxcosmetic");
        // integer already limits the range to 1..1, so a fractional, missing or other version
        // fails there.
        if (integer(extension.get("version"), "nxcosmetic version", 1, 1) != 1) throw invalid("unsupported nxcosmetic model version");
        val raw = object(extension.get("animation"), "nxcosmetic animation");
        only(raw, java.util.Set.of("duration", "loop", "interpolation", "bones"), "nxcosmetic animation");
        // number bounds the absolute value by 72000 and the next line rejects zero and negatives,
        // so the duration lies in (0, 72000].
        float duration = number(raw.get("duration"), "animation duration", MAX_ANIMATION_DURATION);
        if (duration <= 0f) throw invalid("animation duration must be greater than zero");
        boolean loop = optionalBoolean(raw, "loop", true);
        // Absent means linear; the value is matched case-insensitively, and the length cap of 6 is
        // just long enough for "linear".
        val interpolation = raw.has("interpolation") ? string(raw, "interpolation", 6).toLowerCase(java.util.Locale.ROOT) : "linear";
        val mode = switch (interpolation) {
            case "linear" -> AccessoryModelAnimation.Interpolation.LINEAR;
            case "step" -> AccessoryModelAnimation.Interpolation.STEP;
            default -> throw invalid("animation interpolation must be linear or step");
        };
        val rawBones = object(raw.get("bones"), "animation bones");
        // The bones object must have between 1 and 64 keys, each key being a bone name.
        if (rawBones.isEmpty() || rawBones.size() > MAX_BONES) throw invalid("animation must contain between 1 and " + MAX_BONES + " bones");
        // Shared across all bones so an element index can be claimed only once in the whole
        // animation.
        val assigned = new boolean[elements.size()];
        val bones = new java.util.ArrayList<AccessoryModelAnimation.Bone>(rawBones.size());
        // Bones are added in the order the JsonObject yields its keys.
        for (val entry : rawBones.entrySet()) {
            val name = entry.getKey();
            if (!BONE_NAME.matcher(name).matches()) throw invalid("animation contains an invalid bone name");
            val bone = object(entry.getValue(), "animation bone " + name);
            only(bone, java.util.Set.of("pivot", "elements", "keyframes"), "animation bone " + name);
            // The pivot may be negative; only its magnitude is capped at 256 per axis.
            val pivot = animationVector(bone.get("pivot"), "animation bone pivot", MAX_COORDINATE, false);
            val rawElements = array(bone, "elements");
            // An empty list is rejected, and since duplicates fail below, a list longer than the
            // element count cannot be valid either.
            if (rawElements.isEmpty() || rawElements.size() > elements.size()) throw invalid("animation bone elements must contain valid element indices");
            val indices = new java.util.ArrayList<Integer>(rawElements.size());
            val seenIndices = new java.util.HashSet<Integer>();
            for (val element : rawElements) {
                // For a model with 3 elements, indices 0 to 2 pass and 3 fails here.
                int index = integer(element, "animation element index", 0, elements.size() - 1);
                if (!seenIndices.add(index)) throw invalid("animation bone contains a duplicate element index");
                if (assigned[index]) throw invalid("model element belongs to more than one animation bone");
                assigned[index] = true;
                indices.add(index);
            }
            // Ticks are checked against this animation's duration, so every bone shares the same
            // time range.
            val keyframes = keyframes(bone, duration);
            // select deep-copies the chosen elements, so each bone's class_793 sees only its own
            // parts and the caller's array is not altered.
            bones.add(new AccessoryModelAnimation.Bone(name, pivot, indices, blockModel(root, select(elements, indices)), keyframes));
        }
        val staticIndices = new java.util.ArrayList<Integer>();
        // Collects, in index order, every element no bone claimed.
        for (int index = 0; index < assigned.length; index++) if (!assigned[index]) staticIndices.add(index);
        // Null when every element belongs to some bone, so no static model is built.
        val fixed = staticIndices.isEmpty() ? null : blockModel(root, select(elements, staticIndices));
        return new AccessoryModelAnimation(duration, loop, mode, fixed, bones);
    }

    /**
     * Validates a bone's keyframe array and returns it as an immutable list with strictly
     * increasing ticks starting at 0.
     */
    private @NotNull static java.util.List<AccessoryModelAnimation.Keyframe> keyframes(
            @NotNull JsonObject bone, float duration) {
        val rawKeyframes = array(bone, "keyframes");
        if (rawKeyframes.isEmpty() || rawKeyframes.size() > MAX_KEYFRAMES_PER_BONE) {
            throw invalid("animation bone must contain between 1 and " + MAX_KEYFRAMES_PER_BONE + " keyframes");
        }
        val result = new java.util.ArrayList<AccessoryModelAnimation.Keyframe>(rawKeyframes.size());
        // Starting below zero lets the first tick, which must be 0, pass the strictly-increasing
        // check.
        float previous = -1f;
        for (val rawKeyframe : rawKeyframes) {
            val raw = object(rawKeyframe, "animation keyframe");
            only(raw, java.util.Set.of("tick", "translation", "rotation", "scale"), "animation keyframe");
            // A keyframe must set at least one channel; the others take neutral defaults below.
            if (!raw.has("translation") && !raw.has("rotation") && !raw.has("scale")) throw invalid("animation keyframe must define translation, rotation or scale");
            float tick = number(raw.get("tick"), "animation keyframe tick", MAX_ANIMATION_DURATION);
            // With duration 40, ticks 0, 10, 10 fail on the repeat, and 0, 50 fails for passing
            // the duration.
            if (tick < 0f || tick > duration || tick <= previous) throw invalid("animation keyframe ticks must be ordered and inside the duration");
            if (result.isEmpty() && tick != 0f) throw invalid("the first animation keyframe must start at tick 0");
            previous = tick;
            // Each channel defaults on its own: missing translation and rotation become ZERO, and
            // missing scale becomes ONE.
            val translation = raw.has("translation")
                    ? animationVector(raw.get("translation"), "animation translation", MAX_COORDINATE, false)
                    : AccessoryModelAnimation.Vec.ZERO;
            val rotation = raw.has("rotation")
                    ? animationVector(raw.get("rotation"), "animation rotation", MAX_ANIMATION_ROTATION, false)
                    : AccessoryModelAnimation.Vec.ZERO;
            // Scale is the only positive-only channel, so a zero or negative axis is rejected
            // rather than collapsing or mirroring the geometry.
            val scale = raw.has("scale")
                    ? animationVector(raw.get("scale"), "animation scale", MAX_ANIMATION_SCALE, true)
                    : AccessoryModelAnimation.Vec.ONE;
            result.add(new AccessoryModelAnimation.Keyframe(tick, new AccessoryModelAnimation.Transform(translation, rotation, scale)));
        }
        return java.util.List.copyOf(result);
    }

    /**
     * Reads a three-number array with each value bounded by maxAbsolute; when positive is set,
     * every component must also be above zero.
     */
    private @NotNull static AccessoryModelAnimation.Vec animationVector(
            JsonElement raw, @NotNull String label, float maxAbsolute, boolean positive) {
        // The null check covers a missing key, since callers pass JsonObject.get results directly.
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() != 3) throw invalid(label + " must contain three coordinates");
        val array = raw.getAsJsonArray();
        val x = number(array.get(0), label, maxAbsolute);
        val y = number(array.get(1), label, maxAbsolute);
        val z = number(array.get(2), label, maxAbsolute);
        if (positive && (x <= 0f || y <= 0f || z <= 0f)) throw invalid(label + " values must be greater than zero");
        return new AccessoryModelAnimation.Vec(x, y, z);
    }

    /**
     * Builds a new array of deep copies of the listed elements in the order given, so later edits
     * never reach the source array.
     */
    private @NotNull static JsonArray select(JsonArray elements, @NotNull java.util.List<Integer> indices) {
        val result = new JsonArray(indices.size());
        for (int index : indices) result.add(elements.get(index).deepCopy());
        return result;
    }

    /**
     * Serializes a deep copy of the root, with the "nxcosmetic" key removed and "elements"
     * replaced, back to text and reads it through class_793.method_3437; any RuntimeException from
     * that call becomes an IllegalArgumentException carrying the cause.
     */
    private static net.minecraft.class_793 blockModel(JsonObject source, JsonArray elements) {
        val raw = source.deepCopy();
        // Removes the extension so method_3437 receives only block-model properties.
        raw.remove("nxcosmetic");
        raw.add("elements", elements.deepCopy());
        try {
            return net.minecraft.class_793.method_3437(new StringReader(raw.toString()));
        } catch (RuntimeException exception) {
            throw invalid("Minecraft rejected the accessory block-model", exception);
        }
    }

    /**
     * Builds the box around every bone's elements, transformed at each sampled tick, plus the
     * unchanged corners of the elements no bone claims.
     */
    private static net.minecraft.class_238 animatedBounds(
            @NotNull java.util.List<java.util.List<org.joml.Vector3f>> elementCorners,
            @NotNull AccessoryModelAnimation animation) {
        val assigned = new boolean[elementCorners.size()];
        val bounds = new BoundsBuilder();
        for (val bone : animation.bones()) {
            // The bone's elements are marked before sampling, so the loop after this one skips
            // them when adding static corners.
            for (int index : bone.elements()) assigned[index] = true;
            for (float tick : boundSampleTicks(animation, bone)) {
                val transform = animation.sample(bone, tick);
                for (int index : bone.elements()) {
                    includeTransformed(bounds, elementCorners.get(index), bone.pivot(), transform);
                }
            }
        }
        for (int index = 0; index < assigned.length; index++) {
            // Unclaimed elements never move, so their precomputed corners are included as they
            // are.
            if (!assigned[index]) elementCorners.get(index).forEach(bounds::include);
        }
        return bounds.build();
    }

    /**
     * Chooses the ticks at which a bone's pose is sampled for bounds; more samples make the box
     * follow interpolated motion more closely.
     */
    private @NotNull static java.util.List<Float> boundSampleTicks(
            @NotNull AccessoryModelAnimation animation, @NotNull AccessoryModelAnimation.Bone bone) {
        val keyframes = bone.keyframes();
        // With step interpolation or a single keyframe, only the keyframe ticks themselves are
        // sampled.
        if (animation.interpolation() == AccessoryModelAnimation.Interpolation.STEP || keyframes.size() == 1) {
            return keyframes.stream().map(AccessoryModelAnimation.Keyframe::tick).toList();
        }
        // Capacity estimate only; the list grows if the count differs.
        val result = new java.util.ArrayList<Float>(keyframes.size() * (BOUNDS_SUBDIVISIONS + 1));
        // Each consecutive pair adds 9 evenly spaced ticks including both ends, so interior
        // keyframe ticks appear twice; repeats only include the same points again and cannot widen
        // the box.
        for (int index = 0; index + 1 < keyframes.size(); index++) {
            addBoundSamples(result, keyframes.get(index).tick(), keyframes.get(index + 1).tick(), true);
        }
        val last = keyframes.getLast();
        result.add(last.tick());
        // For a looping animation whose last keyframe ends before the duration, the tail up to the
        // duration is sampled too, with the duration itself left out.
        if (animation.loop() && last.tick() < animation.duration()) {
            addBoundSamples(result, last.tick(), animation.duration(), false);
        }
        return java.util.List.copyOf(result);
    }

    private static void addBoundSamples(
            @NotNull java.util.List<Float> result, float start, float end, boolean includeEnd) {
        // Example: start 0, end 20 with includeEnd gives steps 0..8, that is 0, 2.5, ... 20;
        // without it steps 0..7 stop at 17.5.
        int limit = BOUNDS_SUBDIVISIONS - (includeEnd ? 0 : 1);
        for (int step = 0; step <= limit; step++) {
            // Computes start + step * (end - start) / 8 with a fused multiply-add.
            result.add(Math.fma((end - start) / BOUNDS_SUBDIVISIONS, step, start));
        }
    }

    /**
     * Moves each corner into pivot-relative space, scales it per axis, rotates it, then adds back
     * the pivot plus the keyframe translation before including it in the box.
     */
    private static void includeTransformed(
            BoundsBuilder bounds, java.util.List<org.joml.@NotNull Vector3f> corners,
            AccessoryModelAnimation.@NotNull Vec pivot, AccessoryModelAnimation.@NotNull Transform transform) {
        val scale = transform.scale();
        val rotation = transform.rotation();
        // JOML rotationXYZ takes radians, and multiplying by 0.017453292f converts the keyframe's
        // degree values.
        val quaternion = new org.joml.Quaternionf().rotationXYZ(
                rotation.x() * 0.017453292f,
                rotation.y() * 0.017453292f,
                rotation.z() * 0.017453292f);
        val translation = transform.translation();
        // The pivot is added back after rotation, together with the translation, so scale and
        // rotation act around the pivot instead of the origin.
        val translationX = pivot.x() + translation.x();
        val translationY = pivot.y() + translation.y();
        val translationZ = pivot.z() + translation.z();
        val point = new org.joml.Vector3f();
        for (val corner : corners) {
            // Example: corner (2,0,0), pivot (1,0,0), scale (2,1,1), no rotation and translation
            // (0,3,0) give (2,0,0), then (3,3,0) once the pivot and translation are added.
            point.set((corner.x() - pivot.x()) * scale.x(),
                    (corner.y() - pivot.y()) * scale.y(),
                    (corner.z() - pivot.z()) * scale.z());
            quaternion.transform(point);
            bounds.include(point.x() + translationX, point.y() + translationY, point.z() + translationZ);
        }
    }

    private AccessoryModelDocument() {}

    /**
     * Defaults to 16 by 16 when the root has no texture_size.
     */
    private record TextureSize(int width, int height) {}

    private static final float MAX_COORDINATE = 256f;
    private static final float MAX_UV = 4_096f;
    /**
     * Caps both the animation duration and every keyframe tick.
     */
    private static final float MAX_ANIMATION_DURATION = 72_000f;
    /**
     * Caps each rotation component of a keyframe, in degrees, at an absolute value of 3600.
     */
    private static final float MAX_ANIMATION_ROTATION = 3_600f;
    private static final float MAX_ANIMATION_SCALE = 16f;
    private static final java.util.Set<String> DIRECTIONS = java.util.Set.of("down","up","north","south","west","east");
    /**
     * The element rotation angle must equal one of these values exactly; for example, 22.5 passes
     * and 22.4 fails.
     */
    private static final java.util.Set<Float> ROTATION_ANGLES = java.util.Set.of(-45f,-22.5f,0f,22.5f,45f);
    private static final java.util.regex.Pattern TEXTURE_KEY = java.util.regex.Pattern.compile("[A-Za-z0-9_.-]{1,128}");
    /**
     * Allows an optional namespace with a colon, followed by a path; ".." is rejected separately
     * in validateTextureDeclaration.
     */
    private static final java.util.regex.Pattern TEXTURE_LOCATION = java.util.regex.Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9/._-]+");
    private static final java.util.regex.Pattern BONE_NAME = java.util.regex.Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    /**
     * Runs the checks in a fixed order: JSON syntax, foreign formats, root properties, textures,
     * then each element, and only after that builds the models and bounds; the first failure
     * throws.
     */
    static AccessoryModel.Source parse(@NotNull String raw) {
        Objects.requireNonNull(raw, "json");
        JsonObject root;
        try {
            val parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) throw invalid("model root must be an object");
            root = parsed.getAsJsonObject();
        } catch (JsonParseException exception) { throw invalid("model contains invalid JSON", exception); }
        // Runs before the property count check, so a file in another format gets the more specific
        // message.
        rejectForeignFormat(root);
        if (root.size() > 64) throw invalid("model root contains too many properties");
        validateOptionalBoolean(root, "ambientocclusion"); validateOptionalBoolean(root, "usesUVRotations"); validateGuiLight(root);
        // Textures are read before elements because faces checks every face reference against this
        // map.
        val textureSize = textureSize(root); val textures = textures(root);
        val elements = array(root, "elements");
        if (elements.isEmpty() || elements.size() > MAX_ELEMENTS) throw invalid("model must contain between 1 and " + MAX_ELEMENTS + " elements");
        val elementCorners = new java.util.ArrayList<java.util.List<org.joml.Vector3f>>(elements.size());
        // elementCorners keeps one list per element, aligned with the element indices for
        // animatedBounds, while allCorners flattens them for the static box.
        java.util.Collection<org.joml.Vector3f> allCorners = new java.util.ArrayList<>(elements.size() * 8);
        int faces = 0;
        int texturedFaces = 0; int rotatedElements = 0; int flatElements = 0;
        for (val item : elements) {
            if (!item.isJsonObject()) throw invalid("model element must be an object");
            val element = item.getAsJsonObject();
            val from = vector(element, "from", MAX_COORDINATE); val to = vector(element, "to", MAX_COORDINATE);
            validateOptionalBoolean(element, "shade"); validateOptionalInteger(element, "light_emission", 0, 15);
            // Both counters receive the same per-element face count.
            val elementFaces = faces(element, textures); faces += elementFaces; texturedFaces += elementFaces;
            if (faces > MAX_FACES) throw invalid("model contains too many faces");
            // An element counts as flat when any axis has equal from and to; for example, from
            // [0,0,0] to [16,0,16] is flat on Y.
            if (from.x() == to.x() || from.y() == to.y() || from.z() == to.z()) flatElements++;
            var corners = corners(from, to);
            // Rotation is applied to the corners before they are stored, so both kinds of bounds
            // see the rotated geometry.
            if (element.has("rotation")) { corners = rotate(corners, element.get("rotation")); rotatedElements++; }
            val immutableCorners = java.util.List.copyOf(corners);
            elementCorners.add(immutableCorners); allCorners.addAll(immutableCorners);
        }
        // The full model keeps every element, including those a bone claims; animation then builds
        // its per-bone models from copies.
        val model = blockModel(root, elements);
        val animation = animation(root, elements);
        // The static box is used when there is no animation; otherwise the sampled box replaces
        // it.
        return new AccessoryModel.Source(model,
                animation == null ? bounds(allCorners) : animatedBounds(elementCorners, animation), elements.size(),
                faces, textureSize.width(), textureSize.height(), texturedFaces, rotatedElements, flatElements, animation);
    }

    /**
     * Rejects any key not in the allowed set, naming the first offending key in the message.
     */
    private static void only(JsonObject value, java.util.Set<String> allowed, @NotNull String context) {
        for (val key : value.keySet()) if (!allowed.contains(key)) throw invalid(context + " contains unsupported property " + key);
    }

    /**
     * Returns the fallback only when the key is absent; a present non-boolean value, including
     * JSON null, is rejected.
     */
    private static boolean optionalBoolean(JsonObject owner, @NotNull String name, boolean fallback) {
        if (!owner.has(name)) return fallback;
        val value = owner.get(name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw invalid(name + " must be a boolean");
        return value.getAsBoolean();
    }

    /**
     * Rejects parents and loaders, a PlayerItem-style document (type "playeritem" in any case, or
     * a "models" key), and other listed foreign keys, then requires an elements key.
     */
    private static void rejectForeignFormat(JsonObject root) {
        if (root.has("parent") || root.has("overrides") || root.has("loader")) throw invalid("accessory models cannot reference an external parent");
        if (root.has("models") || root.has("type") || root.has("format_version") || root.has("minecraft:geometry")) {
            // A missing or non-string type reads as "unknown", so only the "models" key can still
            // trigger the PlayerItem message.
            val type = root.has("type") && root.get("type").isJsonPrimitive() && root.get("type").getAsJsonPrimitive().isString()
                    ? root.get("type").getAsString() : "unknown";
            if ("playeritem".equalsIgnoreCase(type) || root.has("models")) {
                throw invalid("OptiFine PlayerItem is not a Fabric accessory model; use the model asset");
            }
            throw invalid("unsupported accessory model format");
        }
        if (!root.has("elements")) throw invalid("accessory block-model is missing elements");
    }

    /**
     * The length cap of 5 fits both accepted values, and the comparison is case-sensitive.
     */
    private static void validateGuiLight(JsonObject root) {
        if (!root.has("gui_light")) return;
        val value = string(root, "gui_light", 5);
        if (!"front".equals(value) && !"side".equals(value)) throw invalid("gui_light must be front or side");
    }

    /**
     * Both dimensions must be integers from 1 to 4096; fractional values fail in integer.
     */
    private static TextureSize textureSize(JsonObject root) {
        if (!root.has("texture_size")) return new TextureSize(16, 16);
        val raw = root.get("texture_size");
        if (!raw.isJsonArray() || raw.getAsJsonArray().size() != 2) throw invalid("texture_size must contain width and height");
        val values = raw.getAsJsonArray();
        return new TextureSize(integer(values.get(0), "texture width", 1, MAX_TEXTURE_DIMENSION),
                integer(values.get(1), "texture height", 1, MAX_TEXTURE_DIMENSION));
    }

    /**
     * Returns an immutable map from texture key to declared value after checking every entry and
     * resolving every "#" chain.
     */
    private static java.util.Map<String, String> textures(JsonObject root) {
        if (!root.has("textures")) throw invalid("accessory block-model is missing textures");
        val raw = root.get("textures");
        if (!raw.isJsonObject() || raw.getAsJsonObject().isEmpty() || raw.getAsJsonObject().size() > 64) {
            throw invalid("model textures must contain between 1 and 64 entries");
        }
        val declarations = new java.util.HashMap<String, String>();
        // First pass: checks only the shape of each key and value and fills the map.
        raw.getAsJsonObject().entrySet().forEach(entry -> {
            if (!TEXTURE_KEY.matcher(entry.getKey()).matches() || !entry.getValue().isJsonPrimitive()
                    || !entry.getValue().getAsJsonPrimitive().isString() || entry.getValue().getAsString().isBlank()
                    || entry.getValue().getAsString().length() > 256) {
                throw invalid("model contains an invalid texture declaration");
            }
            declarations.put(entry.getKey(), entry.getValue().getAsString());
        });
        // Second pass runs after every key is loaded, so a value may refer to a key declared later
        // in the object.
        declarations.forEach((key, value) -> validateTextureDeclaration(key, value, declarations));
        return java.util.Map.copyOf(declarations);
    }

    /**
     * Follows "#" references from one key until it reaches a plain location; for a -> "#b" and b
     * -> "#a", visiting a again fails as a cycle, and a -> "#a" fails on the first step.
     */
    private static void validateTextureDeclaration(
            @NotNull String key, @NotNull String value, @NotNull java.util.Map<String, String> declarations) {
        val visited = new java.util.HashSet<String>(); visited.add(key); var current = value;
        while (current.startsWith("#")) {
            val reference = current.substring(1);
            if (!TEXTURE_KEY.matcher(reference).matches() || !declarations.containsKey(reference)) {
                throw invalid("model texture references an undeclared local texture");
            }
            if (!visited.add(reference)) throw invalid("model texture declarations contain a cycle");
            current = declarations.get(reference);
        }
        // Only the end of the chain is checked as a location, and any ".." in it is rejected even
        // though the pattern would allow it.
        if (!TEXTURE_LOCATION.matcher(current).matches() || current.contains("..")) {
            throw invalid("model contains an invalid texture location");
        }
    }

    /**
     * Validates every face of one element and returns how many faces it declares, from 1 to 6.
     */
    private static int faces(JsonObject element, java.util.Map<String, String> textures) {
        var faceValue = element.get("faces");
        if (faceValue == null || !faceValue.isJsonObject() || faceValue.getAsJsonObject().size() < 1 || faceValue.getAsJsonObject().size() > DIRECTIONS.size()) {
            throw invalid("model element must contain 1..6 faces");
        }
        for (val entry : faceValue.getAsJsonObject().entrySet()) {
            // Direction keys are lowercased before the check, so "North" is accepted; cullface
            // below is matched exactly.
            if (!DIRECTIONS.contains(entry.getKey().toLowerCase(java.util.Locale.ROOT)) || !entry.getValue().isJsonObject()) {
                throw invalid("model element contains an invalid face");
            }
            val face = entry.getValue().getAsJsonObject();
            // A face must point at a texture key with "#"; direct locations are not allowed here.
            val texture = string(face, "texture", 256);
            if (!texture.startsWith("#") || !TEXTURE_KEY.matcher(texture.substring(1)).matches()
                    || !textures.containsKey(texture.substring(1))) {
                throw invalid("model face must reference a declared local texture");
            }
            var uvValue = face.get("uv");
            if (uvValue == null || !uvValue.isJsonArray() || uvValue.getAsJsonArray().size() != 4) throw invalid("model face UV must contain four coordinates");
            // Each of the four UV values is only range-checked; the parsed numbers are discarded.
            for (val uv : uvValue.getAsJsonArray()) number(uv, "model face UV", MAX_UV);
            if (face.has("rotation")) {
                // Example: 90 passes, 45 is in range but fails the multiple-of-90 test, and 360 is
                // out of range.
                int rotation = integer(face.get("rotation"), "model face UV rotation", 0, 270);
                if (rotation % 90 != 0) throw invalid("model face UV rotation must be 0, 90, 180 or 270");
            }
            if (face.has("cullface")) { val cullface = string(face, "cullface", 5); if (!DIRECTIONS.contains(cullface)) throw invalid("model face cullface is invalid"); }
            validateOptionalInteger(face, "tintindex", 0, 255);
        }
        return faceValue.getAsJsonObject().size();
    }

    /**
     * Rotates every corner around the rotation origin on one axis by one of the allowed angles,
     * rescaling afterwards when "rescale" is true.
     */
    private static java.util.Collection<org.joml.Vector3f> rotate(java.util.Collection<org.joml.Vector3f> corners, JsonElement value) {
        if (!value.isJsonObject()) throw invalid("model rotation must be an object");
        val raw = value.getAsJsonObject(); val origin = vector(raw, "origin", MAX_COORDINATE);
        val axis = switch (string(raw, "axis", 1).toLowerCase(java.util.Locale.ROOT)) {
            case "x" -> net.minecraft.class_2350.class_2351.field_11048;
            case "y" -> net.minecraft.class_2350.class_2351.field_11052;
            case "z" -> net.minecraft.class_2350.class_2351.field_11051;
            default -> throw invalid("model rotation has an invalid axis");
        };
        // number allows up to 360 in magnitude, then the exact set membership narrows it to the
        // five supported angles.
        float angle = number(raw.get("angle"), "model rotation angle", 360f);
        if (!ROTATION_ANGLES.contains(angle)) throw invalid("model rotation angle is unsupported");
        validateOptionalBoolean(raw, "rescale");
        // The boolean was validated just above, so getAsBoolean only ever sees a boolean here.
        boolean rescale = raw.has("rescale") && raw.get("rescale").getAsBoolean();
        java.util.Collection<org.joml.Vector3f> result = new java.util.ArrayList<>(corners.size());
        for (val corner : corners) {
            val rotated = rotate(corner, origin, axis, angle);
            result.add(rescale ? rescale(rotated, origin, axis, angle) : rotated);
        }
        return result;
    }

    /**
     * Stretches the two coordinates perpendicular to the axis away from the origin by 1 /
     * class_3532.method_15362 of the absolute angle in radians, leaving the coordinate along the
     * axis unchanged.
     */
    private static org.joml.@NotNull Vector3f rescale(
            org.joml.@NotNull Vector3f point, org.joml.@NotNull Vector3f origin, net.minecraft.class_2350.@NotNull class_2351 axis, float angle) {
        float scale = 1f / net.minecraft.class_3532.method_15362(Math.abs(angle) * 0.017453292f);
        return switch (axis) {
            case field_11048 -> new org.joml.Vector3f(
                    point.x(), (point.y() - origin.y()) * scale + origin.y(), (point.z() - origin.z()) * scale + origin.z());
            case field_11052 -> new org.joml.Vector3f(
                    (point.x() - origin.x()) * scale + origin.x(), point.y(), (point.z() - origin.z()) * scale + origin.z());
            case field_11051 -> new org.joml.Vector3f(
                    (point.x() - origin.x()) * scale + origin.x(), (point.y() - origin.y()) * scale + origin.y(), point.z());
        };
    }

    /**
     * Reads a required three-number array from owner; each component has its absolute value capped
     * by maxAbsolute.
     */
    private static org.joml.@NotNull Vector3f vector(JsonObject owner, @NotNull String name, float maxAbsolute) {
        val value = owner.get(name);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 3) throw invalid(name + " must contain three coordinates");
        val array = value.getAsJsonArray();
        return new org.joml.Vector3f(number(array.get(0), name, maxAbsolute), number(array.get(1), name, maxAbsolute), number(array.get(2), name, maxAbsolute));
    }

    /**
     * Requires a non-blank string of at most maxLength characters; a missing key fails as not
     * being a string.
     */
    private static @NotNull String string(JsonObject owner, @NotNull String name, int maxLength) {
        val value = owner.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw invalid(name + " must be a string");
        val result = value.getAsString();
        if (result.isBlank() || result.length() > maxLength) throw invalid(name + " has an invalid length");
        return result;
    }

    /**
     * getAsFloat narrows the number, so a value too large for float turns infinite and fails the
     * finite check along with NaN.
     */
    private static float number(JsonElement value, @NotNull String name, float maxAbsolute) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw invalid(name + " must be numeric");
        final float result;
        try {
            result = value.getAsFloat();
        } catch (RuntimeException exception) {
            throw invalid(name + " must be numeric", exception);
        }
        if (!Float.isFinite(result) || Math.abs(result) > maxAbsolute)
            throw invalid(name + " exceeds renderer limits");
        return result;
    }

    private static @NotNull JsonObject object(JsonElement value, @NotNull String name) {
        if (value == null || !value.isJsonObject()) throw invalid(name + " must be an object");
        return value.getAsJsonObject();
    }

    /**
     * Requires an exact integer within [minimum, maximum].
     */
    private static int integer(JsonElement value, @NotNull String name, int minimum, int maximum) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw invalid(name + " must be an integer");
        final int result;
        try {
            // intValueExact accepts 3.0 as 3 but throws for 3.5 or for values outside the int
            // range.
            result = value.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw invalid(name + " must be an integer", exception);
        }
        if (result < minimum || result > maximum) throw invalid(name + " exceeds renderer limits");
        return result;
    }

    /**
     * Checks only when present; the value is not returned.
     */
    private static void validateOptionalInteger(JsonObject owner, @NotNull String name, int minimum, int maximum) {
        if (owner.has(name)) integer(owner.get(name), name, minimum, maximum);
    }

    private static void validateOptionalBoolean(JsonObject owner, @NotNull String name) {
        if (owner.has(name) && (!owner.get(name).isJsonPrimitive() || !owner.get(name).getAsJsonPrimitive().isBoolean())) {
            throw invalid(name + " must be a boolean");
        }
    }

    /**
     * Returns the live Gson array, not a copy; callers that build models copy it through
     * blockModel.
     */
    private static @NotNull JsonArray array(JsonObject owner, @NotNull String name) {
        val value = owner.get(name);
        if (value == null || !value.isJsonArray()) throw invalid(name + " must be an array");
        return value.getAsJsonArray();
    }

    /**
     * Produces the eight box corners, one for each combination of from and to on X, Y and Z.
     */
    private static java.util.@NotNull Collection<Vector3f> corners(org.joml.@NotNull Vector3f from, org.joml.@NotNull Vector3f to) {
        java.util.Collection<org.joml.Vector3f> corners = new java.util.ArrayList<>(8);
        corners.add(new org.joml.Vector3f(from.x(), from.y(), from.z())); corners.add(new org.joml.Vector3f(to.x(), from.y(), from.z()));
        corners.add(new org.joml.Vector3f(from.x(), to.y(), from.z())); corners.add(new org.joml.Vector3f(from.x(), from.y(), to.z()));
        corners.add(new org.joml.Vector3f(from.x(), to.y(), to.z())); corners.add(new org.joml.Vector3f(to.x(), from.y(), to.z()));
        corners.add(new org.joml.Vector3f(to.x(), to.y(), from.z())); corners.add(new org.joml.Vector3f(to.x(), to.y(), to.z()));
        return corners;
    }

    /**
     * Rotates one point around origin in the plane perpendicular to the chosen axis, leaving the
     * coordinate on that axis as it is.
     */
    private static org.joml.@NotNull Vector3f rotate(
            org.joml.@NotNull Vector3f point, org.joml.@NotNull Vector3f origin,
            net.minecraft.class_2350.@NotNull class_2351 axis, float angle) {
        float radians = angle * 0.017453292f;
        return switch (axis) {
            case field_11048 -> { val value = rotate(point.y(), point.z(), origin.y(), origin.z(), radians);
                yield new org.joml.Vector3f(point.x(), value[0], value[1]); }
            // The Y axis rotates with the negated angle.
            case field_11052 -> { val value = rotate(point.x(), point.z(), origin.x(), origin.z(), -radians);
                yield new org.joml.Vector3f(value[0], point.y(), value[1]); }
            case field_11051 -> { val value = rotate(point.x(), point.y(), origin.x(), origin.y(), radians);
                yield new org.joml.Vector3f(value[0], value[1], point.z()); }
        };
    }

    /**
     * Shifts the point so origin is at zero, applies x*cosine - y*sine and x*sine + y*cosine using
     * the two class_3532 values, then shifts it back.
     */
    private static float[] rotate(float x, float y, float originX, float originY, float radians) {
        float sine = net.minecraft.class_3532.method_15374(radians);
        float cosine = net.minecraft.class_3532.method_15362(radians);
        x -= originX; y -= originY;
        return new float[]{x * cosine - y * sine + originX, x * sine + y * cosine + originY};
    }

    /**
     * Static box spanning all given corners.
     */
    private static net.minecraft.class_238 bounds(java.util.@NotNull Collection<Vector3f> corners) {
        val bounds = new BoundsBuilder(); corners.forEach(bounds::include); return bounds.build();
    }

    /**
     * Every validation failure goes through these two helpers, so callers only ever see
     * IllegalArgumentException.
     */
    private static IllegalArgumentException invalid(@NotNull String message) { return new IllegalArgumentException(message); }

    private static IllegalArgumentException invalid(@NotNull String message, Throwable cause) {
        return new IllegalArgumentException(message, cause);
    }

    /**
     * Accumulates the minimum and maximum of every point included, then creates a class_238 from
     * them.
     */
    private static final class BoundsBuilder {
        /**
         * Infinite starting values let the first included point set both the minimum and the
         * maximum.
         */
        private double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        private void include(Vector3f point) { include(point.x(), point.y(), point.z()); }
        private void include(double x, double y, double z) {
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        private net.minecraft.class_238 build() {
            // minX stays infinite only when nothing was included, so an empty builder is rejected
            // instead of producing an infinite box.
            if (!Double.isFinite(minX)) throw invalid("model has no geometry");
            return new net.minecraft.class_238(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
}
