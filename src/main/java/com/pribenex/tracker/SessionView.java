/*
 * Shows one recorded tracking session on a map. onCreate loads the session's points from the
 * database, using the id passed in the launching intent, then draws them through a point overlay
 * and lists them in a horizontal gallery. The gallery and the overlay stay in step: choosing a
 * gallery item highlights that point and pans the map to it, and tapping a point on the map
 * selects the matching gallery item. The map's zoom level is written to a preference on stop and
 * restored on resume. The database handle is opened in onCreate and closed in onStop.
 */
package com.pribenex.tracker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.map.SessionPointOverlay;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.MapZoomControls;

import greendroid.app.GDMapActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.List;

public class SessionView extends GDMapActivity {

	/**
	 * Opened lazily by queryDataBase and set back to null in onStop, so a later open knows it must
	 * reopen it.
	 */
	private TrackerDbAdapter trackerDB;
	private long sessionID;
	/**
	 * The session's points in list order. Gallery positions, overlay indexes and the 1-based
	 * numbers shown to the user all refer to the same index in this list.
	 */
	private ArrayList<SessionPointProfile> pathList;
	private PathAdapter pathAdapter;

	private MapView googleMap;
	private MapController mapController;
	private SessionPointOverlay sessionPointOverlay;
	private MapZoomControls mapZoomControls;

	List<Overlay> mList;

	private Gallery pointGalery;
	private LinearLayout zoomControlsView;
	private ImageButton imageButtonCurrentLocation;
	private ImageButton imageButtonZoomIn;
	private ImageButton imageButtonZoomOut;
	private TextView sessionInfo;

	/**
	 * The last point picked from the gallery. It stays null until the first selection, and until
	 * then the current-location button does nothing.
	 */
	private GeoPoint currentSelectPoint;

	// == Init Event() ==
	// ===============================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.session_view);

