/*
 * Single callback with no arguments, signalling that association has begun.
 */
package com.alderix.listener;

public interface AssociationStartedListener {
	
	public void associationStarted();
}
