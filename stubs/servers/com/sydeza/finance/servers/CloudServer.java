// Replacement for the cloud server (the Dropbox API v2 hosts api.dropboxapi.com,
// content.dropboxapi.com and notify.dropboxapi.com), which can't be had: it runs on 127.0.0.1 and a
// free port and keeps the files in a folder on this machine. It answers the calls that
// dropbox-core-sdk 3.1.5 makes for the app's jobs: files/list_folder, list_folder/continue,
// list_folder/get_latest_cursor, list_folder/longpoll, files/upload, files/download,
// files/delete_v2 and users/get_current_account. Calls need the bearer token that it was made
// with (longpoll, as on the real notify host, needs none). The app is pointed at it by the system
// property com.sydeza.finance.cloudServer.
package com.sydeza.finance.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mRoot;
    private final String mToken;
    /** Counts the changes; a cursor holds the count that its listing saw. */
    private long mVersion = 1;
    /** The count at the last change of each path (lower case) that has changed, and its own spelling. */
    private final Map<String, Long> mChangedAt = new HashMap<>();
    private final Map<String, String> mDisplay = new HashMap<>();

    public CloudServer(File root, String token) throws IOException {
        mRoot = root;
        mToken = token;
        mRoot.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/2/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** The base URL for com.sydeza.finance.cloudServer. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The access token the calls must bear (what the sign-in stand-in hands out). */
    public String token() {
        return mToken;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring(3);
            byte[] body = readAll(ex.getRequestBody());
            if (!route.equals("files/list_folder/longpoll")
                    && !("Bearer " + mToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/")
                        .put("error", tag("invalid_access_token")));
                return;
            }
            switch (route) {
                case "users/get_current_account": account(ex); break;
                case "files/list_folder": listFolder(ex, new JSONObject(text(body))); break;
                case "files/list_folder/continue": listContinue(ex, new JSONObject(text(body))); break;
                case "files/list_folder/get_latest_cursor": latestCursor(ex, new JSONObject(text(body))); break;
                case "files/list_folder/longpoll": longpoll(ex, new JSONObject(text(body))); break;
                case "files/upload": upload(ex, new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")), body); break;
                case "files/download": download(ex, new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"))); break;
                case "files/delete_v2": delete(ex, new JSONObject(text(body))); break;
                default: sendText(ex, 400, "Unknown route: " + route);
            }
        } catch (JSONException e) {
            sendText(ex, 400, "Bad argument: " + e.getMessage());
        } catch (InterruptedException e) {
            sendText(ex, 500, "Stopped");
        } finally {
            ex.close();
        }
    }

    private void account(HttpExchange ex) throws IOException, JSONException {
        String user = System.getProperty("user.name", "user");
        JSONObject name = new JSONObject().put("given_name", user).put("surname", "").put("familiar_name", user)
                .put("display_name", user).put("abbreviated_name", user.substring(0, 1).toUpperCase(Locale.ROOT));
        StringBuilder id = new StringBuilder("dbid:");
        while (id.length() < 40) id.append(Integer.toHexString(Math.abs(mToken.hashCode())));
        // The account is made up, not looked up. Its id is "dbid:" (5 characters) followed by the
        // token hash's hex, repeated and cut to 40 characters, so the same token always gives the
        // same id.
        send(ex, 200, new JSONObject().put("account_id", id.substring(0, 40)).put("name", name)
                .put("email", user + "@127.0.0.1").put("email_verified", true).put("disabled", false)
                .put("locale", "en").put("referral_link", url()).put("is_paired", false)
                .put("account_type", tag("basic"))
                .put("root_info", tag("user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
    }

    private synchronized void listFolder(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        String path = arg.getString("path");
        File dir = file(path);
        if (!dir.isDirectory()) {
            notFound(ex, "path", "path");
            return;
        }
        JSONArray entries = new JSONArray();
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                entries.put(metadata(path + "/" + child.getName()));
        // The whole folder comes back in one reply and has_more is always false, whereas the real
        // server pages a large listing and then answers has_more true; the recursive and
        // include_deleted arguments are ignored here, so only direct children are listed.
        send(ex, 200, new JSONObject().put("entries", entries).put("cursor", cursor(path)).put("has_more", false));
    }

    /** The entries of the cursor's folder changed since its listing, deleted ones included. */
    private synchronized void listContinue(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        String[] cursor = arg.getString("cursor").split("\n", 2);
        long seen = Long.parseLong(cursor[0]);
        JSONArray entries = new JSONArray();
        for (String path : changedSince(cursor[1], seen))
            entries.put(metadata(path));
        // The new cursor is the current change count, a newline, then the folder path. Only
        // changes to direct children of that folder are reported, never deeper ones.
        send(ex, 200, new JSONObject().put("entries", entries).put("cursor", cursor(cursor[1])).put("has_more", false));
    }

    private synchronized void latestCursor(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        String path = arg.getString("path");
        if (!file(path).isDirectory())
            notFound(ex, "path", "path");
        else
            send(ex, 200, new JSONObject().put("cursor", cursor(path)));
    }

    /** Waits until the cursor's folder changes or the timeout (30 s unless given) passes. */
    private synchronized void longpoll(HttpExchange ex, JSONObject arg) throws IOException, JSONException, InterruptedException {
        String[] cursor = arg.getString("cursor").split("\n", 2);
        long seen = Long.parseLong(cursor[0]);
        long end = System.currentTimeMillis() + 1000 * arg.optLong("timeout", 30);
        while (changedSince(cursor[1], seen).isEmpty() && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        // The reply never carries the backoff field that the real notify host may add. A timeout
        // ends with changes false.
        send(ex, 200, new JSONObject().put("changes", !changedSince(cursor[1], seen).isEmpty()));
    }

    private synchronized void upload(HttpExchange ex, JSONObject arg, byte[] body) throws IOException, JSONException {
        String path = arg.getString("path");
        Object mode = arg.opt("mode");
        String tag = mode instanceof JSONObject ? ((JSONObject) mode).getString(".tag") : String.valueOf(mode);
        File file = file(path);
        // A mode other than overwrite on an existing file gets a plain-text 400 here. The real
        // server answers with a 409 path conflict route error, or renames the upload when
        // autorename is asked.
        if (!tag.equals("overwrite") && file.exists()) {
            sendText(ex, 400, "Only the overwrite mode replaces a file here");
            return;
        }
        for (String parent = parentOf(path); !file(parent).exists(); parent = parentOf(parent))
            changed(parent);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        changed(path);
        send(ex, 200, metadata(path));
    }

    private synchronized void download(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        String path = arg.getString("path");
        File file = file(path);
        if (!file.isFile()) {
            notFound(ex, "path", "path");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        JSONObject meta = metadata(path);
        meta.remove(".tag");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        StringBuilder result = new StringBuilder();
        for (char c : meta.toString().toCharArray())
            result.append(c < 0x7f ? String.valueOf(c) : String.format(Locale.ROOT, "\\u%04x", (int) c));
        ex.getResponseHeaders().set("Dropbox-API-Result", result.toString());
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    private synchronized void delete(HttpExchange ex, JSONObject arg) throws IOException, JSONException {
        String path = arg.getString("path");
        File file = file(path);
        if (!file.exists()) {
            notFound(ex, "path_lookup", "path_lookup");
            return;
        }
        JSONObject meta = metadata(path);
        deleteTree(file);
        changed(path);
        send(ex, 200, new JSONObject().put("metadata", meta));
    }

    //region Helpers
    /** Paths are matched without regard to case, as on the real server. */
    private File file(String path) {
        File file = mRoot;
        for (String name : path.split("/")) {
            if (name.isEmpty())
                continue;
            File next = new File(file, name);
            String[] names = file.list();
            for (String existing : names != null ? names : new String[0])
                if (existing.equalsIgnoreCase(name))
                    next = new File(file, existing);
            file = next;
        }
        return file;
    }

    private JSONObject metadata(String path) throws JSONException {
        File file = file(path);
        JSONObject meta = tag(file.isDirectory() ? "folder" : file.isFile() ? "file" : "deleted")
                .put("name", file.getName()).put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
        if (file.exists())
            meta.put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        if (file.isFile()) {
            Long at = mChangedAt.get(path.toLowerCase(Locale.ROOT));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Both times come from the local file's modification time, so a client_modified sent
            // with the upload is ignored, unlike on the real server, which keeps it.
            String modified = format.format(new Date(file.lastModified()));
            meta.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format(Locale.ROOT, "%09x%x", file.lastModified(), at == null ? 0 : at)).put("size", file.length());
        }
        return meta;
    }

    private void changed(String path) {
        mVersion++;
        mChangedAt.put(path.toLowerCase(Locale.ROOT), mVersion);
        mDisplay.put(path.toLowerCase(Locale.ROOT), path);
        notifyAll();
    }

    /** The paths in the folder that changed after the count seen, in their own spelling. */
    private List<String> changedSince(String folder, long seen) {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Long> change : mChangedAt.entrySet())
            if (change.getValue() > seen && parentOf(change.getKey()).equals(folder.toLowerCase(Locale.ROOT)))
                paths.add(mDisplay.get(change.getKey()));
        return paths;
    }

    private String cursor(String path) {
        return mVersion + "\n" + path;
    }

    private static String parentOf(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    /** The route error for a path that is not there, e.g. {".tag":"path","path":{".tag":"not_found"}}. */
    private static void notFound(HttpExchange ex, String tag, String field) throws IOException, JSONException {
        send(ex, 409, new JSONObject().put("error_summary", tag + "/not_found/")
                .put("error", tag(tag).put(field, tag("not_found"))));
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }

    private static void sendText(HttpExchange ex, int code, String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
    //endregion
}
