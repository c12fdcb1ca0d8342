/*
 * Keeps one lazily created registry that maps vendor IDs to Protocol implementations. It forwards
 * command building and message parsing to the protocol registered for the given vendor. Only the
 * ST vendor is registered, so any other vendor finds no protocol.
 */
package com.pribenex.tracker.ioctl.protocol;

import java.util.Hashtable;

public class ProtocolManagement {
    private static ProtocolManagement trackerManagement;
    private Hashtable<RemoteServicesProtocol.VenderID, Protocol> protocolPool;

    private ProtocolManagement() {
        protocolPool = new Hashtable<RemoteServicesProtocol.VenderID, Protocol>();
        protocolPool.put(RemoteServicesProtocol.VenderID.ST, new STOneCommandProtocol());
    }

    /**
     * Static synchronized, so it locks the class, the same lock onDestory takes before clearing
     * the instance.
     */
    public static synchronized ProtocolManagement getInstance() {
        if (trackerManagement == null) {
            trackerManagement = new ProtocolManagement();
        }
        return trackerManagement;
    }

    /**
     * Afterwards the old instance's pool is null, so holders must call getInstance again, which
     * builds a fresh registry.
     */
    public synchronized void onDestory() {
        synchronized (ProtocolManagement.class) {
            trackerManagement = null;
            protocolPool.clear();
            protocolPool = null;
        }
    }

    public RemoteServicesProtocol.ReplyACK getCommand(RemoteServicesProtocol.VenderID venderID, Command command) {
        return protocolPool.get(venderID).getCommand(command, command.getCommandArgs());
    }

    public RemoteServicesProtocol.ReplyACK parseMessage(MessageData messageData) {
        return protocolPool.get(messageData.getVenderID()).parseMessage(messageData);
    }
}
