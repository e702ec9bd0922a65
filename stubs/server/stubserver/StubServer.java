/*
 * Stand-in for the app's REST server (not part of the app): a small HTTP server for the start
 * (AppStart) and the tests. It loads its users, areas, forms and known survivors from
 * stubs/seed.json (or the file named by -Dstub.seed), checks logins, issues tokens, and keeps in
 * memory the survivors, form records and values it is sent. Routes, as the app calls them:
 *   POST /api/Users/authenticate                 {"username","password"} -> {"id","userName","nomComplet","changePwd","token"}
 *   GET  /api/Forms?template=0                   -> {"forms","groups","fields","valeursPredefinies"}
 *   GET  /api/V2/Areas/ByType/{type}             -> [{"areaId","idParent","idAreaType","name","code","details"}]
 *   POST /pos-admin/api/user/changePassword/{id} {"newPassword"} -> {"status":"200"|"201","message"}
 *   POST /api/Victims                            a Victim (Gson keys victimId, fullName, ...) -> the stored survivor
 *   POST /api/FormValues/bulk                    [values] -> the stored values
 *   POST /api/FormVictims                        a form record with "formValues" -> the record with its new "formVictimId" (and "formValuesCount")
 *   GET  /api/v2/FormVictims?code={code}         -> [{"formVictimId","idVictim","idForm","idFolder","lastupdate","createdBy"}]
 *   GET  /api/AppVersions/latest                 -> {"versionCode","versionName","size"} (text values)
 * Every route but the login needs "Authorization: Bearer <token>"; errors answer {"message": "..."}.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    private final HttpServer httpServer;
    private final JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // by id
    private final Map<String, String> tokens = new HashMap<>();               // token -> user id
    private final Map<String, JsonObject> victims = new LinkedHashMap<>();    // by victimId
    private final List<JsonObject> formVictims = new ArrayList<>();
    private final Map<String, JsonObject> formValues = new LinkedHashMap<>(); // by id
    private int lastFormVictimId;

    /** Starts on the loopback address; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        String seedFile = System.getProperty("stub.seed", "stubs/seed.json");
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users"))
            users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject().deepCopy());
        for (JsonElement victim : seed.getAsJsonArray("victims"))
            victims.put(victim.getAsJsonObject().get("victimId").getAsString(), victim.getAsJsonObject().deepCopy());
        for (JsonElement record : seed.getAsJsonArray("formVictims")) {
            formVictims.add(record.getAsJsonObject().deepCopy());
            lastFormVictimId = Math.max(lastFormVictimId, record.getAsJsonObject().get("formVictimId").getAsInt());
        }

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::exchange);
        httpServer.start();
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** What the server holds now: users (with their passwords), victims, formVictims, formValues. */
    public synchronized JsonObject snapshot() {
        JsonObject state = new JsonObject();
        state.add("users", toArray(users.values()));
        state.add("victims", toArray(victims.values()));
        state.add("formVictims", toArray(formVictims));
        state.add("formValues", toArray(formValues.values()));
        return state.deepCopy();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        Object[] reply;
        try {
            reply = answer(method, path, query, authorization, body);
        } catch (RuntimeException e) {
            reply = error(400, "Requête invalide : " + e.getMessage());
        }
        int status = (Integer) reply[0];
        byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("[serveur] " + method + " " + exchange.getRequestURI() + " -> " + status);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object[] answer(String method, String path, Map<String, String> query, String authorization, String body) {
        if (method.equals("POST") && path.equals("/api/Users/authenticate"))
            return login(JsonParser.parseString(body).getAsJsonObject());

        String userId = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
        if (userId == null)
            return error(401, "Session expirée ou invalide. Veuillez vous reconnecter.");

        if (method.equals("GET") && path.equals("/api/Forms")) {
            JsonObject configuration = new JsonObject();
            for (String key : new String[]{"forms", "groups", "fields", "valeursPredefinies"})
                configuration.add(key, seed.get(key).deepCopy());
            return reply(200, configuration);
        }
        if (method.equals("GET") && path.startsWith("/api/V2/Areas/ByType/")) {
            String type = path.substring("/api/V2/Areas/ByType/".length());
            JsonArray areas = new JsonArray();
            for (JsonElement area : seed.getAsJsonArray("areas"))
                if (area.getAsJsonObject().get("idAreaType").getAsString().equals(type))
                    areas.add(area.deepCopy());
            return reply(200, areas);
        }
        if (method.equals("POST") && path.startsWith("/pos-admin/api/user/changePassword/"))
            return changePassword(userId, decode(path.substring("/pos-admin/api/user/changePassword/".length())),
                    JsonParser.parseString(body).getAsJsonObject());
        if (method.equals("POST") && path.equals("/api/Victims"))
            return postVictim(userId, JsonParser.parseString(body).getAsJsonObject());
        if (method.equals("POST") && path.equals("/api/FormValues/bulk")) {
            JsonArray stored = new JsonArray();
            for (JsonElement value : JsonParser.parseString(body).getAsJsonArray())
                stored.add(storeValue(value.getAsJsonObject(), null));
            return reply(200, stored);
        }
        if (method.equals("POST") && path.equals("/api/FormVictims"))
            return postFormVictim(userId, JsonParser.parseString(body).getAsJsonObject());
        if (method.equals("GET") && path.equals("/api/v2/FormVictims"))
            return searchSurvivorFiles(query.get("code"));
        if (method.equals("GET") && path.equals("/api/AppVersions/latest")) {
            JsonObject version = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("appVersion").entrySet())
                version.addProperty(entry.getKey(), entry.getValue().getAsString());
            return reply(200, version);
        }
        return error(404, "Ressource introuvable : " + method + " " + path);
    }

    private Object[] login(JsonObject credentials) {
        String username = text(credentials, "username"), password = text(credentials, "password");
        for (JsonObject user : users.values()) {
            if (text(user, "userName").equals(username) && text(user, "password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, text(user, "id"));
                JsonObject answer = new JsonObject();
                answer.addProperty("id", text(user, "id"));
                answer.addProperty("userName", text(user, "userName"));
                answer.addProperty("nomComplet", text(user, "nomComplet"));
                answer.addProperty("changePwd", text(user, "changePwd"));
                answer.addProperty("token", token);
                return reply(200, answer);
            }
        }
        return error(400, "Nom d'utilisateur ou mot de passe incorrect");
    }

    // The app reads "status": "200" done, "201" refused, with a "message" it shows either way.
    private Object[] changePassword(String userId, String targetId, JsonObject data) {
        JsonObject user = users.get(targetId);
        String newPassword = text(data, "newPassword");
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("status", "201");
            answer.addProperty("message", "Utilisateur introuvable");
        } else if (!targetId.equals(userId)) {
            answer.addProperty("status", "201");
            answer.addProperty("message", "Vous ne pouvez modifier que votre propre mot de passe");
        } else if (newPassword.isEmpty()) {
            answer.addProperty("status", "201");
            answer.addProperty("message", "Le nouveau mot de passe est vide");
        } else {
            user.addProperty("password", newPassword);
            user.addProperty("changePwd", "1");
            answer.addProperty("status", "200");
            answer.addProperty("message", "Mot de passe modifié avec succès");
        }
        return reply(200, answer);
    }

    private Object[] postVictim(String userId, JsonObject victim) {
        String victimId = text(victim, "victimId");
        if (victimId.isEmpty())
            return error(400, "Le code du/de la survivant(e) est obligatoire");
        victim.remove("user");
        victim.addProperty("createdBy", userId);
        victims.put(victimId, victim);
        return reply(201, victim);
    }

    private Object[] postFormVictim(String userId, JsonObject record) {
        if (text(record, "idVictim").isEmpty())
            return error(400, "Le code du/de la survivant(e) est obligatoire");
        boolean knownForm = false;
        for (JsonElement form : seed.getAsJsonArray("forms"))
            knownForm |= !record.get("idForm").isJsonNull() && form.getAsJsonObject().get("id").getAsInt() == record.get("idForm").getAsInt();
        if (!knownForm)
            return error(400, "Formulaire inconnu : " + record.get("idForm"));

        JsonElement values = record.remove("formValues");
        record.addProperty("formVictimId", ++lastFormVictimId);
        record.addProperty("createdBy", userId);
        formVictims.add(record);
        int count = 0;
        if (values != null && values.isJsonArray()) {
            for (JsonElement value : values.getAsJsonArray()) {
                storeValue(value.getAsJsonObject(), lastFormVictimId);
                count++;
            }
        }
        JsonObject answer = record.deepCopy();
        answer.addProperty("formValuesCount", count);
        return reply(201, answer);
    }

    private JsonObject storeValue(JsonObject value, Integer formVictimId) {
        if (formVictimId != null)
            value.addProperty("idFormVictim", formVictimId);
        String id = text(value, "id");
        formValues.put(id.isEmpty() ? UUID.randomUUID().toString() : id, value);
        return value;
    }

    // The survivor code is the victim's fullName (the app keeps a random victimId).
    private Object[] searchSurvivorFiles(String code) {
        if (code == null || code.isEmpty())
            return error(400, "Le code du/de la survivant(e) est obligatoire");
        JsonArray files = new JsonArray();
        for (JsonObject record : formVictims) {
            JsonObject victim = victims.get(text(record, "idVictim"));
            if (victim == null || !(text(victim, "fullName").equals(code) || text(victim, "victimId").equals(code)))
                continue;
            JsonObject file = new JsonObject();
            for (String key : new String[]{"formVictimId", "idVictim", "idForm", "idFolder", "createdBy"})
                file.add(key, record.has(key) ? record.get(key).deepCopy() : null);
            String lastupdate = text(record, "lastupdate");
            // The app reads yyyy-MM-dd'T'HH:mm:ss
            file.addProperty("lastupdate", lastupdate.length() > 19 ? lastupdate.substring(0, 19) : lastupdate);
            files.add(file);
        }
        return reply(200, files);
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonArray toArray(Iterable<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects)
            array.add(object);
        return array;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static Object[] reply(int status, JsonElement body) {
        return new Object[]{status, body};
    }

    private static Object[] error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return reply(status, body);
    }
}
