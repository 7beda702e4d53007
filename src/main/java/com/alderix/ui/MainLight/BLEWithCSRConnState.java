/*
 * Lists the BLE and CSR connection steps, each with an int key from 0 to 7 that fromKey maps back
 * to its constant, or to null.
 */
package com.alderix.ui.MainLight;

enum BLEWithCSRConnState
{
	none(0),
	initBLE(1),
	startBTScan(2),
	stopBTScan(3),
	startCSRService(4),
	doConnectCSRService(5),
	islinkerCSRService(6),
	noLinkerCSRService(7);
	private final int key;
	private BLEWithCSRConnState(int Value) {
		this.key = Value;
	}
	public int getKey(){
		return key;
	}

	public static BLEWithCSRConnState fromKey(int key) {
		BLEWithCSRConnState[] values = values();
		for (BLEWithCSRConnState type : values) {
			if (type.getKey() == key) {
				return type;
			}
		}
		return null;
	}
}
