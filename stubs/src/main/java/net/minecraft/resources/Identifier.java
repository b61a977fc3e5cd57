// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.resources;

/** A namespaced id "namespace:path"; the namespace defaults to "minecraft". */
public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            // A bad id throws IllegalArgumentException here, where Minecraft throws its own
            // exception class, which is not an IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** Parses "ns:path" or "path"; throws IllegalArgumentException on an invalid id. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text)
                : fromNamespaceAndPath(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    /** Like parse, but returns null on an invalid id. */
    public static Identifier tryParse(String text) {
        try {
            return text == null ? null : parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-'
                    || (path && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public Identifier withPath(java.util.function.UnaryOperator<String> pathOperator) {
        return fromNamespaceAndPath(namespace, pathOperator.apply(path));
    }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
