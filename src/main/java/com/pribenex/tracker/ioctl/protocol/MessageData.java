/*
 * Holds one message exchanged with a tracker as public fields with matching getters and setters.
 * The fields are the private ID, send and reply command IDs, gateway and vendor, time, phone,
 * content, ack type, an Android Bundle of ack data, an interpretation text and a sub ID. Nested
 * enums list ack types, ack data entries, GPS source kinds and battery levels.
 * ProtocolManagement.parseMessage picks the vendor protocol by getVenderID(), so venderID must be
 * set before a message is parsed. Neither constructor sets the command IDs, so setSendCommand and
 * setBackCommand must run before the getFull…WithSubID methods.
 */
package com.pribenex.tracker.ioctl.protocol;

import android.os.Bundle;

import java.io.Serializable;

public class MessageData implements Serializable {
    /**
     * Fixes the serialization stream version, so serialized instances stay readable after edits to
     * this class that keep the fields compatible.
     */
    private static final long serialVersionUID = 6283193920340534241L;
    /**
     * A long, although both constructors accept an int and widen it.
     */
    public long privateID;
    public StandardProtocol sendCommandID;
    public StandardProtocol backCommandID;
    public RemoteServicesProtocol.GatewayType gatewayType;
    public RemoteServicesProtocol.VenderID venderID;
    public long cmdTime;
    public String userPhone;
    public String cmdContent;
    /**
     * Starts as STATE_NONE rather than null; the four-argument constructor also passes STATE_NONE
     * explicitly.
     */
    public AckType ackType = AckType.STATE_NONE;
    public Bundle ackData;
    /**
     * Defaults to "Unknown", and neither constructor changes it.
     */
    public String interpretationMessage = "Unknown";
    /**
     * Empty by default, so the full command strings reduce to the bare command ID text.
     */
    public String subID = "";

    /**
     * Constants fall into STATE_ and EVENT_ prefixes. Java serializes enum values by name, so
     * renaming a constant breaks reading previously serialized MessageData, while adding or
     * reordering constants does not.
     */
    public enum AckType {
        STATE_NONE,
        STATE_OK,
        STATE_GPS,
        STATE_SPEED,
        STATE_TIME,
        STATE_VERSION,
        STATE_GET_DATA,
        STATE_INVALID_GPS,
        STATE_PHONE_ONE,
        STATE_PHONE_TWO,
        STATE_PHONE_THREE,
        STATE_PHONE_FOUR,
        STATE_PRESENCE,
        EVENT_GEO_TRIGGER,
        EVENT_SOS,
        EVENT_LOW_BAT,
        EVENT_CONTINUE_GPS,
        EVENT_END_GPS,
        EVENT_ONLINE_INFO,
        EVENT_GPS_INFO,
        EVENT_MOVING_INFO,
        EVENT_CHANNEL_INFO,
        EVENT_BAT_INFO,
        EVENT_DISCONNECT_INFO,
        EVENT_SERVER_MAINTEN,
        EVENT_BC_FWVER,
        EVENT_BC_SOS,
        EVENT_BC_PWCUT,
        EVENT_BC_GPS
    }

    public enum PresenceAckData {
        CONNECTION_STATE,
        SENSOR_STATE,
        GPS_STATE,
        CHANNEL_STATE,
        BAT_STATE
    }

    public enum AckData {
        DATA_KEY_GPS_LAT,
        DATA_KEY_GPS_LON,
        DATA_KEY_GPS_RANGE,
        DATA_KEY_GEO_ONOFF,
        DATA_KEY_GPS_SOURCE_TYPE,
        DATA_KEY_SPEED,
        DATA_KEY_ORIENTATION,
        DATA_KEY_TIME,
        DATA_KEY_VERSION,
        DATA_KEY_PHONEBOOK_NUMBER,
        DATA_KEY_DATA_ONE,
        DATA_KEY_DATA_TWO,
        DATA_KEY_GPS_DIRECTIONNS,
        DATA_KEY_GPS_DIRECTIONEW,
        DATA_KEY_STATUS_LOCATION,
        DATA_KEY_STATUS_POWER,
        DATA_KEY_STATUS_SAVEMODE,
        DATA_KEY_SYNCDATA,
        DATA_KEY_STATUS_SENSOR,
        DATA_KEY_STATUS_SENSITIVITY,
        DATA_KEY_GPGSV_SATELLITEDATA,
        DATA_KEY_GPGSA_SATELLITEDATA,
        DATA_KEY_UTCTIME,
        DATA_KEY_LOCALETIME,
        DATA_KEY_CELL_ID,
        DATA_KEY_CELL_MCC,
        DATA_KEY_CELL_MNC,
        DATA_KEY_CELL_LAC,
        DATA_KEY_RINGVOLUME,
        DATA_KEY_GSMSIGNAL,
        DATA_KEY_NETWORKSTATE,
        //for maintanence
        DATA_KEY_MAINTEN_START,
        DATA_KEY_MAINTEN_LENGTH,
        //for data logger
        DATA_KEY_LOGGER_TOTALLINE,
        DATA_KEY_LOGGER_COUNTPERLINE,
        DATA_KEY_LOGGER_INTERVALPERCOUNT,
        DATA_KEY_LOGGER_HEADER_TIME,
        DATA_KEY_LOGGER_HEADER_LINE,
        DATA_KEY_LOGGER_STATE,
        DATA_KEY_LOGGER_POINTDATA
    }

