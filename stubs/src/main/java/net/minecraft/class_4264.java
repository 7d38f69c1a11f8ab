// Stand-in for Minecraft's pressable widget (a click presses it); not the game's code.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void method_25306(class_11907 input);

    /** Draws the widget's contents. */
    protected abstract void method_75752(class_332 graphics, int mouseX, int mouseY, float delta);

    /** Draws the button background: a GPU sprite, nothing to record. */
    protected void method_75794(class_332 graphics) {
    }

    @Override
    protected final void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        method_75752(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        method_25306(click);
    }
}
