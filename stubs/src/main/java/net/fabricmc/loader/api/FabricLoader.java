// Stand-in for Fabric Loader's public API over the fabric.mod.json files on the class path; not Fabric's code.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static volatile FabricLoader instance;
    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(loader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            synchronized (FabricLoader.class) {
                if (instance == null) instance = new FabricLoader();
            }
        }
        return instance;
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only mods found through fabric.mod.json files on the class path are seen here, unlike
        // Fabric Loader, which also reports built-in mods such as minecraft and java.
        return mods.stream().filter(mod -> id.equals(mod.get("id").getAsString())).findFirst().map(mod -> {
            String friendly = mod.has("version") ? mod.get("version").getAsString() : "0";
            Version version = () -> friendly;
            ModMetadata metadata = () -> version;
            return () -> metadata;
        });
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("host.gameDir", "run")).toAbsolutePath();
    }

    /** Instances of every class the mods name under the given entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement entry : all.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Each call builds new instances through the no-argument constructor, whereas
                    // Fabric Loader creates each entrypoint once, reuses it and also accepts
                    // method and field references.
                    entrypoints.add(type.cast(Class.forName(name, true, loader()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("cannot create entrypoint " + name, exception);
                }
            }
        }
        return entrypoints;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FabricLoader.class.getClassLoader();
    }
}
