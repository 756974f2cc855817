package com.lorvomex.client.util;

import com.lorvomex.client.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keyed byte data stored in fixed-size slots spread over a set of RecordStores.
 * 
 * This class handles the encoding, decoding, reading and writing of the slots
 * and the bookkeeping of free slots across several stores.
 */

public class RecordStorage implements RecordStore2
{ 
	/**
	 * Slot header: 16 Bytes
	 * 1 - the kind marker (primary or backup)
	 * 2 - Hex - the sequence number of the fragment
	 * 9 - the key of the entry
	 * 4 - the number of payload bytes used in this slot
	 */	
    private static int HEADER_SIZE		 = 16;	
    private static int UNUSED_ZERO_B	 = 0;
    private static int UNUSED_ZERO_C	 = 0;

    // header field offsets
	private static int HEX_START 		 = UNUSED_ZERO_B + 1; 
	private static int HEX_WIDTH 		 = 2; 
	private static int DECIMAL_START     = HEX_START + HEX_WIDTH; 
	
	private static int FIRST_FIELD_END 	 = DECIMAL_START + 9; 
	private static int THIRD_FIELD_START = FIRST_FIELD_END; 
	
	private static int THIRD_FIELD_END 	 = THIRD_FIELD_START + 4;
	
    // markers
    private static int KIND_NONE 		 = UNUSED_ZERO_C;
	private static int KIND_PRIMARY 	 = KIND_NONE + 1; 
	private static int KIND_BACKUP 		 = KIND_PRIMARY + 1;

    private static RecordStorage instance = null;
    
	// sorted list of the free slot ids
    private static Vector freeSlots;  

	// key -> { primary slot ids, backup slot ids }
	private static Hashtable openEntries;  

	// the number of slots in record stores
	private static int slotsPerRecord;
	private static int slotsPerStore;
	private static int totalSlots;
	
	// flag as to whether the initial build is over or not 
	private static boolean ready; 

    // a cache used for loading data 
    private static Hashtable loadedTable; 

	// the next store to be scanned. 
	private static int storeCursor;

    /**
     * Returns an instance of this Storage Singleton.
     * 
     * @return the RecordStorage Singleton
     */       
    public static RecordStorage getInstance()
    {
        if (instance == null)
        {
            // All state lives in static fields that are reset only here. After flush(), the next
            // call clears the free list and entries and sets ready false, so the next access
            // rescans the stores.
            instance = new RecordStorage();
            // calc the number of slots
            slotsPerRecord = Config.recordSize / Config.slotSize;
            
            // With recordSize 1024 and slotSize 64 there are 16 slots per record. With
            // recordsPerStore 10 and storeCount 3 that gives 160 per store and 480 in all. Integer
            // division drops leftover bytes at the end of a record.
            slotsPerStore  = slotsPerRecord * Config.recordsPerStore;
            
            totalSlots = slotsPerRecord * Config.recordsPerStore * Config.storeCount;
            // initialise these
            storeCursor  = 0;
            loadedTable  = null;
            ready 		 = false;
            openEntries  = new Hashtable(); 
            freeSlots 	 = new Vector();
        }      
        return instance;
    }

    public void flush()
    {
		instance = null; 
    }
	
