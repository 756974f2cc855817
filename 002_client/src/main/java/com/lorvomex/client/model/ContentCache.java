/*
 * Keeps the application's records (content promotions, layouts, images, clipped lists, dependency
 * lists, loyalties, globals and a log) in static hashtables backed by the RecordStore2 from
 * Config.getStorage(). Incoming data is a stream of ';'-separated records whose first three bytes
 * name their kind: applyResponse drives parseResponse, which hands each record to applyRecords.
 * That method updates the tables, writes saved records to the store, answers callbacks that fetch
 * registered in pendingCallbacks and queues script commands for the Controller. The map in
 * recordStates holds a "type_state" string per Integer id and decides what saveMap persists (types
 * 2 and 3), what purgeCache may drop (type 2) and which content stepLoad reads back. Store records
 * 1 to 7 hold the user id, globals, clipped lists, dependencies, map, log and loyalties, and
 * getInstance must run first because it builds the tables and binds the store.
 */
package com.lorvomex.client.model;

import com.lorvomex.client.Config;
import com.lorvomex.client.Controller;
import com.lorvomex.client.layout.DataBinding;
import com.lorvomex.client.util.DelimitedScanner;
import com.lorvomex.client.util.RecordStore2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton class that handles the caching of records in the application.
 * The ContentCache class is responsible for all reads and writes of data from
 * the application's storage. It uses a map, called recordStates, to store the
 * ids and types of the records in the storage, and maintains several data
 * structures that hold data in memory for performance purposes. All of these
 * structures are saved to their backing records as necessary, and loaded
 * again when the app starts up.
 */
public class ContentCache {
    /**
     * Current user id. saveUserId changes it and also writes store record 1 as "usr:<id>"; the
     * "usr" record sets it directly when record 1 is read back. getProperty answers the "USERID"
     * key from this field, never from globals.
     */
    private static String userId;
    /**
     * Set by getInstance and cleared by release; because the tables below are static, they are
     * shared by whatever instance currently exists.
     */
    private static ContentCache instance;
    /**
     * Records 1 to 7 hold the meta records written by the save methods below; content, layout and
     * image records are stored under their own ids.
     */
    private static RecordStore2 recordStore;
    /**
     * Maps a loyalty number to an Object[3] of two string fields and a type string. The type
     * defaults to "1" when a "loy" record has no fourth field. saveLoyalties writes the table to
     * record 7.
     */
    private static Hashtable loyalties;
    /**
     * Maps an Integer id to the raw "cnt" record bytes; extra parts of the same record live
     * separately in contentParts and are joined when the Promotion is built.
     */
    private static Hashtable contentRecords;
    /**
     * Maps an Integer id to the raw "lay" record bytes, filled lazily by loadLayout or when a
     * layout record is applied.
     */
    private static Hashtable layoutRecords;
    /**
     * Maps an Integer id to an Object[2] of the header length (Integer) and the full "img" record
     * bytes; loadImage decodes the picture from that offset onward.
     */
    private static Hashtable imageRecords;
    /**
     * Maps an Integer id to a Vector of byte[] extra parts in arrival order; joinParts
     * concatenates them.
     */
    private static Hashtable contentParts;
    /**
     * Maps an Integer list id to an Object[3]: savetype string, title string, and a Hashtable from
     * member key to a Vector of Integer ids. The member key "master" holds the list's main
     * members.
     */
    private static Hashtable clippedLists;
    /**
     * Maps a key "listId_mrId" (for example "7_1200") to a Hashtable from member key to an
     * Object[2]: an Integer count, reported as "maxcpn", and a Vector of Integer content ids.
     */
    private static Hashtable dependencies;
    /**
     * Maps an Integer record id to "type_state", for example "3_cnt". Type 0 is bundled default
     * data, 1 memory only, 2 cached and 3 saved; the state is cnt, lay or img. hasRecord and most
     * lookups consult only this map.
     */
    private static Hashtable recordStates;
    /**
     * Script variables. Nothing in this class writes them to the store, so they last only for the
     * running session.
     */
    private static Hashtable variables;
    /**
     * Global properties, written by saveGlobals as one "glb:" record in record 2.
     */
    private static Hashtable globals;
    /**
     * Maps a string list id to a Vector of strings that scripts fill and read by index.
     */
    private static Hashtable stringLists;

    /**
     * Requests waiting for data, keyed "cnt:<id>", "lay:<id>", "img:<id>", "rid:<binding hash>" or
     * "lst". Each value is an Object[3] of the DataBinding, the callback name and a member key.
     * applyRecords and the list loaders look these up when the matching record arrives.
     */
    private static Hashtable pendingCallbacks;

    /**
     * Built lazily by initContentGroups. Each element is an Object[2] of an attribute name and a
     * Hashtable from attribute value to a Vector of Integer content ids; fillList uses it to
     * narrow candidates without loading records.
     */
    private static Vector contentGroups;
    /**
     * Maps a member key to a Vector of strings; "ulc" records replace the keys with empty vectors,
     * and "lcd" records fill them.
     */
    private static Hashtable memberLists;

    /**
     * Ids that a "sav" record marked for saving, without duplicates. Each is written and mapped as
     * type 3 when its data is applied, or when commitPendingSaves finds it in memory.
     */
    private static Vector pendingSaves;
    /**
     * Ids of clipped lists known to the cache, kept ascending and free of duplicates by
     * addSavedListId.
     */
    private static Vector savedListIds;

    /**
     * Script commands gathered while records are applied. The vector is created on first use and
     * is handed back by applyResponse or passed to the Controller by flushScripts.
     */
    private static Vector queuedScripts;

    /**
     * Set by a "sys" record with cmd_upg.
     */
    private boolean upgradePending;
    /**
     * Set when an "err" record arrives.
     */
    private boolean hasError = false;
    /**
     * Log text not yet committed; it also receives the entries read back from record 6.
     */
    private StringBuffer pendingLog;
    /**
     * Entries logged since takeLogPayload last ran. It is null before the first call and after
     * commitLog.
     */
    private StringBuffer sessionLog;
    /**
     * Shared read position. parseResponse uses it for the response offset, and stage 30 of
     * stepLoad uses it as the index into loadQueue; -1 means idle.
     */
    private int cursor = -1;
    /**
     * Start-up stage: 0 idle, 10 read the meta records, 20 queue content ids, 30 read content, 100
     * finish.
     */
    private static int loadState = 0;

    /**
     * Ids of type 2 and 3 records that stage 30 of stepLoad reads in batches of ten.
     */
    private Vector loadQueue;

    /**
     * Dirty flags. applyResponse writes record 3, 4 or 5 at its end only when the matching flag is
     * set, and removeRecord also saves the map when mapChanged is set.
     */
    private boolean listsChanged = false;
    private boolean dependenciesChanged = false;
    private boolean mapChanged = false;

    /**
     * Single point of access to the ContentCache class
     */
	public static ContentCache getInstance() {
        // The tables are built before the store is bound. A getInstance call after release starts
        // again from empty tables and binds the store again.
        if (instance == null) {
            instance = new ContentCache();
            instance.initTables();
            recordStore = Config.getStorage();
        }
        return instance;
	}
    
    /** 
     * Attempts to free as much memory as possible in an emergency condition
     */
    public void release() {
        // Most methods read these static tables without a null check, so a caller still holding
        // this instance must not use it until getInstance has run again.
        loyalties = null;
        contentRecords = null;
        layoutRecords = null;
        imageRecords = null;
        contentParts = null;
        clippedLists = null;
        dependencies = null;
        recordStates = null;
        variables = null;
        globals = null;
        stringLists = null;
        pendingCallbacks = null;
        memberLists = null;

        pendingSaves.removeAllElements();
        pendingSaves = null;

        savedListIds.removeAllElements();
        savedListIds = null;

        recordStore.flush();
        recordStore = null;

        if (contentGroups != null) {
            contentGroups.removeAllElements();
            contentGroups = null;
        }
        
        if (queuedScripts != null) {
        	queuedScripts.removeAllElements();
        	queuedScripts = null;
        }
        
        // Clearing instance makes the next getInstance build new tables instead of returning this
        // emptied object.
        instance = null;
    }

    /**
     * When there is no storage yet, this builds the internal tables so they
     * are available. 
     */
    public void initTables() {
        // Replaces every data table with an empty one and restarts pendingLog; contentGroups,
        // queuedScripts, userId, sessionLog, loadState and the flags keep their values.
        // getInstance, resetSession and the "sys" cmd_dmp command call it, so in those cases any
        // unsaved in-memory data is discarded.
        loyalties = null;
        loyalties = new Hashtable();

        memberLists = null;
        memberLists = new Hashtable();

        contentRecords = null;
        contentRecords = new Hashtable();

        layoutRecords = null;
        layoutRecords = new Hashtable();

        imageRecords = null;
        imageRecords = new Hashtable();

        contentParts = null;
        contentParts = new Hashtable();

        clippedLists = null;
        clippedLists = new Hashtable();

        dependencies = null;
        dependencies = new Hashtable();

        recordStates = null;
        recordStates = new Hashtable();

        variables = null;
        variables = new Hashtable();

        globals = null;
        globals = new Hashtable();

        stringLists = null;
        stringLists = new Hashtable();

        pendingCallbacks = null;
        pendingCallbacks = new Hashtable();

        pendingSaves = null;
        pendingSaves = new Vector();

        savedListIds = null;
        savedListIds = new Vector();

        pendingLog = new StringBuffer();
    }

    public void setUpgradePending(boolean upgradePending) {
        this.upgradePending = upgradePending;
    }

