// Stand-in for Minecraft's mouse click event (position and button); not the game's code.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button) implements class_11907 {
    /** The mouse button (0 = left). */
    public int method_74245() {
        return button;
    }
}
