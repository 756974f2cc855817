/*
 * Sends one request as an HTTP POST and reads the whole reply into responseBody. The constructor
 * builds the payload at once, so the header timestamp is taken at construction. run opens the
 * connection, writes the payload, and requires a 200 status and a known length. It then reads in
 * chunks, and at each UI step it blocks in notifyAndWait until the router's notify command wakes
 * it. Failures become error commands, and only a complete read ends with msg_netreceive(http).
 */
package com.lorvomex.client.model.comm;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.CellRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This sends the request over HTTP POST. It provides job operations for
 * connection setup, payload sending, response receipt, and clean up.
 */

public class HttpPostRequest extends CommRequest implements Runnable {
	private byte[] payload;
	private String url;
	private boolean reportProgress = false;

	private final static Controller controller = Controller.getInstance();

	public static String getServerUrl() {
		CellRepository repo = CellRepository.getInstance();
		String host = repo.getGlobal("SERVER_URL");
		if (host == null) {
			host = "server.example/update";
		}
		return host;
	}

	public HttpPostRequest(byte[] cmdbuf, String urlSpec, String proxyConfig,
			boolean showProgress) {
		payload = buildRequest(cmdbuf);
		url = new StringBuffer().append("http://").append(
				(urlSpec == null ? getServerUrl() : urlSpec)).toString();
		reportProgress = showProgress;
	}

	public short getRequestType() {
		return 1;
	}

	private void notifyAndWait(String controllerMessage) {
		synchronized (this) {
			// The message is enqueued while this lock is held, and the notify handler locks the
			// same request, so its notify cannot run until wait releases the lock.
			controller.enqueueCommands(new StringBuffer().append(
					controllerMessage).append("#msg_notify").toString());
			try {
				this.wait();
			} catch (Exception e) {
			}
		}
	}

	private void reportError(String errMessage) {
		controller.enqueueCommands(new StringBuffer().append(
				"mem_set(~CLIENT_ERR_MSG,").append(errMessage).append(
				")#pag_hnd(iERROR)").toString());
	}

	public void run() {

		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean loadRepositoryRequest = false;
		int responseLength = 0;
		try {
			// Open the connection.
			connection = (HttpConnection) Connector.open(this.url,
					Connector.READ_WRITE, true);

			connection.setRequestMethod(HttpConnection.POST);

			// Missing device properties fall back to fixed defaults for the User-Agent and
			// Content-Language headers.
			String profile = System.getProperty("microedition.profiles");
			if (profile == null) {
				profile = "MIDP-1.0";
			}
			
			String configuration = System.getProperty("microedition.configuration");
			if (configuration == null) {
				configuration = "CLDC-1.0";
			}
			
			// Add user-agent headers
			connection.setRequestProperty("User-Agent", new StringBuffer()
					.append("Profile/").append(profile).append(
							" Configuration/").append(configuration)
					.toString());
			String language = System.getProperty("microedition.locale");
			
			if (language == null) {
				language = "en-US";
			}
			connection.setRequestProperty("Content-Language", language);

			connection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			os = connection.openOutputStream();

			Thread.yield();
			// First we will send our payload.
			os.write(payload);
			System.gc();
			int rc = connection.getResponseCode();
			// A 404, for example, becomes IOException "1001 404", which the catch below reports as
			// "1007 1001 404".
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("1001 " + rc);
			}
			is = connection.openInputStream();

			responseLength = (int) connection.getLength();
			// getLength returns -1 when no content length is sent, failing the request before a
			// buffer is allocated.
			if (responseLength < 0) { // the length is unknown
				throw new IOException("1002");
			}

			responseBody = new byte[responseLength];
			
			// Now, slowly read the response into the buffer...
			// we also check for cancellation requests on every read()
			// call, and throw an exception.
			int bytesread = 0;
			int bytesleft = responseLength;
			int readchunk = 2048;
			int maxreadlength = responseLength > readchunk ? readchunk
					: responseLength;
			
			// Call the update progress bar in the UI
			notifyAndWait("pag_hnd(iDOWNLOAD)");
			// If this is a visible operation, then show it.
			if (this.reportProgress) {
				notifyAndWait("pag_prg_set(5,100)#sys_repaint(10)");
			}			
			while (bytesread != responseLength) {
				int read = is.read(responseBody, bytesread, (bytesleft < maxreadlength ? bytesleft : maxreadlength));
				if (read == -1)
					break;
				bytesleft -= read;
				bytesread += read;
				if (this.reportProgress) {
					// Download progress spans 10 to 50 percent: with 4096 bytes, the first 2048
					// read gives 10 + 40*2048/4096 = 30.
					int progressVal = 10 + 40 * bytesread / responseLength;
					notifyAndWait("pag_prg_set(" + progressVal + ",100)#sys_repaint(10)");		
				}
				// Cancellation is checked only after a read returns; the 1999 message makes the
				// generic catch report a cancel instead of an error.
				if (this.isCancelled()) {
					// Throw a cancellation exception so it is reported as a cancel.
					throw new Exception("1999");
				}
			}
			// A read ending early at -1 leaves bytesread short: zero bytes raises 1004 and any
			// other shortfall raises 1003, both reported with the 1007 prefix.
			if (bytesread < 1) {
				throw new IOException("1004");// nothing was received
			} else if (responseLength != bytesread) {
				throw new IOException("1003");// only part of the response was received
			}

			// past this point... we know the full response was received
			loadRepositoryRequest = true;
		} catch (ConnectionNotFoundException cnfe) {
			reportError("1003 " + cnfe.getMessage());
		} catch (IllegalArgumentException iae) {
			reportError("1006 " + iae.getMessage());
		} catch (IOException ioe) {
			reportError("1007 " + ioe.getMessage());
		} catch (SecurityException se) {
			reportError("CouponApp must connect to the Internet to access your coupons. Please quit CouponApp and restart, and choose the option to allow network access. 1008");
		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null && message.indexOf("1999") != -1) {
				controller.enqueueCommands("pag_hnd(iCANCEL)");
			} else {
				reportError("1009 " + message);
			}
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
					payload = null;
				}
				if (is != null) {
					is.close();
					is = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				controller.enqueueCommands("sys_err(00001010,)");
			}

			// Only a fully read body gets here; the router's netreceive handler then takes
			// responseBody from this request.
			if (loadRepositoryRequest) {
				notifyAndWait("pag_hnd(iSTARTSAVE)");
				controller.enqueueCommands("msg_netreceive(http)");
			}
		}

	}
}