    public boolean isUpgradePending() {
        return this.upgradePending;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isHasError() {
        return this.hasError;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Prepare the record store for the current version, then write the
     * userId and the globals.
     */
    public void persistMeta() {
        // format is given the current version string, the same id that loadStore checks with
        // matchesId. Only the user id and globals are written back here; the map, lists,
        // dependencies and loyalties are not rewritten by this method.
        recordStore.format(getVersion());
        saveUserId(userId);
        saveGlobals();
    }

    /**
     * Returns a clipped offer field, along with its memberId.
     * Clipped
     *      Id
     *              --title
     *              --savetype
     *              --groupby
     *              --memberid=[]
     *                          --optId
     *                          --optId
     */
    public Object getClippedValue(
        int listId, 
        String key, 
        String memberId
    ) {
        // Slot 0 holds the savetype, slot 1 the title and slot 2 the member table. memberId is
        // read only for key "members", where it must be non-null because Hashtable rejects null
        // keys. An unknown list, key or member gives null.
        Integer list_id = new Integer(listId);
        if (clippedLists.containsKey(list_id)) {
            Object[] values = (Object[]) clippedLists.get(list_id);
            if (key.equals("savetype")) {
                return values[0];
            } else if (key.equals("title")) {
                return values[1];
            } else if (key.equals("members")) {
                Hashtable members = (Hashtable) values[2];
                if (members.containsKey(memberId)) {
                    return members.get(memberId);
                }
            }
        }
        return null;
    }

    /**
     * Add a cpnId to a list of ids for a particular clip type (memberid)
     * or remove the offer if that is the task.  
     */
    private void updateClipped(int listId, int cpnId, String memberId, String task) {
        // Task "add" inserts cpnId into memberId's vector once; any other task removes it. An
        // unknown list is created only on "add", with savetype "s" and title "My Clipped Offers",
        // so a later saveClippedLists persists it. Removing from an unknown list or member does
        // nothing.
        Integer list_id = new Integer(listId);
        if (clippedLists.containsKey(list_id)) {
            Hashtable members = (Hashtable) ((Object[]) clippedLists.get(list_id))[2];
            if (members.containsKey(memberId)) {
                Vector members_vector = (Vector) members.get(memberId);
                if (members_vector == null) {
                    members_vector = new Vector();
                }
                if (task.equals("add")) {
                    if (!members_vector.contains(new Integer(cpnId))) {
                        members_vector.addElement(new Integer(cpnId));
                    }
                } else {
                    if (members_vector.contains(new Integer(cpnId))) {
                        members_vector.removeElement(new Integer(cpnId));
                    }
                }
                // The vector is put back even when it has become empty, so the member key stays
                // with no ids.
                members.put(memberId, members_vector);
            } else {
                if (task.equals("add")) {
                    Vector new_vector = new Vector();
                    new_vector.addElement(new Integer(cpnId));
                    members.put(memberId, new_vector);
                }
            }            
        } else {
            if (task.equals("add")) {
                Object[] o = new Object[3];
                Hashtable members = new Hashtable();
                Vector new_vector = new Vector();
                new_vector.addElement(new Integer(cpnId));
                members.put(memberId, new_vector);
                o[0] = "s";
                o[1] = "My Clipped Offers";
                o[2] = members;
                clippedLists.put(list_id, o);
            }
        }
    }

    /**
     * Returns a dependency record field, which holds all of the cpns in a given
     * master group-by field.
     * Dependencies
     *      Id + Group
     *              -- groupField
     *                              --value
     *                              --OrderIds
     *                              --size
     */
    public Object getDependencyValue(
        int mrId, 
        int listId, 
        String memberId, 
        String fieldId
    ) {
        // The key joins the list id and then the master id, so listId 7 and mrId 1200 give
        // "7_1200". "maxcpn" returns the stored count, or Integer -1 when the list key or member
        // key is unknown. "members" returns the Vector or null, and any other fieldId gives null.
        // fetch treats -1 as no known limit.
        Integer value = null;
        String key =  new StringBuffer().append(listId).append("_").append(mrId).toString();
        if (dependencies.containsKey(key)) {
            Hashtable depend_hashtable = (Hashtable)dependencies.get(key);
            if (depend_hashtable.containsKey(memberId)) {
                Object[] values = (Object[]) depend_hashtable.get(memberId);
                if (fieldId.equals("maxcpn")) {
                    return values[0];
                } else if (fieldId.equals("members")) { 
                    return values[1];
                } 
            } else {
                if (fieldId.equals("maxcpn")) {
                    value = new Integer(-1);
                }
            }
        } else {
            if (fieldId.equals("maxcpn")) {
                value = new Integer(-1);
            }
        }
        return value;
    }

    /**
     * Add a cpn to a list of cpn's for a particular clip type (memberid)
     * or remove the offer if that is the task.  
     */
    private void updateDependency(
        int sourcemr, 
        int listid, 
        int cpnid, 
        String memberId, 
        String task
    ) {
        // The key puts listid first and then sourcemr, matching getDependencyValue. On "add" an id
        // is inserted once and the count in values[0] rises by one; any other task removes it and
        // lowers the count. When the vector ends up empty, the member entry is dropped and
        // updateClipped runs for list 0 with sourcemr, so a delete also takes that master id out
        // of clipped list 0 and marks the lists for saving.
        String key =  new StringBuffer().append(listid).append("_").append(sourcemr).toString();
        if (dependencies.containsKey(key)) {
            Hashtable depend_hashtable = (Hashtable) dependencies.get(key);
            if (depend_hashtable.containsKey(memberId)) {
                Object[] values = (Object[]) depend_hashtable.get(memberId);

                Vector members_vector = (Vector) values[1];
                int size = ((Integer) values[0]).intValue();
                if (members_vector == null) {
                    members_vector = new Vector();
                }
                if (task.equals("add")) {
                    if (!members_vector.contains(new Integer(cpnid))) {

                        if (members_vector.size() == 0) {
                            members_vector.addElement(new Integer(cpnid));
                        } else {
                            // To keep the vector ordered by ORDER_ID, every current member is
                            // loaded and inserted into a scratch vector with insertSortedRecord.
                            // The new promotion is inserted there too, and its index is reused in
                            // members_vector, which relies on that vector already being in this
                            // order. Example: members with ORDER_ID "2" and "5" plus a new one
                            // with "3" give index 1. Comparison is by string, so "10" sorts before
                            // "9".
                            Vector sorted = new Vector();
                            for (int i=0; i<members_vector.size(); i++) {
                                Promotion p = loadRecord(((Integer) members_vector.elementAt(i)).intValue());
                                insertSortedRecord(sorted, p, "ORDER_ID");
                            }

                            Promotion add_promo = loadRecord(cpnid);
                            insertSortedRecord(sorted, add_promo, "ORDER_ID");
                            int new_index = sorted.indexOf(add_promo);
                            members_vector.insertElementAt(new Integer(cpnid), new_index);
                            
                            sorted.removeAllElements();
                            sorted = null;
                        }

                        // size adjusts the stored value rather than recounting. It can therefore
                        // differ from members_vector.size() when the stored value came from the
                        // count field of a "dep" record.
                        size++;
                    }
                } else {
                    if (members_vector.contains(new Integer(cpnid))) {
                        members_vector.removeElement(new Integer(cpnid));
                        size--;
                    }
                }
                if (members_vector.size() > 0) {
                    values[0] = new Integer(size);
                    values[1] = members_vector;
                    depend_hashtable.put(memberId, values);
                } else {
                    depend_hashtable.remove(memberId); 
                    updateClipped(0, sourcemr, memberId, task);
                    listsChanged = true; 
                }
            } else {
                if (task.equals("add")) {
                    // A first member creates the entry with count 1.
                    Object[] values = new Object[2];
                    Vector new_vector = new Vector();
                    new_vector.addElement(new Integer(cpnid));

                    values[0] = new Integer(1); //size;
                    values[1] = new_vector;
                    depend_hashtable.put(memberId, values);
                }
            }            
        } else {
            if (task.equals("add")) {
                Hashtable depend_hashtable = new Hashtable();
                Object[] values = new Object[2];
                Vector new_vector = new Vector();
                new_vector.addElement(new Integer(cpnid));

                values[0] = new Integer(1); //size;
                values[1] = new_vector;
                depend_hashtable.put(memberId, values);
                dependencies.put(key, depend_hashtable);
            }
        }
    }

    public boolean hasRecord(int recordId) {
        // Only the map is consulted, so a record counts as present even when its bytes are not in
        // memory yet. After release the map is null, and every id gives false.
        boolean rtn = false;
        if (recordStates != null) {
            if (recordStates.containsKey(new Integer(recordId))) {
                rtn = true;
            }
        }
        return rtn;
    }

    /**
     * May return cache data or fetch layout from recordstore
     */
    public byte[] loadLayout(int recordId) {
        // An unknown id gives null without touching the store. On a cache miss, the bytes from
        // readData are kept in layoutRecords. A read failure reports error 1002, which also
        // rewrites the store meta through persistMeta, and returns null.
        byte[] data = null;
        if (hasRecord(recordId)) {
            if (!layoutRecords.containsKey(new Integer(recordId))) {
                try {
                    data = recordStore.readData(recordId);
                    layoutRecords.put(new Integer(recordId), data);
                } catch (Exception e) {
                    reportError(1002);
                    return null;
                }
            } else {
                data = (byte[]) layoutRecords.get(new Integer(recordId));
            }
        }
        return data;
    }

    /**
     * When a screen needs a promotion, the label or field calls this method.
     * If the promo is already loaded, it just returns the hashtable in memory. 
     * Otherwise, it gets it from the recordstore, puts it in memory, and returns it.
     */
    public Promotion loadRecord(int recordId) {
        // On a cache miss, readData gives the main record and read gives the parts appended with
        // mode 1; both are cached, the extra as one part. On a hit, the parts are rejoined with
        // joinParts. Either way a new Promotion is built from the bytes, so callers never share an
        // instance. Unmapped ids give null.
        Promotion p = null;
        byte[] data  = null;
        byte[] extra = null;
        if (hasRecord(recordId)) {
            if (!contentRecords.containsKey(new Integer(recordId))) {
                try {
                    data = recordStore.readData(recordId);
                    extra = recordStore.read(recordId);
                    contentRecords.put(new Integer(recordId), data);
                    if (extra != null) {
                        addPart(recordId, extra, false);
                    }
                } catch (Exception e) {
                    reportError(1002);
                    return null;
                }
            } else {
                data = (byte[]) contentRecords.get(new Integer(recordId));
                extra = joinParts(recordId);
            }
            p = makeRecord(data, extra, recordId);
        }
        return p;
    }

    /**
     * Load image bytes from cache and create the image object,
     * then add it back to cache and return it.
     * Ids up to 1000 are images bundled as resources.
     */
    public Image loadImage(int id) {
        // Ids 1 to 1000 come from the application's resources as "/<id>.png", so 12 loads
        // "/12.png"; 0 and negative ids give null. Larger ids must be in the map, and their record
        // is read from the store when not cached. A resource that cannot be read, or bytes that
        // fail to decode, give null.
        Image img = null;
        
        if (id <= 1000) {
        	if (id > 0) {
        		try {
        			img = Image.createImage("/" + id + ".png");
        		} catch (IOException ie) {
        			img = null;
        		}
        	}
      	} else {
	        if (hasRecord(id)) {
	            if (!imageRecords.containsKey(new Integer(id))) {
	                byte[] image = null;
	                try {
	                    image = recordStore.readData(id);
	                } catch (Exception e) {
	                    reportError(1002);
	                    return null;
	                }
	                // Passing the stored bytes through applyRecords with fromServer false reuses
	                // the "img" parser, which fills imageRecords with the header length and the
	                // bytes. The id is already mapped here, so unless it is waiting to be saved
	                // its map entry is left as it is.
	                applyRecords(image, null, false);
	            }
	
	            Object[] values = (Object[]) imageRecords.get(new Integer(id));
	            if (values != null) {
	                // The header ends after the fourth ':'. For a record starting "img:1500:p:3:",
	                // the offset is 13, and the picture is the bytes after it.
	                int offset = ((Integer) values[0]).intValue();
	                byte[] image_bytes = (byte[]) values[1];
	                try {
	                    img = Image.createImage(image_bytes, offset, image_bytes.length - offset);
	                } catch (Exception e) {
	                    img = null;
	                }
	            }
	        }
        }

        return img;
    }

    /**
     * Remove record and update the saved tables 
     * that hold meta information.
     */
    public int removeRecord(int recordId) {
        // Runs removeRecordData with removeAll true, then writes the map (record 5) at once if
        // anything changed, so the deletion survives a restart. It returns the value
        // removeStoredRecord got from the store, or 0 for an unknown id.
        int reduced = removeRecordData(recordId, true);
        if (mapChanged) {
            saveMap();
        }
        return reduced;
    }

    /**
     * Wipe out a record. 
     */
    public int removeRecordData(int recordId, boolean removeAll) {
        // Content records are first detached from the group index and from the list-0 structures;
        // with removeAll false, saved records (type 3) keep those links. Example:
        // removeRecordData(1500, false) on a "3_cnt" record drops only the cached bytes. On a
        // "1_cnt" record it also unlinks the groups and removes the map entry, since no store copy
        // exists.
        int reduced = 0;
        /// remove from dependencies, clipped list, groups and map
        if (hasRecord(recordId)) {
            String state = getRecordState(recordId);
            int type = getRecordType(recordId);
            if (Controller.isSameIgnoreCase(state, "cnt")) {
                Promotion p = loadRecord(recordId);
                if (removeAll || type != 3) {
                    removeFromGroups(p);
                    /// if the master promo is being removed
                    if (p.type.equals("cpnlite")) {
                        // A "cpnlite" promotion leaves the "master" member of dependency key
                        // "0_<groupId>". If that leaves the member empty, updateDependency also
                        // removes the group id from clipped list 0.
                        updateDependency(p.getGroupId(),0, p.getId(), "master","delete");
                        dependenciesChanged = true;
                    } 
                    /// clip the offer from members and master list
                    if (p.type.equals("mrchbrnd")) {
                        // A "mrchbrnd" promotion is itself removed from the master members of
                        // clipped list 0.
                        updateClipped(0, p.getId(), "master", "delete");
                        listsChanged = true; 
                    }
                }
                p = null;
            }

            if (removeAll) {
                clearRecordAll(recordId);
                reduced += removeStoredRecord(recordId);
            } else {
                // Only the memory copies are cleared. clearRecordCache drops the map entry just
                // for type 1, whose data exists nowhere else.
                clearRecordCache(recordId);
            }
            mapChanged = true;
        }

        return reduced;
    }

    public String getProperty(String key) {
        // The "USERID" key is always answered from the userId field. Other keys come from globals
        // and, when absent there, from the application property of the same name, so a global
        // overrides an application property.
        String value = (String) globals.get(key);
        if (key.equals("USERID")) {
            value = userId;
        } else if (value == null){ 
            value = getAppProperty(key);
        }
        return value;
    }

    public void setProperty(String key, String value) {
        boolean changed = false;
        // A null or empty value means delete. For "USERID" the value goes to store record 1
        // instead of globals, and clearing it stores "0". For other keys, a value equal ignoring
        // case to the stored one counts as unchanged, so "ABC" after "abc" is not written;
        // saveGlobals runs only on a real change.
        if ((value != null) && (!value.equals(""))) {
            if (key.equals("USERID")) {
                saveUserId(value);
            } else {
                if (globals.containsKey(key)){
                    String old = (String) globals.get(key);
                    if (!Controller.isSameIgnoreCase(value, old)) {
                        globals.put(key, value);
                        changed = true;
                    }
                } else {
                    globals.put(key, value);
                    changed = true;
                }
            }
        } else {
            if (key.equals("USERID")) {
                saveUserId(null);
            } else {
                if (globals.containsKey(key)) {
                    globals.remove(key);
                    changed = true;
                }
            }
        }
        if (changed) {
            saveGlobals();
        }
    }

    public void removeProperty(String key) {
        globals.remove(key);
        saveGlobals(); // as setProperty does, so a cleared global stays cleared after a restart
    }

    public String getVariable(String key) {
        return (String) variables.get(key);
    }

    public void setVariable(String key, String value) {
        // A null value removes the key rather than storing it.
        if (value == null) {
            value = "";
        }
        if ((value != null) && (value != "")) {
            variables.put(key, value);
        } else {
            variables.remove(key);
        }
    }

    public void removeVariable(String key) {
        variables.remove(key);
    }

    public void addPart(int recordId, byte[] part, boolean append2record) {
        Vector parts_vector = null;
        Integer id = new Integer(recordId);
        // Parts accumulate in order and are never replaced, so adding the same extra twice keeps
        // it twice. With append2record set, the part is also appended to the stored record (mode
        // 1), but only for cached or saved records (types 2 and 3). Memory-only and default
        // records keep their parts in memory alone.
        if (contentParts.containsKey(id)) {
            parts_vector = (Vector) contentParts.get(id);
            if (parts_vector == null) {
                parts_vector = new Vector();
            }
        } else {
            parts_vector = new Vector();
        }
        parts_vector.addElement(part);
        if (!contentParts.containsKey(id)) {
            contentParts.put(id, parts_vector);
        }

        if (append2record 
            && (getRecordType(recordId) == 3 
                || getRecordType(recordId) == 2)
        ) {
            if (!writeRecord(recordId, part, 1)) {
                reportError(1001);
            }
        }
    }

    private byte[] joinParts(int recordId) {
        // Returns null when the record has no parts, which makeRecord and commitPendingSaves read
        // as no extra data.
        Vector parts = (Vector)contentParts.get(new Integer(recordId));
        if ((parts != null) && (!parts.isEmpty())) {
            ByteArrayOutputStream fullrecord_baos = new ByteArrayOutputStream();
            for (int i=0; i < parts.size(); i++) {
                byte[] part = (byte[])parts.elementAt(i);
                fullrecord_baos.write(part, 0, part.length);
            }
            byte[] full_record = fullrecord_baos.toByteArray();
            try { 
                fullrecord_baos.close(); 
            } catch (IOException ioe) {}
            return full_record;
        } else {
            return null;
        }
    }

    public String getVersion() {
        // This application property is the id passed to format and checked by matchesId, so a new
        // version value makes loadStore reformat the store instead of reading it.
        return getAppProperty("LORVOMEX_VERSION");
    }

    /**
     * Return a String containing the Ids of all of the promotions of
     * the specified savetype in the current map.
     */
    public byte[] buildListPayload(int savetype) {
        // Types above 3 are clamped, and a record is listed when its type is at least savetype.
        // Example: savetype 2 with 1200 as type 3, 1300 as type 1 and 900 as type 3 gives
        // "lst:1200". 1300 is below the type, and 900 is a bundled resource id. The order follows
        // Hashtable enumeration.
        if (savetype > 3) {
            savetype = 3;
        }
        StringBuffer b = new StringBuffer();
        b.append("lst");
        Enumeration keys = recordStates.keys();
        while (keys.hasMoreElements()) {
            int id = ((Integer) keys.nextElement()).intValue();
            if (id > 1000) { // exclude built-in resources
                int type = getRecordType(id);
                if (type >= savetype) {
                    b.append(new StringBuffer().append(":").append(id).toString());
                }
            }
        }
        return b.toString().getBytes();
    }

    public int getStringListSize(String id) {
        // -1 means the list does not exist, unlike 0 for an existing empty list. The get and
        // remove methods below rely on this: for indexes of 0 or more, an absent list fails their
        // size check.
        int size = -1;
        if (stringLists.containsKey(id)) {
            size = ((Vector) stringLists.get(id)).size();
        }
        return size;
    }

    /**
     * Create String list with id and add to hashtable
     */
    public boolean createStringList(String id) {
        boolean rtn = false;
        // An existing list is left untouched and false is returned. Callers wanting a fresh list
        // first call clearStringList with remove true, as the fill methods here do.
        if (!stringLists.containsKey(id)) {
            Vector v = new Vector();
            stringLists.put(id, v);
            rtn = true;
        }
        return rtn;
    }

    /**
     * Find position of string in list
     */
    public int indexOfInStringList(String id, String item) {
        int index = -1;
        if (stringLists.containsKey(id)) {
            Vector v = (Vector) stringLists.get(id);
            if (v.contains(item)) {
                index = v.indexOf(item);
            }
        }
        return index;
    }

    /**
     * Remove all items in the list, and the list itself when remove is set
     */
    public boolean clearStringList(String id, boolean remove) {
        boolean removed = false;
        // Clearing empties the vector in place, so code still holding it sees it empty; with
        // remove true, the id is dropped as well. The result tells whether the list existed.
        if (stringLists.containsKey(id)) {
            ((Vector) stringLists.get(id)).removeAllElements();
            if (remove == true) {
                Vector v = null;
                v = (Vector) stringLists.get(id);
                stringLists.remove(id);
                v.removeAllElements();
                v = null;
            }
            removed = true;
        }
        return removed;
    }

    /**
     * Get array item by position.
     */
    public String getStringListItem(String id, int index) {
        // An absent list, or an index at or past the end, gives the empty string instead of an
        // error.
        String value = "";
        if (getStringListSize(id) > index) {
            value = (String) ((Vector) stringLists.get(id))
                                .elementAt(index);
        }
        return value;
    }

    /**
     * Remove array item by position.
     */
    public boolean removeStringListItem(String id, int index) {
        boolean removed = false;
        if (getStringListSize(id) > index) {
            ((Vector) stringLists.get(id)).removeElementAt(index);
            removed = true;
        }
        return removed;
    }

    /**
     * Insert a string into the list at index, or append it.
     */
    public boolean insertStringListItem(String id, String value, int index) {
        boolean found = false;
        if (stringLists.containsKey(id)) {
            Vector v = (Vector) stringLists.get(id);
            // An index outside 0 to size-1, including -1, appends, which the fill methods use to
            // add items in order. False comes back only when the list does not exist.
            if ( index >= 0 && v.size() > index ) { 
                v.insertElementAt(value, index);
            } else {
                v.addElement(value);
            }
            found = true;
        }
        return found;
    }

    /**
     *  Extract record field from within a packed record. 
     */
    private String extractField(byte[] data, int fldToFind, int pos) {
        // Field 0 is the text from pos up to the first ':', field 1 the next one, and so on; the
        // last field may end at the array end without a colon. Example: "sys:cmd_dmp:x" with
        // fldToFind 1 and pos 0 first skips "sys:". It then scans up to the colon at index 11 and
        // returns "cmd_dmp".
        int fldStart = 0;
        int fldEnd = pos;
        while (fldToFind >= 0) {
            fldStart = fldEnd;
            while (fldEnd < data.length) {
                if (data[fldEnd] == (byte) ':') {
                    break;
                }
                fldEnd++;
            }
            fldEnd++;
            fldToFind--;
        }
        // Each scan leaves fldEnd one past the colon, so stepping back one keeps the colon out of
        // the field.
        fldEnd--;
        return new String(data, fldStart, fldEnd - fldStart);
    }
    
    /**
     * Find the index of the first nth colon. This makes it easier to peel off
     * blocks of fields from the ends of the records.
     */
    private int indexOfColon(int ofNumber, byte[] data, int afterIndex) {
        // Counting starts at afterIndex itself. Example: in "img:1500:p:3:..." from index 0,
        // ofNumber 4 gives 12, the colon before the binary data. -1 means there are fewer colons
        // than asked; the image parsers turn that into a header end of 0 and reject the record.
        int colons = 0;
        int i = afterIndex;
        while (i < data.length) {
            if (data[i] == (byte) ':') {
                colons++;
                if (colons == ofNumber) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Prepare a string of key/value pairs and write it as a record.
     */
    private void saveGlobals() {
        // Pairs are written as "key:value:" after "glb:", and the "glb" parser reads them back two
        // tokens at a time, so keys and values must not contain ':'. An empty globals table still
        // writes the bare "glb:" record.
        Enumeration keys = globals.keys();
        StringBuffer b = new StringBuffer();
        b.append("glb:");
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) globals.get(key);
            b.append(new StringBuffer().append(key).append(":").append(value).append(":").toString());
        }
        if (!writeRecord(2,b.toString().getBytes(),0)){
            reportError(1001);
        }
    }

    public void removeLoyalty(String number) {
        // Record 7 is rewritten only when the number was known.
        if (loyalties.containsKey(number)) {
            loyalties.remove(number);
            saveLoyalties();
        }
    }

    public String getLoyaltyField(String loyaltyNumber, int index) {
        String rtn = "";
        if (loyalties.containsKey(loyaltyNumber)) {
            Object[] values = (Object[]) loyalties.get(loyaltyNumber);
            // Indexes 0 and 1 return the two stored fields. Any other index returns the type
            // field, the one that countLoyalties and buildLoyaltyList filter on.
            if (index==0) {
                rtn = (String) values[0];
            } else if (index==1) {
                rtn = (String) values[1];
            } else {
                rtn = (String) values[2];
            }
        }
        return rtn;
    }

    public int countLoyalties(int type) {
        // -1 counts every loyalty. Otherwise each stored type string is converted with
        // Controller.toInt and compared, so type 2 counts the entries stored as "2".
        if (type == -1) {
            return loyalties.size();
        }
        int count = 0;
        Enumeration keys = loyalties.keys();
        while (keys.hasMoreElements()) {
            String number = (String) keys.nextElement();
            Object[] values = (Object[]) loyalties.get(number);
            if (Controller.toInt((String)values[2]) == type) {
                count++;
            }
        }
        keys = null;
        return count;
    }

    public int getMemberListCount() {
        if (memberLists != null) {
            return memberLists.size();
        }
        return 0;
    }

    public int fillCpgList(int state, String id) {
        // Counts saved content records (type 3, state cnt) whose IS_CPG attribute is "true"
        // ignoring case. State -1 counts all of them; otherwise cpnstate must equal the decimal
        // text of state, so 4 matches "4". The count is returned even without a list id. With a
        // non-blank id, the matching ids replace the contents of that string list.
        int size = 0;
        Vector v = new Vector();
        String cpnState = new StringBuffer().append("").append(state).toString();

        Enumeration keys = recordStates.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            // loadRecord reads each candidate into memory if needed, so this scan may load every
            // saved content record.
            if (getRecordState(key).equals("cnt") && getRecordType(key.intValue()) == 3) {
                Promotion promo = loadRecord(key);
                if (promo != null) {
                    if (Controller.isSameIgnoreCase(promo.getAttribute("IS_CPG"),"true")) {
                        if (state == -1) {
                            v.addElement(key);
                        } else {
                            String value = promo.getAttribute("cpnstate");
                            if (Controller.isSameIgnoreCase(value,cpnState)) {
                                v.addElement(key);
                            }
                        }
                    }
                    promo = null;
                }
            }
        }
        size = v.size();

        if (id != null && id.trim().length() > 0) {
            clearStringList(id,true);
            createStringList(id);
            for (int i=0; i<size; i++) {
                String key = v.elementAt(i).toString();
                insertStringListItem(id, key,-1);
            }
        }
        v.removeAllElements();
        v = null;
        return size;
    }

    public void buildLoyaltyList(String id, String value) {
        if (id != null && id.trim().length() > 0) {
            clearStringList(id,true);
            createStringList(id);
            if (loyalties != null) {
                Enumeration keys = loyalties.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    // "-1" adds every loyalty number; any other value keeps those whose type field
                    // equals it exactly. value must be non-null.
                    if (value.equals("-1")) {
                        insertStringListItem(id, key, -1);
                    } else {
                        String keyvalue = getLoyaltyField(key, 2);
                        if (value.equals(keyvalue)) {
                            insertStringListItem(id, key, -1);
                        }
                    }
                }
            }
        }
    }

    public void fillAllMembersList(String id) {
        // Fills the string list with every member key in Hashtable order; a blank id does nothing.
        if (id != null && id.trim().length() > 0) {
            clearStringList(id,true);
            createStringList(id);
            if (memberLists != null) {
                Enumeration keys = memberLists.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    insertStringListItem( id, key, -1);
                }
            }
        }
    }

