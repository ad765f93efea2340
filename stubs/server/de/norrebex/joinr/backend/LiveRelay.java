/*
 * Stand-in for the app's TCP live connection (part of the joinr server stand-in): a TLS server
 * socket speaking the framing of services.TCPConnectionService / services.tcp.* / services.models.*.
 * Requests arrive as "<route> / <json>" with no terminator (a JSON object is read to its closing
 * brace); every answer and push is written on its own as "<code> / <json>\r\n" (200 success, 100
 * push, 401 token refresh needed, other codes with {"error":{name,code,message}}). The certificate
 * is made at start with the JDK's keytool; trustStore holds it for clients. Under Robolectric the
 * test needs @ConscryptMode(OFF): with Conscrypt as the JVM's first provider, JSSE's server side
 * fails to initialise (ECFieldF2m curves).
 */
package de.norrebex.joinr.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static de.norrebex.joinr.backend.JoinrServer.date;
import static de.norrebex.joinr.backend.JoinrServer.now;
import static de.norrebex.joinr.backend.JoinrServer.obj;
import static de.norrebex.joinr.backend.JoinrServer.str;

public class LiveRelay {

    static final String PASSWORD = "joinr-local";

    final int port;
    /** PKCS12 trust store (password PASSWORD) holding this server's self-signed certificate. */
    public final File trustStore;
    private final JoinrServer srv;
    private final SSLServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();

