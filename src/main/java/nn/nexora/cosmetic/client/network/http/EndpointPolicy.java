/*
 * Validates backend URLs and returns them in a normalized form. apiOrigin and asset parse through
 * parse, which demands an absolute URL with a host and no user info or fragment, and then enforce
 * the scheme rule. realtime resolves its value against an origin that was already accepted. build
 * rebuilds the URI with a lowercased host, so origins compare and print consistently.
 */
package nn.nexora.cosmetic.client.network.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/** Which backend URLs the client accepts: https (wss) everywhere, plain http (ws) only on a loopback host. */
public final class EndpointPolicy {
    private static final Pattern LOOPBACK_V4 = Pattern.compile("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

    private EndpointPolicy() {
    }

    /** An origin (scheme, host, optional port) without user info, path, query or fragment. */
    public static URI apiOrigin(String raw) {
        URI uri = parse(raw, "API origin");
        String scheme = scheme(uri);
        if (!"https".equals(scheme) && !("http".equals(scheme) && loopback(uri))) {
            throw NetworkException.contract("API origin must use https");
        }
        if (uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath())
                || uri.getRawQuery() != null) {
            throw NetworkException.contract("API origin must not contain a path or query");
        }
        return build(scheme, uri, "");
    }

    public static boolean sameOrigin(URI first, URI second) {
        return first != null && second != null
                && scheme(first).equals(scheme(second))
                && first.getHost() != null && first.getHost().equalsIgnoreCase(second.getHost())
                && port(first) == port(second);
    }

    /** Resolves the realtime URL against the origin; it must stay on the origin's host and never downgrade from https. */
    public static URI realtime(String raw, URI origin) {
        if (raw == null || raw.isBlank()) throw NetworkException.contract("realtime URL is missing");
        URI resolved;
        try {
            resolved = origin.resolve("/").resolve(new URI(raw.trim()));
        } catch (URISyntaxException | IllegalArgumentException exception) {
            throw NetworkException.contract("realtime URL is invalid", exception);
        }
        String scheme = switch (scheme(resolved)) {
            case "http", "ws" -> "ws";
            case "https", "wss" -> "wss";
            default -> throw NetworkException.contract("realtime URL must use ws or wss");
        };
        // Only the host is compared, not the port.
        if (resolved.getHost() == null || resolved.getRawUserInfo() != null || resolved.getRawFragment() != null
                || !resolved.getHost().equalsIgnoreCase(origin.getHost())) {
            throw NetworkException.contract("realtime URL must stay on the API host");
        }
        // ws is allowed only for a loopback host, and only when the origin itself is not https.
        if ("ws".equals(scheme) && (!loopback(resolved) || "https".equals(scheme(origin)))) {
            throw NetworkException.contract("realtime URL must use wss");
        }
        // Path and query are kept; a fragment was already rejected above.
        return build(scheme, resolved, resolved.getRawPath());
    }

    /** An asset download URL. */
    public static URI asset(String raw) {
        URI uri = parse(raw, "asset URL");
        String scheme = scheme(uri);
        if (!"https".equals(scheme) && !("http".equals(scheme) && loopback(uri))) {
            throw NetworkException.contract("asset URL must use https");
        }
        // Returned as parsed, without rebuilding, so path, query and host case are kept.
        return uri;
    }

    private static URI parse(String raw, String label) {
        try {
            // A null value is parsed as an empty string and then fails the absolute check.
            URI uri = new URI(raw == null ? "" : raw.trim());
            if (!uri.isAbsolute() || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw NetworkException.contract(label + " is not an absolute URL");
            }
            return uri;
        } catch (URISyntaxException exception) {
            throw NetworkException.contract(label + " is invalid", exception);
        }
    }

    private static URI build(String scheme, URI source, String path) {
        // getPort is -1 when no port is written, so the default port stays implicit.
        String port = source.getPort() == -1 ? "" : ":" + source.getPort();
        String query = source.getRawQuery() == null ? "" : "?" + source.getRawQuery();
        return URI.create(scheme + "://" + source.getHost().toLowerCase(Locale.ROOT) + port
                + (path == null ? "" : path) + query);
    }

    private static String scheme(URI uri) {
        return uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return switch (scheme(uri)) {
            case "https", "wss" -> 443;
            case "http", "ws" -> 80;
            default -> -1;
        };
    }

    private static boolean loopback(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // getHost keeps the brackets around an IPv6 literal, which is why the "[::1]" form is
        // compared.
        return "localhost".equals(host) || "[::1]".equals(host) || LOOPBACK_V4.matcher(host).matches();
    }
}
