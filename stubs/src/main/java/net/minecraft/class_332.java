// Stand-in for Minecraft's GUI draw context: records what a frame drew (texts, widgets, textures,
// items, entity previews with what their renderer submitted), clipped by the scissor; fills only go
// to the GPU, so nothing is kept. Not the game's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import host.render.FrameProbe;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_332 {
    private final List<String> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** fill(x1, y1, x2, y2, argb) */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
    }

    /** enableScissor(x1, y1, x2, y2) */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /** disableScissor() */
    public void method_44380() {
        scissors.pop();
    }

    /** drawCenteredTextWithShadow(renderer, ordered text, centerX, y, argb) */
    public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int argb) {
        centered(renderer, text.text(), centerX, y);
    }

    /** drawCenteredTextWithShadow(renderer, text, centerX, y, argb) */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int argb) {
        centered(renderer, text.getString(), centerX, y);
    }

    /** Draws a texture region (u0..u1, v0..v1 of 0..1) into x1,y1-x2,y2. */
    public void method_70845(class_2960 texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        record(x1, y1, x2, y2, String.format(Locale.ROOT, "blit %s %d,%d-%d,%d uv %.2f,%.2f-%.2f,%.2f", texture, x1, y1, x2, y2, u0, v0, u1, v1));
    }

    /** drawItem(stack, x, y) */
    public void method_51445(class_1799 stack, int x, int y) {
        record(x, y, x + 16, y + 16, "item " + stack + " " + x + "," + y);
    }

    /** Draws an extracted entity render state scaled into x1,y1-x2,y2 through its renderer; records what it submitted. */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf camera,
            int x1, int y1, int x2, int y2) {
        record(x1, y1, x2, y2, String.format(Locale.ROOT, "entity %s %d,%d-%d,%d scale %.1f", state.getClass().getSimpleName(), x1, y1, x2, y2, scale));
        class_4587 poses = new class_4587();
        poses.method_22905(scale, scale, -scale);
        poses.method_46416(translation.x, translation.y, translation.z);
        poses.method_22907(rotation);
        class_11659 queue = new class_11659();
        class_310.method_1551().method_1561().renderer(state).submit((class_10055) state, poses, queue);
        for (String line : FrameProbe.submitted(queue, "  ")) record(x1, y1, x2, y2, line);
    }

    /** Records a widget (stand-in hook of class_339's render). */
    void widget(int x, int y, int width, int height, String line) {
        record(x, y, x + width, y + height, line);
    }

    /** What this frame drew, in order. */
    public List<String> drawn() {
        return List.copyOf(drawn);
    }

    private void centered(class_327 renderer, String text, int centerX, int y) {
        int x = centerX - renderer.method_1727(text) / 2;
        record(x, y, x + renderer.method_1727(text), y + renderer.field_2000, "text " + x + "," + y + " \"" + text + "\"");
    }

    private void record(int x1, int y1, int x2, int y2, String line) {
        int[] clip = scissors.peek();
        if (clip == null || x1 < clip[2] && x2 > clip[0] && y1 < clip[3] && y2 > clip[1]) drawn.add(line);
    }
}
