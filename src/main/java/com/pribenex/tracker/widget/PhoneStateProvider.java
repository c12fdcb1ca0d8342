package com.pribenex.tracker.widget;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pribenex.tracker.util.LogUtility;

/**
 * 配合電話監聽器把電話打斷時的命令做發布。
 */
public class PhoneStateProvider {
	TelephonyManager manager;
	boolean hadIncomingCall = false;
	HangOnCallListener hangOnListener;

	/**
	 * 
	 * @param context which context you need to get service.
	 */
	public PhoneStateProvider(Context context) {
		if (manager == null)
			manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Start listening for the call.
	 */
	public void enableListener() {
		manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Stop listening for the call.
	 */
	public void disableListener() {
		// Unregisters by passing LISTEN_NONE with the same listener instance, as stopService also
		// does.
		manager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Set your own listener for the incoming call.
	 * @param l the listener called when an incoming call ends
	 */
	public void setOnHangOnListener(HangOnCallListener l) {
		hangOnListener = l;
	}

	/**
	 * Turn off the listener.
	 */
	public void setOffHangOnListener() {
		hangOnListener = null;
	}

	/**
	 * Turn off the telephone service.
	 */
	public void stopService() {
		manager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

	PhoneStateListener listener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Only an idle state after ringing counts as the end of an incoming call, whether
				// it was answered or rejected. The flag is cleared so each call fires the callback
				// once.
				if (hadIncomingCall) {
					hadIncomingCall = false;
					LogUtility.d(this.getClass().getSimpleName(),
							"onCallStateChanged", "掛電話了");
					if (hangOnListener != null)
						hangOnListener.hangOnACall();
				} else {
					LogUtility.d(this.getClass().getSimpleName(),
							"onCallStateChanged", "等電話中");
				}
				break;

			// Outgoing calls reach off-hook without ringing, so they never set the flag or trigger
			// the callback.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				LogUtility.d(this.getClass().getSimpleName(),
						"onCallStateChanged", "掛電話了");
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				hadIncomingCall = true;
				LogUtility.d(this.getClass().getSimpleName(),
						"onCallStateChanged", "電話響了");
				break;
			}
		}
	};

	public static interface HangOnCallListener {
		void hangOnACall();
	}
}
