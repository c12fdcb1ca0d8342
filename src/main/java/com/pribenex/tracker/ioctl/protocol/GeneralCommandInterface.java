/*
 * Declares turning a Command plus data, or a MessageData package, into a ReplyACK, and testing raw
 * data against a gateway type.
 */
package com.pribenex.tracker.ioctl.protocol;

public interface GeneralCommandInterface {
    public RemoteServicesProtocol.ReplyACK getCommand(Command command, String[] data);

    public RemoteServicesProtocol.ReplyACK parsePackage(MessageData messageData);

    public boolean camparePattern(String rawData, RemoteServicesProtocol.GatewayType gatewayType);
}
