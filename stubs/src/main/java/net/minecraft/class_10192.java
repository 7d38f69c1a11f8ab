// Stand-in for Minecraft's equippable component (only the equipment asset id); not the game's code.
package net.minecraft;

import java.util.Optional;

public record class_10192(Optional<class_2960> comp_3176) {
}
