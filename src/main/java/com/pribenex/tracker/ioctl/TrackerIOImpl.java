/*
 * Turns high-level tracker requests, such as GPS tracing, geofence, phone book, alarms, reboots
 * and log retrieval, into Command objects and passes them to the remote services layer as an
 * Android Message. Each request method builds a Command from a protocol pattern, an argument array
 * and a timeout, and some also write a communication log entry or update the stored tracker
 * profile. All of them then go through sendCommand(Command, ...), which resolves the tracker
 * profile and vendor and has ProtocolManagement render the command text. It then packs that text
 * into a Bundle, registers a reply waiter and sends. The constructor sets up the shared tools and
 * opens the database, and onDestroy releases them.
 */
package com.pribenex.tracker.ioctl;

import static com.pribenex.tracker.ioctl.protocol.StandardProtocol.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile.EventLogType;
import com.pribenex.tracker.database.sqldata.LogEventProfile.EventPriority;
import com.pribenex.tracker.database.sqldata.LogEventProfile.LogImageType;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SqlObject.SqlType;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionSendCommand;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.AutoAnswer;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.VenderID;
import com.pribenex.tracker.util.Utility;

/**
 * 實做TrackerIOInterface,處理所有與RemoteService介接
 * 所需要用到的工具與物件
 */
public class TrackerIOImpl implements TrackerIOInterface {


    /**
     * Timeout handed to the action report and log list, meta and data commands instead of the
     * preference-based ackTimeout. It sits in the same Command constructor position, so it is read
     * in the same unit.
     */
    private static final int ACTION_REPORT_TIMEOUT = 90;
    /**
     * ProtocolManagement:維護所有TrackerProfile中所對應到的公司協議(Vendor)
     */
    private ProtocolManagement protocolManagement;
    /**
     * IOControlInterface:透過此介面與RemoteServices互動,傳送command
     */
    private IOControlInterface ioControlInterface;
    /**
     * MessageListenerTool:管理與建立等待設備回應ACK的執行緒
     */
    private MessageListenerTool messageListenerTool;

    /**
     * ackTimeout is read from Preference
     */
    private int ackTimeout;
    /**
     * Supplies preferences, string resources for log texts and the context for saving profiles. It
     * is set to null by onDestroy.
     */
    private Context mContext;

    /**
     * Adapter opened in the constructor and closed in onDestroy. Every tracker profile lookup and
     * every system log write in this class goes through it.
     */
    private TrackerDbAdapter trackerDB;


    /**
     * mContext is assigned before updateAckTimeOut runs, because that call reads the preference
     * through mContext. Swapping those two lines would pass a null context. The listener tool and
     * protocol management are obtained from static getters, not created here.
     */
    public TrackerIOImpl(IOControlInterface ioControl, Context context) {
        messageListenerTool = MessageListenerToolImpl.getInstence();
        ioControlInterface = ioControl;
        protocolManagement = ProtocolManagement.getInstance();
        mContext = context;
        updateAckTimeOut();
        // open() returns the adapter itself, so the opened instance is the one kept for all later
        // lookups.
        trackerDB = TrackerDbAdapter.getInstance(mContext).open();
    }

    /**
     * Stops the listener tool and then drops every reference. Once ioControlInterface is null,
     * sendCommand(Command, ...) stops at its first check with NO_BIND.
     */
    @Override
    public void onDestroy() {
        if (messageListenerTool != null)
            messageListenerTool.onDestroy();
        messageListenerTool = null;
        ioControlInterface = null;
        protocolManagement = null;
        mContext = null;
        // Closes the adapter opened in the constructor before the reference is cleared.
        trackerDB.close();
        trackerDB = null;
    }

