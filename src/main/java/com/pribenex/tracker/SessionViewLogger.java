/*
 * Shows one day's logged tracker session as a path of points on a map. In online mode it first
 * copies that log from the tracker into the local database, line by line. onCreate wires the
 * views, intent data, database and overlay, and builds a background sync task; onStart, on the
 * first start only, either runs that task or loads the stored points. The task sends one request,
 * then blocks on its own monitor until a reply callback, a database callback or onProgressUpdate
 * calls notify, so requests and stored results alternate. Once points are in pathList, a playback
 * thread steps the overlay's selection through them, driven by the play, stop, prev and next
 * buttons and the seek bar.
 */
package com.pribenex.tracker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LoggerSessionProfile;
import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.map.SessionPointOverlay;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.MapZoomControls;

import greendroid.app.GDMapActivity;
import greendroid.widget.ActionBarItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionViewLogger extends GDMapActivity {

	/**
	 * Intent extra keys read in initData. The date gives the session its name, and the online flag
	 * defaults to false when absent, which selects the offline branch in onStart.
	 */
	public static final String KEY_EXTRA_TRACKERPROFILE = "extrakey_trackerprofile";
	public static final String KEY_EXTRA_LOGGERSESSIONPROFILE = "extrakey_loggersesionprofile";
	public static final String KEY_EXTRA_DATE = "extrakey_date";
	public static final String KEY_EXTRA_ONLINEMODE = "extrakey_onlinemode";

	private static final String dateTemplate = "yyyy/MM/dd";

	private MapView googleMap;
	private MapZoomControls mapZoomControls;
	private LinearLayout zoomControlsView;
	private List<Overlay> overlayList;
	private MapController mapController;

	private TrackerDbAdapter trackerDB;
	private TrackerProfile trackerProfile;
	private Date loggerDate;
	private TextView textViewLoggerSessionDate;
	private TextView textViewCountPoints;
	private SessionPointOverlay sessionOverlay;

	private LoggerSessionProfile loggerSessionProfile;
	private TrackerIOInterface trackerIO;
	/**
	 * Besides running the sync, this object is the monitor that doInBackground waits on and that
	 * the callbacks notify. onDestroy sets it to null, and every callback reads that as the screen
	 * being gone.
	 */
	private AsyncTask<Void, Void, Void> logDataTask;

	/**
	 * Each of these is -1 until the first metadata reply, and onResume uses a negative total to
	 * tell that none has come. The sync loop ends when countCurrentLine reaches totalRecordLines,
	 * and a reply whose point count equals countRecordPerLine counts as a full line.
	 */
	private int totalRecordLines = -1;
	private int countRecordPerLine = -1;
	private int intervalTimePerCount = -1;

	/**
	 * Format of the on-screen date label only.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy/MM/dd");

	/**
	 * Gives the session name as eight digits, year then month then day, with no separators; the
	 * same name is used in tracker requests and database lookups.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * pathList holds every point stored for the session, in order, and is what playback, the seek
	 * bar and the time length read. pointList holds only the points newly stored from the latest
	 * reply.
	 */
	private ArrayList<SessionPointProfile> pathList = new ArrayList<SessionPointProfile>();
	private ArrayList<SessionPointProfile> pointList = new ArrayList<SessionPointProfile>();

	private LinearLayout layout_controlArea;
	private ImageView imageViewPlay, imageViewStop, imageViewPrev,
			imageViewNext;
	private ImageButton imageButtonCurrentLocation, imageButtonZoomIn,
			imageButtonZoomOut;
	private SeekBar seekbar;
	/**
	 * Created here but started only by the first tap on play. onDestroy sets it to null to end its
	 * loop, and the play handler makes a new one if so.
	 */
	PlaySessionThread playSessionThread = new PlaySessionThread();
	/**
	 * Set by setFocusedInPlay; the location button and the stop, prev, next and seek bar handlers
	 * recenter the map on it.
	 */
	private GeoPoint currentSelectPoint;
	private LinearLayout layout_progressArea;
	private TextView textViewSyncProgress;
	private ProgressBar progressBar;
	private String formatStringProgress;
	private TextView textViewTimeLength;
	private boolean isOnline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.session_view_logger);
		// The order matters: initData uses the map and text views found here, and addLayer and
		// setupMap use the overlay and controller that initData creates.
		findViews();
		initData();
		queryDataBase();
		setAdapter();
		addLayer();
		setupMap();
		setLinstener();
		// Built here but started in onStart. An AsyncTask can execute only once, which is why
		// onStart checks for PENDING.
		logDataTask = new AsyncTask<Void, Void, Void>() {

			// Lines the database already holds. It starts from the stored profile so that a
			// resumed sync continues, and each stored reply sets it to that reply's line number.
			int countCurrentLine = 0;
			boolean isFullLine;

			@Override
			protected void onPreExecute() {
				if (loggerSessionProfile != null) {
					countCurrentLine = loggerSessionProfile.getLineRecord();
				}
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... arg0) {

				// The first metadata request is sent even when the profile exists, because
				// totalRecordLines and countRecordPerLine come only from its reply; in that case
				// the reply just wakes this thread.
				getLogMetaFromTracker();
				waitReply();
				// The loop runs until the line count reported by the tracker is reached, or until
				// the task is cancelled. A null profile means the session row is not in the
				// database yet, so the metadata request is sent again. A negative end date means
				// the session is not yet complete.
				do {
					if (isCancelled())
						break;
					if (loggerSessionProfile == null)
						getLogMetaFromTracker();
					else {
						if (loggerSessionProfile.getEndDate() < 0)
							getLogDataFromTracker();
					}
					waitReply();
				} while (countCurrentLine < totalRecordLines);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread when the loop ends, and replaces the progress area with
				// the playback controls.
				showControlPanel();
				super.onPostExecute(result);
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				// Runs on the UI thread after each stored reply. The overlay gets only the new
				// points, because earlier ones were already added.
				sessionOverlay.addArrowPoint(pointList);
				// A set end date means the END reply was stored, so the length comes from the
				// profile's start and end dates; otherwise it comes from the first and last points
				// of pathList.
				if (loggerSessionProfile.getEndDate() > 0) {
					long timelength = loggerSessionProfile.getEndDate()
							- loggerSessionProfile.getStartDate();
					textViewTimeLength.setText(Utility.getStringToTimeLength(
							SessionViewLogger.this, timelength));
					textViewCountPoints
							.setText(getString(R.string.text_session_countTitle)
									+ pathList.size());
				} else {
					// The part done as a percentage: with 3 of 10 lines done it formats "30%".
					textViewSyncProgress.setText(String
							.format(formatStringProgress, countCurrentLine * 100
									/ totalRecordLines + "%"));
					SessionPointProfile sessionPointProfile = pathList
							.get(pathList.size() - 1);
					long timelength = sessionPointProfile.getDate()
							- pathList.get(0).getDate();
					textViewTimeLength.setText(Utility.getStringToTimeLength(
							SessionViewLogger.this, timelength));

					textViewCountPoints
							.setText(getString(R.string.text_session_countTitle)
									+ pathList.size());
					progressBar.setProgress(countCurrentLine);
					progressBar.setMax(totalRecordLines);
					mapController.animateTo(sessionPointProfile.getGeoPoint());
				}
				// This notify wakes doInBackground from waitReply only after the UI has drawn the
				// new points, so the next data request follows the redraw.
				synchronized (logDataTask) {
					logDataTask.notify();
				}
				super.onProgressUpdate(null);
			}

			@Override
			protected void onCancelled() {
				// Called in place of onPostExecute after a cancel from a timeout, a database
				// failure or the NULL state, so the points received so far still become playable.
				showControlPanel();
				super.onCancelled();
			}

			// Blocks the worker thread until it is notified. cancel(true) from a callback
			// interrupts this thread, so the wait ends with InterruptedException and the timeout
			// dialog is shown on the UI thread; the loop's isCancelled check then exits.
			private void waitReply() {
				try {
					synchronized (logDataTask) {
						logDataTask.wait();
					}
					return;
				} catch (InterruptedException e) {
					cancel(true);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								dismissProgress();
								showAlertDialog("", R.string.text_dialogMessage_timeout);
							}
						}
					});
				}
			}

			// Asks the tracker for the session's metadata by name. When no session row exists yet,
			// the reply first creates one with the reported interval and reads it back, so
			// loggerSessionProfile is set before any data request is sent.
			private void getLogMetaFromTracker() {
				String sessionName = dateFormat.format(loggerDate);
				trackerIO
						.getLogMeta(
								trackerProfile.getPrivateKey(),
								sessionName,
								new OnMessageAckListenerWithTimeOut(true) {

									@Override
									public void onMessageReceiver(
											MessageData messageData) {
										// onDestroy drops the task, and an answer, timeout or database result that
										// comes after that changes nothing.
										if (logDataTask == null)
											return;
										// The three values arrive as ints in the ack bundle;
										// intervalTimePerCount is used only when a new session row
										// is created.
										totalRecordLines = messageData
												.getAckData()
												.getInt(MessageData.AckData.DATA_KEY_LOGGER_TOTALLINE
														.toString());
										countRecordPerLine = messageData
												.getAckData()
												.getInt(MessageData.AckData.DATA_KEY_LOGGER_COUNTPERLINE
														.toString());
										intervalTimePerCount = messageData
												.getAckData()
												.getInt(MessageData.AckData.DATA_KEY_LOGGER_INTERVALPERCOUNT
														.toString());

										if (loggerSessionProfile != null) {
											synchronized (logDataTask) {
												logDataTask.notify();
											}
										} else {
											trackerDB
													.createLoggerSession(
															dateFormat
																	.format(loggerDate),
															intervalTimePerCount,
															trackerProfile,
															new TrackerDbAdapter.OnDataBaseProcessFinishListener() {

																@Override
																public void progress(
																		int totalCount,
																		int finishedCount) {
																}

																@Override
																public void dbProcessFinish(
																		long mRowInsertId) {
																	if (logDataTask == null)
																		return;
																	// A row id above zero means the insert worked;
																	// anything else cancels the sync and shows the
																	// database error dialog.
																	if (mRowInsertId > 0) {
																		loggerSessionProfile = (LoggerSessionProfile) trackerDB
																				.getLoggerSession(dateFormat
																						.format(loggerDate));
																		synchronized (logDataTask) {
																			logDataTask.notify();
																		}
																	} else {
																		logDataTask
																				.cancel(true);
																		dismissProgress();
																		showAlertDialog(
																				"",
																				R.string.text_dialogMessage_DBfail);
																	}
																}
															});
										}
									}

									@Override
									public void onTimeOut(Command command) {
										// The timeout and the send failure both show the same
										// timeout message, cancel the task (which interrupts the
										// waiting worker) and close the progress dialog.
										if (logDataTask == null)
											return;
										showAlertDialog(
												SessionViewLogger.this
														.getString(R.string.toast_message_cmdTimeout),
												SessionViewLogger.this
														.getString(R.string.text_dialogMessage_timeout));
										logDataTask.cancel(true);
										dismissProgress();
										super.onTimeOut(command);
									}

									@Override
									public void sendCommandFail(Command command) {
										if (logDataTask == null)
											return;
										showAlertDialog(
												SessionViewLogger.this
														.getString(R.string.toast_message_cmdTimeout),
												SessionViewLogger.this
														.getString(R.string.text_dialogMessage_timeout));
										logDataTask.cancel(true);
										dismissProgress();
										super.sendCommandFail(command);
									}
								});
			}

			private void getLogDataFromTracker() {
				int offset = (loggerSessionProfile.getColumnRecord() == 0) ? 1
						: 0;
				trackerIO.getLogData(trackerProfile.getPrivateKey(),
						loggerSessionProfile.getSessionName(),
						loggerSessionProfile.getLineRecord() + offset,
						new OnMessageAckListenerWithTimeOut(true) {

							@Override
							public void onMessageReceiver(MessageData messageData) {
								if (logDataTask == null)
									return;
								Bundle bundle = messageData.getAckData();
								String state = bundle
										.getString(MessageData.AckData.DATA_KEY_LOGGER_STATE
												.toString());
								// A NULL state ends the sync with the points already stored.
								if (state != null && state.equals("NULL")) {
									logDataTask.cancel(true);
									dismissProgress();
								} else {
									int lineCount = bundle
											.getInt(MessageData.AckData.DATA_KEY_LOGGER_HEADER_LINE
													.toString());
									@SuppressWarnings("unchecked")
									ArrayList<SessionPointProfile> querySessionPointArrayList = (ArrayList<SessionPointProfile>) bundle
											.getSerializable(MessageData.AckData.DATA_KEY_LOGGER_POINTDATA
													.toString());

									// Only the first stored batch sets the start date, taken from
									// its first point, and the profile is written out at once.
									if (pathList.size() == 0
											&& querySessionPointArrayList != null
											&& querySessionPointArrayList.size() > 0) {
										loggerSessionProfile
												.setStartDate(querySessionPointArrayList
														.get(0).getDate());
										loggerSessionProfile
												.saveToSDCard(SessionViewLogger.this);
									}
									saveDataToDataBase(
											querySessionPointArrayList,
											lineCount, state);
								}
							}

							@Override
							public void onTimeOut(Command command) {
								if (logDataTask == null)
									return;
								showAlertDialog(
										SessionViewLogger.this
												.getString(R.string.toast_message_cmdTimeout),
										SessionViewLogger.this
												.getString(R.string.text_dialogMessage_timeout));
								logDataTask.cancel(true);
								dismissProgress();
								super.onTimeOut(command);
							}

							@Override
							public void sendCommandFail(Command command) {
								if (logDataTask == null)
									return;
								showAlertDialog(
										SessionViewLogger.this
												.getString(R.string.toast_message_cmdTimeout),
										SessionViewLogger.this
												.getString(R.string.text_dialogMessage_timeout));
								logDataTask.cancel(true);
								dismissProgress();
								super.sendCommandFail(command);
							}

						});
			}

			// Keeps only the points not yet stored and writes them. It then moves the profile's
			// line and column markers forward and publishes progress, which wakes the worker.
			private void saveDataToDataBase(
					ArrayList<SessionPointProfile> querySessionPointArrayList,
					final int lineCount, final String state) {
				pointList.clear();
				// Example with 10 points per line: a reply of 4 points with column 0 keeps all 4
				// and sets column to 4. The same line returned later with 7 points keeps entries 4
				// to 6 and sets column to 7. Returned with 10, it keeps 7 to 9 and, being full,
				// resets column to 0.
				isFullLine = (querySessionPointArrayList.size() == countRecordPerLine) ? true
						: false;
				if (loggerSessionProfile.getColumnRecord() == 0) {
					// pointList then refers to the reply's own list, and the next call's clear
					// empties that list.
					pointList = querySessionPointArrayList;
				} else {
					// Entries before columnRecord were stored on an earlier pass, so only the rest
					// of the line that the reply holds is kept.
					for (int i = loggerSessionProfile.getColumnRecord(); i < querySessionPointArrayList.size(); i++) {
						pointList.add(querySessionPointArrayList.get(i));
					}
				}
				if (pointList.size() != 0) {
					trackerDB
							.createLoggerSessionPath(
									loggerSessionProfile.getPrivateKey(),
									pointList,
									new TrackerDbAdapter.OnDataBaseProcessFinishListener() {

										@Override
										public void progress(int totalCount,
												int finishedCount) {
										}

										@Override
										public void dbProcessFinish(
												long mRowInsertId) {
											if (logDataTask == null)
												return;
											if (mRowInsertId > 0) {
												// END marks the last reply of the session. Its last
												// kept point becomes the end date, which stops
												// further data requests in doInBackground and
												// switches onProgressUpdate to the finished display.
												if (state.equals("END")) {
													loggerSessionProfile
															.setEndDate(pointList
																	.get(pointList
																			.size() - 1)
																	.getDate());
												}
												loggerSessionProfile
														.setLineRecord(countCurrentLine = lineCount);
												// A full line stores 0; otherwise the count of the
												// line's points stored so far, which controls the
												// offset of the next request.
												loggerSessionProfile
														.setColumnRecord(isFullLine ? 0
																: loggerSessionProfile.getColumnRecord() + pointList
																		.size());
												loggerSessionProfile
														.saveToSDCard(SessionViewLogger.this);
												pathList.addAll(pointList);
											} else {
												logDataTask.cancel(true);
												dismissProgress();
											}
											// Reached after success or failure. On success, the
											// onProgressUpdate that follows releases the worker;
											// on failure, the cancel above has already interrupted
											// it.
											publishProgress();
										}
									});
				} else {
					// A batch with no new points, for example one no longer than columnRecord,
					// ends the sync.
					logDataTask.cancel(true);
					dismissProgress();
				}

			}
		};
	}

	@Override
	protected void onStart() {
		// onStart runs each time the screen returns, but only the first run, while the task is
		// still PENDING, sets things up. Later starts leave the sync or the loaded path as it is.
		if (logDataTask.getStatus().equals(AsyncTask.Status.PENDING)) {
			if (isOnline) {

				if (loggerSessionProfile == null) { // read log meta
					showProgressDialog(
							getString(R.string.text_progress_getLogMeta), true);
					logDataTask.execute();
				} else { // read log data
					// A negative end date means an earlier sync stopped partway. The stored points
					// are drawn first, and the task resumes from the profile's line and column
					// markers.
					if (loggerSessionProfile.getEndDate() < 0) {
						pathList = (ArrayList<SessionPointProfile>) trackerDB
								.getLoggerSessionPath(
										loggerSessionProfile.getPrivateKey(),
										pathList);
						sessionOverlay.addArrowPoint(pathList);
						showProgressDialog(
								getString(R.string.text_progress_getLogData),
								true);
						logDataTask.execute();
					} else {
						pathList = (ArrayList<SessionPointProfile>) trackerDB
								.getLoggerSessionPath(
										loggerSessionProfile.getPrivateKey(),
										pathList);
						sessionOverlay.addArrowPoint(pathList);
						showControlPanel();
					}
				}
			} else {
				// Offline, the session is looked up in the database by its date name, and only
				// stored points are shown, with no tracker requests.
				loggerSessionProfile = (LoggerSessionProfile) trackerDB
						.getLoggerSession(dateFormat.format(loggerDate));
				pathList = (ArrayList<SessionPointProfile>) trackerDB
						.getLoggerSessionPath(
								loggerSessionProfile.getPrivateKey(), pathList);
				sessionOverlay.addArrowPoint(pathList);
				SessionPointProfile sessionPointProfile = pathList
						.get(pathList.size() - 1);
				long timelength = sessionPointProfile.getDate()
						- pathList.get(0).getDate();
				textViewTimeLength.setText(Utility.getStringToTimeLength(this,
						timelength));
				showControlPanel();
			}
		}
		super.onStart();

	}

	@Override
	protected void onResume() {
		// Restores the zoom that releaseObject saved in onStop; this overrides the fixed zoom from
		// setupMap.
		int zoom = Utility.getPreferenceZoomLevelFollow(this);
		mapController.setZoom(zoom);
		// A negative total means no metadata reply has come yet, so the stored point count is
		// shown. Otherwise it shows lines times points per line: 12 lines of 10 gives 120.
		if (totalRecordLines < 0)
			textViewCountPoints.setText(getString(R.string.text_session_countTitle) + pathList.size());
		else
			textViewCountPoints.setText((totalRecordLines * countRecordPerLine)
					+ "");
		super.onResume();
	}

	@Override
	protected void onStop() {
		saveData();
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Stopping, interrupting and nulling the field together end the playback thread,
			// because its loops check the field for null after every sleep or wait.
			playSessionThread.setStop(true);
			playSessionThread.interrupt();
			playSessionThread = null;
		} catch (Exception e) {

		}
		// The result tells the caller whether the session finished syncing. No profile, or a
		// negative end date, means it did not.
		if(loggerSessionProfile == null || loggerSessionProfile.getEndDate() < 0)
			setResult(RESULT_CANCELED);
		else
			setResult(RESULT_OK);
		// With the task set to null after the cancel, every later reply or database callback
		// returns at its null check.
		if (logDataTask != null) {
			logDataTask.cancel(true);
			logDataTask = null;
		}
		// Closed only here, as the sync goes on while the screen is stopped and its replies and
		// database callbacks use trackerDB. queryDataBase would open a new instance.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

		}
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int which) {
		super.dialogFinished(dialog, which);
		dialog.getDialogId();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return super.onHandleActionBarItemClick(item, position);
	}

	/**
	 * No route is drawn on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}

	private void findViews() {
		googleMap = (MapView) findViewById(R.id.googleMap);
		zoomControlsView = (LinearLayout) findViewById(R.id.zoomControlsView);
		imageButtonCurrentLocation = (ImageButton) findViewById(R.id.imageButtonCurrentLocation);
		imageButtonZoomIn = (ImageButton) findViewById(R.id.imageButtonZoomIn);
		imageButtonZoomOut = (ImageButton) findViewById(R.id.imageButtonZoomOut);
		textViewLoggerSessionDate = (TextView) findViewById(R.id.textViewLoggerSessionDate);
		textViewCountPoints = (TextView) findViewById(R.id.textViewCountPoints);
		textViewTimeLength = (TextView) findViewById(R.id.textViewTimeLength);
		layout_controlArea = (LinearLayout) findViewById(R.id.layout_controlArea);
		imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
		imageViewStop = (ImageView) findViewById(R.id.imageViewStop);
		imageViewPrev = (ImageView) findViewById(R.id.imageViewPrev);
		imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
		seekbar = (SeekBar) findViewById(R.id.seekBar);
		layout_progressArea = (LinearLayout) findViewById(R.id.layout_progressArea);
		textViewSyncProgress = (TextView) findViewById(R.id.textViewSyncProgress);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	private void initData() {
		Intent i = this.getIntent();
		trackerProfile = (TrackerProfile) i
				.getSerializableExtra(KEY_EXTRA_TRACKERPROFILE);
		loggerSessionProfile = (LoggerSessionProfile) i
				.getSerializableExtra(KEY_EXTRA_LOGGERSESSIONPROFILE);
		loggerDate = (Date) i.getSerializableExtra(KEY_EXTRA_DATE);
		isOnline = i.getBooleanExtra(KEY_EXTRA_ONLINEMODE, false);
		mapController = googleMap.getController();
		trackerIO = IOControlLayerImpl.getInstance(SessionViewLogger.this)
				.getTrackerIOModule();

		sessionOverlay = new SessionPointOverlay(this, googleMap,
				Integer.MAX_VALUE, SessionPointOverlay.MODE_LOGGER_SESSION);
		// Tapping a point selects it the same way playback does, updating the seek bar and
		// currentSelectPoint, but without moving the map.
		sessionOverlay.setOnTapListener(new SessionPointOverlay.OnTapListener() {
			@Override
			public void onTaped(int index) {
				setFocusedInPlay(index);
			}
		});
		mapZoomControls = new MapZoomControls(this, googleMap, zoomControlsView,
				imageButtonZoomIn, imageButtonZoomOut);
		mapZoomControls.setZoomControlsDisplay(true);
		textViewLoggerSessionDate.setText(dateFormatter.format(loggerDate));
		formatStringProgress = getString(R.string.text_sessionPointInfo_SyncProgress);
	}

	private void queryDataBase() {
		// Opens the adapter only once per activity; onDestroy closes it and sets it back to null.
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
	}

	private void setAdapter() {
	}

	private void setLinstener() {
		imageButtonCurrentLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (currentSelectPoint != null)
					mapController.animateTo(currentSelectPoint);
			}
		});
		// One button toggles playback. The first tap starts the thread; later taps pause it by
		// setting isStop, or resume it by clearing isStop and notifying the thread parked on its
		// own monitor. A Thread can be started only once, hence the isStarted check.
		imageViewPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pathList != null && pathList.size() > 0) {
					if (playSessionThread == null)
						playSessionThread = new PlaySessionThread();
					if (playSessionThread.isStarted()) {
						if (!playSessionThread.isStop())
							playSessionThread.setStop(true);
						else {
							// notify needs the thread object's monitor, the same one run waits on.
							synchronized (playSessionThread) {
								playSessionThread.setStop(false);
								playSessionThread.notify();
							}
						}
					} else {
						playSessionThread.start();
					}
				}
			}
		});
		imageViewStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stop pauses and rewinds to the first point; the thread stays parked until play
				// is tapped again.
				playSessionThread.setStop(true);
				playSessionThread.setPlayPosition(0);
				setFocusedInPlay(0);
				mapController.animateTo(currentSelectPoint);

			}
		});
		imageViewPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Prev and next move one point within 0 and pathList.size() - 1 and also set the
				// thread's position, so a running playback carries on from there.
				int playPosition = playSessionThread.getPlayPosition();
				if (playPosition > 0)
					playPosition--;
				setFocusedInPlay(playPosition);
				playSessionThread.setPlayPosition(playPosition);
				mapController.animateTo(currentSelectPoint);
			}
		});
		imageViewNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int playPosition = playSessionThread.getPlayPosition();
				if (playPosition < pathList.size() - 1)
					playPosition++;
				setFocusedInPlay(playPosition);
				playSessionThread.setPlayPosition(playPosition);
				mapController.animateTo(currentSelectPoint);
			}
		});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Acts only when the seek bar is released. The position goes to the thread; while
				// paused the map jumps at once, while a running playback shows it at its next
				// step.
				playSessionThread.setPlayPosition(seekBar.getProgress());
				if (playSessionThread.isStop()) {
					setFocusedInPlay(seekBar.getProgress());
					mapController.animateTo(currentSelectPoint);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int prog,
					boolean fromUser) {

			}
		});
	}

	private void releaseObject() {
		// Saves the current zoom so that onResume restores it next time.
		Utility.setPreferenceZoomLevelFollow(this, googleMap.getZoomLevel());

	}

	private void saveData() {

	}

	private void addLayer() {
		overlayList = googleMap.getOverlays();
		overlayList.add(sessionOverlay);

		googleMap.invalidate();
	}

	private void setupMap() {
		googleMap.setBuiltInZoomControls(false);
		googleMap.setTraffic(false);
		mapController.setZoom(16);
		overlayList = googleMap.getOverlays();
	}

	/**
	 * This reads the first and last entries of pathList, so with no point it only closes the
	 * progress.
	 */
	private void showControlPanel() {
		dismissProgress();
		if (pathList.size() == 0)
			return;
		SessionPointProfile sessionPointProfile = pathList
				.get(pathList.size() - 1);
		long timelength = sessionPointProfile.getDate()
				- pathList.get(0).getDate();
		textViewTimeLength.setText(Utility.getStringToTimeLength(this,
				timelength));
		textViewCountPoints.setText(getString(R.string.text_session_countTitle)
				+ pathList.size());
		layout_progressArea.setVisibility(View.GONE);
		layout_controlArea.setVisibility(View.VISIBLE);
		// A max of size - 1 makes the seek bar's progress an index into pathList: 50 points give 0
		// to 49.
		seekbar.setMax(pathList.size() - 1);
		GeoPoint point = pathList.get(0).getGeoPoint();
		if (point != null)
			mapController.animateTo(point);
	}

	/**
	 * Steps the selection through pathList one point every INTERVALTIME_PLAY milliseconds, posting
	 * each step to the UI thread, and parks on its own monitor while isStop is set.
	 */
	private class PlaySessionThread extends Thread {
		private boolean isStop = true;
		private boolean isStarted = false;
		private int playPosition = 0;

		@Override
		public void run() {
			isStarted = true;
			isStop = false;
			while (playSessionThread != null) {
				// Read before the increment below, which this thread may reach before the UI
				// thread runs the posted step.
				final int position = playPosition;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							setFocusedInPlay(position);
							mapController.animateTo(currentSelectPoint);
						}
					}
				});
				playPosition++;
				try {
					Thread.sleep(INTERVALTIME_PLAY);
				} catch (InterruptedException e) {
				}
				// Once the last point has been shown, playback stops and rewinds to the first point.
				if ((pathList.size() - 1) < playPosition) {
					isStop = true;
					playPosition = 0;
				}
				// The loop re-checks isStop after each wake-up, so an interrupt or a stray notify
				// does not resume playback. The null checks cover onDestroy setting the field to
				// null, which ends the thread.
				while (isStop && playSessionThread != null) {
					synchronized (playSessionThread) {
						try {
							playSessionThread.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		public boolean isStop() {
			return isStop;
		}

		public void setStop(boolean isStop) {
			this.isStop = isStop;
		}

		public boolean isStarted() {

			return isStarted;
		}

		/**
		 * Read and set by the prev, next, stop and seek bar handlers on the UI thread.
		 */
		public synchronized int getPlayPosition() {
			return playPosition;
		}

		public synchronized void setPlayPosition(int playPosition) {
			this.playPosition = playPosition;
		}

	}

	/**
	 * Keeps three views of the selection in step: the overlay's highlighted point, the seek bar,
	 * and currentSelectPoint for later recentering. Called by the handlers and by the playback's
	 * posted steps, all on the UI thread.
	 */
	private synchronized void setFocusedInPlay(int index) {
		sessionOverlay.setIndexSelected(index);
		seekbar.setProgress(index);
		currentSelectPoint = sessionOverlay.getGeoPoint(index);
	}

	/**
	 * Delay in milliseconds between playback steps, passed to Thread.sleep; 400 gives 2.5 points
	 * per second.
	 */
	public static final int INTERVALTIME_PLAY = 400;

}
