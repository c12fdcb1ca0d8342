/*
 * Holds one pending sync record: a command key, a tracker JID, a data string and a date, stored in
 * a table row. Records are loaded with readProfile from a Cursor or from values, and written
 * through getContentValues. startSyncData hands the data string to the command key, together with
 * a listener that deletes the row once the remote side answers OK. The row key lives both in the
 * base class key and in syncDataProfileID; the Cursor path sets both, while the value path sets
 * neither.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SyncDataCommandKey;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;

import java.util.ArrayList;

/**
 * 用於儲存同步資料到Data Base
 * */
public class SynchronizedDataProfile extends SqlObject {
	private static final long serialVersionUID = -2493972947767279784L;

	/**
	 * Stays -1 until loaded from a row. getContentValues writes "_id" only when this is above 0.
	 */
	private long syncDataProfileID = -1;// data db row index
	private SyncDataCommandKey syncDataCommand = null;
	private String syncDataTrackerJID = "";
	private String syncDataStream = "";
	private long syncDataDate = -1;

	public static final String EXP_SPILT = ":";
	OnSystemIOAckListener ackListener;

	public SynchronizedDataProfile(String tableName) {
		super(tableName);
	}

	/**
	 * Neither row key is changed here, so the exported values omit "_id" unless it was set
	 * earlier.
	 */
	public SqlObject readProfile(SyncDataCommandKey syncDataCommand,
			String syncDataTrackerJID, String syncDataStream, long syncDataDate) {
		this.syncDataCommand = syncDataCommand;
		this.syncDataTrackerJID = syncDataTrackerJID;
		this.syncDataStream = syncDataStream;
		this.syncDataDate = syncDataDate;
		return this;
	}

	/**
	 * reads the properties of this object from the cursor
	 * 
	 * @param cursor
	 *            要讀取的cursor物件
	 * @return this object
	 * 
	 * */
	@Override
	public SqlObject readProfile(Cursor cursor) {
		setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
		syncDataProfileID = cursor.getLong(cursor.getColumnIndex("_id"));
		// The command is stored by its constant name. Enum.valueOf throws IllegalArgumentException
		// when the column holds a name with no matching constant.
		syncDataCommand = SyncDataCommandKey.valueOf(cursor
				.getString(cursor
						.getColumnIndex("CommandID")));
		syncDataTrackerJID = cursor.getString(cursor
				.getColumnIndex("TrackerJid"));
		syncDataStream = cursor.getString(cursor
				.getColumnIndex("Data"));
		syncDataDate = cursor.getLong(cursor
				.getColumnIndex("Date"));
		return this;
	}

	/**
	 * transfer properties of this object into ContentValues<br>
	 * 
	 * 
	 * */
	@Override
	public ContentValues getContentValues(ContentValues cvInputValues) {
		cvInputValues.clear();

		// Unset fields are skipped rather than written: the key and date only when above 0, and
		// the strings and command only when not null. The strings default to empty, so they are
		// written unless set to null.
		if (syncDataProfileID > 0) {
			cvInputValues.put("_id", syncDataProfileID);
		}
		if (syncDataCommand != null) {
			cvInputValues.put("CommandID",
					syncDataCommand.name());
		}
		if (syncDataTrackerJID != null) {
			cvInputValues.put("TrackerJid", syncDataTrackerJID);
		}
		if (syncDataStream != null) {
			cvInputValues.put("Data", syncDataStream);
		}
		if (syncDataDate > 0) {
			cvInputValues.put("Date", syncDataDate);
		}
		return cvInputValues;
	}

	@Override
	public ArrayList<String> getCacheKey() {
		// Returns null, not an empty list, so this record offers no cache key.
		return null;
	}

	/**
	 * starts the sync work for this data; the record is removed from the
	 * database once the remote side replies OK
	 * */
	public void startSyncData(SystemIOInterface IOI, final Context context) {
		// The listener is made once and then kept, so it holds the context from the first call
		// even when later calls pass another one.
		if (ackListener == null) {
			ackListener = new OnSystemIOAckListener() {

				@Override
				public void onRemoteReplyAck(String hashKey,
						RemoteServicesProtocol.ReplyACK replyACK, Bundle bundle) {
					// Any reply other than OK leaves the row in place. Removal uses the base class
					// key and table name.
					if (replyACK.equals(RemoteServicesProtocol.ReplyACK.OK))
						removeFromDataBase(context);
				}
			};
		}
		// A command key must be set first; a null command throws NullPointerException here.
		syncDataCommand.startSyncDataWork(IOI, syncDataStream, ackListener);
	}

	public interface SyncDataprocessListener {
		public void onSyncDataFinished();
	}

	public long getSyncDataProfileID() {
		return syncDataProfileID;
	}

	public void setSyncDataProfileID(long syncDataProfileID) {
		this.syncDataProfileID = syncDataProfileID;
	}

	public String getSyncDataTrackerJID() {
		return syncDataTrackerJID;
	}

	public void setSyncDataTrackerJID(String syncDataJID) {
		this.syncDataTrackerJID = syncDataJID;
	}

	public String getSyncDataStream() {
		return syncDataStream;
	}

	public void setSyncDataStream(String syncDataStream) {
		this.syncDataStream = syncDataStream;
	}

	public long getSyncDataDate() {
		return syncDataDate;
	}

	public void setSyncDataDate(long syncDataDate) {
		this.syncDataDate = syncDataDate;
	}

	public SyncDataCommandKey getSyncDataCommandKey() {
		return syncDataCommand;
	}

	public void setSyncDataCommandKey(SyncDataCommandKey syncDataCommandKey) {
		this.syncDataCommand = syncDataCommandKey;
	}
}
