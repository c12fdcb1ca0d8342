/*
 * Base for objects that each mirror one database row. Subclasses supply readProfile to load from a
 * Cursor, getContentValues to export columns, and getCacheKey. This class holds the table name and
 * row key, and hands itself to TrackerDbAdapter to save or remove the row by the "_id" column.
 * createUserDataObject builds the subclass for a SqlType together with its table name.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pribenex.tracker.database.DataBaseColumnDefine;
import com.pribenex.tracker.database.TrackerDbAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class SqlObject implements Serializable, DataBaseColumnDefine {

	public static enum SqlType {
		/**
		 * 對應 TrackerProfile
		 * */
		SQLOBJ_TRACKER_PROFILE,
		/**
		 * 對應 DeviceInfoProfile
		 * */
		SQLOBJ_DEVICEINFO_PROFILE,
		/**
		 * 對應 SessionProfile
		 * */
		SQLOBJ_SESSION_PROFILE,
		/**
		 * 對應 SessionPointProfile
		 * */
		SQLOBJ_SESSIONPOINT_PROFILE,
		/**
		 * 對應 TrackerPointProfile
		 * */
		SQLOBJ_TRACKERPOINT_PROFILE,
		/**
		 * 對應 PackageFilterProfile
		 * */
		SQLOBJ_PACKAGEFILTER_PROFILE,
		/**
		 * 對應 LogEventProfile
		 * */
		SQLOBJ_SYSTEMLOG_PROFILE,

		/**
		 * The factory builds this as a SynchronizedDataProfile on the "SyncData" table.
		 */
		SQLOBJ_SYNCDATA_PROFILE,

		/**
		 * 對應 LoggerSessionProfile
		 * */
		SQLOBJ_LOGGERSESSION_PROFILE
	};

	private static final long serialVersionUID = 7329680460485681342L;

	private String tableName;

	/**
	 * -1 marks an object whose row key has not been set. The subclasses here build cache keys only
	 * when it is 0 or more.
	 */
	public long privateKey = -1;

	public SqlObject(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Leaves the table name null, and that null is then what saveToDataBase and removeFromDataBase
	 * pass on.
	 */
	public SqlObject() {
		this(null);
	}

	public long getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(long privateKey) {
		this.privateKey = privateKey;
	}

	public abstract SqlObject readProfile(Cursor cursor);

	public abstract ContentValues getContentValues(ContentValues contentValues);

	public abstract ArrayList<String> getCacheKey();

	/**
	 * @return result of the database update
	 * */
	public boolean saveToDataBase(Context context) {

		// Opens the shared adapter for the context on each call, and matches the row by "_id"
		// within this object's table name.
		TrackerDbAdapter trackerDB = TrackerDbAdapter.getInstance(context)
				.open();
		return trackerDB.updateSqlObject(getTableName(), "_id", this);
	}

	public boolean removeFromDataBase(Context context) {
		TrackerDbAdapter trackerDB = TrackerDbAdapter.getInstance(context)
				.open();
		return trackerDB.removeSqlObject(getTableName(), "_id", this);
	}

	public ContentValues getContentValues() {
		return getContentValues(new ContentValues());
	}

	public String getTableName() {
		return tableName;
	}

	public static SqlObject createUserDataObject(SqlType sqlType) {
		SqlObject sqlObject = null;
		// Switching on a null type throws NullPointerException. Each of the nine constants has a
		// case, so null comes back only from the default branch, which no current constant
		// reaches.
		switch (sqlType) {
		case SQLOBJ_DEVICEINFO_PROFILE:
			sqlObject = new DeviceInfoProfile("DeviceInfo");
			break;
		case SQLOBJ_PACKAGEFILTER_PROFILE:
			sqlObject = new PackageFilterProfile();
			break;
		case SQLOBJ_SESSION_PROFILE:
			sqlObject = new SessionProfile("TrackerSession");
			break;
		case SQLOBJ_SESSIONPOINT_PROFILE:
			sqlObject = new SessionPointProfile("SessionPath");
			break;
		case SQLOBJ_TRACKER_PROFILE:
			sqlObject = new TrackerProfile("TrackerProfile");
			break;
		case SQLOBJ_TRACKERPOINT_PROFILE:
			sqlObject = new TrackerPointProfile("TrackerPath");
			break;
		case SQLOBJ_SYSTEMLOG_PROFILE:
			sqlObject = new LogEventProfile("SystemLog");
			break;
		case SQLOBJ_SYNCDATA_PROFILE:
			sqlObject = new SynchronizedDataProfile("SyncData");
			break;
		case SQLOBJ_LOGGERSESSION_PROFILE:
			sqlObject = new LoggerSessionProfile("LoggerSession");
			break;
		default:
			break;
		}
		return sqlObject;
	}

	public static String getCacheKey(String tableName, String columnName,
			String columnValue) {
		// Example: ("TrackerPath", "_id", "7") gives "TrackerPath__id_7". The double underscore
		// comes from the column name's own leading underscore.
		return (tableName + "_" + columnName + "_" + columnValue);
	}
}
