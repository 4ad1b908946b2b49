/*
 * Single-method callback, notified when an image download has completed.
 */
package com.lorroria.easycontrol.main.image;

public interface ImageNotification {

	void downloadCompletely();

}
