package com.lorvomex.client.util;

/**
 * Basic store used by the persistenc agent to store its information.
 * 
 */
public interface PersistentStore {

	/**
	 * Test if a record exists.
	 * 
	 * @param recName
	 *            record name to test.
	 * @return true if exists, false otherwise.
	 */
	public abstract boolean hasRecord(String recName);

	/**
	 * Add a record to the permanent store.
	 * 
	 * @param recName
	 *            the name of the record to add.
	 * @return true if record added successfully, false otherwise.
	 */
	public abstract boolean addRecord(String recName);

	/**
	 * Put a page into the persistent store if there is space.
	 * 
	 * @param ID
	 *            the id of the page being stored
	 * @param data
	 *            the actual contents of the page
	 * @return True if the page persisted successfully (there was space), false otherwise. 
	 */
	public abstract boolean putPage(int ID, byte[] data);

	/**
	 * Bytes still available for pages.
	 */
	public abstract int freeSpace();
	
	public abstract int recordBudget();
	
	public abstract int pageSize();
	
	/**
	 * Adds data after a page already put under ID.
	 */
	public abstract boolean appendPage(int ID, byte[] page);
	
	/**
	 * Deletes a page and anything appended to it, returning the bytes freed; negative when nothing
	 * is stored under ID.
	 */
	public abstract int removeKey(int ID);

	/**
	 * May take several calls before the pages come back.
	 */
	public abstract Object dump();
}
