/*
 * Stand-in for the ERP cloud that Notify Me talks to (it can't be had here): a small working HTTP
 * server on 127.0.0.1 for the tests and the README's start. It serves one app's resources from a
 * JSON data file of notifications and a folder of documents, and checks HTTP Basic auth against
 * the user and password it was started with.
 *
 *   GET  /{App}.Notifications?page=P&pageSize=N   page P (from 0) of the notifications
 *   PUT  /{App}.PerformAction                     {ActionId, NotificationType, IfsId, ...}:
 *                                                 0 follow-up, 1 and 2 the notification's actions
 *   GET  /{App}.Document?PresentationId=I&DocumentName=D   the document's bytes in Base64
 *
 * Answers are JSON arrays; an application error is [{"error":{"errorText":...}}]. A wrong user or
 * password answers 401, an unknown app 410, an unknown resource of the app 404.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {

    private final HttpServer server;
    private final String app;
    private final String authorization;
    private final List<JsonObject> notifications = new ArrayList<>();
    private final File documents;
    private final List<String> requests = new ArrayList<>();

    /**
     * @param port      0 for any free port
     * @param dataFile  a JSON array of notifications, by the app's field names
     * @param documents the folder of the documents that the notifications name
     */
    public CloudServer(int port, String app, String user, String password, File dataFile, File documents) throws IOException {
        this.app = app;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.documents = documents;
        for (JsonElement notification : JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            notifications.add(notification.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The notifications the server holds now: the data file's, as the actions changed them. */
    public synchronized List<JsonObject> getNotifications() {
        return notifications;
    }

    /** Each request's method, resource and query, in the order they came. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "[]");
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || !path.substring(0, dot).equals(app)) {
            send(exchange, 410, "[]");
            return;
        }
        Map<String, String> parameters = parameters(query);
        String resource = path.substring(dot + 1);
        String method = exchange.getRequestMethod();
        if (resource.equals("Notifications") && method.equals("GET")) {
            send(exchange, 200, page(Integer.parseInt(parameters.get("page")), Integer.parseInt(parameters.get("pageSize"))).toString());
        } else if (resource.equals("PerformAction") && method.equals("PUT")) {
            JsonObject record = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            send(exchange, 200, answer(performAction(record)).toString());
        } else if (resource.equals("Document") && method.equals("GET")) {
            send(exchange, 200, document(parameters.get("PresentationId"), parameters.get("DocumentName")).toString());
        } else {
            send(exchange, 404, "[]");
        }
    }

    private JsonArray page(int page, int pageSize) {
        JsonArray answer = new JsonArray();
        for (int i = page * pageSize; i < Math.min(notifications.size(), (page + 1) * pageSize); i++) {
            answer.add(notifications.get(i));
        }
        return answer;
    }

    /** @return the error text, or null when the action was applied */
    private String performAction(JsonObject record) {
        JsonObject notification = find("ifsId", text(record, "IfsId"), text(record, "NotificationType"));
        if (notification == null) {
            return "Notification " + text(record, "IfsId") + " of type " + text(record, "NotificationType") + " is not found";
        }
        int actionId = record.get("ActionId").getAsInt();
        if (actionId == 0) {
            if (!notification.has("hasFollowUp") || !notification.get("hasFollowUp").getAsBoolean()) {
                return "Notification " + text(notification, "ifsId") + " has no follow-up";
            }
            notification.addProperty("assignedFollowUp", true);
            return null;
        }
        if (actionId != 1 && actionId != 2) {
            return "Action " + actionId + " is not known";
        }
        String action = text(notification, "action" + actionId);
        if (action == null || action.isEmpty()) {
            return "Action " + actionId + " is not offered on notification " + text(notification, "ifsId");
        }
        notification.addProperty("state", text(notification, "action" + actionId + "StateName"));
        return null;
    }

    private JsonArray document(String presentationId, String name) throws IOException {
        JsonObject owner = find("presentationId", presentationId, null);
        if (owner == null) {
            owner = find("ifsId", presentationId, null);
        }
        File file = new File(documents, name == null ? "" : name);
        if (owner == null || !Arrays.asList(String.valueOf(text(owner, "documentNames")).split("\\^")).contains(name) || !file.isFile()) {
            return answer("Document " + name + " of " + presentationId + " is not found");
        }
        JsonObject document = new JsonObject();
        document.addProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        JsonArray answer = new JsonArray();
        answer.add(document);
        return answer;
    }

    private JsonObject find(String idField, String id, String type) {
        for (JsonObject notification : notifications) {
            if (id != null && id.equals(text(notification, idField)) && (type == null || type.equals(text(notification, "type")))) {
                return notification;
            }
        }
        return null;
    }

    private static JsonArray answer(String errorText) {
        JsonObject resource = new JsonObject();
        if (errorText != null) {
            JsonObject error = new JsonObject();
            error.addProperty("errorText", errorText);
            resource.add("error", error);
        }
        JsonArray answer = new JsonArray();
        answer.add(resource);
        return answer;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
