// Stand-in for Minecraft's model reference that bakes a block model into quads; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class class_813 {
    private static final class_2960 BLOCK_ATLAS = class_2960.method_60656("textures/atlas/blocks.png");
    private final class_2960 model;

    public class_813(class_2960 model) {
        this.model = model;
    }

    /** bake: resolves the model through the baker, asks its sprite getter for every face texture. */
    public class_10889 method_68510(class_7775 baker) {
        class_10819 resolved = baker.method_45872(model);
        Map<String, String> textures = new HashMap<>();
        List<class_793.Element> elements = null;
        for (class_10819 current = resolved; current != null; current = current.method_68038()) {
            if (!(current.method_68031() instanceof class_793 block)) return baker.method_76673();
            block.textures().forEach(textures::putIfAbsent);
            if (elements == null && !block.elements().isEmpty()) elements = block.elements();
        }
        if (elements == null) return baker.method_76673();
        List<class_777> quads = new ArrayList<>();
        for (class_793.Element element : elements) {
            // The game's variant also applies its own x and y rotation and uvlock when baking;
            // this stub has neither, and its quads carry no shade flag or cull face.
            element.faces().forEach((direction, face) -> quads.add(
                    quad(element, direction, face, sprite(face.texture(), textures, baker, resolved), baker)));
        }
        return new class_10889(quads);
    }

    private static class_1058 sprite(String reference, Map<String, String> textures, class_7775 baker, class_10819 model) {
        String value = reference;
        for (int depth = 0; value.startsWith("#") && depth <= textures.size(); depth++) {
            value = textures.get(value.substring(1));
            if (value == null) return baker.method_65732().method_65740(reference, model);
        }
        if (value.startsWith("#")) return baker.method_65732().method_65740(reference, model);
        return baker.method_65732().method_65739(new class_4730(BLOCK_ATLAS, class_2960.method_60654(value)), model);
    }

    private static class_777 quad(class_793.Element element, class_2350 face, class_793.Face data, class_1058 sprite, class_7775 baker) {
        Vector3f a = new Vector3f(element.from()).div(16.0f);
        Vector3f b = new Vector3f(element.to()).div(16.0f);
        float[][] corners = switch (face) {
            case DOWN -> new float[][]{{a.x, a.y, b.z}, {a.x, a.y, a.z}, {b.x, a.y, a.z}, {b.x, a.y, b.z}};
            case UP -> new float[][]{{a.x, b.y, a.z}, {a.x, b.y, b.z}, {b.x, b.y, b.z}, {b.x, b.y, a.z}};
            case NORTH -> new float[][]{{b.x, b.y, a.z}, {b.x, a.y, a.z}, {a.x, a.y, a.z}, {a.x, b.y, a.z}};
            case SOUTH -> new float[][]{{a.x, b.y, b.z}, {a.x, a.y, b.z}, {b.x, a.y, b.z}, {b.x, b.y, b.z}};
            case WEST -> new float[][]{{a.x, b.y, a.z}, {a.x, a.y, a.z}, {a.x, a.y, b.z}, {a.x, b.y, b.z}};
            case EAST -> new float[][]{{b.x, b.y, b.z}, {b.x, a.y, b.z}, {b.x, a.y, a.z}, {b.x, b.y, a.z}};
        };
        float[] uv = data.uv() != null ? data.uv() : defaultUv(element, face);
        float[][] corner = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int shift = Math.floorMod(data.rotation() / 90, 4);
        List<Vector3fc> positions = new ArrayList<>(4);
        float[] uvs = new float[8];
        for (int i = 0; i < 4; i++) {
            Vector3f position = new Vector3f(corners[i]);
            if (element.rotation() != null) rotate(position, element.rotation());
            positions.add(baker.method_76674().method_76676(position));
            float[] source = corner[(i + shift) % 4];
            uvs[i * 2] = sprite.frameU(source[0] / 16.0f);
            uvs[i * 2 + 1] = sprite.frameV(source[1] / 16.0f);
        }
        return new class_777(List.copyOf(positions), uvs, face, sprite, data.tintIndex());
    }

    private static float[] defaultUv(class_793.Element element, class_2350 face) {
        Vector3f f = element.from(), t = element.to();
        return switch (face) {
            case DOWN, UP -> new float[]{f.x, f.z, t.x, t.z};
            case NORTH, SOUTH -> new float[]{f.x, 16.0f - t.y, t.x, 16.0f - f.y};
            case WEST, EAST -> new float[]{f.z, 16.0f - t.y, t.z, 16.0f - f.y};
        };
    }

    private static void rotate(Vector3f position, class_793.Rotation rotation) {
        Vector3f origin = new Vector3f(rotation.origin()).div(16.0f);
        float radians = rotation.angle() * 0.017453292f;
        float scale = rotation.rescale() ? 1.0f / class_3532.method_15362(Math.abs(radians)) : 1.0f;
        position.sub(origin);
        switch (rotation.axis()) {
            case field_11048 -> position.rotateX(radians).mul(1.0f, scale, scale);
            case field_11052 -> position.rotateY(radians).mul(scale, 1.0f, scale);
            case field_11051 -> position.rotateZ(radians).mul(scale, scale, 1.0f);
        }
        position.add(origin);
    }
}
