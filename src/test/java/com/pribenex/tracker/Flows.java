package com.pribenex.tracker;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/** The user's way from the start (LoadActivity) to the screens behind the login. */
public final class Flows {
	private Flows() {
	}

	/** Launches the app and waits for the login screen. */
	public static LoginActivity start(Host host) {
		host.launch(LoadActivity.class);
		return host.waitFor(LoginActivity.class, 20000);
	}

	/** Types the private-cloud fields (null leaves a field empty) and presses "Log in". */
	public static void typePrivate(Host host, LoginActivity login, String address, String port, String account, String password) {
		((Spinner) login.findViewById(R.id.spinnerSelectServer)).setSelection(1);
		host.pump(50);
		((EditText) login.findViewById(R.id.EditTextServerAddress)).setText(address == null ? "" : address);
		((EditText) login.findViewById(R.id.EditTextServerPort)).setText(port == null ? "" : port);
		((EditText) login.findViewById(R.id.EditTextPrivateAccount)).setText(account == null ? "" : account);
		((EditText) login.findViewById(R.id.EditTextPrivatePassword)).setText(password == null ? "" : password);
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
	}

	/** Types the public-cloud fields (country code, phone) and presses "Log in". */
	public static void typePublic(Host host, LoginActivity login, String countryCode, String phone) {
		((Spinner) login.findViewById(R.id.spinnerSelectServer)).setSelection(0);
		host.pump(50);
		((EditText) login.findViewById(R.id.editTextCountryCode)).setText(countryCode == null ? "" : countryCode);
		((EditText) login.findViewById(R.id.editTextUserPhone)).setText(phone == null ? "" : phone);
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
	}

	/** From the start, logs in to the public cloud as the user of the stand-in's data and waits for the home screen. */
	public static TrackerActivity loginPublic(Host host) {
		typePublic(host, start(host), "+886", "912345678");
		return host.waitFor(TrackerActivity.class, 30000);
	}

	/** From the start, goes offline and waits for the home screen. */
	public static TrackerActivity offline(Host host) {
		((Button) start(host).findViewById(R.id.buttonOffline)).performClick();
		return host.waitFor(TrackerActivity.class, 20000);
	}
}
