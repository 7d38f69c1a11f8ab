// Stand-in for Minecraft's resource identifier (namespace:path); not the game's code.
package net.minecraft;

import java.util.Objects;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            // The game throws its own invalid-identifier exception here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("invalid identifier " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** of(namespace, path) */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** withDefaultNamespace(path) */
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    /** parse("namespace:path") */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        // ":path" throws here because the namespace is empty; the game reads it as minecraft:path.
        return colon < 0 ? method_60656(id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    /** getNamespace() */
    public String method_12836() {
        return namespace;
    }

    /** getPath() */
    public String method_12832() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
