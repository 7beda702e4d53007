/*
 * Callback interface that item views use to report context-menu actions, check and selection
 * changes, and info, rename, remove or supported-model requests for an item position.
 */
package com.alderix.group;

public interface ItemListener
{
	public void onItemContextMenuClick(int groupID, int itemID, int actionID);
	public void onItemCheckStatusChanged(int groupID, boolean isEnable);
	public void onItemSelected(int position, boolean isSelected);
	public void itemInfo(int position);
	public void itemRename(int position, String name);
	public void itemRemove(int position);
	public void itemModelsSupported(int position);
}
