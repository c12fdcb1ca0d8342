/*
 * Builds the alert-event settings screen from an XML preference resource. It fills every
 * alert-sound list from the PreferenceSound enum and keeps each list preference's summary in step
 * with its stored value. onCreate looks the preferences up, fills the sound choices and summaries,
 * and then attaches listeners. The shared-preference listener is active only between onResume and
 * onStop, so onRestart rebuilds every summary on return. Choosing a sound plays a short preview
 * through the single mediaPlayer field, which the stopPlaySound runnable stops and releases. Two
 * entries open separate screens for geofence and follow-radius settings.
 */
package com.pribenex.tracker;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pribenex.tracker.GlobalVariable.PreferenceSound;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.util.Utility;

import java.io.IOException;
import java.util.ArrayList;

public class ActivityEventManager extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Request code that onActivityResult compares against before reading a picked contact from the
	 * result.
	 */
	public static int RQS_PICK_CONTACT = 1;

	/**
	 * Preview length in milliseconds; stopPlaySound is posted this long after a preview starts.
	 */
	private static final long PREPLAY_TIME = 1500L;
	/**
	 * Fallback summary text that getSummaryContext returns when a preference is null or has no
	 * entries; it is also the single item of defaultEntries.
	 */
	private static final String STRING_NON_EXISTDATA = "沒有資料";

	/**
	 * Created during activity construction, so it posts to the main looper; it is used only to
	 * schedule and cancel stopPlaySound.
	 */
	Handler workHandle = new Handler();
	/**
	 * Player for the current sound preview, or null when none exists; stopPlaySound releases it
	 * before a new one is created.
	 */
	protected MediaPlayer mediaPlayer;
	CharSequence[] defaultEntries = { STRING_NON_EXISTDATA };
	CharSequence[] sosDefaultContacter_entries;
	public static String KEY_RADIUS = "key_radius";
	/**
	 * Filled in findPreference; onResume and onStop register and unregister this activity as its
	 * change listener.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences defaultPreference;

	private ListPreference alertSoundPreference;
	private ListPreference alertProcessPreference;
	private ListPreference movingAlertSoundPreference;
	private ListPreference movingAlertProcessPreference;
	private Preference followRadiusSetting;
	private ListPreference followmeAlertSoundPreference;
	private ListPreference followmeAlertProcessPreference;
	private ListPreference followmeAutoDisable;
	private ListPreference followmeCondictionAlertNoticePreference;
	private Preference geoEnableFunctionPreference;
	private ListPreference geoAlertNoticePreference;
	private ListPreference geoAlertProcessPreference;
	private ListPreference geoAlertSoundPreference;
	private ListPreference systemAlertSoundPreference;
	private Preference helpDocument;
	private ListPreference offlineCondition;
	private ListPreference lowBatteryCondition;

	private TrackerDbAdapter trackerDB;
	private TrackerIOInterface trackerIO;

	/**
	 * Order matters: the XML must be added before findPreference can look up keys, and initData
	 * and setListener call methods on the fields that findPreference fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.eventlist);
		findPreference();
		initData();
		setListener();
	}

	/**
	 * Paired with the unregister in onStop; changes made while the activity is stopped are not
	 * heard, which is why onRestart rebuilds all summaries.
	 */
	@Override
	protected void onResume() {
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Covers values changed while the listener was off, such as on the geofence or follow-radius
	 * screens opened from here.
	 */
	@Override
	protected void onRestart() {
		refreshSummary();

		super.onRestart();
	}

	/**
	 * Acts only on a successful RQS_PICK_CONTACT result: it queries the returned URI and reads the
	 * display-name and number columns of the first row; getColumnIndexOrThrow throws
	 * IllegalArgumentException if either column is absent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RQS_PICK_CONTACT && resultCode == RESULT_OK) {
			Uri returnUri = data.getData();

			Cursor contactCursor = managedQuery(returnUri, null, null, null, null);
			contactCursor.moveToFirst();

			contactCursor.getString(contactCursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
			contactCursor.getString(contactCursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
		}
	}

	/**
	 * Assumes the decor view's first child is a FrameLayout whose first child is the preference
	 * list, and rebuilds it as a vertical LinearLayout with the inflated title layout above the
	 * list; any other view structure gives a ClassCastException.
	 */
	private void setTitle() {
		ViewGroup root = (ViewGroup) getWindow().getDecorView();
		FrameLayout content = (FrameLayout) root.getChildAt(0);
		View lisView = content.getChildAt(0);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The list must leave its old parent before it is added to linearLayout, since addView
		// throws IllegalStateException for a view that already has a parent.
		content.removeAllViews();
		getLayoutInflater().inflate(R.layout.title,linearLayout);
		linearLayout.addView(lisView);
		content.addView(linearLayout);
	}

	/**
	 * Every key must exist in R.xml.eventlist, because initData, setListener and refreshSummary
	 * call methods on these fields without null checks; the ListPreference casts also need those
	 * XML elements to be list preferences.
	 */
	private void findPreference() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		helpDocument = getPreferenceScreen().findPreference("document");

		alertSoundPreference = (ListPreference) getPreferenceScreen().findPreference("sosAlert_alertSound");
		alertProcessPreference = (ListPreference) getPreferenceScreen().findPreference("sosAlert_alertProcess");

		movingAlertProcessPreference = (ListPreference) getPreferenceScreen().findPreference("movingAlert_alertProcess");
		movingAlertSoundPreference = (ListPreference) getPreferenceScreen().findPreference("movingAlert_alertSound");

		followRadiusSetting = getPreferenceScreen().findPreference("followRadius");
		followmeAutoDisable = (ListPreference) getPreferenceScreen().findPreference("followme_autoDisableTimer");
		followmeCondictionAlertNoticePreference = (ListPreference) getPreferenceScreen().findPreference(
				"followme_condictionAlertNotice");
		followmeAlertProcessPreference = (ListPreference) getPreferenceScreen().findPreference("followme_alertProcess");
		followmeAlertSoundPreference = (ListPreference) getPreferenceScreen().findPreference("followme_alertSound");

		geoEnableFunctionPreference = getPreferenceScreen().findPreference("geo_enableFunction");

		geoAlertNoticePreference = (ListPreference) getPreferenceScreen().findPreference("geo_alertNotice");
		geoAlertProcessPreference = (ListPreference) getPreferenceScreen().findPreference("geo_alertProcess");
		geoAlertSoundPreference = (ListPreference) getPreferenceScreen().findPreference("geo_alertSound");

		systemAlertSoundPreference = (ListPreference) getPreferenceScreen().findPreference("system_alertSound");

		lowBatteryCondition = (ListPreference) getPreferenceScreen().findPreference("lowBattery_condition");
		offlineCondition = (ListPreference) getPreferenceScreen().findPreference("offlinenotice_condition");
	}

	private void initData() {
		trackerDB = TrackerDbAdapter.getInstance(this);
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();

		// A transparent cache color hint stops the list background from turning to a solid color
		// while scrolling.
		getListView().setCacheColorHint(Color.parseColor("#00000000"));

		ArrayList<String> mediaList = new ArrayList<String>();
		PreferenceSound[] sounds = PreferenceSound.values();
		
		// Entries shown to the user are the display names from getName(), in enum order.
		for(PreferenceSound i:sounds)
		{
			mediaList.add(i.getName());
		}
		//系統音效選單
		alertSoundPreference.setEntries(mediaList.toArray(new CharSequence[mediaList.size()]));
		movingAlertSoundPreference.setEntries(mediaList.toArray(new CharSequence[mediaList.size()]));
		followmeAlertSoundPreference.setEntries(mediaList.toArray(new CharSequence[mediaList.size()]));
		geoAlertSoundPreference.setEntries(mediaList.toArray(new CharSequence[mediaList.size()]));
		systemAlertSoundPreference.setEntries(mediaList.toArray(new CharSequence[mediaList.size()]));
		// Cleared so the same list can be refilled with the entry values in the same order;
		// getSummaryContext relies on index i of the entries matching index i of the values.
		mediaList.clear();
		
		// Entry values are the enum constant names, so the change listener can turn a stored value
		// back into a constant with PreferenceSound.valueOf.
		for(PreferenceSound i:sounds)
		{
			mediaList.add(i.name());
		}

		alertSoundPreference.setEntryValues(mediaList.toArray(new CharSequence[mediaList.size()]));
		movingAlertSoundPreference.setEntryValues(mediaList.toArray(new CharSequence[mediaList.size()]));
		followmeAlertSoundPreference.setEntryValues(mediaList.toArray(new CharSequence[mediaList.size()]));
		geoAlertSoundPreference.setEntryValues(mediaList.toArray(new CharSequence[mediaList.size()]));
		systemAlertSoundPreference.setEntryValues(mediaList.toArray(new CharSequence[mediaList.size()]));
		
		// The default is the first constant's name; get(0) throws if the enum has no constants.
		alertSoundPreference.setDefaultValue(mediaList.get(0));
		movingAlertSoundPreference.setDefaultValue(mediaList.get(0));
		followmeAlertSoundPreference.setDefaultValue(mediaList.get(0));
		geoAlertSoundPreference.setDefaultValue(mediaList.get(0));
		systemAlertSoundPreference.setDefaultValue(mediaList.get(0));

		refreshSummary();
	}

	private void setListener() {
		// Returning false leaves any further click handling to the preference itself.
		helpDocument.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utility.openHelpDocument(ActivityEventManager.this, getString(R.string.uri_helpdocument_event));
				return false;
			}
		});

		// Plays a short preview of the chosen sound
		OnPreferenceChangeListener prechangeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference param, Object value) {

				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; the values offered here come only from the constant names set in initData.
				PreferenceSound psound = PreferenceSound.valueOf((String)value);
				
				int id = psound.getRaw();
				// A negative raw id means the sound has no preview, but the choice is still
				// accepted.
				if (id >= 0) {
					// A pending stop is cancelled and run at once so the previous player is
					// released before it is replaced. Otherwise a stop posted for an earlier pick
					// would cut the new preview short. For example, with two picks 500 ms apart,
					// the first player is released immediately and the second plays its full 1500
					// ms.
					workHandle.removeCallbacks(stopPlaySound);
					stopPlaySound.run();
					mediaPlayer = new MediaPlayer();

					try {
						// Builds an android.resource URI from the package name and the raw
						// resource id.
						mediaPlayer.setDataSource(ActivityEventManager.this,
								Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.pribenex.tracker/" + id));

						mediaPlayer.prepare();
					} catch (IllegalStateException e) {
						mediaPlayer.release();
						mediaPlayer = null;
						return true;
					} catch (IOException e) {
						mediaPlayer.release();
						mediaPlayer = null;
						return true;
					}

					mediaPlayer.start();
					workHandle.postDelayed(stopPlaySound, PREPLAY_TIME);
				}

				// Returning true lets the new value persist, which triggers
				// onSharedPreferenceChanged to update the summary.
				return true;
			}
		};

		alertSoundPreference.setOnPreferenceChangeListener(prechangeListener);
		movingAlertSoundPreference.setOnPreferenceChangeListener(prechangeListener);
		followmeAlertSoundPreference.setOnPreferenceChangeListener(prechangeListener);
		geoAlertSoundPreference.setOnPreferenceChangeListener(prechangeListener);
		systemAlertSoundPreference.setOnPreferenceChangeListener(prechangeListener);

		// 設定OnPreferenceClickListener事件
		geoEnableFunctionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				// The title is passed under the action-bar title extra key that the started
				// activity reads; returning false leaves any further click handling to the
				// preference.
				Intent intent = new Intent(ActivityEventManager.this, ActivityEventGeoFence.class);

				intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", getText(R.string.text_title_geo));
				startActivity(intent);
				return false;
			}
		});

		followRadiusSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(ActivityEventManager.this, ActivityEventFollowRadiusSetting.class);

				intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", getText(R.string.text_title_followme));
				startActivity(intent);

				// Unlike the other two click listeners, this one returns true, marking the click
				// as handled.
				return true;
			}
		});
	}

	/**
	 * Does nothing when no player exists, so it can run both directly from the change listener and
	 * later from the handler; it stops the player only if it is still playing and always releases
	 * it.
	 */
	Runnable stopPlaySound = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer == null) {
				return;
			}
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	};

	/**
	 * Maps a list preference's stored value to its visible entry. For example, entry values
	 * {"a","b"} with entries {"A","B"} and value "b" returns "B". A value with no match, or a cast
	 * failure that breaks the loop, returns the raw value. A null value returns the first entry,
	 * and a null preference or null entries returns the no-data text.
	 */
	private String getSummaryContext(ListPreference pre) {
		String value = "";
		if (pre != null && pre.getValue() != null) {
			value = pre.getValue();

			for (int i = 0; i < pre.getEntryValues().length; i++) {
				try {
					String tmpString = (String) pre.getEntryValues()[i];

					if (tmpString.equals(value)) {
						value = (String) pre.getEntries()[i];
						break;
					}
				} catch (Exception e) {
					break;
				}
			}

			return value;
		} else {
			if (pre != null && pre.getEntries() != null)
				value = (String) pre.getEntries()[0];
			else
				value = STRING_NON_EXISTDATA;
			return value;
		}
	}

	/**
	 * Each summary comes from a format resource with one argument, the visible entry from
	 * getSummaryContext; it runs from initData and onRestart, and again when the change listener
	 * sees a null key.
	 */
	private void refreshSummary() {
		alertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
				getSummaryContext(alertSoundPreference)));
		alertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
				getSummaryContext(alertProcessPreference)));

		movingAlertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
				getSummaryContext(movingAlertProcessPreference)));
		movingAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
				getSummaryContext(movingAlertSoundPreference)));

		// The follow-radius summary is the radius from Utility followed by the meter unit string,
		// not a list entry.
		followRadiusSetting.setSummary(Utility.getPreferenceRadius(this) + getString(R.string.string_info_meter));
		followmeAutoDisable.setSummary(String.format(getString(R.string.text_summary_followme_AutoDisable),
				getSummaryContext(followmeAutoDisable)));
		followmeCondictionAlertNoticePreference.setSummary(String.format(
				getString(R.string.text_summary_followme_condictionAlertNotice), getSummaryContext(followmeCondictionAlertNoticePreference)));
		followmeAlertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
				getSummaryContext(followmeAlertProcessPreference)));
		followmeAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
				getSummaryContext(followmeAlertSoundPreference)));

		geoAlertNoticePreference.setSummary(String.format(getString(R.string.text_summary_alertNotice),
				getSummaryContext(geoAlertNoticePreference)));
		geoAlertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
				getSummaryContext(geoAlertProcessPreference)));
		geoAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
				getSummaryContext(geoAlertSoundPreference)));
		systemAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
				getSummaryContext(systemAlertSoundPreference)));

		// A percent sign is appended to the battery entry, so an entry of "20" is shown as "20%".
		lowBatteryCondition.setSummary(String.format(getString(R.string.text_summary_lowBattery_sensitive),
				getSummaryContext(lowBatteryCondition) + "%"));
		offlineCondition.setSummary(String.format(getString(R.string.text_summary_offlineNotice_sensitive),
				getSummaryContext(offlineCondition)));
	}

	/**
	 * Maps the interval from Utility to one label of the auto-disable timer array: 30, 60, 180,
	 * 360 and 1440 select indices 0 to 4. Any other value returns an empty string.
	 */
	private String convertSummaryText() {
		String str = "";
		switch (Utility.getPreferenceFollowModeTracingTimeInterval(this)) {
		case 30:
			str = getResources().getStringArray(R.array.event_followme_autoDisableTimer_entire)[0];
			break;
		case 60:
			str = getResources().getStringArray(R.array.event_followme_autoDisableTimer_entire)[1];
			break;
		case 180:
			str = getResources().getStringArray(R.array.event_followme_autoDisableTimer_entire)[2];
			break;
		case 360:
			str = getResources().getStringArray(R.array.event_followme_autoDisableTimer_entire)[3];
			break;
		case 1440:
			str = getResources().getStringArray(R.array.event_followme_autoDisableTimer_entire)[4];
			break;
		}

		return str;
	}

	/**
	 * Updates only the summary whose key changed; keys with no branch or an empty branch change
	 * nothing on screen, and the invalidate calls ask the list to redraw.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key (all values cleared) rebuilds every summary through refreshSummary.
		if (key == null) {
			refreshSummary();
		} else if (key.equals("sosAlert_alertSound")) {
			alertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
					getSummaryContext(alertSoundPreference)));
		} else if (key.equals("sosAlert_alertProcess")) {
			alertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
					getSummaryContext(alertProcessPreference)));
			getListView().invalidate();
		} else if (key.equals("sosAlert_condictionRedirectMessage")) {

		} else if (key.equals("defaultContacter")) {

		} else if (key.equals("movingAlert_condictionAlertNotice")) {

		} else if (key.equals("movingAlert_alertProcess")) {
			movingAlertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
					getSummaryContext(movingAlertProcessPreference)));
			getListView().invalidate();
		} else if (key.equals("movingAlert_alertSound")) {
			movingAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
					getSummaryContext(movingAlertSoundPreference)));
			getListView().invalidate();
		} else if (key.equals("followRadius")) {
			// Reads the radius through Utility, as refreshSummary does, but appends a literal unit
			// rather than the unit string resource.
			followRadiusSetting.setSummary(Utility.getPreferenceRadius(this) + "公尺");
			getListView().invalidate();
		} else if (key.equals("followme_autoDisableTimer")) {
			// Unlike refreshSummary, which uses getSummaryContext here, this label comes from the
			// stored interval through convertSummaryText.
			followmeAutoDisable.setSummary(String.format(getString(R.string.text_summary_followme_AutoDisable),
					convertSummaryText()));
		} else if (key.equals("followme_alertProcess")) {
			followmeAlertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
					getSummaryContext(followmeAlertProcessPreference)));
			getListView().invalidate();
		} else if (key.equals("followme_condictionAlertNotice")) {
			followmeCondictionAlertNoticePreference.setSummary(String.format(
					getString(R.string.text_summary_followme_condictionAlertNotice), getSummaryContext(followmeCondictionAlertNoticePreference)));
			getListView().invalidate();
		} else if (key.equals("followme_alertSound")) {
			followmeAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
					getSummaryContext(followmeAlertSoundPreference)));
		} else if (key.equals("geo_alertNotice")) {
			geoAlertNoticePreference.setSummary(String.format(getString(R.string.text_summary_alertNotice),
					getSummaryContext(geoAlertNoticePreference)));
			getListView().invalidate();
		} else if (key.equals("geo_condictionAlertNotice")) {
		} else if (key.equals("geo_alertProcess")) {
			geoAlertProcessPreference.setSummary(String.format(getString(R.string.text_summary_alertProcess),
					getSummaryContext(geoAlertProcessPreference)));
			getListView().invalidate();
		} else if (key.equals("geo_alertSound")) {
			geoAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
					getSummaryContext(geoAlertSoundPreference)));
		} else if (key.equals("system_alertSound")) {
			systemAlertSoundPreference.setSummary(String.format(getString(R.string.text_summary_alertSound),
					getSummaryContext(systemAlertSoundPreference)));
		} else if (key.equals("lowBattery_condition")) {
			// Same percent suffix as in refreshSummary, so the two paths show the battery summary
			// the same way.
			lowBatteryCondition.setSummary(String.format(getString(R.string.text_summary_lowBattery_sensitive),
					getSummaryContext(lowBatteryCondition) + "%"));
		} else if (key.equals("offlinenotice_condition")) {
			offlineCondition.setSummary(String.format(getString(R.string.text_summary_offlineNotice_sensitive),
					getSummaryContext(offlineCondition)));
		}

	}
}
