package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses of PacketDispatchThread are responsible for dispatching an input packet to the
 * correct state machine, and for adding a request for a packet to be sent. If there are other
 * outstanding packets for the same node then the new request is put in a queue.
 */
abstract class PacketDispatchThread extends Thread {
    // handles atomic creation of the request id
    private static AtomicInteger requestIdCounter = new AtomicInteger(1);
    // reference to the client handler passed to the main thread, used to send callbacks
    Handler clientHandler = null;
    // handler that is associated with this thread
    Handler workerHandler;
    // flag, are multiple concurrent requests allowed
    private boolean concurrentAllowed = false;
    // list of idle workers
    private ArrayList<MeshStateMachine> idleWorkers = new ArrayList<MeshStateMachine>(10);
    // map from the device id to the active worker for that device
    private HashMap<Integer, MeshStateMachine> activeWorkers = new HashMap<Integer, MeshStateMachine>(10);
    // list of pending outgoing packets to be sent
    private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
    // total number of current workers
    private int workerCount = 0;
    // flag whether the thread has already been started or not
    private AtomicBoolean started = new AtomicBoolean(false);
    /* Public API */

    /**
     * Constructor
     *
     * @param allowConcurrentRequests flag whether a request for a device without an active
     *                                worker may be dispatched while workers for other devices
     *                                are still active.
     */
    PacketDispatchThread(boolean allowConcurrentRequests) {
        // When false, a packet for a device with no active worker is only dispatched while no
        // other worker is active; otherwise the handler discards it.
        concurrentAllowed = allowConcurrentRequests;
    }

    /**
     * Preprocess a payload about to be sent. By default the payload is returned unchanged.
     *
     * @param data payload to send
     * @return processed data to send
     * @throws com.calterex.mesh.PacketProcessingException if the payload cannot be processed
     */
    byte[] preprocess(byte[] data) throws com.calterex.mesh.PacketProcessingException {
        return data;
    }

    /**
     * Postprocess an incoming packet. By default nothing is done.
     *
     * @param packet input packet
     * @throws com.calterex.mesh.PacketProcessingException if the packet cannot be processed
     */
    void postprocess(byte[] packet) throws com.calterex.mesh.PacketProcessingException {
    }

    /**
     * Start the processing thread, also setting the handler of the client to send callbacks
     * back to
     *
     * @param handler client handler
     */
    void startWithHandler(Handler handler) {
        clientHandler = handler;
        // Thread.start() may run only once, so later calls just replace the client handler and
        // never start the thread again.
        if (started.compareAndSet(false, true)) {
            super.start();
        }
    }

    /**
     * Main body of the processing thread.
     * Calls Looper.prepare()
     * Creates a handler (DispatchHandler) bound to the thread
     * Calls Looper.loop()
     */
    @Override
    public void run() {
        // The looper must exist before the handler is created on this thread, because the handler
        // binds to the current thread's looper.
        Looper.prepare();
        synchronized (this) {
            workerHandler = new DispatchHandler(this);
            // This wakes callers blocked in awaitHandler(); setting the field and notifying under
            // the same lock means no waiter can miss the signal.
            notifyAll();
        }
        Looper.loop();
    }

