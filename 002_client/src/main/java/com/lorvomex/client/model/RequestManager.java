/*
 * Collects queued network requests and sends them in batches, either as HTTP-style posts or as SMS
 * messages, each on its own thread. It records every batch in a table keyed by request id, and
 * reacts to text commands passed to onEvent. Callers add entries with enqueue. A netsend command
 * then drains all queued entries of the first entry's kind into one batch, creates its pending
 * record and starts a CommTask. Later commands for that id (update, notify, netcancel, netreceive,
 * savenetdata, remove) expect the record to exist, because most of them read it without a null
 * check. Received data is passed to the ContentCache, which either reports partial progress, so
 * the save is scheduled again, or finishes and triggers the done or error page handlers.
 */
package com.lorvomex.client.model;

import com.lorvomex.client.Controller;
import com.lorvomex.client.EventListener;
import com.lorvomex.client.layout.DataBinding;
import com.lorvomex.client.model.comm.CommTask;
import com.lorvomex.client.model.comm.HttpRequestTask;
import com.lorvomex.client.model.comm.SmsSendTask;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Single shared instance, obtained through getInstance, that receives controller commands as an
 * EventListener and owns both the outgoing queue and the table of in-flight requests.
 */
public class RequestManager implements EventListener {

	private ContentCache dataStore;

	private Controller controller;

	private static RequestManager instance;

	/**
	 * Each entry is keyed by request id and holds an Object[5]: [0] the CommTask, [1] its Thread,
	 * [2] a Vector of {DataBinding, callback name} pairs, [3] the DataBlock of received data and
	 * [4] the request Hashtable, which retry sends again.
	 */
	private Hashtable pending;

	/**
	 * Each element is an Object[3] built by enqueue: the content Hashtable, the node tag and the
	 * callback name, in that order.
	 */
	private Vector queue;

	// cleared once the network data has been saved
	private byte[] payload;

	final Hashtable extras = new Hashtable();