    /**
     * This erases every record store and recreates Config.storeCount stores named "0", "1", ...,
     * each with Config.recordsPerStore zero-filled records. On a failure it returns false,
     * possibly after some stores were created.
     */
    public boolean format(String id)
    {
		// wipe all stores, allocate them afresh and store the id
        if (!deleteAllStores())
        {
            return false;
        }
		
		byte[] data = new byte[ Config.recordSize ];
		
		// create the stores
		for (int i = 0; i < Config.storeCount ; i++)
		{
		    RecordStore recordStore = null;
			try
			{
	            String storename = "" + i;
	            recordStore = RecordStore.openRecordStore(storename, true);

				// pad the store out with empty records
				int remaining = Config.recordsPerStore;
				
				while (remaining > 0) 
				{
					recordStore.addRecord(data, 0 , Config.recordSize); 					
					remaining --;
				}
			}
			catch (RecordStoreFullException e)
			{
				return false;
			}
			catch (RecordStoreNotFoundException e)
			{
				return false;
			}
			catch(RecordStoreException e)
			{
				return false;
			}
			finally
			{
                if (recordStore != null)
                {
                    try
                    {
                        recordStore.closeRecordStore();
                    }
                    catch (RecordStoreNotOpenException e)
                    {
                        e.printStackTrace();
                    }
                    catch (RecordStoreException e)
                    {
                        e.printStackTrace();
                    }
                }
			}
		}
		
		// set up the slot table per the number of slots we just allocated
		freeSlots.removeAllElements();
		int slotsRemaining = totalSlots;
		
		for (int i = 0; slotsRemaining > 0; i++)
		{
			freeSlots.addElement(new Integer(i));
			slotsRemaining--;	
		}
		
		// clear it out 
		openEntries.clear();
		
		// store the id under key 0 to identify the database
		write(UNUSED_ZERO_B, id.getBytes());

		// The id is written right after the free list is refilled, so it takes slots 0, 1, ... in
		// order. matchesId() relies on that.
		ready = true;
		loadedTable = null;
		
        return true;
    }

    public boolean matchesId(String id)
    {
        if (RecordStore.listRecordStores() == null)
        {
            // there is no database
            return false;
        }
        
        // The id is read back from slots 0 to n - 1, where n is the slot count for its length, and
        // must match exactly. A read that yields no chunks gives null and false.
        Vector slotIds = new Vector();
        
        // the id occupies the first slots
        for(int i = 0; i < slotsNeeded(id.length()); i ++)
        {
            slotIds.addElement(new Integer(i));
        }
        
        byte[] stored = readChunks(slotIds);
        
        if (stored == null)
        {
            return false;
        }
        
        String storedId = new String(stored);
        
        if (storedId.equals(id))
        {
            return true;
        }else
        {
            return false;
        }
    }

    public boolean deleteAllStores()
    {
        String[] storeNames = RecordStore.listRecordStores();
        // Deletion continues past a failed store; the result is false if any failed.
        boolean status = true;
        
        if (storeNames == null)
        {
            // nothing to delete
            return true;
        }
        
        for (int i = 0; i < storeNames.length; i++)
        {
            try
            {
                RecordStore.deleteRecordStore(storeNames[i]);
            }
            catch (RecordStoreNotFoundException e)
            {
                status = false;
            }
            catch (RecordStoreException e)
            {
                status = false;
            }
        }
        
        return status; 
    }

	public boolean write(int key, byte[] data)
	{  
		if(openEntries.containsKey(new Integer(key)))
        {
            // Writing an existing key first scrubs and frees all its primary and backup slots and
            // removes the entry, so the new data may reuse them.
            remove(key);
        } 
		
		int[] ids = allocateSlots(data.length); 
		
		if (ids == null)
		{
			return false;
		}
		
		Vector primary = new Vector();
		Vector backup = new Vector();
		
		Object[] entry = new Object[] { primary, backup};
		
		// The entry is registered before the write. On failure remove() removes it again, and
		// the allocated ids go back to the free list without a scrub.
		openEntries.put(new Integer(key), entry);
		
		boolean written = writeRecords(ids, key, data, KIND_PRIMARY, 0);
		
		if(!written)
		{
			remove(key);
			releaseSlots(ids);
		}else
		{
			// Ids join the primary list only after every slot was written.
			addSlotIds(ids, primary);
		}
		
		return written; 
	}

	private void addSlotIds(int[] ids, Vector list)
	{
		for(int f = 0; f < ids.length; f ++)
		{
			list.addElement(new Integer(ids[f]));
		}
	}

	public int size()
	{
		// an aproximation of the free space left to take advantage of. 
		return freeSlots.size() *(Config.slotSize - HEADER_SIZE);
	}
	
	public int count()
	{
		return freeSlots.size();
	}
	
	public int capacity()
	{
		return Config.slotSize;
	}	
	
	private int slotsNeeded(int length)
	{
		int slots = 0;
		
		// Ceiling division by the payload per slot. With slotSize 64 the payload is 48 bytes, so
		// 96 bytes need 2 slots and 97 need 3. Length 0 needs 0 slots, which allocateSlots turns
		// into null.
		if (length % (Config.slotSize - HEADER_SIZE) == 0)
		{
			slots = (length / (Config.slotSize - HEADER_SIZE));
		}else
		{
			slots = (1 + length / (Config.slotSize - HEADER_SIZE));
		}
		
		return slots; 
	}

