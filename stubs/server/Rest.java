package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the REST part of the replacement backend. Every call is a POST
 * (or a GET for the trivia questions) of JSON under the app's two REST paths (server.rest.path and
 * server.rest2.path, plus svrstat); each route's handler answers from the store, under its lock.
 * A refusal answers with the status the app reacts to and a JSON body telling why.
 */
public class Rest {

    /** One call: its JSON body, its query, and the id a path such as "users/{id}/task" holds. */
    public static class Call {
        public final JsonObject body;
        public final Map<String, String> query;
        public final String id;
        final String route;

        Call(JsonObject body, Map<String, String> query, String id, String route) {
            this.body = body;
            this.query = query;
            this.id = id;
            this.route = route;
        }

        public String string(String key) {
            return string(body, key);
        }

        public static String string(JsonObject json, String key) {
            JsonElement value = json == null ? null : json.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }

        public long number(String key) {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? 0 : value.getAsLong();
        }

        public boolean flag(String key) {
            JsonElement value = body.get(key);
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        }

        public JsonObject object(String key) {
            JsonElement value = body.get(key);
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        }

        public List<String> strings(String key) {
            return strings(body, key);
        }

        public static List<String> strings(JsonObject json, String key) {
            return strings(json.get(key));
        }

        /** The strings of a JSON array (none when the value is not one). */
        public static List<String> strings(JsonElement value) {
            List<String> strings = new ArrayList<>();
            if (value != null && value.isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray()) {
                    strings.add(element.getAsString());
                }
            }
            return strings;
        }
    }

    /** A call the server refuses, with the status the app reacts to. */
    public static class Refusal extends Exception {
        public final int status;

        public Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public interface Handler {
        JsonObject handle(Call call) throws Refusal;
    }

    private final Store store;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    public Rest(Store store, Mqtt mqtt) {
        this.store = store;
        new Accounts(store).register(this);
        new Schools(store).register(this);
        new Friends(store, mqtt).register(this);
        new Moments(store, mqtt).register(this);
        new Games(store).register(this);
    }

    /** A route: a path under the REST paths, where "{id}" stands for one segment. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void handle(HttpExchange exchange, String path) throws IOException {
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement json = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
            body = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            body = null;
        }
        int status;
        JsonObject reply;
        synchronized (store) {
            try {
                Call call = body == null ? null : call(path, body, query(exchange.getRequestURI().getRawQuery()));
                if (call == null) {
                    throw new Refusal(body == null ? 400 : 404, body == null ? "bad_json" : "no_such_call");
                }
                reply = handle(call);
                status = 200;
            } catch (Refusal refusal) {
                reply = new JsonObject();
                reply.addProperty("error", refusal.getMessage());
                status = refusal.status;
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** A body whose fields are not of the types the call takes is refused as a bad request. */
    private JsonObject handle(Call call) throws Refusal {
        try {
            return routes.get(call.route).handle(call);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new Refusal(400, "bad_request");
        }
    }

    /** The call of the route that the path matches, or null. */
    private Call call(String path, JsonObject body, Map<String, String> query) {
        String[] segments = path.split("/");
        for (String route : routes.keySet()) {
            String[] parts = route.split("/");
            if (parts.length != segments.length) {
                continue;
            }
            String id = null;
            boolean matches = true;
            for (int i = 0; i < parts.length && matches; i++) {
                if (parts[i].equals("{id}")) {
                    id = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
                } else {
                    matches = parts[i].equals(segments[i]);
                }
            }
            if (matches) {
                return new Call(body, query, id, route);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The account a call names by its "username" (or another key), refused when none has it. */
    static Store.Account user(Store store, Call call, String key) throws Refusal {
        Store.Account account = store.byUsername(call.string(key));
        if (account == null) {
            throw new Refusal(611, "account_not_found");
        }
        return account;
    }

    /** The account a call names by its phone number ("id"). */
    static Store.Account caller(Store store, Call call) throws Refusal {
        Store.Account account = store.account(call.string("id"));
        if (account == null) {
            throw new Refusal(611, "account_not_found");
        }
        return account;
    }

    /**
     * The account a Firebase ID token signs in. Firebase sign-in is a stand-in
     * (stubs/com/google/firebase/auth) with no service to check a token with: the token is taken
     * as the phone number of the user it signs in.
     */
    static Store.Account signedIn(Store store, Call call) throws Refusal {
        Store.Account account = store.account(call.string("token"));
        if (account == null) {
            throw new Refusal(401, "not_signed_in");
        }
        return account;
    }

    /** A JSON object of one property, such as {"username": ...}. */
    static JsonObject object(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }

    static JsonArray array(Iterable<String> strings) {
        JsonArray array = new JsonArray();
        for (String string : strings) {
            array.add(string);
        }
        return array;
    }
}