    LiveRelay(JoinrServer srv) throws Exception {
        this.srv = srv;
        File dir = Files.createTempDirectory("joinr-tls").toFile();
        File keys = new File(dir, "server.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "joinr", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String log = new String(JoinrServer.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + log);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("joinr", ks.getCertificate("joinr"));
        trustStore = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            ts.store(out, PASSWORD.toCharArray());
        }
        // pinned to the JDK's provider, so a test runtime that installs another one changes nothing here
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread(this::acceptLoop, "joinr-live-accept");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn((SSLSocket) server.accept());
                conns.add(c);
                Thread t = new Thread(c, "joinr-live-" + c.socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    //region pushes used by the REST side

    /** "updateRequests" push to every connection of the given users. */
    void update(String type, String action, String objectId, Collection<String> userIds) {
        JsonObject push = obj("channel", "updateRequests", "resource", obj("type", type, "action", action, "objectID", objectId));
        for (Conn c : conns) if (c.user != null && userIds.contains(c.user)) c.send(100, push);
    }

    boolean isSubscribed(String userId, String groupId) {
        for (Conn c : conns) if (userId.equals(c.user) && groupId.equals(c.group)) return true;
        return false;
    }

    void dropSubscription(String userId, String groupId) {
        for (Conn c : conns) if (userId.equals(c.user) && groupId.equals(c.group)) c.leaveGroup("disconnected");
    }

    /** A new chat message goes to every connection of the group's members. */
    void chatMessage(JsonObject m) {
        JsonObject g = srv.row("groups", str(m, "group"));
        if (g == null) return;
        Set<String> members = srv.memberIds(g);
        for (Conn c : conns) {
            if (c.user == null || !members.contains(c.user)) continue;
            JsonObject content = chatMessageOut(m, c.user);
            content.addProperty("chat", "Group" + str(m, "group"));
            c.send(100, obj("channel", "chat_messages", "content", content));
        }
    }
    //endregion

    JsonObject chatMessageOut(JsonObject m, String forUser) {
        JsonObject u = srv.row("users", str(m, "from"));
        return obj("_id", str(m, "_id"), "created_at", date(m.get("at").getAsLong()), "from", str(m, "from"),
                "type", str(m, "type"), "content", str(m, "content"), "hasRead", forUser.equals(str(m, "from")),
                "displayName", u != null ? str(u, "display_name") : "");
    }

    JsonObject chatMember(String userId) {
        JsonObject u = srv.row("users", userId);
        JsonElement image = u == null ? null : u.get("preview_image");
        return obj("_id", userId, "display_name", u != null ? str(u, "display_name") : "",
                "preview_image", image != null ? image.toString() : null);
    }

    boolean online(String userId) {
        for (Conn c : conns) if (userId.equals(c.user)) return true;
        return false;
    }

    void onlineChanged(String userId, boolean online) {
        JsonObject push = obj("channel", "online_states", "message", obj("user", userId, "online", online));
        for (Conn c : conns) if (c.watched.contains(userId)) c.send(100, push);
    }

    class Conn implements Runnable {
        final SSLSocket socket;
        volatile String user;
        String device;
        volatile String group;
        JsonObject lastLocation;
        final Set<String> watched = new HashSet<>();
        private OutputStream out;

        Conn(SSLSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.startHandshake();
                out = socket.getOutputStream();
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder buf = new StringBuilder();
                char[] chunk = new char[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.append(chunk, 0, n);
                    for (String[] frame; (frame = nextFrame(buf)) != null; ) {
                        synchronized (srv) {
                            handle(frame[0], frame[1]);
                        }
                    }
                }
            } catch (Exception ignored) {
                // the client went away
            } finally {
                synchronized (srv) {
                    close();
                }
            }
        }

        void close() {
            if (!conns.remove(this)) return;
            if (group != null) leaveGroup("interrupted");
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            if (user != null && !online(user)) onlineChanged(user, false);
        }

        synchronized void send(int code, JsonObject payload) {
            if (out == null) return;
            try {
                out.write((code + " / " + payload + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }

        void fail(String requestId, int code, String name, String message) {
            send(code, obj("request_id", requestId, "error", obj("name", name, "code", code, "message", message)));
        }

        void ok(String requestId, Object message) {
            send(200, obj("request_id", requestId, "message", message));
        }

        void leaveGroup(String how) {
            String gid = group;
            group = null;
            lastLocation = null;
            JsonObject push = obj("channel", "connections", "type", how, "userID", user, "date", date(now()));
            for (Conn c : conns) if (c != this && gid != null && gid.equals(c.group)) c.send(100, push);
        }

        void handle(String route, String json) {
            JsonObject d = new JsonParser().parse(json).getAsJsonObject();
            String rid = str(d, "request_id");
            if (route.equals("auth")) {
                JsonObject s = srv.row("sessions", str(d, "token"));
                if (s == null) {
                    fail(rid, 401, "NoSession", "unknown session");
                } else if (s.get("expires").getAsLong() < now()) {
                    fail(rid, 401, "SessionExpired", "session expired");
                } else {
                    boolean wasOnline = online(str(s, "user"));
                    user = str(s, "user");
                    device = str(d, "deviceUUID");
                    ok(rid, "authenticated");
                    if (!wasOnline) onlineChanged(user, true);
                }
                return;
            }
            if (user == null) {
                fail(rid, 401, "NoSession", "authenticate first");
                return;
            }
            switch (route) {
                case "groups/subscribe": {
                    String gid = str(d, "groupID");
                    JsonObject g = srv.row("groups", gid);
                    if (g == null || "deleted".equals(str(g, "state"))) {
                        fail(rid, 404, "NotFound", "no such group");
                    } else if (!srv.isMember(g, user)) {
                        fail(rid, 403, "MemberPermissionNeeded", "not a member");
                    } else if (gid.equals(group)) {
                        fail(rid, 409, "AlreadyExists", "already subscribed");
                    } else {
                        if (group != null) leaveGroup("disconnected");
                        for (Conn c : conns) {
                            // the same account tracking this group from another device is thrown out
                            if (c != this && user.equals(c.user) && gid.equals(c.group) && device != null && !device.equals(c.device)) {
                                c.send(100, obj("channel", "throwouts", "message", obj("group_id", gid, "new_device", device)));
                                c.leaveGroup("disconnected");
                            }
                        }
                        group = gid;
                        ok(rid, "subscribed");
                        JsonObject push = obj("channel", "connections", "type", "connected", "userID", user, "date", date(now()));
                        for (Conn c : conns) {
                            if (c == this || !gid.equals(c.group)) continue;
                            c.send(100, push);
                            send(100, obj("channel", "connections", "type", "connected", "userID", c.user, "date", date(now())));
                            if (c.lastLocation != null) send(100, obj("channel", "locations", "type", "locationupdate", "userID", c.user, "location", c.lastLocation));
                        }
                    }
                    break;
                }
                case "groups/unsubscribe":
                    if (group != null && group.equals(str(d, "groupID"))) leaveGroup("disconnected");
                    ok(rid, "unsubscribed");
                    break;
                case "locationupdate": {
                    JsonObject loc = JoinrServer.child(d, "location");
                    if (group == null) {
                        fail(rid, 409, "Conflict", "not subscribed to a group");
                    } else if (!loc.has("latitude") || !loc.has("longitude")) {
                        fail(rid, 400, "InvalidParameters", "latitude and longitude needed");
                    } else {
                        lastLocation = loc;
                        srv.trackedLocation(user, group, loc);
                        JsonObject push = obj("channel", "locations", "type", "locationupdate", "userID", user, "location", loc);
                        for (Conn c : conns) if (c != this && group.equals(c.group)) c.send(100, push);
                        ok(rid, "ok");
                    }
                    break;
                }
                case "users/onlinestates/subscribe": {
                    JsonArray online = new JsonArray();
                    for (JsonElement e : JoinrServer.list(d, "users")) {
                        watched.add(e.getAsString());
                        if (online(e.getAsString())) online.add(e.getAsString());
                    }
                    ok(rid, obj("users", online));
                    break;
                }
                case "users/onlinestates/unsubscribe":
                    for (JsonElement e : JoinrServer.list(d, "users")) watched.remove(e.getAsString());
                    ok(rid, "ok");
                    break;
                case "getMessages":
                    send(200, chats(str(d, "since"), str(d, "chat_id"), rid));
                    break;
                case "sendMessage": {
                    String chat = str(d, "chat"), type = str(d, "type"), content = str(d, "content");
                    JsonObject g = chat != null && chat.startsWith("Group") ? srv.row("groups", chat.substring(5)) : null;
                    if (g == null) {
                        fail(rid, 404, "NotFound", "no such chat");
                    } else if (!srv.isMember(g, user)) {
                        fail(rid, 403, "MemberPermissionNeeded", "not a member");
                    } else if (content == null || !("text".equals(type) || "audio".equals(type) || "ping".equals(type))) {
                        fail(rid, 400, "InvalidParameters", "content and type text, audio or ping needed");
                    } else {
                        ok(rid, chatMessageOut(srv.chat(str(g, "_id"), srv.id(), user, type, content), user));
                    }
                    break;
                }
                default:
                    fail(rid, 404, "NotFound", "unknown route " + route);
            }
        }

        /** The getMessages answer: "chats" first (the app recognises it by its start), then request_id. */
        JsonObject chats(String since, String chatId, String rid) {
            long from = JoinrServer.parseDate(since);
            JsonArray chats = new JsonArray();
            for (JsonObject g : new ArrayList<>(srv.table("groups").values())) {
                String target = "Group" + str(g, "_id");
                if ("deleted".equals(str(g, "state")) || !srv.isMember(g, user) || (chatId != null && !chatId.equals(target))) continue;
                JsonArray members = new JsonArray(), messages = new JsonArray();
                for (String m : srv.memberIds(g)) members.add(chatMember(m));
                for (JsonObject m : srv.table("chat").values()) {
                    if (str(g, "_id").equals(str(m, "group")) && m.get("at").getAsLong() > from) messages.add(chatMessageOut(m, user));
                }
                chats.add(obj("target", target, "type", "group", "creator", chatMember(str(g, "owner")), "members", members, "messages", messages));
            }
            return obj("chats", chats, "request_id", rid);
        }
    }

    /** Cuts "<route> / {…}" off the front of buf once its JSON object is complete; null if not yet. */
    static String[] nextFrame(StringBuilder buf) {
        int sep = buf.indexOf(" / ");
        if (sep < 0) return null;
        int start = buf.indexOf("{", sep);
        if (start < 0) return null;
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            if (inString) {
                if (ch == '\\') i++;
                else if (ch == '"') inString = false;
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                String[] frame = {buf.substring(0, sep).trim(), buf.substring(start, i + 1)};
                buf.delete(0, i + 1);
                return frame;
            }
        }
        return null;
    }
}
