package com.lorvomex.client.model;

import com.lorvomex.client.Constants;
import com.lorvomex.client.Controller;
import com.lorvomex.client.GameConstants;
import com.lorvomex.client.layout.DelimitedReader;
import com.lorvomex.client.util.PersistentStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This is the main data resource 
 */
public class CellRepository {

	private static CellRepository instance;
    
    /** Coupon index */
    private static Hashtable cells;
    
    /** general keyed settings */
    private static Hashtable globals;
    
    /** Layout resource containers */
    private static Hashtable layouts;
    
    /** Image resource container */
    private static Hashtable images;

    /** Keeps track of arbitrary string->string mappings */
    private static Hashtable settings;

    /** System generated content */
    private static Hashtable generated;
    
    /** Keeps track of content chunks */
    private static Hashtable chunks;
    
    /** Account status to be displayed in order */
    private static Vector statusQueue;
    
    /** Built in images (shipped) always exist no matter what. This keeps track of them. */
    private static Image[] fonts;
    private static Hashtable imageCache;
    
    /** Persistent storage backing the repository */
    private static PersistentStore store;
    
    /** Entries that may be evicted from persistent storage to free space */
    private static Vector deferred;

    private static int state = 0;
    private static Hashtable pendingSets;
    private static byte[] pendingData;
    private static int lastOffset = -1;
    
    private static Vector errors;
    
    /** what phase is the application is in? */
    private static final int INIT = 0;
    private static final int REPAIR = 15;
    private static final int COMPARE = 20;
    private static final int LOAD = 80;
    private static final int DONE = 100;
    
    /** Storage modes: replace a page or append to it */
    private static final int STORE_PAGE = 0;
    private static final int STORE_CHUNK = 1;
    
    /** User ID associated with the current database */
    private String username;
    
    private boolean upgrading;
    private boolean hasErrors = false;

    /** Sets the app to upgrading */
    public void setUpgrading(boolean upgrading) {
    	this.upgrading = upgrading;
    }
    
    /** Checks if the app is upgrading */
    public boolean getUpgrading() {
    	return upgrading;
    }
    
    /** Sets the hasErrors flag */
    public void setHasErrors(boolean hasErrors) {
    	this.hasErrors = hasErrors;
    }
    
    /** Returns the hasErrors flag */
    public boolean getHasErrors() {
    	return hasErrors;
    }

    /** Returns the shared repository, creating it on first use */
	public static CellRepository getInstance() { 
		if (instance == null) {
			instance = new CellRepository();
			store = GameConstants.getResource();
			instance.reset();
			
			  // cache static fonts
            fonts = new Image[3];
            // A missing font image leaves its slot null and does not stop the repository from
            // being created.
            try {
            	fonts[0] = Image.createImage("/font" + 0 + ".png");
            	fonts[1] = Image.createImage("/font" + 1 + ".png");
            	fonts[2] = Image.createImage("/font" + 2 + ".png");
            } catch (Exception e) {
                
            }
		}
		return instance;
	}
    
    /** 
     * Initializes all in-memory caches based on default data and existing .dat file.
     */
    public void init() {
    	if (state == INIT) {
    		// The shipped data is parsed without storing it, because it is always available from
    		// the package.
    		parseData(
    				readDefaultData(),
    				null, 
    				false, 
    				false);
    		flushErrors();
    		state = COMPARE;
    	}
    }
    

	
	/**
	 * Advances the initialization state machine by one step and reports the progress.
	 */
	public void step() {
		String completed = "pag_prg_set(";
		
	    boolean loadall = false;
		switch(state) {
			case REPAIR: {
				Object containing = store.dump();
				if (containing == null) {
					completed += REPAIR;
					state = LOAD;
				}
				else if (containing instanceof int[]) {
					int[] numbers = (int[]) containing;
					// numbers[1] must be nonzero. For {2, 5} the share is 65 / 5 = 13, the repair
					// part is 26, and the progress sent is 15 + 26 = 41. The state stays REPAIR,
					// so the next step polls again.
					int progressPart = 65 / numbers[1];
					int repairPart = (progressPart * numbers[0]);
					completed +=  REPAIR + repairPart;
				} else if (containing instanceof Hashtable) {
					completed += LOAD;
					pendingSets = (Hashtable) containing;
					state = LOAD;
				} else {
					// Any other dump result goes to LOAD with pendingSets as reset() left it.
					state = LOAD;
				}
				loadall = true;
				break;
			}

			case COMPARE:
				  String version = getVersion();
				    // A version with no stored record skips repair: the version is recorded and
				    // loading starts directly.
				    if (!store.hasRecord(version)) {
				    	store.addRecord(version);
				    	completed += COMPARE;
				    	state = LOAD;
				    } else {
				    	completed += COMPARE;
				    	state = REPAIR;
				    }
				  loadall = true;
				  break;
			
			case LOAD: {
				// This requires pendingSets to be non-null, and after this it is an empty table, so
				// a later run of init() that reaches LOAD without a dump finds nothing to load. A page
				// whose base chunks were missing comes back with null bytes and is skipped.
				Enumeration keys = pendingSets.keys();
				while(keys.hasMoreElements()) {
					Integer key = (Integer) keys.nextElement();
					Object[] object = (Object[]) pendingSets.get(key);
					pendingSets.remove(key);
					if (object[0] != null) {
						parseData(
								((byte[])object[0]),
								((byte[])object[1]), 
								false,
								false);
					}
				}

				flushErrors();
				pendingSets = new Hashtable();
				
				completed += DONE;
				
				loadall = true;
				state = DONE;
				break;
			}

			// DONE sends no progress command. It returns to INIT so init() can run again.
			case DONE:
				state = INIT;
				Controller.getInstance().enqueueCommands("pag_hnd(iINITDONE)");
				break;

			default:
				break;
		}
		if (loadall) {
			// For example, "pag_prg_set(20,100)#sys_repaint#mem_loadall".
			completed += ",100)#sys_repaint#mem_loadall";
			Controller.getInstance().enqueueCommands(completed);
		}

	}

