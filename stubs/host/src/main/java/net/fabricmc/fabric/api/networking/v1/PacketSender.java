// Stand-in for the host (Fabric API): plain, only what the mod calls; events call their registered listeners.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

/**
 * Only the payload overload exists here; Fabric API's sender also takes whole packets.
 */
public interface PacketSender {
    void sendPacket(class_8710 payload);
}