    public void fillMemberList(String key, String id) {
        if (id != null && id.trim().length() > 0) {
            clearStringList(id,true);
            createStringList(id);
            if (memberLists != null) {
                // An unknown key leaves the list created but empty.
                if (memberLists.containsKey(key)) {
                    Vector v = (Vector) memberLists.get(key);
                    if (v != null) {
                        int size = v.size();
                        for (int i = 0; i < size; i++) {
                            String s = (String) v.elementAt(i);
                            insertStringListItem( id, s, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepare an string of key/value pairs and write it as a map.
     */
    private void saveMap() {
        // Only cached and saved records (types 2 and 3) are written, each as "id:type_state:", so
        // content record 1500 saved as type 3 adds "1500:3_cnt:". Default and memory-only records
        // are rebuilt at start-up instead. The flag is cleared even if the write failed.
        Enumeration keys = recordStates.keys();
        StringBuffer b = new StringBuffer();
        b.append("map:");
        while (keys.hasMoreElements()) {
            Integer id = (Integer) keys.nextElement();
            int type = getRecordType(id.intValue());
            String state = getRecordState(id);
            if ((type == 3) || (type == 2)) {
                b.append(new StringBuffer().append(id)
                            .append(":").append(type).append("_")
                            .append(state).append(":").toString());
            }
        }

        //Put map into record store
        if (!writeRecord(5, b.toString().getBytes(), 0)){
            reportError(1001);
        }
        mapChanged = false;
    }

    private void saveLoyalties() {
        // Each loyalty becomes "loy:number:field1:field2:type;" in record 7; applyRecords reads it
        // back one ';' record at a time.
        Enumeration keys = loyalties.keys();
        StringBuffer b = new StringBuffer();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object[] values = (Object[]) loyalties.get(key);
            String field1 = (String) values[0];
            String field2 = (String) values[1];
            String field3 = (String) values[2];
            b.append(new StringBuffer()
                            .append("loy:").append(key)
                            .append(":").append(field1)
                            .append(":").append(field2)
                            .append(":").append(field3)
                            .append(";").toString());
        }
        // An empty table deletes record 7 instead of writing it, so no removed loyalty reappears
        // at the next start.
        if (b.length() == 0) { // the last loyalty was deleted
            removeStoredRecord(7);
        } else if (!writeRecord(7,b.toString().getBytes(),0)){
            reportError(1001);
        }
    }

    // Save clipped offers on the disk
    private void saveClippedLists() {
        // Only lists whose savetype is "s" (ignoring case and surrounding spaces) are written to
        // record 3, and other lists stay in memory only. Each member key becomes its own entry.
        Enumeration keys = clippedLists.keys();
        StringBuffer b = new StringBuffer();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Object[] values = (Object[]) clippedLists.get(key);
            String savetype = (String) values[0];
            String title = (String) values[1];
            // only saving if it is type save
            if ((savetype == null) || !Controller.isSameIgnoreCase(savetype.trim(), "s")) continue;

            Hashtable members = (Hashtable)values[2];
            Enumeration clip_keys = members.keys();
            while (clip_keys.hasMoreElements()) {
                // save the members and its member IDs
                String member_id = (String) clip_keys.nextElement();
                Vector member_ids = ((Vector)members.get(member_id));
                int member_size = 0;
                if (member_ids == null) {
                    member_size = 0;
                } else {
                    member_size = member_ids.size();
                }
                // An entry is "lst:<listId>:<savetype>:<title>:<count>", then ":id" per member,
                // then ":cat:<member key>;". Example: list 7 with master ids 1500 and 1600 gives
                // "lst:7:s:My Clipped Offers:2:1500:1600:cat:master;". Titles and member keys must
                // not contain ':' or ';'.
                b.append(new StringBuffer()
                                .append("lst:").append(key.intValue())
                                .append(":").append(savetype)
                                .append(":").append(title)
                                .append(":").append(member_size).toString());
                for (int i=0; i < member_size; i++) {
                    b.append(new StringBuffer().append(":").append((((Integer)member_ids.elementAt(i)).intValue())).toString());
                }
                // On reload, buildKey reads the "cat" pair after the ids, so the member key comes
                // back, lower cased, from this suffix.
                b.append(new StringBuffer().append(":cat:").append(member_id).toString());
                b.append(";");
            }
        }
        // When nothing qualifies, record 3 is left as it was rather than deleted.
        if ((b.length() > 0) && !writeRecord(3, b.toString().getBytes(), 0)) {
            reportError(1001);
        }
        listsChanged = false;
    }

    /**
     * Save the current master list dependencies.
     */
    private void saveDependencies() {
        // Only dependencies of lists whose clipped savetype is "s" are written to record 4. The
        // list id and master id are split back out of the "listId_mrId" key at the first '_'.
        Enumeration keys = dependencies.keys();
        StringBuffer b = new StringBuffer();
        while (keys.hasMoreElements()) {
            String id = (String) keys.nextElement();
            int sepor = id.indexOf("_");
            Integer listId = new Integer(Controller.toInt(id.substring(0,sepor)));
            Integer mrId = new Integer(Controller.toInt(id.substring(sepor+1)));
            String saveType = (String) getClippedValue(listId.intValue(), "savetype", null);
            // only saving if it is type save
            if ((saveType == null) || !Controller.isSameIgnoreCase(saveType.trim(), "s")) continue;

            Hashtable depend_hash = (Hashtable) dependencies.get(id);
            Enumeration members = depend_hash.keys();
            while (members.hasMoreElements()) {
                String member_key = (String) members.nextElement();
                Object[] values = (Object[]) depend_hash.get(member_key);
                Integer max_cpn = (Integer) values[0];
                Vector member_vector = (Vector) values[1];
                int member_size = 0; 
                if (member_vector == null) {
                    member_size = 0;
                } else {
                    member_size = member_vector.size();
                }
                // An entry is "dep:<mrId>:<listId>:<count>:<n>", then ":id" per member, then
                // ":cat:<member key>;". Key "7_1200" with count 10 and master members 1500 and
                // 1600 gives "dep:1200:7:10:2:1500:1600:cat:master;". The master id comes before
                // the list id here, the reverse of the key.
                b.append(new StringBuffer().append("dep:")
                                .append(mrId.intValue()).append(":")
                                .append(listId.intValue()).append(":")
                                .append(max_cpn.intValue()).append(":")
                                .append(member_size).toString());
                for (int i=0; i < member_size; i++) {
                    b.append(new StringBuffer().append(":").append((((Integer)member_vector.elementAt(i)).intValue())).toString());
                }
                b.append(new StringBuffer().append(":cat:").append(member_key).toString());
                b.append(";");
            }
        }
        // An empty result deletes record 4, so dependencies of lists that stopped being saved do
        // not return at the next start.
        if (b.length() > 0) {
            if (!writeRecord(4,b.toString().getBytes(),0)){
                reportError(1001);
            }
        } else { // clean up previously saved ones
            removeStoredRecord(4);
        }
        dependenciesChanged = false;
    }

    /**
     * Re-read the dependency lists from the store
     * and prepare them for use.
     */
    private void loadDependencies(byte[] data, boolean fromServer) {
        // Entries are read in the layout that saveDependencies writes: master id, list id, count,
        // number of members, the ids, then slot/value pairs. The member key comes from buildKey
        // and falls back to "master".
        if (data == null) return;
        DelimitedScanner parse_record = new DelimitedScanner(data,';');
       	while (parse_record.hasMore()) {
            byte[] entry = parse_record.nextBytes();
            DelimitedScanner fields = new DelimitedScanner(entry,':',4);
            Integer mrId = new Integer(Controller.toInt(fields.nextToken()));
            Integer listId = new Integer(Controller.toInt(fields.nextToken()));
            Integer max = new Integer(Controller.toInt(fields.nextToken()));
            int size = Controller.toInt(fields.nextToken());

            String key = new StringBuffer().append(""+listId).append("_").append(""+mrId).toString();
            String memberId = buildKey(new String(entry));
            if (memberId == null || memberId.length() == 0) {
                memberId = "master";
            }

            Hashtable depend_hash = null;
            Object[] values = null;
            Vector members_vector = null;
            // An existing member entry is refilled in place, so its vector and Object[] keep their
            // identity for code that holds them.
            if (dependencies.containsKey(key)) {
                depend_hash = (Hashtable) dependencies.get(key);

                if (depend_hash.containsKey(memberId)) {
                    values = (Object[]) depend_hash.get(memberId);
                    members_vector = (Vector) values[1];
                    if (members_vector != null) {
                        members_vector.removeAllElements();
                    } else {
                        members_vector = new Vector();
                    }
                } else {
                    values = new Object[2]; 
                    members_vector = new Vector();
                }
            } else {
                depend_hash = new Hashtable();
                values = new Object[2]; 
                members_vector = new Vector();
            }

            // Exactly the declared number of ids is read into the vector, while values[0] takes
            // the separate count field.
            for (int i=0; i<size; i++) {
                int mem = Controller.toInt(fields.nextToken());
                members_vector.addElement( new Integer(mem));
            }
            values[0] = max;
            values[1] = members_vector;

            // Entries and keys that are new are inserted only here, after the vector is filled.
            if (!depend_hash.containsKey(memberId)) {
                depend_hash.put(memberId,values);
            }
            if (!dependencies.containsKey(key)) {
                dependencies.put(key,depend_hash);
            } 

            // These are replying to a callback.  
    		while (fields.hasMore()) {
                // The remaining pairs include the "cat" pair from saveDependencies, which is
                // skipped here. Only a "rid" pair links the entry to a request that fetch sent for
                // type "mcl".
                String slot = fields.nextToken();
                String data_id = fields.nextToken();

                if (Controller.isSameIgnoreCase(slot,"rid")){ 
                    String storeid = new StringBuffer().append("rid:").append(data_id).toString();
                    if (pendingCallbacks.containsKey(storeid)) {
                        Object[] pending = (Object[]) pendingCallbacks.get(storeid);
                        DataBinding binding = (DataBinding) pending[0];
                        String callBack = (String) pending[1];
                        int htHashcode = binding.hashCode();
                        Vector members = (Vector) getDependencyValue(mrId, listId, memberId, "members");

                        // Data is attached only when the entry now holds at least the declared
                        // number of members. The callback is queued either way, with the binding's
                        // hash code, so the script runs even when the binding has no data.
                        if (members != null && members.size() >= size) {
                            Promotion p_data = new Promotion();
                            p_data.setProperty("listid",listId.toString());
                            p_data.setProperty("mrid",mrId.toString());
                            p_data.setProperty("maxcpn", ((Integer) getDependencyValue(mrId.intValue(), listId.intValue(), memberId, "maxcpn")).toString());
                            p_data.setProperty("title", (String)getClippedValue(listId.intValue(), "title", null));
                            p_data.setProperty("savetype",(String)getClippedValue(listId.intValue(), "savetype", null));
                            for (int i = 0;i<size; i++) {
                                String item_id = members.elementAt(i).toString();
                                p_data.setExtraGroupValue("members",item_id,item_id);                                            
                            }
                            binding.setData(p_data);
                        }
                        queueScript(new StringBuffer().append("fun_")
                        			.append(callBack).append("(")
                        			.append(htHashcode).append(",data)")
                        			.toString());
                    }
                }
    		}
        }
    }

    /**
     * Re-read the clipped offer lists from the store
     * and prepare them for use.
     */
    private void loadClippedLists(byte[] data, boolean fromServer) {
        // Entries have the layout that saveClippedLists writes: list id, savetype, title, number
        // of members, the ids, then slot/value pairs ending with "cat".
        if (data == null) return;
        DelimitedScanner parse_record = new DelimitedScanner(data,';');
       	while (parse_record.hasMore()) {
            byte[] entry = parse_record.nextBytes();
            DelimitedScanner fields = new DelimitedScanner(entry,':',4);

            // buildKey scans its own copy of the entry, so computing the key first does not move
            // the field scanner.
            String memberId = buildKey(new String(entry));
            if (memberId == null || memberId.trim().length() == 0) {
                memberId = "master";
            }

            Integer listId = new Integer(Controller.toInt(fields.nextToken()));
            String save = fields.nextToken();
            String title = fields.nextToken();
            int size = Controller.toInt(fields.nextToken());

            Object[] values = null;
            Hashtable members = null;
            // For a known list only this member key is replaced, and its other member keys stay.
            // savetype and title are overwritten in the shared Object[], so the last entry read
            // for a list wins.
            if (clippedLists.containsKey(listId)) {
                values = (Object[]) clippedLists.get(listId);
                members = (Hashtable) values[2];
                members.remove(memberId);
            } else {
                values = new Object[3]; 
                members = new Hashtable();
            }

            Vector members_vector = new Vector();
            for (int i=0; i<size; i++) {
                int mem = Controller.toInt(fields.nextToken());
                members_vector.addElement( new Integer(mem) );
            }
            members.put(memberId,members_vector);

            values[0] = save;
            values[1] = title;
            values[2] = members;
            // A new list is also added to savedListIds, which fetch and applyResponse use to
            // answer "lst" requests from memory.
            if (!clippedLists.containsKey(listId)) {
                clippedLists.put(listId,values);
                addSavedListId(listId);
            }

            // These are replying to a callback.  
    		while (fields.hasMore()) {
                String slot = fields.nextToken();
                String data_id = fields.nextToken();

                // A "rid" pair answers a request that fetch sent for type "lst". The binding gets
                // a one-element Vector holding a Promotion with the list id, title, savetype and
                // member ids.
                if (Controller.isSameIgnoreCase(slot, "rid")) {
                    String storeid = new StringBuffer().append("rid:").append(data_id).toString();
                    if (pendingCallbacks.containsKey(storeid)) {
                        Object[] pending = (Object[]) pendingCallbacks.get(storeid);
                        DataBinding binding = (DataBinding) pending[0];
                        String callBack = (String) pending[1];
                        int htHashcode = binding.hashCode();
                        Vector members_list = new Vector();
                        Promotion p_data = new Promotion();
                        p_data.setProperty("listid",""+listId+"");
                        p_data.setProperty("title",(String)getClippedValue(listId.intValue(), "title", memberId));
                        p_data.setProperty("savetype",(String)getClippedValue(listId.intValue(), "savetype",memberId));

                        Vector memberIds = (Vector)getClippedValue(listId.intValue(), "members", memberId);
                        if (memberIds != null) {
                            for (int i = 0;i<memberIds.size(); i++) {
                                String item_id = memberIds.elementAt(i).toString();
                                p_data.setExtraGroupValue("members",item_id,memberIds.elementAt(i).toString());
                            }
                        }
                        members_list.addElement(p_data);
                        binding.setData(members_list);
                        queueScript(new StringBuffer().append("fun_")
                        			.append(callBack)
                        			.append("(").append(htHashcode).append(",data)")
                        			.toString());
                    }
                }
    		}

            // Only a server copy of the master list triggers pruning, since the other member keys
            // must then be checked against the new master list.
            if( fromServer && memberId.equals("master")) {
                pruneDependencies(listId.intValue());
            }
        }
    }

    private Promotion makeRecord(byte[] recordData, byte[] extraData, int recordId) {
        // Null record data yields no Promotion. Extra data, when present, is handed over as a
        // second scanner split on ':'.
        if (recordData == null) return null;
        DelimitedScanner fields = new DelimitedScanner(recordData,':',4);
        DelimitedScanner parts = null;
        if (extraData != null) {
            parts = new DelimitedScanner(extraData,':');
        }
        return new Promotion(fields, parts, recordId);
    }

    /**
     * Write the records queued for saving to the store and mark them as saved.
     */
    private void commitPendingSaves() {
        // An id is handled only when it is mapped and its data sits in one of the three memory
        // tables. Otherwise it stays pending for a later call.
        if (pendingSaves.size() > 0) {
            int count = pendingSaves.size();
            for (int n = 0; n < count; n++) {
                // From the end, so an id that can't be saved yet stays without blocking the others.
                Integer id = (Integer) pendingSaves.elementAt(count - 1 - n);
                if (recordStates.containsKey(id)) {
                    if (contentRecords.containsKey(id)) {
                        byte[] data = (byte[]) contentRecords.get(id);
                        byte[] extra = joinParts(id.intValue());
                        boolean written = writeRecord(id.intValue(), data, 0);
                        // Extra parts are appended (mode 1) only after the main record was
                        // written, so a failed first write never leaves parts without their base
                        // record.
                        if (extra != null && written) {
                            written = writeRecord(id.intValue(), extra, 1);
                        }
                        if (!written) {
                            reportError(1001);
                        } else {
                            // A newly saved "cpnlite" record joins the master member of dependency
                            // key "0_<groupId>", and record 4 is rewritten at once rather than
                            // through the dependenciesChanged flag.
                            Promotion p = makeRecord(data, extra, id.intValue());
                            if (p.type.equals("cpnlite")) {
                                updateDependency(p.getGroupId(), 0, p.getId(), "master", "add");
                                saveDependencies();
                            }
                            recordStates.put(id, "3_cnt");
                            mapChanged = true;
                            // Removing the id shifts only the entries after it, which the backward
                            // walk has already visited, so the remaining indexes stay valid.
                            pendingSaves.removeElement(id);
                        }
                    } else if (imageRecords.containsKey(id)) {
                        byte[] data = (byte[]) ((Object[]) imageRecords.get(id))[1];
                        if (!writeRecord(id.intValue(), data, 0)) {
                            reportError(1001);
                        } else {
                            recordStates.put(id, "3_img");
                            mapChanged = true;
                            pendingSaves.removeElement(id);
                        }
                    } else if (layoutRecords.containsKey(id)) {
                        byte[] data = (byte[]) layoutRecords.get(id);
                        if (!writeRecord(id.intValue(), data, 0)) {
                            reportError(1001);
                        } else {
                            recordStates.put(id, "3_lay");
                            mapChanged = true;
                            pendingSaves.removeElement(id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Store the savetype of a record under name: as a global property when
     * name starts with '*', otherwise as a variable.
     */
    public void exportSaveType(String name, int recordId) {
        // The first character of name is always dropped: "*" stores a global, and any other first
        // character stores a variable. Example: "*ST" for a saved record sets property "ST" to
        // "save", and "$ST" sets variable "ST" instead. Types -1 to 3 map to "-1", "bs", "heap",
        // "cache" and "save"; any other type leaves the value empty, which removes the key. Names
        // shorter than two characters do nothing.
        if (name != null && name.trim().length() >= 2) {
            int type = getRecordType(recordId);
            boolean global = false;
            String value = "";
            if (name.startsWith("*")) {
                global = true;
            }
            String key = name.substring(1);
            if (type == -1) {
                value = "-1";
            } else if (type == 0) {
                value = "bs";
            } else if (type == 1) {
                value = "heap";
            } else if (type == 2) {
                value = "cache";
            } else if (type == 3) {
                value = "save";
            }
            if (global) {
                setProperty(key, value);
            } else {
                setVariable(key, value);
            }
            return;
        }
    }

    /**
     * Map entries are "type_state"; part 0 returns the type, otherwise the state.
     */
    private String getMapField(int recordId, int part) {
        // Map entries split at the first '_', so "3_cnt" gives "3" for part 0 and "cnt" for any
        // other part. Unmapped ids give "-1" for the type, which getRecordType turns into -1, and
        // "" for the state.
        if (recordStates.containsKey(new Integer(recordId))) {
            String entry = (String) recordStates.get(new Integer(recordId));
            int sep = entry.indexOf("_");
            if (part == 0) {
                return entry.substring(0, sep);
            }
            return entry.substring(sep + 1);
        }
        if (part == 0) {
            return "-1";
        }
        return "";
    }

    private int getRecordType(int recordId) {
        return Controller.toInt(getMapField(recordId, 0));
    }

    private String getRecordState(int recordId) {
        return getMapField(recordId, 1);
    }

    private String getTag(byte[] data, int pos) {
        // Reads the three bytes at pos, so the data must hold at least three bytes from there.
        return new String(data, pos, 3);
    }

    /**
     * Read the record id that follows the tag of a packed record.
     */
    private int parseRecordId(int offset, byte[] data) {
        // The id is the text between the three-letter tag with its colon (shifted by offset) and
        // the next ':', so "cnt:1500:..." gives 1500. Records shorter than five bytes give -1, as
        // do ids without a closing ':' and failed conversions.
        if (data.length < 5) {
            return -1;
        }
        int start = 4 + offset;
        int end;
        for (end = start; end < data.length && data[end] != (byte) ':'; end++) {}
        if (end == data.length) {
            return -1;
        }
        try {
            return Controller.toInt(new String(data, start, end - start));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Insert a list id keeping the saved ids in ascending order.
     */
    private void addSavedListId(Integer id) {
        // Keeps the ids ascending without duplicates. Starting from [3, 7], adding 5 gives [3, 5,
        // 7], adding 7 changes nothing, and adding 9 appends.
        if (savedListIds != null) {
            boolean placed = false;
            int size = savedListIds.size();
            for (int i = 0; i < size && !placed; i++) {
                Integer current = (Integer) savedListIds.elementAt(i);
                if (current.intValue() >= id.intValue()) {
                    placed = true;
                    if (current.intValue() != id.intValue()) {
                        savedListIds.insertElementAt(id, i);
                    }
                }
            }
            if (!placed) {
                savedListIds.addElement(id);
            }
        }
    }

    private String getAppProperty(String key) {
        return Controller.getInstance().getAppProperty(key);
    }

    private void saveUserId(String id) {
        // null is stored as "0". userId is updated even if the write failed, so the running
        // session keeps the new id.
        if (id == null) {
            id = "0";
        }
        if (!writeRecord(1, new StringBuffer().append("usr:").append(id).toString().getBytes(), 0)) {
            reportError(1001);
        }
        userId = id;
    }

    private boolean isPendingSave(int recordId) {
        boolean pending = false;
        if (pendingSaves.contains(new Integer(recordId))) {
            pending = true;
        }
        return pending;
    }

    /**
     * Delete a record from the store; returns the value reported by the store.
     */
    private int removeStoredRecord(int recordId) {
        // The store's return value is passed up unchanged to removeRecord and purgeCache, which
        // sum it as freed space.
        return recordStore.remove(recordId);
    }

    private void clearRecordCache(int recordId) {
        // The map entry is removed only for type 1, because those records have no store copy and
        // hasRecord should stop reporting them. Saved and cached entries stay mapped so the
        // loaders can read them again. contentParts is left as it is.
        Integer id = new Integer(recordId);
        contentRecords.remove(id);
        layoutRecords.remove(id);
        imageRecords.remove(id);
        if (getRecordType(recordId) == 1) {
            recordStates.remove(id);
            mapChanged = true;
        }
    }

    private void clearRecordAll(int recordId) {
        // Unlike clearRecordCache, this removes the map entry for every type; the caller deletes
        // the store copy separately.
        Integer id = new Integer(recordId);
        contentRecords.remove(id);
        layoutRecords.remove(id);
        imageRecords.remove(id);
        recordStates.remove(id);
        mapChanged = true;
    }

    private void queueScript(String script) {
        // The vector is created on demand because flushScripts and release set it to null.
        if (queuedScripts == null) {
            queuedScripts = new Vector();
        }
        queuedScripts.addElement(script);
    }

    private void flushScripts() {
        if (queuedScripts == null) {
            return;
        }
        // Commands are passed in order, and the vector is then dropped so no script is queued
        // twice.
        for (int i = 0; i < queuedScripts.size(); i++) {
            Controller.getInstance().enqueueCommands((String) queuedScripts.elementAt(i));
        }
        queuedScripts = null;
    }

    /**
     * Write data as a record (mode 0) or append it as an extra part (mode 1).
     * When the store lacks room, cached records are purged until it fits.
     */
    private boolean writeRecord(int recordId, byte[] data, int mode) {
        // Mode 0 writes the data as the record, and mode 1 adds it through update. When a write
        // fails and recordStore.size() is below the data length, cached (type 2) records are
        // purged one at a time until it is not, and the write is retried. A failure with enough
        // size, or nothing left to purge, returns false, which the callers here report as error
        // 1001.
        boolean written = false;
        while (!written) {
            if (mode == 0) {
                written = recordStore.write(recordId, data);
            } else if (mode == 1) {
                written = recordStore.update(recordId, data);
            }
            if (!written) {
                // purgeCache goes through removeRecord, which can itself write the map through
                // this method, so a map write may run while a larger write is waiting.
                if (recordStore.size() < data.length) {
                    while (recordStore.size() < data.length) {
                        if (purgeCache(0) == 0) {
                            return false;
                        }
                    }
                    continue;
                }
                return false;
            }
        }
        return written;
    }

    /**
     * Remove cached records; only the first one found unless limit is -1.
     */
    public int purgeCache(int limit) {
        // limit -1 removes every cached (type 2) record; any other value removes only the first
        // one found in Hashtable order. Each removal goes through removeRecord, so the map is
        // rewritten too. The sum is what the store reported for the removed records, and
        // writeRecord stops purging when it is 0.
        int freed = 0;
        boolean done = false;
        Enumeration keys = recordStates.keys();
        while (keys.hasMoreElements() && !done) {
            Integer id = (Integer) keys.nextElement();
            if (getRecordType(id.intValue()) == 2) {
                freed += removeRecord(id.intValue());
                mapChanged = true;
                if (limit != -1) {
                    done = true;
                }
            }
        }
        return freed;
    }

    /**
     * Drop the in-memory copies of saved and cached records.
     */
    public void unloadRecords() {
        // Only saved and cached records lose their memory copies, since their store copies let
        // loadRecord, loadLayout and loadImage read them back. Default and memory-only records
        // (types 0 and 1) have no store copy, so they stay. The map is untouched.
        Enumeration keys = recordStates.keys();
        while (keys.hasMoreElements()) {
            Integer id = (Integer) keys.nextElement();
            if (getRecordType(id.intValue()) != 3 && getRecordType(id.intValue()) != 2) {
                continue;
            }
            if (contentRecords.containsKey(id)) {
                contentRecords.remove(id);
                contentParts.remove(id);
            }
            if (layoutRecords.containsKey(id)) {
                layoutRecords.remove(id);
            }
            if (imageRecords.containsKey(id)) {
                imageRecords.remove(id);
            }
        }
    }

    /**
     * Apply a server response. While parsing is not finished the progress
     * percentage is returned, afterwards the queued scripts.
     */
    public Object applyResponse(DataBlock response, boolean fromServer) {
        // Each call parses about a tenth of the response, resuming from the position saved in the
        // DataBlock. Until parsing finishes an Integer percentage comes back; the caller keeps
        // calling until it gets the Vector of queued scripts, or null when none were queued.
        Integer progress = new Integer(parseResponse(response, true, true));
        // 101 means every record was applied, so the deferred work runs now in this order: pending
        // saves, record 3 with any waiting "lst" callback, record 4 and finally the map in record
        // 5.
        if (progress.intValue() == 101) {
            commitPendingSaves();
            if (listsChanged) {
                saveClippedLists();
                // The "lst" callback that fetch registered is answered only after the lists
                // changed. The binding gets one Promotion per saved list with its master members,
                // and the entry is removed so it fires once.
                if (pendingCallbacks.containsKey("lst")) {
                    Vector lists = new Vector();
                    Object[] pending = (Object[]) pendingCallbacks.get("lst");
                    DataBinding binding = (DataBinding) pending[0];
                    String callBack = (String) pending[1];
                    if (savedListIds != null && savedListIds.size() > 0) {
                        for (int i = 0; i < savedListIds.size(); i++) {
                            int listId = ((Integer) savedListIds.elementAt(i)).intValue();
                            Promotion p_data = new Promotion();
                            p_data.setProperty("listid", new StringBuffer().append(listId).append("").toString());
                            p_data.setProperty("title", (String) getClippedValue(listId, "title", null));
                            p_data.setProperty("savetype", (String) getClippedValue(listId, "savetype", null));
                            Vector members = (Vector) getClippedValue(listId, "members", "master");
                            if (members != null) {
                                for (int j = 0; j < members.size(); j++) {
                                    p_data.setExtraGroupValue("members", members.elementAt(j).toString(), members.elementAt(j).toString());
                                }
                            }
                            lists.addElement(p_data);
                        }
                        binding.setData(lists);
                    }
                    queueScript(new StringBuffer().append("fun_").append(callBack).append("(")
                                .append(binding.hashCode()).append(",data)#").toString());
                    pendingCallbacks.remove("lst");
                }
            }
            if (dependenciesChanged) {
                saveDependencies();
            }
            if (mapChanged) {
                saveMap();
            }
            return queuedScripts;
        }
        return progress;
    }

    /**
     * Parse the records of a response. When incremental, parsing stops after
     * about a tenth of the data and the progress percentage is returned;
     * 101 means all records were applied.
     */
    private int parseResponse(DataBlock response, boolean fromServer, boolean incremental) {
        // extra stays null here, so no extra parts are attached while a response is parsed.
        byte[] extra = null;
        byte[] data = response.getData();
        DelimitedScanner records = new DelimitedScanner(data, ';');
        // cursor -1 means a fresh response; any other value is the offset that the previous call
        // saved.
        cursor = response.getPosition();
        if (incremental) {
            if (cursor == -1) {
                cursor = 0;
            } else {
                records.setPosition(cursor);
            }
        }
        // The step is a tenth of the data and at least one byte. For 5000 bytes it is 500, so a
        // call returns once 500 or more bytes have been consumed.
        int step = data.length / 10;
        if (step == 0) {
            step = 1;
        }
        int parsed = 0;
        while (records.hasMore()) {
            int start = records.getPosition();
            // Image records are cut by their length field, not by ';', since binary image data may
            // contain ';'. Example: "img:1500:p:3:" plus three bytes puts the header end 13 bytes
            // after the record start and copies 16 bytes.
            if (getTag(data, start).startsWith("img")) {
                // image records carry binary data, so they are cut by their length field
                int length = Controller.toInt(extractField(data, 3, start));
                int headerEnd = indexOfColon(4, data, start) + 1;
                // A header with fewer than four colons, a negative length or a length running past
                // the data ends the loop. The response is then reported as fully applied.
                if (headerEnd <= start || length < 0 || length > data.length - headerEnd) {
                    break;
                }
                int total = headerEnd - start + length;
                byte[] image = new byte[total];
                System.arraycopy(data, start, image, 0, total);
                applyRecords(image, extra, fromServer);
                records.setPosition(headerEnd + length);
            } else {
                applyRecords(records.nextBytes(), extra, fromServer);
            }
            // parsed counts the bytes consumed since this call started. The position is stored
            // back into the response so the next call resumes there.
            if (incremental) {
                parsed += records.getPosition() - cursor;
                cursor = records.getPosition() - 1;
                response.setPosition(cursor);
                if (parsed >= step) {
                    // Example: step 500 and cursor 1049 give 10 * 2 = 20 percent. The cap at 100
                    // keeps 101 reserved for completion.
                    int percent = 10 * (cursor / step);
                    if (percent > 100) {
                        percent = 100;
                    }
                    return percent;
                }
            }
        }
        cursor = -1;
        return 101;
    }

    /**
     * Apply packed records, each starting with a three letter tag.
     */
    private void applyRecords(byte[] data, byte[] extra, boolean fromServer) {
        // The same parser serves server responses (fromServer true) and data read back from the
        // store or the bundled defaults (false). fromServer decides whether existing copies are
        // replaced and whether meta records are written back.
        if (data == null) {
            return;
        }
        DelimitedScanner records = new DelimitedScanner(data, ';');
        while (records.hasMore()) {
            int start = records.getPosition();
            // Records are told apart only by their first three bytes; a tag matching none of the
            // branches below is ignored.
            String tag = getTag(data, start);
            byte[] record = records.nextBytes();
            if (tag.startsWith("img")) {
                // The id is read from the ';'-cut record, which is enough because the id comes
                // before any binary data.
                int id = parseRecordId(0, record);
                Integer key = new Integer(id);
                // A server copy is ignored when the id is already mapped, already in memory and
                // not waiting to be saved. In every other case the image is stored again.
                if (isPendingSave(id) || !fromServer || !recordStates.containsKey(key) || !imageRecords.containsKey(key)) {
                    int length = Controller.toInt(extractField(data, 3, start));
                    // The length is read from the full data rather than the cut record, since the
                    // cut may end inside the image bytes. The scanner is then moved past the
                    // image.
                    int headerEnd = indexOfColon(4, data, start) + 1;
                    if (headerEnd <= start || length < 0 || length > data.length - headerEnd) {
                        break;
                    }
                    int total = headerEnd - start + length;
                    byte[] image = new byte[total];
                    System.arraycopy(data, start, image, 0, total);
                    if (imageRecords.containsKey(key)) {
                        imageRecords.remove(key);
                    }
                    // The header length is stored with the bytes so loadImage can decode from that
                    // offset without parsing the header again.
                    imageRecords.put(key, new Object[]{new Integer(headerEnd - start), image});
                    records.setPosition(headerEnd + length);
                    // A pending save writes the whole record and maps it as saved ("3_img").
                    // Otherwise only an id not mapped yet gets "1_img" (memory only), and an
                    // existing entry keeps its type.
                    if (isPendingSave(id)) {
                        if (!writeRecord(id, image, 0)) {
                            reportError(1001);
                        } else {
                            pendingSaves.removeElement(key);
                            if (recordStates.containsKey(key)) {
                                recordStates.remove(key);
                            }
                            recordStates.put(key, "3_img");
                            mapChanged = true;
                        }
                    } else if (!fromServer) {
                        if (!recordStates.containsKey(key)) {
                            recordStates.put(key, "1_img");
                        }
                    } else if (!recordStates.containsKey(key)) {
                        recordStates.put(key, "1_img");
                    }
                }
                // The callback fires whether or not this copy was stored. The binding gets
                // loadImage(id), which for ids up to 1000 returns the bundled resource instead.
                String storeid = new StringBuffer().append("img:").append(id).toString();
                if (pendingCallbacks.containsKey(storeid)) {
                    Object[] pending = (Object[]) pendingCallbacks.get(storeid);
                    DataBinding binding = (DataBinding) pending[0];
                    binding.setData(loadImage(id));
                    String callBack = (String) pending[1];
                    queueScript(new StringBuffer().append("fun_").append(callBack).append("(")
                                .append(binding.hashCode()).append(",data)#").toString());
                    pendingCallbacks.remove(storeid);
                }
                continue;
            }
            if (tag.startsWith("lay")) {
                int id = parseRecordId(0, record);
                Integer key = new Integer(id);
                // Layouts follow the image rules, except that a server copy is ignored as soon as
                // the id is mapped, even when its bytes are not in memory.
                if (isPendingSave(id) || !fromServer || !recordStates.containsKey(key)) {
                    if (layoutRecords.containsKey(key)) {
                        layoutRecords.remove(key);
                    }
                    layoutRecords.put(key, record);
                    if (isPendingSave(id)) {
                        if (!writeRecord(id, record, 0)) {
                            reportError(1001);
                        } else {
                            pendingSaves.removeElement(key);
                            if (recordStates.containsKey(key)) {
                                recordStates.remove(key);
                            }
                            recordStates.put(key, "3_lay");
                            mapChanged = true;
                        }
                    } else if (!fromServer) {
                        if (!recordStates.containsKey(key)) {
                            recordStates.put(key, "1_lay");
                        }
                    } else if (!recordStates.containsKey(key)) {
                        recordStates.put(key, "1_lay");
                    }
                }
                String storeid = new StringBuffer().append("lay:").append(id).toString();
                if (pendingCallbacks.containsKey(storeid)) {
                    Object[] pending = (Object[]) pendingCallbacks.get(storeid);
                    DataBinding binding = (DataBinding) pending[0];
                    binding.setData(loadLayout(id));
                    String callBack = (String) pending[1];
                    queueScript(new StringBuffer().append("fun_").append(callBack).append("(")
                                .append(binding.hashCode()).append(",data)#").toString());
                    pendingCallbacks.remove(storeid);
                }
                continue;
            }
            if (tag.startsWith("cnt")) {
                int id = parseRecordId(0, record);
                // Every content record is built first to check expiry. An expired one goes through
                // removeRecord, which deletes it from memory, map and store when the id is mapped.
                Promotion p = makeRecord(record, extra, id);
                if (p.isExpired()) {
                    removeRecord(id);
                } else {
                    Integer key = new Integer(id);
                    // As for the other kinds, a server copy of a mapped record replaces it only
                    // when a save is pending.
                    if (isPendingSave(id) || !fromServer || !recordStates.containsKey(key)) {
                        if (contentRecords.containsKey(key)) {
                            contentRecords.remove(key);
                        }
                        contentRecords.put(key, record);
                        if (extra != null) {
                            addPart(id, extra, false);
                        }
                        // addToGroups builds the group index on first use and files the promotion
                        // under each configured attribute; fillList uses that index for its group
                        // filters.
                        addToGroups(p);
                        if (isPendingSave(id)) {
                            boolean written = writeRecord(id, record, 0);
                            if (extra != null) {
                                written = writeRecord(id, extra, 1);
                            }
                            if (!written) {
                                reportError(1001);
                            } else {
                                pendingSaves.removeElement(key);
                                if (recordStates.containsKey(key)) {
                                    recordStates.remove(key);
                                }
                                recordStates.put(key, "3_cnt");
                                mapChanged = true;
                                // A newly saved "cpnlite" record joins the master member of
                                // dependency key "0_<groupId>"; applyResponse writes record 4
                                // later through the flag.
                                if (p.type.equals("cpnlite")) {
                                    updateDependency(p.getGroupId(), 0, p.getId(), "master", "add");
                                    dependenciesChanged = true;
                                }
                            }
                        } else if (!fromServer) {
                            if (!recordStates.containsKey(key)) {
                                recordStates.put(key, "1_cnt");
                            }
                        } else {
                            // A server record that reaches this branch is unmapped and not
                            // pending, so it is mapped as memory only.
                            recordStates.put(key, "1_cnt");
                        }
                    }
                }
                // The callback gets the Promotion even when it has expired.
                String storeid = new StringBuffer().append("cnt:").append(id).toString();
                if (pendingCallbacks.containsKey(storeid)) {
                    Object[] pending = (Object[]) pendingCallbacks.get(storeid);
                    DataBinding binding = (DataBinding) pending[0];
                    binding.setData(p);
                    String callBack = (String) pending[1];
                    queueScript(new StringBuffer().append("fun_").append(callBack).append("(")
                                .append(binding.hashCode()).append(",data)#").toString());
                    pendingCallbacks.remove(storeid);
                }
                continue;
            }
            if (tag.startsWith("hdr")) {
                // The first token is skipped, and name/value pairs follow. "uid" replaces the user
                // id, writing record 1, when it differs ignoring case and spaces; "cst" updates
                // the global of that name. For any other pair the value is skipped.
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                fields.nextToken();
                while (fields.hasMore()) {
                    String name = fields.nextToken();
                    if (name.equals("uid")) {
                        String value = fields.nextToken();
                        if (!Controller.isSameIgnoreCase(value.trim(), userId)) {
                            saveUserId(value.trim());
                        }
                        continue;
                    }
                    if (name.equals("cst")) {
                        String value = fields.nextToken();
                        String current = getProperty("cst");
                        if (!Controller.isSameIgnoreCase(value.trim(), current)) {
                            setProperty("cst", value);
                        }
                        continue;
                    }
                    fields.nextToken();
                }
                continue;
            }
            if (tag.startsWith("usr")) {
                // Record 1 sets userId directly, without writing it back.
                DelimitedScanner fields = new DelimitedScanner(record, ':');
                fields.skipToken();
                userId = fields.nextToken();
                continue;
            }
            // The layout is "loy:number:field1:field2[:type]", and a missing type becomes "1".
            // Record 7 is rewritten only for server data, so reading it back at start-up does not
            // write it again.
            if (tag.startsWith("loy")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':');
                fields.skipToken();
                String number = fields.nextToken();
                String field1 = fields.nextToken();
                String field2 = fields.nextToken();
                String type = "1";
                if (fields.hasMore()) {
                    type = fields.nextToken();
                }
                Object[] values = new Object[3];
                values[0] = field1;
                values[1] = field2;
                values[2] = type;
                loyalties.put(number, values);
                if (fromServer) {
                    saveLoyalties();
                }
                continue;
            }
            if (tag.startsWith("dlc")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':');
                fields.skipToken();
                removeLoyalty(fields.nextToken());
                continue;
            }
            if (tag.startsWith("ulc")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':');
                fields.skipToken();
                // The member keys are replaced by the listed ones, each with an empty vector;
                // "lcd" records fill them afterwards.
                memberLists.clear();
                if (fields.hasMore()) {
                    while (fields.hasMore()) {
                        memberLists.put(fields.nextToken(), new Vector());
                    }
                }
                continue;
            }
            if (tag.startsWith("lcd")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':');
                fields.skipToken();
                String key = fields.nextToken();
                // Values go only to keys that an earlier "ulc" record created, and they are
                // appended, so repeated "lcd" records for one key accumulate.
                if (fields.hasMore() && memberLists.containsKey(key)) {
                    Vector v = (Vector) memberLists.get(key);
                    if (v == null) {
                        v = new Vector();
                    }
                    while (fields.hasMore()) {
                        v.addElement(fields.nextToken());
                    }
                    memberLists.put(key, v);
                }
                continue;
            }
            if (tag.startsWith("lcs")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':');
                fields.skipToken();
                // Builds a mem_set script from the first token, naming its cpnstate, with the
                // second token as the value.
                queueScript(new StringBuffer().append("mem_set($[").append(fields.nextToken()).append("]cpnstate,")
                            .append(fields.nextToken()).append(")#").toString());
                continue;
            }
            // Pairs of id and "type_state" are added to the map. Only server data marks the map
            // dirty, since data read from record 5 already matches the store.
            if (tag.startsWith("map")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                while (fields.hasMore()) {
                    int id = Controller.toInt(fields.nextToken());
                    recordStates.put(new Integer(id), fields.nextToken());
                }
                if (fromServer) {
                    mapChanged = true;
                }
                continue;
            }
            // Clipped lists and dependencies load the same way from server and store, but only
            // server data marks them for saving. Only server data for the master member triggers
            // pruning.
            if (tag.startsWith("lst")) {
                loadClippedLists(record, fromServer);
                if (fromServer) {
                    listsChanged = true;
                }
                continue;
            }
            if (tag.startsWith("dep")) {
                loadDependencies(record, fromServer);
                if (fromServer) {
                    dependenciesChanged = true;
                }
                continue;
            }
            // "glb" comes from record 2 and is only loaded, while "cfg" carries server settings
            // and is written to record 2 at once.
            if (tag.startsWith("glb")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                while (fields.hasMore()) {
                    globals.put(fields.nextToken(), fields.nextToken());
                }
                continue;
            }
            if (tag.startsWith("cfg")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                while (fields.hasMore()) {
                    globals.put(fields.nextToken(), fields.nextToken());
                }
                saveGlobals();
                continue;
            }
            // Pairs become session variables, which are not written to the store.
            if (tag.startsWith("tfg")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                while (fields.hasMore()) {
                    setVariable(fields.nextToken(), fields.nextToken());
                }
                continue;
            }
            // The text after "err:" is queued as a script, and every pending callback is dropped,
            // so no request keeps waiting for data after an error.
            if (tag.startsWith("err")) {
                hasError = true;
                queueScript(new String(record, 4, record.length - 4));
                pendingCallbacks.clear();
                continue;
            }
            // Ids are only queued here. The write happens when the record's data is applied or in
            // commitPendingSaves after parsing.
            if (tag.startsWith("sav")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                while (fields.hasMore()) {
                    int id = Controller.toInt(fields.nextToken());
                    if (!pendingSaves.contains(new Integer(id))) {
                        pendingSaves.addElement(new Integer(id));
                    }
                }
                mapChanged = true;
                continue;
            }
            // Each listed id is deleted from memory, map and store. removeRecord already saves the
            // map, and the flag makes applyResponse write it again at the end.
            if (tag.startsWith("del")) {
                DelimitedScanner fields = new DelimitedScanner(record, ':', 4);
                while (fields.hasMore()) {
                    removeRecord(Controller.toInt(fields.nextToken()));
                }
                mapChanged = true;
                continue;
            }
            if (tag.startsWith("sys")) {
                String command = extractField(record, 1, 0);
                // cmd_dmp formats the store, empties the tables and then calls loadStore to read
                // the meta records.
                if (command.equals("cmd_dmp")) {
                    recordStore.format(getVersion());
                    initTables();
                    loadStore(null);
                    continue;
                }
                // cmd_ctm passes its value to RequestManager.setForcePeriod, and a value that is
                // not a number passes -1.
                if (command.equals("cmd_ctm")) {
                    String value = extractField(record, 2, 0);
                    long time = -1L;
                    try {
                        time = Long.parseLong(value);
                    } catch (Exception e) {}
                    RequestManager.getInstance().setForcePeriod(time);
                    continue;
                }
                // cmd_upg marks an upgrade as pending, queues the supplied script and drops all
                // pending callbacks.
                if (command.equals("cmd_upg")) {
                    String script = extractField(record, 2, 0);
                    upgradePending = true;
                    queueScript(script);
                    pendingCallbacks.clear();
                    continue;
                }
                if (command.equals("cmd_gen")) {
                    queueScript(extractField(record, 2, 0));
                    continue;
                }
                // Any other command text is queued as a script unchanged.
                queueScript(command);
                continue;
            }
            // Log entries read back from record 6 lose their "clg:" tag and go to pendingLog. The
            // extra parts appended by log and logData are split on ';' and added the same way.
            if (tag.startsWith("clg")) {
                appendLogEntry(new String(record));
                if (extra != null) {
                    DelimitedScanner entries = new DelimitedScanner(extra, ';');
                    while (entries.hasMore()) {
                        appendLogEntry(entries.nextToken());
                    }
                }
            }
        }
    }

    private byte[] readDefaultData() {
        // The bundled resource is read in 10000-byte chunks until the stream ends, and an
        // IOException returns null.
        byte[] data = null;
        try {
            InputStream in = getClass().getResourceAsStream("/defaultdata.mml");
            // available() may be only a part of the stream, so read to its end.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            for (int read = in.read(buffer); read > -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                System.gc();
            }
            data = out.toByteArray();
            out.close();
        } catch (IOException e) {}
        return data;
    }

    /**
     * Load the data bundled with the application and mark its records as type 0.
     */
    public void loadDefaults() {
        // Runs only from loadState 0, so a second call during start-up does nothing.
        if (loadState == 0) {
            resetSession();
            applyRecords(readDefaultData(), null, false);
            // Every map entry is rewritten as type 0 with its state kept, so "1_cnt" becomes
            // "0_cnt". Type 0 is never written by saveMap and never purged or unloaded.
            Enumeration keys = recordStates.keys();
            while (keys.hasMoreElements()) {
                Integer id = (Integer) keys.nextElement();
                String state = getRecordState(id);
                recordStates.remove(id);
                recordStates.put(id, new StringBuffer().append("0_").append(state).toString());
            }
            // Scripts queued by the defaults run at once, and loadState 10 lets stepLoad begin
            // reading the store.
            flushScripts();
            loadState = 10;
        }
    }

    /**
     * Load the meta records of the store for the given version. Returns 1 when
     * loaded, 0 when the store was newly created and -1 on a read failure.
     */
    private int loadStore(String version) {
        // A null version means the application's current version.
        String storeVersion;
        if (version != null) {
            storeVersion = version;
        } else {
            storeVersion = getVersion();
        }
        // Records 1 to 7 are applied in order; record 6 comes with its appended parts, so the
        // stored log entries are rebuilt.
        if (recordStore.matchesId(storeVersion)) {
            try {
                applyRecords(recordStore.readData(1), null, false);
                applyRecords(recordStore.readData(2), null, false);
                applyRecords(recordStore.readData(3), null, false);
                applyRecords(recordStore.readData(4), null, false);
                applyRecords(recordStore.readData(5), null, false);
                applyRecords(recordStore.readData(6), recordStore.read(6), false);
                applyRecords(recordStore.readData(7), null, false);
                return 1;
            } catch (Exception e) {
                // A read failure rewrites the meta records, reports error 1002 (which calls
                // persistMeta again) and returns -1.
                persistMeta();
                reportError(1002);
                return -1;
            }
        }
        // A store with a different id is formatted for this version and reported as new (0).
        recordStore.format(storeVersion);
        return 0;
    }

    private void resetSession() {
        initTables();
    }

    /**
     * Run the next step of the start-up load and report its progress.
     */
    public void stepLoad() {
        // Each call runs one stage and, unless a read failed, queues a progress update such as
        // "document.getWidget(2).update(20,100)#sys_repaint#mem_loadall". Stage 10 reads the meta
        // records, 20 queues content ids, 30 reads content in batches, and 100 cleans up and
        // queues "pag_hnd(iINITDONE)".
        String script = "document.getWidget(2).update(";
        boolean update = false;
        // Any loadState other than 10, 20, 30 and 100 does nothing, so calls before loadDefaults
        // have no effect.
        switch (loadState) {
            case 10:
                {
                    int result = loadStore(null);
                    // A corrupt store falls back to the bundled defaults. loadState is set to 0
                    // first because loadDefaults only runs from 0, then to 100 to end start-up.
                    if (result == -1) {
                        loadState = 0;
                        persistMeta();
                        loadDefaults();
                        script = new StringBuffer().append(script).append(100).toString();
                        loadState = 100;
                        update = true;
                        break;
                    }
                    // A newly formatted store has no content to read, so the load jumps to the
                    // end.
                    if (result == 0) {
                        script = new StringBuffer().append(script).append(100).toString();
                        loadState = 100;
                        update = true;
                        break;
                    }
                    script = new StringBuffer().append(script).append(10).toString();
                    loadState = 20;
                    update = true;
                    break;
                }
            case 20:
                {
                    script = new StringBuffer().append(script).append(20).toString();
                    loadState = 30;
                    if (loadQueue == null) {
                        loadQueue = new Vector();
                    }
                    // Only cached and saved records have content in the store to read, and their
                    // ids are queued in Hashtable order.
                    Enumeration keys = recordStates.keys();
                    while (keys.hasMoreElements()) {
                        Integer id = (Integer) keys.nextElement();
                        if (getRecordType(id.intValue()) != 3 && getRecordType(id.intValue()) != 2) {
                            continue;
                        }
                        loadQueue.addElement(id);
                    }
                    update = true;
                    break;
                }
            case 30:
                {
                    boolean failed = false;
                    if (loadQueue.size() > 0) {
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        if (cursor < loadQueue.size()) {
                            int n;
                            // Up to ten queued ids are handled per call. Only content records are
                            // applied now; layouts and images are read on first use.
                            for (n = 0; n < 10 && n + cursor < loadQueue.size(); n++) {
                                int id = ((Integer) loadQueue.elementAt(n + cursor)).intValue();
                                if (getRecordState(id).equals("cnt")) {
                                    try {
                                        // Records are applied with fromServer false, so their
                                        // bytes always go to memory and an existing map entry
                                        // keeps its type; an expired record is deleted here.
                                        applyRecords(recordStore.readData(id), recordStore.read(id), false);
                                    } catch (Exception e) {
                                        persistMeta();
                                        reportError(1002);
                                        failed = true;
                                    }
                                }
                            }
                            cursor += n;
                            // Progress runs from 30 to 100 across the queue. With 25 queued ids
                            // each counts 2.8, so the first three calls report 58, 86 and 100. The
                            // fourth finds the queue done and moves to stage 100.
                            double perRecord = 70.0 / (loadQueue.size() * 1.0);
                            int percent = (int) (cursor * perRecord) + 30;
                            if (percent > 100) {
                                percent = 100;
                            }
                            script = new StringBuffer().append(script).append(percent).toString();
                            loadState = 30;
                        } else {
                            script = new StringBuffer().append(script).append(100).toString();
                            loadState = 100;
                        }
                    } else {
                        script = new StringBuffer().append(script).append(100).toString();
                        loadState = 100;
                    }
                    // A failed read suppresses the progress update for this call, but the stage
                    // carries on.
                    if (!failed) {
                        update = true;
                    }
                    break;
                }
            // Stage 100 returns loadState to 0 and cursor to -1, so loadDefaults can run again
            // later and parseResponse starts from a clean offset.
            case 100:
                if (loadQueue != null) {
                    loadQueue.removeAllElements();
                    loadQueue = null;
                }
                loadState = 0;
                cursor = -1;
                Controller.getInstance().enqueueCommands("pag_hnd(iINITDONE)");
                break;
            default:
                break;
        }
        if (update) {
            String command = new StringBuffer().append(script).append(",100)#sys_repaint#mem_loadall").toString();
            Controller.getInstance().enqueueCommands(command);
        }
    }

    /**
     * Serve a data request from the cache when possible, otherwise register a
     * callback and send it to the server. With cacheOnly, nothing is sent for
     * requests that the cache can answer.
     */
    public void fetch(String param, boolean cacheOnly) {
        // param is a ','-separated list of name,value pairs, and a trailing name without a value
        // is dropped. Names and values are trimmed, and type, req, cb, fname and update are
        // resolved through Controller.resolveValue. eid is only trimmed, and rid is kept as given.
        DelimitedScanner tokens = new DelimitedScanner(param.getBytes(), ',');
        Hashtable request = new Hashtable();
        while (tokens.hasMore()) {
            String name = tokens.nextToken();
            if (tokens.hasMore()) {
                String value = tokens.nextToken();
                request.put(name.trim(), value.trim());
            }
        }
        String type;
        try {
            type = Controller.getInstance().resolveValue((String) request.get("type"));
        } catch (Exception e) {
            type = null;
        }
        String req;
        try {
            req = Controller.getInstance().resolveValue((String) request.get("req"));
        } catch (Exception e) {
            req = null;
        }
        String cb;
        try {
            cb = Controller.getInstance().resolveValue((String) request.get("cb"));
        } catch (Exception e) {
            cb = null;
        }
        String fname;
        try {
            fname = Controller.getInstance().resolveValue((String) request.get("fname"));
        } catch (Exception e) {
            fname = null;
        }
        String eid;
        try {
            eid = ((String) request.get("eid")).trim();
        } catch (Exception e) {
            eid = null;
        }
        String update;
        try {
            update = Controller.getInstance().resolveValue((String) request.get("update"));
        } catch (Exception e) {
            update = null;
        }
        String rid;
        try {
            rid = (String) request.get("rid");
        } catch (Exception e) {
            rid = null;
        }
        try {
            request.put("phn", Controller.getInstance().resolveValue((String) request.get("phn")));
        } catch (Exception e) {
        }
        try {
            request.put("msg", Controller.getInstance().resolveValue((String) request.get("msg")));
        } catch (Exception e) {
            rid = null;
        }
        // A missing update counts as "false", so cached data is used when available.
        if (update == null) {
            update = "false";
        }
        // Without type, req and cb, nothing is done.
        if (type != null && req != null && cb != null) {
            String resolved = "";
            if (req != null && req.trim().length() > 0) {
                // Each ':'-separated part of req is resolved on its own and the parts are
                // rejoined. The trailing ':' that the loop adds is removed unless req already
                // ended with ':'.
                DelimitedScanner parts = new DelimitedScanner(req.getBytes(), ':');
                while (parts.hasMore()) {
                    resolved = new StringBuffer().append(resolved)
                                .append(Controller.getInstance().resolveValue(parts.nextToken().trim()))
                                .append(":").toString();
                }
                req = !req.endsWith(":") ? resolved.substring(0, resolved.length() - 1) : resolved;
                request.put("req", req);
            }
            String eidKey;
            // An eid or rid that starts with '~' and is longer than two characters names a
            // variable, without the '~', which receives the binding's hash code. eid "~EL", for
            // example, sets variable "EL".
            if (eid != null && eid.startsWith("~") && eid.length() > 2) {
                eidKey = eid.substring(1);
            } else {
                eidKey = null;
            }
            String ridKey;
            if (rid != null && rid.startsWith("~") && rid.length() > 2) {
                ridKey = rid.substring(1);
            } else {
                ridKey = null;
            }
            // "http" and "sms" skip this block and are sent as they are unless cacheOnly is set.
            if (!type.equals("http") && !type.equals("sms")) {
                // "sls" becomes an http request whose req lists every loyalty number, for example
                // "sls:111:222".
                if (type.equals("sls")) {
                    String sls = "sls";
                    if (loyalties != null) {
                        Enumeration keys = loyalties.keys();
                        while (keys.hasMoreElements()) {
                            sls = new StringBuffer().append(sls).append(":").append(keys.nextElement()).toString();
                        }
                    }
                    request.put("req", sls);
                    request.put("type", "http");
                    if (!cacheOnly) {
                        RequestManager.getInstance().enqueue(request, null, cb);
                    }
                    return;
                }
                // Types other than cnt, lay, img, mcl and lst reach the return below and are
                // neither answered nor sent.
                if (!type.equals("cnt") && !type.equals("lay") && !type.equals("img")) {
                    // req is "mcl:<mrId>:<listId>:<count>" followed by slot/value pairs. The
                    // member key is built from the pair values, so
                    // "mcl:1200:7:5:brand:Acme:size:L" gives "acme_l", and a request without pairs
                    // gives "master".
                    if (type.equals("mcl")) {
                        DelimitedScanner fields = new DelimitedScanner(req.getBytes(), ':', 4);
                        int mrId = Controller.toInt(Controller.getInstance().resolveValue(fields.nextToken()));
                        int listId = Controller.toInt(Controller.getInstance().resolveValue(fields.nextToken()));
                        int count = Controller.toInt(Controller.getInstance().resolveValue(fields.nextToken()));
                        String query = new StringBuffer().append("mcl:").append(mrId).append(":").append(listId)
                                    .append(":").append(count).toString();
                        while (fields.hasMore()) {
                            query = new StringBuffer().append(query).append(":")
                                    .append(Controller.getInstance().resolveValue(fields.nextToken())).toString();
                        }
                        String memberId = buildKey(query);
                        if (memberId == null || memberId.length() == 0) {
                            memberId = "master";
                        }
                        DataBinding binding = new DataBinding(0);
                        binding.setFrameName(fname);
                        String bindingId = new StringBuffer().append(binding.hashCode()).append("").toString();
                        if (eidKey != null) {
                            setVariable(eidKey, bindingId);
                        }
                        Vector members = (Vector) getDependencyValue(mrId, listId, memberId, "members");
                        // A known count (not -1) caps the requested count, so asking for 5 from an
                        // entry whose count is 3 needs only 3 members.
                        int maxCpn = ((Integer) getDependencyValue(mrId, listId, memberId, "maxcpn")).intValue();
                        if (maxCpn != -1 && count > maxCpn) {
                            count = maxCpn;
                        }
                        // This reads as (members known, enough of them, and update not "true") or
                        // cacheOnly. The result is complete only when the master id and each of
                        // the first count members are mapped. With cacheOnly the callback fires
                        // even when the result is incomplete, with a binding that may hold no
                        // data.
                        if (members != null && members.size() >= count && !update.equals("true") || cacheOnly) {
                            boolean complete = true;
                            if (members != null && members.size() >= count) {
                                Promotion p_data = new Promotion();
                                p_data.setProperty("listid", new StringBuffer().append(listId).append("").toString());
                                p_data.setProperty("mrid", new StringBuffer().append(mrId).append("").toString());
                                p_data.setProperty("maxcpn", new StringBuffer().append(maxCpn).append("").toString());
                                p_data.setProperty("title", (String) getClippedValue(listId, "title", null));
                                p_data.setProperty("savetype", (String) getClippedValue(listId, "savetype", null));
                                if (!hasRecord(mrId)) {
                                    complete = false;
                                }
                                for (int i = 0; i < count && complete; i++) {
                                    String item_id = members.elementAt(i).toString();
                                    p_data.setExtraGroupValue("members", item_id, item_id);
                                    if (!hasRecord(Controller.toInt(item_id))) {
                                        complete = false;
                                    }
                                }
                                if (complete) {
                                    binding.setData(p_data);
                                }
                            }
                            if (complete || cacheOnly) {
                                Controller.getInstance().getScreen().addMclList(binding);
                                Controller.getInstance().enqueueCommands(new StringBuffer().append("fun_").append(cb)
                                            .append("(").append(bindingId).append(",data)").toString());
                                return;
                            }
                        }
                        // Otherwise ":rid:<binding hash>" is added to req, and the binding is
                        // registered under "rid:<hash>" with its member key. A "dep" or "lst"
                        // reply carrying this rid is matched by the loaders and by buildKey.
                        if (ridKey != null) {
                            setVariable(ridKey, new StringBuffer().append("").append(binding.hashCode()).toString());
                        }
                        Object[] pending = new Object[3];
                        pending[0] = binding;
                        pending[1] = cb;
                        pending[2] = memberId;
                        if (req.endsWith(";")) {
                            req = req.substring(0, req.length() - 1);
                        }
                        String withRid;
                        if (req.endsWith(":")) {
                            withRid = new StringBuffer().append(req).append("rid:").append(binding.hashCode()).toString();
                        } else {
                            withRid = new StringBuffer().append(req).append(":rid:").append(binding.hashCode()).toString();
                        }
                        request.put("req", withRid);
                        pendingCallbacks.put(new StringBuffer().append("rid:").append(binding.hashCode()).toString(), pending);
                        RequestManager.getInstance().enqueue(request, bindingId, cb);
                        Controller.getInstance().getScreen().addMclList(binding);
                    } else if (type.equals("lst")) {
                        DelimitedScanner fields = new DelimitedScanner(req.getBytes(), ':');
                        String kind = fields.nextToken();
                        DataBinding binding = new DataBinding(1);
                        binding.setFrameName(fname);
                        String bindingId = new StringBuffer().append(binding.hashCode()).append("").toString();
                        if (eidKey != null) {
                            setVariable(eidKey, bindingId);
                        }
                        if (kind.equals("lst")) {
                            int listId = -1;
                            if (fields.hasMore()) {
                                listId = Controller.toInt(fields.nextToken());
                            }
                            if (listId < 0) {
                                // With saved lists and no forced update, or with cacheOnly, every
                                // saved list is returned from memory with its master members.
                                // Otherwise a request without req and with diff set to 3 is sent,
                                // and the binding waits under "lst" until applyResponse answers it
                                // after the lists change.
                                if (savedListIds != null && savedListIds.size() > 0 && !update.equals("true") || cacheOnly) {
                                    if (savedListIds != null && savedListIds.size() > 0) {
                                        Vector lists = new Vector();
                                        for (int i = 0; i < savedListIds.size(); i++) {
                                            int savedId = ((Integer) savedListIds.elementAt(i)).intValue();
                                            Promotion p_data = new Promotion();
                                            p_data.setProperty("listid", new StringBuffer().append(savedId).append("").toString());
                                            p_data.setProperty("title", (String) getClippedValue(savedId, "title", null));
                                            p_data.setProperty("savetype", (String) getClippedValue(savedId, "savetype", null));
                                            Vector members = (Vector) getClippedValue(savedId, "members", "master");
                                            if (members != null) {
                                                for (int j = 0; j < members.size(); j++) {
                                                    p_data.setExtraGroupValue("members", members.elementAt(j).toString(),
                                                                members.elementAt(j).toString());
                                                }
                                            }
                                            lists.addElement(p_data);
                                        }
                                        binding.setData(lists);
                                    }
                                    Controller.getInstance().getScreen().addMclList(binding);
                                    Controller.getInstance().enqueueCommands(new StringBuffer().append("fun_").append(cb)
                                                .append("(").append(bindingId).append(",data)#").toString());
                                } else {
                                    request.remove("req");
                                    request.put("diff", "3");
                                    if (ridKey != null) {
                                        setVariable(ridKey, new StringBuffer().append("").append(binding.hashCode()).toString());
                                    }
                                    Object[] pending = new Object[3];
                                    pending[0] = binding;
                                    pending[1] = cb;
                                    pending[2] = "";
                                    pendingCallbacks.put("lst", pending);
                                    RequestManager.getInstance().enqueue(request, bindingId, cb);
                                    Controller.getInstance().getScreen().addMclList(binding);
                                }
                            } else {
                                boolean found = true;
                                // A single list is answered from memory only when it is a saved
                                // list with master members. Otherwise it is requested as "fil:"
                                // plus the rest of req and its rid, so "lst:7" becomes
                                // "fil:7:rid:<hash>", under member key "master".
                                if (savedListIds != null && savedListIds.contains(new Integer(listId)) && !update.equals("true") || cacheOnly) {
                                    if (savedListIds != null && savedListIds.contains(new Integer(listId))) {
                                        Vector lists = new Vector();
                                        Promotion p_data = new Promotion();
                                        p_data.setProperty("listid", new StringBuffer().append(listId).append("").toString());
                                        p_data.setProperty("title", (String) getClippedValue(listId, "title", null));
                                        p_data.setProperty("savetype", (String) getClippedValue(listId, "savetype", null));
                                        Vector members = (Vector) getClippedValue(listId, "members", "master");
                                        if (members != null) {
                                            for (int j = 0; j < members.size(); j++) {
                                                p_data.setExtraGroupValue("members", members.elementAt(j).toString(),
                                                            members.elementAt(j).toString());
                                            }
                                        } else {
                                            found = false;
                                        }
                                        lists.addElement(p_data);
                                        binding.setData(lists);
                                    }
                                    if (found) {
                                        Controller.getInstance().getScreen().addMclList(binding);
                                        Controller.getInstance().enqueueCommands(new StringBuffer().append("fun_").append(cb)
                                                    .append("(").append(bindingId).append(",data)#").toString());
                                    }
                                } else {
                                    found = false;
                                }
                                if (!found) {
                                    if (ridKey != null) {
                                        setVariable(ridKey, new StringBuffer().append("").append(binding.hashCode()).toString());
                                    }
                                    Object[] pending = new Object[3];
                                    pending[0] = binding;
                                    pending[1] = cb;
                                    pending[2] = "master";
                                    if (ridKey != null) {
                                        setVariable(ridKey, new StringBuffer().append("").append(binding.hashCode()).toString());
                                    }
                                    if (req.endsWith(";")) {
                                        req = req.substring(0, req.length() - 1);
                                    }
                                    String withRid;
                                    if (req.endsWith(":")) {
                                        withRid = new StringBuffer().append(req).append("rid:").append(binding.hashCode()).toString();
                                    } else {
                                        withRid = new StringBuffer().append(req).append(":rid:").append(binding.hashCode()).toString();
                                    }
                                    request.put("req", new StringBuffer().append("fil:").append(withRid.substring(4)).toString());
                                    pendingCallbacks.put(new StringBuffer().append("rid:").append(binding.hashCode()).toString(), pending);
                                    Controller.getInstance().getScreen().addMclList(binding);
                                    RequestManager.getInstance().enqueue(request, bindingId, cb);
                                }
                            }
                        } else {
                            // Other kinds give a list id in their second token and a member key
                            // that buildKey derives from req, "master" when empty. The same
                            // cache-or-request rule applies to that member.
                            int listId = Controller.toInt(fields.nextToken());
                            String memberId = buildKey(req);
                            if (memberId == null || memberId.trim().length() == 0) {
                                memberId = "master";
                            }
                            boolean found = true;
                            if (savedListIds != null && savedListIds.contains(new Integer(listId)) && !update.equals("true") || cacheOnly) {
                                if (savedListIds != null && savedListIds.contains(new Integer(listId))) {
                                    Vector lists = new Vector();
                                    Promotion p_data = new Promotion();
                                    p_data.setProperty("listid", new StringBuffer().append(listId).append("").toString());
                                    p_data.setProperty("title", (String) getClippedValue(listId, "title", null));
                                    p_data.setProperty("savetype", (String) getClippedValue(listId, "savetype", null));
                                    Vector members = (Vector) getClippedValue(listId, "members", memberId);
                                    if (members != null) {
                                        for (int j = 0; j < members.size(); j++) {
                                            p_data.setExtraGroupValue("members", members.elementAt(j).toString(),
                                                        members.elementAt(j).toString());
                                        }
                                    } else {
                                        found = false;
                                    }
                                    lists.addElement(p_data);
                                    binding.setData(lists);
                                }
                                if (found) {
                                    Controller.getInstance().getScreen().addMclList(binding);
                                    Controller.getInstance().enqueueCommands(new StringBuffer().append("fun_").append(cb)
                                                .append("(").append(bindingId).append(",data)#").toString());
                                }
                            } else {
                                found = false;
                            }
                            if (!found) {
                                if (ridKey != null) {
                                    setVariable(ridKey, new StringBuffer().append("").append(binding.hashCode()).toString());
                                }
                                Object[] pending = new Object[3];
                                pending[0] = binding;
                                pending[1] = cb;
                                pending[2] = memberId;
                                if (req.endsWith(";")) {
                                    req = req.substring(0, req.length() - 1);
                                }
                                String withRid;
                                if (req.endsWith(":")) {
                                    withRid = new StringBuffer().append(req).append("rid:").append(binding.hashCode()).toString();
                                } else {
                                    withRid = new StringBuffer().append(req).append(":rid:").append(binding.hashCode()).toString();
                                }
                                request.put("req", withRid);
                                pendingCallbacks.put(new StringBuffer().append("rid:").append(binding.hashCode()).toString(), pending);
                                Controller.getInstance().getScreen().addMclList(binding);
                                RequestManager.getInstance().enqueue(request, bindingId, cb);
                            }
                        }
                    }
                } else {
                    // For cnt, lay and img the first token of req is the record id, and -1 does
                    // nothing. Binding kinds are 5 for content, 3 for layouts and 4 for images.
                    DelimitedScanner fields = new DelimitedScanner(req.getBytes(), ':', 4);
                    int recordId;
                    try {
                        recordId = Controller.toInt(fields.nextToken());
                    } catch (Exception e) {
                        recordId = -1;
                    }
                    if (recordId != -1) {
                        DataBinding binding;
                        if (type.equals("cnt")) {
                            binding = new DataBinding(5);
                        } else if (type.equals("lay")) {
                            binding = new DataBinding(3);
                        } else {
                            binding = new DataBinding(4);
                        }
                        binding.setFrameName(fname);
                        String bindingId = new StringBuffer().append(binding.hashCode()).append("").toString();
                        if (eidKey != null) {
                            setVariable(eidKey, bindingId);
                        }
                        // Mapped records are answered from memory or the store unless update is
                        // "true". With cacheOnly, the callback also runs for unmapped ids, with an
                        // empty binding.
                        if (hasRecord(recordId) && !update.equals("true") || cacheOnly) {
                            if (hasRecord(recordId)) {
                                if (type.equals("cnt")) {
                                    binding.setData(loadRecord(recordId));
                                } else if (type.equals("lay")) {
                                    binding.setData(loadLayout(recordId));
                                } else {
                                    binding.setData(loadImage(recordId));
                                }
                            }
                            Controller.getInstance().getScreen().addMclList(binding);
                            Controller.getInstance().enqueueCommands(new StringBuffer().append("fun_").append(cb)
                                        .append("(").append(bindingId).append(",data)").toString());
                        } else {
                            // The binding waits under "cnt:<id>", "lay:<id>" or "img:<id>", which
                            // applyRecords answers when that record arrives. A rid is added to req
                            // only when the caller named a rid variable.
                            Object[] pending = new Object[3];
                            pending[0] = binding;
                            pending[1] = cb;
                            pending[2] = "";
                            if (type.equals("cnt")) {
                                pendingCallbacks.put(new StringBuffer().append("cnt:").append(recordId).toString(), pending);
                            } else if (type.equals("lay")) {
                                pendingCallbacks.put(new StringBuffer().append("lay:").append(recordId).toString(), pending);
                            } else {
                                pendingCallbacks.put(new StringBuffer().append("img:").append(recordId).toString(), pending);
                            }
                            if (ridKey != null) {
                                setVariable(ridKey, new StringBuffer().append("").append(binding.hashCode()).toString());
                                if (req.endsWith(";")) {
                                    req = req.substring(0, req.length() - 1);
                                }
                                String withRid;
                                if (req.endsWith(":")) {
                                    withRid = new StringBuffer().append(req).append("rid:").append(binding.hashCode()).toString();
                                } else {
                                    withRid = new StringBuffer().append(req).append(":rid:").append(binding.hashCode()).toString();
                                }
                                request.put("req", withRid);
                            }
                            Controller.getInstance().getScreen().addMclList(binding);
                            RequestManager.getInstance().enqueue(request, bindingId, cb);
                        }
                    }
                }
                return;
            }
            if (!cacheOnly) {
                RequestManager.getInstance().enqueue(request, null, cb);
            }
            return;
        }
    }

    /**
     * Build the member key of a request: its category values, lower cased,
     * sorted and joined by '_', or the key stored with its pending callback.
     */
    private String buildKey(String query) {
        // Builds the member key under which list and dependency data is filed: the values of
        // slot/value pairs, sorted, without duplicates and joined by '_'. Pairs with slot "rid"
        // are skipped, and kinds other than mcl, dep, lst and fil give "".
        String key = "";
        DelimitedScanner fields = new DelimitedScanner(query, ':');
        String kind = fields.nextToken();
        // "mcl:mrId:listId:count" is skipped, and all remaining pairs form the key from
        // lower-cased values.
        if (Controller.isSameIgnoreCase(kind, "mcl")) {
            Controller.toInt(fields.nextToken());
            Controller.toInt(fields.nextToken());
            Controller.toInt(fields.nextToken());
            Vector names = new Vector();
            while (fields.hasMore()) {
                String slot = fields.nextToken();
                String value = fields.nextToken().toLowerCase();
                if (!Controller.isSameIgnoreCase(slot, "rid")) {
                    insertSortedString(names, value);
                }
            }
            if (names.size() != 0) {
                for (int i = 0; i < names.size(); i++) {
                    if (key.length() > 0) {
                        key = new StringBuffer().append(key).append("_").append(names.elementAt(i)).toString();
                    } else {
                        key = new StringBuffer().append(key).append(names.elementAt(i)).toString();
                    }
                }
            }
            names.removeAllElements();
        } else if (Controller.isSameIgnoreCase(kind, "dep")) {
            Controller.toInt(fields.nextToken());
            Controller.toInt(fields.nextToken());
            Controller.toInt(fields.nextToken());
            int count = Controller.toInt(fields.nextToken());
            for (int i = 0; i < count; i++) {
                fields.nextToken();
            }
            String slot = fields.nextToken();
            String value = fields.nextToken();
            if (Controller.isSameIgnoreCase(slot, "rid")) {
                String storeid = new StringBuffer().append("rid:").append(value).toString();
                key = (String) ((Object[]) pendingCallbacks.get(storeid))[2];
            } else {
                Vector names = new Vector();
                insertSortedString(names, value);
                while (fields.hasMore()) {
                    String nextSlot = fields.nextToken();
                    String nextValue = fields.nextToken().toLowerCase();
                    if (!Controller.isSameIgnoreCase(nextSlot, "rid")) {
                        insertSortedString(names, nextValue);
                    }
                }
                if (names.size() != 0) {
                    for (int i = 0; i < names.size(); i++) {
                        if (key.length() > 0) {
                            key = new StringBuffer().append(key).append("_").append(names.elementAt(i)).toString();
                        } else {
                            key = new StringBuffer().append(key).append(names.elementAt(i)).toString();
                        }
                    }
                }
                names.removeAllElements();
            }
        } else if (kind.equals("lst")) {
            Controller.toInt(fields.nextToken());
            fields.nextToken();
            fields.nextToken();
            int count = Controller.toInt(fields.nextToken());
            for (int i = 0; i < count; i++) {
                fields.nextToken();
            }
            if (Controller.isSameIgnoreCase(fields.nextToken(), "rid")) {
                String storeid = new StringBuffer().append("rid:").append(fields.nextToken()).toString();
                key = (String) ((Object[]) pendingCallbacks.get(storeid))[2];
            } else {
                Vector names = new Vector();
                fields.previousToken();
                while (fields.hasMore()) {
                    String slot = fields.nextToken();
                    String value = fields.nextToken().toLowerCase();
                    if (!Controller.isSameIgnoreCase(slot, "rid")) {
                        insertSortedString(names, value);
                    }
                }
                if (names.size() != 0) {
                    for (int i = 0; i < names.size(); i++) {
                        if (key.length() > 0) {
                            key = new StringBuffer().append(key).append("_").append(names.elementAt(i)).toString();
                        } else {
                            key = new StringBuffer().append(key).append(names.elementAt(i)).toString();
                        }
                    }
                }
                names.removeAllElements();
            }
        } else if (kind.equals("fil")) {
            Controller.toInt(fields.nextToken());
            Vector names = new Vector();
            while (fields.hasMore()) {
                String slot = fields.nextToken();
                String value = fields.nextToken().toLowerCase();
                if (!Controller.isSameIgnoreCase(slot, "rid")) {
                    insertSortedString(names, value);
                }
            }
            if (names.size() != 0) {
                for (int i = 0; i < names.size(); i++) {
                    if (key.length() > 0) {
                        key = new StringBuffer().append(key).append("_").append(names.elementAt(i)).toString();
                    } else {
                        key = new StringBuffer().append(key).append(names.elementAt(i)).toString();
                    }
                }
            }
            names.removeAllElements();
        }
        return key;
    }

    /**
     * Insert a string in sorted order, skipping duplicates.
     */
    private void insertSortedString(Vector v, String value) {
        // Keeps ascending String.compareTo order, which is case-sensitive. A value equal, ignoring
        // case, to the entry at its insertion point is dropped. Example: ["acme", "l"] plus "big"
        // gives ["acme", "big", "l"], while adding "acme" again changes nothing.
        if (v == null) {
            return;
        }
        int size = v.size();
        boolean placed = false;
        for (int i = 0; i < size && !placed; i++) {
            String current = (String) v.elementAt(i);
            if (value.compareTo(current) <= 0) {
                if (!Controller.isSameIgnoreCase(value, current)) {
                    v.insertElementAt(value, i);
                }
                placed = true;
            }
        }
        if (!placed) {
            v.addElement(value);
        }
    }

    private void appendLogEntry(String entry) {
        // Drops the first four characters, the "clg:" tag, and ignores entries that after trimming
        // are no longer than that tag.
        if (entry != null && entry.trim().length() > 4) {
            pendingLog.append(entry.substring(4)).append(";");
        }
    }

    public void log(String message) {
        // The entry is written to record 6 as "clg:log:<text>;". It becomes a new record (mode 0)
        // when no entries are held in memory, and is appended as a part (mode 1) otherwise. The
        // same text goes to sessionLog once takeLogPayload has started a session, and to
        // pendingLog before that, so memory and store hold the same entries.
        String text = Controller.getInstance().resolveValue(message);
        if (pendingLog.length() == 0 && (sessionLog == null || sessionLog != null && sessionLog.length() == 0)) {
            if (!writeRecord(6, new StringBuffer().append("clg:log:").append(text).append(";").toString().getBytes(), 0)) {
                reportError(1001);
            }
        } else if (!writeRecord(6, new StringBuffer().append("clg:log:").append(text).append(";").toString().getBytes(), 1)) {
            reportError(1001);
        }
        if (sessionLog != null) {
            sessionLog.append("log:").append(text).append(";");
        } else {
            pendingLog.append("log:").append(text).append(";");
        }
    }

    public void logData(String message) {
        // Works like log, except that text starting "plg_" is tagged "dat:" and other text is
        // stored without a tag. So "plg_x" is written as "clg:dat:plg_x;", and "abc" as
        // "clg:abc;".
        String text = Controller.getInstance().resolveValue(message);
        if (pendingLog.length() == 0 && (sessionLog == null || sessionLog != null && sessionLog.length() == 0)) {
            if (text.startsWith("plg_")) {
                if (!writeRecord(6, new StringBuffer().append("clg:dat:").append(text).append(";").toString().getBytes(), 0)) {
                    reportError(1001);
                }
            } else if (!writeRecord(6, new StringBuffer().append("clg:").append(text).append(";").toString().getBytes(), 0)) {
                reportError(1001);
            }
        } else if (text.startsWith("plg_")) {
            if (!writeRecord(6, new StringBuffer().append("clg:dat:").append(text).append(";").toString().getBytes(), 1)) {
                reportError(1001);
            }
        } else if (!writeRecord(6, new StringBuffer().append("clg:").append(text).append(";").toString().getBytes(), 1)) {
            reportError(1001);
        }
        if (sessionLog != null) {
            if (text.startsWith("plg_")) {
                sessionLog.append("dat:").append(text).append(";");
            } else {
                sessionLog.append(text).append(";");
            }
        } else if (text.startsWith("plg_")) {
            pendingLog.append("dat:").append(text).append(";");
        } else {
            pendingLog.append(text).append(";");
        }
    }

    /**
     * Rewrite the log record with the entries of the current session only.
     */
    public void commitLog() {
        // Record 6 is deleted and rebuilt from sessionLog alone, the first entry as the record and
        // the rest as appended parts. Calling takeLogPayload and later commitLog therefore keeps
        // in the store only the entries logged between the two calls. Without a session log, the
        // record is simply deleted and pendingLog emptied.
        recordStore.remove(6);
        pendingLog = null;
        if (sessionLog != null) {
            DelimitedScanner entries = new DelimitedScanner(sessionLog.toString().getBytes(), ';');
            boolean first = true;
            while (entries.hasMore()) {
                String entry = entries.nextToken();
                if (first) {
                    if (!writeRecord(6, new StringBuffer().append("clg:").append(entry).append(";").toString().getBytes(), 0)) {
                        reportError(1001);
                    }
                    first = false;
                    continue;
                }
                if (!writeRecord(6, new StringBuffer().append("clg:").append(entry).append(";").toString().getBytes(), 1)) {
                    reportError(1001);
                }
            }
        }
        if (sessionLog != null) {
            pendingLog = new StringBuffer(sessionLog.toString());
        } else {
            pendingLog = new StringBuffer();
        }
        sessionLog = null;
    }

    /**
     * Return all log entries and start a new session log.
     */
    public byte[] takeLogPayload() {
        // Returns every entry since the last commitLog by adding the session entries to
        // pendingLog, then starts an empty sessionLog for new entries. pendingLog is not cleared,
        // so two calls in a row return the same entries again.
        if (sessionLog != null) {
            pendingLog.append(sessionLog.toString());
            sessionLog = null;
        }
        sessionLog = new StringBuffer();
        return pendingLog.toString().getBytes();
    }

    /**
     * Insert a promotion ordered by the given attribute, falling back to its id.
     */
    private void insertSortedRecord(Vector v, Promotion p, String field) {
        // A leading '@' is ignored, so "@ORDER_ID" and "ORDER_ID" sort the same. Values are
        // compared as strings, with the id as fallback when the attribute is missing. A new record
        // goes before the first larger value, so equal values keep their arrival order; a null or
        // empty field just appends.
        if (field != null && field.startsWith("@")) {
            field = field.substring(1);
        }
        if (field != null && !field.equals("")) {
            String value = p.getAttribute(field);
            if (value == null) {
                value = new StringBuffer().append(p.getId()).append("").toString();
            }
            for (int i = 0; i < v.size(); i++) {
                Promotion other = (Promotion) v.elementAt(i);
                String otherValue = other.getAttribute(field);
                if (otherValue == null) {
                    otherValue = new StringBuffer().append(other.getId()).append("").toString();
                }
                // Because this is string order, "10" comes before "9".
                if (value.compareTo(otherValue) < 0) {
                    v.insertElementAt(p, i);
                    return;
                }
            }
            v.addElement(p);
        } else {
            v.addElement(p);
        }
    }

    private String getGroupIndexFields() {
        // CONTENTGROUPINDEX is a ','-separated list of attribute names; when it is unset or blank,
        // grouping uses "groupid" alone.
        String fields = getProperty("CONTENTGROUPINDEX");
        if (fields == null || fields.trim().length() == 0) {
            fields = "groupid";
        }
        return fields;
    }

    private void initContentGroups() {
        // Builds one empty index per attribute name. It runs only when the groups are first needed
        // or empty, so a later change of CONTENTGROUPINDEX has no effect until then.
        if (contentGroups != null) {
            contentGroups.removeAllElements();
            contentGroups = null;
        }
        contentGroups = new Vector();
        String fields = getGroupIndexFields();
        DelimitedScanner names = new DelimitedScanner(fields, ',');
        while (names.hasMore()) {
            String name = names.nextToken();
            Object[] group = new Object[2];
            Hashtable ht = new Hashtable();
            group[0] = name;
            group[1] = ht;
            contentGroups.addElement(group);
        }
    }

    private void addToGroups(Promotion p) {
        // Each promotion is filed once per attribute under its value, which must not be null
        // because Hashtable rejects null keys. An id already present is not added again.
        if (contentGroups == null || contentGroups.size() == 0) {
            initContentGroups();
        }
        int size = contentGroups.size();
        for (int i = 0; i < size; i++) {
            Object[] group = (Object[]) contentGroups.elementAt(i);
            String field = (String) group[0];
            Hashtable ht = (Hashtable) group[1];
            String key = p.getAttribute(field);
            Vector members = (Vector) ht.get(key);
            if (members == null) {
                members = new Vector();
            }
            Integer id = new Integer(p.getId());
            if (!members.contains(id)) {
                members.addElement(id);
            }
            ht.put(key, members);
        }
    }

    private void removeFromGroups(Promotion p) {
        if (contentGroups == null) {
            return;
        }
        // Does nothing before the index exists. The promotion is taken out of the vector for its
        // current attribute value, and emptied vectors stay.
        Integer id = new Integer(p.getId());
        int size = contentGroups.size();
        for (int i = 0; i < size; i++) {
            Object[] group = (Object[]) contentGroups.elementAt(i);
            String field = (String) group[0];
            Hashtable ht = (Hashtable) group[1];
            if (ht != null) {
                Vector members = (Vector) ht.get(p.getAttribute(field));
                if (members != null) {
                    members.removeElement(id);
                }
            }
        }
    }

    private Vector findGroupVector(String field, String value) {
        // Returns the id vector for the first group whose name equals field ignoring case. Null
        // comes back when the field or the value is unknown, and fillList then keeps that filter
        // for the attribute check.
        Vector target = null;
        if (contentGroups != null) {
            int size = contentGroups.size();
            for (int i = 0; i < size && target == null; i++) {
                Object[] group = (Object[]) contentGroups.elementAt(i);
                String name = (String) group[0];
                if (Controller.isSameIgnoreCase(field, name)) {
                    Hashtable ht = (Hashtable) group[1];
                    target = (Vector) ht.get(value);
                }
            }
        }
        // will be yielding null if no field and hashkey match
        return target;
    }

    /**
     * Create a DataBinding. Put all content records into a vector so they can be 
     * sorted, then compared against the filter items and fill an vector with
     * any that match all the attributes listed in the param.
     */
    public void fillList(String param, boolean direct) {
        // param is ','-separated. For a callback result the frame name and callback come first;
        // for a direct fill the string list id does. The rest are field,value pairs resolved
        // through resolveValue. "orderby" names the sort attribute, a field starting with '!'
        // keeps records that do not match, and "savetype" compares with the record type name.
        // Example, after resolving: "groupid,12,!brand,Acme,orderby,@ORDER_ID" keeps group 12
        // records whose brand is not "Acme", sorted by ORDER_ID.
        DelimitedScanner tokens = new DelimitedScanner(param, ',');
        String listId = "";
        String callBack = "";
        String frameName = "";
        if (!direct) {
            frameName = tokens.nextToken();
            callBack = tokens.nextToken();
        } else {
            listId = tokens.nextToken();
        } 

        String field;
        String value;
        Hashtable filters = new Hashtable();
        Vector qualified = new Vector();
        Vector candidates = new Vector();
        String sortBy = null;
        while (tokens.hasMore()) {
            //get the real name (when it is from symbol group name) 
            field = Controller.getInstance().resolveValue(tokens.nextToken());
            if (tokens.hasMore()) {
                value = Controller.getInstance().resolveValue(tokens.nextToken());
                filters.put(field,value);
            }
        }

        // Candidates are all content records in the map, whatever their type.
        Enumeration keys = recordStates.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            if (getRecordState(key).equals("cnt")) {
                candidates.addElement(key);
            }
        }
        sortBy = (String)filters.get("orderby");
        filters.remove("orderby");

        // Fetch members by group if it is applicable
        if (candidates != null && candidates.size() > 0) {
            Object filterName;
            Enumeration filterNames = filters.keys();
            while (filterNames.hasMoreElements() && candidates.size() > 0) {
                filterName = filterNames.nextElement();
                // A filter that matches a group index is applied by id, without loading records,
                // and is then removed so it is not checked again below.
                Vector vector = findGroupVector(filterName.toString(),(String)filters.get(filterName));
                if (vector != null) {
                    filters.remove(filterName);
                    int candidateCount = candidates.size();
                    // After a removal at i, both i and the bound step back, so the next element,
                    // now at i, is not skipped.
                    for (int i=0; i<candidateCount; i++) { 
                        if (!vector.contains(candidates.elementAt(i))) {
                            candidates.removeElementAt(i);
                            i--; 
                            candidateCount--;
                        } 
                    }
                }
            }
        }

        Promotion p;
        int j;
        // Fetch members from other non-group condition checking
        if (candidates != null && candidates.size() > 0) {
            // Only the remaining candidates are loaded, and records that fail to load are left
            // out.
            for (int n=0; n<candidates.size(); n++) {
                p = loadRecord(((Integer)candidates.elementAt(n)).intValue());
                if (p != null) {
                    insertSortedRecord(qualified, p,sortBy);
                }
            }
            candidates.removeAllElements();
            candidates = null;

            if (qualified.size() > 0) {
                Enumeration filterNames = filters.keys();
                int qualifiedCount = qualified.size();
                while (filterNames.hasMoreElements()) {
                    boolean visible = true;
                    field = (String) filterNames.nextElement();
                    value = (String)filters.get(field);
                    if (value == null) value="";

                    // a leading '!' keeps the records that do not match
                    if (field.startsWith("!")) {
                        field = field.substring(1);
                        visible = false;
                    }
                    for (j=0; j<qualifiedCount; j++) {
                        p = (Promotion)qualified.elementAt(j);
                        String recordValue = null;

                        // "savetype" is matched against "bs", "heap", "cache" or "save", taken
                        // from the map type; unknown types compare as "".
                        if (field.equals("savetype")) {
                            int type = getRecordType(p.getId());
                            switch (type) {
                                case 0:
                                    recordValue="bs";
                                    break;
                                case 1:
                                    recordValue="heap";
                                    break;
                                case 2:
                                    recordValue="cache";
                                    break;
                                case 3:
                                    recordValue="save";
                                    break;
                            }
                        } else {
                            recordValue = p.getAttribute(field);
                        }
                        if (recordValue == null) recordValue = "";

                        // A record is dropped when it matches a negated filter or fails a normal
                        // one, so every remaining filter must hold.
                        if ((recordValue.equals(value) && !visible)
                            || (!recordValue.equals(value) && visible) 
                        ) {
                            qualified.removeElementAt(j);
                            j--;
                            qualifiedCount--;
                        }
                    }
                }
            }
        }

        filters.clear();
        filters = null;

        // A callback result binds the Vector of promotions (binding kind 11) and queues
        // "fun_<callback>(<hash>,data)". A direct fill instead replaces the string list with the
        // ids, and a blank list id fills nothing.
        if (!direct) {
            DataBinding binding = new DataBinding(11);
            binding.setFrameName(frameName);
            binding.setData(qualified);

            Controller.getInstance().getScreen().addMclList(binding);
            Controller.getInstance().enqueueCommands(new StringBuffer().append("fun_")
                        .append(callBack).append("(")
                        .append(binding.hashCode())
                        .append(",data)").toString());
        } else {
            if (listId != null  && listId.trim().length() > 0) {
                clearStringList(listId, true);
                createStringList(listId);

                p = null;
                for (j=0; j<qualified.size(); j++) {
                    p = (Promotion)qualified.elementAt(j);
                    insertStringListItem(listId, ""+p.getId()+ "",-1); 
                }
            }
            qualified.removeAllElements();
            qualified = null;
        }
    }

    private void reportError(int errCode) {
        // Error 1001 queues the "Record Store Full" message; any other code queues "Record Store
        // Corrupted" and rewrites the meta records with persistMeta. Both messages then switch to
        // the error page through pag_hnd(iERROR).
        if (errCode == 1001) {
            Controller.getInstance().enqueueCommands("mem_set(~ERR_CLASS,03,~ERR_CODE,1001,~ERR_MSG,Record Store Full. Please delete some data and try again)#pag_hnd(iERROR)#");
        } else {
            Controller.getInstance().enqueueCommands("mem_set(~ERR_CLASS,03,~ERR_CODE,1002,~ERR_MSG,Record Store Corrupted. Please restart Lorvomex)#pag_hnd(iERROR)#");
            persistMeta();
        }
    }

    // For a clipped list, drops member entries that are no longer in its master
    // list; for lists not of savetype "s" the saved members are also removed
    // from the related dependencies.
    private void pruneDependencies(int listId) {
        Integer listKey = new Integer(listId);
        String masterKey = "master";
        if (clippedLists.containsKey(listKey)) {
            Object[] values = (Object[]) clippedLists.get(listKey);
            String save_type = (String)values[0];
            Hashtable members = (Hashtable) values[2];
            Enumeration memids = members.keys();
            Vector masterMembers = (Vector)members.get(masterKey);

            // Nothing is pruned while the master list is empty or missing, so such a reply keeps
            // every member key.
            if (masterMembers == null || masterMembers.size() == 0) return;
            while (memids.hasMoreElements()) {
                String member_key = (String) memids.nextElement();
                if (member_key.equals(masterKey)) continue;
                Vector mem_vector = (Vector)members.get(member_key);  

                if (mem_vector != null && mem_vector.size()>0) {
                    // The index advances only when the current id stays, so consecutive removals
                    // do not skip entries. A member key left empty is removed.
                    for (int j = 0; j< mem_vector.size();) {
                        Integer mrId = (Integer)mem_vector.elementAt(j);
                        if (!(Controller.isSameIgnoreCase(save_type, "s"))) {
                            removeDependency(mrId.intValue(), listId,member_key);
                        }
                        if (!masterMembers.contains(mrId)) {
                            mem_vector.removeElementAt(j);
                        } else j++;
                    }
                    if (mem_vector.size()==0) {
                        members.remove(member_key);
                    } 
                } else {
                    members.remove(member_key);
                    continue;
                }
            }
            // For lists not saved with "s", the master members' own dependencies are trimmed the
            // same way.
            if (!(Controller.isSameIgnoreCase(save_type, "s"))) {
                int size = masterMembers.size();
                for (int i=0; i<size; i++) {
                    removeDependency(((Integer)masterMembers.elementAt(i)).intValue(),listId, masterKey);
                } 
            }
        }
    }

    /**
     *  Remove the saved or pending members of a dependency and reduce its count.
     */
    private void removeDependency(int mrId, int listId, String memberKey) {
        // Removes ids that are saved (type 3) or waiting to be saved, lowering the count for each.
        // Example: count 4 with members [a saved, b cached, c pending] leaves count 2 and [b]. The
        // member entry goes once the count reaches 0, even if ids remain in the vector.
        String key =  new StringBuffer().append(listId).append("_").append(mrId).toString();
        if (dependencies.containsKey(key)) {
            Hashtable depend_hashtable = (Hashtable)dependencies.get(key);
            if (depend_hashtable.containsKey(memberKey)) {
                Object[] groupByValues = (Object[]) depend_hashtable.get(memberKey);
                int size = ((Integer)groupByValues[0]).intValue();
                Vector members_vector = (Vector) groupByValues[1];
                if (members_vector != null) {
                    int i = 0;
                    // The index advances only past kept ids, since a removal shifts the next id
                    // into place.
                    while (i < members_vector.size()) {
                        int member_id = ((Integer)members_vector.elementAt(i)).intValue();
                        if (getRecordType(member_id) == 3 || isPendingSave(member_id)) {
                            size--;
                            members_vector.removeElementAt(i);
                        } else i++;
                    }
                }
                if (size == 0) {
                    depend_hashtable.remove(memberKey);
                } else {
                    groupByValues[0] = new Integer(size);
                    groupByValues[1] = members_vector;
                    depend_hashtable.put(memberKey,groupByValues);
                }
            }
        }
    }

    /**
     * Reload the clipped lists and dependencies from the store.
     */
    public void reloadLists() {
        // The tables are replaced, and records 3 and 4 are applied with fromServer false, so
        // nothing is pruned or marked for saving. savedListIds is refilled as each list is read.
        clippedLists.clear();
        clippedLists = null;
        clippedLists = new Hashtable();
        dependencies.clear();
        dependencies = null;
        dependencies = new Hashtable();
        savedListIds.removeAllElements();
        applyRecords(recordStore.readData(3), null, false);
        applyRecords(recordStore.readData(4), null, false);
    }
}
