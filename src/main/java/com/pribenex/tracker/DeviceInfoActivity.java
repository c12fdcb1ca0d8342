/*
 * Shows the phone-book entries stored for one tracker and lets the user rewrite or re-read each
 * entry through the tracker I/O layer. onCreate opens the database, reads the tracker profile from
 * the intent extras, loads that tracker's device-info rows and keeps only phone-book replies, then
 * binds them to the list through DeviceListAdapter. Tapping a row opens the edit dialog;
 * dialogFinished sends the new number, and setPhoneBookListener writes it into the row once the
 * tracker acknowledges it. Each row's refresh icon has a HandleReflushData that sends the row's
 * command and finds the row for a reply through deviceInfoHashTable. A row state of 1 means a
 * reply is awaited and 0 means the row is idle.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.dialog.DialogEditTrackerPhoneBook;

import greendroid.app.GDActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class DeviceInfoActivity extends GDActivity {

	public static final String TRACKER_PROFILE = "tracker_profile";
	public static final String BUNDLE_INDEX_XXX = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.device_info);
		findViews();
		initData();
		// queryDataBase needs trackerDB from initData and trackerProfile from the TRACKER_PROFILE
		// extra, so it must run after initData and requires that extra to be present.
		queryDataBase();
		if (devicesInfoList != null)
			setAdapter();
		setSystemServices();
		// This creates setPhoneBookListener, which dialogFinished passes to setPhoneBook later, so
		// it must run before any dialog can finish.
		setLinstener();
	}

	@Override
	protected void onRestart() {
		// trackerDB is not reopened here after onStop closed it; HandleReflushData opens a
		// short-lived connection when it finds trackerDB null.
		updateData();
		updateAdapter();
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// After this runs, replies that arrive still reach the listeners and are saved through
		// their own database access.
		saveData();
		releaseDataBase();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		deviceListAdapter = null;
		trackerDB = null;
		trackerIO = null;
		trackerProfile = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int which) {
		// Only a which value of -1 sends a number; any other value just passes through to the base
		// class.
		if (which == -1) {
			// position and phoneNumber are kept in fields because the acknowledgement does not
			// carry them, and setPhoneBookListener reads both when it arrives.
			position = ((DialogEditTrackerPhoneBook) dialog).getPosition();
			phoneNumber = ((DialogEditTrackerPhoneBook) dialog).getPhoneNumber();
			showProgressDialog(R.string.progress_message_settingPhoneBook, true);
			// Slots are sent 1-based, so the first row (position 0) goes out as slot 1, matching
			// the numbers in the row titles.
			trackerIO.setPhoneBook(trackerProfile.getPrivateKey(), position + 1, phoneNumber, setPhoneBookListener);
		}
		super.dialogFinished(dialog, which);
	}

	/** 變數宣告 */
	ListView trackerInfoListView;
	Button buttonCancel;

	TrackerIOInterface trackerIO;

	DeviceListAdapter deviceListAdapter;

	ArrayList<DeviceInfoProfile> devicesInfoList;

	TrackerDbAdapter trackerDB;

	private TrackerProfile trackerProfile;

	private DialogEditTrackerPhoneBook dialogEditTrackerPhoneBook;

	private OnMessageAckListenerWithTimeOut setPhoneBookListener;

	/**
	 * Built by the DeviceListAdapter constructor and keyed by each row's full back-command string
	 * with sub ID, so replies and failures can find their row without an index.
	 */
	private Hashtable<String, DeviceInfoProfile> deviceInfoHashTable;

	/**
	 * Stays -1 until a dialog is confirmed; setPhoneBookListener uses it to index devicesInfoList.
	 */
	int position = -1;

	String phoneNumber;

	/** 所有的元件在此執行findViewById() */
	private void findViews() {
		trackerInfoListView = (ListView) findViewById(R.id.listViewTrackerInfo);
		buttonCancel = (Button) findViewById(R.id.buttonOK);
	}

	/** 所有由getIntent()傳來資料存放的變數在此執行宣告初始化或取值的動作 */
	private void initData() {

		// The adapter opened here is closed and set to null in releaseDataBase during onStop.
		trackerDB = TrackerDbAdapter.getInstance(this).open();
		Bundle bundle = this.getIntent().getExtras();// 取出Bundle
		if (bundle != null) {
			trackerProfile = (TrackerProfile) bundle.getSerializable(TRACKER_PROFILE);
		}
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();

		// The id given here is the one showDialog uses when a row is tapped.
		dialogEditTrackerPhoneBook = new DialogEditTrackerPhoneBook(this, R.id.DIALOG_EDIT_TRACKERPHONEBOOK, 1);
		registerDialog(dialogEditTrackerPhoneBook);
	}

	private void queryDataBase() {

		if (devicesInfoList == null)
			devicesInfoList = new ArrayList<DeviceInfoProfile>();
		// The returned list replaces the field, so the filter below works on whatever list
		// getDeviceInfos returns.
		devicesInfoList = (ArrayList<DeviceInfoProfile>) trackerDB.getDeviceInfos(trackerProfile.getPrivateKey(), devicesInfoList);

		// Only rows whose back-command ID equals the phone-book pattern are kept; with three rows
		// of which two are phone-book replies, two remain. The list is refilled in place, so the
		// field keeps the same object.
		ArrayList<DeviceInfoProfile> tmpArrayList = new ArrayList<DeviceInfoProfile>();
		for (DeviceInfoProfile p : devicesInfoList) {
			if (p.getBackCommandID().equals(StandardProtocol.PATTERN_GET_PHONEBOOK))
				tmpArrayList.add(p);
		}
		devicesInfoList.clear();
		devicesInfoList.addAll(tmpArrayList);
	}

	private void setLinstener() {
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		trackerInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// using position to determine which device info you want edit
				dialogEditTrackerPhoneBook.setPosition(pos);
				// The dialog already holds pos; dialogFinished reads it back with getPosition.
				showDialog(R.id.DIALOG_EDIT_TRACKERPHONEBOOK);
			}
		});

		setPhoneBookListener = new OnMessageAckListenerWithTimeOut() {

			@Override
			public void onMessageReceiver(MessageData message) {
				dismissProgress();
				// Uses the position saved in dialogFinished, since the acknowledgement does not
				// name the row.
				DeviceInfoProfile aDeviceInfo = devicesInfoList.get(position);
				// State 0 makes getView hide the progress bar and show the refresh icon.
				aDeviceInfo.setState(0);
				aDeviceInfo.setInterpretationMessage(phoneNumber);
				aDeviceInfo.setUpdateTime(System.currentTimeMillis());
				// Saved through the profile with the activity as context, without using trackerDB.
				aDeviceInfo.saveToDataBase(DeviceInfoActivity.this);
				if (deviceListAdapter != null)
					deviceListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onTimeOut(Command command) {
				dismissProgress();
				// A timeout or a send failure only hides the progress; the row keeps its previous
				// number.
				super.onTimeOut(command);
			}

			@Override
			public void sendCommandFail(Command command) {
				dismissProgress();
				super.sendCommandFail(command);
			}
			
		};
	}

	/** 所有需要用到的Adapter在此設定 */
	private void setAdapter() {
		// The adapter shares devicesInfoList, so changes to its entries show after
		// notifyDataSetChanged.
		deviceListAdapter = new DeviceListAdapter(devicesInfoList);
		trackerInfoListView.setAdapter(deviceListAdapter);

	}

	/** 從別的Activity返回到此Activity時，所有需要重新顯示至UI的資料在此執行賦新值的動作 */
	private void updateData() {

	}

	private void updateAdapter() {
		deviceListAdapter.notifyDataSetChanged();
	}

	/** 所有系統服務在此取得，例如:Location , LocationManager,.....etc. */
	private void setSystemServices() {
	}

	/** 所有不需要重新執行利用資料庫賦值的UI操作在此執行(有利於畫面旋轉的UI操作) */
	private void renderUI() {
	}

	/**
	 * Setting the field to null lets HandleReflushData tell that the database has been released.
	 */
	private void releaseDataBase() {
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
	}

	/** 所有需要保存在SharedPrefenences檔的資料在此執行保存值的動作 */
	private void saveData() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the base call has an effect; the orientation and keyboard branches do nothing.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
	}

	/**
	 * Renders one row per phone-book entry and rebuilds the outer deviceInfoHashTable whenever it
	 * is constructed.
	 */
	public class DeviceListAdapter extends BaseAdapter {

		ArrayList<DeviceInfoProfile> deviceInfoList;

		public DeviceListAdapter(ArrayList<DeviceInfoProfile> deviceList) {
			deviceInfoList = deviceList;
			// When two profiles share a key, Hashtable.put keeps only the later one.
			deviceInfoHashTable = new Hashtable<String, DeviceInfoProfile>();
			for (DeviceInfoProfile p : deviceInfoList)
				deviceInfoHashTable.put(p.getFullBackCommandStringWithSubID(), p);
		}

		@Override
		public int getCount() {
			return deviceInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			DeviceInfoProfile aDeviceInfo = deviceInfoList.get(position);
			// A new view has its child views looked up once and gets its own HandleReflushData; a
			// recycled view reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DeviceInfoActivity.this).inflate(R.layout.device_info_list_item, null);
				holder.textDeviceInfoTitle = (TextView) convertView.findViewById(R.id.textDeviceInfoTitle);
				holder.textDeviceInfoPhoneNumber = (TextView) convertView.findViewById(R.id.textDeviceInfoPhoneNumber);
				holder.updateTime = (TextView) convertView.findViewById(R.id.textDeviceInfoUpdateTime);
				holder.progressDeviceInfo = (ProgressBar) convertView.findViewById(R.id.progressDeviceInfo);
				holder.reflush = (ImageView) convertView.findViewById(R.id.imageDeviceInfoReflush);
				holder.reflushHandle = new HandleReflushData(aDeviceInfo);
				holder.reflush.setOnClickListener(holder.reflushHandle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (aDeviceInfo != null) {
				// The handler is rebound on every call because a recycled view may now show a
				// different row than the one it was created for.
				holder.reflushHandle.setDeviceProfile(aDeviceInfo);
				// Titles are numbered from 1, so position 2 shows the phone-book label followed by
				// 3.
				holder.textDeviceInfoTitle.setText(getString(R.string.zh_phonebook) + (position + 1));
				// The replacement is written into the profile itself, so the in-memory value
				// changes as well as the display.
				if (aDeviceInfo.getInterpretationMessage().equals("EMPTY"))
					aDeviceInfo.setInterpretationMessage(getString(R.string.textEmpty));
				holder.textDeviceInfoPhoneNumber.setText(aDeviceInfo.getInterpretationMessage());
				holder.updateTime.setText(Utility.getHowLongTime(DeviceInfoActivity.this, aDeviceInfo.getUpateTime()));

				// A state other than 0 or 1 leaves both views as a previous row left them.
				switch (aDeviceInfo.getState()) {
				case 0:
					holder.progressDeviceInfo.setVisibility(View.GONE);
					holder.reflush.setVisibility(View.VISIBLE);
					break;

				case 1:
					holder.reflush.setVisibility(View.GONE);
					holder.progressDeviceInfo.setVisibility(View.VISIBLE);
					break;
				}
			}

			aDeviceInfo.getCommandString();
			return convertView;

		}

		class ViewHolder {
			public TextView textDeviceInfoTitle;
			public TextView textDeviceInfoPhoneNumber;
			public TextView updateTime;
			public ProgressBar progressDeviceInfo;
			public ImageView reflush;
			private HandleReflushData reflushHandle;

		}
	}

	/**
	 * Serves both as the refresh icon's click listener and as the acknowledgement listener for the
	 * command that click sends.
	 */
	class HandleReflushData extends OnMessageAckListenerWithTimeOut implements View.OnClickListener {
		DeviceInfoProfile deviceProfile;

		public HandleReflushData(DeviceInfoProfile aDeviceInfoProfile) {
			deviceProfile = aDeviceInfoProfile;
		}

		public void setDeviceProfile(DeviceInfoProfile profile) {
			deviceProfile = profile;
		}

		@Override
		public void onClick(View v) {
			// After sending, state 1 makes the row show the progress bar until a reply, timeout or
			// send failure sets it back to 0.
			trackerIO.sendCommand(deviceProfile, this);
			deviceProfile.setState(1);
			deviceListAdapter.notifyDataSetChanged();
		}

		@Override
		public void onMessageReceiver(MessageData message) {
			// do update data to view
			DeviceInfoProfile updateInfoProfile = deviceInfoHashTable.get(message.getFullBackCommandStringWithSubID());
			if (updateInfoProfile != null) {
				updateInfoProfile.setState(0);
				updateInfoProfile.setInterpretationMessage(message.getInterpretationMessage());
				updateInfoProfile.setUpdateTime(System.currentTimeMillis());
				if (deviceListAdapter != null)
					deviceListAdapter.notifyDataSetChanged();
				// When the activity is finishing or onStop has released the database, a connection
				// is opened only for this write and closed right after, and trackerDB is set back
				// to null.
				if(isFinishing() || trackerDB == null){
					// database already released: open it just to save the data
					trackerDB = TrackerDbAdapter.getInstance(DeviceInfoActivity.this).open();
					trackerDB.updateDeviceInfo(updateInfoProfile);
					trackerDB.close();
					trackerDB = null;
				}else
					trackerDB.updateDeviceInfo(updateInfoProfile);
			}

		}

		@Override
		public void onTimeOut(Command command) {
			DeviceInfoProfile updateInfoProfile = deviceInfoHashTable.get(command.getFullBackCommandStringWithSubID());
			if (updateInfoProfile != null) {
				updateInfoProfile.setState(0);
				// The list is not refreshed while the activity is finishing.
				if(!isFinishing())
					deviceListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void sendCommandFail(Command command) {
			DeviceInfoProfile updateInfoProfile = deviceInfoHashTable.get(command.getFullBackCommandStringWithSubID());
			if (updateInfoProfile != null) {
				updateInfoProfile.setState(0);
				deviceListAdapter.notifyDataSetChanged();
			}
		}

	}

}
