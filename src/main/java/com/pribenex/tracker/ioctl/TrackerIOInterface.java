/*
 * Declares the operations a tracker I/O layer offers, each addressed to one tracker by a long ID:
 * queries of its state, actions on the tracker, and changes to its settings. Most calls take an
 * OnMessageAckListenerWithTimeOut and return a ReplyACK, so a result comes back from the call
 * itself besides whatever the listener later receives. That listener is the type
 * WaitTrackerAckThread reports to, which can deliver the reply, a remaining-time update each
 * second, a time-out or a send failure. The interface also inherits RemoteServicesProtocol and
 * exposes the MessageListenerTool that reply waiters register with.
 */
package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;

public interface TrackerIOInterface extends RemoteServicesProtocol {

    /**
     * Takes no arguments and returns nothing, so whatever it updates has to come from state the
     * implementation already holds.
     */
    public abstract void updateAckTimeOut();

    // Get device information
    public abstract ReplyACK getCTversion(long trackerID,
                                          OnMessageAckListenerWithTimeOut callback);

    /**
     * Like the getters around it, this takes only the tracker ID and the listener, so what is
     * asked for is fixed by the method itself and no query options can be passed.
     */
    public abstract ReplyACK getCellID(long trackerID,
                                       OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getGPSStatus(long trackerID,
                                          OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getGEO(long trackerID, OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getGSMSignal(long trackerID,
                                          OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getGPRMC(long trackerID,
                                      OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getGPGSA(long trackerID,
                                      OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getGPGSV(long trackerID,
                                      OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getNetworkStatus(long trackerID,
                                              OnMessageAckListenerWithTimeOut callback);

    /**
     * Takes no file name, unlike getLogData and getLogMeta below, which both start from a named
     * file.
     */
    public abstract ReplyACK getLogListInfo(long trackerID,
                                            OnMessageAckListenerWithTimeOut callback);

    /**
     * startFileName names the file to start from and fileSeq is an extra int passed with it;
     * getLogMeta takes the same start name without the sequence number.
     */
    public abstract ReplyACK getLogData(long trackerID, String startFileName,
                                        int fileSeq, OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getLogMeta(long trackerID, String startFileName,
                                        OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK getTrackerPhone(long trackerID,
                                             OnMessageAckListenerWithTimeOut callback);

    // end------------get information from tracker---------

    // start-------do something---------
    // do something on Tracker
    public abstract ReplyACK startContinueGPS(long trackerID, int cycles,
                                              int interval, OnMessageAckListenerWithTimeOut callback);

    /**
     * Overload of startContinueGPS without the cycles argument, so only the interval is given and
     * the count used is left to the implementation.
     */
    public abstract ReplyACK startContinueGPS(long trackerID, int interval,
                                              OnMessageAckListenerWithTimeOut callback);

    /**
     * Counterpart of startSmsSingleGPS below, which the existing note says sends the same start
     * over SMS; this one names no channel.
     */
    public abstract ReplyACK startSingleGPS(long trackerID,
                                            OnMessageAckListenerWithTimeOut callback);

    /**
     * 这里的sms，是指用sms远程发送启动单次gps的命令。
     * @param trackerID
     * @param callback
     * @return
     */
    public abstract ReplyACK startSmsSingleGPS(long trackerID,
                                               OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK stopGPS(long trackerID, OnMessageAckListenerWithTimeOut callback);

    /**
     * Neither upgradeFW nor checkFW takes a file or version argument, so any firmware data has to
     * be found by the implementation or the tracker.
     */
    public abstract ReplyACK upgradeFW(long trackerID, OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK checkFW(long trackerID, OnMessageAckListenerWithTimeOut callback);


    /**
     * Same timeSecond as rebootBySMS; the two differ only in the channel the name gives.
     */
    public abstract ReplyACK rebootByXMPP(long trackerID, int timeSecond,
                                          OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK rebootBySMS(long trackerID, int timeSecond,
                                         OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK connectTest(long trackerID,
                                         OnMessageAckListenerWithTimeOut callback);

    public abstract ReplyACK reConnect(long trackerID,
                                       OnMessageAckListenerWithTimeOut callback);


    public abstract ReplyACK updatePresence(long trackerID,
                                            OnMessageAckListenerWithTimeOut callback);

    /**
     * Has no separate tracker ID, so which tracker it addresses is left to what the
     * DeviceInfoProfile carries.
     */
    public abstract ReplyACK sendCommand(DeviceInfoProfile info,
                                         OnMessageAckListenerWithTimeOut callback);

    /**
     * WaitTrackerAckThread reads the tracker ID, time-out, ack type and reply command ID from this
     * same Command type, so one object carries what a reply wait needs.
     */
    public abstract ReplyACK sendCommand(Command command,
                                         OnMessageAckListenerWithTimeOut callback);

    /**
     * WaitTrackerAckThread registers itself on this MessageListenerTool per tracker ID to receive
     * incoming messages, so code that waits for replies must use this same instance.
     */
    public abstract MessageListenerTool getMessageListenerUtility();

    /**
     * Takes no tracker ID or listener, so it acts on the implementation as a whole rather than on
     * one tracker.
     */
    public abstract void onDestroy();

    /**
     * Declared without abstract, as are getAutoAnswer and getSilentmode next to it; interface
     * methods are abstract anyway, so nothing differs.
     */
    public ReplyACK getSensitivity(long trackerID,
                                   OnMessageAckListenerWithTimeOut callBack);

    public ReplyACK getAutoAnswer(long trackerID,
                                  OnMessageAckListenerWithTimeOut callBack);

    public ReplyACK getSilentmode(long trackerID,
                                  OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK getRingVolume(long trackerID,
                                           OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK getSyncdata(long trackerID,
                                         OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK getAutoPowerON(long trackerID,
                                            OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK getVersion(long trackerID,
                                        OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK getPowerSaving(long trackerID,
                                            OnMessageAckListenerWithTimeOut callBack);

    // setting function
    // end-----get information from tracker-----

    public abstract ReplyACK setSensitivity(long trackerID, int sensitivity,
                                            OnMessageAckListenerWithTimeOut callBackWithTimeOut);

    /**
     * Takes an AutoAnswer value where setSilentmode and setGPSPower below take a plain boolean.
     */
    public abstract ReplyACK setAutoAnswer(long trackerID,
                                           AutoAnswer autoAnswerFuntion,
                                           OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK setSilentmode(long trackerID, boolean enable,
                                           OnMessageAckListenerWithTimeOut callBackWithTimeOut);

    public abstract ReplyACK setGPSPower(long trackerID, boolean enable,
                                         OnMessageAckListenerWithTimeOut callBackWithTimeOut);

    /**
     * Reads one phone-book entry chosen by index; setPhoneBook writes an entry at an index with a
     * phone string, so both must agree on how entries are numbered.
     */
    public abstract ReplyACK getPhoneBook(long trackerID, int index,
                                          OnMessageAckListenerWithTimeOut callBackWithTimeOut);

    public abstract ReplyACK setPhoneBook(long trackerID, int index, String phone,
                                          OnMessageAckListenerWithTimeOut callBackWithTimeOut);

    /**
     * Paired with getRingVolume above; the volume is an int and this signature sets no range for
     * it.
     */
    public abstract ReplyACK setRingVolume(long trackerID, int ringVolume,
                                           OnMessageAckListenerWithTimeOut callBack);

    /**
     * actionAlert is switched by a boolean, while actionReport below takes no argument.
     */
    public abstract ReplyACK actionAlert(long trackerID, boolean turnOnAlert,
                                         OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK actionReport(long trackerID,
                                          OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK getime(long trackerID,
                                    OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK setPowerSaving(long trackerID, boolean enable,
                                            OnMessageAckListenerWithTimeOut callBackWithTimeOut);

    /**
     * The APN setting is a single String, so its format is the caller's to get right.
     */
    public abstract ReplyACK setAPN(long trackerID, String apnSetting,
                                    OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK setAutoPowerON(long trackerID,
                                            boolean isEnable, OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK poweroff(long trackerID,
                                      OnMessageAckListenerWithTimeOut callBack);


    /**
     * latitude and longitude are strings, so number format and range are not checked by this signature;
     * callers must pass them in the form the tracker expects.
     */
    public abstract ReplyACK setGEO(long trackerID, String latitude, String longitude,
                                    String radius, OnMessageAckListenerWithTimeOut callBack);

    /**
     * Same as the setGEO above, with an added boolean for the out-of-range alert.
     */
    public abstract ReplyACK setGEO(long trackerID, String latitude, String longitude,
                                    String radius, boolean outOfRangeAlert,
                                    OnMessageAckListenerWithTimeOut callBack);

    /**
     * Changes only the interval, with no cycles argument, as in the shorter startContinueGPS
     * overload.
     */
    public abstract ReplyACK changeGPSInterval(long trackerID,
                                               int interval,
                                               OnMessageAckListenerWithTimeOut callBack);

    /**
     * Only the phone number is set here; setmoveSMS below needs a GatewayType as well.
     */
    public abstract ReplyACK setmovecall(long trackerID,
                                         String phone,
                                         OnMessageAckListenerWithTimeOut callBack);

    /**
     * Besides the phone number, the gateway type has to be chosen by the caller.
     */
    public abstract ReplyACK setmoveSMS(long trackerID,
                                        String phoneNum, GatewayType gatewayType,
                                        OnMessageAckListenerWithTimeOut callBack);

    /**
     * percent is an int that this signature does not range-check; setLowBatteryAlarmOff turns the
     * alarm off without one.
     */
    public abstract ReplyACK setLowBatteryAlarmOn(long trackerID,
                                                  int percent,
                                                  OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK setLowBatteryAlarmOff(long trackerID,
                                                   OnMessageAckListenerWithTimeOut callBack);

    /**
     * Unlike the low-battery alarm, the sensor alarm takes no level: it is only switched on or
     * off.
     */
    public abstract ReplyACK setSensorAlarmOn(long trackerID,
                                              OnMessageAckListenerWithTimeOut callBack);

    public abstract ReplyACK setSensorAlarmOff(long trackerID,
                                               OnMessageAckListenerWithTimeOut callBack);

}
