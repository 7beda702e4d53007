/*
 * Power part of a device's state: holds one mesh power value that starts as OFF, carries it
 * through the copy constructor and deepCopy, and reports its type as POWER.
 */
package com.alderix.device;

import com.calterex.mesh.PowerModelApi;

public class PowState extends DeviceState {

    PowerModelApi.PowerState mPowerState;

    public PowState() {
        mPowerState = PowerModelApi.PowerState.OFF;
    }

    /**
     * Base fields are copied by the superclass constructor.
     */
    public PowState(PowState other) {
        super(other);
        mPowerState = other.mPowerState;
    }

    @Override
    public DeviceState deepCopy() {
        PowState ps = new PowState(this);
        ps.mPowerState = mPowerState;
        return ps;
    }

    @Override
    public StateType getType() {
        return DeviceState.StateType.POWER;
    }

    public PowerModelApi.PowerState getPowerState() {
        return mPowerState;
    }

    public void setPowerState(PowerModelApi.PowerState powerState) {
        mPowerState = powerState;
    }

}
