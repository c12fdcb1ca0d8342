/*
 * Base for messages carried in an Android Bundle or Message: a subclass fills the Bundle through
 * getBundle and reads it back through readMessageData, while the base adds the MsgType name under
 * a fixed key. parseMessageObj reads that key, asks CreateMessageObj for an object of that type
 * and, if one comes back, lets it read the rest of the Bundle.
 */
package com.pribenex.tracker.ioctl.message;

import android.os.Bundle;
import android.os.Message;

public abstract class MessageObject {

    public static enum DefaultKey {
        CMD, ONE, TWO, THREE, FOUR, FIVE, SiX, SEVEN, EIGHT
    }

    public static enum MsgType {
        MSG_ARRIVE,
        MSG_HELLO_MESSAGE
    }

    private static final String MSG_TYPE_KEY = "msg_type_key";
    private MsgType msgType;

    public MessageObject(MsgType msgType) {
        this.msgType = msgType;
    }

    public static MessageObject CreateMessageObj(MsgType msgType) {
        switch (msgType) {
            case MSG_HELLO_MESSAGE:
                break;

            case MSG_ARRIVE:
                break;
            default:
                break;
        }
        return null;
    }

    protected MsgType getMsgType() {
        return msgType;
    }

    public Bundle packageMessage() {
        Bundle b = getBundle();
        b.putString(MSG_TYPE_KEY, getMsgType().toString());
        return b;
    }
    public void packageMessage(Message msg) {
        // msg.what holds the enum ordinal, so reordering MsgType changes the value receivers see.
        msg.what = msgType.ordinal();
        Bundle b = getBundle();
        b.putString(MSG_TYPE_KEY, getMsgType().toString());
        msg.setData(b);
    }

    public static MessageObject parseMessageObj(Bundle b) {
        // Without the type key there is nothing to choose an object by, so null is returned.
        if (b.getString(MSG_TYPE_KEY) == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException if the stored name matches no MsgType.
        MsgType type = MsgType.valueOf(b.getString(MSG_TYPE_KEY));
        MessageObject obj = CreateMessageObj(type);
        if (b != null && obj != null) {
            obj.readMessageData(b);
        }
        return obj;
    }
    public static MessageObject parseMessageObj(Message msg) {
        Bundle b = msg.getData();
        return parseMessageObj(b);
    }


    protected abstract Bundle getBundle();

    public abstract void readMessageData(Bundle b);
}