    /**
     * Returns the application "version". This should be a unique string that identifies a specific package.
     * @return an arbitrary string identifying the app's version
     */
    public String getVersion() {
        return getAppProperty("LORVOMEX_VERSION");
    }
    
	/** Appends the given chunk and stores it */
	public boolean addChunk(int tag, byte[] bytes) {
		return appendChunk(tag, bytes, true);
	}
	
	/**
	 * Appends a chunk of system-generated content, optionally storing it
	 * @param tag id of the content
	 * @param bytes the chunk
	 * @param flushCache whether to store the chunk persistently
	 */
	private boolean appendChunk(int tag, byte[] bytes, boolean flushCache) {
		Integer id = new Integer(tag);
		Vector chunkVec = (Vector) chunks.get(id);
		if (chunkVec == null) {
			chunkVec = new Vector();
			chunks.put(id, chunkVec);
		}
		chunkVec.addElement(bytes);
		
		if (flushCache) {
			return sendWithRetry(tag, bytes,  STORE_CHUNK);
		}
		return true;
	}

	public void addStatus(String statusId, String order, String text, String eventKey, String command, boolean flushCache) {
		String[] args = new String[5];
		args[0] = statusId;
		args[1] = order;
		args[2] = text;
		args[3] = eventKey;
		args[4] = command;

		// statusId and order must be numeric. order sorts the queue and statusId is the
		// storage id. Only a positive tag is persisted.
		int tag = Integer.parseInt(order);
		int id = Integer.parseInt(statusId);
		
		insertIndexed(statusQueue, tag, args);
		
		// Flush to persistent storage
		if (flushCache && tag > 0) {
			sendWithRetry(id, ("sta:" + statusId + ":" + order + ":" + text + ":" + eventKey + ":" + command).getBytes(), STORE_PAGE);
		}
	}

	public boolean hasStatus() {
		return statusQueue.size() > 0;
	}
	
	public String[] nextStatus() {
		// peek the status; entries whose second field is "0" are removed
		String[] status = (String[]) ((Object[])statusQueue.elementAt(0))[1];
		// Call only when hasStatus() is true. Only a status whose second field is "0" leaves the
		// queue, so other statuses keep being returned.
		if (status[1].equals("0")) {
			statusQueue.removeElementAt(0);
		}
		return status;
	}
	
	/** Removes the status message and updates the persistent storage */
	public void removeStatus(int id) {
		store.removeKey(id);
		
		String key = id + "";
		for (int i = 0; i < statusQueue.size(); i++) {
			String[] status = (String[]) ((Object[])statusQueue.elementAt(i))[1];
			if (key.equals(status[0])) {
				statusQueue.removeElementAt(i);
			}
		}
	}
	
	/**
	 * Retrieves the setting with the specified key.
	 * @param key the key of the setting to load
	 */
	public String getSetting(String key) {
		return (String) settings.get(key);
	}

	/** Removes the key from given container of values */
	public void removeSetting(String key) {
		settings.remove(key);
	}

	/** Adds a key/value pair to the generic setting container */
	public void putSetting(String key, String value) {
		// A null or empty value removes the key.
		if (value != null && !value.equals("")) {
			settings.put(key, value);
		}
		else {
			settings.remove(key);
		}
	}

	/** Finds a globals with the given key */
	public String getGlobal(String key) {
		Object global = globals.get(key);
		if (global != null) {
			return (String) global;
		}
		// Unknown globals fall back to the application properties.
		return getAppProperty(key);
	}

