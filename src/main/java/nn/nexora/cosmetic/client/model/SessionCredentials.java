/*
 * Session data holding an access token, API and realtime endpoints, session and player ids, and an
 * expiry instant. The constructor only rejects nulls and does not compare expiresAt with the
 * current time.
 */
package nn.nexora.cosmetic.client.model;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record SessionCredentials(
    String accessToken,
    URI apiOrigin,
    URI realtimeUri,
    UUID sessionId,
    UUID playerId,
    Instant expiresAt
) {
    public SessionCredentials {
        accessToken = Objects.requireNonNull(accessToken, "accessToken");
        apiOrigin = Objects.requireNonNull(apiOrigin, "apiOrigin");
        realtimeUri = Objects.requireNonNull(realtimeUri, "realtimeUri");
        sessionId = Objects.requireNonNull(sessionId, "sessionId");
        playerId = Objects.requireNonNull(playerId, "playerId");
        expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }
}
