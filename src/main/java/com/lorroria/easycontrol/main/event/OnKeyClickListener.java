/*
 * Callback invoked with an item's location and its KeyNodeInfo when the item is clicked.
 */
package com.lorroria.easycontrol.main.event;

public interface OnKeyClickListener {

	public void onClick(int location,KeyNodeInfo info);
}