	private int[] allocateSlots(int size)
	{
		int needed = slotsNeeded(size);
		
		// Nothing is taken unless every needed slot is free, so a failed allocation leaves the
		// free list unchanged.
		if (freeSlots.isEmpty() || freeSlots.size() < needed)
		{
			return null;
		}
		
		int[] slots = new int[needed]; 
		
		//allocate the free slots (n)
		for (int i = 0 ; i < needed; i++)
		{
			// take the lowest free slot
			slots[i] = ((Integer)freeSlots.elementAt(0)).intValue();
			
			freeSlots.removeElementAt(0);
		}
		
		if (slots.length != 0)
		{
			freeSlots.trimToSize();
		}
		else
		{
			return null;
		}
		
		return slots;
	}

	public void releaseSlots(int[] slots)
	{
		for (int i= 0 ; i < slots.length; i++)
		{
			int floor 	= 0;
			int size 	= freeSlots.size();
			int mid 	= 0;
			int current = 0;
			
			// freeSlots must stay sorted ascending, because allocateSlots always takes element 0
			// as the lowest id.
			if (size != 0)
			{
				// binary search for the insert position
				while (floor < size)
				{
					mid 	= (size + floor) / 2;
					// compare
					current = ((Integer)freeSlots.elementAt(mid)).intValue();  
						
					if (slots[i] < current)
					{
						size = mid;
					}else if ( slots[i] > current)
					{
						floor = mid + 1;
					}else
					{
						// An id equal to the element compared last is already free and is not
						// inserted again.
						break;
					}
				}
				
				// check the early edge case
				if (mid == 1 && slots[i] < ((Integer)freeSlots.elementAt(0)).intValue())
				{
					mid = 0;
				}
					
				// insert the slot id unless it is already free
				if (slots[i] < current)
				{
					freeSlots.insertElementAt(new Integer(slots[i]), mid);
				}else if (slots[i] > current)
				{
					freeSlots.insertElementAt(new Integer(slots[i]), mid + 1);
				}
			}else
			{
				freeSlots.addElement(new Integer(slots[i]));
			}
		}	
	}

	public boolean update(int key, byte[] data)
	{
		// check to see that things exist
		if(!openEntries.containsKey(new Integer(key)))
        {
            return false;
        }
		
		Object[] entry = (Object[])openEntries.get(new Integer(key));
		
		Vector primary 	= (Vector)entry[0];
		Vector backup 	= (Vector)entry[1];
		
		// An update needs existing primary slots; a key without them returns false.
		if (primary.isEmpty())
		{
			// there is no original data to update!!
			return false;
		}
		
		int[] slots = allocateSlots(data.length); 
		
		if (slots == null)
		{
			// there's no room for the data
			return false;
		}
		
		// Updates go to the backup chain and leave the primary data as it is. read() returns the
		// backup, readData(key) the primary.
		if (!writeRecords(slots, key, data, KIND_BACKUP, backup.size()))
		{
			// if we couldn't write it then scrub and release the allocated slots
			Vector ids = new Vector();
			
			for (int j = 0; j < slots.length; j++)
			{
				ids.addElement(new Integer(slots[j]));
			}		
			
			// A failed update scrubs the slots before freeing them, since some may already carry
			// backup headers.
			releaseRecords(toIntArray(ids));
			return false;
		}
		else
		{
			addSlotIds(slots, backup);
			
			return true;
		}
	}
	 
	 
	public byte[] read(int key)
	{
		return readData(key, KIND_BACKUP);
	}
	
	public int remove(int key)
	{
		int freed = 0;
        
        freed = freed + removeSlots(key, KIND_PRIMARY);
        
        freed = freed + removeBackup(key);
        
		return freed;
	}

    public int removeBackup(int key)
    {
		return removeSlots(key, KIND_BACKUP);
    }
	
