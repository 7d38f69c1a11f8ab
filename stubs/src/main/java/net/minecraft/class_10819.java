// Stand-in for Minecraft's resolved model (a model and its parent); not the game's code.
package net.minecraft;

public interface class_10819 extends class_10813 {
    /** the wrapped model */
    class_1100 method_68031();

    /** parent, or null */
    class_10819 method_68038();
}
