package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class used to register MCP opcodes and add callbacks to handle them. One
 * instance is created for each opcode, ie each call to the register functions
 * will create an instance which is registered with that function's opcode. The
 * register functions are static functions which create this object and register
 * it with the correct opcode. Each of the fields in these more specific
 * instances will represent one data item in the received packet.
 */
final class McpMessageProcessor {

    /**
     * Processors are shared across all instances and keyed by opcode. Registering the same key
     * again replaces the earlier processor.
     */
    private static HashMap<Integer, McpMessageProcessor> processors = new HashMap<Integer, McpMessageProcessor>();
    private ArrayList<McpMessageProcessor.FieldSpec> fields = new ArrayList<McpMessageProcessor.FieldSpec>();
    private int minLength;
    private int opcode;

    /**
     * Type of the data within the MCP packet.
     */
    enum DataType {
        UNKNOWN, INT, LONG, BYTE_ARRAY, BYTE, BOOLEAN}

    /**
     * Class to represent the data within the MCP packet.
     */
    private class FieldSpec {
        public DataType type;
        public int offset;
        public int length;
        public String name;
        /**
         * Every field defaults to signed, and addField does not change it.
         */
        public boolean signed = true;

        public FieldSpec(DataType type, int offset, int length, String name)
        {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.name = name;
        }
    }

    /**
     * Constructor.
     *
     */
    McpMessageProcessor()
    {
    }

    /**
     * Static function to register an opcode.
     *
     * @param highByte high byte of the value to whose associated packets will be handled by this object.
     * @param lowByte low byte of the value to whose associated packets will be handled by this object.
     * @param opcode the Handler.what value that will be used to send the message to the client for parsing.
     * @return the new processor, to which fields can be added.
     */
    static McpMessageProcessor register(byte highByte, byte lowByte, int opcode)
    {
        McpMessageProcessor p = new McpMessageProcessor();
        p.opcode = opcode;
        // Minimum packet length before any fields are added.
        p.minLength = 8;
        // The mask stops sign extension. For example, bytes 0x12 and 0x84 give key 0x1284, not a
        // negative number.
        processors.put((highByte & 0xFF) << 8 | (lowByte & 0xFF), p);
        return p;
    }

    /**
     * Static function to register an opcode.
     *
     * @param lowByte the low byte of the opcode to associate with this object.
     * @param opcode the Handler.what value that will be used to send the message to the client for parsing.
     * @return the new processor, to which fields can be added.
     */
    static McpMessageProcessor register(byte lowByte, int opcode)
    {
        McpMessageProcessor p = new McpMessageProcessor();
        p.opcode = opcode;
        // Minimum packet length before any fields are added.
        p.minLength = 8;
        // A one-byte key uses the same number space as a two-byte key whose high byte is 0, so
        // both register calls can replace each other.
        processors.put(lowByte & 0xFF, p);
        return p;
    }

    /**
     * Static function to return the processor registered for the given opcode.
     *
     * @param opcode the opcode to find the processor for.
     * @return the McpMessageProcessor associated with this opcode, or null if none is registered.
     */
    static McpMessageProcessor getProcessor(int opcode)
    {
        return processors.get(opcode);
    }

    /**
     * Static function to find the appropriate processor for the packet
     * represented by the data block. It then checks that the packet is long
     * enough to be processed by this processor, if it is then it sends the
     * received result to the correct callback function.
     *
     * @param opcode the opcode of the packet.
     * @param callback a Handle to call the callback on a different thread.
     * @param internalId the identifier linking the current command to its callback.
     * @param data a packet with a valid MCP opcode at the start.
     * @return true if the packet was passed to a processor.
     */
    static boolean dispatch(int opcode, Handler callback, int internalId, Packet data)
    {
        boolean dispatched = false;
        if (processors.containsKey(opcode)) {
            McpMessageProcessor p = getProcessor(opcode);
            // A packet that is too short is logged and dispatch returns false. No message is sent
            // for it.
            if (data.getDataLength() < p.minLength) {
                Log.e("Mesh: McpMessageProcessor", "MCP packet with opcode " + String.format("0x%x", opcode) + " is too short");
            }
            else {
                getProcessor(opcode).sendResult(callback, internalId, data);
                dispatched = true;
            }
        }
        return dispatched;
    }

    /**
     * Function to add a field to the structure that defines the format to the
     * data being parsed. The <code>type</code> defines the size of the data for
     * parsing the structure itself, but the name is chosen by the user of this
     * class to define the key for the dectionary item that will transport the
     * data to the client.
     *
     * @param type the type of the data field described by this instance
     * @param offset the start byte of the field in the data from the beginning of the packet
     * @param length the length in bytes of the field in the data
     * @param name the name of the key in the final dictionary
     * @return this object, to allow chaining of method calls.
     */
    McpMessageProcessor addField(McpMessageProcessor.DataType type, int offset, int length, String name)
    {
        fields.add(new McpMessageProcessor.FieldSpec(type, offset, length, name));
        // Each field adds its length to the minimum packet length.
        minLength += length;
        return this;
    }


    /**
     * Sends the result, represented by the data, to the given handler.
     *
     * @param callback the callback functor to send the message to.
     * @param requestId the identifier of the request this result belongs to.
     * @param packet a valid MCP packet containing the data to parse
     */
    void sendResult(Handler callback, int requestId, Packet packet)
    {
        Message msg = callback.obtainMessage(opcode);
        // Any additional data should be added here.
        if (fields.size() > 0) {
            Bundle bundle = new Bundle();
            // Device id of the sender
            bundle.putInt("DEVICEID", packet.getInt(3,2,true));
            bundle.putInt("MESHREQUESTID", requestId);
            for (McpMessageProcessor.FieldSpec spec : fields) {
                switch (spec.type) {
                    case INT:
                        bundle.putInt(spec.name, packet.getInt(spec.offset, spec.length, spec.signed));
                        break;
                    case LONG:
                        bundle.putLong(spec.name, packet.getLong(spec.offset, spec.length, spec.signed));
                        break;
                    case BYTE_ARRAY:
                        bundle.putByteArray((spec.name), packet.getByteArray(spec.offset, spec.length, spec.signed));
                        break;
                    case BYTE:
                        bundle.putByte((spec.name), packet.getByte(spec.offset));
                        break;
                    case BOOLEAN:
                        // Any non-zero byte, 0x80-0xFF included, reads as true.
                        bundle.putBoolean((spec.name),packet.getByte(spec.offset) != 0);
                        break;
                    default:
                        break;
                }
            }
            msg.setData(bundle);
        }
        msg.sendToTarget();
    }
    
    int getOpcode()
    {
    	return opcode;
    }
}
