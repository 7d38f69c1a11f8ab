/*
 * Pins down the URI rules of EndpointPolicy with static checks only, no network. apiOrigin must
 * normalize input to a bare origin that is https, or plain http on loopback; sameOrigin compares
 * scheme, host and effective port; realtime resolves a websocket address against an origin without
 * leaving its host or lowering its security; asset accepts absolute https or loopback http URLs.
 * Each rejection case passes its input as the assertion message, so a failing loop names the
 * string that got through.
 */
package nn.nexora.cosmetic.client.network.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class EndpointPolicyTest {
    @Test
    void originIsHttpsOrLoopbackHttpWithoutPath() {
        // Surrounding spaces and a trailing slash are dropped and the host is lower-cased, so the
        // result equals the canonical origin.
        assertEquals(URI.create("https://api.example.com"), EndpointPolicy.apiOrigin(" https://API.Example.com/ "));
        assertEquals(URI.create("http://127.0.0.1:8080"), EndpointPolicy.apiOrigin("http://127.0.0.1:8080"));
        assertEquals(URI.create("http://localhost"), EndpointPolicy.apiOrigin("http://localhost"));
        // Covers null and empty input, a path with no host, non-loopback http, a host that only
        // begins with a loopback address, another scheme, user info, a path, a query, a fragment
        // and a host containing a space.
        for (String bad : new String[] {null, "", "/v1", "http://example.com", "http://127.0.0.1.example.com",
                "ftp://example.com", "https://user@example.com", "https://example.com/v1",
                "https://example.com?a=1", "https://example.com#top", "https://exa mple.com"}) {
            assertThrows(NetworkException.class, () -> EndpointPolicy.apiOrigin(bad), String.valueOf(bad));
        }
    }

    @Test
    void sameOriginComparesSchemeHostAndEffectivePort() {
        URI origin = URI.create("https://api.example.com");
        // An explicit port 443 matches the https default and host case is ignored; a different
        // scheme, port or host, or a null target, is not the same origin.
        assertTrue(EndpointPolicy.sameOrigin(origin, URI.create("https://API.example.com:443")));
        assertFalse(EndpointPolicy.sameOrigin(origin, URI.create("http://api.example.com:443")));
        assertFalse(EndpointPolicy.sameOrigin(origin, URI.create("https://api.example.com:8443")));
        assertFalse(EndpointPolicy.sameOrigin(origin, URI.create("https://cdn.example.com")));
        assertFalse(EndpointPolicy.sameOrigin(origin, null));
    }

    @Test
    void realtimeStaysOnTheOriginHostAndNeverDowngrades() {
        URI secure = URI.create("https://api.example.com");
        URI loopback = URI.create("http://127.0.0.1:8080");
        // A relative path with a query is resolved on the origin host, with https mapped to wss.
        assertEquals(URI.create("wss://api.example.com/v1/realtime?v=1"),
                EndpointPolicy.realtime("/v1/realtime?v=1", secure));
        // An absolute https address on the same host is converted to wss and may use a different
        // port.
        assertEquals(URI.create("wss://api.example.com:9443/rt"),
                EndpointPolicy.realtime("https://api.example.com:9443/rt", secure));
        assertEquals(URI.create("ws://127.0.0.1:9000/rt"), EndpointPolicy.realtime("ws://127.0.0.1:9000/rt", loopback));
        // A bare relative path keeps the origin's port, here 8080.
        assertEquals(URI.create("ws://127.0.0.1:8080/rt"), EndpointPolicy.realtime("rt", loopback));
        URI secureLoopback = URI.create("https://127.0.0.1");
        // With an https origin, even loopback may not fall back to ws or http.
        assertThrows(NetworkException.class, () -> EndpointPolicy.realtime("ws://127.0.0.1/rt", secureLoopback));
        assertThrows(NetworkException.class, () -> EndpointPolicy.realtime("http://127.0.0.1/rt", secureLoopback));
        // Rejected: null, blank, another host (also in scheme-relative form), user info, a
        // fragment, a foreign scheme, plain ws to a non-loopback host and a host containing a
        // space.
        for (String bad : new String[] {null, " ", "wss://evil.example.com/rt", "//evil.example.com/rt",
                "wss://user@api.example.com/rt", "wss://api.example.com/rt#x", "ftp://api.example.com/rt",
                "ws://api.example.com/rt", "wss://exa mple.com"}) {
            assertThrows(NetworkException.class, () -> EndpointPolicy.realtime(bad, secure), String.valueOf(bad));
        }
    }

    @Test
    void assetUrlsAreHttpsOrLoopbackHttp() {
        // Unlike apiOrigin, asset keeps the path; relative paths, non-loopback http, file URLs and
        // user info are refused.
        assertEquals(URI.create("https://cdn.example.com/a.png"), EndpointPolicy.asset("https://cdn.example.com/a.png"));
        assertEquals(URI.create("http://127.0.0.1:1/v1/assets/ab"), EndpointPolicy.asset("http://127.0.0.1:1/v1/assets/ab"));
        for (String bad : new String[] {null, "/v1/assets/ab", "http://cdn.example.com/a.png", "file:///tmp/a.png",
                "https://user@cdn.example.com/a.png"}) {
            assertThrows(NetworkException.class, () -> EndpointPolicy.asset(bad), String.valueOf(bad));
        }
    }
}
