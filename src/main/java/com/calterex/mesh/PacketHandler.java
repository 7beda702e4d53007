package com.calterex.mesh;

import android.os.Bundle;

abstract class PacketHandler {
    
    /**
     * Handler that operates on the specified packet and returns a response if appropriate.
     * @param packet - packet to operate on
     * @param stateData - data stored for the state
     * @return - optional new packet to be sent (may be null)
     */
    abstract Packet handle(Packet packet, Bundle stateData);
    
}
