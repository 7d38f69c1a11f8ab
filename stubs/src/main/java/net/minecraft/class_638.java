// Stand-in for Minecraft's client world: here only its players, aged every tick; not the game's code.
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

    /** tickEntities: each entity ages by one tick. */
    public void tickEntities() {
        for (class_742 player : players) player.age++;
    }
}
