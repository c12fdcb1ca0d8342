package com.pribenex.tracker.ioctl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribenex.tracker.database.TrackerDbAdapter;

/**
 * Registered by TrackerDbAdapter for the media and boot broadcasts. It tells the adapter whether
 * the storage that holds the session database is mounted.
 */
public class DeviceStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// open() creates the session database helper that setIsSDcardOnDevice re-initialises.
		TrackerDbAdapter.getInstance(context).open()
				.setIsSDcardOnDevice(!action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
						&& !action.equals(Intent.ACTION_MEDIA_EJECT)
						&& !action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL));
	}
}
