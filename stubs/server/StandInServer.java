/*
 * Server stand-in: the app's own server can't be had here, so this small HTTP server on this machine
 * answers the userApi requests that the screens make. Every answer is computed from the request and
 * from data.json beside this file (users, videos, live videos), whose state it keeps in memory.
 * The tests start it in-process; the README says how to run it alone.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
    /** The port that the app's URLUtils.base points at. */
    public static final int PORT = 8917;
    public static final String DATA = "stubs/server/data.json";
    private static final int PAGE = 12;

    private final HttpServer http;
    private final JsonObject data;
    /** The token of each logged-in user, by user id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Uploaded pictures, by name. */
    private final Map<String, byte[]> images = new HashMap<>();

    /** Serves the data of the given file, data.json beside this one or a test's own. */
    public StandInServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new StandInServer(port, DATA);
        System.out.println("Server stand-in listening on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = null;
        byte[] body = path.startsWith("/images/") ? images.get(path.substring("/images/".length())) : null;
        if (path.startsWith("/userApi/")) {
            try {
                reply = answer(path.substring("/userApi/".length()), exchange);
            } catch (Exception e) {
                reply = refusal("Bad request: " + e.getMessage());
            }
        }
        if (reply != null)
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply != null ? "application/json" : "image/jpeg");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    /** The reply to one call, or null for a call this server doesn't know. */
    private JsonObject answer(String call, HttpExchange exchange) throws Exception {
        JsonObject request = new JsonObject();
        byte[] picture = null;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type != null && type.startsWith("multipart/")) {
            for (FileItemIterator items = new FileUpload().getItemIterator(form(type, body)); items.hasNext(); ) {
                FileItemStream item = items.next();
                byte[] content = item.openStream().readAllBytes();
                if (item.isFormField())
                    request.addProperty(item.getFieldName(), new String(content, StandardCharsets.UTF_8));
                else
                    picture = content;
            }
        } else if (body.length > 0) {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } else if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                request.addProperty(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        if (call.equals("login"))
            return login(request);

        String id = text(request, "id");
        JsonObject user = null;
        for (JsonElement each : users())
            if (text(each.getAsJsonObject(), "id").equals(id))
                user = each.getAsJsonObject();
        if (user == null || !text(request, "token").equals(tokens.get(id))) {
            JsonObject refusal = refusal("Your login has expired, please log in again");
            refusal.addProperty("error_code", 104);
            return refusal;
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        JsonObject reply = reply(true);
        switch (call) {
            case "userDetails":
                for (String key : new String[]{"name", "email", "mobile"})
                    reply.add(key, user.get(key));
                reply.addProperty("picture", text(user, "picture").isEmpty() ? "" : host + text(user, "picture"));
                return reply;
            case "searchVideo":
                JsonArray found = new JsonArray();
                String key = text(request, "key").toLowerCase(Locale.ROOT);
                for (JsonElement video : data.getAsJsonArray("videos"))
                    if (text(video.getAsJsonObject(), "title").toLowerCase(Locale.ROOT).contains(key))
                        found.add(withImage(video, "default_image", host));
                reply.add("data", found);
                return reply;
            case "liveVideos":
                JsonArray live = data.getAsJsonArray("live_videos"), page = new JsonArray();
                for (int i = Integer.parseInt(text(request, "skip")); i >= 0 && i < live.size() && page.size() < PAGE; i++)
                    page.add(withImage(live.get(i), "image", host));
                reply.add("data", page);
                return reply;
            case "updateProfile":
                for (String field : new String[]{"name", "email", "mobile", "device_token"})
                    user.addProperty(field, text(request, field));
                if (picture != null) {
                    String name = "user" + id + "-" + (images.size() + 1) + ".jpg";
                    images.put(name, picture);
                    user.addProperty("picture", name);
                }
                reply.addProperty("message", "Profile updated");
                return reply;
            case "settings":
                String status = text(request, "status");
                user.addProperty("push_status", status);
                reply.addProperty("message", status.equals("1") ? "Notifications turned on" : "Notifications turned off");
                reply.addProperty("push_status", status);
                return reply;
            case "deleteAccount":
                if (text(user, "login_by").equals("manual") && !text(user, "password").equals(text(request, "password")))
                    return refusal("The password is wrong");
                users().remove(user);
                tokens.remove(id);
                reply.addProperty("message", "Your account is deleted");
                return reply;
            default:
                return null;
        }
    }

    private JsonObject login(JsonObject request) {
        for (JsonElement each : users()) {
            JsonObject user = each.getAsJsonObject();
            if (text(user, "email").equalsIgnoreCase(text(request, "email")) && text(user, "login_by").equals(text(request, "login_by"))
                    && !text(user, "password").isEmpty() && text(user, "password").equals(text(request, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(text(user, "id"), token);
                JsonObject reply = reply(true);
                reply.add("id", user.get("id"));
                reply.addProperty("token", token);
                reply.add("push_status", user.get("push_status"));
                return reply;
            }
        }
        return refusal("The email or password is wrong");
    }

    private JsonArray users() {
        return data.getAsJsonArray("users");
    }

    /** A copy of a video whose image name is replaced by the image's address. */
    private static JsonObject withImage(JsonElement video, String field, String host) {
        JsonObject copy = video.getAsJsonObject().deepCopy();
        copy.addProperty(field, host + text(copy, field));
        return copy;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject reply(boolean success) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success ? "true" : "false");
        return reply;
    }

    /** A refused request; the screens read its text as "error" or as "error_messages". */
    private static JsonObject refusal(String message) {
        JsonObject reply = reply(false);
        reply.addProperty("error", message);
        reply.addProperty("error_messages", message);
        return reply;
    }

    /** A multipart body as commons-fileupload reads it. */
    private static UploadContext form(final String type, final byte[] body) {
        return new UploadContext() {
            public long contentLength() {
                return body.length;
            }

            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return type;
            }

            @Deprecated
            public int getContentLength() {
                return body.length;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
    }
}
