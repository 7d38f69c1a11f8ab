package nn.nexora.cosmetic.client.model;

/**
 * Connection states; only ONLINE makes CosmeticSnapshot.online return true.
 */
public enum ConnectionStatus {
    DISCONNECTED,
    DISCOVERING_ADAPTER,
    AUTHENTICATING,
    ONLINE,
    REJECTED,
    ERROR
}
