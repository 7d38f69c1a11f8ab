// Stand-in for Minecraft's screen: title, scaled size, child widgets and the default input handling; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    private final List<class_339> widgets = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): clears the widgets and lays the screen out again. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        widgets.clear();
        focused = null;
        method_25426();
    }

    /** init() */
    protected void method_25426() {
    }

    /** render: draws the widgets. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        for (class_339 widget : List.copyOf(widgets)) widget.method_25394(graphics, mouseX, mouseY, delta);
    }

    /** mouseClicked: the first widget that takes the click gets focus (and the drag for the left button). */
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.method_25402(click, doubleClick)) {
                if (focused != null) focused.method_25365(false);
                focused = widget;
                widget.method_25365(true);
                if (click.method_74245() == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(class_11909 click) {
        method_25398(false);
        return false;
    }

    /** mouseDragged */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Key press (stand-in for keyPressed): escape closes the screen. */
    public boolean method_25404(int key) {
        if (key != 256) return false;
        method_25419();
        return true;
    }

    /** close() */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause() */
    public boolean method_25421() {
        return true;
    }

    /** setDragging */
    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** clearChildren */
    protected void method_37067() {
        widgets.clear();
        focused = null;
    }

    /** Drops the focus. */
    protected void method_48267() {
        if (focused != null) focused.method_25365(false);
        focused = null;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** The live widget list (what Fabric's Screens.getButtons hands out). */
    public List<class_339> widgets() {
        return widgets;
    }
}