		// These steps run in this order because each uses what the earlier ones set. initData
		// needs the views found here, setAdapter and addLayer read pathList filled by
		// queryDataBase, and the listeners need the overlay built in initData.
		findViews();
		initData();
		queryDataBase();
		setAdapter();
		addLayer();
		setupMap();
		setLinstener();
	}

	@Override
	protected void onResume() {
		// Restores the zoom that releaseObject stored when the activity last stopped, then
		// refreshes the point count shown from pathList.
		mapController.setZoom(Utility.getPreferenceZoomLevelFollow(this));
		sessionInfo.setText(getString(R.string.text_session_countTitle)
				+ pathList.size());
		super.onResume();
	}

	@Override
	protected void onStop() {
		// The handle is closed and cleared before the zoom level is saved. Saving uses only the
		// map view and preferences, not the database.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}

		saveData();
		releaseObject();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// == Refactor() ==
	// =================================================================
	private void findViews() {
		pointGalery = (Gallery) findViewById(R.id.pointGallery);
		googleMap = (MapView) findViewById(R.id.googleMap);
		zoomControlsView = (LinearLayout) findViewById(R.id.zoomControlsView);
		imageButtonCurrentLocation = (ImageButton) findViewById(R.id.imageButtonCurrentLocation);
		imageButtonZoomIn = (ImageButton) findViewById(R.id.imageButtonZoomIn);
		imageButtonZoomOut = (ImageButton) findViewById(R.id.imageButtonZoomOut);
		sessionInfo = (TextView) findViewById(R.id.textViewSessionInfo);
	}

	private void initData() {
		getActionBar2().setType(ActionBar.Type.Back);

		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras; if the "_id" key is missing, it reads as 0.
		sessionID = bundle.getLong("_id");

		mapController = googleMap.getController();

		// The overlay draws the session points and reports taps on them by index, which
		// setLinstener wires to the gallery.
		sessionPointOverlay = new SessionPointOverlay(this, googleMap,
				Integer.MAX_VALUE, SessionPointOverlay.MODE_LOCAL_SESSION);
		
		mapZoomControls = new MapZoomControls(this, googleMap,
				zoomControlsView, imageButtonZoomIn, imageButtonZoomOut);
		// The custom zoom buttons in zoomControlsView drive the map in place of its built-in
		// controls, which setupMap turns off.
		mapZoomControls.setZoomControlsDisplay(true);

	}

	private void queryDataBase() {

		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}

		pathList = (ArrayList<SessionPointProfile>) trackerDB
				.getSessionPath(sessionID, null);

	}

	private void setAdapter() {
		// The first call creates the adapter and attaches it to the gallery. Any later call only
		// tells the existing adapter that pathList changed.
		if (pathAdapter == null) {
			pathAdapter = new PathAdapter(this);
			pointGalery.setAdapter(pathAdapter);
		} else
			pathAdapter.notifyDataSetChanged();
	}

	private void setLinstener() {
		pointGalery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Highlights the point on the overlay, keeps it for the current-location button
				// and pans the map to it. Position is the same pathList index the overlay uses.
				sessionPointOverlay.setIndexSelected(position);
				currentSelectPoint = sessionPointOverlay.getGeoPoint(position);
				mapController.animateTo(currentSelectPoint);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		imageButtonCurrentLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectPoint != null) {
					mapController.animateTo(currentSelectPoint);
				}
			}
		});

		sessionPointOverlay.setOnTapListener(new SessionPointOverlay.OnTapListener() {

			@Override
			public void onTaped(int index) {
				// Selecting the gallery item by index lets the gallery's selection listener above
				// do the highlighting and panning, so both paths share that code.
				pointGalery.setSelection(index);
			}
		});

	}

	private void releaseObject() {

		// Stored so onResume can reopen the map at the same zoom.
		Utility.setPreferenceZoomLevelFollow(this, googleMap.getZoomLevel());
	}

	private void saveData() {
	}

	private void setupMap() {
		// Coordinates in microdegrees
		GeoPoint station_pelsavo = new GeoPoint(25045165, 121512177);

		googleMap.setBuiltInZoomControls(false);
		googleMap.setTraffic(false);

		mapController.setZoom(16);

		mapController.animateTo(station_pelsavo);
		mList = googleMap.getOverlays();
	}

	private void addLayer() {
		mList = googleMap.getOverlays();

		// Hands the whole point list to the overlay before the overlay is added to the map's
		// overlay list.
		sessionPointOverlay.addArrowPoint(pathList);

		// A session without points has no first point to center the map on.
		SessionPointProfile arrowProfile = pathList.isEmpty() ? null : pathList.get(0);
		GeoPoint currentPoint = arrowProfile == null ? null : arrowProfile.getGeoPoint();

		mList.add(sessionPointOverlay);

		if (currentPoint != null) {
			mapController.animateTo(currentPoint);
		}

		// Forces a redraw so the newly added overlay appears.
		googleMap.invalidate();

	}

	// == Class OR Inner Class() ==
	// ===============================================================

	public class PathAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public PathAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Reports zero items while pathList is null.
			return pathList == null ? 0 : pathList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a point; rows read pathList directly by
			// index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SessionPointProfile pathProfile = pathList.get(position);

			// The gallery recycles rows. A new row is inflated and its three text views are cached
			// in a ViewHolder tag, while a recycled row reuses the cached views.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.session_poing, null);

				holder.textPointNumber = (TextView) convertView
						.findViewById(R.id.textPointNumber);
				holder.textPointDate = (TextView) convertView
						.findViewById(R.id.textPointDate);
				holder.textPointTime = (TextView) convertView
						.findViewById(R.id.textPointTime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Numbers are shown 1-based, so position 0 displays as "1". Date and time below are
			// both formatted from the same getDate value.
			holder.textPointNumber.setText((position + 1) + "");
			holder.textPointDate
					.setText(Utility.getDateString(pathProfile.getDate()));
			holder.textPointTime
					.setText(Utility.getTimesString(pathProfile.getDate()));

			return convertView;
		}

		private class ViewHolder {
			TextView textPointNumber;
			TextView textPointDate;
			TextView textPointTime;
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		// No driving route is drawn, so the map activity reports false.
		return false;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		// Only the help item gets its own handling here; every item, help included, is also passed
		// on to the superclass.
		switch (item.getItemId()) {
		case R.id.action_bar_help:
			Utility.openHelpDocument(this, getString(R.string.uri_helpdocument_sessionview));
			
			break;

		default:
			break;
		}
		return super.onHandleActionBarItemClick(item, position);
	}
	
}