    /**
     * Wait for a handler to be assigned to the thread, and then return it.
     *
     * @return handler attached to the thread
     */
    private synchronized Handler awaitHandler() {
        // The loop guards against spurious wakeups, and interrupts are swallowed. Every post
        // method therefore blocks until run() has created the handler.
        while (workerHandler == null) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // intentionally empty
            }
        }

        return workerHandler;
    }

    /**
     * Send a packet for dispatching
     *
     * @param packet incoming packet
     */
    void postReceive(Packet packet) {
        // pack the message data and send to the queue
        Message m = Message.obtain(awaitHandler(), 1);
        // Message codes: 1 is a received packet, 2 is a packet to send, 3 means a worker has
        // completed, and any other code is forwarded to the client handler.
        Bundle data = new Bundle();
        data.putInt("DEVICEID", getDeviceId(packet));
        data.putParcelable("PACKET", packet);
        m.setData(data);
        m.sendToTarget();
    }

    /**
     * Send a packet for sending.
     *
     * @param packet packet to send
     */
    void postSend(Packet packet) {
        // pack the message data and send to the queue, no request ID is set so it is read
        // back as zero
        Message m = Message.obtain(awaitHandler(), 2);
        Bundle data = new Bundle();
        data.putInt("DEVICEID", resolveDeviceId(packet));
        data.putParcelable("PACKET", packet);
        // STATEID 0 means the handler reads the expected client response, which is absent here and
        // so reads as 0.
        data.putInt("STATEID", 0);
        m.setData(data);
        m.sendToTarget();
    }

    /**
     * Add a packet that expects a response from the client to the send queue
     *
     * @param packet                   packet to send
     * @param stateID                  initial state of the state machine
     * @param stateData                initial data for the listening state machine
     * @param expectedClientResponseID Message ID expected to be produced by the client
     * @return request ID for the packet.
     */
    int postRequest(Packet packet, int stateID, Bundle stateData, int expectedClientResponseID) {
        // pack the message data and send to the queue, as it requires a response the
        // request must be uniquely identified.
        Message m = Message.obtain(awaitHandler(), 2);
        Bundle data = new Bundle();
        int deviceID = resolveDeviceId(packet);
        // The ID is taken on the caller's thread, so it can be returned before the dispatch thread
        // has seen the request.
        int requestID = nextRequestId();
        data.putInt("DEVICEID", deviceID);
        data.putParcelable("PACKET", packet);
        data.putInt("STATEID", stateID);
        data.putInt("UNIQUEREQUESTID", requestID);
        data.putInt("EXPECTEDCLIENTRESPONSED", expectedClientResponseID);
        data.putBundle("STATEDATA", stateData);
        m.setData(data);
        m.sendToTarget();

        return requestID;
    }

    /**
     * Add a packet that expects a response from the packet processor to the send queue
     *
     * @param packet                      packet to send
     * @param expectedPacketProcessorResp expected response origin
     * @return request ID for the packet.
     */
    int postProcessorRequest(Packet packet, int expectedPacketProcessorResp) {
        // pack the message data and send to the queue, as it requires a response the
        // request must be uniquely identified.
        Message m = Message.obtain(awaitHandler(), 2);
        Bundle data = new Bundle();
        int deviceID = resolveDeviceId(packet);
        int requestID = nextRequestId();
        data.putInt("DEVICEID", deviceID);
        data.putParcelable("PACKET", packet);
        data.putInt("UNIQUEREQUESTID", requestID);
        // STATEID 1 is the value that makes the handler read EXPECTEDPROCESSORRSP instead of the
        // client response field.
        data.putInt("STATEID", 1);
        data.putInt("EXPECTEDPROCESSORRSP", expectedPacketProcessorResp);
        m.setData(data);
        m.sendToTarget();

        return requestID;
    }

    /**
     * Helper, calls postProcessorRequest after combining most significant and least
     * significant bytes to make an integer that uniquely identifies the response that is
     * required.
     */
    int postRequestWithOpcode(Packet packet, byte expectedOpcodeMS, byte expectedOpcodeLS) {
        // Masking stops a negative byte from sign-extending into the upper bits. For example, MS
        // 0x12 and LS (byte)0x80 give 0x1280 (4736), not -128.
        return postProcessorRequest(
                packet,
                (expectedOpcodeMS & 0xff) << 8 | expectedOpcodeLS & 0xff);
    }

    /* Private API */

    /**
     * Helper, get the next unique request ID.
     */
    public static int nextRequestId() {
        // remember 0 is considered "invalid"
        int nextRequestId = requestIdCounter.getAndIncrement();
        // The counter starts at 1. Only after wrapping past Integer.MAX_VALUE through the negative
        // values can it return 0, and then that value is skipped. IDs may be negative after the
        // wrap.
        if (nextRequestId == 0) {
            nextRequestId = requestIdCounter.getAndIncrement();
        }
        return nextRequestId;
    }

    /**
     * Add a request to the pending list.
     */
    private void enqueuePending(
            Direction type,
            int deviceID,
            Packet packet,
            int stateID,
            int expectedProcessorResponseID,
            int expectedClientResponseID,
            int requestID,
            Bundle stateData) {
        PendingRequest pending = new PendingRequest(
                type,
                deviceID,
                packet,
                stateID,
                expectedProcessorResponseID,
                expectedClientResponseID,
                requestID,
                stateData);
        pendingRequests.add(pending);
    }

    /**
     * Start sending a packet to the packet processor
     */
    private void dispatchRequest(
            Direction type,
            int deviceID,
            Packet packet,
            int stateID,
            int expectedProcessorResponseID,
            int expectedClientResponseID,
            int requestID,
            Bundle stateData) {
        // get an existing worker or create a new one
        MeshStateMachine worker;
        // Idle workers are reused before new ones are created, and reset() retargets the worker to
        // the new device.
        if (!idleWorkers.isEmpty()) {
            worker = idleWorkers.get(0);
            idleWorkers.remove(0);
            worker.reset(deviceID);
        } else {
            // create a new worker if the limit has not been reached
            if (workerCount < 10) // max queue depth of 10
            {
                worker = createWorker(deviceID);
                worker.start();
                workerCount++;
            } else {
                // queue depth is at max, this packet must be pending until one of the active
                // workers completes
                enqueuePending(type,
                        deviceID,
                        packet,
                        stateID,
                        expectedProcessorResponseID,
                        expectedClientResponseID,
                        requestID,
                        stateData);
                return;
            }
        }

        // associate the worker with the device ID
        activeWorkers.put(deviceID, worker);

        // dispatch to the appropriate worker method depending on direction
        if (type == Direction.SEND) {
            worker.sendStateMessage(
                    packet,
                    stateID,
                    expectedProcessorResponseID,
                    expectedClientResponseID,
                    requestID,
                    stateData);
        } else if (type == Direction.RECEIVE) {
            worker.sendPacket(packet);
        }
    }

    /**
     * Resolve the device id to which a packet that is sent applies.
     */
    abstract int resolveDeviceId(Packet packet);

    /**
     * Get the device ID associated with a received packet.
     */
    abstract int getDeviceId(Packet packet);

    /**
     * Returns true if the received packet needs to be dropped, and false otherwise.
     */
    abstract boolean shouldDrop(Packet packet);

    /**
     * Create the appropriate kind of worker thread.
     */
    abstract MeshStateMachine createWorker(int deviceID);

    /**
     * Direction of packet, type is send or receive.
     */
    private enum Direction {
        SEND,
        RECEIVE
    }

    /**
     * Encapsulates a packet awaiting sending, this is passed to the sendState method
     * of the state machine or dispatchetd to the appopriate sendPacket method.
     */
    private class PendingRequest {
        Direction type;
        int deviceId;
        Packet packet;
        int stateId;
        int expectedProcessorRsp;
        int expectedClientRsp;
        int requestId;
        Bundle stateData;

        public PendingRequest(
                Direction type,
                int deviceId,
                Packet packet,
                int stateId,
                int expectedProcessorRsp,
                int expectedClientRsp,
                int requestId,
                Bundle stateData) {
            this.type = type;
            this.deviceId = deviceId;
            this.packet = packet;
            this.stateId = stateId;
            this.expectedProcessorRsp = expectedProcessorRsp;
            this.expectedClientRsp = expectedClientRsp;
            this.requestId = requestId;
            // With no state data the field stays null.
            if (stateData != null) {
                this.stateData = stateData;
            }
        }
    }

    /**
     * Implementation of the handler
     */
    private static class DispatchHandler extends Handler {
        /**
         * The handler holds only a weak reference, so the queued handler does not keep the
         * dispatch thread object reachable by itself.
         */
        private final WeakReference<PacketDispatchThread> owner;

        DispatchHandler(PacketDispatchThread dispatcher) {
            owner = new WeakReference<PacketDispatchThread>(dispatcher);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // extract the packet
                    int deviceID = msg.getData().getInt("DEVICEID");
                    Packet packet = msg.getData().getParcelable("PACKET");
                    // A received packet for an inactive device is dropped rather than queued when
                    // concurrency is off and other workers are active.
                    if (packet != null && !owner.get().shouldDrop(packet)) {
                        // is the device id active? then pass the packet directly to the worker
                        if (owner.get().activeWorkers.containsKey(deviceID)) {
                            owner.get().activeWorkers.get(deviceID).sendPacket(packet);
                            // is concurrent reception supported?
                        } else if (owner.get().concurrentAllowed || owner.get().activeWorkers.isEmpty()) {
                            // dispatch the new packet
                            owner.get().dispatchRequest(Direction.RECEIVE,
                                    deviceID,
                                    packet,
                                    0,
                                    0,
                                    0,
                                    0,
                                    null);
                        }
                    }
                    break;
                }
                case 2: {
                    // extract the packet and send state
                    int deviceID = msg.getData().getInt("DEVICEID");
                    Packet packet = msg.getData().getParcelable("PACKET");
                    int stateID = msg.getData().getInt("STATEID");
                    int requestID = msg.getData().getInt("UNIQUEREQUESTID");
                    int expectedProcessorResponseID;
                    int expectedClientResponseID;
                    // The request kind is encoded in stateID: 1 expects a processor response, and
                    // any other value expects a client response.
                    if (stateID == 1) {
                        expectedProcessorResponseID = msg.getData().getInt("EXPECTEDPROCESSORRSP");
                        expectedClientResponseID = 0;
                    } else {
                        expectedClientResponseID = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                        expectedProcessorResponseID = 0;
                    }
                    Bundle stateData = null;
                    // The key is only present for client requests; plain sends and processor
                    // requests leave state data null.
                    if (msg.getData().containsKey("STATEDATA")) {
                        stateData = msg.getData().getBundle("STATEDATA");
                    }
                    if (packet != null) {
                        // is the device id active? then queue the packet until its worker completes
                        if (owner.get().activeWorkers.containsKey(deviceID)) {
                            owner.get().enqueuePending(
                                    Direction.SEND,
                                    deviceID,
                                    packet,
                                    stateID,
                                    expectedProcessorResponseID,
                                    expectedClientResponseID,
                                    requestID,
                                    stateData);
                            // is concurrent sending supported?
                        } else if (owner.get().concurrentAllowed || owner.get().activeWorkers.isEmpty()) {
                            // dispatch the new packet
                            owner.get().dispatchRequest(
                                    Direction.SEND,
                                    deviceID,
                                    packet,
                                    stateID,
                                    expectedProcessorResponseID,
                                    expectedClientResponseID,
                                    requestID,
                                    stateData);
                        }
                    }
                    break;
                }
                // Completion is keyed by device ID, so only the worker mapped to that device
                // returns to the pool.
                case 3: {
                    // a worker has completed, return it to the idle list
                    int deviceID = msg.getData().getInt("DEVICEID");

                    // return the worker to the pool
                    if (owner.get().activeWorkers.containsKey(deviceID)) {
                        MeshStateMachine worker = owner.get().activeWorkers.remove(deviceID);
                        owner.get().idleWorkers.add(worker);
                    }

                    // do any of the pending packets now apply?
                    if (!owner.get().pendingRequests.isEmpty()) {
                        int index = 0;
                        // Removing from the list inside this for-each loop is only valid because
                        // each removal is followed by a break; continuing the iteration would
                        // throw ConcurrentModificationException.
                        for (PendingRequest request : owner.get().pendingRequests) {
                            // At most one pending request is started per completion. A SEND is
                            // skipped while its device still has an active worker, but a RECEIVE
                            // is taken unconditionally.
                            if (request.type == Direction.SEND) {
                                // check if the pending packet targets a device without an active
                                // worker, outgoing packets can only target one worker at a time
                                if (!owner.get().activeWorkers.containsKey(request.deviceId)) {
                                    owner.get().pendingRequests.remove(index);
                                    // dispatch the new packet using the freed up worker
                                    owner.get().dispatchRequest(
                                            Direction.SEND,
                                            request.deviceId,
                                            request.packet,
                                            request.stateId,
                                            request.expectedProcessorRsp,
                                            request.expectedClientRsp,
                                            request.requestId,
                                            request.stateData);
                                    // one pending packet per complete
                                    break;
                                }
                            } else if (request.type == Direction.RECEIVE) {
                                // pending incoming packets are dispatched without checking
                                // their device
                                owner.get().pendingRequests.remove(index);
                                // dispatch the new packet using the freed up worker
                                owner.get().dispatchRequest(
                                        Direction.RECEIVE,
                                        request.deviceId,
                                        request.packet,
                                        request.stateId,
                                        request.expectedProcessorRsp,
                                        request.expectedClientRsp,
                                        request.requestId,
                                        request.stateData);
                                // one pending packet per complete
                                break;
                            }
                            // The index counts only the entries that were skipped, so
                            // remove(index) hits the entry being examined.
                            ++index;
                        }
                    }
                    break;
                }

                // anything else is just routed directly to the client
                default: {
                    // Any code other than 1–3 is passed through with its bundle unchanged, so
                    // startWithHandler() must have set the client handler first.
                    Message m = Message.obtain(owner.get().clientHandler, msg.what);
                    m.setData(msg.getData());
                    m.sendToTarget();
                    break;
                }
            }
        }
    }
}
