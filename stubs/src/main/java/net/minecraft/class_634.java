// Stand-in for Minecraft's client play connection: here only its tab list; not the game's code.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final Map<UUID, class_640> tabList = new LinkedHashMap<>();

    /** getPlayerList */
    public Collection<class_640> method_2880() {
        return Collections.unmodifiableCollection(tabList.values());
    }

    /** A player joins the tab list (stand-in for the server's player list packet). */
    public void add(class_640 entry) {
        tabList.put(entry.method_2966().id(), entry);
    }
}