	/**
	 * Binds to the shared ContentCache and Controller instances and starts with no pending
	 * requests and an empty queue.
	 */
	private RequestManager() {
		if (dataStore == null) {
			dataStore = ContentCache.getInstance();
		}

		if (controller == null) {
			controller = Controller.getInstance();
		}

		pending = new Hashtable();
		queue = new Vector();
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	/**
	 * Stores the period as its decimal text under FORCEPERIOD, so 30000 is saved as "30000".
	 */
	public void setForcePeriod(long forcePeriod) {
		dataStore.setProperty("FORCEPERIOD", String
				.valueOf(forcePeriod));
	}

	/**
	 * Dispatches on the command name and reads its argument through Controller.extractArgs. Any
	 * name not handled below is reported back as sys_err(00000003,ignore name).
	 */
	public void onEvent(String controllerCommand) {
		String controllerCmd = Controller.getCommandName(controllerCommand);

		if (controllerCmd.equals("error")) {

			// The raw argument is used as the key without resolveValue, and the id must be
			// pending, since the entry is dereferenced. The entry itself stays in the table.
			String requestsIdentifier = extractArg(controllerCommand);
			Object[] responseObjects = (Object[]) pending
					.get(requestsIdentifier);

			CommTask responseTask = (CommTask) responseObjects[0];
			Thread responseThread = (Thread) responseObjects[1];

			responseTask = null;
			responseThread = null;

			controller.enqueueCommands("pag_hnd(iERROR)");

		} else if (controllerCmd.equals("prg")) {

			// The argument has the form "done,total".
			String params = extractArg(controllerCommand);

			int index1 = params.indexOf(',');

			int doneCount = Integer.parseInt(params.substring(0, index1));

			int totalCount = Integer.parseInt(params.substring(index1 + 1,
					params.length()));

			// Maps progress onto the upper half of the bar with integer division: done 3 of total
			// 4 gives 50 + 150/4 = 87. A total of zero throws ArithmeticException.
			String commandStr = "pag_prg_set(" + (50 + 50 * doneCount /
					totalCount) + ",100)#sys_repaint";

			controller.enqueueCommands(commandStr);

		} else if (controllerCmd.equals("remove")) {
			// The id goes through resolveValue before removal, unlike error and notify. Removing
			// an id that is absent leaves the table unchanged.
			String requestsIdentifier = Controller.getInstance().resolveValue(
					extractArg(controllerCommand));
			pending.remove(requestsIdentifier);

		} else if (controllerCmd.equals("update")) {
			// The argument has the form "id,percent". For example, "1700,75" updates request 1700
			// to 75.
			String params = extractArg(controllerCommand);

			int index1 = params.indexOf(',');

			String requestsIdentifier = params.substring(0, index1);

			String progressPercent = params.substring(index1 + 1);

			Object[] responseObjects = (Object[]) pending
					.get(requestsIdentifier);

			// Entries created by startRequest with no request id hold null here, so they get no
			// callbacks.
			Vector cbActions = (Vector) responseObjects[2];

			if (cbActions != null) {
				for (int i = 0, a = cbActions.size(); i < a; i++) {
					Object[] actionArr = (Object[]) cbActions.elementAt(i);

					String callbackName = (String) actionArr[1];

					DataBinding node = (DataBinding) actionArr[0];

					node.setProgress(Controller.toInt(progressPercent));

					// Each callback receives its node's hashCode as the handle, followed by the
					// literal ui, and a repaint is appended.
					String commandStr = "fun_" + callbackName + "(" + node.hashCode() + "," + "ui)#sys_repaint";
					Controller.getInstance().enqueueCommands(commandStr);

					node = null;
					actionArr = null;
					callbackName = null;
				}
			}
		} else if (controllerCmd.equals("retry")) {
			String requestsIdentifier = extractArg(controllerCommand);

			String rIdentifier = null;
			// A blank argument, or an id that is not pending, makes startRequest run with null
			// content. That sends a fresh bare post under a new time-based id.
			if ((requestsIdentifier != null)
					&& (requestsIdentifier.trim().length() > 0)) {
				rIdentifier = Controller.getInstance().resolveValue(
						requestsIdentifier);
			} else {
				rIdentifier = null;
			}

			if (rIdentifier != null) {
				Object[] responseObjects = (Object[]) pending.get(rIdentifier);
				Hashtable request = null;
				if (responseObjects != null) {
					request = (Hashtable) responseObjects[4];
				}
				// A stored request carries requestsidentifier, so startRequest reuses the existing
				// entry and only swaps in a new task and thread.
				startRequest(request);
			} else {
				startRequest(null);
			}

		} else if (controllerCmd.equals("notify")) {
			String requestsIdentifier = extractArg(controllerCommand);

			Object[] responseObjects = (Object[]) pending
					.get(requestsIdentifier);

			CommTask responseTask = (CommTask) responseObjects[0];
			Thread responseThread = (Thread) responseObjects[1];

			if (responseTask != null) {
				// Object.notify may only be called while holding the task's monitor, otherwise it
				// throws IllegalMonitorStateException. This wakes a task thread waiting on it.
				synchronized (responseTask) {
					responseTask.notify();
				}
			}

			responseObjects = null;
			responseTask = null;
			responseThread = null;

		} else if (controllerCmd.equals("savenetdata")) {
			String requestsIdentifier = extractArg(controllerCommand);
			saveNetData(requestsIdentifier);

		} else if (controllerCmd.equals("netcancel")) {
			String requestsIdentifier = extractArg(controllerCommand);

			// A blank argument cancels every pending entry that has both a task and a thread.
			// Cancelled entries stay in the table until a remove command.
			if ((requestsIdentifier == null)
					|| (requestsIdentifier.trim().length() == 0)) {
				Enumeration keys = pending.keys();

				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					String keyValue = key.toString();
					Object[] responseObjects = (Object[]) pending.get(keyValue);

					CommTask responseTask = (CommTask) responseObjects[0];
					Thread responseThread = (Thread) responseObjects[1];

					if ((responseThread != null) && (responseTask != null)) {
						responseTask.cancel();
					}
					responseObjects = null;
					responseTask = null;
					responseThread = null;
				}
			} else {
				Object[] responseObjects = (Object[]) pending
						.get(requestsIdentifier);

				CommTask responseTask = (CommTask) responseObjects[0];
				Thread responseThread = (Thread) responseObjects[1];

				if ((responseThread != null) && (responseTask != null)) {
					responseTask.cancel();
				}

				responseObjects = null;
				responseTask = null;
				responseThread = null;
			}

		} else if (controllerCmd.equals("netsend")) {
			String sPhoneNo = "";
			String sMsg = "";
			String sPort = "";

			String sNetURL = "";
			String sNetPort = "";
			String sMethod = "";
			String cb = "";

			String sClock = "false";
			String sSMS = "false";

			String sType = null;

			// An empty queue makes netsend return silently.
			if (queue.size() <= 0) {
				return;
			}

			// The batch kind comes from the first queued entry's raw type value. A null content
			// Hashtable counts as http.
			Object[] vecArray = (Object[]) queue.elementAt(0);
			Hashtable firstEntry = (Hashtable) vecArray[0];

			try {
				if (firstEntry == null) {
					sType = "http";
				} else {
					sType = (String) firstEntry.get("type");
				}
			} catch (Exception e) {
				sType = null;
			}

			vecArray = null;

			// SMS batch: gathers every queued entry whose resolved type is sms and leaves the rest
			// queued.
			if ((sType != null) && (sType.equals("sms"))) {
				int size = queue.size();

				String sRequestsIdentifier = System.currentTimeMillis()
						+ "";

				Vector cbFNames = new Vector();
				Vector phoneList = new Vector();
				Vector msgList = new Vector();
				Vector portList = new Vector();

				Hashtable request = new Hashtable();

				// The index and size are decremented after each removal because later elements
				// shift down. For the queue [sms A, http B, sms C], A is removed at 0, B is then
				// seen at 0 and kept, and C is removed at 1.
				for (int i = 0; i < size; i++) {
					vecArray = (Object[]) queue.elementAt(i);
					Hashtable content = (Hashtable) vecArray[0];
					String sCallback = (String) vecArray[2];
					String sNodeType = null;

					try {
						sNodeType = Controller.getInstance().resolveValue(
								(String) content.get("type"));
					} catch (Exception e) {
						sNodeType = null;
					}

					String sTmpPhoneNo = null;
					String sTmpMsg = null;
					String sTmpPort = null;

					String sTmpCB = null;
					String sTmpCeventid = null;
					String sTmpUI = null;
					String sTmpFName = null;

					try {
						sTmpPhoneNo = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("phn"));
					} catch (Exception e) {
						sTmpPhoneNo = null;
					}

					try {
						sTmpMsg = Controller.getInstance().resolveValue(
								(String) content
										.get("msg"));
					} catch (Exception e) {
						sTmpMsg = null;
					}

					try {
						sTmpPort = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("port"));
					} catch (Exception e) {
						sTmpPort = null;
					}

					try {
						sTmpUI = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("ui"));
					} catch (Exception e) {
						sTmpUI = null;
					}

					try {
						sTmpCeventid = (String) content
								.get("eid");
					} catch (Exception e) {
						sTmpCeventid = null;
					}

					try {
						sTmpCB = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("cb"));
					} catch (Exception e) {
						sTmpCB = null;
					}