    // releases the slots of the given kind and returns the space freed
    private int removeSlots(int key, int recordType)
    {
		// This scrubs and frees the slots of the chosen kind. It returns their full payload
		// capacity, not the bytes stored. Before the first scan completes it forces a full load so
		// openEntries is populated.
		if (!ready)
		{
			loadAll();
		}
		
		if(!openEntries.containsKey(new Integer(key)))
		{
			return 0;
		}
	
		Object[] entry = (Object[])openEntries.get(new Integer(key));
        Object[] dataSet;
        
        if (recordType == KIND_BACKUP)
        {
            dataSet = new Object[] { entry[1] };
        }
        else
        {
            // The primary kind covers both lists, and the key is removed afterwards. The backup
            // kind frees only the backup list and keeps the key.
            dataSet = entry;   
        }
        
		int size = 0;
        int purged 	= 0;
        
		for (int r = 0 ; r < dataSet.length; r ++)
        {
			purged = releaseRecords(toIntArray((Vector)dataSet[r]));
            
            if (purged == -1)
            {
                return -1;
            }
            
            size = size + purged;
		}
        
        if (recordType == KIND_PRIMARY)
        {
			openEntries.remove(new Integer(key));
        }
        else
        {
            // the freed backup ids leave the key's list
            ((Vector)entry[1]).removeAllElements();
        }
        
		return  size;
    }
	
	// scrubs the slots and returns them to the free list
	private int releaseRecords(int[] ids)
	{
		// Every slot counts its full payload, so a partly filled last slot is over-counted.
		int size = ids.length * (Config.slotSize - HEADER_SIZE);
		
		// reset the marker to none (scrub)
		writeRecords(ids, UNUSED_ZERO_B, null, KIND_NONE, UNUSED_ZERO_B);
		
		releaseSlots(ids);
		
		return size;
	}
	
