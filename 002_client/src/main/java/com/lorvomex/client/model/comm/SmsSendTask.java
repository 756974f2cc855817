package com.lorvomex.client.model.comm;

import com.lorvomex.client.Controller;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Generic asynchronous Sms send to a given phone number
 */
public class SmsSendTask extends CommTask implements Runnable{

    private String port;
    private Vector phoneNumbers;
    private Vector ports;
    private Vector messages;
    private String requestId;
    private int errorCode;
    private static final Controller controller = Controller.getInstance();
    public static final String smscAddress = System.getProperty("wireless.messaging.sms.smsc");
    public static boolean enabled = false;

    /**
     * 
     * @param phoneNumbers a <code>Vector</code> containing the
     *            <code>Phone Numbers</code> the messages are sent to.
     * @param messages a <code>Vector</code> containing a
     *            <code>SMS messages</code> to be send resp to each phone
     *            numbers in the phoneNumbers vector.
     * @param ports a <code>Vector</code> containing a
     *            <code>WMA PORT</code> for each phone number in the
     *            phoneNumbers vector.
     * @param requestId an <code>id</code> of the request to track the
     *            request from the command queue
     */
    public SmsSendTask(final Vector phoneNumbers, final Vector messages,
            final Vector ports, final String requestId) {
        super("0", null, null);
        this.phoneNumbers = phoneNumbers;
        this.messages = messages;
        this.ports = ports;
        this.requestId = requestId;
        errorCode = -1;
    }

    public short getType() {
        return CommTask.TYPE_SMS;
    }

    public void run() {
        if (phoneNumbers != null) {
            final int size = phoneNumbers.size();
            for (int index = 0; index < size && errorCode == -1; index++) {
                String phoneNumber = (String) phoneNumbers.elementAt(index);
                final String portValue = (String) ports.elementAt(index);
                final String message = (String) messages.elementAt(index);
                MessageConnection clientConnection = null;
                if (phoneNumber != null && phoneNumber.trim().length() > 0) {
                    
                    phoneNumber = formatNumber(phoneNumber);
                    final StringBuffer msgAddress = new StringBuffer("sms://");
                    msgAddress.append(phoneNumber);
                    if (portValue != null && !"".equals(portValue)
                            && !"NONE".equals(portValue)) {
                        
                        msgAddress.append(":");
                        msgAddress.append(portValue);
                    }
                    
                    
                    try {
                    	//connecting to the Sms network.
                        clientConnection = (MessageConnection) Connector
                                .open(msgAddress.toString());
                        //associating the text message object with the clientconnection
                        //establised to the network
                        final TextMessage smsClientMessage = (TextMessage) clientConnection
                                .newMessage(MessageConnection.TEXT_MESSAGE);
                        //setting the payload description in the message object to be sent
                        smsClientMessage.setPayloadText(message.toString());
                        //sending the message
                        clientConnection.send(smsClientMessage);
                        //Call back notification of status
                        final int percent = 100 * (index + 1) / size;
                        notifyProgress("" + percent);
                    } catch (final SecurityException securityException) {
                        errorCode = 1010;
                        reportError(securityException.getMessage() + " "
                                + securityException.getClass());
                    } catch (final IllegalArgumentException illegalAgrException) {
                        errorCode = 1011;
                        reportError(illegalAgrException.getMessage() + " "
                                + illegalAgrException.getClass());
                    } catch (final InterruptedIOException timeoutException) {
                        errorCode = 1012;
                        reportError(timeoutException.getMessage() + " "
                                + timeoutException.getClass());
                    } catch (final IOException ioException) {
                        errorCode = 1013;
                        reportError(ioException.getMessage() + " "
                                + ioException.getClass());
                    } catch (final Exception e) {
                        errorCode = 1014;
                        reportError(e.getMessage() + " " + e.getClass());
                    } finally {
                        if (null != clientConnection) {
                            try {
                                clientConnection.close();
                            } catch (final Exception e) {
                                errorCode = 1014;
                                reportError("Message Connection close failed. " + 
                                        e.getMessage() + " " +e.getClass());
                            }
                        }
                    }
                } else {
                    errorCode = 1014;
                    reportError("No phone number specified");
                }
            }
            if (errorCode == -1) {
                /*
                 * If no application generated exception, notify success to the
                 * Command Queue through controller
                 */
                Controller.getInstance().enqueueCommands(
                        "pag_hnd(iSMSDONE)#msg_remove(" + requestId + ")");
            }
        } else {
            /*
             * specifying the application error that no phone number was
             * specified to send message
             */
            errorCode = 1014;
            reportError("No phone number specified");
        }
    }

    /**
     * Prefixes a 10 digit number with "+1" and an 11 digit number starting
     * with '1' with "+".
     * 
     * @param number the phone number
     * @return the number in international form
     */
    private static String formatNumber(String number) {
        final int length = number.length();
        final StringBuffer buffer = new StringBuffer(11);
        if (length == 10) {
            buffer.append("+1");
        } else if (length == 11 && number.charAt(0) == '1') {
            buffer.append("+");
        }
        buffer.append(number);
        return buffer.toString();
    }

    /**
     * this method is used to report the message send status and waits until
     * it is notified.
     * 
     * @param status a <code>String</code> value, having the percentage of
     *            messages sent.
     */
    private void notifyProgress(final String status) {
        synchronized (this) {
            
        	controller.enqueueCommands("msg_update(" + requestId + "," + status
                            + ")#msg_notify(" + requestId + ")");
                    try {
                        wait();
                    } catch (final Exception e) {
                        // Do nothing
                    }
        	}
    }

    /**
     * Sends the error information of this request to the Command Queue.
     * 
     * @param logError the error message
     */
    private void reportError(final String logError) {
        controller.enqueueCommands("mem_set(~ERR_CLASS,"
                + "02" + ",~ERR_CODE,"
                + errorCode + ",~MSG_REQUEST_ID,"
                + requestId + ",~ERR_MSG," + logError + ")#pag_hnd(iERROR)#");
        
    }

}
