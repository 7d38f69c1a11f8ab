// Stand-in for Minecraft's mutable text: literal or translated content plus appended parts; translations
// come from every assets/*/lang/en_us.json on the class path. Not the game's code.
package net.minecraft;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import com.google.gson.JsonParser;

public final class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    /** append(text) */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(Objects.requireNonNull(text, "text"));
        return this;
    }

    /** setStyle(style) */
    public class_5250 method_10862(class_2583 style) {
        this.style = Objects.requireNonNull(style, "style");
        return this;
    }

    /** getStyle */
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public String getString() {
        // No argument substitution is done, unlike Minecraft's translatable text; a missing key
        // shows the key itself, as in the game.
        StringBuilder out = new StringBuilder(literal != null ? literal : Lang.MAP.getOrDefault(key, key));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    private static final class Lang {
        static final Map<String, String> MAP = load();

        /**
         * Reads every lang file straight off the class path once, on first use, rather than
         * through the game's reloadable resource manager, so resource reloads never change it.
         */
        private static Map<String, String> load() {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = class_5250.class.getClassLoader();
            Map<String, String> map = new HashMap<>();
            try {
                TreeSet<String> files = new TreeSet<>();
                for (URL root : Collections.list(loader.getResources("assets"))) {
                    if (root.getProtocol().equals("file")) {
                        try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                            dirs.forEach(dir -> files.add("assets/" + dir.getFileName() + "/lang/en_us.json"));
                        }
                    } else if (root.openConnection() instanceof JarURLConnection jar) {
                        jar.getJarFile().stream().map(ZipEntry::getName)
                                .filter(name -> name.matches("assets/[^/]+/lang/en_us\\.json")).forEach(files::add);
                    }
                }
                for (String file : files) {
                    for (URL url : Collections.list(loader.getResources(file))) {
                        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                            JsonParser.parseReader(in).getAsJsonObject().entrySet()
                                    .forEach(entry -> map.putIfAbsent(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (URISyntaxException exception) {
                throw new IllegalStateException(exception);
            }
            return map;
        }
    }
}
