// Stand-in for Minecraft's player model (wide or slim arms); not the game's code.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    /** slim arms */
    private final boolean field_3480;

    public class_591(boolean slim) {
        super(humanoidRoot());
        this.field_3480 = slim;
    }
}
