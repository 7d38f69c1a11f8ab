// Stand-in for a player at the Minecraft client: joins and leaves, adds players, presses keys and drives
// the current screen, each on the client thread, answering with short printable lines.
package host.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_11909;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;

public final class ClientDriver {
    /** Other players on the server; they are in the world from the next join on. */
    private static final List<String> OTHERS = new ArrayList<>();

    private ClientDriver() {
    }

    /** Creates the client and starts its thread. */
    public static String start() {
        ClientPlayNetworking.connect();
        GameProfile profile = profile(System.getProperty("host.player", "Dev"));
        new class_310(new class_320(profile.id())).start();
        return "client started as " + profile.name();
    }

    /** Joins the world: connection, world, local player (also in the tab list), then JOIN. */
    public static String join() {
        return call(() -> {
            class_310 client = class_310.method_1551();
            if (client.method_1562() != null) return "already joined";
            GameProfile profile = profile(System.getProperty("host.player", "Dev"));
            class_634 handler = new class_634();
            class_638 world = new class_638();
            class_746 player = new class_746(world, profile);
            handler.add(new class_640(profile));
            world.add(player);
            client.field_1687 = world;
            client.field_1724 = player;
            client.connect(handler);
            for (String other : OTHERS) spawn(client, other);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() { }, client);
            return "joined as " + profile.name() + " " + profile.id();
        });
    }

    /** Fires DISCONNECT, then drops the connection, world, player and screen. */
    public static String leave() {
        return call(() -> {
            class_310 client = class_310.method_1551();
            class_634 handler = client.method_1562();
            if (handler == null) return "not joined";
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
            client.method_1507(null);
            client.connect(null);
            client.field_1724 = null;
            client.field_1687 = null;
            return "left";
        });
    }

    /** Another player enters the tab list and the world. */
    public static String addPlayer(String name) {
        return call(() -> {
            OTHERS.add(name);
            class_310 client = class_310.method_1551();
            if (client.method_1562() != null) spawn(client, name);
            return "player " + name + " " + profile(name).id();
        });
    }

    /** Tab-list entry and world entity, wearing the equipment that hostdata/players.json gives the name. */
    private static void spawn(class_310 client, String name) {
        GameProfile profile = profile(name);
        client.method_1562().add(new class_640(profile));
        class_742 player = new class_742(client.field_1687, profile);
        try (InputStream data = ClientDriver.class.getResourceAsStream("/hostdata/players.json")) {
            for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(data, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("players")) {
                JsonObject equipment = entry.getAsJsonObject().getAsJsonObject("equipment");
                if (!entry.getAsJsonObject().get("name").getAsString().equals(name) || equipment == null) continue;
                equipment.entrySet().forEach(worn -> player.method_5673(
                        class_1304.valueOf(worn.getKey().toUpperCase(Locale.ROOT)),
                        new class_1799(worn.getValue().getAsString().equals("minecraft:elytra")
                                ? class_1802.field_8833 : new class_1792(worn.getValue().getAsString(), Map.of()))));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        client.field_1687.add(player);
    }

    /** The world's players, local one first. */
    public static List<class_742> players() {
        return call(() -> {
            class_638 world = class_310.method_1551().field_1687;
            return world == null ? List.of() : List.copyOf(world.method_18456());
        });
    }

    public static String pressKey(int code) {
        call(() -> {
            class_310.method_1551().pressKey(code);
            return null;
        });
        settle(2);
        return "key " + code + ": screen " + call(ClientDriver::screenName);
    }

    public static String openInventory() {
        call(() -> {
            class_310.method_1551().method_1507(new class_490());
            return null;
        });
        settle(1);
        return "screen " + call(ClientDriver::screenName);
    }

    /** What the current screen drew in its last frame. */
    public static List<String> screen() {
        return call(() -> {
            List<String> lines = new ArrayList<>();
            lines.add("screen " + screenName());
            lines.addAll(class_310.method_1551().lastFrame());
            return lines;
        });
    }

    /** Left button pressed and released at x, y. */
    public static String click(double x, double y) {
        return input("click " + x + "," + y, screen -> {
            boolean handled = screen.method_25402(new class_11909(x, y, 0), false);
            return screen.method_25406(new class_11909(x, y, 0)) || handled;
        }, x, y);
    }

    /** Left button pressed at x, y, moved by dx, dy, released. */
    public static String drag(double x, double y, double dx, double dy) {
        return input("drag " + x + "," + y + " by " + dx + "," + dy, screen -> {
            boolean handled = screen.method_25402(new class_11909(x, y, 0), false);
            class_310.method_1551().moveMouse(x + dx, y + dy);
            handled |= screen.method_25403(new class_11909(x + dx, y + dy, 0), dx, dy);
            return screen.method_25406(new class_11909(x + dx, y + dy, 0)) || handled;
        }, x, y);
    }

    public static String scroll(double x, double y, double amount) {
        return input("scroll " + amount + " at " + x + "," + y, screen -> screen.method_25401(x, y, 0.0, amount), x, y);
    }

    public static String escape() {
        return input("esc", screen -> screen.method_25404(256), Double.NaN, Double.NaN);
    }

    private interface Input {
        boolean apply(class_437 screen);
    }

    private static String input(String what, Input input, double x, double y) {
        String handled = call(() -> {
            class_310 client = class_310.method_1551();
            if (client.field_1755 == null) return "no screen";
            if (!Double.isNaN(x)) client.moveMouse(x, y);
            return input.apply(client.field_1755) ? "handled" : "ignored";
        });
        settle(1);
        return what + ": " + handled + ", screen " + call(ClientDriver::screenName);
    }

    private static String screenName() {
        class_437 screen = class_310.method_1551().field_1755;
        return screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"";
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Lets the client finish the given number of ticks (each with its frame). */
    private static void settle(int ticks) {
        for (int tick = 0; tick < ticks; tick++) call(() -> null);
    }

    private static <T> T call(Supplier<T> task) {
        class_310 client = class_310.method_1551();
        if (client.method_18854()) return task.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        client.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException exception) {
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
        } catch (InterruptedException | TimeoutException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
