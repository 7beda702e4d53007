/*
 * Device operations an invoker runs, each taking the ILEDContext that holds its state.
 */
package com.alderix.behavior;

public interface IBaseInvoker {
	void connectDevice(ILEDContext data);
	void disconnectDevice(ILEDContext data);
	void findDeviceInfo(ILEDContext data);
	void scanDevice(ILEDContext data);
	void clearScanDevice(ILEDContext data);
	void checkLocalDevice(ILEDContext data);
}
