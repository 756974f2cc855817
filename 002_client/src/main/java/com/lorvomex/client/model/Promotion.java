/*
 * Turns a tokenized promotion record into fixed fields, free attributes and named groups, then
 * applies an optional patch record in the same token layout on top. Groups are kept as a two-slot
 * array of parallel Vectors, element names in slot 0 and values in slot 1, so one index ties a
 * name to its value. setAttribute and setGroupValue pass each changed value to
 * ContentCache.addPart as a colon-joined record under this promotion's id. Properties and extra
 * groups are kept only in memory and are never passed to the cache.
 */
package com.lorvomex.client.model;

import com.lorvomex.client.Controller;
import com.lorvomex.client.util.DelimitedScanner;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Promotion {
    /**
     * Free name/value pairs from the record and from setAttribute; getAttribute checks its fixed
     * names before looking here.
     */
    private Hashtable attributes;

    /**
     * Maps a group name to Object[2] {names Vector, values Vector}, where equal indices pair a
     * name with its value.
     */
    private Hashtable groups;

    /**
     * Created on the first setProperty call; until then getProperty returns "".
     */
    private Hashtable properties;

    /**
     * Same layout as groups, created on the first setExtraGroupValue call.
     */
    private Hashtable extraGroups;

    int id;

    int priority;

    int groupId;

    int layout;

    int brandId;

    String type;

    /**
     * Kept as the raw token; parseCalendar reads it as milliseconds since the epoch.
     */
    String startDate;

    String endDate;

    String restricted;

    /**
     * Leaves every numeric field at 0 and every String field null.
     */
    public Promotion() {
        attributes = new Hashtable();
        groups = new Hashtable();
    }

    /**
     * Builds a promotion from its tokenized data and applies any saved patch
     * data on top of it.
     * 
     * @param subreader
     *                The tokens of the promotion data.
     * @param patchreader
     *                The tokens of the saved changes, or <code>null</code>.
     * @param id
     *                The promotion identifier.
     */
    public Promotion(DelimitedScanner subreader, DelimitedScanner patchreader, int id) {
        // All tokens are collected first because group parsing reads ahead by index.
        Vector data = new Vector();

        // parse advertisement data
        while (subreader.hasMore()) {
            data.addElement(subreader.nextToken());
        }

        // initialize the attribute container
        if (attributes == null) {
            // This constructor does not call the no-argument one, so both containers are still
            // null here and are always created.
            attributes = new Hashtable();
        }

        // initialize the groups container
        if (groups == null) {
            groups = new Hashtable();
        }

        this.id = id;
        // Token 0 is skipped because the id argument is used instead; tokens 1 to 8 fill the fixed
        // fields, so a record with fewer than nine tokens throws ArrayIndexOutOfBoundsException.
        this.priority = Controller.toInt((String) data.elementAt(1));
        this.groupId = Controller.toInt((String) data.elementAt(2));
        this.type = (String) data.elementAt(3);
        this.layout = Controller.toInt((String) data.elementAt(4));
        this.startDate = (String) data.elementAt(5);
        this.endDate = (String) data.elementAt(6);
        this.brandId = Controller.toInt((String) data.elementAt(7));
        this.restricted = (String) data.elementAt(8);
        // Pads to an even number of tokens after the header so the last name has a value; for
        // example 12 tokens leave 3, so "" is appended and the last name maps to "".
        if (((data.size() - 9) % 2) != 0) {
            data.addElement(new String(""));
        }
        // a group is laid out as grpstart, name, <group name>, then
        // element/value pairs up to grpend
        for (int i = 9; i < data.size(); i += 2) {
            String name = (String) data.elementAt(i);
            if (Controller.isSameIgnoreCase(name, "grpstart")) {
                boolean stayInGroup = true;
                String groupName = (String) data.elementAt(i + 2);
                int pos = i + 3;
                while (stayInGroup) {
                    name = (String) data.elementAt(pos);
                    if (Controller.isSameIgnoreCase(name, "grpend")) {
                        stayInGroup = false;
                        i = pos - 1;
                    } else {
                        String value = (String) data.elementAt(pos + 1);
                        // update is false, so values from the record are stored without being sent
                        // back to the cache.
                        this.storeGroupValue(groupName, name, value, false);
                    }
                    pos += 2;
                }
            } else {
                // A later pair with the same name replaces the earlier value.
                this.attributes.put(name, data.elementAt(i + 1));
            }
        }

        // The patch has no nine-token header, so its pairs start at index 0. It is applied after
        // the base record, so its values override the base values.
        if (patchreader != null) {
            // check if the patch contains updates to this advertisement
            data.removeAllElements();
            while (patchreader.hasMore()) {
                data.addElement(patchreader.nextToken());
            }
            for (int i = 0; i < data.size(); i += 2) {
                String name = (String) data.elementAt(i);
                if (Controller.isSameIgnoreCase(name, "grpstart")) {
                    boolean stayInGroup = true;
                    String groupName = (String) data.elementAt(i + 2);
                    int pos = i + 3;
                    while (stayInGroup) {
                        name = (String) data.elementAt(pos);
                        if (Controller.isSameIgnoreCase(name, "grpend")) {
                            stayInGroup = false;
                            i = pos - 1;
                        } else {
                            String value = (String) data.elementAt(pos + 1);
                            this.storeGroupValue(groupName, name, value, false);
                        }
                        pos += 2;
                    }
                } else {
                    this.attributes.put(name, data.elementAt(i + 1));
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public int getLayout() {
        return layout;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getPriority() {
        return priority;
    }

    public int getBrandId() {
        return brandId;
    }

    public String getType() {
        return type;
    }

    public String getRestricted() {
        return restricted;
    }

    public long getEndDate() {
        return Controller.toLong(endDate);
    }

    public long getStartDate() {
        return Controller.toLong(startDate);
    }

    /**
     * Fixed field names are answered from the fields, so an attribute stored under one of those
     * names cannot be read back here; isused and isviewed come from whether "used" and "viewed"
     * attributes exist.
     */
    public String getAttribute(String name) {
        if (name.equals("id")) {
            return this.getId() + "";
        } else if (name.equals("layout")) {
            return this.getLayout() + "";
        } else if (name.equals("groupid")) {
            return this.getGroupId() + "";
        } else if (name.equals("priority")) {
            return this.getPriority() + "";
        } else if (name.equals("brandid")) {
            return this.getBrandId() + "";
        } else if (name.equals("type")) {
            return this.getType();
        } else if (name.equals("restricted")) {
            return this.getRestricted();
        } else if (name.equals("startdate")) {
            return this.getStartDate() + "";
        } else if (name.equals("enddate")) {
            return this.getEndDate() + "";
        } else if (name.equals("isused")) {
            return this.isUsed() ? "true" : "false";
        } else if (name.equals("isviewed")) {
            return this.isViewed() ? "true" : "false";
        }
        return (String) this.attributes.get(name);
    }

    /**
     * This helper function allows modification of this advertisement's data.
     * If the value changes, the change is passed to the content cache as a
     * <code>name:value:</code> string for this Promotion's identifier.
     * <p>
     * The attributes hashtable is updated.
     * </p>
     * 
     * @param name
     *                The name of the string that will be updated.
     * @param value
     *                The value to be associated with the new name.
     */
    public void setAttribute(String name, String value) {
        // A missing attribute counts as "", so setting "" on an absent name sends nothing to the
        // cache but still stores "".
        String currentValue = this.getAttribute(name);
        if (currentValue == null) {
            currentValue = "";
        }
        if (!currentValue.equals(value)) {
            // Record format is name:value: for this promotion's id, with the true argument telling
            // the cache the change must be kept.
            byte[] bytes = (name + ":" + value + ":").getBytes();
            // tell the cache that we need to save our changes
            ContentCache.getInstance().addPart(this.id, bytes, true);
        }
        // The value is stored whether or not it changed.
        this.attributes.put(name, value);
    }

    public boolean isExpired() {
        // An endDate that is null or empty never expires; otherwise the current time is compared
        // with that instant.
        Calendar expiration = parseCalendar(this.endDate);
        if (expiration == null) {
            return false;
        }
        return Calendar.getInstance().after(expiration);
    }

    /**
     * Parse a timestamp string holding milliseconds since the epoch and
     * return a Calendar object for that date.
     * 
     * @param timestamp
     * @return Calendar representing timestamp or null if the string is null
     *         or empty.
     */
    private static Calendar parseCalendar(String timestamp) {
        if ((timestamp == null) || (timestamp.equals(""))) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // A token that is not a decimal long makes Long.parseLong throw NumberFormatException,
        // which isExpired does not catch.
        calendar.setTime(new Date(Long.parseLong(timestamp)));
        return calendar;
    }

    public boolean isUsed() {
        // Any stored value counts, so "" or "false" under "used" still reports true.
        if (this.getAttribute("used") != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isViewed() {
        if (this.getAttribute("viewed") != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "" rather than null when the group or the element is absent.
     */
    public String getGroupValue(String group_name, String element_name) {
        String returnValue = "";
        if (groups.containsKey(group_name)) {
            Object[] elements = (Object[]) this.groups.get(group_name);
            if (elements != null) {
                Vector names = (Vector) elements[0];
                Vector values = (Vector) elements[1];
                int index = names.indexOf(element_name);
                if (index == -1) {
                    returnValue = "";
                } else {
                    returnValue = values.elementAt(index).toString();
                }
            } else {
                returnValue = "";
            }
        } else {
            returnValue = "";
        }
        return returnValue;
    }

    public void setGroupValue(String group_name, String element_name, String value) {
        // Goes through storeGroupValue with update true, so a changed value is also passed to the
        // content cache.
        this.storeGroupValue(group_name, element_name, value, true);
    }

    private void storeGroupValue(String group_name, String element_name, String value, boolean update) {
        // Null or blank group names are ignored, with no storage and no cache record.
        if ((group_name != null) && (group_name.trim().length() > 0)) {
            if (update) {
                // An absent element counts as "". On a change a single-element group record is
                // sent, for example grpstart:name:G:e:v:grpend: for group G, element e, value v.
                String currentValue = this.getGroupValue(group_name, element_name);
                if (currentValue == null) {
                    currentValue = "";
                }
                if (!currentValue.equals(value)) {
                    StringBuffer tempBuffer = new StringBuffer();
                    tempBuffer.append("grpstart:name:");
                    tempBuffer.append(group_name);
                    tempBuffer.append(":");
                    tempBuffer.append(element_name);
                    tempBuffer.append(":");
                    tempBuffer.append(value);
                    tempBuffer.append(":grpend:");
                    byte[] bytes = tempBuffer.toString().getBytes();
                    // Tell the content cache that something has changed
                    ContentCache.getInstance().addPart(this.id, bytes, update);
                }
            }

            Object[] items = null;
            if (groups.containsKey(group_name)) {
                items = (Object[]) this.groups.get(group_name);
            }

            Vector names = null;
            Vector values = null;
            if (items == null) {
                items = new Object[2];
                names = new Vector();
                values = new Vector();
            } else {
                names = (Vector) items[0];
                values = (Vector) items[1];
            }
            // Replacing in place keeps the element's original position, so names stay in
            // first-insertion order.
            if (names.contains(element_name)) {
                int index = names.indexOf(element_name);
                values.removeElementAt(index);
                values.insertElementAt(value, index);
            } else {
                names.addElement(element_name);
                values.addElement(value);
            }
            // Removing and putting back stores the same array under the same key, so the map ends
            // up with one entry for the group.
            groups.remove(group_name);
            items[0] = names;
            items[1] = values;
            groups.put(group_name, items);
        }
    }

    public int getGroupSize(String group_name) {
        // -1 marks an unknown group, kept apart from 0 for a group with no elements.
        int returnValue = -1;
        if (groups.containsKey(group_name)) {
            Object[] elements = (Object[]) this.groups.get(group_name);
            if (elements == null) {
                returnValue = 0;
            } else {
                returnValue = ((Vector) elements[0]).size();
            }
        }
        return returnValue;
    }

    /**
     * Returns the stored names Vector itself, so changing it changes the group.
     */
    public Vector getGroupItems(String group_name) {
        Vector names = null;
        if (groups.containsKey(group_name)) {
            Object[] elements = (Object[]) this.groups.get(group_name);
            if (elements == null) {
                names = new Vector();
            } else {
                names = (Vector) elements[0];
            }
        } else {
            names = new Vector();
        }
        return names;
    }

    public String getProperty(String name) {
        String property = "";
        if (this.properties == null) {
            property = "";
        } else {
            // Once any property has been set, an unknown name returns null here rather than "".
            property = (String) this.properties.get(name);
        }
        return property;
    }

    public void setProperty(String name, String value) {
        if (properties == null) {
            properties = new Hashtable();
        }
        properties.put(name, value);
    }

    /**
     * Same storage rules as storeGroupValue with update false: no cache record, and null or blank
     * group names are ignored.
     */
    public void setExtraGroupValue(String group_name, String element_name, String value) {
        if (extraGroups == null) {
            extraGroups = new Hashtable();
        }
        if ((group_name != null) && (group_name.trim().length() > 0)) {
            Object[] items = null;
            if (extraGroups.containsKey(group_name)) {
                items = (Object[]) this.extraGroups.get(group_name);
            }
            Vector names = null;
            Vector values = null;
            if (items == null) {
                items = new Object[2];
                names = new Vector();
                values = new Vector();
            } else {
                names = (Vector) items[0];
                values = (Vector) items[1];
            }
            if (names.contains(element_name)) {
                int index = names.indexOf(element_name);
                values.removeElementAt(index);
                values.insertElementAt(value, index);
            } else {
                names.addElement(element_name);
                values.addElement(value);
            }
            extraGroups.remove(group_name);
            items[0] = names;
            items[1] = values;
            extraGroups.put(group_name, items);
        }
    }

    public int getExtraGroupSize(String group_name) {
        // -1 covers both the case where no extra group was ever set and an unknown group name.
        int retvalue = -1;
        if (extraGroups == null) {
            retvalue = -1;
        } else if (extraGroups.containsKey(group_name)) {
            Object[] elements = (Object[]) this.extraGroups.get(group_name);
            if (elements == null) {
                retvalue = 0;
            } else {
                retvalue = ((Vector) elements[0]).size();
            }
        }
        return retvalue;
    }

    /**
     * Like getGroupItems, a known group yields its stored names Vector, and every other case
     * yields a new empty one.
     */
    public Vector getExtraGroupItems(String group_name) {
        Vector names = null;
        if (extraGroups == null) {
            names = new Vector();
        } else if (extraGroups.containsKey(group_name)) {
            Object[] elements = (Object[]) this.extraGroups.get(group_name);
            if (elements == null) {
                names = new Vector();
            } else {
                names = (Vector) elements[0];
            }
        } else {
            names = new Vector();
        }
        return names;
    }

}
