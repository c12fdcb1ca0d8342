package com.pribenex.tracker;

/** nothing to do with Android Manifest. */
public final class Manifest {
	/**
	 * Custom permission names, laid out like android.Manifest.permission.
	 */
	public static final class permission {

		/** Permission for Receiver */
		public static final String Receiver = "com.pribenex.tracker.permission.Receiver";
	}

}
