/*
 * Represents one event log entry as a database row: an icon type, a category and a priority stored
 * as enum names, plus time, title, summary, target and read and incoming flags.
 * readProfile(Cursor) rebuilds an entry by parsing those names with valueOf. getContentValues
 * writes them back with toString, which for these enums is the constant name, so the two
 * directions match. The second readProfile overload fills the same fields from loose values
 * without touching the ids. Note text, tracker id and the selected and border flags exist only in
 * memory, since neither direction reads or writes them.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.database.Cursor;

import com.pribenex.tracker.R;

import java.util.ArrayList;

public class LogEventProfile extends SqlObject {

    public LogEventProfile(String dbTable) {
        super(dbTable);

    }


    private static final long serialVersionUID = -2605975227903788774L;


    /**
     * Stays -1 until a row is read. getContentValues writes _id only when the value is above 0, so
     * an entry without a positive id is written without an _id column.
     */
    private long logEventID = -1;
    private LogImageType logImageType = LogImageType.USER;
    private EventLogType eventType = EventLogType.SYSTEM_LOG;

    private EventPriority eventPriority = EventPriority.LevelOne;

    /**
     * -1 means no time, and only values above 0 are written to Time.
     */
    private long eventTime = -1;
    private String eventTitle = "";

    private String eventSummary = "";

    private String eventTarget = "";
    private boolean isRead = false;
    private boolean isIncoming = false;

    private String noteInfo = "";

    private long trackerID = 0;

    /**
     * Display flags that both start false and are toggled or set only through the methods at the
     * end of the class.
     */
    private boolean isSelected = false;

    private boolean isBorder = false;


    /**
     * <p>Using for framework read profile after Adapter read something from cursor.</p>
     *
     * @see com.pribenex.tracker.database.sqldata.SqlObject#readProfile(android.database.Cursor)
     */
    @Override

    public SqlObject readProfile(Cursor cursor) {

        // _id is stored twice, as the private key and as logEventID, so a later getContentValues
        // writes the same _id back.
        setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));

        logEventID = cursor.getLong(cursor.getColumnIndex("_id"));
        // valueOf throws IllegalArgumentException for a name that is not a constant. Rows must
        // therefore hold exact names as written by getContentValues, e.g. "SMS_IN" or "LevelTwo".
        logImageType = LogImageType.valueOf(cursor.getString(cursor.getColumnIndex("ImageType")));
        eventType = EventLogType.valueOf(cursor.getString(cursor.getColumnIndex("Type")));
        eventPriority = EventPriority.valueOf(cursor.getString(cursor.getColumnIndex(
                "Priority")));
        eventTime = cursor.getLong(cursor.getColumnIndex("Time"));
        eventTitle = cursor.getString(cursor.getColumnIndex("Title"));
        eventSummary = cursor.getString(cursor.getColumnIndex("Summary"));
        eventTarget = cursor.getString(cursor.getColumnIndex("Target"));
        // Any integer other than 1 reads as false, which matches the 1 or 0 written by
        // getContentValues.
        if (cursor.getInt(cursor.getColumnIndex("IsRead")) == 1) isRead = true;
        else isRead = false;

        if (cursor.getInt(cursor.getColumnIndex("IsIncoming")) == 1) isIncoming = true;
        else isIncoming = false;

        return this;
    }




    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getContentValues(android.content.ContentValues)
     */
    @Override
    public ContentValues getContentValues(ContentValues contentValues) {
        contentValues.clear();
        // Columns are written only when set: _id and Time need a value above 0, and the enums and
        // strings need a non-null value. The two flags are always written, as 1 or 0.
        if (logEventID > 0) contentValues.put("_id", logEventID);
        if (logImageType != null) contentValues.put("ImageType", logImageType.toString());
        if (eventType != null) contentValues.put("Type", eventType.toString());
        if (eventPriority != null) contentValues.put("Priority", eventPriority.toString());
        if (eventTime > 0) contentValues.put("Time", eventTime);
        if (eventTitle != null) contentValues.put("Title", eventTitle);
        if (eventSummary != null) contentValues.put("Summary", eventSummary);
        if (eventTarget != null) contentValues.put("Target", eventTarget);
        if (isRead == true) contentValues.put("IsRead", 1);
        else contentValues.put("IsRead", 0);

        if (isIncoming == true) contentValues.put("IsIncoming", 1);
        else contentValues.put("IsIncoming", 0);

        return contentValues;
    }

    @Override
    public ArrayList<String> getCacheKey() {
        // Log entries provide no cache keys, and callers get null rather than an empty list.
        return null;
    }

    /**
     * <p>
     * This method using wrap log event entry<br/>
     * Using for direct data from view without cursor.
     * </p>
     */
    public SqlObject readProfile(
            EventLogType eventType,
            LogImageType trackerImageType,
            EventPriority eventPriority,
            long eventTime,
            String eventTitle,
            String eventSummary,
            String eventTarget,
            boolean isReaded,
            boolean isIncoming) {
        // Leaves logEventID and the private key as they were, so a fresh entry built this way
        // keeps id -1 and getContentValues omits _id.
        this.eventType = eventType;
        this.logImageType = trackerImageType;
        this.eventPriority = eventPriority;
        this.eventTime = eventTime;
        this.eventTitle = eventTitle;
        this.eventSummary = eventSummary;
        this.eventTarget = eventTarget;
        this.isRead = isReaded;
        this.isIncoming = isIncoming;
        return this;
    }


    /**
     * @return the logEventID
     */
    public long getLogEventID() {
        return logEventID;
    }


    /**
     * @param logEventID the logEventID to set
     */
    public void setLogEventID(long logEventID) {
        this.logEventID = logEventID;
    }


    /**
     * @return the eventType
     */
    public EventLogType getEventType() {
        return eventType;
    }


    /**
     * @param eventType the eventType to set
     */
    public void setEventType(EventLogType eventType) {
        this.eventType = eventType;
    }


    /**
     * @return the logImageType
     */
    public LogImageType getLogImageType() {
        return logImageType;
    }


    /**
     * @param logImageType the logImageType to set
     */
    public void setLogImageType(LogImageType logImageType) {
        this.logImageType = logImageType;
    }


    /**
     * @return the eventSummary
     */
    public String getEventSummary() {
        return eventSummary;
    }


    /**
     * @param eventSummary the eventSummary to set
     */
    public void setEventSummary(String eventSummary) {
        this.eventSummary = eventSummary;
    }


    /**
     * @return the eventTarget
     */
    public String getEventTarget() {
        return eventTarget;
    }


    /**
     * @param eventTarget the eventTarget to set
     */
    public void setEventTarget(String eventTarget) {
        this.eventTarget = eventTarget;
    }


    /**
     * @return the eventPriority
     */
    public EventPriority getEventPriority() {
        return eventPriority;
    }


    /**
     * @param eventPriority the eventPriority to set
     */
    public void setEventPriority(EventPriority eventPriority) {
        this.eventPriority = eventPriority;
    }


    /**
     * @return the eventTime
     */
    public long getEventTime() {
        return eventTime;
    }


    /**
     * @param eventTime the eventTime to set
     */
    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }


    /**
     * @return the isRead
     */
    public boolean isRead() {
        return isRead;
    }


    /**
     * @param readed the isRead to set
     */
    public void setRead(boolean readed) {
        this.isRead = readed;
    }


    /**
     * @return the eventTitle
     */
    public String getEventTitle() {
        return eventTitle;
    }


    /**
     * @param eventTitle the eventTitle to set
     */
    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }


    /**
     * @return the isIncoming
     */
    public boolean isIncoming() {
        return isIncoming;
    }


    /**
     * @param incoming the isIncoming to set
     */
    public void setIncoming(boolean incoming) {
        this.isIncoming = incoming;
    }


    /**
     * @return the noteInfo
     */
    public String getNoteInfo() {
        return noteInfo;
    }


    /**
     * @param noteInfo the noteInfo to set
     */
    public void setNoteInfo(String noteInfo) {
        this.noteInfo = noteInfo;
    }


    /**
     * @return the trackerID
     */
    public long getTrackerID() {
        return trackerID;
    }


    /**
     * @param trackerID the trackerID to set
     */
    public void setTrackerID(long trackerID) {
        this.trackerID = trackerID;
    }


    /**
     * Icon type of an entry. Each constant answers the abstract getIcon with the drawable resource
     * id that shows it, and the constant's name is what goes into the ImageType column.
     */
    public enum LogImageType {
        USER {
            @Override
            public int getIcon() {
                return R.drawable.ic_system_io;
            }
        },
        SMS_IN {
            @Override
            public int getIcon() {
                return R.drawable.ic_sms_in;
            }
        },
        SMS_OUT {
            @Override
            public int getIcon() {
                return R.drawable.ic_sms_out;
            }
        },
        XMPP_IN {
            @Override
            public int getIcon() {
                return R.drawable.ic_c2md_in;
            }
        },
        XMPP_OUT {
            @Override
            public int getIcon() {
                return R.drawable.ic_c2md_out;
            }
        },
        SOS {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_sos;
            }
        },
        MOVING_ALERT {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_moving;
            }
        },
        FOLLOWMODE_IN {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_followme_in;
            }
        },
        FOLLOWMODE_OUT {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_followme_out;
            }
        },
        GEOFENCE_IN {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_geo_in;
            }
        },
        GEOFENCE_OUT {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_geo_out;
            }
        },
        LOW_BETTARY {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_lowpower;
            }
        },
        DISCONNECT {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_disconnect;
            }
        };

        public abstract int getIcon();
    }


    /**
     * Category of an entry, stored by name in the Type column.
     */
    public enum EventLogType {
        SYSTEM_LOG,
        COMMUNICATION_LOG,
        ALERT_LOG;
    }

    /**
     * Priority, stored by name in the Priority column. The names mix cases (LevelOne but
     * Levelthree), and Enum.valueOf is case-sensitive, so stored text must match exactly. getIcon
     * maps each level to its own drawable.
     */
    public enum EventPriority {
        LevelOne {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_level_1;
            }
        },
        LevelTwo {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_level_2;
            }
        },
        Levelthree {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_level_3;
            }
        },
        Levelfour {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_level_4;
            }
        },
        Levelfive {
            @Override
            public int getIcon() {
                return R.drawable.ic_alert_level_5;
            }
        };

        public abstract int getIcon();
    }


    /**
     * @return the isSelected
     */
    public boolean isSelected() {
        return isSelected;
    }


    /**
     * @param isSelected the isSelected to set
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * This method change state of status, after can check on selected state on UI.
     * Default the selected state with be false.
     */
    public void switchSelected() {
        // Flipping is relative, so two calls cancel out, e.g. false becomes true and then false
        // again. Use setSelected to force a value.
        isSelected = !isSelected;
    }

    /**
     * @return if background is border, indicate that is a border.
     */
    public boolean isBorder() {
        return isBorder;
    }


    /**
     * Only changes the in-memory flag that isBorder reports.
     */
    public void setBorder(boolean isBorder) {
        this.isBorder = isBorder;
    }

}
