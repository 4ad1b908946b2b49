/*
 * Device-admin receiver that forwards every broadcast unchanged to DeviceAdminReceiver's default
 * handling.
 */
package com.lorroria.easycontrol.main.event;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class LockScreenAdmin extends DeviceAdminReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
	}

}
