package com.lorvomex.client.model.comm;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.ContentCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * <p>
 * Generic asynchronous HTTP request to the content server.
 * </p>
 */
public class HttpRequestTask extends CommTask implements Runnable {
    private String url;
    private byte[] requestBody;
    private boolean retryOnFail = false;
    /** Adding an request id to identify the particular request in command queue */
    private String requestId;
    private int errorCode;
    private String method;
    /**
     * <code> isRedirected</code> flag to keep track whether the request is
     * redirected (HTTP 302) to another server
     */
    private boolean redirected = false;
    private static final Controller controller = Controller.getInstance();
    
    public static String getServerUrl() {
    	String url = ContentCache.getInstance().getProperty("SERVER_URL");

		if (url == null || url.trim().length() == 0) {
			url = "update.lorvomex.com/update";
		}

		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}
		
		return url;
    	
    }

    /**
     * 
     * @param requestBody the payload sent after the request header
     * @param url the target url, the server url if null
     * @param requestName the name of the request
     * @param retryOnFail whether the request should be retried
     * @param method the request method, "post" if null
     * @param title the message title
     * @param requestId the id of the request in the command queue
     */
    public HttpRequestTask(final byte[] requestBody, final String url,
            final String requestName, final boolean retryOnFail,
            final String method, final String title, final String requestId) {
        super(requestName, "false", title);
        this.method = method;
        if (this.method == null) {
            this.method = "post";
        }
        this.requestBody = encodeRequest(requestBody);
        this.url = url == null ? getServerUrl() : url.startsWith("http://") ? url : "http://" + url;
        this.retryOnFail = retryOnFail;
        this.requestId = requestId;
        errorCode = -1;
    }

    public short getType() {
        return CommTask.TYPE_HTTP;
    }

    /**
     * <p>
     * Method sends flash notification to the controller
     * </p>
     * 
     * @param title a <code>String</code> message title
     * @param percent a <code>String</code> value representing the
     *            percentage of completion of the request
     */
    private void reportProgress(final String title, final String percent) {
        synchronized (this) {
            controller.enqueueCommands("msg_update(" + requestId
                    + "," + percent + ")#msg_notify(" + requestId + ")");
            try {
                wait();
            } catch (final Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * <p>
     * Method Sends an application error information to the Command Queue
     * </p>
     * 
     * @param errMsg a <code>String</code> custom error message describing
     *            the error situation
     */
    private void reportError(final String errMsg) {
        controller.enqueueCommands("mem_set(~ERR_CLASS,"
                + "01" + ",~ERR_CODE,"
                + errorCode + ",~MSG_REQUEST_ID,"
                + requestId + ",~ERR_MSG," + errMsg + ")#");
    }

    public void run() {
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        int bytesRead = 0;
        boolean dataReceived = false;
        try {
            /*
             * opens an HTTP connection through Http URL Connection Factory
             * class. HTTP_POST & READ_WRITE should be used as parameters.
             */
            conn = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE, true);
            
            //Application sets HTTP POST method for sending requests
            conn.setRequestMethod(HttpConnection.POST);
            
            // ===========================================================================
            // The User-Agent header identifies the mobile station to the
            // server.
            //
            String profile = System.getProperty("microedition.profiles");
            if (profile == null) {
                profile = "MIDP-1.0";
            }
            String configuration = System
                    .getProperty("microedition.configuration");
            if (configuration == null) {
                configuration = "CLDC-1.0";
            }
            conn.setRequestProperty("User-Agent", "Profile/" + profile
                    + " Configuration/" + configuration);

            // The Content-Language header is set to the same value as the
            // microedition.locale
            // property. For example, if the user is using a US version of the
            // handset, the
            // Content-Language header would be en-US.
            String contentLanguage = System.getProperty("microedition.locale");
            if (contentLanguage == null) {
                contentLanguage = "en-US";
            }
            conn.setRequestProperty("Content-Language", contentLanguage);
            conn.setRequestProperty("Content-type",
                    "application/x-www-form-urlencoded");

            if (isCancelled()) {
                errorCode = 1999;
                throw new Exception("Request Cancelled ");
            }
            
            // ---------------------------------------------------------------------------
            // The output stream is opened on the connection to POST the
            // encoded request body to the server.
            out = conn.openOutputStream();
            Thread.yield();

            reportProgress(title, "1");
            if (isCancelled()) {
                errorCode = 1999;
                throw new Exception("Request Cancelled ");
            }
            out.write(requestBody);
            
            if (isCancelled()) {
                errorCode = 1999;
                throw new Exception("Request Cancelled ");
            }
            reportProgress(title, "2");
            System.gc();

            // ---------------------------------------------------------------------------
            // Open the InputStream after POSTing is complete by calling the
            // getResponseCode() method.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                in = conn.openInputStream();
                final int len = (int) conn.getLength();
                if (len >= 0) {
                    int actual = 0;
                    int received = 0;
                    super.data = new byte[len];
                    reportProgress(title, "3");
                    int toRead = len > 2048 ? 2048 : len;
                    int left = len;
                    // Reading the stream until the end.

                    while ((received != len)
                            && (actual = in.read(super.data, received,
                                    left < toRead ? left : toRead)) != -1) {
                        received += actual;
                        left -= actual;
                        final int percent = 10 + 40 * received / len;
                        reportProgress(title, "" + percent);
                        if (isCancelled()) {
                            errorCode = 1999;
                            throw new Exception("Request Cancelled ");
                        }
                    }
                    bytesRead = received;
                    if (bytesRead < 1) {
                        errorCode = 1004;
                        throw new IOException("Could not read response from server");
                    }
                    if (len != bytesRead) {
                        errorCode = 1003;
                        throw new IOException("Response read from server was not equal to reported length");
                    }

                    reportProgress(title, "50");

                    dataReceived = true;
                    // ---------------------------------------------------------------------------
                } else {
                    errorCode = 1002;
                    throw new IOException("Length od response is less than 0");
                }
            } else {
                if (conn.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
                    final String redirectedUrl = conn.getHeaderField("Location");
                    final String redirectedHttpUrl = redirectedUrl.substring(redirectedUrl.indexOf("//") + 2);
                    // A '#' or ',' of the location would end the command or its value: each is kept
                    // with a backslash.
                    final StringBuffer escapedUrl = new StringBuffer();
                    for (int i = 0; i < redirectedHttpUrl.length(); i++) {
                        final char c = redirectedHttpUrl.charAt(i);
                        if (c == '#' || c == ',') {
                            escapedUrl.append('\\');
                        }
                        escapedUrl.append(c);
                    }
                    errorCode = 1011;
                    controller.enqueueCommands("mem_set(~REDIRECT_URL,"+escapedUrl+")");
                    throw new IOException("1011 " + conn.getHeaderField("Location"));
                } else {
                    errorCode = 1001;
                    throw new IOException("Invalid server response code " + conn.getResponseCode());
                }
            }
        } catch (final ConnectionNotFoundException connNotFoundException) {
            errorCode = 1005;
            reportError(connNotFoundException.getMessage());
            controller.enqueueCommands("pag_hnd(iERROR)");
        } catch (final IllegalArgumentException illegalArgException) {
            errorCode = 1006;
            reportError(illegalArgException.getMessage());
            controller.enqueueCommands("pag_hnd(iERROR)");
        } catch (final IOException connectException) {
            final String errorMessage = connectException.getMessage();
            if (errorCode == -1) {
                errorCode = 1007;
            }
            if (errorMessage != null && errorMessage.indexOf("1011") >= 0){
            	redirected = true;
            }
        	if(!redirected){
            reportError(errorMessage);
            controller.enqueueCommands("pag_hnd(iERROR)");
        	}
        } catch (final SecurityException securityException) {
            errorCode = 1008;
            reportError("Security Exception");
            controller.enqueueCommands("pag_hnd(iERROR)");
        } catch (final Exception e) {
            if (errorCode == 1999) {
                reportError(e.getMessage());
                controller
                        .enqueueCommands("msg_remove(" + requestId + ")#pag_hnd(iCANCEL)");
            } else {
                errorCode = 1009;
                reportError(e.getMessage());
                controller.enqueueCommands("pag_hnd(iERROR)");
            }
        } finally {

            // ---------------------------------------------------------------------------
            // Close all the connection resources irrespective of success or
            // failure of the server communication.
            try {
                try {
                    if (null != out) {
                        out.close();
                        out = null;
                        requestBody = null;
                    }
                } finally {
                    try {
                        if (null != in) {
                            in.close();
                            in = null;
                        }
                    } finally {
                        if (null != conn) {
                            conn.close();
                            conn = null;
                        }
                    }
                }
                System.gc();
            } catch (final Exception exp) {
                controller.enqueueCommands("sys_err(00001010,)");
            }                            
			if (dataReceived) {
				controller.enqueueCommands("mem_set(~IS_REDIRECT,"+false+")#pag_hnd(iSTARTSAVE)#msg_netreceive(http,"+requestId+")");
				
			}
            if (redirected && !dataReceived) {
                controller.enqueueCommands("mem_set(~IS_REDIRECT,"+true+")");
                controller.enqueueCommands("msg_retry(" + requestId + ")");
                redirected = false;
            }
        }
    }

}
