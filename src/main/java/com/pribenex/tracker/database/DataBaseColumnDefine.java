package com.pribenex.tracker.database;

/**
 * Column projections of the tables TrackerDbAdapter creates. Each one holds every column the
 * matching SqlObject.readProfile reads.
 */
public interface DataBaseColumnDefine {

	public static enum ChangeType {
		ADD, UPDATE, DELETE
	}

	/** TrackerProfile (main database) */
	public static final String[] userProfileDataSet = { "_id", "XmppAccount", "XmppDomain", "VenderID", "PhoneNumber",
			"DeviceID", "UserName", "UserType", "Status", "OrderInList", "ContinueTracingInterval",
			"ContinueTracingEndTime" };

	/** TrackerPath (main database) */
	public static final String[] trackerPathDataSet = { "_id", "TrackerID", "Lat", "Lon", "Direction", "Speed", "Note",
			"Date", "GpsSourceType", "GatewayType" };

	/** SystemLog (main database) */
	public static final String[] sysLogDataSet = { "_id", "TrackerName", "ImageType", "Type", "Priority", "Time",
			"Title", "Summary", "Target", "IsRead", "IsIncoming", "NoteInfo" };

	/** SyncData (main database) */
	public static final String[] syncDataSet = { "_id", "CommandID", "TrackerJid", "Data", "Date" };

	/** TrackerSession (session database) */
	public static final String[] trackerSessionDataSet = { "_id", "TrackerID", "TrackerName", "TrackerImage",
			"SessionName", "StartDate", "EndDate" };

	/** SessionPath and LoggerSessionPath (session database) */
	public static final String[] sessionPathDataSet = { "_id", "SessionID", "Lat", "Lon", "Speed", "Direction", "Note",
			"Date", "GpsSourceType", "GatewayType" };

	/** LoggerSession (session database) */
	public static final String[] trackerLoggerSessionDataSet = { "_id", "TrackerID", "TrackerName", "TrackerImage",
			"SessionName", "StartDate", "EndDate", "IntervalTime", "LineRecord", "ColumnRecord" };
}
