/*
 * Keeps byte pages keyed by an int ID in the MIDP record store system. Each page is split into
 * chunks, written as records across stores named "0", "1" and so on, while a separate marker store
 * holds one name record. Each chunk record starts with a 12-byte ASCII header: a type digit, a
 * two-character chunk counter and a nine-digit page ID. The static tables mirror what is stored,
 * so writes, deletes and freeSpace need no scan. getInstance must run first because it creates
 * those tables; dump is then called repeatedly to rebuild them.
 */
package com.lorvomex.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.lorvomex.client.GameConstants;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RmsPageStore implements PersistentStore {

	/**
	 * Name of the store holding the marker record; hasRecord searches it and dump leaves it out of
	 * the page stores.
	 */
	private static String versionMarker = "VERS";

	/**
	 * One type digit, two counter characters and nine ID digits, as built by buildKey; bodies
	 * start right after it.
	 */
	private static int recordHeaderSize = 12;

	private static int reserved1 = 0;

	private static int reserved2 = 0;

	/**
	 * Offset of the nine-digit page ID in the header; keyPageStart is the offset of the two
	 * counter characters.
	 */
	private static int keyStart = reserved1 + 3;

	private static int headerEnd = recordHeaderSize - 1;

	private static int keyPageStart = reserved1 + 1;

	private static int pageKeyWidth = 2;

	private static int TYPE_DELETE = 0;

	private static int TYPE_NEW = 1;

	private static int TYPE_ADD = 2;

	/**
	 * Records still available across all stores: each written or loaded record lowers it and each
	 * deleted one raises it.
	 */
	private static int recordBudgetCount = GameConstants.recordsPerStore
			*
			GameConstants.storeCount;

	private static RmsPageStore _instance = null;

	/**
	 * Indexed by store number; each element is {bytes used, record count} for that store.
	 */
	private static Vector storeSizes;

	/**
	 * Maps a page ID to two vectors of {store number, record ID} entries in chunk order: slot 0
	 * for putPage chunks, slot 1 for appended chunks.
	 */
	private static Hashtable pagesByKey;

	private static int capacity = 0;

	private int usedBytes = 0;

	/**
	 * Same shape as pagesByKey but holds chunk bodies; it exists only during a dump load and is
	 * nulled by the final call.
	 */
	private static Hashtable pageBuffersByKey;

	private static int loadCursor;

	private static boolean loaded;

	/**
	 * Builds the single instance and its shared tables on the first call only; later calls return
	 * it unchanged.
	 */
	public static RmsPageStore getInstance() {
		if (_instance == null) {
			_instance = new RmsPageStore();
			pagesByKey = new Hashtable();
			storeSizes = new Vector();
			loaded = false;
			loadCursor = 0;
			_instance.usedBytes = 0;
			capacity = 0;

			int slotBytes = GameConstants.recordSize * GameConstants.recordsPerStore
					*
					GameConstants.storeCount;
			int storeBytes = GameConstants.maxBytes * GameConstants.storeCount;

			// The lesser of a full recordSize chunk in every record slot and the per-store byte
			// limit maxBytes, each over storeCount stores.
			capacity = slotBytes < storeBytes ? slotBytes : storeBytes;
			recordBudgetCount = GameConstants.recordsPerStore *
					GameConstants.storeCount;
		}
		return _instance;
	}

	/**
	 * Deletes every record store through clearAll, then saves recName as the only record of the
	 * marker store; a failed clear still goes on but makes the result false.
	 */
	public boolean addRecord(String recName) {
		boolean ok = true;

		// delete all rms first.
		ok = clearAll();

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(versionMarker, true);
			byte[] bytes = recName.getBytes();
			rs.addRecord(bytes, reserved1, bytes.length);
			recordBudgetCount--;
		} catch (Exception rse) {
			ok = false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();

				} catch (Exception ex2) {
				}
			}
		}
		return ok;
	}

	public boolean hasRecord(final String recName) {
		boolean ok = false;

		if (RecordStore.listRecordStores() == null) {
			return false;
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(versionMarker, false);
		} catch (Exception ex) {
			closeStore(rs);
			return ok;
		}

		try {
			RecordFilter rf = new RecordFilter() {
				String expected = null;
				{
					expected = recName;
				}

				public boolean matches(byte[] candidate) {
					if (candidate == null) {
						return false;
					}
					String rec = new String(candidate);
					if (rec.equals(expected)) {
						return true;
					}
					return false;
				}
			};

			RecordEnumeration re = rs.enumerateRecords(rf, null, false);

			if (re.hasNextElement()) {
				ok = true;
			}
		} catch (Exception ex) {
			ok = false;
		}

		closeStore(rs);

		return ok;
	}

	/**
	 * Loads one page store per call and returns {stores read, total}. The call after the last one
	 * returns a Hashtable of ID to {page bytes, appended bytes} and resets the cursor.
	 */
	public Object dump() {

		Object result = null;
		String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			// nothing in the store yet, return.
			return null;
		}

		String pagestores[] = new String[stores.length - 1];

		int index = 0;
		for (int i = 0; i < stores.length; i++) {
			if (!versionMarker.equals(stores[i])) {
				pagestores[index] = stores[i];
				index++;
			}
		}

		// A null buffer table marks the first call of a load, so the byte count and tables start
		// from empty here.
		if (pageBuffersByKey == null) {
			pageBuffersByKey = new Hashtable();
			usedBytes = 0;
			pagesByKey = new Hashtable();
			storeSizes = new Vector();
		}

		if (loadCursor < pagestores.length) {

			// The platform may list the stores in any order, so entries and totals take the
			// store's number from its name, not its place in the list.
			int storeNo = Integer.parseInt(pagestores[loadCursor]);
			RecordStore store = null;
			RecordEnumeration renum = null;
			try {
				store = RecordStore.openRecordStore(pagestores[loadCursor], false);
			} catch (Exception rse) {
				rse.printStackTrace();
				return null;
			}

			try {
				renum = store.enumerateRecords(null, null, false);
			} catch (RecordStoreNotOpenException rsno) {
			}

			while (renum.hasNextElement()) {

				int[] key = null;
				int recId = -1;

				try {
					recId = renum.nextRecordId();
					byte[] rec = store.getRecord(recId);

					// key is {page ID, chunk counter}.
					key = parseKey(rec);
					int type = typeOf(rec[reserved1]);

					Integer pageKey = new Integer(key[0]);
					usedBytes += rec.length;
					recordBudgetCount--;

					Vector[] pages = (Vector[]) pagesByKey.get(pageKey);

					Vector[] buffers = (Vector[]) pageBuffersByKey.get(pageKey);

					// The first chunk seen for a page creates both the entry pair and the matching
					// body pair.
					if (pages == null) {
						pages = new Vector[] { new Vector(), new Vector() };
						pagesByKey.put(pageKey, pages);

						buffers = new Vector[] { new Vector(), new Vector() };
						pageBuffersByKey.put(pageKey, buffers);

					}

					Vector entryList = null;
					Vector bufferList = null;

					if (type == TYPE_NEW) {
						entryList = pages[0];
						bufferList = buffers[0];
					} else {
						if (type == TYPE_ADD) {
							entryList = pages[1];
							bufferList = buffers[1];
						}
					}

					// Chunks are placed by their header counter, not by read order; seeing chunk 2
					// first leaves placeholders at 0 and 1 until those chunks arrive.
					setAt(entryList, key[1], new int[] { storeNo,
							recId });

					byte[] body = new byte[rec.length
							-
							recordHeaderSize];

					System.arraycopy(rec,
							recordHeaderSize,
							body,
							reserved1, rec.length
									-
									recordHeaderSize);

					setAt(bufferList, key[1], body);

					int[] totals;

					// Each store gets one totals entry at its number. Stores below it that have no
					// records read so far get empty totals first.
					while (storeNo > storeSizes
							.size() -
							1) {
						storeSizes.addElement(new int[] { 0, 0 });
					}
					totals = (int[]) storeSizes.elementAt(storeNo);
					totals[0] = totals[0] + rec.length;
					totals[1] = totals[1] + 1;
				} catch (InvalidRecordIDException irde) {
					irde.printStackTrace();
				} catch (RecordStoreNotOpenException rsno) {
					rsno.printStackTrace();
				} catch (RecordStoreException rse) {
					rse.printStackTrace();
				}
			}

			this.closeStore(store);
			store = null;
			loadCursor++;
			result = new int[] { loadCursor, pagestores.length };

			System.gc();
			Thread.yield();
		} else {

			loaded = true;

			// Keys are page IDs; either array is null when its chunk list is empty or still holds
			// a placeholder.
			Hashtable out = new Hashtable();

			Enumeration e = pageBuffersByKey.keys();

			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				Vector[] buffs = (Vector[]) pageBuffersByKey.get(key);
				byte[] pageBytes = concatBytes(buffs[0]);
				// A page without a complete base has all its records deleted, yet its key stays in
				// the result with null page bytes.
				if (pageBytes == null) {
					removeKey(key.intValue());
				}
				out.put(key, new Object[] { pageBytes,
						concatBytes(buffs[1]) });
				buffs = null;
				key = null;
			}

			pageBuffersByKey = null;
			loadCursor = 0;
			result = out;
		}

		return result;
	}

	/**
	 * Deletes every listed store, the marker store included, and returns false if any deletion
	 * fails; the counters are reset in every case.
	 */
	public boolean clearAll() {
		String[] stores = RecordStore.listRecordStores();
		boolean ok = true;
		if (stores == null) {
			return ok;
		}

		for (int i = 0; i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (RecordStoreNotFoundException rsnf) {
				ok = false;
			} catch (RecordStoreException rse) {
				ok = false;
			}
		}

		resetCounters();
		return ok;
	}

	private void resetCounters() {
		usedBytes = 0;
		recordBudgetCount = GameConstants.recordsPerStore
				*
				GameConstants.storeCount;

		pagesByKey.clear();
		storeSizes.removeAllElements();

	}

	/**
	 * Writes the page as records of header plus body into store i until that store's byte or
	 * record limit is reached, then moves on. A body is the rest of the page when fewer than
	 * recordSize bytes remain, otherwise recordSize - 12: with a recordSize of 100, a 250-byte
	 * page gives bodies of 88, 88 and 74.
	 */
	private boolean writePage(int pageId, byte[] page, int pageType) {

		// Only the body length is checked against the remaining capacity; the header bytes are
		// counted once the record is written.
		if (freeSpace() < page.length) {
			return false;
		}

		Vector pageEntries = null;
		int counter = 0;
		// A new page gets a fresh entry pair and starts at counter 0; an append continues from the
		// existing appended entries and fails for a page never written.
		if (pageType == TYPE_NEW) {

			pageEntries = new Vector();
			Vector[] _entries = new Vector[] { pageEntries,
					new Vector() };
			pagesByKey.put(new Integer(pageId), _entries);

		} else {
			if (pageType == TYPE_ADD) {
				Vector entries[] = (Vector[]) pagesByKey.get(new Integer(pageId));
				if (entries == null) {
					return false;
				}

				pageEntries = entries[1];
				counter = pageEntries.size();
			}
		}
		int currentStore = -1;
		RecordStore store = null;
		boolean failed = false;

		int offs = 0;
		int i = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(GameConstants.recordSize);

		while (offs < page.length) {

			// create new store if not available, otherwise
			// get the next available

			int[] storeSize = null;
			// Uses the known totals for store i while i is below the known store count or a store
			// is open; otherwise it adds zero totals and creates store i.
			if (!storeSizes.isEmpty() && i != storeSizes.size() || store != null) {
				storeSize = (int[]) storeSizes.elementAt(i);
			} else {
				storeSize = new int[] { 0, 0 };
				storeSizes.addElement(storeSize);
				try {
					store = RecordStore.openRecordStore("" + i, true);
					currentStore = i;
				} catch (Exception rse) {
					// a new store could not be created; give up
					failed = true;
					break;

				}

			}

			int len;
			if (page.length - offs < GameConstants.recordSize) {
				len = page.length - offs;
			} else {
				len = GameConstants.recordSize - recordHeaderSize;
			}

			// Moves to the next store when this chunk would pass maxBytes or recordsPerStore in
			// the current one.
			if (storeSize[0] + len + recordHeaderSize > GameConstants.maxBytes ||
					storeSize[1] + 1 > GameConstants.recordsPerStore) {
				i++;
				closeStore(store);
				store = null;
				continue;
			}

			try {

				if (currentStore != i) {
					currentStore = i;
					store = RecordStore.openRecordStore("" + i, false);
				}

				baos.write(buildKey(pageId, counter, pageType), reserved1,
						recordHeaderSize);

				baos.write(page, offs, len);

				byte[] record = baos.toByteArray();
				baos.reset();

				int id = store.addRecord(record, reserved1, record.length);

				offs += len;

				usedBytes += record.length;
				recordBudgetCount--;
				// The {store, record ID} entry is added in chunk order, matching the counter in
				// the header.
				pageEntries.addElement(new int[] { i, id });

				storeSize[0] = storeSize[0] + record.length;
				storeSize[1] = storeSize[1] + 1;
				counter++;

			} catch (Exception ex) {
				// move on to the next store
				i++;
				closeStore(store);
				store = null;
			}
		}

		closeStore(store);
		store = null;
		// Set only when a new store cannot be created; the page's records written so far are then
		// deleted.
		if (failed) {
			removeKey(pageId);
			return false;
		}

		return true;
	}

	/**
	 * Deletes any existing page with this ID, appended chunks included, before writing it anew.
	 */
	public boolean putPage(int pid, byte[] data) {
		if (pagesByKey.containsKey(new Integer(pid))) {
			removeKey(pid);
		}
		return writePage(pid, data, TYPE_NEW);
	}

	public int freeSpace() {
		return capacity - usedBytes;
	}

	public int recordBudget() {
		return recordBudgetCount;
	}

	public int pageSize() {
		return GameConstants.recordSize;
	}

	public boolean appendPage(int pid, byte[] data) {
		return writePage(pid, data, TYPE_ADD);
	}

	/**
	 * Sum of the bytes freed for base and appended chunks; each part is -1 when nothing is known,
	 * so an unknown ID gives -2.
	 */
	public int removeKey(int pid) {
		int removedTotal = 0;

		removedTotal += removeEntries(pid, TYPE_NEW);
		removedTotal += removeAppended(pid);

		return removedTotal;
	}

	public int removeAppended(int pid) {
		return removeEntries(pid, TYPE_ADD);
	}

	private int removeEntries(int pid, int type) {

		Vector[] entries = (Vector[]) pagesByKey.get(new Integer(pid));

		if (entries == null) {
			return -1;
		}

		Vector pageEntries = null;

		if (type == TYPE_NEW) {
			pageEntries = entries[0];
		} else {
			pageEntries = entries[1];
		}

		if (pageEntries == null) {
			return -1;
		}

		// update the page list.
		int removed = ((Integer) processEntries(pageEntries, TYPE_DELETE)).intValue();

		usedBytes -= removed;

		// Removing the base leaves slot 0 null. Removing appended chunks then drops the whole key
		// if the base is gone, or else leaves an empty slot 1.
		if (type == TYPE_NEW) {
			entries[0] = null;
		} else if (type == TYPE_ADD) {

			if (entries[0] == null) {
				pagesByKey.remove(new Integer(pid));
			} else {
				entries[1] = new Vector();

			}
		}

		return removed;
	}

	/**
	 * Walks the entries and reopens a store only when the store number changes. TYPE_DELETE
	 * deletes each record and returns the freed bytes as an Integer, while other types return the
	 * bodies joined. A store error is printed and ends the walk.
	 */
	private Object processEntries(Vector pageEntries, int opType) {
		int currentStore = -1;
		RecordStore store = null;

		Vector b = null;

		int deletedTotal = 0;

		if (opType == TYPE_NEW || opType == TYPE_ADD) {
			b = new Vector();
		}

		try {
			for (int i = 0; i < pageEntries.size(); i++) {

				// A gap left by a missing chunk holds a setAt placeholder and has no record.
				if (!(pageEntries.elementAt(i) instanceof int[])) {
					continue;
				}
				int[] entry = (int[]) pageEntries.elementAt(i);
				int storeIdx = entry[0];
				int recId = entry[1];

				if (currentStore == -1 || currentStore != storeIdx) {
					if (store != null) {
						store.closeRecordStore();
					}
					store = RecordStore.openRecordStore("" + storeIdx, false);
				}

				if (opType == TYPE_DELETE) {
					int deleted = store.getRecordSize(recId);
					store.deleteRecord(recId);
					deletedTotal += deleted;

					recordBudgetCount++;

					// how much does this reduce in bytes
					int[] data = (int[]) (storeSizes
							.elementAt(storeIdx));
					data[0] -= deleted;
					data[1] -= 1;

				} else {
					byte[] record = store.getRecord(recId);

					byte[] me = new byte[record.length - recordHeaderSize];
					System.arraycopy(record, recordHeaderSize, me,
							reserved1, me.length);
					b.addElement(me);
				}
			}
		} catch (RecordStoreFullException rsfe) {
			rsfe.printStackTrace();
		} catch (RecordStoreNotFoundException nf) {
			nf.printStackTrace();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} finally {
			closeStore(store);
			store = null;
		}

		if (opType == TYPE_DELETE) {
			return new Integer(deletedTotal);
		}

		return concatBytes(b);
	}

	private byte[] buildKey(int pageid, int counter, int versionType) {

		// format: {type}, {counter, 2 characters}, {page id, 9 digits}

		StringBuffer buff = new StringBuffer("" + versionType);
		// The counter's tens are written in base 36 and its units in base 10, so counters below
		// 100 keep their two decimal digits and counter 100 gives "a0", up to "z9" for 359. Only
		// the last nine ID digits are kept. Page 42 with counter 5 and TYPE_NEW gives
		// 105000000042.
		String counterText = "00" + Integer.toString(counter / 10, 36) + (counter % 10);
		buff.append(counterText.substring(counterText.length() - pageKeyWidth));
		String pid = "000000000" + pageid;
		buff.append(pid.substring(pid.length() - 9));

		return buff.toString().getBytes();
	}

	private int[] parseKey(byte[] rec) {

		// Reverses buildKey: for header 105000000042 the ID digits give 42 and the counter
		// characters "05" give 0 × 10 + 5 = 5.
		int id = Integer.parseInt(new String(rec, keyStart, recordHeaderSize
				- keyStart));
		int counter = Integer.parseInt(new String(rec, keyPageStart, 1), 36) * 10
				+ Integer.parseInt(new String(rec, keyPageStart + 1, 1));

		return new int[] { id, counter };
	}

	private boolean closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreNotOpenException rsno) {
				rsno.printStackTrace();
				return false;
			} catch (RecordStoreException ex) {

				ex.printStackTrace();
				return false;
			}
			store = null;

		}
		return true;

	}

	/**
	 * Pads v with Integer(-1) placeholders up to index, then sets that slot. With size 1 and index
	 * 3, three elements are added, which leaves placeholders at 1 and 2.
	 */
	private void setAt(Vector v, int index, Object o) {

		v.ensureCapacity(index);
		int size = v.size();

		for (int i = index; i >= size; i--) {
			v.addElement(new Integer(-1));
		}

		v.setElementAt(o, index);

	}

	/**
	 * Compares the byte with the ASCII digit of each type; any other byte yields TYPE_DELETE.
	 */
	private int typeOf(byte b) {
		if (new String("" + TYPE_NEW).getBytes()[0] == b) {
			return TYPE_NEW;
		}

		return new String("" + TYPE_ADD).getBytes()[0] == b ? TYPE_ADD
				: TYPE_DELETE;
	}

	/**
	 * Joins the byte arrays in order. Returns null for an empty vector, or when any element is
	 * null or not a byte array, such as a setAt placeholder.
	 */
	private byte[] concatBytes(Vector b) {
		if (b.size() == 0) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = null;

		for (int i = 0; i < b.size(); i++) {
			Object o = b.elementAt(i);

			if (o == null) {
				return null;
			}

			if (o instanceof byte[] == false) {
				return null;
			}

			bytes = (byte[]) o;

			baos.write(bytes, reserved1, bytes.length);
		}

		try {
			baos.close();
		} catch (IOException ex) {

		}

		return baos.toByteArray();

	}
}
