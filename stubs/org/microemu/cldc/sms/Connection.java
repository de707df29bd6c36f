// Stand-in for the phone's SMS service: MicroEmulator opens this class for "sms://" addresses.
// It sends nothing anywhere and grants nothing; each message is printed and kept in SENT.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Every message sent in this VM, as "address text". */
    public static final List<String> SENT = new Vector<String>();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        String sent = address + " " + ((Text) message).text;
        System.out.println("SMS to " + sent);
        SENT.add(sent);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
