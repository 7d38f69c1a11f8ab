// Stand-in for Minecraft's feature renderer context (gives layers their model); not the game's code.
package net.minecraft;

public interface class_3883<S extends class_10017, M extends class_583<? super S>> {
    /** getModel */
    M method_4038();
}