    public enum GPSType {
        GPS_SATELLITE, CELL_ID, NETWORK, WIFI
    }

    public enum BatteryLevel {
        BAT0, BAT1, BAT2, BAT3, BAT4, BAT5, FULL, AC
    }

    /**
     * Leaves every field at its default: zero ID and time, null references, STATE_NONE, "Unknown"
     * and an empty sub ID.
     */
    public MessageData() {
    }

    /**
     * Sets every field except the two command IDs, the interpretation message and the sub ID,
     * which keep their defaults. pckData is stored as the given Bundle reference.
     */
    public MessageData(int privateID, RemoteServicesProtocol.GatewayType gatewayType,
                       RemoteServicesProtocol.VenderID vendorID, String contactNumber,
                       String commandContent, AckType ackType, Bundle pckData,
                       long requestTime) {
        this.privateID = privateID;
        this.gatewayType = gatewayType;
        this.venderID = vendorID;
        this.userPhone = contactNumber;
        this.cmdContent = commandContent;
        this.ackType = ackType;
        this.ackData = pckData;
        this.cmdTime = requestTime;
    }

    /**
     * Delegates with a null phone, content and ack data and with STATE_NONE, so only the ID,
     * gateway, vendor and time are set.
     */
    public MessageData(int privateID, RemoteServicesProtocol.GatewayType gatewayType,
                       RemoteServicesProtocol.VenderID vendorID, long requestTime) {
        this(privateID, gatewayType, vendorID, null, null, AckType.STATE_NONE, null, requestTime);
    }

    public long getPrivateID() {
        return privateID;
    }

    public void setPrivateID(long privateID) {
        this.privateID = privateID;
    }

    public StandardProtocol getSendCommand() {
        return sendCommandID;
    }

    public void setSendCommand(StandardProtocol sendCommand) {
        this.sendCommandID = sendCommand;
    }

    public StandardProtocol getBackCommand() {
        return backCommandID;
    }

    public void setBackCommand(StandardProtocol backCommand) {
        this.backCommandID = backCommand;
    }

    public RemoteServicesProtocol.GatewayType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(RemoteServicesProtocol.GatewayType gatewayType) {
        this.gatewayType = gatewayType;
    }

    public RemoteServicesProtocol.VenderID getVenderID() {
        return venderID;
    }

    public void setVenderID(RemoteServicesProtocol.VenderID venderID) {
        this.venderID = venderID;
    }

    public long getCmdTime() {
        return cmdTime;
    }

    public void setCmdTime(long cmdTime) {
        this.cmdTime = cmdTime;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getCmdContent() {
        return cmdContent;
    }

    public void setCmdContent(String cmdContent) {
        this.cmdContent = cmdContent;
    }

    public AckType getAckType() {
        return ackType;
    }

    public void setAckType(AckType ackType) {
        this.ackType = ackType;
    }

    public Bundle getAckData() {
        return ackData;
    }

    public void setAckData(Bundle ackData) {
        this.ackData = ackData;
    }

    public String getInterpretationMessage() {
        return interpretationMessage;
    }

    public void setInterpretationMessage(String interpretationMessage) {
        this.interpretationMessage = interpretationMessage;
    }

    public String getSubID() {
        return subID;
    }

    public void setSubID(String subID) {
        this.subID = subID;
    }

    /**
     * Throws NullPointerException when sendCommandID was never set; with sub ID "" it returns just
     * the ID's toString().
     */
    public String getFullSendCommandStringWithSubID() {
        return sendCommandID.toString() + subID;
    }

    /**
     * Works like the send version but is built from backCommandID.
     */
    public String getFullBackCommandStringWithSubID() {
        return backCommandID.toString() + subID;
    }

}
