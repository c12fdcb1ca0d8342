/*
 * Singleton data layer for an Android tracker app. It keeps trackers, their GPS way points,
 * device-info commands, system log entries and pending sync records in the internal "trackerdb"
 * database, and recorded sessions and logger sessions in a second database file opened by
 * SdCardDataBase. getInstance builds the one instance, which registers a media-status receiver and
 * a five-thread pool; open() must run before any query so both SQLiteDatabase handles exist. Most
 * writes end in dataBaseChanged, which notifies listeners registered under "table." + objName,
 * first on the writing thread and then on the main thread. Tracker-profile changes also call
 * updatePackageFilterProfile, and long session copies run on the pool and report back through
 * OnDataBaseProcessFinishListener.
 */
package com.pribenex.tracker.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.ioctl.receiver.DeviceStatusReceiver;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.util.cache.LRUCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The column arrays passed to query, such as trackerPathDataSet, userProfileDataSet and
 * syncDataSet, come from DataBaseColumnDefine, since this class declares none of them.
 */
public class TrackerDbAdapter implements DataBaseColumnDefine {
	/**
	 * Bound to the main looper so dataBaseChanged can deliver onDataBaseChange on the UI thread.
	 * onDestory sets it to null.
	 */
	private Handler mainHandler;

	/**
	 * Callback for the session builders. dbProcessFinish receives either a new row id or one of
	 * the negative RETURN_ codes below. progress receives the total row count and the number
	 * handled so far.
	 */
	public interface OnDataBaseProcessFinishListener {
		public void dbProcessFinish(long error);

		public void progress(int totalProgress, int finishProgress);
	}

	/**
	 * All result codes are negative so a listener can tell them apart from a row id.
	 * RETURN_SESSION_FAILTOINSERT has the same value, -1, that SQLiteDatabase.insert returns on
	 * failure.
	 */
	public final static int RETURN_SESSION_FAILTOINSERT = -1;
	public final static int RETURN_SESSION_FAILTOCREATE = -2;
	public final static int RETURN_SESSION_COUNTOVERLIMIT = -3;
	public final static int RETURN_SESSIONPOINT_COUNTOVERLIMIT = -4;
	public final static int RETURN_SESSIONPOINT_NONESESSIONPOINT = -5;

	/**
	 * Returned, or passed to dbProcessFinish, by the session and logger-session writers whenever
	 * isSDcardOnDevice is false.
	 */
	public final static int RETURN_SDCARD_ISUNVAILABLE = -6;

	/**
	 * Initial capacity of each new per-key listener list. An ArrayList grows past it when more
	 * listeners register.
	 */
	private static final int CAPACITY_LISTENERLIST = 5;

	/**
	 * Static so the receiver registered by the constructor can be unregistered in onDestory.
	 */
	private static DeviceStatusReceiver sdCardStatusReceiver;

	private AccountDataObject accountPrefObject;

	/**
	 * Maps libraryName + "." + objName to its listeners. Hashtable synchronizes get and put, while
	 * each list is locked separately when it is changed or copied. The constructor replaces the
	 * map, so listeners registered with an earlier instance are dropped.
	 */
	private static Hashtable<String, ArrayList<OnDataBaseChangedListener>> changeListenerPool;

	/**
	 * Process-wide instance returned by getInstance. releaseObject and onDestory set it to null so
	 * the next getInstance builds a new one.
	 */
	private static TrackerDbAdapter trackerDB;

	private final Context mApplicationContext;
	private boolean isSDcardOnDevice;

	/**
	 * Maps the keys from SqlObject.getCacheKey to loaded rows. querySqlObjectWithCache reads it,
	 * updateCacheSqlObject refreshes entries, and removeCacheSqlObjet and removeAllCacheSqlObject
	 * drop them.
	 */
	private LRUCache<String, SqlObject> dbCache;

	/**
	 * Shared by createSession, createLoggerSessionPath(long, ...) and deleteSystemLogs, so at most
	 * five of those jobs run at once. onDestory shuts it down.
	 */
	private ExecutorService threadPool;

	private TrackerDbAdapter(Context context) {
		changeListenerPool = new Hashtable<String, ArrayList<OnDataBaseChangedListener>>();
		// Holding the application context keeps this long-lived singleton from pinning an Activity
		// that was passed in as ctx.
		mApplicationContext = context.getApplicationContext();

		dbCache = new LRUCache<String, SqlObject>(20, -1);

		mainHandler = new Handler(Looper.getMainLooper());
		// Supplies the getPathMax, getPointMax and getTrackerMax limits that the session,
		// way-point and tracker-list methods read later.
		accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(context);
		sdCardStatusReceiver = new DeviceStatusReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
		intentFilter.setPriority(1000);
		// Media mount and eject broadcasts carry a file: URI. A filter without this data scheme
		// would not match them.
		intentFilter.addDataScheme("file");
		mApplicationContext.registerReceiver(sdCardStatusReceiver, intentFilter);
		// Five fixed worker threads. Jobs submitted beyond that wait in the executor's queue.
		threadPool = Executors.newFixedThreadPool(5);
	}

	/**
	 * Synchronized so two threads cannot both see null and build two instances. ctx is used only
	 * on the call that creates the instance.
	 */
	public synchronized static TrackerDbAdapter getInstance(Context ctx) {

		if (trackerDB == null) {
			trackerDB = new TrackerDbAdapter(ctx);
		}
		return trackerDB;
	}

	/**
	 * Drops only the static reference. The registered receiver, open databases and thread pool of
	 * this object stay as they are; onDestory is the method that releases those.
	 */
	public synchronized void releaseObject() {
		trackerDB = null;
	}

	// ===========================================================
	// Fields
	// ===========================================================
	private SQLiteDatabase trackerDataBase;
	/**
	 * Helper for the internal database. open() creates it lazily and uses it to obtain
	 * trackerDataBase.
	 */
	private DatabaseHelper trackerDataBaseHelp;

	private SdCardDataBase sdCardDataBaseHelp;
	/**
	 * Handle obtained from SdCardDataBase.getWritableDatabase. Every session and logger-session
	 * query goes through it.
	 */
	private SQLiteDatabase sdCardDataBaseControl;

