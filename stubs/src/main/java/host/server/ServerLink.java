// Stand-in for the game server's connection to one player, as the Nexora adapter stand-in uses it.
package host.server;

import java.util.UUID;

public interface ServerLink {
    /** Sends an S2C custom payload body on the named channel (e.g. "nxcosmetic:bootstrap"). */
    void send(String channel, byte[] body);

    UUID playerId();
}
