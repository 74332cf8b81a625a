// Stand-in for the Dropbox API v2 servers (api.dropboxapi.com / content.dropboxapi.com), which
// can't be reached here: a small HTTP server on 127.0.0.1 for one account, whose Dropbox is a local
// folder. It answers the routes the app calls (users/get_current_account, files/list_folder,
// files/upload) from that folder; the app's Dropbox SDK is pointed at it by the Java system
// property "dropbox.server" (see DropboxProvider). Started by tests and runs, never by the app.
package com.dropbox.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer {

    private final File root;
    private final String displayName;
    private final String email;
    private final String accountId;
    private final String token;
    private final HttpServer server;

    /**
     * Serves the account of displayName and email, whose files are those in root. The account's
     * access token, as the OAuth page would hand it to the app, is token().
     */
    public DropboxServer(File root, String displayName, String email) throws IOException {
        this.root = root;
        this.displayName = displayName;
        this.email = email;
        root.mkdirs();
        accountId = "dbid:" + randomHex(35);
        token = randomHex(64);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", "Error in call: " + e.getMessage());
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The server's address, for "dropbox.server": http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String token() {
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            JSONObject error = new JSONObject().put(".tag", "invalid_access_token");
            send(exchange, 401, "application/json", new JSONObject()
                    .put("error_summary", "invalid_access_token/").put("error", error).toString());
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        if ("/2/users/get_current_account".equals(path)) {
            sendJson(exchange, account());
        } else if ("/2/files/list_folder".equals(path)) {
            listFolder(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if ("/2/files/upload".equals(path)) {
            upload(exchange, new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")), body);
        } else {
            send(exchange, 404, "text/plain", "Unknown route: " + path);
        }
    }

    private JSONObject account() throws JSONException {
        String[] names = displayName.split(" ", 2);
        String surname = names.length > 1 ? names[1] : "";
        JSONObject name = new JSONObject()
                .put("given_name", names[0])
                .put("surname", surname)
                .put("familiar_name", names[0])
                .put("display_name", displayName)
                .put("abbreviated_name", names[0].substring(0, 1) + (surname.isEmpty() ? "" : surname.substring(0, 1)));
        return new JSONObject()
                .put("account_id", accountId)
                .put("name", name)
                .put("email", email)
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", "en")
                .put("referral_link", url() + "/referrals/" + accountId.substring(5, 15))
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"));
    }

    /** The entries directly in the folder at "path" ("" is the root), files and folders. */
    private void listFolder(HttpExchange exchange, JSONObject arg) throws IOException, JSONException {
        // A path of "/" resolves to root and is listed, while the Dropbox API wants the root as ""
        // and rejects "/"; any "recursive" flag is ignored, so only direct children come back.
        File folder = resolve(arg.getString("path"));
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            pathError(exchange, new JSONObject().put(".tag", "not_found"), "path/not_found/");
            return;
        }
        JSONArray entries = new JSONArray();
        for (File child : children) {
            entries.put(metadata(child));
        }
        // has_more is always false, so the whole folder comes in one answer, while Dropbox may
        // page a large folder through files/list_folder/continue using the cursor.
        sendJson(exchange, new JSONObject()
                .put("entries", entries)
                .put("cursor", Long.toHexString(folder.lastModified()) + children.length)
                .put("has_more", false));
    }

    /** Writes the body to "path"; mode "add" (the default) leaves an existing file and answers a conflict. */
    private void upload(HttpExchange exchange, JSONObject arg, byte[] body) throws IOException, JSONException {
        File file = resolve(arg.getString("path"));
        Object mode = arg.opt("mode");
        // Any mode other than "overwrite" is handled as "add", including "update", which Dropbox
        // applies as an overwrite when the given rev matches the file's; autorename is ignored
        // too, where Dropbox would rename the file instead of answering with a conflict.
        String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).getString(".tag") : mode == null ? "add" : mode.toString();
        if (file == null || file.equals(root)) {
            pathError(exchange, new JSONObject().put(".tag", "malformed_path"), "path/malformed_path/");
            return;
        }
        if (file.exists() && !"overwrite".equals(modeTag)) {
            JSONObject conflict = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file");
            JSONObject reason = new JSONObject().put(".tag", "conflict").put("conflict", conflict);
            JSONObject error = new JSONObject().put(".tag", "path").put("reason", reason)
                    .put("upload_session_id", randomHex(16));
            send(exchange, 409, "application/json", new JSONObject()
                    .put("error_summary", "path/conflict/" + conflict.getString(".tag") + "/")
                    .put("error", error).toString());
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        sendJson(exchange, metadata(file));
    }

    private JSONObject metadata(File file) throws JSONException {
        String display = "/" + root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        JSONObject entry = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", display.toLowerCase(Locale.ROOT))
                .put("path_display", display);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // client_modified is always the file's time on disk, while Dropbox keeps the
            // client_modified given in the upload argument when there is one.
            entry.put("client_modified", modified)
                    .put("server_modified", modified)
                    .put("rev", String.format(Locale.ROOT, "%09x", file.lastModified()))
                    .put("size", file.length());
        }
        return entry;
    }

    /** The file that a Dropbox path names inside root, or null for a path outside it. */
    private File resolve(String path) throws IOException {
        if (!path.isEmpty() && !path.startsWith("/")) {
            return null;
        }
        // Lookup follows the local file system's case rules, whereas Dropbox paths are
        // case-insensitive, so on a case-sensitive disk "/A.txt" and "/a.txt" are different files
        // here.
        File file = new File(root, path).getCanonicalFile();
        String base = root.getCanonicalPath();
        return file.getPath().equals(base) || file.getPath().startsWith(base + File.separator) ? file : null;
    }

    private static void pathError(HttpExchange exchange, JSONObject lookupError, String summary)
            throws IOException, JSONException {
        JSONObject error = new JSONObject().put(".tag", "path").put("path", lookupError);
        send(exchange, 409, "application/json",
                new JSONObject().put("error_summary", summary).put("error", error).toString());
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String randomHex(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