    /**
     * Each step returns as soon as it fails, so every later step can rely on a bound service, a
     * stored profile with a vendor, rendered command text and a receiver account. The ACK returned
     * only reports the hand-off to the remote services. The tracker's own reply is delivered later
     * through messageListner.
     */
    @Override
    public ReplyACK sendCommand(Command cmd, OnMessageAckListenerWithTimeOut messageListner) {
        // This check runs before any database access, so after onDestroy the method returns
        // NO_BIND without reaching the closed adapter.
        if (ioControlInterface == null) {
            return ReplyACK.NO_BIND;
        }
        /**
         * 經由command中的trackerID取得TrackerProfile
         */
        TrackerProfile trackerProfile = (TrackerProfile) trackerDB.getTrackerProfileByID(cmd.getTrackerID());
        // An unknown tracker ID ends here with INIT_COMMAND_FAIL. Nothing is sent and no reply
        // waiter is registered.
        if (trackerProfile == null) {
            return ReplyACK.INIT_COMMAND_FAIL;
        }
        /**
         * 取得公司協議
         */
        VenderID venderItem = trackerProfile.getVenderID();
        if (venderItem == null) {
            return ReplyACK.INIT_COMMAND_FAIL;
        }
        /**
         * 透過公司協議與command類別對應,裝出可以傳送使用的指令String
         */
        ReplyACK initACK = protocolManagement.getCommand(venderItem, cmd);
        // Any non-OK result from the vendor protocol is passed back unchanged, so the caller sees
        // the specific reason instead of a generic failure.
        if (initACK != ReplyACK.OK) {
            return initACK;
        }
        /**
         * 將tracker的識別碼放入command
         */
        if (!cmd.setReceiverAccountString(trackerProfile)) {
            // A false result means the tracker's identifier could not be put into the command, so
            // there is no receiver to address.
            return ReplyACK.INIT_COMMAND_FAIL;
        }
        /**
         * 準備送出指令的內容
         */
        Message msg;
        try {
            // what selects the gateway management layer. arg1 is the command's gateway channel
            // converted to its send-to form, and arg2 is the SEND_COMMAND action. All three are
            // enum ordinals, so the receiving side decodes them by the same enum order, and
            // reordering those enum constants changes the values sent.
            msg = Message.obtain(null,
                    RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
                    cmd.getGatewayChannel().covertToSendToCommand().ordinal(),
                    RemoteServicesProtocol.WhatGatewayObjectLayer.SEND_COMMAND.ordinal());
        } catch (NullPointerException e) {
            /**
             * getGatewayChannel為null時無法建立訊息
             */
            return RemoteServicesProtocol.ReplyACK.INIT_COMMAND_FAIL;
        }

        /**
         * 為指令command中的描述指令內容-命令裝入message中
         * 以及其他command攜帶的內容
         */
        Bundle bundle = new Bundle();
        // The receiver account, domain and rendered command text go under ActionSendCommand key
        // names. The receiving side reads them back by the same keys.
        bundle.putString(ActionSendCommand.RECEIVER_ACCOUNT.toString(), cmd.getReceiverAccountString());
        bundle.putString(ActionSendCommand.RECEIVER_DOMAIN.toString(), cmd.getXmppDomainString());
        bundle.putString(ActionSendCommand.COMMAND_STRING.toString(), cmd.getCommandContent());
        msg.setData(bundle);

        // Stays null when no listener tool is present. In that case no waiter exists and the
        // cancel step below is skipped.
        WaitTrackerAckThread messageAckThread = null;
        if (messageListenerTool != null) {
            // The waiter is registered before the message goes out, so it already exists when the
            // tracker's reply comes back.
            messageAckThread = messageListenerTool.waitSessionAckCallBack(cmd, messageListner);
        }
        ReplyACK serviceACK = ioControlInterface.sendToRemoteServices(msg, null);

        // When the service accepts the message, the waiter is left running so messageListner can
        // receive the reply.
        if (serviceACK != ReplyACK.OK && messageAckThread != null) {
            /**
             * 如果最初與service溝通就發生錯誤,則需取消等待最終訊息回應的執行緒
             */
            messageAckThread.cancel();
        }

        return serviceACK;

    }


