// Stand-in host's render probe: renders one frame of each player through the renderer chain and lists what it submitted.
package host.render;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_922;

public final class FrameProbe {
    private FrameProbe() {
    }

    /** Call on the client thread. */
    public static List<String> render(List<? extends class_742> players) {
        List<String> lines = new ArrayList<>();
        for (class_742 player : players) {
            frame(player, class_310.method_1551().method_1561().method_3953(player), lines);
        }
        if (lines.isEmpty()) lines.add("no players");
        return lines;
    }

    private static <S extends class_10017> void frame(class_742 player, class_897<? super class_742, S> renderer, List<String> lines) {
        S state = renderer.method_62425(player, 0.0f);
        class_11659 queue = new class_11659();
        renderer.submit(state, new class_4587(), queue);
        List<String> layers = renderer instanceof class_922<?, ?, ?> living
                ? living.layers().stream().map(layer -> layer.getClass().getSimpleName()).toList() : List.of();
        List<String> kinds = new ArrayList<>();
        for (Class<?> type = state.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> kind : type.getInterfaces()) kinds.add(kind.getSimpleName());
        }
        lines.add(player.method_7334().name() + ": " + state.getClass().getSimpleName() + " implements " + kinds
                + " layers " + layers);
        lines.addAll(submitted(queue, "  "));
    }

    /** One line per submission: model parts by name, accessories with their body part and pose rotation in degrees. */
    public static List<String> submitted(class_11659 queue, String indent) {
        List<String> lines = new ArrayList<>();
        for (class_11659.Submission submission : queue.submissions()) {
            Vector3f angles = submission.pose().getNormalizedRotation(new Quaternionf()).getEulerAnglesXYZ(new Vector3f());
            lines.add(submission.quads() < 0
                    ? indent + submission.part() + ": " + submission.type()
                    : indent + "accessory on " + submission.part() + ": " + submission.type().texture() + ", "
                    + submission.quads() + " quads, " + submission.type().name() + ", rotation "
                    + Math.round(Math.toDegrees(angles.x)) + "," + Math.round(Math.toDegrees(angles.y)) + ","
                    + Math.round(Math.toDegrees(angles.z)));
        }
        return lines;
    }
}