	/**
	 * Schema version 4 of the internal database. onCreate builds all six tables at that version,
	 * and onUpgrade brings older files up to it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 4;
		private static final String DATABASE_NAME = "trackerdb";

		private static final String DB_PATH = "/data/data/com.pribenex.tracker/databases/";

		private static final String DB_NAME = "trackerdb";

		DatabaseHelper() {
			super(mApplicationContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Fills an empty install from a prebuilt database in the app assets. When checkDataBase
		 * finds no readable file, the asset is copied over the freshly created one. An IOException
		 * from the copy is rethrown as an Error.
		 */
		public void createDataBase() throws IOException {
			boolean dbExist = checkDataBase();
			if (!dbExist) {
				// getReadableDatabase creates the databases directory and the file before
				// copyDataBase writes there. Closing releases the handle before the file is
				// overwritten.
				this.getReadableDatabase().close();
				try {
					copyDataBase();
				} catch (IOException e) {
					throw new Error("Error copying database");
				}
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// TrackerID ties each way point to a TrackerProfile._id; deleteTrackerProfile and
			// deleteTrackerPath delete by this column. Date orders a tracker's points in the path
			// queries.
			db.execSQL("CREATE TABLE TrackerPath(_id integer primary key autoincrement,TrackerID NUMERIC,Lat NUMERIC,Lon TEXT,Direction NUMERIC,Speed NUMERIC,Note TEXT,Date NUMERIC,GpsSourceType NUMERIC,GatewayType NUMERIC);");

			db.execSQL("CREATE TABLE TrackerProfile(_id integer primary key autoincrement,XmppAccount TEXT,XmppDomain TEXT,VenderID TEXT,PhoneNumber TEXT,DeviceID TEXT,UserName TEXT,UserType NUMERIC,Status NUMERIC,OrderInList NUMERIC,ContinueTracingInterval NUMERIC,ContinueTracingEndTime NUMERIC);");

			db.execSQL("CREATE TABLE SystemLog(_id integer primary key autoincrement,TrackerName TEXT,ImageType TEXT,Type TEXT,Priority TEXT,Time NUMERIC,Title TEXT,Summary TEXT,Target TEXT,IsRead NUMERIC,IsIncoming NUMERIC,NoteInfo TEXT);");

			db.execSQL("CREATE TABLE DeviceInfo(_id integer primary key autoincrement,TrackerID NUMERIC,CommandID TEXT,Args TEXT,BackCommandID TEXT,CommandInfo TEXT,Data TEXT,Interpretation TEXT,Time NUMERIC);");

			db.execSQL("CREATE TABLE VenderInfo(_id integer primary key autoincrement,Name TEXT,Url TEXT);");

			db.execSQL("CREATE TABLE SyncData(_id integer primary key autoincrement,CommandID TEXT,TrackerJid TEXT,Data TEXT,Date NUMERIC);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade target from 2 to 4 adds XmppDomain when the table lacks it, whatever
			// oldVersion is.
			// onCreate already includes XmppDomain, so fresh installs never take this path.
			if (oldVersion < newVersion) {
				switch (newVersion) {
				case 2:
				case 3:
				case 4:
					if (!hasColumn(db, "TrackerProfile", "XmppDomain"))
						db.execSQL("ALTER TABLE TrackerProfile ADD COLUMN XmppDomain TEXT");
					break;
				}
			}
		}

		private boolean hasColumn(SQLiteDatabase db, String table, String column) {
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			try {
				while (cursor.moveToNext()) {
					if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name"))))
						return true;
				}
				return false;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Opening read-only throws SQLiteException when the file is missing or unreadable. The
		 * empty catch turns that into a null handle, which is reported as false.
		 */
		private boolean checkDataBase() {
			SQLiteDatabase checkDB = null;

			try {
				String myPath = DB_PATH + DB_NAME;
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
			}
			if (checkDB != null) {
				checkDB.close();
			}
			return checkDB == null ? false : true;
		}

		/**
		 * Streams the asset in 1 KB chunks. The loop ends when read returns 0 or -1.
		 */
		private void copyDataBase() throws IOException {

			InputStream myInput = mApplicationContext.getAssets().open(DB_NAME);

			String outFileName = DB_PATH + DB_NAME;

			OutputStream myOutput = new FileOutputStream(
					outFileName);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();

		}

	}

	/**
	 * Passing a null name to SQLiteOpenHelper gives an in-memory database. Its onCreate and
	 * onUpgrade create no tables.
	 */
	private class MemoryDatabaseHelper extends SQLiteOpenHelper {
		private static final int MEMORY_DATABASE_VERSION = 1;

		MemoryDatabaseHelper() {
			super(mApplicationContext, null, null, MEMORY_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	/**
	 * Synchronized so concurrent callers share one pair of handles. Helpers are created once, and
	 * a handle is fetched again when it is null or closed, so calling open() after a close reopens
	 * both databases.
	 */
	public synchronized TrackerDbAdapter open() throws SQLException {
		if (trackerDataBaseHelp == null) {
			trackerDataBaseHelp = new DatabaseHelper();
		}
		if (sdCardDataBaseHelp == null) {
			// Constructing SdCardDataBase runs init(), which opens the session file and sets
			// isSDcardOnDevice.
			sdCardDataBaseHelp = new SdCardDataBase();
		}
		if (sdCardDataBaseControl == null || !sdCardDataBaseControl.isOpen()) {
			sdCardDataBaseControl = sdCardDataBaseHelp.getWritableDatabase();
		}
		if (trackerDataBase == null || !trackerDataBase.isOpen()) {
			trackerDataBase = trackerDataBaseHelp.getWritableDatabase();
		}

		return this;
	}

	/**
	 * Releases everything the constructor and open() acquired, in this order: receiver, singleton
	 * slot, databases, cache, listeners, handler and pool. Any exception, including from
	 * unregistering a receiver that is no longer registered, skips all later steps silently.
	 */
	public synchronized void onDestory() {
		try {
			mApplicationContext.unregisterReceiver(sdCardStatusReceiver);
			// Clearing the singleton first means the next getInstance builds a fresh instance with
			// its own receiver and pool.
			trackerDB = null;
			if (trackerDataBaseHelp != null)
				trackerDataBaseHelp.close();
			trackerDataBaseHelp = null;
			sdCardDataBaseHelp = null;
			if (trackerDataBase != null)
				trackerDataBase.close();
			trackerDataBase = null;
			if (sdCardDataBaseControl != null)
				sdCardDataBaseControl.close();
			sdCardDataBaseControl = null;

			if (dbCache != null)
				dbCache.clear();
			dbCache = null;
			if (changeListenerPool != null)
				changeListenerPool.clear();
			// The pool map is static, so it stays null until getInstance constructs a new
			// instance.
			changeListenerPool = null;

			mainHandler = null;

			if (threadPool != null)
				threadPool.shutdown();
			threadPool = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Does nothing. The databases stay open until onDestory.
	 */
	public void close() {

	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public void setOnDataChangeListener(String libraryName, String objName, OnDataBaseChangedListener m_listener) {
		// Notifications from this class are sent with an empty objName, so a listener must
		// register with objName "" (key "TrackerProfile.", for example) to receive them. Adding
		// the same listener twice makes it receive each event twice.
		ArrayList<OnDataBaseChangedListener> listenerList = changeListenerPool.get(libraryName + "." + objName);
		if (listenerList == null) {
			listenerList = new ArrayList<OnDataBaseChangedListener>(CAPACITY_LISTENERLIST);
			listenerList.add(m_listener);
			changeListenerPool.put(libraryName + "." + objName, listenerList);
		} else {
			synchronized (listenerList) {
				listenerList.add(m_listener);
			}
		}
	}

	/**
	 * Empties the list for that key but leaves the empty list in the pool.
	 */
	public void removeOnDataChangeListener(String libraryName, String objName) {
		ArrayList<OnDataBaseChangedListener> listenerList = changeListenerPool.get(libraryName + "." + objName);
		if (listenerList != null) {
			synchronized (listenerList) {
				listenerList.clear();
			}
		}
	}

	/**
	 * ArrayList.remove(Object) removes only the first equal entry, so a listener added twice needs
	 * two calls.
	 */
	public void removeOnDataChangeListener(String libraryName, String objName, OnDataBaseChangedListener m_listener) {
		ArrayList<OnDataBaseChangedListener> listenerList = changeListenerPool.get(libraryName + "." + objName);
		if (listenerList != null) {
			synchronized (listenerList) {
				listenerList.remove(m_listener);
			}
		}
	}

	public void removeAllListener() {
		changeListenerPool.clear();
	}

	/**
	 * Copies the list under its lock, so listeners can add or remove themselves during a callback
	 * without a ConcurrentModificationException. onDataBaseChangeInThread runs at once on the
	 * writing thread, which may be a pool thread. onDataBaseChange is posted to the main looper
	 * and sees the same dataArrayList object later. Bulk deletes pass an empty list.
	 */
	private void dataBaseChanged(final String libraryName, final String objName, final ChangeType changType, final ArrayList<SqlObject> dataArrayList) {
		ArrayList<OnDataBaseChangedListener> listenerList = changeListenerPool.get(libraryName + "." + objName);
		if (listenerList != null) {
			ArrayList<OnDataBaseChangedListener> listeners;
			synchronized (listenerList) {
				listeners = new ArrayList<OnDataBaseChangedListener>(listenerList);
			}
			for (final OnDataBaseChangedListener listener : listeners) {
				listener.onDataBaseChangeInThread(libraryName, objName, changType, dataArrayList);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDataBaseChange(libraryName, objName, changType, dataArrayList);
					}
				});
			}
		}
	}

	/**
	 * Fills data from cursor rows and closes the cursor on every path. A null or empty cursor
	 * leaves the given list empty, or returns a new empty one. When data is non-null, the same
	 * list object is returned, refilled in cursor order.
	 */
	private ArrayList<? extends SqlObject> cursorToArrayList(Cursor cursor, ArrayList<SqlObject> data, SqlObject.SqlType sqlObjType) {
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null)
				cursor.close();
			if (data == null)
				data = new ArrayList<SqlObject>();
			else
				data.clear();
			return data;
		}

		// Reuse the objects already in the list, matched by their private key
		HashMap<String, SqlObject> tempHashData = null;
		if (data != null) {
			tempHashData = new HashMap<String, SqlObject>();
			for (SqlObject sqlObject : data) {
				// Keys are strings built from the long id, and the lookup below builds them the
				// same way, so both sides must stay in step.
				tempHashData.put(sqlObject.getPrivateKey() + "", sqlObject);
			}
			data.clear();
		} else
			data = new ArrayList<SqlObject>(cursor.getCount());

		SqlObject profile;
		long privateKey;
		while (cursor.moveToNext()) {
			privateKey = cursor.getLong(cursor.getColumnIndex("_id"));
			if (tempHashData != null && tempHashData.containsKey(privateKey + ""))
				profile = tempHashData.get(privateKey + "");
			else
				profile = SqlObject.createUserDataObject(sqlObjType);
			// readProfile overwrites every field, so a reused object ends up matching its row
			// exactly.
			profile.readProfile(cursor);
			data.add(profile);
		}
		if (tempHashData != null) {
			tempHashData.clear();
		}
		cursor.close();
		return data;
	}

	/**
	 * A cache hit returns without touching the database. On a miss, a DISTINCT query limited to
	 * one row is run, and the first match is read into a new object. That object is returned and
	 * passed to updateCacheSqlObject, which refreshes only keys that are already cached. No match
	 * returns null.
	 */
	private SqlObject querySqlObjectWithCache(String tablename, String selectStatement, SqlObject.SqlType sqlType, String cacheKey) {
		SqlObject queryObject = dbCache.get(cacheKey);
		if (queryObject == null) {
			Cursor mCursor = trackerDataBase.query(true, tablename, null, selectStatement, null, null, null, null, "1");
			if (mCursor != null && mCursor.getCount() > 0) {
				SqlObject sqlObject = SqlObject.createUserDataObject(sqlType);
				mCursor.moveToFirst();
				sqlObject.readProfile(mCursor);
				mCursor.close();
				updateCacheSqlObject(sqlObject);
				queryObject = sqlObject;
			} else {
				if (mCursor != null)
					mCursor.close();
				queryObject = null;
			}
		}
		return queryObject;
	}

	/**
	 * Stores the object under each of its cache keys that is already present. That way every
	 * cached alias of a row points to the same updated object, and keys not yet cached stay
	 * absent.
	 */
	private void updateCacheSqlObject(SqlObject sqlObject) {
		if (sqlObject == null)
			return;
		ArrayList<String> cacheKeys = sqlObject.getCacheKey();
		if (cacheKeys == null)
			return;
		for (String cacheKey : cacheKeys) {
			if (dbCache.containsKey(cacheKey))
				dbCache.put(cacheKey, sqlObject);
		}
	}

	/**
	 * Drops every key the object reports, so no alias of a deleted row can be served from the
	 * cache.
	 */
	private void removeCacheSqlObjet(SqlObject sqlObject) {
		if (sqlObject == null)
			return;
		ArrayList<String> cacheKeys = sqlObject.getCacheKey();
		if (cacheKeys == null)
			return;
		for (String cacheKey : cacheKeys)
			dbCache.remove(cacheKey);
	}

	private void removeCacheSqlObjet(ArrayList<String> cacheKeys) {
		if (cacheKeys == null)
			return;
		for (String cacheKey : cacheKeys)
			dbCache.remove(cacheKey);
	}

	private void removeAllCacheSqlObject() {
		if (dbCache != null)
			dbCache.clear();
	}

	/**
	 * Updates the row whose objInfo column equals the object's private key. The cache is refreshed
	 * only when a row changed, but listeners get an UPDATE event either way. A null or blank table
	 * name returns false with no event.
	 */
	public boolean updateSqlObject(String libraryName, String objInfo, SqlObject sqlObject) {
		boolean updated = false;
		if (libraryName == null || libraryName.trim().length() <= 0)
			return updated;
		if (trackerDataBase.update(libraryName, sqlObject.getContentValues(), objInfo + "=" + sqlObject.getPrivateKey(), null) > 0)
			updated = true;

		if (updated)
			updateCacheSqlObject(sqlObject);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(sqlObject);
		dataBaseChanged(libraryName, "", ChangeType.UPDATE, dataChangedList);

		return updated;
	}

	/**
	 * Same flow as updateSqlObject but with a delete and a DELETE event. A TrackerProfile delete
	 * also refreshes the package filter.
	 */
	public boolean removeSqlObject(String libraryName, String objInfo, SqlObject sqlObject) {
		boolean removed = false;
		if (libraryName == null || libraryName.trim().length() <= 0)
			return removed;

		if (trackerDataBase.delete(libraryName, objInfo + "=" + sqlObject.getPrivateKey(), null) > 0)
			removed = true;

		if (removed)
			removeCacheSqlObjet(sqlObject);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(sqlObject);
		dataBaseChanged(libraryName, "", ChangeType.DELETE, dataChangedList);
		if (libraryName.equals("TrackerProfile"))
			updatePackageFilterProfile();

		return removed;
	}

	public void setIsSDcardOnDevice(boolean isSDcardOnDevice) {
		// init() runs first, and the caller's value is combined with it afterwards. The flag is
		// therefore true only when the caller passes true and init() did not fail.
		sdCardDataBaseHelp.init();
		this.isSDcardOnDevice = isSDcardOnDevice && this.isSDcardOnDevice;
	}

	public boolean isSDcardOnDevice() {
		return isSDcardOnDevice;
	}

	// =========================================================
	// Session data operator
	// =========================================================
	public ArrayList<? extends SqlObject> getAllSessionList(ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = null;
		if (isSDcardOnDevice)
			mCursor = sdCardDataBaseControl.query("TrackerSession", trackerSessionDataSet, null, null, null, null, "StartDate DESC,_id DESC");
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SESSION_PROFILE);
	}

	/**
	 * Points of one session in the order the database returns them, since no ORDER BY is given.
	 */
	public ArrayList<? extends SqlObject> getSessionPath(long sessionID, ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = null;
		if (isSDcardOnDevice)
			mCursor = sdCardDataBaseControl.query("SessionPath", sessionPathDataSet, "SessionID=" + sessionID, null, null, null, null);
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SESSIONPOINT_PROFILE);
	}

	/**
	 * Counts a session's points without checking isSDcardOnDevice first.
	 */
	public long getSessionCountByKey(long sessionID) {
		SQLiteStatement stmt = sdCardDataBaseControl.compileStatement("select count(*) from SessionPath where SessionID=" + sessionID + ";");
		return stmt.simpleQueryForLong();
	}

	/**
	 * Returns the new row id, -1 from a failed insert, or RETURN_SDCARD_ISUNVAILABLE.
	 */
	public long createSessionPath(SessionPointProfile sessionPointProfile) {
		return !isSDcardOnDevice ? RETURN_SDCARD_ISUNVAILABLE : sdCardDataBaseControl.insert("SessionPath", null, sessionPointProfile.getContentValues());
	}

	/**
	 * The checks run on the caller's thread and report at once: a null listener does nothing, and
	 * then -6, -3 or -5 are reported in that order. Example: with getPathMax 10 and 10 stored
	 * sessions the result is -3. Otherwise the copy of the tracker's points into a new session
	 * runs on the pool.
	 */
	public void createSession(final String sessionName, final String trackerName, final int trackerImageID, final long trackerID, final OnDataBaseProcessFinishListener processFinishListener) {
		if (processFinishListener == null)
			return;

		final int pathLimit = accountPrefObject.getPathMax();
		final int pointMax = accountPrefObject.getPointMax();

		if (!isSDcardOnDevice) {
			processFinishListener.dbProcessFinish(RETURN_SDCARD_ISUNVAILABLE);
			return;
		}

		long countPath = sdCardDataBaseControl.compileStatement("select count(*) from TrackerSession;").simpleQueryForLong();
		if (countPath >= pathLimit) {
			processFinishListener.dbProcessFinish(RETURN_SESSION_COUNTOVERLIMIT);
			return;
		}

		long pointCount = getTrackerPointCountbyPath(trackerID);
		if (pointCount <= 0) {
			processFinishListener.dbProcessFinish(RETURN_SESSIONPOINT_NONESESSIONPOINT);
			return;
		}

		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				// The count is taken again on the pool thread because points may have been added
				// since the check above.
				long end = getTrackerPointCountbyPath(trackerID);
				long start = 0;
				// Example: end 1200 and pointMax 1000 give start 200. The limit "200,1200" then
				// skips the first 200 rows the query yields and returns the remaining 1000, when
				// all 1200 rows have Date >= 0.
				if (end > pointMax)
					start = end - pointMax;

				Cursor mCursor = trackerDataBase.query("TrackerPath", trackerPathDataSet, "TrackerID=" + trackerID + " AND Date>=0", null, null, null, null, start + "," + end);
				final int totalWayPoint = mCursor.getCount();
				long sessionID = -1;
				ContentValues initialValues = new ContentValues();
				initialValues.put("TrackerID", trackerID);
				initialValues.put("TrackerName", trackerName);
				initialValues.put("SessionName", sessionName);
				initialValues.put("TrackerImage", trackerImageID);
				mCursor.moveToFirst();
				// StartDate comes from the first cursor row and EndDate from the last, in the
				// order the query returns them.
				initialValues.put("StartDate", mCursor.getLong(mCursor.getColumnIndex("Date")));
				mCursor.moveToLast();
				initialValues.put("EndDate", mCursor.getLong(mCursor.getColumnIndex("Date")));

				sessionID = sdCardDataBaseControl.insert("TrackerSession", null, initialValues);
				if (sessionID == -1) {
					mCursor.close();
					processFinishListener.dbProcessFinish(RETURN_SESSION_FAILTOINSERT);
					return;
				}
				initialValues.clear();
				mCursor.moveToFirst();
				int currentProgress = 1;
				// Points are committed in about 20 batches, reporting progress after each one
				int transactionSession = totalWayPoint / 20;
				sdCardDataBaseControl.beginTransaction();
				do {
					// Example: 1000 points give transactionSession 50. The batch commits at
					// currentProgress 50, 100 and so on, reporting progress and opening a new
					// transaction each time; the first commit covers rows 1 to 49. Fewer than 20
					// points give 0, so everything goes in one transaction with no progress calls.
					if (transactionSession > 0 && (currentProgress % transactionSession) == 0) {
						processFinishListener.progress(totalWayPoint, currentProgress);

						try {
							// If committing fails, endTransaction rolls back only the open batch.
							// Batches committed earlier and the TrackerSession row stay in the
							// database.
							sdCardDataBaseControl.setTransactionSuccessful();
							sdCardDataBaseControl.endTransaction();
						} catch (Exception e) {
							sdCardDataBaseControl.endTransaction();
							processFinishListener.dbProcessFinish(RETURN_SESSION_FAILTOCREATE);
							mCursor.close();
							return;
						}
						sdCardDataBaseControl.beginTransaction();
					}
					// Every numeric point field is read with getInt except Date, which is read as
					// a long.
					initialValues.put("Lat", mCursor.getInt(mCursor.getColumnIndex("Lat")));
					initialValues.put("Lon", mCursor.getInt(mCursor.getColumnIndex("Lon")));
					initialValues.put("Speed", mCursor.getInt(mCursor.getColumnIndex("Speed")));
					initialValues.put("Direction", mCursor.getInt(mCursor.getColumnIndex("Direction")));
					initialValues.put("Note", mCursor.getString(mCursor.getColumnIndex("Note")));
					initialValues.put("GatewayType", mCursor.getInt(mCursor.getColumnIndex("GatewayType")));
					initialValues.put("GpsSourceType", mCursor.getInt(mCursor.getColumnIndex("GpsSourceType")));
					initialValues.put("Date", mCursor.getLong(mCursor.getColumnIndex("Date")));
					initialValues.put("SessionID", sessionID);
					sdCardDataBaseControl.insert("SessionPath", null, initialValues);
					currentProgress++;
				} while (mCursor.moveToNext());
				try {
					sdCardDataBaseControl.setTransactionSuccessful();
					sdCardDataBaseControl.endTransaction();
				} catch (Exception e) {
					sdCardDataBaseControl.endTransaction();
					processFinishListener.dbProcessFinish(RETURN_SESSION_FAILTOCREATE);
					mCursor.close();
					return;
				}
				mCursor.close();
				// On success the listener receives the new TrackerSession row id instead of a
				// negative code.
				processFinishListener.dbProcessFinish(sessionID);
			}
		});
	}

	/**
	 * ids is a comma list. For example "4, 9" becomes arguments ["4","9"] and placeholders "?,?",
	 * and the same arguments remove the sessions and their SessionPath rows.
	 */
	public void deleteSession(String ids) {
		if (isSDcardOnDevice) {
			String[] idArgs = splitSqlList(ids);
			String placeholders = sqlPlaceholders(idArgs.length);
			sdCardDataBaseControl.delete("TrackerSession", "_id in (" + placeholders + ")", idArgs);
			sdCardDataBaseControl.delete("SessionPath", "SessionID in (" + placeholders + ")", idArgs);
		}
	}

	/**
	 * Splits on commas and trims each item. String.split drops trailing empty items, so " 3 , 5,"
	 * gives ["3","5"]. A null list becomes the single item "null".
	 */
	private static String[] splitSqlList(String list) {
		String[] items = String.valueOf(list).split(",");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}

	/**
	 * Builds one "?" per argument, so 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String sqlPlaceholders(int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++)
			builder.append(i == 0 ? "?" : ",?");
		return builder.toString();
	}

	/**
	 * Wipes both session tables, and only when the session database opened.
	 */
	public void deleteAllSession() {
		if (isSDcardOnDevice) {
			sdCardDataBaseControl.delete("TrackerSession", null, null);
			sdCardDataBaseControl.delete("SessionPath", null, null);
		}
	}

	/**
	 * Unlike createSession, this inserts synchronously and calls the listener on the caller's
	 * thread. StartDate and EndDate start at -1, and TrackerImage receives the profile's user
	 * type.
	 */
	public void createLoggerSession(final String sessionName, final int intervalTime, final TrackerProfile trackerProfile, final OnDataBaseProcessFinishListener processFinishListener) {

		if (processFinishListener == null || trackerProfile == null)
			return;
		if (!isSDcardOnDevice) {
			processFinishListener.dbProcessFinish(RETURN_SDCARD_ISUNVAILABLE);
			return;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put("SessionName", sessionName);
		initialValues.put("TrackerID", trackerProfile.getPrivateKey());
		initialValues.put("TrackerName", trackerProfile.getUserName());
		initialValues.put("TrackerImage", trackerProfile.getUserType());
		initialValues.put("StartDate", -1);
		initialValues.put("EndDate", -1);
		initialValues.put("IntervalTime", intervalTime);
		long sessionID = sdCardDataBaseControl.insert("LoggerSession", null, initialValues);
		if (sessionID < 0) {
			processFinishListener.dbProcessFinish(RETURN_SESSION_FAILTOINSERT);
			return;
		}
		processFinishListener.dbProcessFinish(sessionID);
	}

	public long createLoggerSessionPath(SessionPointProfile sessionPointProfile) {
		return !isSDcardOnDevice ? RETURN_SDCARD_ISUNVAILABLE : sdCardDataBaseControl.insert("LoggerSessionPath", null, sessionPointProfile.getContentValues());
	}

	/**
	 * Inserts every point in a single transaction on the pool, then reports sessionID. An empty or
	 * null list reports RETURN_SESSION_FAILTOCREATE without touching the database. GpsSourceType
	 * is not written here.
	 */
	public void createLoggerSessionPath(final long sessionID, final ArrayList<SessionPointProfile> pointList, final OnDataBaseProcessFinishListener processFinishListener) {

		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				if (pointList == null || pointList.size() == 0) {
					processFinishListener.dbProcessFinish(RETURN_SESSION_FAILTOCREATE);
					return;
				}

				SessionPointProfile pointProfile;
				ContentValues initialValues = new ContentValues();
				int currentProgress = 0;
				sdCardDataBaseControl.beginTransaction();
				// A do-while is safe here because the check above guarantees at least one point.
				do {
					initialValues.clear();
					pointProfile = pointList.get(currentProgress);
					initialValues.put("Lat", pointProfile.getLat());
					initialValues.put("Lon", pointProfile.getLon());
					initialValues.put("Speed", pointProfile.getSpeed());
					initialValues.put("Direction", pointProfile.getDirection());
					initialValues.put("Note", pointProfile.getNote());
					initialValues.put("GatewayType", pointProfile.getGatewayType());
					initialValues.put("Date", pointProfile.getDate());
					initialValues.put("SessionID", sessionID);
					sdCardDataBaseControl.insert("LoggerSessionPath", null, initialValues);
					currentProgress++;
				} while (currentProgress < pointList.size());

				try {
					sdCardDataBaseControl.setTransactionSuccessful();
					sdCardDataBaseControl.endTransaction();
				} catch (Exception e) {
					sdCardDataBaseControl.endTransaction();
					processFinishListener.dbProcessFinish(RETURN_SESSION_FAILTOCREATE);
					return;
				}
				processFinishListener.dbProcessFinish(sessionID);

			}
		});

	}

	/**
	 * Points go first because their subquery finds session ids by name in LoggerSession. Deleting
	 * the sessions first would leave their points behind.
	 */
	public void deleteLoggerSession(String sessionName) {
		if (isSDcardOnDevice) {
			String[] nameArgs = splitSqlList(sessionName);
			String placeholders = sqlPlaceholders(nameArgs.length);
			sdCardDataBaseControl.delete("LoggerSessionPath", "SessionID in (select _id from LoggerSession where SessionName in (" + placeholders + "))", nameArgs);
			sdCardDataBaseControl.delete("LoggerSession", "SessionName in (" + placeholders + ")", nameArgs);
		}
	}

	public void deleteAllLoggerSession() {
		if (isSDcardOnDevice) {
			sdCardDataBaseControl.delete("LoggerSession", null, null);
			sdCardDataBaseControl.delete("LoggerSessionPath", null, null);
		}
	}

	/**
	 * Example: dayRange 7 gives a cutoff of now minus 604,800,000 ms. int times long is computed
	 * as a long. Although the cutoff is quoted, StartDate and Date have NUMERIC affinity, so
	 * SQLite compares the values as numbers. Exceptions are swallowed, and SystemLog listeners get
	 * the DELETE event.
	 */
	public void deleteLoggerRecordByTime(int dayRange) {
		long millisAday = 86400000L;
		try {
			sdCardDataBaseControl.delete("LoggerSession", "StartDate < '" + (System.currentTimeMillis() - dayRange * millisAday) + "'", null);
			sdCardDataBaseControl.delete("LoggerSessionPath", "Date < '" + (System.currentTimeMillis() - dayRange * millisAday) + "'", null);

			ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
			dataBaseChanged("SystemLog", "", ChangeType.DELETE, dataChangedList);
		} catch (Exception e) {

		}
	}

	/**
	 * Writes to the session database with no cache update and no listener event. A blank table
	 * name returns false.
	 */
	public boolean updateLoggerSessionProfile(String libraryName, String objInfo, SqlObject sqlObject) {
		if (libraryName == null || libraryName.trim().length() <= 0)
			return false;
		if (sdCardDataBaseControl.update(libraryName, sqlObject.getContentValues(), objInfo + "=" + sqlObject.getPrivateKey(), null) > 0)
			return true;
		return false;
	}

	/**
	 * Looks up by name with a bound argument and reads the first match. Returns null when the flag
	 * is false or no row matches.
	 */
	public SqlObject getLoggerSession(String name) {
		Cursor mCursor = null;
		if (isSDcardOnDevice)
			mCursor = sdCardDataBaseControl.query("LoggerSession", trackerLoggerSessionDataSet, "SessionName=?", new String[] { String.valueOf(name) }, null, null, null);
		SqlObject sqlObject;
		if (mCursor != null && mCursor.getCount() > 0) {
			sqlObject = SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_LOGGERSESSION_PROFILE);
			if (mCursor.moveToFirst())
				sqlObject.readProfile(mCursor);
			mCursor.close();
		} else {
			if (mCursor != null)
				mCursor.close();
			sqlObject = null;
		}
		return sqlObject;
	}

	public ArrayList<? extends SqlObject> getAllLoggerSessionList(ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = null;
		if (isSDcardOnDevice)
			mCursor = sdCardDataBaseControl.query("LoggerSession", trackerLoggerSessionDataSet, null, null, null, null, "StartDate DESC,_id DESC");
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_LOGGERSESSION_PROFILE);
	}

	/**
	 * Logger points are read with the same column set and object type as SessionPath points.
	 */
	public ArrayList<? extends SqlObject> getLoggerSessionPath(long sessionID, ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = null;
		if (isSDcardOnDevice)
			mCursor = sdCardDataBaseControl.query("LoggerSessionPath", sessionPathDataSet, "SessionID=" + sessionID, null, null, null, null);
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SESSIONPOINT_PROFILE);
	}

	// ==========================================
	// TrackerProfile
	// ==========================================
	public ArrayList<? extends SqlObject> getAllTrackerList(ArrayList<? extends SqlObject> arrayList, boolean limitByMemberRank) {
		Cursor mCursor;
		if (limitByMemberRank)
			mCursor = trackerDataBase.query("TrackerProfile", userProfileDataSet, null, null, null, null, "OrderInList", accountPrefObject.getTrackerMax() + "");
		else
			mCursor = trackerDataBase.query("TrackerProfile", userProfileDataSet, null, null, null, null, "OrderInList");
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE);
	}

	public SqlObject getTrackerProfileByID(long privateKey) {
		return querySqlObjectWithCache("TrackerProfile", "_id=" + privateKey, SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE, SqlObject.getCacheKey("TrackerProfile", "_id",
				privateKey + ""));
	}

	/**
	 * The LIKE pattern wraps the escaped phone in %, so "1234" also matches "0912345". The cache
	 * key uses the phone string as given.
	 */
	public SqlObject getTrackerProfileByPhone(String phone) {
		return querySqlObjectWithCache("TrackerProfile", "PhoneNumber LIKE " + DatabaseUtils.sqlEscapeString("%" + phone + "%"), SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE, SqlObject.getCacheKey(
				"TrackerProfile", "PhoneNumber", phone));
	}

	/**
	 * The domain is stripped first, so the query and the cache key both use the bare account.
	 */
	public SqlObject getTrackerProfileByXmpp(String account) {
		account = Utility.getAccountRemoveDomainName(account);
		return querySqlObjectWithCache("TrackerProfile", "XmppAccount=" + DatabaseUtils.sqlEscapeString(String.valueOf(account)), SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE, SqlObject.getCacheKey("TrackerProfile",
				"XmppAccount", account));
	}

	public long getTrackerCount() {
		SQLiteStatement stmt = trackerDataBase.compileStatement("select count(*) from TrackerProfile;");
		return stmt.simpleQueryForLong();
	}

	/**
	 * simpleQueryForLong throws SQLiteDoneException when no row matches, which yields -1. When
	 * several rows match the substring, the first row's _id is returned.
	 */
	public long getTrackerIDbyPhone(String phone) {
		SQLiteStatement stmt = trackerDataBase
				.compileStatement("select _id from TrackerProfile where PhoneNumber LIKE " + DatabaseUtils.sqlEscapeString("%" + phone + "%") + ";");
		long trackerID = -1;
		try {
			trackerID = stmt.simpleQueryForLong();
		} catch (SQLiteDoneException e) {

		}
		return trackerID;
	}

	/**
	 * Unlike getTrackerProfileByXmpp, the account is matched exactly as passed, without stripping
	 * a domain.
	 */
	public long getTrackerIDbyXmpp(String account) {
		SQLiteStatement stmt = trackerDataBase.compileStatement("select _id from TrackerProfile where XmppAccount=" + DatabaseUtils.sqlEscapeString(String.valueOf(account)) + ";");
		long trackerID = -1;
		try {
			trackerID = stmt.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			LogUtility.i(getClass().getSimpleName(), "getTrackerGTalkbyID", "查無資料 account=" + account);
		}
		return trackerID;
	}

	public boolean updateTrackerProfile(SqlObject sqlObject) {
		boolean isUpdateed = updateSqlObject("TrackerProfile", "_id", sqlObject);
		updatePackageFilterProfile();
		return isUpdateed;
	}

	/**
	 * Inserts the row, stores its id on the object, seeds default device info for the vendor,
	 * notifies ADD and refreshes the package filter. Then OrderInList is set to the new id before
	 * saveToDataBase runs.
	 */
	public long createTrackerProfile(SqlObject sqlObject, RemoteServicesProtocol.VenderID venderID) {
		long privateKey = trackerDataBase.insert("TrackerProfile", null, sqlObject.getContentValues());
		sqlObject.setPrivateKey(privateKey);
		initDefaultDevicesInfoData(sqlObject.getPrivateKey(), venderID);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(sqlObject);
		dataBaseChanged("TrackerProfile", "", ChangeType.ADD, dataChangedList);

		updatePackageFilterProfile();

		((TrackerProfile) sqlObject).setOrderInList(privateKey);
		sqlObject.saveToDataBase(mApplicationContext);

		return privateKey;
	}

	/**
	 * Added trackers get default device info but no per-item events. Afterwards one UPDATE event
	 * is sent, listing only the deleted objects.
	 */
	public void synchronizeTrackerProfile(ArrayList<SqlObject> arrayListAdd, ArrayList<SqlObject> arrayListDelete) {
		if (arrayListAdd != null && arrayListAdd.size() > 0) {
			for (SqlObject sqlObject : arrayListAdd) {
				long privateKey = trackerDataBase.insert("TrackerProfile", null, ((TrackerProfile) sqlObject).getContentValues());
				sqlObject.setPrivateKey(privateKey);
				initDefaultDevicesInfoData(sqlObject.getPrivateKey(), ((TrackerProfile) sqlObject).getVenderID());

				((TrackerProfile) sqlObject).setOrderInList(privateKey);
				sqlObject.saveToDataBase(mApplicationContext);
			}
		}
		if (arrayListDelete != null && arrayListDelete.size() > 0) {
			deleteMutipleTrackerProfile(arrayListDelete);
		}

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		if (arrayListDelete != null)
			dataChangedList.addAll(arrayListDelete);
		dataBaseChanged("TrackerProfile", "", ChangeType.UPDATE, dataChangedList);
		updatePackageFilterProfile();
	}

	public void deleteSingleTrackerProfile(long privateKey) {
		deleteTrackerProfile(privateKey);
		updatePackageFilterProfile();
	}

	public void deleteMutipleTrackerProfile(ArrayList<SqlObject> sqlObjectList) {
		for (SqlObject sqlObject : sqlObjectList) {
			long privateKey = sqlObject.getPrivateKey();
			deleteTrackerProfile(privateKey);
		}
		updatePackageFilterProfile();
	}

	public void deleteMutipleTrackerProfileByPrivateKey(ArrayList<Long> keyList) {
		for (Long privateKey : keyList) {
			deleteTrackerProfile(privateKey);
		}
		updatePackageFilterProfile();
	}

	/**
	 * Clears the whole cache, then wipes trackers, their points and their device info, and sends
	 * one UPDATE event with an empty list.
	 */
	public void deleteAllTracker() {
		removeAllCacheSqlObject();
		trackerDataBase.delete("TrackerProfile", null, null);
		trackerDataBase.delete("TrackerPath", null, null);
		trackerDataBase.delete("DeviceInfo", null, null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("TrackerProfile", "", ChangeType.UPDATE, dataChangedList);
		updatePackageFilterProfile();
	}

	/**
	 * The profile is looked up before the delete so its cache keys can be read, from the cache or
	 * from the row, while the row still exists. Its points and device info are removed by
	 * TrackerID, and each table's listeners get an empty DELETE event.
	 */
	private void deleteTrackerProfile(long privateKey) {
		removeCacheSqlObjet(getTrackerProfileByID(privateKey));
		trackerDataBase.delete("TrackerProfile", "_id" + "=" + privateKey, null);
		trackerDataBase.delete("TrackerPath", "TrackerID=" + privateKey, null);
		trackerDataBase.delete("DeviceInfo", "TrackerID=" + privateKey, null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("TrackerProfile", "", ChangeType.DELETE, dataChangedList);
		dataBaseChanged("TrackerPath", "", ChangeType.DELETE, dataChangedList);
		dataBaseChanged("DeviceInfo", "", ChangeType.DELETE, dataChangedList);
	}

	/**
	 * Reads every tracker as a package-filter object and hands the list to the IO layer's system
	 * module, with null as the second argument.
	 */
	public void updatePackageFilterProfile() {
		IOControlLayerImpl
				.getInstance(mApplicationContext)
				.getSystemIOModule()
				.updatePackageFilter(
						(ArrayList) getPackageFilterProfile(), null);
	}

	/**
	 * Passing null builds a new list each call. Rows come in the database's default order.
	 */
	public ArrayList<? extends SqlObject> getPackageFilterProfile() {
		Cursor mCursor = trackerDataBase.query("TrackerProfile", userProfileDataSet, null, null, null, null, null);
		return cursorToArrayList(mCursor, null, SqlObject.SqlType.SQLOBJ_PACKAGEFILTER_PROFILE);
	}

	// ==========================================
	// SystemLog
	// ==========================================
	public long createSystemLog(SqlObject sqlObject) {
		long privateKey = trackerDataBase.insert("SystemLog", null, sqlObject.getContentValues());
		sqlObject.setPrivateKey(privateKey);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(sqlObject);
		dataBaseChanged("SystemLog", "", ChangeType.ADD, dataChangedList);

		if (((LogEventProfile) sqlObject).getEventType() == LogEventProfile.EventLogType.ALERT_LOG &&
				((LogEventProfile) sqlObject).getEventPriority().ordinal() > LogEventProfile.EventPriority.LevelTwo.ordinal()) {
			Intent intent = new Intent();
			intent.setClassName("com.pribenex.tracker", "com.pribenex.tracker.LiveViewActivity");
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from
			// this call. Tapping opens LiveViewActivity with CLEAR_TOP.
			PendingIntent contentIntent = PendingIntent.getActivity(mApplicationContext,
					0, intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
					PendingIntent.FLAG_CANCEL_CURRENT);
			Utility.eventNotificationMessage(mApplicationContext,
					(LogEventProfile) sqlObject,
					contentIntent);
		}
		return privateKey;
	}

	public void deleteAllSysLog() {
		trackerDataBase.delete("SystemLog", null, null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("SystemLog", "", ChangeType.DELETE, dataChangedList);
	}

	public void deleteSystemLogByTime(int dayRange) {
		// 60*60*1000*24L is a long, so multiplying by dayRange cannot overflow an int. Example: 30
		// days gives 2,592,000,000 ms, which is past the int maximum.
		trackerDataBase.delete("SystemLog", "Time < '" + (System.currentTimeMillis() - (60 * 60 * 1000 * 24L * dayRange)) + "'", null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("SystemLog", "", ChangeType.DELETE, dataChangedList);
	}

	/**
	 * Takes a single id, placed inside an IN list of one value.
	 */
	public void deleteSystemLog(long ids) {
		trackerDataBase.delete("SystemLog", "_id in (" + ids + ")", null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("SystemLog", "", ChangeType.DELETE, dataChangedList);
	}

	/**
	 * Deletes the given logs in one transaction on the pool. If any delete throws, the transaction
	 * is rolled back and no event is sent. On success the deleted profiles are sent with the
	 * DELETE event, from the pool thread.
	 */
	public void deleteSystemLogs(final ArrayList<LogEventProfile> deletelogItemList) {
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				trackerDataBase.beginTransaction();
				try {
					for (LogEventProfile profile : deletelogItemList)
						trackerDataBase.delete("SystemLog", "_id in (" + profile.getPrivateKey() + ")", null);
					trackerDataBase.setTransactionSuccessful();
				} catch (Exception e) {
					trackerDataBase.endTransaction();
					return;
				}
				trackerDataBase.endTransaction();
				ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
				dataChangedList.addAll(deletelogItemList);
				dataBaseChanged("SystemLog", "", ChangeType.DELETE, dataChangedList);
			}
		});
	}

	/**
	 * Type stores the enum's name(). Results come newest Time first.
	 */
	public ArrayList<? extends SqlObject> getAllSystemLogByEventType(ArrayList<? extends SqlObject> arrayList, LogEventProfile.EventLogType eventType) {
		Cursor mCursor = trackerDataBase.query("SystemLog", null, "Type='" + eventType.name() + "'", null, null, null, "Time DESC");
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
	}

	public ArrayList<? extends SqlObject> getAllSystemLogByEventType(ArrayList<? extends SqlObject> arrayList, LogEventProfile.EventLogType eventType, int itemCountPerPage, int currentPage) {
		Cursor mCursor;
		// Page 0 returns every row. Otherwise the offset is (page - 1) * perPage and the count is
		// perPage; for example, page 3 at 10 per page gives "20,10".
		if (currentPage != 0) {
			mCursor = trackerDataBase.query("SystemLog", null, "Type='" + eventType.name() + "'", null, null, null, "Time DESC",
					(((currentPage - 1) * itemCountPerPage) + "," + itemCountPerPage));
		} else
			mCursor = trackerDataBase.query("SystemLog", null, "Type='" + eventType.name() + "'", null, null, null, "Time DESC");
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
	}

	/**
	 * Returns unread ALERT_LOG entries whose priority is not LevelOne, newest first. If the query
	 * throws, the given list is returned unchanged, even if it is null.
	 */
	public ArrayList<? extends SqlObject> getAllUnreadSystemLog(ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor;
		try {
			mCursor = trackerDataBase.query("SystemLog", null, "IsRead=0 AND "
					+ "Type='" + LogEventProfile.EventLogType.ALERT_LOG.name() + "' AND "
					+ "Priority<>'" + LogEventProfile.EventPriority.LevelOne.name() + "'",
					null, null, null, "Time DESC");
		} catch (Exception e) {
			return arrayList;
		}

		arrayList = cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);

		return arrayList;
	}

	public ArrayList<? extends SqlObject> getAllSystemLog(ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = trackerDataBase.query("SystemLog", sysLogDataSet, null, null, null, null, null);
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
	}

	public boolean updateSystemLog(SqlObject sqlObject) {
		return updateSqlObject("SystemLog", "_id", sqlObject);
	}

	// ==========================================
	// Tracker way points
	// ==========================================
	public long deleteOldestPoint(long trackerID) {
		Cursor mCursor = trackerDataBase.query("TrackerPath", trackerPathDataSet, "TrackerID=" + trackerID, null, null, null, "Date", "1");

		long deleted;
		if (mCursor != null && mCursor.getCount() > 0) {
			SqlObject sqlObject = SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
			if (mCursor.moveToFirst()) {
				sqlObject.readProfile(mCursor);
			}
			long pointKey = ((TrackerPointProfile) sqlObject).getPrivateKey();
			deleted = trackerDataBase.delete("TrackerPath", "_id=" + pointKey, null);
		} else
			deleted = -1;
		if (mCursor != null)
			mCursor.close();

		return deleted;
	}

	/**
	 * Trims only when the count is strictly above getPointMax, one point per insert. Example with
	 * max 500: at 500 nothing is deleted and the insert makes 501; the next insert sees 501,
	 * deletes the oldest and inserts, so the count stays at 501.
	 */
	public long createTrackerPoint(SqlObject trackerPoint) {
		long trackerID = ((TrackerPointProfile) trackerPoint).getTrackerID();
		if (accountPrefObject.getPointMax() < getTrackerPointCountbyPath(trackerID)) {
			deleteOldestPoint(trackerID);
		}
		long privateKey = trackerDataBase.insert("TrackerPath", null, trackerPoint.getContentValues());
		trackerPoint.setPrivateKey(privateKey);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(trackerPoint);
		dataBaseChanged("TrackerPath", "", ChangeType.ADD, dataChangedList);
		return privateKey;
	}

	public void deleteTrackerPoint(SqlObject trackerPoint) {
		trackerDataBase.delete("TrackerPath", "_id=" + trackerPoint.getPrivateKey(), null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(trackerPoint);
		dataBaseChanged("TrackerPath", "", ChangeType.DELETE, dataChangedList);
	}

	/**
	 * The newest point is read first, every point is deleted, and that point is inserted again
	 * from its content values, so one point survives.
	 */
	public void deleteTrackerPath(long trackerID) {
		TrackerPointProfile lastPoint = (TrackerPointProfile) getTrackerPathLastPoint(trackerID);

		trackerDataBase.delete("TrackerPath", "TrackerID=" + trackerID, null);
		if (lastPoint != null)
			trackerDataBase.insert("TrackerPath", null, lastPoint.getContentValues());

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("TrackerPath", "", ChangeType.DELETE, dataChangedList);
	}

	/**
	 * Returns points with Date >= startTime, oldest first, up to maxPoint rows. In SQLite, LIMIT 0
	 * returns no rows and a negative limit returns all rows.
	 */
	public ArrayList<? extends SqlObject> getTrackerPath(long trackerID, long startTime, ArrayList<? extends SqlObject> arrayList, int maxPoint) {
		Cursor mCursor = trackerDataBase.query("TrackerPath", trackerPathDataSet, "TrackerID=" + trackerID + " AND Date>="
				+ startTime, null, null, null, "Date", maxPoint + "");

		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
	}

	/**
	 * startTime 0 leaves out points with a negative Date.
	 */
	public ArrayList<? extends SqlObject> getTrackerPath(long trackerID, int maxPoint) {
		return getTrackerPath(trackerID, 0, null, maxPoint);
	}

	public ArrayList<? extends SqlObject> getTrackerPath(long trackerID, ArrayList<? extends SqlObject> arrayList, int maxPoint) {
		return getTrackerPath(trackerID, 0, arrayList, maxPoint);
	}

	/**
	 * Returns the tracker's newest point by Date, or null when it has none.
	 */
	public SqlObject getTrackerPathLastPoint(long trackerID) {

		Cursor mCursor = trackerDataBase.query("TrackerPath", trackerPathDataSet, "TrackerID=" + trackerID, null, null, null, "Date DESC",
				"1");
		SqlObject sqlObject;
		if (mCursor != null && mCursor.getCount() > 0) {
			sqlObject = SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
			if (mCursor.moveToFirst())
				sqlObject.readProfile(mCursor);
			mCursor.close();
		} else {
			if (mCursor != null)
				mCursor.close();
			sqlObject = null;
		}

		return sqlObject;
	}

	/**
	 * Runs one query per tracker. Trackers without points are skipped, so the result can be
	 * shorter than the input and positions need not line up. A null input returns null.
	 */
	public ArrayList<? extends SqlObject> getTrackerPathLastPoint(ArrayList<TrackerProfile> trackerList) {
		ArrayList<TrackerPointProfile> pointList;
		if (trackerList == null)
			pointList = null;
		else {
			pointList = new ArrayList<TrackerPointProfile>();
			for (TrackerProfile profile : trackerList) {
				long trackerID = profile.getPrivateKey();
				String sql = "select * from TrackerPath where TrackerID=" + trackerID + " ORDER BY Date DESC LIMIT 1";
				Cursor mCursor = trackerDataBase.rawQuery(sql, null);
				if (mCursor.moveToFirst()) {
					SqlObject sqlObject = SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
					sqlObject.readProfile(mCursor);
					pointList.add((TrackerPointProfile) sqlObject);
				}
				if (mCursor != null)
					mCursor.close();
			}
		}

		return pointList;
	}

	public ArrayList<? extends SqlObject> getTrackerPathLastPoint() {
		ArrayList<TrackerPointProfile> pointList = new ArrayList<TrackerPointProfile>();
		// Returns one row per TrackerID, ordered by TrackerID. Each row is the tracker's point
		// with the latest Date.
		String sql = "select * from TrackerPath t where Date=(select max(Date) from TrackerPath where TrackerID=t.TrackerID) group by TrackerID ORDER BY TrackerID";
		Cursor mCursor = trackerDataBase.rawQuery(sql, null);
		// If a tracker has two points sharing its latest Date, GROUP BY keeps only one of them.
		pointList = (ArrayList<TrackerPointProfile>) cursorToArrayList(mCursor, null, SqlObject.SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
		if (mCursor != null)
			mCursor.close();

		return pointList;
	}

	/**
	 * The finally block closes the compiled statement even when the query throws.
	 */
	public long getTrackerPointCountbyPath(long trackerID) {
		SQLiteStatement stmt = trackerDataBase.compileStatement("select count(*) from TrackerPath where TrackerID=" + trackerID + ";");
		long count;
		try {
			count = stmt.simpleQueryForLong();
		} finally {
			stmt.close();
		}
		return count;
	}

	public boolean updateTrackerPoint(SqlObject sqlObj) {
		return updateSqlObject("TrackerPath", "_id", sqlObj);
	}

	// ==========================================
	// Device info
	// ==========================================
	private void initDefaultDevicesInfoData(long trackerID, RemoteServicesProtocol.VenderID vender) {

		switch (vender) {
		case ST:

			SQLiteStatement stmt = trackerDataBase.compileStatement("select count(*) from DeviceInfo where TrackerID=" + trackerID + ";");
			long count = stmt.simpleQueryForLong();

			if (count <= 0) {
				long ctime = System.currentTimeMillis();
				ArrayList<SqlObject> defaultDeviceInfoList = new ArrayList<SqlObject>(4);
				DeviceInfoProfile deviceInfoProfile;

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_VER, StandardProtocol.PATTERN_GET_VER, "", "", mApplicationContext.getText(R.string.zh_version).toString(), "", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_QUERYAA, StandardProtocol.PATTERN_GET_QUERYAA, "", "", mApplicationContext.getText(R.string.zh_queryaa).toString(),
						"", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_BAT, StandardProtocol.PATTERN_GET_BAT, "", "", mApplicationContext.getText(R.string.zh_bat).toString(), "", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				// The four phonebook rows differ only in the argument "1" to "4" and the matching
				// label suffix.
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_PHONEBOOK, StandardProtocol.PATTERN_GET_PHONEBOOK, "1", "",
						mApplicationContext.getText(R.string.zh_phonebook).toString() + "1", "", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_PHONEBOOK, StandardProtocol.PATTERN_GET_PHONEBOOK, "2", "",
						mApplicationContext.getText(R.string.zh_phonebook).toString() + "2", "", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_PHONEBOOK, StandardProtocol.PATTERN_GET_PHONEBOOK, "3", "",
						mApplicationContext.getText(R.string.zh_phonebook).toString() + "3", "", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_PHONEBOOK, StandardProtocol.PATTERN_GET_PHONEBOOK, "4", "",
						mApplicationContext.getText(R.string.zh_phonebook).toString() + "4", "", ctime));

				deviceInfoProfile = (DeviceInfoProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
				defaultDeviceInfoList.add(deviceInfoProfile.readProfile(-1, trackerID, StandardProtocol.PATTERN_GET_GEO, StandardProtocol.PATTERN_GET_GEO, "", "", mApplicationContext.getText(R.string.zh_geo).toString(), "", ctime));

				// The list overload inserts all eight rows in one transaction and sends one ADD
				// event.
				createDeviceInfo(defaultDeviceInfoList);
			}

			break;
		}
	}

	public long createDeviceInfo(SqlObject sqlObj) {
		long privateKey = trackerDataBase.insert("DeviceInfo", null, sqlObj.getContentValues());
		sqlObj.setPrivateKey(privateKey);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.add(sqlObj);
		dataBaseChanged("DeviceInfo", "", ChangeType.ADD, dataChangedList);
		return privateKey;
	}

	/**
	 * Inserts all objects in one transaction. On an exception it rolls back, sends no event and
	 * returns false. Objects inserted before the failure keep the ids set on them even though
	 * their rows were rolled back.
	 */
	public boolean createDeviceInfo(ArrayList<SqlObject> sqlObjList) {
		trackerDataBase.beginTransaction();
		try {
			for (SqlObject sqlObj : sqlObjList) {
				long privateKey = trackerDataBase.insert("DeviceInfo", null, sqlObj.getContentValues());
				sqlObj.setPrivateKey(privateKey);
			}
			trackerDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			trackerDataBase.endTransaction();
			return false;
		}
		trackerDataBase.endTransaction();
		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataChangedList.addAll(sqlObjList);
		dataBaseChanged("DeviceInfo", "", ChangeType.ADD, dataChangedList);
		return true;
	}

	public boolean updateDeviceInfo(SqlObject sqlObj) {
		return updateSqlObject("DeviceInfo", "_id", sqlObj);
	}

	public void deleteDeviceInfo(long trackerID) {
		trackerDataBase.delete("DeviceInfo", "TrackerID=" + trackerID, null);

		ArrayList<SqlObject> dataChangedList = new ArrayList<SqlObject>();
		dataBaseChanged("DeviceInfo", "", ChangeType.DELETE, dataChangedList);
	}

	/**
	 * Matches CommandID against commandID.toString() and returns the first row, or null when none
	 * matches.
	 */
	public SqlObject getDeviceInfoByCommandID(long trakerID, StandardProtocol commandID) {
		SqlObject profile = null;
		Cursor mcursor = trackerDataBase.query("DeviceInfo", null, "TrackerID=" + trakerID + " AND CommandID='"
				+ commandID.toString() + "'", null, null, null, null);
		if (mcursor.moveToNext())
			profile = SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE).readProfile(mcursor);
		mcursor.close();
		return profile;
	}

	public ArrayList<? extends SqlObject> getDeviceInfos(long trakerID, ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = trackerDataBase.query("DeviceInfo", null, "TrackerID=" + trakerID, null, null, null, null);
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_DEVICEINFO_PROFILE);
	}

	// ==========================================
	// Sync Data
	// ==========================================
	public boolean addUnSynchronizedWorking(SqlObject sqlObject) {
		long privateKey = trackerDataBase.insert("SyncData", null, sqlObject.getContentValues());
		sqlObject.setPrivateKey(privateKey);
		return privateKey > 0;
	}

	/**
	 * Pending sync records come oldest Date first.
	 */
	public ArrayList<? extends SqlObject> getUnSynchronizedWorking(ArrayList<? extends SqlObject> arrayList) {
		Cursor mCursor = trackerDataBase.query("SyncData", syncDataSet, null, null, null, null, "Date");
		return cursorToArrayList(mCursor, (ArrayList<SqlObject>) arrayList, SqlObject.SqlType.SQLOBJ_SYNCDATA_PROFILE);
	}

	public void deleteAllUnSynchronizedWorking() {
		trackerDataBase.delete("SyncData", null, null);
	}

	public long getCountUnSynchronizedWorking() {
		SQLiteStatement stmt = trackerDataBase.compileStatement("select count(*) from SyncData;");
		return stmt.simpleQueryForLong();
	}

	/**
	 * Opens the session database file directly with openOrCreateDatabase and runs its own version
	 * check, instead of going through SQLiteOpenHelper.
	 */
	public class SdCardDataBase {
		/**
		 * The leading slash is there because this name is appended to the directory path.
		 */
		private static final String SESSION_DATABASE_NAME = "/sessiondb.db";
		private static final int SDCARD_DATABASE_VERSION = 1;

		private static final String DB_PATH = "/data/data/com.pribenex.tracker/databases";

		private static final String DB_NAME = "sessiondb.db";

		private File sdCardPath;
		private File dataBasePath;
		private boolean isFirstCreate;
		/**
		 * Within this class, trackerDB means this handle and hides the outer static singleton
		 * field of the same name.
		 */
		private SQLiteDatabase trackerDB;

		public SdCardDataBase() {
			init();
		}

		/**
		 * Sets the outer flag to true, then any exception while preparing the file resets it to
		 * false and shows a toast. The existing handle is reused when init runs again from
		 * setIsSDcardOnDevice.
		 */
		public void init() {
			isSDcardOnDevice = true;
			if (isSDcardOnDevice) {

				sdCardPath = new File(DB_PATH);
				dataBasePath = new File(sdCardPath.getPath() + SESSION_DATABASE_NAME);
				try {
					if (!sdCardPath.exists()) {
						sdCardPath.mkdirs();
					}

					// Existence must be checked before openOrCreateDatabase, which creates the
					// file and would make every start look like an existing database.
					isFirstCreate = !dataBasePath.exists();
					if (trackerDB == null)
						trackerDB = SQLiteDatabase.openOrCreateDatabase(dataBasePath, null);

					// A new file gets all four tables and version 1. An existing file with version
					// 0 goes through onUpgrade(0, 1), which adds the logger tables.
					if (isFirstCreate) {
						onCreate(trackerDB);
						trackerDB.setVersion(SDCARD_DATABASE_VERSION);
					} else if (SDCARD_DATABASE_VERSION > trackerDB.getVersion()) {
						onUpgrade(trackerDB, trackerDB.getVersion(), SDCARD_DATABASE_VERSION);
						trackerDB.setVersion(SDCARD_DATABASE_VERSION);
					}
				} catch (Exception e) {
					isSDcardOnDevice = false;
					if (mApplicationContext != null)
						Toast.makeText(mApplicationContext, mApplicationContext.getString(R.string.error_sddatabase_fail), Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Version 1 adds the logger tables. The swallowed exception keeps a failure, such as a
		 * table already existing, from aborting init.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < newVersion) {
				switch (newVersion) {
				case 1:
					try {
						db.execSQL("CREATE TABLE LoggerSession(_id integer primary key autoincrement,TrackerID NUMERIC,TrackerName TEXT,TrackerImage NUMERIC,SessionName TEXT,StartDate NUMERIC,EndDate NUMERIC,IntervalTime NUMERIC,LineRecord NUMERIC,ColumnRecord NUMERIC);");

						db.execSQL("CREATE TABLE LoggerSessionPath (_id integer primary key autoincrement,SessionID NUMERIC,Lat NUMERIC,Lon NUMERIC,Speed NUMERIC,Direction NUMERIC,Note TEXT,Date NUMERIC,GpsSourceType NUMERIC,GatewayType NUMERIC);");
					} catch (Exception e) {

					}
					break;
				}
			}
		}

		/**
		 * Creates the logger tables too, so a fresh file is already at version 1 and needs no
		 * upgrade.
		 */
		public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE TrackerSession(_id integer primary key autoincrement,TrackerID NUMERIC,TrackerName TEXT,TrackerImage NUMERIC,SessionName TEXT,StartDate NUMERIC,EndDate NUMERIC);");

			db.execSQL("CREATE TABLE SessionPath (_id integer primary key autoincrement,SessionID NUMERIC,Lat NUMERIC,Lon NUMERIC,Speed NUMERIC,Direction NUMERIC,Note TEXT,Date NUMERIC,GpsSourceType NUMERIC,GatewayType NUMERIC);");

			db.execSQL("CREATE TABLE LoggerSession(_id integer primary key autoincrement,TrackerID NUMERIC,TrackerName TEXT,TrackerImage NUMERIC,SessionName TEXT,StartDate NUMERIC,EndDate NUMERIC,IntervalTime NUMERIC,LineRecord NUMERIC,ColumnRecord NUMERIC);");

			db.execSQL("CREATE TABLE LoggerSessionPath (_id integer primary key autoincrement,SessionID NUMERIC,Lat NUMERIC,Lon NUMERIC,Speed NUMERIC,Direction NUMERIC,Note TEXT,Date NUMERIC,GpsSourceType NUMERIC,GatewayType NUMERIC);");

		}

		/**
		 * Returns the handle opened by init, or null if openOrCreateDatabase threw.
		 */
		public SQLiteDatabase getWritableDatabase() {
			return trackerDB;
		}

	}

	/**
	 * From API 19 on, the directory is created when missing, or probed by creating and deleting a
	 * "test" subdirectory. Only an exception switches to getExternalFilesDir(null), which can
	 * itself return null. Older versions return the argument unchanged.
	 */
	private File checkExternalStorageWithKitKat(File sdCardPath) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			try {
				if (!sdCardPath.exists())
					sdCardPath.mkdirs();
				else {
					File testFile = new File(sdCardPath.getPath() + "/test");
					if (!testFile.exists()) {
						testFile.mkdir();
						testFile.delete();
					} else
						testFile.delete();
				}
			} catch (Exception e) {
				sdCardPath = mApplicationContext.getExternalFilesDir(null);
			}
		}
		return sdCardPath;
	}

}
