package com.calterex.mesh;

import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Class to handle the transport layer of mesh packets, i.e. packets to and from the connected mesh device */
final class MeshTransport2 {

    /** Single instance of this class */
    private static final MeshTransport2 instance = new MeshTransport2();
    /** Queue for sending */
    private ArrayBlockingQueue<Packet> sendQueue = new ArrayBlockingQueue<Packet>(10);
    /** Queue for receiving */
    private ArrayBlockingQueue<Packet> receiveQueue = new ArrayBlockingQueue<Packet>(10);
    /** Timeout to apply to each sent message */
    private long timeout = 2000;
    /** Number of hops to use for each of our messages */
    private int ttl = 6;
    /** Has send/receive thread been started */
    private AtomicBoolean started = new AtomicBoolean(false);
    /** Ids (MAC values) of recently seen packets, used to drop duplicates */
    private LinkedHashSet<Long> recentIds = new LinkedHashSet<Long>(100);

    /**
     * Get instance function.
     *
     * @return The single instance of this class.
     */
    static MeshTransport2 getInstance()
    {
        return instance;
    }

    /**  Singleton constructor */
    private MeshTransport2()
    {
        // The MASP key is added on every construction. The network key is added only when getKey
        // throws IndexOutOfBoundsException, so an existing NETKEY is kept.
        MeshSecurity.addKey("MASPKEY", "", "\0MASP");
        try
        {
            MeshSecurity.getKey("NETKEY");
        }
        catch (IndexOutOfBoundsException e)
        {
            MeshSecurity.addKey("NETKEY", "NETKEYPLACEHOLDR", "\0MCP");
        }
        // Our key pair is generated here. MaspStateMachine reads it through getPublicX and
        // getPublicY when it sends our public key.
        MeshSecurity.generateKeyPair();
    }

    /**
     * Allows the most recent timeout in ms to be set.
     *
     * @param timeout Timeout that will apply to subsequent messages
     */
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Allows the most recent timeout in ms to be read.
     *
     * @return timeout applied to all commands sent
     */
    public long getTimeout()
    {
        return timeout;
    }

    /**
     * Allows the most recent number of hops to be set.
     *
     * @param ttl Number of hops messages will take before geting relayed
     */
    public void setTtl(int ttl)
    {
        // The stored value is one more than the argument, and getTtl returns the stored value. For
        // example, setTtl(5) makes getTtl() return 6.
        this.ttl = ttl + 1; // hops = ttl-1 (i.e., hops==0 for ttl==1)
    }

    /**
     * Allows the most recent number of hops to be read.
     *
     * @return Number of hops messages will take before getting relayed
     */
    public int getTtl()
    {
        return ttl;
    }

    /** Starts the two threads that read from the incoming queue and write to the outgoing queue */
    void startThreads()
    {
        // compareAndSet makes concurrent or repeated calls start the two loop threads only once.
        if (started.compareAndSet(false, true))
        {
            new Thread(receiveLoop).start();
            new Thread(sendLoop).start();
        }
    }

