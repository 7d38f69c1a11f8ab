// Stand-in for Minecraft's baked model geometry (its quads); not the game's code.
package net.minecraft;

import java.util.List;

public record class_10889(List<class_777> quads) {
    public class_10889 {
        quads = List.copyOf(quads);
    }
}
