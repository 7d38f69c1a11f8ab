// Stand-in for Minecraft's stream codec (decode from / encode to a buffer); not the game's code.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
