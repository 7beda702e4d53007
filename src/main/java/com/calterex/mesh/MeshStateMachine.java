/*
 * Base for per-device protocol state machines that run on their own Looper thread. Received
 * packets enter through sendPacket and outgoing ones through sendStateMessage; both post to
 * MachineHandler, so handler calls and state changes happen on this thread. Each state maps
 * opcodes to PacketHandlers through StateInfo, while state 1 instead waits for one expected
 * response. A written packet with a nonzero target state becomes the pending packet, resent on a
 * timer until hops run out or the machine is inactive; then a timeout is reported and finish
 * returns to idle and releases the wake lock. start() must be called first, because both send
 * methods block until the handler exists.
 */
package com.calterex.mesh;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

abstract class MeshStateMachine extends Thread{
    
    /**
     * Holds the machine weakly, so the queued handler does not by itself keep the machine
     * reachable.
     */
    private static class MachineHandler extends Handler {
        
        private final WeakReference<MeshStateMachine> machine;
        
        MachineHandler(MeshStateMachine machine) {
            this.machine = new WeakReference<MeshStateMachine>(machine);
        }
        
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_PACKET_READ:
                Packet packet = msg.getData().getParcelable("PACKET");
                if (packet != null) {
                    // Every received packet restarts the retry timer, postponing a resend while
                    // traffic flows.
                    machine.get().lastSeen = packet.getPacketId();
                    machine.get().scheduleTimeout();
                    machine.get().handlePacket(packet);
                }
                break;
            case MSG_PACKET_WRITE:
                packet = msg.getData().getParcelable("PACKET");
                int stateId = msg.getData().getInt("STATEID");
                int expected = msg.getData().getInt("EXPECTEDRSPOP");
                int clientResponse = msg.getData().getInt("CLIENTRESPONSE");
                int requestId = msg.getData().getInt("UNIQUEHANDLE");
                if (packet != null) {
                    machine.get().lastSeen = packet.getPacketId();
                    // Queued for transmission before any state change, whatever the target state.
                    MeshTransport2.getInstance().enqueueSend(packet);
                    
                    // A target state of 0 means no reply is awaited, so the machine finishes right
                    // after sending.
                    if (stateId != 0) {
                        // The wake lock is taken once per exchange and released only in finish.
                        if (!machine.get().wakeLockHeld) {
                            ConnectionManager.getInstance().setWakeLock(true);
                            machine.get().wakeLockHeld = true;
                        }
                        // Each write of a tracked packet uses up one hop, which bounds the
                        // timer-driven resends.
                        packet.decrementHops();
                        machine.get().pendingPacket = packet;
                        machine.get().expectedOp = expected;
                        machine.get().clientResponse = clientResponse;
                        machine.get().requestId = requestId;
                        // The bundle passed to the entry callback was stored by sendStateMessage
                        // before posting.
                        machine.get().setState(stateId);
                        machine.get().scheduleTimeout();
                    } else {
                        machine.get().finish();
                    }
                    
                }
                break;
            default:
                break;
            }
        }
        
    }
    
    private static final int MSG_PACKET_READ = 2;
    private static final int MSG_PACKET_WRITE = 1;
    
    private int state;
    private int idleState;
    private int deviceId;
    private int expectedOp;
    private int clientResponse;
    private int requestId;
    private long lastSeen;
    private boolean wakeLockHeld;
    /**
     * Filled by subclass constructors through addState; a repeated state id replaces the earlier
     * entry.
     */
    @SuppressLint("UseSparseArrays") private HashMap<Integer, StateInfo> stateMap;
    /**
     * Passed to handlers and entry callbacks; replaced by each sendStateMessage and not cleared by
     * finish.
     */
    private Bundle stateBundle;
    /**
     * When false, a timeout skips the resend and goes straight to reporting.
     */
    private boolean active;
    private Handler callbackHandler;
    private Handler handler;
    private Packet pendingPacket;
    
    MeshStateMachine(int idleState, int deviceId, Handler callbackHandler) {
        // Stays -1 only until reset assigns the real id at the end of this constructor.
        this.deviceId = -1;
        expectedOp = 0;
        clientResponse = 0;
        requestId = 0;
        lastSeen = 0;
        stateMap = new HashMap<Integer, StateInfo>();
        this.idleState = idleState;
        this.callbackHandler = callbackHandler;
        // reset can be overridden, so a subclass version runs here before that subclass's own
        // field initializers.
        reset(deviceId);
    }
    
    void reset(int deviceId) {
        state = idleState;
        this.deviceId = deviceId;
        active = true;
        wakeLockHeld = false;
        pendingPacket = null;
    }
    
    int getDeviceId() {
        return deviceId;
    }
    
    int getRequestId() {
        return requestId;
    }
    
    StateInfo addState(int state, String name) {
        StateInfo info = new StateInfo(name);
        stateMap.put(state, info);
        return info;
    }
    
    StateInfo addStateWithExpected(int state, String name, int expected) {
        StateInfo info = new StateInfo(name, expected);
        stateMap.put(state, info);
        return info;
    }
    
    Handler getHandler() {
        return callbackHandler;
    }
        
    void setActive(boolean active) {
        this.active = active;
    }
        
    /**
     * stateBundle is assigned on the caller's thread before posting, so the write handling and the
     * next entry callback see this bundle. Example: newState 0 sends once and finishes; newState 6
     * sends and keeps the packet pending under state 6.
     */
    void sendStateMessage(Packet passThrough, int newState, int expected, int clientRequest, int uniqueHandle, Bundle stateData) {
        stateBundle = stateData;
        Message msg = Message.obtain(waitForHandler(), MSG_PACKET_WRITE);
        Bundle b = new Bundle();
        b.putParcelable("PACKET", passThrough);
        b.putInt("STATEID", newState);
        b.putInt("EXPECTEDRSPOP", expected);
        b.putInt("UNIQUEHANDLE", uniqueHandle);
        b.putInt("CLIENTRESPONSE", clientRequest);
        msg.setData(b);
        msg.sendToTarget();
    }
    
    /**
     * Pass a received packet to the state machine thread for handling.
     * @param packet
     */
    void sendPacket(Packet packet) {
        Message msg = Message.obtain(waitForHandler(), MSG_PACKET_READ);
        Bundle b = new Bundle();
        b.putParcelable("PACKET", packet);
        msg.setData(b);
        msg.sendToTarget();
    }
    
    /**
     * Change state machine to specified state, executing the associated state
     * change callback is necessary.
     * @param newState
     */
    void setState(int newState) {
        // Entering the current state again skips the callback, so a handler replying within its
        // own state does not rerun the entry action.
        if (state != newState) {
            state = newState;
            StateInfo info = stateMap.get(state);
            if (info != null) {
                StateAction action = info.getCallback();
                if (action != null) action.onEnter(stateBundle);
            }
        }
    }
    
    int getMachineState() {
        return state;
    }
    
    int getExpectedOp() {
        return expectedOp;
    }
    
    int getClientResponse() {
        return clientResponse;
    }
    
    /**
     * Cancels the retry timer, drops the pending packet, returns to idle, releases the wake lock
     * and sends message 3 with the device id.
     */
    void finish() {
        cancelTimeout();
        pendingPacket = null;
        setState(idleState);
        if (wakeLockHeld) {
            ConnectionManager.getInstance().setWakeLock(false);
            wakeLockHeld = false;
        }
        Message msg = Message.obtain(callbackHandler, 3);
        Bundle b = new Bundle();
        b.putInt("DEVICEID", getDeviceId());
        msg.setData(b);
        msg.sendToTarget();
    }
    
    private void handlePacket(Packet packet) {
        // Handlers are looked up by the low 16 bits of the opcode in the current state's
        // StateInfo.
        int opcode = readOpcode(packet);
        // state 1 waits for the expected response opcode
        if (state == 1) {
            handleResponse(packet, opcode);
        }
        else {
            StateInfo info = stateMap.get(state);
            PacketHandler h = info.getHandler(opcode & 0xFFFF);
            if (h != null) {
                packet = h.handle(packet, stateBundle);
                if (packet != null) {
                    // A handler's reply is sent in whatever state the handler left the machine in,
                    // with expected opcode 0 and the stored client response and request id.
                    sendStateMessage(packet, state, 0, clientResponse, requestId, stateBundle);
                }
            }
            else if (state == idleState) {
                finish();
            }
        }
    }
    
    private void handleResponse(Packet packet, int opcode) {
        // Other opcodes are dropped while waiting; the dispatcher decides from the matching packet
        // whether the exchange is over.
        if (opcode == expectedOp) {
            boolean finished = false;
            finished = McpMessageProcessor.dispatch(opcode, callbackHandler, requestId, packet);
            if (finished) {
                finish();
            }
        }
    }
    
    abstract int readOpcode(Packet packet);
    
    abstract void writeHeader(Packet packet);
    
    abstract void sendExpectedMessage();
    
    @Override
    public void run() {
        // The handler is created under the lock and waiters are notified, so waitForHandler
        // returns only once this thread's Looper exists.
        Looper.prepare();
        
        synchronized (this) {
            handler = new MachineHandler(this);
            notifyAll();
        }
        
        Looper.loop();
    }
    
    private synchronized Handler waitForHandler() {
        // Loops to cover spurious wakeups; an interrupt is swallowed and the wait resumes.
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return handler;
    }
    
    private void scheduleTimeout() {
        // Cancelling first keeps at most one retry task queued.
        cancelTimeout();
        if (pendingPacket != null) {
            // The packet timeout is used as the retry delay in milliseconds.
            handler.postDelayed(timeoutTask, pendingPacket.getTimeout());
        }
    }
    
    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }
    
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A resend keeps the current state, expected opcode, client response and request id.
            if (active && pendingPacket != null && pendingPacket.getHopsRemaining() > 0) {
                writeHeader(pendingPacket);
                sendStateMessage(pendingPacket, state, expectedOp, clientResponse, requestId, stateBundle);
            }
            else { /* notify timeout and finish */
                sendExpectedMessage();
                finish();
            }
        }
    };
    
}
