/*
 * Carries one outgoing tracker command. The tracker key, the send and expected reply command IDs,
 * the timeout and the argument array are set at construction. Gateway, receiver account, content,
 * ack type and sub ID are filled in later through setters.
 * setReceiverAccountString(TrackerProfile) gets the receiver account from the gateway, so
 * setGatewayChannel must be called first. The two getFull…WithSubID methods join a command ID's
 * text with the sub ID.
 */
package com.pribenex.tracker.ioctl.protocol;

import com.pribenex.tracker.database.sqldata.TrackerProfile;

public class Command {
    private long trackerKey;
    private String receiverAccountString;
    private String xmppDomain;
    private StandardProtocol sendCommandID;
    private StandardProtocol backCommandID;
    private RemoteServicesProtocol.GatewayType gatewayChannel;
    private String commandContent;
    private int timeOut;
    private String[] commandArgs;
    /**
     * Null until setAckType is called, because the constructor leaves it unset.
     */
    private MessageData.AckType ackType;
    /**
     * Defaults to the empty string, so the full command strings equal the bare command ID text
     * until a sub ID is set.
     */
    public String subID = "";

    /**
     * Stores commandArgs by reference without copying it, so later changes to the caller's array
     * show through getCommandArgs.
     */
    public Command(long trackerID,
                   StandardProtocol sendCommandID, StandardProtocol backCommandID,
                   int timeOut, String[] commandArgs) {
        this.trackerKey = trackerID;
        this.sendCommandID = sendCommandID;
        this.backCommandID = backCommandID;
        this.timeOut = timeOut;
        this.commandArgs = commandArgs;
    }

    /**
     * Returns false without touching any field when the gateway channel or the profile is null.
     * Otherwise it asks the gateway for the account and overwrites xmppDomain from the profile. It
     * returns true only when the account is non-null, so a false result can still leave a null
     * account and a fresh domain stored.
     */
    public boolean setReceiverAccountString(TrackerProfile trackerProfile) {
        if (gatewayChannel != null && trackerProfile != null) {
            receiverAccountString = gatewayChannel.getReceiverAccouontString(trackerProfile);
            xmppDomain = trackerProfile.getXmppDomain();
            return (receiverAccountString != null);
        }
        return false;
    }

    public long getTrackerID() {
        return this.trackerKey;
    }

    public String getReceiverAccountString() {
        return receiverAccountString;
    }

    public String getXmppDomainString() {
        return xmppDomain;
    }

    /**
     * Overload that sets the account directly and leaves xmppDomain as it was.
     */
    public void setReceiverAccountString(String accountKey) {
        this.receiverAccountString = accountKey;
    }

    public void setTrackerID(long trackerID) {
        this.trackerKey = trackerID;
    }

    public StandardProtocol getSendCommandID() {
        return sendCommandID;
    }

    public void setSendCommandID(StandardProtocol commandID) {
        this.sendCommandID = commandID;
    }

    public RemoteServicesProtocol.GatewayType getGatewayChannel() {
        return gatewayChannel;
    }

    public void setGatewayChannel(RemoteServicesProtocol.GatewayType gatewayChannel) {
        this.gatewayChannel = gatewayChannel;
    }

    public String getCommandContent() {
        return commandContent;
    }

    public void setCommandContent(String commandContent) {
        this.commandContent = commandContent;
    }

    public StandardProtocol getBackCommandID() {
        return backCommandID;
    }

    public void setBackCommandID(StandardProtocol backCommandID) {
        this.backCommandID = backCommandID;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String[] getCommandArgs() {
        return commandArgs;
    }

    public void setCommandArgs(String[] commandArgs) {
        this.commandArgs = commandArgs;
    }

    public MessageData.AckType getAckType() {
        return ackType;
    }

    public void setAckType(MessageData.AckType ackType) {
        this.ackType = ackType;
    }

    public String getSubID() {
        return subID;
    }

    public void setSubID(String subID) {
        this.subID = subID;
    }

    /**
     * Needs sendCommandID to be non-null; for example, an ID whose toString() is "X" with sub ID
     * "2" gives "X2".
     */
    public String getFullSendCommandStringWithSubID() {
        return sendCommandID.toString() + subID;
    }

    /**
     * Joins the expected reply ID with the sub ID in the same way; backCommandID must be non-null.
     */
    public String getFullBackCommandStringWithSubID() {
        return backCommandID.toString() + subID;
    }
}