    /**
     * Builds the Command from the profile's send and back command IDs and its arguments, using the
     * current ackTimeout. All the lookups and checks of the main sendCommand then apply.
     */
    @Override
    public ReplyACK sendCommand(DeviceInfoProfile infoItem, OnMessageAckListenerWithTimeOut messageListner) {
        /**
         * 將Device裡面攜帶的可能性command,以及之回應動作裝成一個command物件
         */
        Command informationOfCommand = new Command(
                infoItem.getTrackerID(),
                infoItem.getSendCommandID(),
                infoItem.getBackCommandID(),
                ackTimeout,
                infoItem.getArgsArray());
        return sendCommand(informationOfCommand, messageListner);
    }

    @Override
    public MessageListenerTool getMessageListenerUtility() {
        // Returns null after onDestroy has run.
        return messageListenerTool;
    }

    /**
     * A Command copies the int timeout when it is constructed. A new preference value therefore
     * only affects commands built after this call, not commands already waiting for a reply.
     */
    @Override
    public void updateAckTimeOut() {
        ackTimeout = Utility.getPreferenceAckTimeout(mContext);
    }


    /**
     * Sends cycles and interval as decimal strings, for example cycles 10 and interval 30 become
     * {"10", "30"}. The same pattern is used as both the sent and the expected reply command ID.
     * The profile update and log entry happen before sending, so they are stored even when
     * sendCommand then returns a failure.
     */
    @Override
    public ReplyACK startContinueGPS(long trackerID, int cycles, int interval, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_WEBTRACEON,
                PATTERN_SET_WEBTRACEON,
                ackTimeout,
                new String[]{cycles + "", interval + ""});
        // The profile is read straight from the database and its fields are set at once, so the
        // tracker ID must already be stored.
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        // The product cycles * interval * 1000 is computed in int and only then widened to long for
        // the addition. For example, cycles = 10 and interval = 30 add 300,000 ms to the current
        // time. cycles * interval must stay at or below 2,147,483, or the product wraps and the end
        // time lands in the past.
        tracker.setContinueTracingEndTime(System.currentTimeMillis() + cycles * interval * 1000);
        // The interval is stored alongside the end time, and saveToDataBase writes both through
        // mContext.
        tracker.setContinueTracingInterval(interval);
        tracker.saveToDataBase(mContext);

        // createUserDataObject with the system log type yields the object that is cast to
        // LogEventProfile and filled below.
        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        // The arguments are log type, image type, priority and current time, then the title and a
        // summary formatted with the tracker's user name, then the user name again and two flags.
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_tracingOn_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_tracingOn_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        // The log entry is written before the command is sent, so it records the request whatever
        // sendCommand returns.
        trackerDB.createSystemLog(logDetail);

