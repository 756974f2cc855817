package com.lorvomex.client.model;

import com.lorvomex.client.CommandHandler;
import com.lorvomex.client.Controller;
import com.lorvomex.client.layout.DelimitedReader;
import com.lorvomex.client.model.comm.CommRequest;
import com.lorvomex.client.model.comm.HttpPostRequest;
import com.lorvomex.client.util.BackgroundWorker;
import com.lorvomex.client.util.EscapedTokenizer;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * This class implements the CommandHandler interface to handle & route commands related to offers.
 *
 */

public class OfferCommandRouter implements CommandHandler
{
	private BackgroundWorker networkThread;
	private byte[] pendingData;

	private CellRepository dataStore;
	private Controller controller;
	private CommRequest currentRequest;

	private static OfferCommandRouter instance;

	private OfferCommandRouter()
	{
		if (dataStore == null) {
			dataStore = CellRepository.getInstance();
		}
		if (controller == null) {
			controller = Controller.getInstance();
		}
	}

	public static OfferCommandRouter getInstance()
	{
		if (instance == null) {
			instance = new OfferCommandRouter();
		}

		return instance;
	}

	public void setForcePeriod(long force)
	{
		dataStore.putGlobal("FORCEPERIOD", String.valueOf(force));
	}

	/**
	 * This is the method that handles the commands we hand it. It is implemented as part of the CommandHandler interface.
	 * It is the single point of entry for all our command processing. msg_notify is used to wake the current request,
	 * which waits after each status message it posts.
	 */
	public void handle(String cmdstr) {
		String commandName = Controller.extractCommandName(cmdstr);
		
		if (commandName.equals("logit")) {
			queueCommand(cmdstr, 500);
		}
		else if (commandName.equals("plugin")) {
			queueCommand(cmdstr, 1000);
		}
		
		// command used to start sync with server, should happen inside
		// background network thread
		else if (commandName.equals("netstart")) {
			String args = extractArguments(cmdstr);

			if (args.indexOf(',') > 0)
				args = args.substring(0, args.indexOf(','));

			if ("t".equals(args.toLowerCase()))
				startSync(true);
			else
				startSync(false);
		}
		// command used to cancel an active sync with server
		else if (commandName.equals("netcancel")) {
			if (networkThread != null && currentRequest != null)
				currentRequest.cancel();
		}
		// netsendsms is accepted and ignored
		else if (commandName.equals("netsendsms")) {
		} 
		// msg_netreceive is enqueued by the current CommRequest class's run() to notify the controller
		// of a response received.
		// "http" is used by HttpPostRequest to indicate success
		else if (commandName.equals("netreceive")) {
			String type = extractArguments(cmdstr);
			
			if (type.equals("http")) {
				if (currentRequest.getRequestType() == 1) {
					byte[] responseBuffer = currentRequest.getResponseBody();
					networkThread = null;
					currentRequest = null;
					handleResponse(responseBuffer);
				} 
			} 
			
			// error processing, for any sub-type of request
			else if (type.equals("error")) {
				currentRequest = null;
				networkThread = null;
				controller.enqueueCommands("pag_hnd(iERROR)");
			} 
		}
		// this is for the progress indicators in a request
		else if (commandName.equals("prg")) {
			String args = extractArguments(cmdstr); // expect current,total
			int commaIndex = args.indexOf(',');
			int current = Integer.parseInt(args.substring(0, commaIndex));
			int total = Integer.parseInt(args.substring(commaIndex + 1, args.length()));
			
			controller.enqueueCommands("pag_prg_set(" + (50 + 50 * current / total) + ",100)#sys_repaint");
		}
		// used to notify the current request that it can proceed
		else if (commandName.equals("notify")) {
			CommRequest request = currentRequest;
			if (request != null) {
				synchronized (request) {
					request.notify();
				}
			}
		}
		// continues loading the received data
		else if (commandName.equals("savenetdata")) {
			handleResponse(null);
		}
		// an invalid command was fed to us
		else {
			controller.enqueueCommands("sys_err(00000003,ignore " + commandName + ")");
		}
	}

	private String extractArguments(String cmdstring)
	{
		return cmdstring.substring(cmdstring.indexOf('(') + 1, cmdstring.length() - 1);
	}

	public void handleResponse(byte[] resp)
	{
		Object status = dataStore.load(resp, true);
		Vector cmds = null;
		
		// an Integer result reports loading progress
		if (status instanceof Integer) {
			Controller.getInstance().enqueueCommands("msg_prg(" + ((Integer)status).intValue() + "," + 100 + ")#msg_savenetdata");
			return;
		} else if (status instanceof Vector) {
			cmds = (Vector)status;
		}

		// everything is in the bag now. we need to show the results to the user right away!
		Controller.getInstance().enqueueCommands("msg_prg(" + 100 + "," + 100 + ")");

		// on success, clear the queued log and data records
		if (!dataStore.getHasErrors()) {
			controller.enqueueCommands("pag_hnd(iSAVEDONE)");
			clearStored(500);
			clearStored(1000);
			pendingData = null;

			if (dataStore.getUpgrading()) {// reset it.
				dataStore.setUpgrading(false);
			} else {
				controller.enqueueCommands("pag_hnd(iUNLOAD)");
			}
		} else {
			dataStore.setHasErrors(false);
		}
		
		// we now execute each of the commands that came back from the server.
		if (cmds != null) {
			int commandCount = cmds.size();
			for (int i = 0; i < commandCount; ++i) {
				controller.enqueueCommands((String)cmds.elementAt(i));
			}
			cmds.removeAllElements();
		}
	}

