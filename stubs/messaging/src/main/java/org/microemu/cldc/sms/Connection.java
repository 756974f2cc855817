/*
 * Stand-in for the phone's SMS device (JSR-120 is not served): MicroEmulator's Connector opens
 * "sms://<number>[:<port>]" through this class. Sending writes the address and the text as one
 * line to the file named by the system property "sms.out" (appended), or to stdout without it.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection connection = new Connection();
        connection.address = name.startsWith("sms://") ? name.substring(6) : name;
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String line = "SMS to " + address + ": " + ((TextMessage) message).getPayloadText();
        String file = System.getProperty("sms.out");
        if (file == null) {
            System.out.println(line);
        } else {
            Writer out = new FileWriter(file, true);
            out.write(line + "\n");
            out.close();
        }
    }

    public void close() throws IOException {
    }
}
