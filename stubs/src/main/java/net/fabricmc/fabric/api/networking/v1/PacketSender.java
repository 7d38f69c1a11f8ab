// Stand-in for Fabric API's packet sender; not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
