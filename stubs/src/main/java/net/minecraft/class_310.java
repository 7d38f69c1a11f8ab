// Stand-in for the Minecraft client: one client thread ticking 20 times a second (queued tasks, the world's
// entities, end-of-tick listeners, key bindings, one frame of the current screen); not the game's code.
package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_310 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    /** Scaled window size. */
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;
    private static volatile class_310 instance;

    /** current screen */
    public class_437 field_1755;
    /** local player, null outside a world */
    public class_746 field_1724;
    /** world, null outside a world */
    public class_638 field_1687;
    /** text renderer */
    public final class_327 field_1772 = new class_327();
    private final class_320 session;
    private final class_1060 textures = new class_1060();
    private final class_898 entityRenderers = new class_898();
    private final class_3300 resources = new class_3300();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Queue<Integer> keyPresses = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "Client thread");
    private class_634 connection;
    private List<String> lastFrame = List.of();
    private int mouseX;
    private int mouseY;

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
        thread.setDaemon(true);
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Starts the client thread. */
    public void start() {
        thread.start();
    }

    /** Runs the task on the client thread at the start of a coming tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** isOnThread */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** getSession */
    public class_320 method_1548() {
        return session;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textures;
    }

    /** getEntityRenderDispatcher */
    public class_898 method_1561() {
        return entityRenderers;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resources;
    }

    /** getNetworkHandler: null while not joined */
    public class_634 method_1562() {
        return connection;
    }

    /** Joins (handler) or leaves (null) a connection. */
    public void connect(class_634 handler) {
        connection = handler;
    }

    /** setScreen: the new screen is initialised with the scaled window size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        lastFrame = List.of();
        if (screen == null) return;
        screen.method_25423(this, WIDTH, HEIGHT);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, WIDTH, HEIGHT);
    }

    /** A key press, handed to the key bindings in the next tick. */
    public void pressKey(int code) {
        keyPresses.add(code);
    }

    /** Moves the mouse (scaled coordinates) for hover and the next frames. */
    public void moveMouse(double x, double y) {
        mouseX = (int) Math.floor(x);
        mouseY = (int) Math.floor(y);
    }

    /** What the current screen drew in its last frame. */
    public List<String> lastFrame() {
        return lastFrame;
    }

    private void run() {
        long next = System.nanoTime();
        while (true) {
            for (int count = tasks.size(); count > 0; count--) step(tasks.poll());
            step(() -> {
                if (field_1687 != null) field_1687.tickEntities();
            });
            step(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this));
            step(textures::method_4622);
            step(() -> {
                for (Integer code; (code = keyPresses.poll()) != null; ) class_304.press(code);
            });
            step(this::render);
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    private void render() {
        class_437 screen = field_1755;
        if (screen == null) return;
        class_332 graphics = new class_332();
        ScreenEvents.beforeRender(screen).invoker().beforeRender(screen, graphics, mouseX, mouseY, 0.0F);
        screen.method_25394(graphics, mouseX, mouseY, 0.0F);
        if (field_1755 == screen) lastFrame = graphics.drawn();
    }

    private static void step(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            LOGGER.error("Client tick step failed", failure);
        }
    }
}
