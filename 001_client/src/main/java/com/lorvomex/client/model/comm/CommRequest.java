/*
 * Base for requests run on the network thread: a subclass fills responseBody and checks the
 * cancelled flag, which cancel sets from the command-handling side. buildRequest assembles a form
 * field named data. It holds a colon-separated header of labels and values taken from the
 * repository, persistent storage and clock, ends it with a semicolon, and then appends the raw
 * command bytes.
 */
package com.lorvomex.client.model.comm;

import com.lorvomex.client.Constants;
import com.lorvomex.client.Controller;
import com.lorvomex.client.GameConstants;
import com.lorvomex.client.model.CellRepository;
import com.lorvomex.client.util.PersistentStore;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

/**
 * This class is an abstraction for a request that runs on the network thread.
 * Subclasses of CommRequest must define what kind of request type they are
 * and must override run(). buildRequest prefixes a command buffer with the
 * client header.
 */

public abstract class CommRequest implements Runnable {
	protected byte[] responseBody;
	protected boolean cancelled;

	abstract public short getRequestType();

	abstract public void run();

	/**
	 * Returns null after queueing a sys_err command if writing to the buffer fails; a null
	 * commands argument yields the header alone.
	 */
	public byte[] buildRequest(byte[] commands) {
		CellRepository repo = CellRepository.getInstance();

		StringBuffer requestBuffer = new StringBuffer(32);
		requestBuffer.append("data=");
		requestBuffer.append("hdr");
		requestBuffer.append(":");
		requestBuffer.append("1.1");
		requestBuffer.append(":");
		requestBuffer.append(Constants.uidKey);
		requestBuffer.append(":");

		
		String uid = repo.getUserName();
		// Fall back to the stored id, then to "0".
		if (uid == null || uid.equals("") || uid.equals("0")) {
			String device = repo.getGlobal("ID");
			if (device != null && !device.equals("")) {
				uid = device;			
			} else {
				uid = "0";
			}
		}
		requestBuffer.append(uid);
		
		requestBuffer.append(":");
		requestBuffer.append("pwd");
		requestBuffer.append(":");

		String pwd = repo.getGlobal("PASSWORD");
		// An unset password leaves the field empty, as in pwd::cvr, while missing PHONEID and
		// PTYPE values below are sent as 0.
		if (pwd != null && !pwd.equals("")) {
			requestBuffer.append(pwd);
		}

		
		requestBuffer.append(":");
		requestBuffer.append("cvr");
		requestBuffer.append(":");

		requestBuffer.append(CellRepository.getInstance().getVersion());
		
		requestBuffer.append(":");
		requestBuffer.append("pid");
		requestBuffer.append(":");

		String phoneid = repo.getGlobal("PHONEID");
		if (phoneid != null && !phoneid.equals("")) {
			requestBuffer.append(phoneid);
		} else {
			requestBuffer.append("0");
		}
		

		requestBuffer.append(":");
		requestBuffer.append("pty");
		requestBuffer.append(":");

		String ptype = repo.getGlobal("PTYPE");
		if (ptype != null && !ptype.equals("")) {
			requestBuffer.append(ptype);
		} else {
			requestBuffer.append("0");
		}

		requestBuffer.append(":");
		requestBuffer.append("csz");
		requestBuffer.append(":");

		// Both the csz and nfc values come from the persistent store resource.
		PersistentStore storage = GameConstants.getResource();
		requestBuffer.append(storage.pageSize() + "");
		
		requestBuffer.append(":");
		requestBuffer.append("nfc");
		requestBuffer.append(":");
		requestBuffer.append(storage.recordBudget() + "");

		requestBuffer.append(":");
		requestBuffer.append("dtm");
		requestBuffer.append(":");
		// dtm is the build time in milliseconds. tmz is the zone's raw offset in milliseconds, so
		// UTC+2 sends 7200000 with daylight saving not included.
		requestBuffer.append(System.currentTimeMillis() + "");

		requestBuffer.append(":");
		requestBuffer.append("tmz");
		requestBuffer.append(":");
		requestBuffer.append(Calendar.getInstance().getTimeZone().getRawOffset() + "");

		// The semicolon closes the header record, and the command records follow it directly.
		requestBuffer.append(";");
		ByteArrayOutputStream messageBuf = new ByteArrayOutputStream();

		try {
			messageBuf.write(requestBuffer.toString().getBytes());
			if (commands != null) {
				messageBuf.write(commands);
			}
		} catch (Exception e) {
			Controller.getInstance().enqueueCommands("sys_err(00004001,)");
			return null;
		}

		return messageBuf.toByteArray();
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

}
