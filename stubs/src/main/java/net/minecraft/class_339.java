// Stand-in for Minecraft's clickable widget: bounds, message, visible/active flags, hover, click; not the game's code.
package net.minecraft;

import java.util.Objects;

public abstract class class_339 {
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = Objects.requireNonNull(message, "message");
    }

    /** render: draws the widget when visible, tracking hover. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        graphics.widget(x, y, width, height, "button " + x + "," + y + " " + width + "x" + height
                + (field_22763 ? " active" : " inactive") + (highlighted() ? " highlighted" : "") + " \"" + message.getString() + "\"");
        method_48579(graphics, mouseX, mouseY, delta);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 graphics, int mouseX, int mouseY, float delta);

    /** appendClickableNarrations */
    protected abstract void method_47399(class_6382 output);

    /** appendDefaultNarrations */
    protected void method_37021(class_6382 output) {
    }

    /** mouseClicked: a left click inside an active, visible widget. */
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Unlike Minecraft, no button-down click sound is played before onClick runs; only the
        // left button (0) counts, as with the game's default.
        if (!field_22763 || !field_22764 || click.method_74245() != 0 || !contains(click.comp_4798(), click.comp_4799())) return false;
        method_25348(click, doubleClick);
        return true;
    }

    /** onClick */
    public void method_25348(class_11909 click, boolean doubleClick) {
    }

    protected boolean highlighted() {
        return false;
    }

    private boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** getX */
    public int method_46426() {
        return x;
    }

    /** getY */
    public int method_46427() {
        return y;
    }

    /** getWidth */
    public int method_25368() {
        return width;
    }

    /** getHeight */
    public int method_25364() {
        return height;
    }

    /** setPosition(x, y) */
    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** setDimensionsAndPosition(width, height, x, y) */
    public void method_55444(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        method_48229(x, y);
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = Objects.requireNonNull(message, "message");
    }

    /** setTooltip */
    public void method_47400(class_7919 tooltip) {
        // The tooltip is only stored; Minecraft shows it while the widget is hovered or focused,
        // this stub never draws it.
        this.tooltip = tooltip;
    }

    /** isHovered */
    public boolean method_49606() {
        return hovered;
    }

    /** setFocused */
    public void method_25365(boolean focused) {
        this.focused = focused;
    }
}
