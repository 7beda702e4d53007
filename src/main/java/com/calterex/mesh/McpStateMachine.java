/*
 * Runs the MCP side of the mesh protocol on top of MeshStateMachine, with state 2 as idle. The
 * constructor registers, per state, which opcode byte goes to which handler. In idle a stream
 * start (112), a stream chunk (113) or a single block (115) can arrive, and chunk reception
 * continues in state 4. State 3 serves a byte stream held in the state bundle under DATASTREAM,
 * driven by incoming 114 acknowledgements, then waits in state 6; state 7 takes a device info
 * reply. Handlers return the packet to send next, or null, and post results to the callback
 * handler; expectedSeq tracks the next offset accepted while receiving and streamOffset the chunk
 * being sent.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class McpStateMachine extends MeshStateMachine {
    
    private int expectedSeq;
    private int streamOffset;
    
    McpStateMachine(int deviceId, Handler callbackHandler) {
        // Idle state 2 is handed to the base class, whose constructor calls the reset override
        // below before this constructor body runs.
        super(2, deviceId, callbackHandler);
        
        // The handler fields are initialized after super returns and before this body, so each
        // reference registered here is non-null; opcodes become int keys of their byte values.
        addState(2, "MCP: IDLE")
            .addHandler((byte) 112, idleStartHandler)
            .addHandler((byte) 115, dataEndHandler)
            .addHandler((byte) 113, streamRxHandler);
        // Entering state 3 runs resetAction, which rewinds streamOffset and re-enables retries.
        addState(3, "MCP:DATASTREAM")
            .addHandler((byte) 114, dataStreamHandler)
            .setCallback(resetAction);
        
        addState(6, "MCP:FLUSH END")
            .addHandler((byte) 114, flushEndHandler);
        
        // The reply is taken by the opcode 12 handler while the machine sits in state 7, not
        // through the state 1 expected-response path.
        addStateWithExpected(7, "MCP:CONFIG GET INFO", MeshService.MESSAGE_CONFIG_DEVICE_INFO)
            .addHandler((byte) 12, deviceInfoHandler);
        
        // State 4 accepts further chunks and a new start; a start whose length equals the bytes
        // received closes the stream.
        addState(4, "MCP: STREAM RX")
            .addHandler((byte) 112, idleStartHandler)
            .addHandler((byte) 113, streamRxHandler);
        
        
    }
    
    @Override
    void reset(int deviceId) {
        // Also runs from the base constructor; the two counters have no field initializers, so the
        // zeros set here survive construction. finish never touches expectedSeq, so only reset or
        // a new start rewinds it.
        super.reset(deviceId);
        streamOffset = 0;
        expectedSeq = 0;
    }
    
    @Override
    protected int readOpcode(Packet packet) {
        // An opcode byte without its top bit comes back as 0..127; with the top bit set, bytes 7
        // and 8 are read as one value instead, and handlePacket masks the result with 0xFFFF
        // before the handler lookup.
        int op = packet.getByte(7);
        // a set top bit marks a two byte opcode
        if ((op & 0x80) == 0x80) op = packet.getInt(7, 2, false);
        return op;
    }

    @Override
    protected void writeHeader(Packet packet) {
        // Rewrites the first 3 bytes with the controller's current header; the base timeout task
        // calls this before each resend of the pending packet.
        packet.setByteArray(PacketController.getInstance().getHeader(), 0, 0, 3, true);
    }
    
    private final PacketHandler idleStartHandler = new StreamStartHandler();
    private final PacketHandler streamRxHandler = new StreamRxHandler();
    private final PacketHandler dataEndHandler = new DataRxStateHandler();
    private final PacketHandler dataStreamHandler = new DataStreamHandler();
    private final StateAction resetAction = new ResetAction();
    private final PacketHandler flushEndHandler = new FlushEndHandler();
    private final PacketHandler deviceInfoHandler = new DeviceInfoHandler();
    /**
     * Runs on entry to state 3, so every new outgoing stream starts from offset 0 with retries
     * enabled.
     */
    private class ResetAction extends StateAction {

        @Override
        void onEnter(Bundle stateData) {
            streamOffset = 0;
            McpStateMachine.this.setActive(true);
        }
    }

    /**
     * Accepts a chunk only when its offset in bytes 8-9 equals expectedSeq; its payload runs from
     * byte 10 to the end. Every chunk, accepted or not, is answered with a 10-byte opcode 114
     * packet carrying expectedSeq, so a repeated or early chunk just re-acknowledges the current
     * offset. Example: expectedSeq 0 and a chunk at offset 0 with data length 18 deliver 8 bytes
     * and ack 8; the same chunk again delivers nothing and acks 8 again.
     */
    private final class StreamRxHandler extends PacketHandler {

        @Override
        Packet handle(Packet packet, Bundle stateData) {
            int seq = packet.getInt(8, 2, true);
            int deviceId = packet.getInt(3, 2, true);
            if (seq == expectedSeq) {
                byte[] data = packet.getByteArray(10, packet.getDataLength() - 10, false);
                Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_RECEIVE_STREAM_DATA);
                Bundle b = new Bundle();
                // Advanced before the ack is built, so the response names the next offset wanted.
                expectedSeq += data.length;
                b.putByteArray("DATA", data);
                b.putInt("DATASQN", seq);
                b.putInt("DEVICEID", deviceId);
                msg.setData(b);
                msg.sendToTarget();
            }
            Packet response = PacketController.getInstance().createPacket(10, (byte) 114, PacketController.getInstance().nextPacketId(), deviceId);
            response.setInt(expectedSeq, 8, 2, true);
            // handlePacket sends this under the current state id, which is never 0 here, so it
            // becomes the pending packet that is resent on timeout.
            return response;
        }
    }

    /**
     * Handles opcode 112, whose bytes 8-9 carry a length, and answers with an opcode 114 packet
     * echoing it. The zero test comes first, so a length of 0 always opens a new stream even when
     * expectedSeq is also 0.
     */
    private final class StreamStartHandler extends PacketHandler {
        
        @Override
        Packet handle(Packet packet, Bundle stateData) {
            int dataSize = packet.getInt(8, 2, true);
            int deviceId = packet.getInt(3, 2, true);
            Packet response = PacketController.getInstance().createPacket(10, (byte) 114, PacketController.getInstance().nextPacketId(), deviceId);
            response.setInt(dataSize, 8, 2, true);
            // A new stream: length 0, or a value below what was received, moves to state 4 and
            // becomes the offset the next chunk must carry.
            if (dataSize == 0 || dataSize < expectedSeq) {
                setState(4);
                expectedSeq = dataSize;
            }
            else if (expectedSeq == dataSize) {
                // The stream is complete: the echoed length goes back as the acknowledgement,
                // sent with no reply expected, so the machine returns to idle once it is written;
                // the total length is reported.
                sendStateMessage(response, 0, 0, 0, 0, stateData);
                // Cleared so handlePacket does not send the acknowledgement a second time.
                // Example: after chunks totalling 20 bytes, a start carrying 20 lands here and
                // reports DATALENGTH 20.
                response = null;
                Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_RECEIVE_STREAM_DATA_END);
                Bundle b = new Bundle();
                b.putInt("DEVICEID", deviceId);
                b.putInt("DATALENGTH", dataSize);
                msg.setData(b);
                msg.sendToTarget();
            }
            else {
                // A nonzero length beyond what was received ends the exchange with no reply.
                finish();
                response = null;
            }
            return response;
        }
        
    }
    
    /**
     * Waits in state 6 for a 114 whose bytes 8-9 are 0; any other value is ignored while the
     * pending start packet stays armed for resend. On 0 it returns to idle and hands the whole
     * DATASTREAM back under the stored client response code.
     */
    private final class FlushEndHandler extends PacketHandler {

        @Override
        Packet handle(Packet packet, Bundle stateData) {
            if (packet.getInt(8, 2, true) == 0) {
                // finish posts message 3 to the same callback handler first, so it is queued ahead
                // of the response; finish does not clear the state bundle, so it is still readable
                // here.
                finish();
                int deviceId = stateData.getInt("DEVICEID");
                byte[] streamData = stateData.getByteArray("DATASTREAM");
                Message msg = Message.obtain(getHandler(), getClientResponse());
                Bundle b = new Bundle();
                b.putInt("MESHREQUESTID", getRequestId());
                b.putInt("DEVICEID", deviceId);
                b.putByteArray("DATA", streamData);
                msg.setData(b);
                msg.sendToTarget();
            }
            return null;
        }
    }
    
    /**
     * Serves the bundle's DATASTREAM in chunks of at most 8 bytes, each starting at the offset
     * named by the incoming 114 in bytes 8-9. Example: with 20 bytes, an ack of 16 gives a 14-byte
     * opcode 113 packet holding offset 16 and 4 data bytes; an ack of 20 sends opcode 112 with
     * length 20 and moves to state 6.
     */
    private class DataStreamHandler extends PacketHandler {
        
        @Override
        Packet handle(Packet packet, Bundle stateData) {
            // Without the stream there is nothing to send, so the exchange is ended instead of
            // answered.
            if (stateData == null || !stateData.containsKey("DATASTREAM")) {
                Log.e("Mesh:McpStateMachine", "Failed to get state data!");
                finish();
                return null;
            }
            byte[] data = stateData.getByteArray("DATASTREAM");
            int deviceId = packet.getInt(3, 2, true);
            int offset = packet.getInt(8, 2, true);
            Packet response = null;
            if (offset < data.length) {
                streamOffset = offset;
                int chunkLength = Math.min(data.length - streamOffset, 8);
                response = PacketController.getInstance().createPacket(10 + chunkLength, (byte) 113, PacketController.getInstance().nextPacketId(), deviceId);
                response.setInt(streamOffset, 8, 2, true);
                response.setByteArray(data, streamOffset, 10, chunkLength, false);
            }
            else {
                response = PacketController.getInstance().createPacket(10, (byte) 112, PacketController.getInstance().nextPacketId(), deviceId);
                response.setInt(stateData.getByteArray("DATASTREAM").length, 8, 2, true);
                // Changed before returning; handlePacket reads the state field after the handler,
                // so this packet is sent and kept pending under state 6.
                setState(6);
            }
            return response;
        }
    }
    
    /**
     * Takes one opcode 115 block while idle: everything from byte 8 on goes to the client, and the
     * machine finishes without a reply.
     */
    private final class DataRxStateHandler extends PacketHandler {

        @Override
        Packet handle(Packet packet, Bundle stateData) {
            byte[] data = packet.getByteArray(8, packet.getDataLength() - 8, false);
            int deviceId = packet.getInt(3, 2, true);
            Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_RECEIVE_BLOCK_DATA);
            Bundle b = new Bundle();
            b.putByteArray("DATA", data);
            b.putInt("DEVICEID", deviceId);
            msg.setData(b);
            msg.sendToTarget();
            finish();
            return null;
        }
    }
     
    /**
     * Byte 8 names the kind of info, compared against DeviceInfo ordinals, and bytes from 9 are
     * decoded per kind: VID at 9-10, PID at 11-12 and version at 13-16, or a 3-byte appearance
     * value, or else an 8-byte value.
     */
    private class DeviceInfoHandler extends PacketHandler {
        
        @Override
        Packet handle(Packet packet, Bundle stateData) {
            byte opCode = packet.getByte(8);
            Bundle b = new Bundle();
            b.putInt("MESHREQUESTID", getRequestId());
            b.putInt("DEVICEID", packet.getInt(3, 2, true));
            b.putByte("DEVICEINFO", opCode);
            if (opCode == (byte) ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
                byte[] vid = packet.getByteArray(9, 2, true);
                byte[] pid = packet.getByteArray(11, 2, true);
                byte[] version = packet.getByteArray(13, 4, true);
                b.putByteArray("VIDINFORMATION", vid);
                b.putByteArray("PIDINFORMATION", pid);
                b.putByteArray("VERSIONINFORMATION", version);
            }
            else if (opCode == (byte) ConfigModelApi.DeviceInfo.APPEARANCE.ordinal()) {
                long device = packet.getLong(9, 3, true);
                b.putLong("DEVICEINFORMATION", device);
            }
            else {
                long device = packet.getLong(9, 8, true);
                b.putLong("DEVICEINFORMATION", device);
            }
            // Returning to idle first puts message 3 on the callback queue ahead of the response.
            finish();
            Message msg = Message.obtain(McpStateMachine.this.getHandler(), McpStateMachine.this.getClientResponse());
            msg.setData(b);
            msg.sendToTarget();
            return null;
        }
        
    }
    
    /**
     * Called by the base timeout task just before finish, so the state still shows what was being
     * waited for.
     */
    @Override
    void sendExpectedMessage() {
        // In state 1 the processor for expectedOp supplies the opcode that never arrived; in other
        // states the client response code is reported instead.
        if (getMachineState() == 1) {
            int op = McpMessageProcessor.getProcessor(getExpectedOp()).getOpcode();
            Bundle b = new Bundle();
            Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_TIMEOUT);
            b.putInt("EXPECTEDMESSAGE", op);
            b.putInt("DEVICEID", getDeviceId());
            b.putInt("MESHREQUESTID", getRequestId());
            msg.setData(b);
            msg.sendToTarget();
        }
        else {
            Bundle b = new Bundle();
            Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_TIMEOUT);
            b.putInt("EXPECTEDMESSAGE", getClientResponse());
            b.putInt("DEVICEID", getDeviceId());
            b.putInt("MESHREQUESTID", getRequestId());
            msg.setData(b);
            msg.sendToTarget();
        }
    }
    
}
