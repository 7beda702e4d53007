/*
 * Single callback reporting a group id, whether it is new, and its name.
 */
package com.alderix.listener;

public interface GroupListener {
	public void groupsUpdated(int groupId, boolean isNew, String name);
}
