package com.lorvomex.client.model.comm;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.ContentCache;
import com.lorvomex.client.util.RecordStore2;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>
 * Superclass for all comm tasks
 * </p>
 */

public abstract class CommTask implements Runnable {
	
    /** HTTP Send Request */
    public static final short TYPE_HTTP = 1;
    /** SMS send request */
    public static final short TYPE_SMS = 3;

    protected byte[] data;
    protected String requestName;
    protected String flag;
    protected boolean cancelled;
    protected String title;

    /**
     * <p>
     * Getter method for byte array
     * </p>
     * 
     * @return a <code>byte[]</code> array
     */
    public byte[] getData() {
        return data;
    }

    /**
     * <p>
     * Method to cancel the ongoing task
     * </p>
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * <p>
     * Method to identify whether the task has been cancelled
     * </p>
     * 
     * @return a <code>boolean</code>  
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns the type of this comm task.
     * 
     * @return a <code>short</code> s which is equivalent to the predefined
     *         constnt
     */
    public abstract short getType();

    /**
     * @param requestName the name of the request
     * @param flag a flag value of the request
     * @param title the message title
     */
    public CommTask(final String requestName, final String flag,
            final String title) {
        this.requestName = requestName;
        this.flag = flag;
        this.title = title;
    }

    /**
     * This method prefixes the given data with the request header sent along
     * with the HTTP POST data.
     * 
     * @param data the payload appended after the header, may be null
     * @return the encoded request, or null if it could not be written
     */
    public byte[] encodeRequest(final byte[] data) {
        final ContentCache cache = ContentCache.getInstance();
        final StringBuffer requestParam= new StringBuffer(32);
        String uid, pwd;
        // HTTP Post data should be prefixed with "data=" tag
        requestParam.append("data=");
        // MPTP Header (short) - "hdr"
        requestParam.append("hdr");
        // MPTP Version (String) - 1.2
        requestParam.append(":1.2:");
        // MPTP Client UID (String) - should be 0 if not specified
        requestParam.append("uid");
        requestParam.append(":");
        uid = cache.getUserId();
        if (uid == null || uid.equals("") || uid.equals("0")) {
            uid = cache.getProperty("ID");
            if (uid == null || uid.equals("")) {
                uid = "0";
            }
        }
        requestParam.append(uid);
        // MPTP Client Password (String) - omitted if not set
        requestParam.append(":pwd:");
        pwd = cache.getProperty("PASSWORD");
        if (pwd != null && !pwd.equals("")) {
            requestParam.append(pwd);
        }
        // Source (String)
        requestParam.append(":src:");
        final String source = cache.getProperty("SOURCE");
        if (source != null && !source.equals("")) {
            requestParam.append(source);
        }
        // MPTP Client Version (String)
        requestParam.append(":cvr:");
        requestParam.append(ContentCache.getInstance().getVersion());
        /*
         * MPTP PhoneID (String)
         */
        final String pid = cache.getProperty("PHONEID");
        requestParam.append(":pid:");
        if (pid != null && !pid.equals("")) {
            requestParam.append(pid);
        } else {
            requestParam.append("0");
        }
        // MPTP PhoneType (Integer)
        requestParam.append(":pty:");
        final String ptype = cache.getProperty("PTYPE");
        if (ptype != null && !ptype.equals("")) {
            requestParam.append(ptype);
        } else {
            requestParam.append("0");
        }
        // MPTP Client content cache space (Integer)
        requestParam.append(":csz:");
        final RecordStore2 recordStore = com.lorvomex.client.Config.getStorage();
        requestParam.append(recordStore.capacity() + "");
        // MPTP Client Number of content files in content cache (Integer)
        requestParam.append(":nfc:");
        requestParam.append(recordStore.count() + "");
        // MPTP Client Server Request Date (String);
        requestParam.append(":dtm:");
        requestParam.append(System.currentTimeMillis() + "");
        // MPTP Client Time Zone (Integer)
        requestParam.append(":tmz:");
        final TimeZone zone = Calendar.getInstance().getTimeZone();
        requestParam.append(zone.getRawOffset() + "");
        // MTPPORT
        requestParam.append(":mtp:");
        requestParam.append(cache.getProperty("MTPPORT"));
        // End of data
        requestParam.append(";");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
	        out.write(requestParam.toString().getBytes());
	        if (data != null) {
	            out.write(data);
	        }
        } catch (Exception e) {
            Controller.getInstance().enqueueCommands("sys_err(00004001,)");
            return null;
        }
        return out.toByteArray();
    }

    public abstract void run();

}
