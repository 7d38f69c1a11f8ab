// Stand-in for Minecraft's render layer (feature renderer); not the game's code.
package net.minecraft;

public abstract class class_3887<S extends class_10017, M extends class_583<? super S>> {
    private final class_3883<S, M> context;

    protected class_3887(class_3883<S, M> context) {
        this.context = context;
    }

    /** getContextModel */
    public M method_17165() {
        return context.method_4038();
    }

    /** submit this layer for one render state */
    public abstract void method_4199(class_4587 poses, class_11659 queue, int light, S state, float limbAngle, float limbDistance);
}
