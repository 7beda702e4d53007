/*
 * Base for device state snapshots: it records whether the state is known, starting as unknown, and
 * each subclass reports its StateType and supplies a deep copy, which Device uses when storing and
 * returning states.
 */
package com.alderix.device;

/**
 * Represents a state of device (e.g.: level of the light, color, temperature)
 */
public abstract class DeviceState {
    private boolean mStateKnown = false;

    public DeviceState() {
        mStateKnown = false;
    }

    public DeviceState(DeviceState other) {
        mStateKnown = other.mStateKnown;
    }

    public boolean isStateKnown() {
        return mStateKnown;
    }

    public void setStateKnown(boolean stateKnown) {
        mStateKnown = stateKnown;
    }

    public static enum StateType {
        NONE,
        LIGHT,
        POWER,
        INTERNAL_TEMPERATURE,
    };

    public abstract StateType getType();

    public abstract DeviceState deepCopy();

}