    /**
     * Adds a received packet to the incoming queue. Intended to be called by
     * the connection handler thread.
     *
     * @param p The packet received.
     */
    void enqueueReceived(Packet p)
    {
        try
        {
            if (receiveQueue != null)
            {
                // put blocks while the queue holds 10 packets. If the thread is interrupted while
                // waiting, the packet is dropped and the interrupt is kept for the caller.
                receiveQueue.put(p);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Adds an outgoing packet to the outgoing queue for transmission to the mesh network.
     *
     * @param p The packet to send.
     */
    void enqueueSend(Packet p)
    {
        try
        {
            if (sendQueue != null)
            {
                // This blocks like enqueueReceived when 10 packets are waiting, and an interrupt
                // also drops the packet silently.
                sendQueue.put(p);
            }
        }
        catch (InterruptedException e)
        {
            // Do nothing.
        }
    }

    /**
     * The set is capped at 100 ids. LinkedHashSet iterates in insertion order, so the first
     * element is the oldest and is evicted before the new id is added.
     */
    private synchronized void rememberId(long id)
    {
        if (recentIds.size() >= 100)
        {
            Iterator<Long> iterator = recentIds.iterator();
            recentIds.remove(iterator.next());
            recentIds.add(id);
        }
        else
        {
            recentIds.add(id);
        }
    }

    void processReceived(Packet p)
    {
        // Packets end with an 8-byte MAC followed by the hops byte.
        if (p.getDataLength() - 9 > 0)
        {
            byte[] data = p.getByteArray(0, p.getDataLength() - 9, false);
            long id = p.getLong(data.length, 8, false);
            synchronized(this)
            {
                // Duplicates are dropped before the MAC is checked, so an id is remembered even
                // when neither key verifies it.
                if (recentIds.contains(id))
                {
                    return;
                }
            }
            rememberId(id);
            byte[] mac = p.getByteArray(data.length, 8, false);
            // hops is always last byte
            byte hops = p.getByte(data.length + 8);
            // The network key is tried first and the MASP key second. A packet whose MAC matches
            // neither key is dropped without a log.
            byte[] hashCheck = MeshSecurity.computeMac("NETKEY", data);
            if ((hashCheck != null) && Arrays.equals(mac, hashCheck))
            {
                // A payload shorter than 8 bytes is only logged. It still goes on to decryption.
                if (data.length < 8)
                {
                    Log.e("Mesh:MTL", "Bad MCP packet received. Length is too short (length= " + data.length + ")");
                }
                try
                {
                    // decrypt works on data, and the same array is then passed on in the new
                    // Packet.
                    PacketController.getInstance().decrypt(data);
                }
                catch (CryptoException e)
                {
                    Log.e("Mesh:MTL", "Failed to decrypt MCP packet. Dropped.");
                    return;
                }
                if (PacketController.getInstance().acceptPacket(data))
                {
                    PacketController.getInstance().postReceive(new Packet(Packet.ProtocolId.MCP, data, p.getRssi(), hops, p.getPacketId()));
                }
            }
            else
            {
                hashCheck = MeshSecurity.computeMac("MASPKEY", data);
                if ((hashCheck != null) && Arrays.equals(mac, hashCheck))
                {
                    MaspKeys.getInstance().decrypt(data);
                    MaspKeys.getInstance().postReceive(new Packet(Packet.ProtocolId.MASP, data, p.getRssi(), hops, p.getPacketId()));
                }
            }
        }
    }

    void sendPacket(Packet p)
    {
        byte[] encrypted = null;
        byte[] mac = null;

        if (p.getProtocolId() == Packet.ProtocolId.MASP)
        {
            encrypted = MaspKeys.getInstance().encrypt(p.toByteArray());
            if (encrypted != null)
            {
                mac = MeshSecurity.computeMac("MASPKEY", encrypted);
            }
        }
        else if (p.getProtocolId() == Packet.ProtocolId.MCP)
        {
            try
            {
                encrypted = PacketController.getInstance().encrypt(p.toByteArray());
            }
            catch (CryptoException e)
            {
                // Nothing really to do, we'll report this below.
            }
            if (encrypted != null)
            {
                mac = MeshSecurity.computeMac("NETKEY", encrypted);
            }
        }
        if (encrypted == null || mac == null)
        {
            Log.e("Mesh:MTL", "Encryption failed! Packet not sent.");
        }
        else
        {
            byte[] packetData = new byte[encrypted.length + 9];
            // Our own MAC is remembered as an id, so when the same packet comes back from the mesh
            // it is dropped as a duplicate.
            rememberId(ByteUtils.readLong(mac, 0, 8, false));
            System.arraycopy(encrypted, 0, packetData, 0, encrypted.length);
            System.arraycopy(mac, 0, packetData, encrypted.length, 8);
            // set hops to -1
            packetData[packetData.length - 1] = -1;
            ConnectionManager.getInstance().sendData(packetData);
        }
    }

    /** Runnable that takes packets from the incoming queue and processes them. */
    private Runnable receiveLoop = new Runnable() {

        @Override
        public void run()
        {
            // Each loop runs until its thread is interrupted. Nothing in this class interrupts it.
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    Packet p = receiveQueue.take();
                    processReceived(p);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    };

    /** Runnable that reads from outgoing data queue and sends out via ConnectionManager. */
    private Runnable sendLoop = new Runnable() {

        @Override
        public void run()
        {
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    Packet p = sendQueue.take();
                    sendPacket(p);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    };
}
