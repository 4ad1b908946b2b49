/*
 * Phone-state listener that distinguishes the idle, off-hook and ringing call states but returns
 * without acting on any of them or on the incoming number.
 */
package com.lorroria.easycontrol.main.event;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallListener extends PhoneStateListener {

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			return;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			return;
		case TelephonyManager.CALL_STATE_RINGING:
			return;
		}
	}

}
