/*
 * Stand-in for the content server (which can't be had): its catalogue, the records a user downloads,
 * read from a data file in the clients' record format, and the record/field splitting both sides use.
 */
package com.lorvomex.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Catalogue {

    /** One record: its tag, its fields (unescaped, tag first) and its bytes as sent (no ';'). */
    public static class Entry {
        public final String tag;
        public final List<String> fields;
        public final byte[] bytes;

        Entry(byte[] bytes, List<String> fields) {
            this.bytes = bytes;
            this.fields = fields;
            this.tag = fields.get(0);
        }

        /** The second field (the id of cnt/lay/img/lst, the number of loy), or "". */
        public String key() {
            return fields.size() > 1 ? fields.get(1) : "";
        }
    }

    public final List<Entry> entries = new ArrayList<Entry>();

    /**
     * Reads a catalogue file from the class path: records as the client reads them, each ending
     * with ';'. Line breaks between records and lines starting with "//" are for the reader and
     * are skipped; an img record is cut by its size field, as its bytes are raw.
     */
    public static Catalogue load(String resource) throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("no catalogue " + resource);
        }
        byte[] data = readAll(in);
        Catalogue cat = new Catalogue();
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] == '\n' || data[pos] == '\r') {
                pos++;
                continue;
            }
            if (data[pos] == '/' && pos + 1 < data.length && data[pos + 1] == '/') {
                while (pos < data.length && data[pos] != '\n') {
                    pos++;
                }
                continue;
            }
            int end;
            if (startsWith(data, pos, "img:")) {
                // img:<id>:<flag>:<size>:<size raw bytes>
                int colon = pos;
                for (int n = 0; n < 4; n++) {
                    colon = indexOf(data, (byte) ':', colon + 1);
                }
                int lastColon = colon;
                int sizeStart = lastIndexOf(data, (byte) ':', lastColon - 1) + 1;
                int size = Integer.parseInt(new String(data, sizeStart, lastColon - sizeStart, StandardCharsets.ISO_8859_1));
                end = lastColon + 1 + size;
            } else {
                end = recordEnd(data, pos);
            }
            byte[] rec = new byte[end - pos];
            System.arraycopy(data, pos, rec, 0, rec.length);
            cat.entries.add(new Entry(rec, fields(rec)));
            pos = end + 1;
        }
        return cat;
    }

    /** The entry with this tag and key, or null. */
    public Entry find(String tag, String key) {
        for (Entry e : entries) {
            if (e.tag.equals(tag) && e.key().equals(key)) {
                return e;
            }
        }
        return null;
    }

    public List<Entry> all(String tag) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : entries) {
            if (e.tag.equals(tag)) {
                list.add(e);
            }
        }
        return list;
    }

    /** Splits a body into records at each ';' that no backslash escapes. */
    public static List<byte[]> records(byte[] data, int from) {
        List<byte[]> list = new ArrayList<byte[]>();
        int pos = from;
        while (pos < data.length) {
            int end = recordEnd(data, pos);
            if (end > pos) {
                byte[] rec = new byte[end - pos];
                System.arraycopy(data, pos, rec, 0, rec.length);
                list.add(rec);
            }
            pos = end + 1;
        }
        return list;
    }

    /**
     * Splits a record into fields at each ':' that no backslash escapes; as in the clients, the
     * backslash before an escaped ':' or ';' is dropped. A binary img record gives its header fields.
     */
    public static List<String> fields(byte[] rec) {
        List<String> list = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        int limit = rec.length;
        boolean img = startsWith(rec, 0, "img:");
        int colons = 0;
        for (int i = 0; i < limit; i++) {
            char c = (char) (rec[i] & 0xff);
            if (c == '\\' && i + 1 < limit && (rec[i + 1] == ':' || rec[i + 1] == ';')) {
                field.append((char) rec[++i]);
            } else if (c == ':') {
                list.add(field.toString());
                field.setLength(0);
                if (img && ++colons == 4) {
                    return list;
                }
            } else {
                field.append(c);
            }
        }
        list.add(field.toString());
        return list;
    }

    /** Joins fields into a record, escaping ':' and ';' inside a field. */
    public static String join(List<String> fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            if (b.length() > 0) {
                b.append(':');
            }
            b.append(f.replace(":", "\\:").replace(";", "\\;"));
        }
        return b.toString();
    }

    private static int recordEnd(byte[] data, int pos) {
        int i = pos;
        while (i < data.length && !(data[i] == ';' && (i == 0 || data[i - 1] != '\\'))) {
            i++;
        }
        return i;
    }

    private static boolean startsWith(byte[] data, int pos, String s) {
        if (pos + s.length() > data.length) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (data[pos + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte b, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return data.length;
    }

    private static int lastIndexOf(byte[] data, byte b, int from) {
        for (int i = from; i >= 0; i--) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
