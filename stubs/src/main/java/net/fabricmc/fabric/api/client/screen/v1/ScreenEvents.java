// Stand-in for Fabric API's screen events; not Fabric's code.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    /** Fired after a screen was initialised with its scaled size. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });
    private static final Map<class_437, Event<BeforeRender>> BEFORE_RENDER = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The screen's own event, fired before each frame of that screen. */
    public static synchronized Event<BeforeRender> beforeRender(class_437 screen) {
        return BEFORE_RENDER.computeIfAbsent(screen, ignored -> new Event<>(listeners -> (current, graphics, mouseX, mouseY, delta) -> {
            for (BeforeRender listener : listeners) listener.beforeRender(current, graphics, mouseX, mouseY, delta);
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeRender {
        void beforeRender(class_437 screen, class_332 graphics, int mouseX, int mouseY, float tickDelta);
    }
}
