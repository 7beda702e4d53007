package com.calterex.mesh;

import android.os.Bundle;

/**
 * This is a callback to be executed when the state machine enters a state
 * 
 */

abstract class StateAction {

    /**
     * This is called when the state has changed
     * @param stateData - data stored for the state (may be null) 
     */
    abstract void onEnter(final Bundle stateData);
    
}
