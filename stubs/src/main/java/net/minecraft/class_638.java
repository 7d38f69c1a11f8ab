// Stand-in for Minecraft's client world: here only its players; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_638 extends class_1937 {
    private final List<class_742> players = new ArrayList<>();

    /** getPlayers */
    public List<class_742> method_18456() {
        return Collections.unmodifiableList(players);
    }

    /** A player entity enters the world (stand-in for the spawn packet). */
    public void add(class_742 player) {
        players.add(player);
    }
}
