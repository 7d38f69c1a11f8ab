// Stand-in for Minecraft's custom packet payload and its typed id; not the game's code.
package net.minecraft;

public interface class_8710 {
    /** type() */
    class_9154<? extends class_8710> method_56479();

    /** Payload type: wraps the channel identifier. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
