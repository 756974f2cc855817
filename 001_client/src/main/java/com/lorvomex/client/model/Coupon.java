/*
 * Holds one downloaded offer. The constructor parses a delimited record of fixed fields followed
 * by key/value pairs. Attributes go into one static table shared by all coupons, and each key is
 * prefixed with the decimal offer id. The used and viewed checks only test whether an attribute is
 * present, and setAttribute also persists the pair to the offer's repository cell.
 */
package com.lorvomex.client.model;

import com.lorvomex.client.Controller;
import com.lorvomex.client.layout.DelimitedReader;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a downloaded coupon. This allows us to store the coupon id,
 * look up metadata such as the status (viewed, used, etc.), and find the expiration date.
 */

public class Coupon
{
	/**
	 * Created by the first parsing constructor and shared by every coupon; for example, offer 42
	 * with key used is stored as 42used.
	 */
	private static Hashtable attributes;
	int offerId;
	int sequence;
	int parentId;
	int type;
	String startTime;
	String expiryTime;
	String contentType;

	public Coupon()
	{
	}
	
		public Coupon(DelimitedReader reader, DelimitedReader kvPairs, int coupon_id)
	{
		// Element 0 is read but not used, since the offer id comes from coupon_id. Elements 1 to 6
		// must exist, and those at 1, 2 and 4 must parse as integers.
		Vector offerdetails = new Vector();
		while (reader.hasMore()) {
			offerdetails.addElement(reader.nextString());
		}
		
		if (attributes == null) {
			attributes = new Hashtable();
		}
		
		offerId     = coupon_id;
		parentId    = Integer.parseInt((String)offerdetails.elementAt(1));
		sequence    = Integer.parseInt((String)offerdetails.elementAt(2));
		contentType = (String)offerdetails.elementAt(3);
		type        = Integer.parseInt((String)offerdetails.elementAt(4));
		startTime   = (String)offerdetails.elementAt(5);
		expiryTime  = (String)offerdetails.elementAt(6);
		
		
		// Pad an odd number of trailing key/value entries
		if ((offerdetails.size() - 7) % 2 != 0) {
			// With 10 elements, indexes 7 to 9 hold three entries, so padding to 11 pairs 7 with 8
			// and 9 with 10, giving the last key an empty value.
			offerdetails.addElement(new String(""));
		}
		String key;
		for (int i = 7; i < offerdetails.size(); i += 2) {
			key = (String)offerdetails.elementAt(i);
			key = new StringBuffer().append(this.offerId).append(key).toString();
			attributes.put(key, offerdetails.elementAt(i + 1));
		}

		// Set extended attributes.
		if (kvPairs != null) {
			// Each pass reads a key and then its value, overwriting any equal key from the main
			// record.
			while (kvPairs.hasMore()) {
				key = kvPairs.nextString();
				key = new StringBuffer().append(this.offerId).append(key).toString();
				attributes.put(key, kvPairs.nextString());
			}
		}
	}

	public String getAttribute(String key)
	{
		key = new StringBuffer().append(offerId).append(key).toString();
		return (String)attributes.get(key);
	}

	public String getContentType()
	{
		return contentType;
	}

	public int countUnusedInGroup()
	{
		// Returns -1 when GROUPID is missing or not positive.
		int gid = Controller.parseIntSafe(this.getAttribute("GROUPID"));
		if(gid >0)
			return CellRepository.getInstance().findCells(gid, "!used", "", "cpn").size();
		else
			return -1;
	}

	public void setAttribute(String key, String value)
	{
		CellRepository dataStore = CellRepository.getInstance();
		// Appends the pair as key:value: to the offer's cell before updating the in-memory table.
		dataStore.addChunk(offerId, new String(new StringBuffer().append(key).append(":").append(value).append(":").toString()).getBytes());
		key = new StringBuffer().append(offerId).append(key).toString();
		attributes.put(key, value);
	}

	public boolean isExpired()
	{
		Calendar expTime = parseCalendar(expiryTime);
		// A null or empty expiry never expires; otherwise the string must be epoch milliseconds.
		if (expTime == null) {
			return false;
		}
		return Calendar.getInstance().after(expTime);
	}

	private static Calendar parseCalendar(String timeMillis)
	{
		if (timeMillis == null || timeMillis.equals("")) {
			return null;
		}
		Calendar date = Calendar.getInstance();
		date.setTime(new Date(Long.parseLong(timeMillis)));
		return date;
	}

	public boolean isUsed()
	{
		if (this.getAttribute("used") != null) {
			return true;
		}
		return false;
	}

	public boolean isViewed()
	{

		if (this.getAttribute("viewed") != null) {
			return true;
		}
		return false;
	}

	public int getOfferId()
	{
		return offerId;
	}
	
	public int getType() {
		return type;
	}

	public long getExpiryMillis() {
		return Controller.parseLongSafe(this.expiryTime);
	}
	public int getSequence() {
		return this.sequence;
	}

}