					try {
						sTmpFName = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("fname"));
					} catch (Exception e) {
						sTmpFName = null;
					}

					if ((sNodeType != null) && (sNodeType.equals("sms"))) {
						phoneList.addElement(sTmpPhoneNo);
						msgList.addElement(sTmpMsg);
						portList.addElement(sTmpPort);

						// An event id is honoured only if it starts with "~" and is longer than
						// two characters. The "~" is stripped, so "~EV1" becomes EV1, while "~X"
						// is dropped.
						if (sTmpCeventid != null
								&& sTmpCeventid.startsWith("~")
								&& sTmpCeventid.length() > 2) {
							sTmpCeventid = sTmpCeventid.substring(1);
						} else {
							sTmpCeventid = null;
						}

						// A UI node is made only when ui is exactly "true" and both fname and cb
						// are present. The callback stored, however, is the one queued by enqueue,
						// not the content's cb.
						if ((sTmpUI != null)
								&& (sTmpUI.trim().length() > 0)
								&& (sTmpUI.equals("true"))
								&& (sTmpFName != null)
								&& (sTmpCB != null)) {

							// The new node is registered with the screen, and its eventid token is
							// written to the variable named by the event id so that scripts can
							// find it.
							DataBinding startNode = new DataBinding(8);
							startNode.setFrameName(sTmpFName);
							if (sTmpCeventid != null) {
								dataStore.setVariable(sTmpCeventid,
										startNode.resolveToken("eventid"));
							}

							Object[] cbFNArr = new Object[2];
							cbFNArr[0] = startNode;
							cbFNArr[1] = sCallback;
							Controller.getInstance().getScreen()
									.addMclList(startNode);

							cbFNames.addElement(cbFNArr);

						}

						queue.removeElementAt(i);

						i--;
						size--;
					}
				}

				// The pending entry exists before the task starts: slot 2 holds the callbacks and
				// slot 4 the request, while startSmsBatch fills slots 0 and 1.
				vecArray = new Object[5];
				vecArray[2] = cbFNames;
				pending.put(sRequestsIdentifier, vecArray);

				// The three vectors are parallel, so index k of each comes from the same queued
				// entry.
				request.put("phn", phoneList);
				request.put("msg", msgList);
				request.put("port", portList);
				request.put("requestsidentifier", sRequestsIdentifier);
				vecArray[4] = request;

				startSmsBatch(request);
			} else if (firstEntry != null) {
				Hashtable request = new Hashtable();

				int size = queue.size();

				String sRequestsIdentifier = System.currentTimeMillis()
						+ "";

				Vector cbFNames = new Vector();

				String sReqCat = "";

				for (int i = 0; i < size; i++) {
					vecArray = (Object[]) queue.elementAt(i);
					Hashtable content = (Hashtable) vecArray[0];
					String sTag = (String) vecArray[1];
					String sCallback = (String) vecArray[2];
					String sNodeType = null;

					try {
						sNodeType = Controller.getInstance().resolveValue(
								(String) content.get("type"));
					} catch (Exception e) {
						sNodeType = null;
					}

					String sTmpNetURL = null;
					String sTmpNetPort = null;
					String sTmpCB = null;
					String sTmpReq = null;
					String sTmpDiff = null;

					String sTmpCeventid = null;
					String sTmpUI = null;
					String sTmpFName = null;

					try {
						sTmpNetURL = Controller.getInstance().resolveValue(
								(String) content
										.get("url"));
					} catch (Exception e) {
						sTmpNetURL = null;
					}

					try {
						sTmpNetPort = Controller.getInstance().resolveValue(
								(String) content
										.get("port"));
					} catch (Exception e) {
						sTmpNetPort = null;
					}

					try {
						sTmpReq = Controller.getInstance().resolveValue(
								(String) content
										.get("req"));
					} catch (Exception e) {
						sTmpReq = null;
					}

					try {
						sTmpDiff = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("diff"));
					} catch (Exception e) {
						sTmpDiff = null;
					}

					try {
						sTmpUI = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("ui"));
					} catch (Exception e) {
						sTmpUI = null;
					}

					try {
						sTmpCeventid = (String) content
								.get("eid");
					} catch (Exception e) {
						sTmpCeventid = null;
					}

					try {
						sTmpCB = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("cb"));
					} catch (Exception e) {
						sTmpCB = null;
					}

					try {
						sTmpFName = Controller.getInstance()
								.resolveValue(
										(String) content
												.get("fname"));
					} catch (Exception e) {
						sTmpFName = null;
					}

					if ((sNodeType != null) && (!sNodeType.equals("sms"))) {

						// Request strings are joined with a trailing ";" each, so "a" and "b"
						// become "a;b;". Blank values are skipped.
						if (sTmpReq != null && sTmpReq.trim().length() > 0) {
							sReqCat = sReqCat + sTmpReq + ";";
						}

						if (sTmpDiff != null && sTmpDiff.trim().length() > 0) {
							// When several entries carry diff, the last non-blank one wins because
							// put overwrites.
							request.put("diff", sTmpDiff);
						}

						if (sTmpCeventid != null
								&& sTmpCeventid.startsWith("~")
								&& sTmpCeventid.length() > 2) {
							sTmpCeventid = sTmpCeventid.substring(1);
						} else {
							sTmpCeventid = null;
						}

						// The variable is first set to the queued tag. For http UI entries it is
						// overwritten just below with the new node's eventid.
						if (sTmpCeventid != null) {
							dataStore.setVariable(sTmpCeventid, sTag);
						} else {
							sTmpCeventid = null;
						}

						if ((sTmpUI != null) && (sTmpUI.trim().length() > 0)
								&& (sTmpUI.equals("true"))) {
							// The http type builds a fresh node. Any other non-SMS type instead
							// takes an existing node from the screen's list by its numeric tag.
							if (sNodeType.equals("http")) {
								if ((sTmpFName != null)
										&& (sTmpCB != null)) {
									DataBinding startNode = new DataBinding(8);
									startNode.setFrameName(sTmpFName);

									if (sTmpCeventid != null) {
										dataStore.setVariable(sTmpCeventid,
												startNode.resolveToken("eventid"));
									}

									Object[] cbFNArr = new Object[2];
									cbFNArr[0] = startNode;
									cbFNArr[1] = sCallback;
									Controller.getInstance().getScreen()
											.addMclList(startNode);

									cbFNames.addElement(cbFNArr);

								}
							} else {
								if ((sTag != null) && (sCallback != null)) {
									DataBinding tempNode = Controller.getInstance().getScreen()
											.takeMclList(
													Controller
															.toInt(sTag),
													false);

									Object[] cbFNArr = new Object[2];
									cbFNArr[0] = tempNode;
									cbFNArr[1] = sCallback;

									cbFNames.addElement(cbFNArr);

								}
							}
						}
						queue.removeElementAt(i);

						i--;
						size--;
					}
				}

				// The request only ever gains req, requestsidentifier and possibly diff.
				// startRequest therefore receives null url, port, method and cb for a batch unless
				// a redirect supplies the URL.
				vecArray = new Object[5];
				vecArray[2] = cbFNames;
				vecArray[4] = request;
				pending.put(sRequestsIdentifier, vecArray);

				// These keys are added after the entry is stored, but it is the same Hashtable
				// object, so a later retry resends them.
				request.put("req", sReqCat);
				request.put("requestsidentifier", sRequestsIdentifier);
				startRequest(request);
			} else {
				// A null first content sends a bare request and leaves the queue as it was.
				startRequest(null);
			}

		} else if (controllerCmd.equals("netreceive")) {

			// The argument has the form "type,id", such as "http,1700". Without a comma the
			// command is reported as ignored.
			String params = extractArg(controllerCommand);

			int comma = params.indexOf(',');
			String sType = null;
			if (comma == -1) {
				String commandStr = "sys_err(00000003,ignore " + controllerCmd + ")";
				controller.enqueueCommands(commandStr);
				return;
			}
			sType = params.substring(0, comma);
			String sRequestsIdentifier = params.substring(comma + 1, params
					.length());

			if (sType.equals("http")) {
				Object[] responseObjects = (Object[]) pending
						.get(sRequestsIdentifier);

				CommTask responseTask = (CommTask) responseObjects[0];
				Thread responseThread = (Thread) responseObjects[1];

				byte[] data = null;

				// Only a task reporting type 1 has its data taken. For any other type nothing is
				// stored or saved, and an sms receive does nothing.
				if (responseTask.getType() == 1) {
					data = responseTask.getData();

					responseTask = null;
					responseThread = null;

					DataBlock dataBlock = new DataBlock();

					dataBlock.setData(data);
					// The received bytes are kept in slot 3 so that saveNetData, and any
					// rescheduled call of it, can read them.
					responseObjects[3] = dataBlock;

					data = null;
					dataBlock = null;

					saveNetData(sRequestsIdentifier);
					responseObjects = null;

				}
			} else if (sType.equals("sms")) {
			}
		} else {
			String commandStr = "sys_err(00000003,ignore "
					+ controllerCmd + ")";
			controller.enqueueCommands(commandStr);
		}
	}

	private String extractArg(String commandStr) {
		return Controller.extractArgs(commandStr);
	}

	/**
	 * Applies the entry's DataBlock to the cache. An Integer result means the save is only partly
	 * done, and a Vector result holds commands to run after it.
	 */
	public void saveNetData(String requestsIdentifier) {
		Object[] responseObjects = (Object[]) pending.get(requestsIdentifier);
		DataBlock dataBlock = (DataBlock) responseObjects[3];

		Object result = dataStore.applyResponse(dataBlock, true);

		Vector commandQueue = null;
		if (result instanceof Integer) {
			int progressIndicator = ((Integer) result).intValue();

			// Cache progress fills the second half of the bar, so 40 becomes 70. The save then
			// reschedules itself through msg_savenetdata and keeps the block for the next pass.
			progressIndicator = 50 + progressIndicator / 2;

			Controller.getInstance().enqueueCommands("msg_update(" + requestsIdentifier
					+ "," + progressIndicator
					+ ")#sys_repaint#msg_savenetdata(" + requestsIdentifier
					+ ")");
			return;
		} else if (result instanceof Vector) {
			commandQueue = (Vector) result;
		}

		Controller.getInstance().enqueueCommands("msg_update(" + requestsIdentifier + ","
				+ 100 + ")#sys_repaint");

		// The block's data is cleared once applying has finished, whether it succeeded or not.
		dataBlock.clearData();
		dataBlock = null;

		// On success the done page runs, the entry is scheduled for removal and the log is
		// committed. A pending upgrade only clears its flag, instead of sending iUNLOAD.
		if (!dataStore.isHasError()) {
			controller.enqueueCommands("pag_hnd(iSAVEDONE)#msg_remove("
					+ requestsIdentifier + ")");
			dataStore.commitLog();

			payload = null;
			if (dataStore.isUpgradePending()) {
				dataStore.setUpgradePending(false);
			} else {
				controller.enqueueCommands("pag_hnd(iUNLOAD)");
			}
		} else {
			// On error the request id is recorded and the network error page is queued after the
			// cache's own commands. The error flag is then reset so the next save starts clear.
			if (commandQueue == null) {
				commandQueue = new Vector();
			}
			commandQueue.addElement("mem_set(~MSG_REQUEST_ID," + requestsIdentifier
					+ ")#pag_hnd(iNETERR)");
			dataStore.setHasError(false);
		}
		if (commandQueue != null) {
			// Commands are passed to the controller in the order the cache returned them.
			for (int i = 0, a = commandQueue.size(); i < a; i++) {
				controller.enqueueCommands((String) commandQueue.elementAt(i));
			}

			commandQueue.removeAllElements();

			commandQueue = null;
		}
	}

	/**
	 * Builds the body from the cache's log payload, then req with a ";" ensured after it, then the
	 * list payload plus ";". For log bytes L and req "a;b" the body is L followed by "a;b;".
	 */
	private void startRequest(Hashtable content) {
		String sNetURL = null;
		String sNetPort = null;
		String cb = null;
		String sReq = null;
		String sDiff = null;
		String sMethod = null;
		String sRequestsIdentifier = null;

		boolean bIgnoreRedirectURL = false;

		// Null content sends a post with no URL or callback. Its diff of "false" is non-blank, so
		// a list payload is still appended.
		if (content == null) {
			sMethod = "post";
			cb = null;
			sNetURL = null;
			sNetPort = null;
			sReq = null;
			sDiff = "false";
			sRequestsIdentifier = null;
		} else {
			sNetURL = (String) content.get("url");
			sNetPort = (String) content.get("port");
			sMethod = (String) content.get("method");
			cb = (String) content.get("cb");
			sReq = (String) content.get("req");
			sDiff = (String) content.get("diff");
			sRequestsIdentifier = (String) content.get("requestsidentifier");
		}

		// A request id from the content is reused; otherwise the current time in milliseconds
		// becomes the new id.
		String sRequestId = sRequestsIdentifier == null ? System
				.currentTimeMillis()
				+ "" : sRequestsIdentifier;

		HttpRequestTask task = null;
		Thread thread = null;

		byte[] sendPayload = null;

		ByteArrayOutputStream bao = null;

		bao = new ByteArrayOutputStream();
		byte[] logContents;
		byte[] semicolon = ";".getBytes();

		try {
			logContents = dataStore.takeLogPayload();

			bao.write(logContents, 0, logContents.length);

			if ((sReq != null) && (sReq.trim().length() > 0)) {
				byte[] reqBytes = sReq.getBytes();
				bao.write(reqBytes, 0, reqBytes.length);

				if (!sReq.endsWith(";")) {
					bao.write(semicolon, 0, semicolon.length);
				}
			}

			if ((sDiff != null) && (sDiff.trim().length() > 0)) {
				int diffFlag = Controller.toInt(sDiff.trim());

				byte[] listPayload = dataStore.buildListPayload(diffFlag);

				bao.write(listPayload, 0, listPayload.length);
				bao.write(semicolon, 0, semicolon.length);
			}

			sendPayload = bao.toByteArray();
		} catch (Exception e) {
			controller.enqueueCommands("mem_set(~CLIENT_ERR_MSG,00000003)#pag_hnd(iERROR)");
			return;
		} finally {
			if (bao != null) {
				try {
					bao.close();
				} catch (Exception e) {
				}
			}
		}

		try {
			task = new HttpRequestTask(sendPayload, sNetURL, sNetPort,
					bIgnoreRedirectURL, sMethod, cb, sRequestId);

			// When ~IS_REDIRECT is "true" and ~REDIRECT_URL is non-empty, the task is rebuilt for
			// that URL and the variable is cleared. ~IS_REDIRECT is cleared whenever it was
			// "true", even without a URL.
			String rURLExists = controller.resolveValue("~IS_REDIRECT");
			if ((rURLExists != null) && (!rURLExists.equals(""))
					&& (rURLExists.equals("true"))) {

				String rURL = controller.resolveValue("~REDIRECT_URL");
				if ((rURL != null) && (!rURL.equals(""))) {
					sNetURL = null;
					task = new HttpRequestTask(sendPayload, rURL,
							sNetPort, bIgnoreRedirectURL, sMethod, cb,
							sRequestId);

					controller.enqueueCommands("mem_clr(~REDIRECT_URL)");

					rURL = null;
				}
				controller.enqueueCommands("mem_clr(~IS_REDIRECT)");
			}

			rURLExists = null;

			if (thread == null) {
				thread = new Thread(task);
			}

			thread.start();

			// A new id gets a fresh entry with the content in slot 4 for retry. An existing id
			// must already be pending, and only its task and thread are replaced, keeping
			// callbacks and request.
			if (sRequestsIdentifier == null) {
				Object[] responseObjects = new Object[5];
				responseObjects[0] = task;
				responseObjects[1] = thread;
				responseObjects[2] = null;
				responseObjects[3] = null;
				responseObjects[4] = content;
				pending.put(sRequestId, responseObjects);
			} else {
				Object[] responseObjects = (Object[]) pending
						.get(sRequestId);
				responseObjects[0] = task;
				responseObjects[1] = thread;

				responseObjects = null;
			}

		} catch (Exception e) {
			// Failure to create or start the task shows error 00000004 and stores the id in
			// ~REQUESTID.
			controller.enqueueCommands("mem_set(~CLIENT_ERR_MSG,00000004)#mem_set(~REQUESTID,"
					+ sRequestId + ")#pag_hnd(iERROR)");
		}
	}

	/**
	 * Starts an SMS task for the parallel phone, message and port vectors, with no payload
	 * building and no redirect handling. The task receives the raw identifier, which may be null,
	 * while the table key falls back to the current time.
	 */
	private void startSmsBatch(Hashtable content) {
		String sRequestsIdentifier = (String) content.get("requestsidentifier");

		Vector phnoList = (Vector) content.get("phn");

		Vector msgList = (Vector) content.get("msg");

		Vector portList = (Vector) content.get("port");

		Vector replyList = null;

		String sRequestId = sRequestsIdentifier == null ? System
				.currentTimeMillis()
				+ "" : sRequestsIdentifier;

		SmsSendTask task = null;
		Thread thread = null;

		task = new SmsSendTask(phnoList, msgList, portList,
				sRequestsIdentifier);

		if (thread == null) {
			thread = new Thread(task);
		}

		thread.start();

		if (sRequestsIdentifier == null) {
			Object[] responseObjects = new Object[5];
			responseObjects[0] = task;
			responseObjects[1] = thread;
			responseObjects[2] = null;
			responseObjects[3] = null;
			responseObjects[4] = content;
			pending.put(sRequestId, responseObjects);
		} else {
			Object[] responseObjects = (Object[]) pending
					.get(sRequestsIdentifier);
			responseObjects[0] = task;
			responseObjects[1] = thread;
			responseObjects = null;
		}
	}

	/**
	 * Only records the request as an Object[3]. Nothing is sent until a netsend command drains the
	 * queue.
	 */
	public void enqueue(Hashtable content, String nodeTag, String cb) {
		Object[] vecArray = new Object[3];
		vecArray[0] = content;
		vecArray[1] = nodeTag;
		vecArray[2] = cb;
		queue.addElement(vecArray);
		vecArray = null;
	}

}
