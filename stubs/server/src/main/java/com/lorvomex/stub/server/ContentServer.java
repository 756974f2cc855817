/*
 * Stand-in for the content server that 001_client and 002_client sync with (the real one can't be
 * had). A JDK HTTP server on localhost: each POST carries "data=" and records ('hdr:1.1' from
 * 001_client, 'hdr:1.2' from 002_client); the answer is computed from those records and the
 * client's catalogue (catalogue-001.mml / catalogue-002.mml), in the client's record format.
 * A path starting with "/moved/" is answered with a redirect (302) to the path without "/moved".
 * Start: ContentServer <port>, or ContentServer.start(port) from a test.
 */
package com.lorvomex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentServer implements HttpHandler {

    private final Catalogue catalogue001;
    private final Catalogue catalogue002;
    private int lastUid = 1000;
    /** Coupons each 001 user reported used (dat:plg_use:cnt:<id>); they are not sent again. */
    private final Map<String, Set<String>> used = new HashMap<String, Set<String>>();

    public ContentServer(Catalogue catalogue001, Catalogue catalogue002) {
        this.catalogue001 = catalogue001;
        this.catalogue002 = catalogue002;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("content server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on localhost (port 0: any free port, see getAddress()); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        ContentServer handler = new ContentServer(Catalogue.load("/catalogue-001.mml"),
                Catalogue.load("/catalogue-002.mml"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = Catalogue.readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/moved/")) {
            // the server has moved: a 302 to the same host with "/moved" cut from the path
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + path.substring(6));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] reply;
        int status = 200;
        try {
            reply = answer(body);
        } catch (RuntimeException e) {
            status = 400;
            reply = ("bad request: " + e).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (reply == null) {
            status = 400;
            reply = "no hdr:1.1 or hdr:1.2 record".getBytes(StandardCharsets.ISO_8859_1);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** The reply to a raw request body, or null when it carries no known header. */
    public synchronized byte[] answer(byte[] body) {
        int from = startsWith(body, "data=") ? 5 : 0;
        List<List<String>> records = new ArrayList<List<String>>();
        for (byte[] rec : Catalogue.records(body, from)) {
            records.add(Catalogue.fields(rec));
        }
        if (records.isEmpty() || !records.get(0).get(0).equals("hdr") || records.get(0).size() < 2) {
            return null;
        }
        List<String> hdr = records.get(0);
        String version = hdr.get(1);
        String uid = value(hdr, "uid");
        if (uid == null || uid.equals("") || uid.equals("0")) {
            uid = String.valueOf(++lastUid);
            System.out.println("[" + version + "] new user, uid " + uid);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "hdr:" + version + ":uid:" + uid);
        List<List<String>> requests = records.subList(1, records.size());
        if (version.equals("1.1")) {
            answer001(uid, requests, out);
        } else if (version.equals("1.2")) {
            answer002(uid, requests, out);
        } else {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * 001_client: prints log/dat records; its dif record lists the ids it holds, and it gets every
     * catalogue record with an id it does not hold (nor reported used); records without an id
     * (cfg, sta, ...) come along with new ones.
     */
    private void answer001(String uid, List<List<String>> records, ByteArrayOutputStream out) {
        Set<String> held = new LinkedHashSet<String>();
        Set<String> usedByUser = used.get(uid);
        if (usedByUser == null) {
            usedByUser = new LinkedHashSet<String>();
            used.put(uid, usedByUser);
        }
        for (List<String> rec : records) {
            String tag = rec.get(0);
            if (tag.equals("dif")) {
                held.addAll(rec.subList(1, rec.size()));
            } else {
                System.out.println("[1.1 uid " + uid + "] " + Catalogue.join(rec));
                if (tag.equals("dat") && rec.size() > 3 && rec.get(1).equals("plg_use") && rec.get(2).equals("cnt")) {
                    usedByUser.add(rec.get(3));
                }
            }
        }
        List<Catalogue.Entry> rest = new ArrayList<Catalogue.Entry>();
        int sent = 0;
        for (Catalogue.Entry e : catalogue001.entries) {
            if (!(e.tag.equals("cnt") || e.tag.equals("lay") || e.tag.equals("img"))) {
                rest.add(e);
            } else if (!held.contains(e.key()) && !usedByUser.contains(e.key())) {
                write(out, e.bytes);
                sent++;
            }
        }
        if (sent > 0) {
            for (Catalogue.Entry e : rest) {
                write(out, e.bytes);
            }
        }
        System.out.println("[1.1 uid " + uid + "] held " + held.size() + " ids, sent " + sent + " new records");
    }

    /**
     * 002_client: prints log/dat records and answers each request record: cnt/lay/img with that
     * record, mcl with the merchant's coupons, its list and a dep record, fil with the list's lst record,
     * a trailing lst with all lists (and del/map for held ids the catalogue drops or restates),
     * sls with loy records (dlc for numbers it does not know) and the member list records.
     * Ids the catalogue's sav record names are sent in a sav record first.
     */
    private void answer002(String uid, List<List<String>> records, ByteArrayOutputStream out) {
        List<byte[]> reply = new ArrayList<byte[]>();
        Set<String> sent = new LinkedHashSet<String>();
        for (List<String> rec : records) {
            String tag = rec.get(0);
            if (tag.equals("cnt") || tag.equals("lay") || tag.equals("img")) {
                Catalogue.Entry e = catalogue002.find(tag, rec.get(1));
                if (e == null) {
                    System.out.println("[1.2 uid " + uid + "] not in the catalogue: " + Catalogue.join(rec));
                } else {
                    add002(reply, sent, e);
                }
            } else if (tag.equals("mcl")) {
                answerMcl(rec, reply, sent);
            } else if (tag.equals("fil")) {
                answerFil(rec, reply, sent);
            } else if (tag.equals("lst")) {
                answerLists(rec, reply);
            } else if (tag.equals("sls")) {
                answerLoyalty(rec, reply);
            } else {
                System.out.println("[1.2 uid " + uid + "] " + Catalogue.join(rec));
            }
        }
        List<String> sav = new ArrayList<String>();
        sav.add("sav");
        for (Catalogue.Entry e : catalogue002.all("sav")) {
            for (String id : e.fields.subList(1, e.fields.size())) {
                if (sent.contains(id)) {
                    sav.add(id);
                }
            }
        }
        if (sav.size() > 1) {
            write(out, Catalogue.join(sav));
        }
        for (byte[] r : reply) {
            write(out, r);
        }
    }

    private void add002(List<byte[]> reply, Set<String> sent, Catalogue.Entry e) {
        if (sent.add(e.key())) {
            reply.add(e.bytes);
        }
    }

    /** mcl:<mrId>:<listId>:<count>[:<slot>:<value>...]:rid:<h> */
    private void answerMcl(List<String> rec, List<byte[]> reply, Set<String> sent) {
        String mrId = rec.get(1);
        int count = Integer.parseInt(rec.get(3));
        List<Catalogue.Entry> members = new ArrayList<Catalogue.Entry>();
        for (Catalogue.Entry e : catalogue002.all("cnt")) {
            if (e.fields.size() > 3 && e.fields.get(3).equals(mrId) && matches(e, rec, 4)) {
                members.add(e);
            }
        }
        int max = members.size();
        if (count > 0 && count < members.size()) {
            members = members.subList(0, count);
        }
        Catalogue.Entry merchant = catalogue002.find("cnt", mrId);
        if (merchant != null) {
            add002(reply, sent, merchant);
        }
        // the client reads the list's title when it binds the dep record: the list record comes first
        Catalogue.Entry list = catalogue002.find("lst", rec.get(2));
        if (list != null) {
            reply.add(list.bytes);
        }
        List<String> dep = new ArrayList<String>();
        dep.add("dep");
        dep.add(mrId);
        dep.add(rec.get(2));
        dep.add(String.valueOf(max));
        dep.add(String.valueOf(members.size()));
        for (Catalogue.Entry e : members) {
            add002(reply, sent, e);
            dep.add(e.key());
        }
        addRid(dep, rec);
        reply.add(bytes(Catalogue.join(dep)));
    }

    /** fil:<listId>[:<slot>:<value>...]:rid:<h> */
    private void answerFil(List<String> rec, List<byte[]> reply, Set<String> sent) {
        Catalogue.Entry list = catalogue002.find("lst", rec.get(1));
        if (list == null) {
            System.out.println("[1.2] no list " + rec.get(1) + " in the catalogue");
            return;
        }
        // lst:<id>:<savetype>:<title>:<n>:<members...>[:cat:<key>]
        List<String> lst = new ArrayList<String>(list.fields.subList(0, 4));
        int n = Integer.parseInt(list.fields.get(4));
        List<String> members = new ArrayList<String>();
        for (String id : list.fields.subList(5, 5 + n)) {
            Catalogue.Entry e = catalogue002.find("cnt", id);
            if (e != null && matches(e, rec, 2)) {
                add002(reply, sent, e);
                members.add(id);
            }
        }
        lst.add(String.valueOf(members.size()));
        lst.addAll(members);
        addRid(lst, rec);
        reply.add(bytes(Catalogue.join(lst)));
    }

    /** The trailing lst[:<ids held>] record. */
    private void answerLists(List<String> rec, List<byte[]> reply) {
        List<String> held = rec.subList(1, rec.size());
        for (Catalogue.Entry e : catalogue002.all("lst")) {
            reply.add(e.bytes);
        }
        List<String> del = new ArrayList<String>();
        del.add("del");
        for (Catalogue.Entry e : catalogue002.all("del")) {
            for (String id : e.fields.subList(1, e.fields.size())) {
                if (held.contains(id)) {
                    del.add(id);
                }
            }
        }
        if (del.size() > 1) {
            reply.add(bytes(Catalogue.join(del)));
        }
        List<String> map = new ArrayList<String>();
        map.add("map");
        for (Catalogue.Entry e : catalogue002.all("map")) {
            for (int i = 1; i + 1 < e.fields.size(); i += 2) {
                if (held.contains(e.fields.get(i))) {
                    map.add(e.fields.get(i));
                    map.add(e.fields.get(i + 1));
                }
            }
        }
        if (map.size() > 1) {
            reply.add(bytes(Catalogue.join(map)));
        }
    }

    /** sls[:<numbers held>] */
    private void answerLoyalty(List<String> rec, List<byte[]> reply) {
        List<String> numbers = rec.subList(1, rec.size());
        for (Catalogue.Entry e : catalogue002.all("loy")) {
            if (numbers.isEmpty() || numbers.contains(e.key())) {
                reply.add(e.bytes);
            }
        }
        for (String number : numbers) {
            if (catalogue002.find("loy", number) == null) {
                reply.add(bytes("dlc:" + number));
            }
        }
        for (Catalogue.Entry e : catalogue002.entries) {
            if (e.tag.equals("ulc") || e.tag.equals("lcd") || e.tag.equals("lcs")) {
                reply.add(e.bytes);
            }
        }
    }

    /** True when the 002 coupon has each <slot>:<value> pair of rec (from index 'from', up to rid). */
    private static boolean matches(Catalogue.Entry cnt, List<String> rec, int from) {
        for (int i = from; i + 1 < rec.size(); i += 2) {
            if (rec.get(i).equalsIgnoreCase("rid")) {
                continue;
            }
            String have = null;
            for (int j = 10; j + 1 < cnt.fields.size(); j += 2) {
                if (cnt.fields.get(j).equalsIgnoreCase(rec.get(i))) {
                    have = cnt.fields.get(j + 1);
                }
            }
            if (have == null || !have.equalsIgnoreCase(rec.get(i + 1))) {
                return false;
            }
        }
        return true;
    }

    private static void addRid(List<String> out, List<String> rec) {
        String rid = value(rec, "rid");
        if (rid != null) {
            out.add("rid");
            out.add(rid);
        }
    }

    /** The field after the first field named key, or null. */
    private static String value(List<String> rec, String key) {
        int i = rec.indexOf(key);
        return i > 0 && i + 1 < rec.size() ? rec.get(i + 1) : null;
    }

    private static boolean startsWith(byte[] data, String s) {
        return data.length >= s.length() && new String(data, 0, s.length(), StandardCharsets.ISO_8859_1).equals(s);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void write(ByteArrayOutputStream out, String record) {
        write(out, bytes(record));
    }

    private static void write(ByteArrayOutputStream out, byte[] record) {
        out.write(record, 0, record.length);
        out.write(';');
    }
}
