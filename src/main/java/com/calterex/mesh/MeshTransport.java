/*
 * Base for bearer transports: subclasses connect and process data, and handlePacket queues
 * received packets on the MeshTransport2 singleton.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

abstract class MeshTransport {
    
    void handlePacket(Packet packet) {
        MeshTransport2.getInstance().enqueueReceived(packet);
    }
    
    abstract void connect(Context context, BluetoothDevice device);
    
    abstract void processData(byte[] sdu);
    
    abstract void disconnect();
    
    abstract void close();
}
