/*
 * Base factory holding an invoker and the context it acts on; each execute or check method
 * forwards one operation to the invoker, passing the same stored context every time. The two
 * fields are package-private and unset here, so a subclass constructor must assign both before any
 * execute call, or the call throws NullPointerException.
 */
package com.alderix.behaviorfactory;

import com.alderix.behavior.IBaseInvoker;
import com.alderix.behavior.ILEDContext;

public abstract class LightControlFactory {

    IBaseInvoker baseBehavior;
    ILEDContext baseContext;

    public abstract void tag();

    public void executeConn() {
        baseBehavior.connectDevice(baseContext);
    }

    public void executeDisConn() {
        baseBehavior.disconnectDevice(baseContext);
    }

    public void executeFindDeviceInfo() {
        baseBehavior.findDeviceInfo(baseContext);
    }

    public void executeScanDevice() {
        baseBehavior.scanDevice(baseContext);
    }

    public void executeClearDevice(){
        baseBehavior.clearScanDevice(baseContext);
    }

    public void checkLocalDevice(){
        baseBehavior.checkLocalDevice(baseContext);
    }

    /**
     * Returns the stored invoker itself, not a copy, so callers act on the same object the execute
     * methods use.
     */
    public IBaseInvoker getBehavior() {
        return baseBehavior;
    }

    public ILEDContext getContext() {
        return baseContext;
    }


}