	// a pipe goes into the record store to write or release 
	private boolean writeRecords(int[] ids, int key, byte[] data, int kind, int offset)
	{
        int currentStore = -1;
		int storeRecord  = -1;
		byte[] record	 = null;
		
		RecordStore recordStore = null;
		
		try
		{
			int slotKey = -1; 
			
			for (int j = 0; j < ids.length; j++)
			{
                slotKey = ids[j];
                
				// split the slot id into store, record and position
				int[] components = decodeSlot(slotKey);
				
				int storeIndex         = components[0];
				int recordId           = components[1];
				int offsetLength 	     = components[2] * Config.slotSize;
				
				
				// Slots of one record are patched in a single in-memory copy. It is committed with
				// setRecord when the store or record changes, and once after the loop. The pending
				// record must be committed before its store is closed, or the changes are lost.
				if (storeIndex != currentStore)
				{
					if (recordStore != null)
					{
						// close the old store
						recordStore.setRecord(storeRecord, record, UNUSED_ZERO_B, record.length);
						recordStore.closeRecordStore();
					}
                    
					// open the new store 			
					recordStore = RecordStore.openRecordStore("" + storeIndex, false);
					currentStore = storeIndex;
					// reset the store index
					storeRecord = -1;
				}
				
				if (storeRecord == -1)
				{	
					// first time into the new record, read it and set the pointer
					storeRecord = recordId;
					record = recordStore.getRecord(recordId);
				}
				if (recordId != storeRecord )
				{
					// commit the in memory block
					recordStore.setRecord(storeRecord, record, 0 , record.length);
					// reset & get new data!
					storeRecord   = recordId;
					record = recordStore.getRecord(storeRecord);
				}
				
				// A scrub writes only the marker byte. The old header and payload remain, but a
				// zero marker makes the slot read as unused.
				if (kind == KIND_NONE)
				{
					// write a reset - just the marker
					record[offsetLength] = 0;
				}
				else
				{
					ByteArrayOutputStream slotBytes = new ByteArrayOutputStream();	
					
					// the payload of this slot
					int fragStart = (Config.slotSize - HEADER_SIZE) * j;
					int fragEnd   = (Config.slotSize - HEADER_SIZE) * (j + 1);
					
					boolean partial = false;
					int partialSize = (Config.slotSize - HEADER_SIZE); 
					// Only the last fragment can be partial. Its header records the real byte
					// count so concatBytes can trim the zero fill.
					if ( fragEnd > data.length )
					{
						partial = true;
						fragEnd = data.length;
                        partialSize = data.length - fragStart;
					}
					
                    // offset + j continues a chain. update() passes the current backup count, so
                    // repeated updates append fragments after the existing ones.
                    byte[] header = buildHeader(key, offset + j, kind, partialSize);
                    
					slotBytes.write(header, UNUSED_ZERO_B, header.length);
					slotBytes.write(data, fragStart, fragEnd - fragStart);
					
					if (partial)
					{
						// difference counts from the fragment only, so header, fragment and
						// padding come to 16 bytes more than a slot. The arraycopy below takes
						// just the first Config.slotSize bytes.
						int difference = Config.slotSize - (fragEnd - fragStart);
						
						byte[] padding = new byte[1]; 
						
						for(int k = 0; k < difference; k ++)
						{
							slotBytes.write(padding, UNUSED_ZERO_B, 1);
						}
					}
                    
                    try
                    {
                        slotBytes.close();
                    }
                    catch (IOException e){ return false; }
					
					byte[] slot = slotBytes.toByteArray();
					// copy the slot into the record
					System.arraycopy(slot, UNUSED_ZERO_C, record, offsetLength, Config.slotSize);
				}           
			}
			
			// storeRecord stays -1 only when ids is empty, and then nothing is written.
			if (storeRecord != -1)
			{
				// finally commit the last record
				recordStore.setRecord(storeRecord, record, UNUSED_ZERO_B , record.length);
			}
		}
		catch (RecordStoreNotOpenException e) { return false; }
		catch (RecordStoreException e) { return false; }
		finally
		{
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreNotOpenException e)
                {
                    e.printStackTrace();
                }
                catch (RecordStoreException e)
                {
                    e.printStackTrace();
                }
            }
		}
		
        // An RMS failure returns false, but records committed before it stay written.
        return true;
    }
	
    // Scans the next store and returns int[] {stores scanned, total stores}; once all
    // stores are scanned returns a hashtable {key={primary data, backup data}, ...}
	public Object loadNextStore()
	{
		String[] storeNames = RecordStore.listRecordStores();
		
		if (storeNames == null)
		{
			// no stores at all
			return null;
		}
		
		int totalStores = 0;
		
		String[] array = new String[storeNames.length];
		
		for (int j = 0; j < storeNames.length; j++)
		{
			array[totalStores] = storeNames[j];
			
			totalStores++;
		}

		RecordStore recordStore = null;
		
		// A null table marks the first call of a scan. The free list and entries are emptied
		// because every slot is classified again from its marker byte.
		if (loadedTable == null)
		{
			// new it
			loadedTable = new Hashtable();
			
			// dock the slots, they will be rebuilt here
			freeSlots.removeAllElements();

            openEntries.clear();		
		}
		
        if (storeCursor < totalStores)
        {
            try
            {		
            	RecordEnumeration records = null;
                
                int store = storeCursor;
                
                recordStore = RecordStore.openRecordStore(array[store], false);
                
                records = recordStore.enumerateRecords(null, null, false);
                
                while (records.hasNextElement())
                {
                    int handle = records.nextRecordId();
                    
                    byte[] record = recordStore.getRecord(handle);

                    for (int x = 0; x < slotsPerRecord; x ++)
                    {
                        int marker = -1;
                        // RMS record ids start at 1, so this reduces to storeCursor *
                        // slotsPerStore + (handle - 1) * slotsPerRecord + x. With 4 slots per
                        // record, handle 2 and x 1 in store 0 give 8 - 2 - 1 = 5. It must stay the
                        // inverse of decodeSlot. It uses the cursor, not the store name, so ids
                        // line up only when the store listed at position i is named "i" and its
                        // records are numbered from 1 as format() creates them.
                        int slotID = -1; 
                        
                        // slot id from the store, the record in the store and the item in the record
                        slotID = (storeCursor * (slotsPerStore)) 
                                        + ( handle *(slotsPerRecord) 
                                                    - (slotsPerRecord - (x + 1)) ) - 1;
                        
                        int slotStart = x * Config.slotSize;
                    
                        marker = kindOf(record[slotStart]);
                        
                        // Any marker other than the primary or backup digit frees the slot. This
                        // includes a scrubbed 0 and the zero fill written by format().
                        if (marker != KIND_PRIMARY && marker != KIND_BACKUP)
                        {
                            // an unused slot
                            releaseSlots(new int[] {slotID});
                            continue;
                        }
                        
                        byte[] data = new byte[Config.slotSize - HEADER_SIZE];
                        byte[] head = new byte[HEADER_SIZE];   
                        
                        System.arraycopy(record, slotStart, head, UNUSED_ZERO_B, HEADER_SIZE);  
                        
                        System.arraycopy(record, slotStart + HEADER_SIZE, data, UNUSED_ZERO_B, Config.slotSize - HEADER_SIZE);  
                        
                        int[] headers = parseHeader(head);
                        
                        int key            = headers[0];                   
                        int sequenceNumber = headers[1];
                        int size           = headers[2];
                        
                        // defaults
                        Vector primary 	  = null;
                        Vector backup 	  = null;
                        Vector primaries  = null;
                        Vector backups 	  = null;

                        Object[] entries = (Object[])loadedTable.get(new Integer(key));
                        
                        if (entries == null)
                        {
                            // place holder of the initial two vectors for the table & the slots
                            primary  = new Vector();
                            backup   = new Vector();
                            loadedTable.put(new Integer(key), new Object[] {primary, backup});
                            
                            primaries  = new Vector();
                            backups    = new Vector();
                            
                            Object[] slotLists = new Object[] { primaries, backups }; 
                            
                            openEntries.put(new Integer(key), slotLists);
                        }else
                        {
                            primary  = (Vector)entries[0];
                            backup	 = (Vector)entries[1];
                            
                            Object[] slotLists = (Object[])openEntries.get(new Integer(key));
                            
                            primaries  = (Vector)slotLists[0];
                            backups    = (Vector)slotLists[1];
                        }
                
                        Object[] chunk = new Object[] {new Integer(size), data};
                     
                        if (marker == KIND_PRIMARY)
                        {
                            // Chunks are placed by sequence number, so the physical order of slots
                            // does not matter. The slot id goes at the same index of the entry's
                            // list.
                            setAt(primary, sequenceNumber, chunk);
                            setAt(primaries, sequenceNumber, new Integer(slotID));
                        }else
                        {
                            setAt(backup, sequenceNumber, chunk);
                            setAt(backups, sequenceNumber, new Integer(slotID));   
                        }
                    }
                }
                
                recordStore.closeRecordStore();
                recordStore = null;
            }
            catch (RecordStoreFullException e)
            {
                e.printStackTrace();
            }
            catch (RecordStoreNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (RecordStoreException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (recordStore != null)
                {
                    try
                    {
                        recordStore.closeRecordStore();
                    }
                    catch (RecordStoreNotOpenException e)
                    {
                        e.printStackTrace();
                    }
                    catch (RecordStoreException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The cursor advances in finally, so a store that fails to open or read is
                // skipped, not retried on every call.
                ++ storeCursor;
            }
        }else
        {    
            Hashtable results = new Hashtable();
            
            // ready is set before the loop so the remove call below does not re-enter loadAll.
            ready = true;
            
            Enumeration keys = loadedTable.keys();
            
            while(keys.hasMoreElements())
            {
                Integer key = (Integer)keys.nextElement();
            
                Object[] chunks = (Object[])loadedTable.get(key);
                
                Vector primary = (Vector)chunks[0];
                Vector backup  = (Vector)chunks[1];
                
                byte[] data = concatBytes(primary);
                
                if (data == null)
                {
                    // A key with backup fragments but no primary data is dropped here. Its slots
                    // are scrubbed and freed, and the key is removed from openEntries.
                    remove(key);
                }else
                {                               
                    Object[] entry = new Object[] { data, concatBytes(backup)};
                    results.put(key, entry);
                }
            }

            loadedTable = null;
            storeCursor = 0;
            
            return results;
        }
        
        // Progress is reported after the increment, so the last store scanned reports {total,
        // total}. The assembled table comes only on the next call.
        int[] stats = new int[] { storeCursor, totalStores};
        
        return stats;
	}
    
    private Hashtable loadAll()
    {
        Object result = null;
        
        // Calls loadNextStore until it returns the assembled table; with no stores at all there is
        // nothing to load.
        while (!((result = loadNextStore()) instanceof Hashtable))
        {
            if (result == null)
            {
                return new Hashtable();
            }
        }
        
        return (Hashtable)result;
    }
	
	// returns {store, record id in the store, position in the record} of a slot
	private int[] decodeSlot(int slot)
	{
		// the store this slot is in
		int storeIndex         = slot / slotsPerStore; 
		// the offset locates the exact record address pointer
		int offset 			   = (slot) % slotsPerStore;
		
		// get the index of the Record
		int remainder          = (1 + offset) % slotsPerRecord;
		// storeOffset rounds offset + 1 up to a multiple of slotsPerRecord, so the record index is
		// offset / slotsPerRecord + 1, matching RMS ids that start at 1. With 4 slots per record,
		// offset 5 gives remainder 2, storeOffset 2 and index 8 / 4 = 2.
		int storeOffset 	   = remainder == 0 ? 0 : slotsPerRecord - remainder;
		
		int recordId           = (1 + (offset + storeOffset)) / slotsPerRecord;
		
		// The position within the record comes from the whole slot id only because slotsPerStore
		// is a multiple of slotsPerRecord; slot 5 sits at position 1.
		int slotOffset 		   = (slot) % (slotsPerRecord);
		
		return new int[] {storeIndex, recordId, slotOffset};
	}
	
    private byte[] readData(int key, int kind)
    { 
    	if (kind != KIND_PRIMARY && kind != KIND_BACKUP)   
    	{
    		return null;
    	}
    	
		if (!ready)
		{
            // lazy load all blocks
			Hashtable complete = loadAll();	
            // Until the first full scan completes, the answer comes from the assembled table, not
            // from openEntries. The backup element is null when a key has no backup fragments.
            if(!complete.containsKey(new Integer(key)))
            {
                return null;
            }
            
            Object[] entry = (Object[])complete.get(new Integer(key)); 
			
			if (kind == KIND_PRIMARY)
            {
				return (byte[])entry[0];
            }else if (kind == KIND_BACKUP)
            {
				return (byte[])entry[1];   
            }
            else
            {
                return null;   
            }
		}
	
		// check to see that things exist
		if(!openEntries.containsKey(new Integer(key)))
        {
        	return null;
        }
		
		Vector slots = null;
		
		Object[] entry = (Object[])openEntries.get(new Integer(key));

		if(kind == KIND_PRIMARY)
        {
			slots = (Vector)entry[0];
        }
        else
        {
			slots 	= (Vector)entry[1];
        }
        
		return readChunks(slots);
	}
    
	public byte[] readData(int key)
    {
		return readData(key, KIND_PRIMARY);
	}

    private byte[] readChunks(Vector slots)
    {
		int currentStore = -1;
		int storeRecord  = -1;
		
		RecordStore recordStore = null;
		byte[] record	  = null;
		
		Vector chunks = new Vector();
		
		try
		{
			for (int j = 0; j < slots.size(); j++)
			{
				// split the slot id into store, record and position
				int slotKey = ((Integer)slots.elementAt(j)).intValue();
				
				int[] components = decodeSlot(slotKey);
				
				int storeIndex         = components[0];
				int recordId           = components[1];
				int offset 		       = components[2];
				
				if (currentStore == -1 || currentStore != storeIndex )
				{
					// if there's an old store open close it
					if (recordStore != null)
					{
						recordStore.closeRecordStore();
					}
                    
					// open the new store 			
					recordStore = RecordStore.openRecordStore("" + storeIndex, false);
					currentStore = storeIndex;
					// the cached record belongs to the old store
					storeRecord = -1;
				}
				
				if (storeRecord == -1 || storeRecord != recordId )
				{	
					// first time into the new record, read it and set the pointer
					storeRecord = recordId;
					
					record = recordStore.getRecord(storeRecord);
				}

				// read the header
				int offsetLength = offset * Config.slotSize;
				
				byte[] head  = new byte[HEADER_SIZE];   
					                          
				System.arraycopy(record, offsetLength, head, UNUSED_ZERO_B, HEADER_SIZE);  
                    
                int[] header = parseHeader(head);
				// Key and sequence number are not checked here, so chunks join in the order of the
				// slot list.
				int length 	   = header[2];
                
				byte[] data  = new byte[Config.slotSize - HEADER_SIZE];
                
				System.arraycopy(record, offset * Config.slotSize + HEADER_SIZE, data, UNUSED_ZERO_B, Config.slotSize - HEADER_SIZE);  
				
                chunks.addElement(new Object[] {new Integer(length), data});
			}
		}
		catch (RecordStoreFullException e)
		{
			e.printStackTrace();
			return null;
        }
		catch (RecordStoreNotFoundException e)
		{
			e.printStackTrace();
			return null;
        }
		catch (RecordStoreException e)
		{
			e.printStackTrace();
			return null;
        }
		finally
		{
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch(Exception e)
            {
            }
		}
        return concatBytes(chunks);
	}
	
	// header: kind, sequence number (hex), key, payload length
	private byte[] buildHeader(int key, int sequence, int kind, int length )
    {
        StringBuffer header = new StringBuffer();
		header.append("" + kind);
		
        // Only the low two hex digits are kept, so sequence number 256 is written as "00". A chain
        // can tell apart at most 256 fragments.
        String hex = "00" + Integer.toHexString(sequence);
		header.append(hex.substring(hex.length() - HEX_WIDTH));
		
        // The key keeps its last 9 decimal characters and the length its last 4. Keys above
        // 999999999, or more than 9999 payload bytes per slot, do not survive parseHeader.
        String keyText = "000000000" + key;
        
		header.append(keyText.substring(keyText.length() - 9));
		
		String lengthText = "0000" + length;
		
		header.append(lengthText.substring(lengthText.length() - 4));
        
        return header.toString().getBytes();
    }
	
	private int[] parseHeader(byte[] head)
	{
		int     key              = Integer.parseInt(new String(head, DECIMAL_START,       FIRST_FIELD_END - DECIMAL_START));
		int     sequenceNumber   = Integer.parseInt(new String(head, HEX_START,           DECIMAL_START   - HEX_START), 16);
		int 	size             = Integer.parseInt(new String(head, THIRD_FIELD_START,   THIRD_FIELD_END - THIRD_FIELD_START));
		
		// The order is {key, sequence number, length}, not the byte order of the header.
		return new int[] { key, sequenceNumber, size };
	}
	
	private int kindOf(byte b)
	{		
		// Kinds are stored as ASCII digits, so the byte is compared against the digit's first
		// byte. A raw 0 byte never matches primary or backup.
		if (new String("" + KIND_PRIMARY).getBytes()[0] == b)
        {
			return KIND_PRIMARY;
        }
        else if (new String("" + KIND_BACKUP).getBytes()[0] == b)
        {
			return KIND_BACKUP;
        }
        else
        {
            return KIND_NONE; 
        }
	}
	private void setAt(Vector v, int offset, Object item)
	{
		// Fragments can arrive out of sequence order, so the vector is padded with Integer(-1)
		// placeholders up to offset before the item is set.
		v.ensureCapacity(offset);
		int len = v.size();
		
		for (int i = offset ; i >= len; i--)
		{
			v.addElement(new Integer(-1));
        }
		v.setElementAt(item, offset);
	}	
	
	
	private int[] toIntArray(Vector v)
	{
		int[] ids = new int[v.size()];
		
		for (int i = 0; i < v.size(); i++)
		{
			ids[i] = ((Integer)v.elementAt(i)).intValue();  
		}
		
		return  ids; 
	}
    
    private byte[] concatBytes(Vector vector)
    {
        // An empty list yields null rather than an empty array, and so does a null element.
        if (vector.size() == 0)
        {
            return null;   
        }
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
        
        for (int k = 0; k < vector.size(); k++)
        {
            Object partial = vector.elementAt(k);
            
            if (partial == null)
            {
                return null;    
            }
            
            Object[] chunk = (Object[])partial;
            
            int length = ((Integer)chunk[0]).intValue();
            byte[]  data = (byte[])chunk[1];
            
            // Only the recorded byte count of each chunk is copied, which drops the zero fill of a
            // partial last slot.
            stream.write(data, UNUSED_ZERO_B, length);    
        }
    
        try
        {
            stream.close();
        }catch(IOException e){}
        
        return stream.toByteArray();
    }
}
