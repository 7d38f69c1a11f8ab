// Stand-in for the game's start and a console in place of a player: starts the cosmetics backend
// replacement, calls the mod's client entrypoints, runs the client and the integrated server, and
// reads one command a line from standard input (see README).
package host.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import host.backend.Backend;
import host.render.FrameProbe;
import host.server.IntegratedServer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class GameMain {
    private static Backend backend;
    private static IntegratedServer server;

    private GameMain() {
    }

    public static void main(String[] args) throws Exception {
        backend = Backend.start(Integer.getInteger("nxcosmetic.backend.port", 0));
        String player = System.getProperty("host.player", "Dev");
        server = new IntegratedServer(backend, player);
        ClientDriver.start();
        onClient(() -> {
            for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                entrypoint.onInitializeClient();
            }
            return null;
        });
        observeSnapshots();
        System.out.println("ready: backend " + backend.origin() + ", player " + player);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("quit")) {
                break;
            }
            try {
                for (String out : run(words)) {
                    System.out.println(out);
                }
            } catch (Exception exception) {
                System.out.println("error: " + exception);
            }
            System.out.flush();
        }
        System.out.println("bye");
        System.out.flush();
        backend.stop();
        System.exit(0);
    }

    private static List<String> run(String[] w) throws Exception {
        return switch (w[0]) {
            case "join" -> {
                server.connect();
                yield List.of(ClientDriver.join());
            }
            case "leave" -> {
                String left = ClientDriver.leave();
                server.disconnect();
                yield List.of(left);
            }
            case "wait" -> {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                yield List.of("waited " + w[1] + " s");
            }
            case "until" -> until(w[1], w.length > 2 ? Double.parseDouble(w[2]) : 10);
            case "status" -> status();
            case "render" -> onClient(() -> FrameProbe.render(ClientDriver.players()));
            case "key" -> List.of(ClientDriver.pressKey(Integer.parseInt(w[1])));
            case "inventory" -> List.of(ClientDriver.openInventory());
            case "screen" -> ClientDriver.screen();
            case "click" -> List.of(ClientDriver.click(num(w[1]), num(w[2])));
            case "drag" -> List.of(ClientDriver.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4])));
            case "scroll" -> List.of(ClientDriver.scroll(num(w[1]), num(w[2]), num(w[3])));
            case "esc" -> List.of(ClientDriver.escape());
            case "server" -> serverCommand(w);
            default -> List.of("unknown command: " + w[0]);
        };
    }

    private static List<String> serverCommand(String[] w) {
        return switch (w[1]) {
            case "player" -> {
                backend.ensurePlayer(w[2]);
                yield List.of(ClientDriver.addPlayer(w[2]));
            }
            case "equip" -> List.of("equip " + w[2] + " " + w[3] + " " + w[4] + ": "
                + (backend.equip(backend.ensurePlayer(w[2]), w[3], w[4].equals("none") ? null : w[4]) ? "ok" : "refused"));
            case "catalog" -> List.of("catalog " + w[2] + " " + w[3] + ": "
                + (backend.setCatalogEnabled(w[2], w[3].equals("enable")) ? "ok" : "refused"));
            case "reject" -> {
                server.reject(Integer.parseInt(w[2]));
                yield List.of("next hello is rejected with " + w[2]);
            }
            default -> List.of("unknown server command: " + w[1]);
        };
    }

    private static double num(String value) {
        return Double.parseDouble(value);
    }

    private static List<String> until(String status, double seconds) throws Exception {
        long deadline = System.nanoTime() + (long) (seconds * 1e9);
        String now = String.valueOf(get(snapshot(), "status"));
        while (!now.equals(status) && System.nanoTime() < deadline) {
            Thread.sleep(50);
            now = String.valueOf(get(snapshot(), "status"));
        }
        return List.of(now.equals(status) ? "status " + now : "timeout: status " + now);
    }

    /** The mod's snapshot, from the class the host.snapshot setting names (getInstance().snapshot()). */
    private static Object snapshot() throws Exception {
        return get(client(), "snapshot");
    }

    private static Object client() throws Exception {
        Class<?> type = Class.forName(System.getProperty("host.snapshot"), true, Thread.currentThread().getContextClassLoader());
        return type.getMethod("getInstance").invoke(null);
    }

    private static void observeSnapshots() throws Exception {
        Object client = client();
        String[] last = {""};
        Consumer<Object> observer = snapshot -> {
            String status = String.valueOf(get(snapshot, "status"));
            if (!status.equals(last[0])) {
                last[0] = status;
                System.out.println("observed " + status);
            }
        };
        client.getClass().getMethod("observe", Consumer.class).invoke(client, observer);
    }

    private static List<String> status() throws Exception {
        Object snapshot = snapshot();
        List<String> out = new ArrayList<>();
        out.add("status " + get(snapshot, "status") + (get(snapshot, "lastError") == null ? "" : " error: " + get(snapshot, "lastError")));
        Map<String, Object> catalog = new TreeMap<>((Map<String, Object>) get(snapshot, "catalog"));
        List<String> items = new ArrayList<>();
        catalog.forEach((id, item) -> items.add(id + "@" + get(item, "revision")));
        out.add("catalog " + String.join(" ", items));
        for (Object player : ((Map<?, ?>) get(snapshot, "players")).values().stream()
                .sorted(Comparator.comparing(player -> String.valueOf(get(player, "playerName")))).toList()) {
            out.add("player " + get(player, "playerName") + " loadout " + new TreeMap<>((Map<?, ?>) get(player, "loadout"))
                + " entitlements " + ((Collection<?>) get(player, "entitlements")).stream().map(String::valueOf).sorted().toList());
        }
        return out;
    }

    private static Object get(Object target, String accessor) {
        try {
            Method method = target.getClass().getMethod(accessor);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Runs on the client thread and waits for the result. */
    static <T> T onClient(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        class_310.method_1551().execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get();
    }
}
