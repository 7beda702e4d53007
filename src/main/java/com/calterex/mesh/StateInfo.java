/*
 * Describes one state of a MeshStateMachine: the PacketHandler for each opcode, an optional entry
 * callback, a name returned by toString and an expected response value defaulting to -1.
 * addHandler and setCallback return this, so a state is built in one chained expression.
 */
package com.calterex.mesh;

import android.annotation.SuppressLint;

import java.util.HashMap;

/**
 * Packet handlers and entry callback of a single state machine state.
 * 
 */

final class StateInfo {
    @SuppressLint("UseSparseArrays") private HashMap<Integer, PacketHandler> handlers;
    private StateAction callback;
    private String name;
    private int expectedRsp;
    
    StateInfo(String name) {
        handlers = new HashMap<Integer, PacketHandler>();
        expectedRsp = -1;
        this.name = name;
    }
    
    StateInfo(String name, int expected) {
        handlers = new HashMap<Integer, PacketHandler>();
        expectedRsp = -1;
        this.name = name;
        this.expectedRsp = expected;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    StateInfo setCallback(StateAction callback) {
        this.callback = callback;
        return this;
    }
    
    StateAction getCallback() {
        return this.callback;
    }
    
    StateInfo addHandler(byte opcode, PacketHandler handler) {
        // The byte is sign-extended, so opcodes 0x80-0xFF become negative keys; adding a second
        // handler for one opcode replaces the first.
        handlers.put((int)opcode, handler);
        return this;
    }
    
    PacketHandler getHandler(int opcode) {
        return handlers.get(opcode);
    }
     
}
