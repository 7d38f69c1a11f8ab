// Stand-in for Minecraft's render submit queue: it records every submission instead of drawing; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public final class class_11659 {
    private final List<Submission> submissions = new ArrayList<>();

    /** submitModelPart: a model part drawn with a render type. */
    public void submitModelPart(class_630 part, class_4587 poses, class_1921 type, int light, int overlay) {
        submissions.add(new Submission(part.name, type, -1, new Matrix4f(poses.top().pose)));
    }

    /** submit baked quads with a tint. */
    public void method_73484(class_4587 poses, class_1921 type, class_10893 quads, float red, float green, float blue,
                             int light, int overlay, int outlineColor) {
        submissions.add(new Submission(poses.top().part, type, quads.model().quads().size(),
                new Matrix4f(poses.top().pose)));
    }

    public List<Submission> submissions() {
        return List.copyOf(submissions);
    }

    /** One submission: the part (or the model part whose space the quads are in), render type, quad count (-1 for a model part). */
    public record Submission(String part, class_1921 type, int quads, Matrix4f pose) {
    }
}