	/** Loads _all_ globals in memory  */
	public void loadGlobals(DelimitedReader reader) {
		while(reader.hasMore()) {
			globals.put(reader.nextString(), reader.nextString());
		}
		saveGlobals();
	}

	/** Adds a key/value pair to the global settings */
	public void putGlobal(String key, String value) {
		if (value != null && !value.equals("")) {
			globals.put(key, value);
		} else {
			globals.remove(key);
		}
		saveGlobals();
	}

	private void saveGlobals() {
		Enumeration keys = globals.keys();
		StringBuffer sb = new StringBuffer();
		sb.append("glb:");
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Stored as "glb:k1:v1:k2:v2:" under page 2. Keys and values must not contain ':', or
			// the fields shift when read back.
			sb.append(key + ":" + globals.get(key) + ":");
		}
		sendWithRetry(2, sb.toString().getBytes(), STORE_PAGE);
	}
	
	/** Removes the specified global */
	public void removeGlobal(String key) {
		putGlobal(key, "");
	}

	/** Loads a cell associated with a specific tag id. */
	public Coupon getCell(int tag) {
		return (Coupon)cells.get(new Integer(tag));
	}
	
	/** Removes an entry from memory and from persistent storage */
	public void deleteCell(int id) {
		removeCell(id, true);
	}

	/** Removes the specified cell. If the parameter value is false this function will ignore its existence in the .dat file. */
	public void removeCell(int id, boolean exists) {
		if (!hasEntry(id)) {
			return;
		}
		if (exists) {
			store.removeKey(id);
		}
		
		// Only the first container holding the id is cleaned: images, then cells, then layouts,
		// then generated.
		Integer tag = new Integer(id);
		Object removed;
		if (images.remove(tag) != null) {
			for (int i = 0; i < deferred.size(); i++) {
				if (id == ((Integer)((Object[])deferred.elementAt(i))[1]).intValue()) {
					deferred.removeElementAt(i);
					return;
				}
			}
		} else if ((removed = cells.remove(tag)) != null) {
			Coupon s = (Coupon)removed;
			Integer seq = new Integer(s.getSequence());
			// cellsBySequence must stay in step with cells. The coupon is found by offer id, and an
			// emptied sequence bucket is removed.
			Vector cellVec = (Vector) cellsBySequence.get(seq);
			for (int i = 0; i < cellVec.size(); i++) {
				if (s.getOfferId() == ((Coupon)cellVec.elementAt(i)).getOfferId()) {
					cellVec.removeElementAt(i);
					break;
				}
			}
			if (cellVec.isEmpty()) {
				cellsBySequence.remove(seq);
			}
		} else if (layouts.remove(tag) != null) {
			// layout removed; nothing else to clean up
		} else if (generated.remove(tag) != null) { 
			chunks.remove(tag);
		}
	}

	/** Searches the dataset for the given cell type */
	public Vector findCells(int sequence, String filter, String order, String contentType) {
		Enumeration iter;
		// -1 searches every coupon. An unknown sequence gives an empty result.
		if (sequence != -1) {
			Vector cellVec = (Vector) cellsBySequence.get(new Integer(sequence));
			if (cellVec == null) {
				return new Vector();
			}
			iter = cellVec.elements();
		} else {
			iter = cells.elements();
		}
		
		boolean hasFilter = false;
		boolean negate = false;
		// The filter "used", "viewed" or an attribute name keeps the coupons that have
		// it, and a leading "!" keeps those without it.
		if (filter != null && !filter.equals("")) {
			hasFilter = true;
			if (filter.startsWith("!")) {
				negate = true;
				filter = filter.substring(1);
			}
		}
				
		Vector vec = new Vector();
		while(iter.hasMoreElements()) {
			Coupon s = (Coupon)iter.nextElement();
			
			if (contentType != null && !contentType.equals(s.getContentType())) {
				continue;
			}
			
			if (hasFilter) {
				if (filter.equals("used")) {
					if (s.isUsed()) {
						if (!negate) {
							insertSorted(vec, s, order);
						}
					}
					else if (negate) {
						insertSorted(vec, s, order);
					}
				}
				else if (filter.equals("viewed")) {
					if (s.isViewed()) {
						if (!negate) {
							insertSorted(vec, s, order);
						}
					}
					else if (negate) {
						insertSorted(vec, s, order);
					}
				}
				else if (s.getAttribute(filter) != null) {
					if (!negate) {
						insertSorted(vec, s, order);
					}
				}
				else if (negate) {
					insertSorted(vec, s, order);
				}
			} else {
				insertSorted(vec, s, order);
			}
		}
		return vec;
	}

	/** Loads a layout resource with the associated tag id. */
	public byte[] getLayout(int tagId) {
		return (byte[]) layouts.get(new Integer(tagId));
	}

	/** Returns true if this repository currently holds an entry with the given id. */
	public boolean hasEntry(int id) {
		Integer tag = new Integer(id);
		if (generated.containsKey(tag)) {
			return true;
		}
		else if (cells.containsKey(tag)) {
			return true;
		}
		else if (layouts.containsKey(tag)) {
			return true;
		}
		else if (images.containsKey(tag)) {
			return true;
		}
		return false;
	}

	
	/** Checks if the content associated with the given tag has been loaded and returns it. */
	public byte[] getGenerated(int tagInt) {
		Integer tag = new Integer(tagInt);
		return (byte[]) generated.get(tag);
	}

	
	/** Keeps track of system-generated content. */
	public boolean putGenerated(int id, byte[] data) {
		generated.put(new Integer(id), data);
		// For id 10020 the stored page starts with "gen:10020:" (10 bytes) followed by the data.
		// Memory keeps only the raw data.
		String s = "gen" + ":" + id + ":";
		int len = s.length();
		byte[] newData = new byte[len + data.length];  
		System.arraycopy(s.getBytes(), 0, newData, 0, len);
		System.arraycopy(data, 0, newData, len, data.length);
		return sendWithRetry(id, newData, STORE_PAGE);
	}
	

	/** Retrieves system generated content assembled from its chunks */
	public byte[] getChunks(int tag) {
		// Chunks are joined in append order. This returns null when none were added.
		Vector chunkVec = (Vector) chunks.get(new Integer(tag));
		if (chunkVec != null && !chunkVec.isEmpty()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < chunkVec.size(); i++) {
				byte[] chunk = (byte[]) chunkVec.elementAt(i);
				out.write(chunk, 0, chunk.length);
			}
			byte[] concat = out.toByteArray();
			try {
				out.close();
			} catch (IOException e) {
			}
			return concat;
		}
		return null;
	}

	/** Gets the name of the user associated with the current database. */
	public String getUserName() {
		return username;
	}
	
	/** Loads an image with the specified tag id */
	public Image loadImage(int id) {
		Image result = null;
		// Ids up to 10000 are shipped resources loaded as "/id.png". Larger ids come from
		// downloaded image records.
		if (id <= 10000) {
			try {
				result = Image.createImage("/" + id + ".png");
			}
			catch (IOException e) {
			}
		} else {
			Object[] arr = (Object[]) images.get(new Integer(id));
			if (arr != null) {
				int off = ((Integer)arr[0]).intValue();
				byte[] img_bytes = (byte[]) arr[1];
				try {
					result = Image.createImage(img_bytes, off, img_bytes.length - off);
				} catch (Exception e) {
				}
			} 
		}
		return result;
	}
	
	/** Checks if there's a preallocated resource for drawing graphemes of the given font */
	public boolean hasFont(int fontTag) {
		return resolveFont(fontTag) > -1;
	}
	
	/** Loads a font (image resource) for drawing graphemes of the given font */
	public Image getFont(int fontTag) {
		// fonts has three slots, so only tags 0 to 2 index into it.
		return fonts[resolveFont(fontTag)];
	}
	
	public Image getTintedFont(int fontTag, int rgb) {
		if (rgb == 0) {
			return getFont(fontTag);
		} 
		// Tinted copies are cached per font and color, for example "1_16711680". Color 0 always
		// returns the shipped font untinted.
		String key = fontTag + "_" + rgb;
		Image img = null;
		if (imageCache == null) {
			imageCache = new Hashtable();
		} else {
			img = (Image) imageCache.get(key);
		}
		if (img == null) {
			img = tintImage(getFont(fontTag), rgb);
			imageCache.put(key, img);
		}
		return img;
	}
	
	private Image tintImage(Image image, int rgb) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		try {
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth() , image.getHeight());
			int color = rgb | 0xff000000;
			for (int i = 0; i < pixels.length; i++) {
				// A negative ARGB value has the top alpha bit set. Mostly opaque pixels get the
				// color at full alpha, and more transparent ones stay as they are.
				if (pixels[i] < 0) {
					pixels[i] = color;
				}
			}
			image = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
		} catch (Exception e) {
			
		}
		return image;
	}
	
	public int[] getGlyphTable(int fontId) {		 
		return GameConstants.glyphTables[fontId];
	}

	/** Requests the height of the given font */
	public int getFontHeight(int fontTag) {
		return fonts[resolveFont(fontTag)].getHeight();
	}
	
	private int resolveFont(int fontTag) {
		// font tags map directly to font indices
		return fontTag;
	}
	
	/**
	 * Parses the records in the given data. When delay is set, parsing stops after about a tenth
	 * of the data and continues from the stored offset on the next call.
	 * @return the progress in percent, or 101 when parsing is complete
	 */
	private int parseData(byte[] data, byte[] sideband, boolean flushCache, boolean delay) {
		DelimitedReader reader = new DelimitedReader(data, ';');
		
		if (delay) {
			if (lastOffset == -1) {
				lastOffset = 0;
			} else {
				reader.setPosition(lastOffset);
			}
		}
		
		// Progress is counted in tenths of the data. For 5000 bytes den is 500, so after 1500
		// bytes the result is 10 * (1500 / 500) = 30. Data shorter than 10 bytes uses 1 to avoid
		// dividing by zero.
		int den = data.length / 10;
		if (den == 0) {
			den = 1;
		}
		
		int bytesParsed = 0;
		while(reader.hasMore()) {
			int pos = reader.getPosition();
			String tag = readTag(data, pos);
			
			if (tag.startsWith("img")) {
				int id = parseId(pos, data);
				
				deleteCell(id);
				int preview  = parseFlag(data, pos);
				
				// special case - images are in memory and the remaining bytes represents the imgdata
				Integer key = new Integer(id);
				int blobSize = Integer.parseInt(fieldAt(data, 3, pos));
				int start = indexOfColon(4, data, pos) + 1;
				// An image record is "img:id:flag:size:" followed by size raw bytes, which may
				// contain ';'. Parsing stops when the fourth colon is missing or the size points
				// past the end of the data.
				if (start <= pos || blobSize < 0 || blobSize > data.length - start) {
					// image record is truncated or its size does not match the data
					break;
				}
				// The copy keeps the record header in front of the blob, and the header length is
				// stored beside it so loadImage can decode from that offset. For
				// "img:10001:1:2048:" the header is 17 bytes, so 2065 bytes are kept with offset
				// 17.
				byte[] img_bytes = new byte[blobSize + (start - pos)];
				System.arraycopy(data, pos, img_bytes, 0, img_bytes.length);
			
				Object[] imageEntry = new Object[] {new Integer(start - pos), img_bytes};
				
				images.put(key, imageEntry);
				
				if (flushCache && preview > 0) {
					sendWithRetry(id, img_bytes, STORE_PAGE);
				}
		
				// The reader is moved past the raw blob by hand, because the blob is not
				// ';'-delimited.
				reader.setPosition(start + blobSize);
			} else {
				handleRecord(tag, reader.nextBytes(), sideband, flushCache);
			}
			// In delay mode each call returns once about a tenth has been read. lastOffset keeps
			// the position for the next call, and it is reset to -1 only when the data is fully
			// parsed.
			if (delay) {
				int bytesRead = reader.getPosition() - lastOffset;
				lastOffset = (reader.getPosition() - 1);
				bytesParsed += bytesRead;
				if (bytesParsed >= den) {
					int prog = 10 * (lastOffset / den);
					return (prog > 100) ? 100 : prog;
				}
			}
		}
		
		lastOffset = -1;
		// 101 means complete. It is kept apart from 100, which a delayed pass may return while
		// data remains.
		return 100 + 1;
	}	
	
	/**
	 * Does the effective "load" operation to parse data into cells. 
	 * @param data the data to parse; only taken when no parse is pending
	 * @return the progress as an Integer while incomplete, else the collected errors
	 */
	public Object load(byte[] data, boolean flushCache) {

		// The data argument is used only when no parse is pending. Later calls continue the stored
		// buffer and ignore it until 101 is reached.
		if (pendingData == null) {
			pendingData = data;
		}
		Integer pos = new Integer(parseData(pendingData, null, true, true));
		if (pos.intValue() == 100 + 1) {
			pendingData = null;
			// When done, this returns the collected errors, which may be null. While parsing, it
			// returns an Integer.
			return errors;
		}
		return pos;
	}


	/**
	 * Removes all cells that are marked as used and lists the ids of the remaining
	 * layouts, cells and images above the built-in range.
	 * @return the bytes of the id listing
	 */
	public byte[] serialize() {
		// Used coupons are deleted, from memory and storage, before the ids are listed, so they
		// never appear in the listing.
		deleteFlagged();
		
		StringBuffer skels = new StringBuffer();
		skels.append("dif");
		appendCellIds(layouts, skels);
		appendCellIds(cells, skels);
		appendCellIds(images, skels);
		skels.append(";");
		return skels.toString().getBytes();
	}

	private void addError(String error) {
		if (errors == null) {
			errors = new Vector();
		}
		errors.addElement(error);
	}
	
	private void flushErrors() {
		if (errors == null) {
			return;
		}
		for (int i = 0; i < errors.size(); i++) {
			Controller.getInstance().enqueueCommands((String)errors.elementAt(i));
		}
		errors = null;
	}
	
	/** 
	 * Removes all coupons that are currently marked as used
	 */
	private void deleteFlagged() {
		Enumeration iter = cells.elements();
		Coupon s = null;
		while(iter.hasMoreElements()) {
			s = (Coupon) iter.nextElement();
			if (s.isUsed()) {
				deleteCell(s.getOfferId());
			}
		}
	}

	private void appendCellIds(Hashtable vec, StringBuffer sb) {
		if (vec == null) {
			return;
		}
		Enumeration keys = vec.keys();
		while(keys.hasMoreElements()) {
			int id = ((Integer)keys.nextElement()).intValue();
			// Only ids above 10000 are listed, so the shipped range is never reported.
			if (id > 10000) {
				sb.append(":" + id);
			}
		}
	}

	
	/**
	 * Parses a header, extracting the UID and storing it
	 * @param bytes header in bytes
	 */
	private void handleHeader(byte[] bytes) {
		DelimitedReader reader = new DelimitedReader(bytes, ':', 4);
		reader.nextString(); // skip the first field
    	while(reader.hasMore()) {
    		String key = reader.nextString();
    		// The header is read as key/value pairs after its first field, and only the uid entry
    		// is used. Storing it also writes page 1.
    		if (key.equals(Constants.uidKey)) {
    			String fileUser = reader.nextString();
    			setUserName(fileUser);
    			return;
    		} else {
    			reader.nextString();
    		}
    	}
	}
	
	/** 
	 * Handles a single record of the given type.
	 */
	private void handleRecord(String type, byte[] data, byte[] sideband, boolean flushCache) {
		if (type.startsWith("hdr")) {
			handleHeader(data);
		} else if (type.startsWith("lay")) {
			int tagId = parseId(0 , data);
	
			deleteCell(tagId);
			
			layouts.put(new Integer(tagId), data);
			
			if (flushCache && parseFlag(data, 0) > 0 && !cacheDisabled) {
				sendWithRetry(tagId, data, STORE_PAGE);
			}
		} else if (type.startsWith("cnt")) {
			// The old entry is deleted only when the record will be stored. Expired coupons are
			// removed from storage and are not indexed.
			int offerId = parseId(0, data);
			if (flushCache) {
				deleteCell(offerId);
			}
			
			DelimitedReader reader = new DelimitedReader(data, ':', 4);
			DelimitedReader sidebandReader = null;
			
			if (sideband != null) {
				sidebandReader = new DelimitedReader(sideband, ':');
			}
			Coupon s = new Coupon(reader, sidebandReader, offerId);
			if (s.isExpired()) {
				store.removeKey(offerId);
			}
			else {
				cells.put(new Integer(offerId), s);
				
				Integer seqNum = new Integer(s.getSequence());
				Vector cellVec = (Vector) cellsBySequence.get(seqNum);
				if (cellVec == null) {
					cellVec = new Vector();
					cellsBySequence.put(seqNum, cellVec);
				}
				cellVec.addElement(s);
				
				// A record is persisted only when its third field, the flag, is positive.
				if (flushCache && parseFlag(data, 0) > 0 && !cacheDisabled) {
					sendWithRetry(offerId, data, STORE_PAGE);
				}
			}
		} else if (type.startsWith("glb")) {
			DelimitedReader reader = new DelimitedReader(data, ':', 4);
	    	while (reader.hasMore()) {
	    		String key =  reader.nextString();
	    		String value = reader.nextString();
	    		globals.put(key, value);
	    	}
		} else if (type.startsWith("usr")) {
	    	DelimitedReader reader = new DelimitedReader(data, ':');
	    	reader.skipField();
	    	String fileUser = reader.nextString();
	    	
	    	// A usr record never replaces a user name that is already known.
	    	if (username == null) {
	    		username = fileUser;
	    	}
		} else if (type.startsWith("cfg")) {
			loadGlobals(new DelimitedReader(data, ':', 4));
	    } else if (type.startsWith("tfg")) {
	    	DelimitedReader reader = new DelimitedReader(data, ':', 4);
	    	while (reader.hasMore()) {
	    		putSetting(reader.nextString(), reader.nextString());
	    	}
	    } else if (type.startsWith("err")) {
	    	hasErrors = true;
	    	// The text after "err:" is kept. This requires at least 4 bytes.
	    	addError(new String(data, 4, data.length - 4));
	    } else if (type.startsWith("sta")) {
			DelimitedReader reader = new DelimitedReader(data, ':', 4);
			String statusId = reader.nextString();
			String order = reader.nextString();
			String text = reader.nextString();
			String eventKey = reader.nextString();
			String command = reader.nextString();
			addStatus(statusId, order, text, eventKey, command, flushCache);
		} else if (type.startsWith("sys")) {
			String cmd = fieldAt(data, 1, 0);
			if (cmd.equals("cmd_del")) {
		    	DelimitedReader reader = new DelimitedReader(data, ':', 4 + cmd.length() + 1);
		    	while(reader.hasMore()) {
		    		int id = Integer.parseInt(reader.nextString());
		    		// Deletes apply only to data being stored. When the same command is replayed
		    		// from storage, nothing is deleted.
		    		if (flushCache) {
		    			deleteCell(id);
		    		}
		    	}
		    }
		    else if (cmd.equals("cmd_dmp")) {
		    	// The version record is written before the reset, so the following steps take the
		    	// REPAIR path.
		    	store.addRecord(getVersion());
		    	reset();
				step();
		    } else if (cmd.equals("cmd_ctm")) {
		    	String timeStr = fieldAt(data, 2, 0);
		    	long forcePeriod = -1;
		    	try  {
		    		forcePeriod = Long.parseLong(timeStr);
		    	} catch (Exception e) {
		    	}
		    	OfferCommandRouter.getInstance().setForcePeriod(forcePeriod);
		    } else if (cmd.equals("cmd_upg")) {
		    	String url = fieldAt(data, 2, 0);
		    	upgrading = true;
		    	addError(url);
		    } else if (cmd.equals("cmd_gen")) {
		    	String url = fieldAt(data, 2, 0);
		    	addError(url);
		    } else {
		    	addError(cmd);
		    }
		} else if (type.startsWith("gen")) {
			int tagId = parseId(0, data);
			if (flushCache) {
				deleteCell(tagId); // remove previously cached data
			} 
			DelimitedReader reader = new DelimitedReader(data, ':');
			reader.skipField(); 
			reader.skipField();
			
  	  		// The payload starts after "gen:id:", the same layout putGenerated writes.
  	  		int off = reader.getPosition();
  	  		byte[] payload = new byte[data.length - off];
  	  		System.arraycopy(data, off, payload, 0, payload.length);
	
			generated.put(new Integer(tagId), payload);
			if (sideband != null) {
				appendChunk(tagId, sideband, flushCache);
			}
		}
	}
	
	private String readTag(byte[] data, int offset) {
		return new String(data, offset, 3);
	}
	
	private int parseId(int offset, byte[] data) {
		if (data.length < 5) {
			return -1;
		}
		// The id starts after the 3-letter type and its colon. This returns -1 when the data is
		// short, has no closing colon, or the id is not numeric.
		int pos = offset + 4;
		while(pos < data.length && data[pos] != ':') { 
			pos++;
		}

		if (pos == data.length) {
			return -1;
		}

		int num = -1;
		try {
			num = Integer.parseInt(new String(data, offset + 4, pos - (offset + 4)));
		} catch (Exception e) {
			
		}
		return num; 
	}
	
	private byte[] readDefaultData() {
		byte[] bytes = null;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/defaultdata.mml");
			// available() may report 0, so the fallback reads in 10000-byte blocks until the end
			// of the stream. A read may return fewer bytes than asked, so it is repeated until len
			// bytes are in.
			int len = is.available();
			if (len > 0) {
				bytes = new byte[len];
				int off = 0;
				int n = 0;
				while (off < len && (n = is.read(bytes, off, len - off)) > 0) {
					off += n;
				}
			} else {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] b = new byte[10000];
				int bytesRead = is.read(b);
				while(bytesRead > -1) {
					os.write(b, 0, bytesRead);
					bytesRead = is.read(b);
					System.gc();
				}
				b = null;
				bytes = os.toByteArray();
			    os.close();
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	
		return bytes;
	}
	
	/**
	 * Clears all in-memory resources
	 */
	public void reset() {
		cells = new Hashtable();
		cellsBySequence = new Hashtable();
		globals = new Hashtable();
		images = new Hashtable();
		imageCache = null;
		deferred = new Vector();
	    generated = new Hashtable();
	    chunks = new Hashtable();
	    layouts = new Hashtable();
	    settings = new Hashtable();
	    pendingSets = new Hashtable();
	    statusQueue = new Vector();
	}
	
	/**
	 * Maps a sequence number to the vector of coupons with that sequence
	 */
	private static Hashtable cellsBySequence;
	
	private void insertSorted(Vector vec, Coupon cell, String sortstr) {
		// chop off secondary sorting token
		if (sortstr != null && sortstr.startsWith("@")) {
			sortstr = sortstr.substring(1);
		}
		if (sortstr == null || sortstr.equals("")) {
			vec.addElement(cell);
			return;
		}
		
		String vals = cell.getAttribute(sortstr);
		if (vals == null) {
			vals = cell.getOfferId() + ""; 
		}
		
		for (int i = 0; i < vec.size(); i++) {
			Coupon c = (Coupon)vec.elementAt(i);
			String val =  c.getAttribute(sortstr);
			if (val == null) {
				val = c.getOfferId() + "";
			}
			
			// Values are compared as strings, so "10" sorts before "9". Equal values keep arrival
			// order, and a missing attribute sorts by the offer id.
			if (vals.compareTo(val) < 0) {
				vec.insertElementAt(cell, i);
				return;
			}
		}

		vec.addElement(cell);
	}


	/**
	 * Returns the colon-separated field with the given index, counting from offset
	 * @param blob - binary data to read
	 * @param field - index of the field to return
	 * @param offset - offset into binary data of where to start counting
	 * @return the field's text
	 */
	private String fieldAt(byte[] blob, int field, int offset) {
		// Fields are counted from 0 at offset. In "cnt:123:1:" field 1 is "123" and field 2 is
		// "1".
		int start = 0;
		int off = offset;
		while(field > -1) {
			start = off;
			while(off < blob.length && blob[off] != ':') {
				off++;
			}
			off++;
			field--;
		}
		off--;
		return new String(blob, start, off - start);
	}
	
	/** Stores data under the given id, evicting deferred entries until it fits
	 * @param mode - STORE_PAGE to replace the page, STORE_CHUNK to append to it
	 * */
	private boolean sendWithRetry(int id, byte[] data, int mode) {
		boolean success = false;
		// A failed write frees space by evicting deferred entries, oldest first, until the data
		// fits. It gives up when nothing can be evicted, or when the write failed even though
		// there was enough space.
		while (!success) {
			if (mode == STORE_PAGE) {
				success = store.putPage(id, data);
			} else if (mode == STORE_CHUNK) {
				success = store.appendPage(id, data);
			}
			
			if (!success) {
				if (store.freeSpace() < data.length) {
					while(store.freeSpace() < data.length) {
						if (evictNext() == 0) {
							return false; // serious problem  
						}
					}
				} else {
					return false;
				}
			}
		}
		return success;
	}
	
	private int evictNext() {
		if (deferred.isEmpty()) {
			return 0;
		}
		Object[] arr = (Object[]) deferred.elementAt(0);
		int id = ((Integer)arr[1]).intValue();
		deferred.removeElementAt(0);
		// The id is at index 1 of each deferred entry. A removeKey result of 0 stops the eviction
		// loop.
		return store.removeKey(id);
	}
	
	/** Inserts an object into the given collection sorted by its tag id. */ 
	private void insertIndexed(Vector vec, int tagId, Object obj) {
		int start = 0;
		int end = vec.size();
		int idx = 0;
		int val = 0;
		if (end == 0) {
			Object[] arr = new Object[] {new Integer(tagId), obj};
			vec.addElement(arr);
			return;
		} 
		while(start < end) {
			idx = (end + start) / 2;
			val = ((Integer) ((Object[])vec.elementAt(idx))[0]).intValue();
			// When the search lands on an equal tag, nothing is inserted, so a second status with
			// that tag is dropped.
			if (tagId < val) {
				/* search lower half */
				end = idx;
			} else if (tagId > val) {
				/* search upper half */
				start = idx + 1;
			} else {
				break;
			}
		}
		/* insert before the first element when it is larger */
		if (idx == 1 && tagId < ((Integer) (((Object[])vec.elementAt(0))[0])).intValue()) {
			idx = 0;
		}
		if (tagId < val) {
			Object[] arr = new Object[] {new Integer(tagId), obj};
			vec.insertElementAt(arr, idx);
		} else if (tagId > val) {
			Object[] arr = new Object[] {new Integer(tagId), obj};
			vec.insertElementAt(arr, idx + 1);
		}
	}

	/**
	 * Parses the third field as a number.
	 */
	private int parseFlag(byte[] data, int offset) {
		return Integer.parseInt(fieldAt(data, 2, offset));
	}

	/**
	 * @param desiredColons - colons to skip before reading
	 * @param data - byte source
	 * @param offset - offset into byte source
	 * @return the index of the wanted colon, or -1
	 */
	private int indexOfColon(int desiredColons, byte[] data, int offset) {
		int colons = 0;
		for (int i = offset; i < data.length; i++) {
			if (data[i] == ':' && ++colons == desiredColons) {
				return i;
			}
		}
		return -1;
	}
	
	private String getAppProperty(String key) {
		return Controller.getInstance().getAppProperty(key);
	}
	

	private static boolean cacheDisabled = false;
	
	/**
	 * Stores the user id and remembers it.
	 */
	private void setUserName(String uid) {
		String usrStr = "usr" + ":" + uid;
		// The user id is stored under page 1, as "usr:" followed by the id.
		sendWithRetry(1, usrStr.getBytes(), STORE_PAGE);
		username = uid;
	}
}