        return sendCommand(cmd, messageListner);
    }

    /**
     * Sends only the interval, for example 60 becomes {"60"}. Unlike the cycles variant, it leaves
     * the profile's end time and interval unchanged and only writes the log entry.
     */
    @Override
    public ReplyACK startContinueGPS(long trackerID, int interval, OnMessageAckListenerWithTimeOut messageListner) {


        Command cmd = new Command(
                trackerID,
                PATTERN_SET_WEBTRACEON,
                PATTERN_SET_WEBTRACEON,
                ackTimeout,
                new String[]{interval + ""});

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_tracingOn_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_tracingOn_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);

        return sendCommand(cmd, messageListner);
    }

    /**
     * Sends the interval as one decimal argument. It writes no log entry and does not touch the
     * stored profile.
     */
    @Override
    public ReplyACK changeGPSInterval(long trackerID, int interval, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_CYCLE,
                PATTERN_SET_CYCLE,
                ackTimeout,
                new String[]{interval + ""});
        return sendCommand(cmd, messageListner);
    }

    /**
     * Uses the same pattern and the same log texts as getGPRMC, so the two produce the same
     * command and log entry.
     */
    @Override
    public ReplyACK startSingleGPS(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GPRMC,
                PATTERN_GET_GPRMC,
                ackTimeout,
                null);

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_singleGPSXMPP_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_singleGPSXMPP_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);

        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK stopGPS(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_WEBTRACEOFF,
                PATTERN_SET_WEBTRACEOFF,
                ackTimeout,
                null);
        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_tracingOff_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_tracingOff_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);

        return sendCommand(cmd, messageListner);
    }

    /**
     * Same flow as startSingleGPS, but with the SMS "where" pattern. The log entry uses the
     * SMS_OUT image type instead of XMPP_OUT.
     */
    @Override
    public ReplyACK startSmsSingleGPS(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_SMS_WHERE,
                PATTERN_GET_SMS_WHERE,
                ackTimeout,
                null);

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.SMS_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_singleGPSSMS_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_singleGPSSMS_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);


        return sendCommand(cmd, messageListner);
    }

    /**
     * Sends the test pattern with no arguments and writes no log entry.
     */
    @Override
    public ReplyACK connectTest(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_TEST,
                PATTERN_SET_TEST,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setAutoAnswer(long trackerID, AutoAnswer operation,
                                  OnMessageAckListenerWithTimeOut messageListner) {
        // The AutoAnswer value supplies the pattern through convertToStandardProtocol, used for
        // both the sent and the expected reply command ID.
        Command cmd = new Command(
                trackerID,
                operation.convertToStandardProtocol(),
                operation.convertToStandardProtocol(),
                ackTimeout,
                null);
        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        // Only AUTO_PICK_NO_RING logs the "on" texts. Every other AutoAnswer value logs the "off"
        // texts.
        if (operation.equals(AutoAnswer.AUTO_PICK_NO_RING)) {
            logDetail.readProfile(
                    EventLogType.COMMUNICATION_LOG,
                    LogImageType.XMPP_OUT,
                    EventPriority.LevelTwo,
                    System.currentTimeMillis(),
                    mContext.getString(R.string.text_title_logEvent_autoAnwserOn_Request),
                    String.format(mContext.getString(R.string.text_summary_logEvent_autoAnwserOn_Request), tracker.getUserName()),
                    tracker.getUserName(),
                    false,
                    true);
        } else {
            logDetail.readProfile(
                    EventLogType.COMMUNICATION_LOG,
                    LogImageType.XMPP_OUT,
                    EventPriority.LevelTwo,
                    System.currentTimeMillis(),
                    mContext.getString(R.string.text_title_logEvent_autoAnwserOff_Request),
                    String.format(mContext.getString(R.string.text_summary_logEvent_autoAnwserOff_Request), tracker.getUserName()),
                    tracker.getUserName(),
                    false,
                    true);
        }
        trackerDB.createSystemLog(logDetail);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getAutoAnswer(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        // Query commands like this one carry no arguments (null) and write no log entry.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_QUERYAA,
                PATTERN_GET_QUERYAA,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getVersion(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_VER,
                PATTERN_GET_VER,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getTrackerPhone(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_TRACKERPHONE,
                PATTERN_GET_TRACKERPHONE,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setGEO(long trackerID, String latitude, String longitude,
                           String raidus, boolean outOfRangeAlert,
                           OnMessageAckListenerWithTimeOut messageListner) {
        // Arguments are sent in the order latitude, longitude, radius, then "true" or "false" from
        // Boolean.toString. The coordinate strings are passed through unchanged.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_GEO,
                PATTERN_SET_GEO,
                ackTimeout,
                new String[]{latitude, longitude, raidus, Boolean.toString(outOfRangeAlert)});

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_settingGeofence_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_settingGeofence_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);


        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setGEO(long trackerID, String latitude, String longitude,
                           String raidus, OnMessageAckListenerWithTimeOut messageListner) {

        // Delegates with outOfRangeAlert set to true, so this overload always asks for the
        // out-of-range alert.
        return setGEO(
                trackerID,
                latitude,
                longitude,
                raidus,
                true,
                messageListner);
    }

    @Override
    public ReplyACK getGEO(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GEO,
                PATTERN_GET_GEO,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setPhoneBook(long trackerID, int index, String phoneNumber,
                                 OnMessageAckListenerWithTimeOut messageListner) {
        // The index is sent as decimal text ahead of the number, for example index 2 becomes {"2",
        // phoneNumber}.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_PHONEBOOK,
                PATTERN_SET_PHONEBOOK,
                ackTimeout,
                new String[]{index + "", phoneNumber});

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_settingPhoneBook_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_settingPhoneBook_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);


        return sendCommand(cmd, messageListner);
    }


    @Override
    public ReplyACK getPhoneBook(long trackerID, int code,
                                 OnMessageAckListenerWithTimeOut messageListner) {
        // The code is sent as its decimal text.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_PHONEBOOK,
                PATTERN_GET_PHONEBOOK,
                ackTimeout,
                new String[]{code + ""});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setmovecall(long trackerID, String phoneNum,
                                OnMessageAckListenerWithTimeOut messageListner) {
        // The phone number is the single argument, and a log entry is written before sending.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_MOVECALL,
                PATTERN_SET_MOVECALL,
                ackTimeout,
                new String[]{phoneNum});

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_settingMovingCall),
                String.format(mContext.getString(R.string.text_summary_logEvent_settingMovingCall), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);


        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setmoveSMS(long trackerID, String phoneNum, GatewayType gateway,
                               OnMessageAckListenerWithTimeOut messageListner) {
        // The gateway is sent by its enum constant name, so renaming a GatewayType constant
        // changes the text sent to the tracker.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_MOVESMS,
                PATTERN_SET_MOVESMS,
                ackTimeout,
                new String[]{phoneNum, gateway.name()});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setSensorAlarmOn(long trackerID,
                                     OnMessageAckListenerWithTimeOut messageListner) {
        // Sends the moving-call-on pattern. The log entry uses the moving alert notice texts.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_MOVINGCALLON,
                PATTERN_SET_MOVINGCALLON,
                ackTimeout,
                null);

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_settingMovingAlertNotice_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_settingMovingAlertNotice_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);


        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setSensorAlarmOff(long trackerID,
                                      OnMessageAckListenerWithTimeOut messageListner) {
        // Writes the same moving alert notice title and summary as setSensorAlarmOn. Only the sent
        // pattern tells on and off apart.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_MOVINGCALLOFF,
                PATTERN_SET_MOVINGCALLOFF,
                ackTimeout,
                null);

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_settingMovingAlertNotice_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_settingMovingAlertNotice_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);

        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setLowBatteryAlarmOn(long trackerID, int lowBatty,
                                         OnMessageAckListenerWithTimeOut messageListner) {
        // The threshold is sent as its decimal text without range checks, unlike setSensitivity
        // and setRingVolume.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_LOWBAT,
                PATTERN_SET_LOWBAT,
                ackTimeout,
                new String[]{lowBatty + ""});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setLowBatteryAlarmOff(long trackerID,
                                          OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_CLBAT,
                PATTERN_SET_CLBAT,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK rebootBySMS(long trackerID, int timeSecond,
                                OnMessageAckListenerWithTimeOut messageListner) {
        String[] cmdArg;
        // Delays of 15 or less are raised to 15. For example, 5 sends "15" and 40 sends "40".
        if (timeSecond <= 15) {
            cmdArg = new String[]{"15"};
        } else {
            cmdArg = new String[]{timeSecond + ""};
        }
        Command cmd = new Command(
                trackerID,
                PATTERN_REBOOT_SMS,
                PATTERN_REBOOT_SMS,
                ackTimeout,
                cmdArg);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getGPRMC(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        // Logs with the single GPS XMPP texts, the same as startSingleGPS.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GPRMC,
                PATTERN_GET_GPRMC,
                ackTimeout,
                null);

        LogEventProfile logDetail = (LogEventProfile) SqlObject.
                createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
        TrackerProfile tracker = (TrackerProfile) trackerDB.getTrackerProfileByID(trackerID);
        logDetail.readProfile(
                EventLogType.COMMUNICATION_LOG,
                LogImageType.XMPP_OUT,
                EventPriority.LevelTwo,
                System.currentTimeMillis(),
                mContext.getString(R.string.text_title_logEvent_singleGPSXMPP_Request),
                String.format(mContext.getString(R.string.text_summary_logEvent_singleGPSXMPP_Request), tracker.getUserName()),
                tracker.getUserName(),
                false,
                true);
        trackerDB.createSystemLog(logDetail);


        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK checkFW(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_CHECKFW,
                PATTERN_GET_CHECKFW,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getGPSStatus(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GPSSTATUS,
                PATTERN_GET_GPSSTATUS,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getPowerSaving(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_POWERSAVING,
                PATTERN_GET_POWERSAVING,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setPowerSaving(long trackerID, boolean isAutoStop,
                                   OnMessageAckListenerWithTimeOut messageListner) {
        // Booleans are sent as "1" for true and "0" for false, as in the other on/off setters
        // here.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_POWERSAVING,
                PATTERN_SET_POWERSAVING,
                ackTimeout,
                new String[]{isAutoStop ? "1" : "0"});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setGPSPower(long trackerID, boolean isPowerOn,
                                OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_GPSPOWER,
                PATTERN_SET_GPSPOWER,
                ackTimeout,
                new String[]{isPowerOn ? "1" : "0"});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getSyncdata(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_SYNCDATA,
                PATTERN_GET_SYNCDATA,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK rebootByXMPP(long trackerID, int timeSecond, OnMessageAckListenerWithTimeOut messageListner) {
        String[] cmdArg;
        // Same clamp as rebootBySMS: a timeSecond of 0 sends "15" and 20 sends "20". Only the
        // pattern differs.
        if (timeSecond <= 15) {
            cmdArg = new String[]{"15"};
        } else {
            cmdArg = new String[]{timeSecond + ""};
        }
        Command cmd = new Command(
                trackerID,
                PATTERN_REBOOT,
                PATTERN_REBOOT,
                ackTimeout,
                cmdArg);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getCTversion(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        // Sends the same version pattern as getVersion.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_VER,
                PATTERN_GET_VER,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK upgradeFW(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_UPGRADEFW,
                PATTERN_UPGRADEFW,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getSilentmode(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_SILENTMODE,
                PATTERN_GET_SILENTMODE,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setSilentmode(long trackerID, boolean isEnable,
                                  OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_SILENTMODE,
                PATTERN_SET_SILENTMODE,
                ackTimeout,
                new String[]{isEnable ? "1" : "0"});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getSensitivity(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_SENSITIVITY,
                PATTERN_GET_SENSITIVITY,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setSensitivity(long trackerID, int level,
                                   OnMessageAckListenerWithTimeOut messageListner) {
        // Clamps the level to the range 1 to 30. For example, 45 sends "30", 0 sends "1" and 12
        // passes unchanged.
        if (level > 30) {
            level = 30;
        } else if (level < 1) {
            level = 1;
        }
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_SENSITIVITY,
                PATTERN_SET_SENSITIVITY,
                ackTimeout,
                new String[]{level + ""});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getGPGSV(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GPGSV,
                PATTERN_GET_GPGSV,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getime(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_TIME,
                PATTERN_GET_TIME,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getGPGSA(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GPGSA,
                PATTERN_GET_GPGSA,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getCellID(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_CELLID,
                PATTERN_GET_CELLID,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK poweroff(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_POWEROFF,
                PATTERN_POWEROFF,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getAutoPowerON(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_AUTOPOWERON,
                PATTERN_GET_AUTOPOWERON,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setAutoPowerON(long trackerID, boolean isEnable,
                                   OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_AUTOPOWERON,
                PATTERN_SET_AUTOPOWERON,
                ackTimeout,
                new String[]{isEnable ? "1" : "0"});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getRingVolume(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_RINGVOLUME,
                PATTERN_GET_RINGVOLUME,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setRingVolume(long trackerID, int level,
                                  OnMessageAckListenerWithTimeOut messageListner) {
        // Clamps the level to the range 0 to 6. For example, 9 sends "6" and -2 sends "0". Only
        // one of the two checks can change a given value.
        if (level > 6) {
            level = 6;
        }
        if (level < 0) {
            level = 0;
        }

        Command cmd = new Command(
                trackerID,
                PATTERN_SET_RINGVOLUME,
                PATTERN_SET_RINGVOLUME,
                ackTimeout,
                new String[]{level + ""});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getGSMSignal(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_GSMSIGNAL,
                PATTERN_GET_GSMSIGNAL,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getNetworkStatus(long trackerID,
                                     OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_NETWORKSTATE,
                PATTERN_GET_NETWORKSTATE,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK reConnect(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_RECONNECT,
                PATTERN_RECONNECT,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK updatePresence(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        Command cmd = new Command(
                trackerID,
                PATTERN_UPDATEPRESENCE,
                PATTERN_UPDATEPRESENCE,
                ackTimeout,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK setAPN(long trackerID, String apn,
                           OnMessageAckListenerWithTimeOut messageListner) {
        // The concatenation turns a null apn into the text "null". Any other value is sent as
        // given.
        Command cmd = new Command(
                trackerID,
                PATTERN_SET_APN,
                PATTERN_SET_APN,
                ackTimeout,
                new String[]{apn + ""});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK actionAlert(long trackerID, boolean isEnable,
                                OnMessageAckListenerWithTimeOut messageListner) {
        // The flag is encoded as "1" or "0" like the other boolean setters.
        Command cmd = new Command(
                trackerID,
                PATTERN_ACTALERT,
                PATTERN_ACTALERT,
                ackTimeout,
                new String[]{isEnable ? "1" : "0"});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK actionReport(long trackerID, OnMessageAckListenerWithTimeOut messageListner) {
        // Uses ACTION_REPORT_TIMEOUT instead of ackTimeout, so a later updateAckTimeOut does not
        // change this command's timeout.
        Command cmd = new Command(
                trackerID,
                PATTERN_ACTREPORT,
                PATTERN_ACTREPORT,
                ACTION_REPORT_TIMEOUT,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getLogListInfo(long trackerID,
                                   OnMessageAckListenerWithTimeOut messageListner) {
        // Also uses ACTION_REPORT_TIMEOUT, as do the log meta and log data requests below.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_LOGLIST,
                PATTERN_GET_LOGLIST,
                ACTION_REPORT_TIMEOUT,
                null);
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getLogMeta(long trackerID, String key,
                               OnMessageAckListenerWithTimeOut messageListner) {
        // The key is the only argument and is passed through unchanged.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_LOGMETA,
                PATTERN_GET_LOGMETA,
                ACTION_REPORT_TIMEOUT,
                new String[]{key});
        return sendCommand(cmd, messageListner);
    }

    @Override
    public ReplyACK getLogData(long trackerID, String key, int pageIndex,
                               OnMessageAckListenerWithTimeOut messageListner) {
        // Sends the key followed by the page index as decimal text, for example key "k" and page 3
        // become {"k", "3"}.
        Command cmd = new Command(
                trackerID,
                PATTERN_GET_LOGDATA,
                PATTERN_GET_LOGDATA,
                ACTION_REPORT_TIMEOUT,
                new String[]{key, pageIndex + ""});
        return sendCommand(cmd, messageListner);
    }

}
