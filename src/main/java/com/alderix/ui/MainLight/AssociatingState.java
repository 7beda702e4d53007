/*
 * Lists the association states, each with a fixed int key from 0 to 3; fromKey turns a key back
 * into its constant.
 */
package com.alderix.ui.MainLight;

enum AssociatingState
{
	none(0),
	isRescanSuccess(1),
	isNoRescanSuccess(2),
	reAssociating(3);
	private final int key;
	private AssociatingState(int Value) {
		this.key = Value;
	}
	public int getKey(){
		return key;
	}

	/**
	 * A linear search over all constants; any key outside 0 to 3 returns null, so callers must
	 * check for null.
	 */
	public static AssociatingState fromKey(int key) {
		AssociatingState[] values = values();
		for (AssociatingState type : values) {
			if (type.getKey() == key) {
				return type;
			}
		}
		return null;
	}
}