	private void queueCommand(String clientcmd, int recordId)
	{
		// Buffer data as appropriate.
		if (tryBufferCommand(clientcmd, recordId)) {
			return;
		}
		if (dataStore.hasEntry(recordId)) {
			StringBuffer cell = buildRecord(clientcmd, recordId);
			cell.append(";");
			dataStore.addChunk(recordId, cell.toString().getBytes());
		} else {
			StringBuffer cell = buildRecord(clientcmd, recordId);
			dataStore.putGenerated(recordId, cell.toString().getBytes());
		}
	}

	private boolean tryBufferCommand(String clientcmd, int recordId)
	{
		// Don't buffer logs
		if (recordId == 500) {
			return false;
		}

		// Ignore dependent commands.
		DelimitedReader reader = new DelimitedReader(extractArguments(clientcmd).getBytes(), ',');
		String cmd = reader.nextString();
		if (cmd.startsWith("plg_call") || cmd.startsWith("plg_view") || cmd.startsWith("plg_use") || cmd.startsWith("log")) {
			return false;
		}
		// If we are here, then we keep this record as the pending one.
		pendingData = buildRecord(clientcmd, recordId).toString().getBytes();
		return true;
	}

	private void clearStored(int recordId)
	{
		if (dataStore.hasEntry(recordId)) {
			dataStore.deleteCell(recordId);
		}
	}

	public void startSync(boolean showProgress)
	{
		ByteArrayOutputStream writer = null;
		byte[] body;
		
		byte[] separator = ";".getBytes();

		try {
			// Flush stored log records.
			writer = new ByteArrayOutputStream();
			byte[] b;
			if ((b = dataStore.getGenerated(500)) != null) {
				writer.write(b, 0, b.length);
				writer.write(separator, 0, separator.length);
			}
			b = null;
			if ((b = dataStore.getChunks(500)) != null) {
				writer.write(b, 0, b.length);
			}
			b = null;
			// Flush last pending command.
			if (pendingData == null) {
				throw new Exception("");
			}
			writer.write(pendingData, 0, pendingData.length);
			writer.write(separator, 0, separator.length);

			// Now do generated and chunked cells for data.
			b = null;
			if ((b = dataStore.getGenerated(1000)) != null) {
				writer.write(b, 0, b.length);
				writer.write(separator, 0, separator.length);
			}
			b = null;
			if ((b = dataStore.getChunks(1000)) != null) {
				writer.write(b, 0, b.length);
			}
			// Now append the serialized repository itself.
			b = null;
			if ((b = dataStore.serialize()) != null) {
				writer.write(b, 0, b.length);
			}

			body = writer.toByteArray();
		} catch (Exception e) {
			controller.enqueueCommands("mem_set(~CLIENT_ERR_MSG,00000003)#pag_hnd(iERROR)");
			return;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {

				}
			}
		}
		try {
			// Send the request off to be executed.
			currentRequest = new HttpPostRequest(body, null, null, showProgress);

			if (networkThread == null) {
				networkThread = new BackgroundWorker();
			}

			networkThread.submit(currentRequest);
		} catch (Exception e) {
			controller.enqueueCommands("mem_set(~CLIENT_ERR_MSG,00000004)#pag_hnd(iERROR)");
		}
	}

	private StringBuffer buildRecord(String cmdstr, int type)
	{
		if (type == 1000) {
			return buildDataRecord(cmdstr);
		} else if (type == 500) {
			return buildLogRecord(cmdstr);
		}
		return new StringBuffer("");
	}

	private StringBuffer buildLogRecord(String cmd)
	{
		StringBuffer record = new StringBuffer();
		record.append("log");
		record.append(":").append(System.currentTimeMillis());
		String allParams = cmd.substring(cmd.indexOf('(') + 1, cmd.length() - 1);
		EscapedTokenizer tokenizer = new EscapedTokenizer(allParams, ',');
		int subEvents = 0;
		String eventName = tokenizer.nextToken();
		record.append(":").append(eventName);
		record.append(":").append(controller.getCurrentPageId());
		// With no current page the page id is left out (the field stays, empty).
		record.append(":").append(controller.getCurrentPage() != null ? controller.getCurrentPage().getOfferId() + "" : "");

		String value;
		while (tokenizer.hasMore()) {
			value = tokenizer.nextToken();
			record.append(":").append(controller.resolveValue(value));
			subEvents++;
		}
		if (subEvents % 2 != 0) {
			return new StringBuffer("");
		} else {
			return record;
		}
	}

	private StringBuffer buildDataRecord(String cmd)
	{
		StringBuffer record = new StringBuffer();
		record.append("dat");
		String allParams = cmd.substring(cmd.indexOf('(') + 1, cmd.length() - 1);
		EscapedTokenizer tokenizer = new EscapedTokenizer(allParams, ',');
		int subEvents = 0;
		String value;
		while (tokenizer.hasMore()) {
			value = tokenizer.nextToken();
			record.append(":").append(controller.resolveValue(value));
			subEvents++;
		}

		if (subEvents != 0 && subEvents % 2 != 0) {
			return record;
		} else {
			return new StringBuffer("");
		}
	}
}
