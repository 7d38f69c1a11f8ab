// Stand-in for Fabric API's screen helpers; not Fabric's code.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** The screen's live widget list: added widgets are drawn and receive input. */
    public static List<class_339> getButtons(class_437 screen) {
        return screen.widgets();
    }
}
