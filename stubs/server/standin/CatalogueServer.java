/*
 * Stand-in for the app's server, which can't be had: a small HTTP server on loopback (the JDK's
 * com.sun.net.httpserver, on a free port) that answers the app's requests from a catalogue file
 * that its caller names (see sample-catalogue.json beside this folder). The activation login is the
 * app's subscription check: it always refuses, and carries the catalogue's update notice if any.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogueServer {
    /** Every request's path and query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final JsonObject catalogue;
    private final File folder;
    private final HttpServer server;

    public CatalogueServer(File catalogueFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(catalogueFile.toPath(), StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        }
        folder = catalogueFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** This server's address wrapped the way the app unwraps Global.SERVER_URL. */
    public String wrappedAddress() {
        return wrap(address());
    }

    /** An address wrapped the way the app unwraps Global.SERVER_URL: ten characters and Base64, twice. */
    public static String wrap(String address) {
        Base64.Encoder base64 = Base64.getEncoder();
        String inner = "0123456789" + base64.encodeToString(address.getBytes(StandardCharsets.UTF_8));
        return "0123456789" + base64.encodeToString(inner.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8")));
        Object answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), parameters(query));
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] body = new byte[0];
        int status = 200;
        if (answer instanceof JsonElement) {
            body = new Gson().toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (answer instanceof File) {
            body = Files.readAllBytes(((File) answer).toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else if (answer instanceof String) {
            status = 302;
            exchange.getResponseHeaders().set("Location", (String) answer);
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                parameters.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    /** A JSON reply, a String (the stream to redirect to), an image File, or null for 404. */
    private Object answer(String path, Map<String, String> q) {
        String action = q.get("action");
        switch (path) {
            case "/android/login":
                return login();
            case "/android/live":
                if ("streams".equals(action)) {
                    return streams();
                }
                if ("link".equals(action)) {
                    return stream(find(channels(), q.get("id")));
                }
                return null;
            case "/android/epg":
                if (q.containsKey("chn")) {
                    JsonObject channel = find(channels(), q.get("chn"));
                    return channel == null ? null : epg(channel, true);
                }
                JsonObject category = find(list(catalogue, "live"), q.get("cat"));
                if (category == null) {
                    return null;
                }
                JsonArray answer = new JsonArray();
                for (JsonObject channel : list(category, "channels")) {
                    answer.add(epg(channel, false));
                }
                return answer;
            case "/android/serie":
                return serie(action, q);
            default:
                JsonObject images = catalogue.getAsJsonObject("images");
                if (images == null || !images.has(path)) {
                    return null;
                }
                File image = new File(folder, images.get(path).getAsString());
                return image.isFile() ? image : null;
        }
    }

    private JsonObject login() {
        JsonObject notice = catalogue.has("login") ? catalogue.getAsJsonObject("login") : new JsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("msg", notice.has("msg") ? notice.get("msg").getAsString() : "Invalid activation code");
        if (notice.has("alert")) {
            for (String name : new String[]{"alert", "alertTitle", "alertMsg", "alertUrl"}) {
                answer.add(name, notice.get(name));
            }
        }
        return answer;
    }

    private JsonArray streams() {
        JsonArray answer = new JsonArray();
        for (JsonObject category : list(catalogue, "live")) {
            JsonArray channels = new JsonArray();
            for (JsonObject channel : list(category, "channels")) {
                channels.add(idName(channel));
            }
            JsonObject item = idName(category);
            item.add("list", channels);
            answer.add(item);
        }
        return answer;
    }

    /** The programme on now and the one after it by the clock; only the current one for a category. */
    private JsonObject epg(JsonObject channel, boolean withNext) {
        long now = System.currentTimeMillis() / 1000;
        List<JsonObject> programmes = list(channel, "programmes");
        programmes.sort(Comparator.comparingLong(p -> p.get("start").getAsLong()));
        JsonObject answer = new JsonObject();
        if (!withNext) {
            answer.addProperty("id", channel.get("id").getAsInt());
        }
        for (int i = 0; i < programmes.size(); i++) {
            JsonObject current = programmes.get(i);
            if (current.get("start").getAsLong() <= now && now < current.get("end").getAsLong()) {
                programme(answer, "C", current);
                if (withNext && i + 1 < programmes.size()) {
                    programme(answer, "N", programmes.get(i + 1));
                }
                break;
            }
        }
        return answer;
    }

    private static void programme(JsonObject answer, String which, JsonObject programme) {
        answer.addProperty("t" + which, programme.get("title").getAsString());
        answer.addProperty("s" + which, programme.get("start").getAsLong());
        answer.addProperty("e" + which, programme.get("end").getAsLong());
        answer.addProperty("d" + which, programme.has("desc") ? programme.get("desc").getAsString() : "");
    }

    private Object serie(String action, Map<String, String> q) {
        List<JsonObject> categories = list(catalogue, "series");
        List<JsonObject> series = new ArrayList<>();
        for (JsonObject category : categories) {
            series.addAll(list(category, "series"));
        }
        JsonArray answer = new JsonArray();
        if ("categories".equals(action)) {
            if ("0".equals(q.get("pid"))) {
                categories.forEach(c -> answer.add(idName(c)));
                return answer;
            }
            JsonObject category = find(categories, q.get("pid"));
            if (category == null) {
                return null;
            }
            list(category, "series").forEach(s -> answer.add(idName(s)));
            return answer;
        }
        if ("infoSerie".equals(action)) {
            JsonObject serie = find(series, q.get("id"));
            if (serie == null) {
                return null;
            }
            JsonObject info = new JsonObject();
            info.addProperty("nm", serie.get("name").getAsString());
            for (String name : new String[]{"genre", "cast", "date", "director", "plot", "cover"}) {
                info.addProperty(name, serie.has(name) ? serie.get(name).getAsString() : "");
            }
            answer.add(info);
            return answer;
        }
        if ("link".equals(action)) {
            List<JsonObject> episodes = new ArrayList<>();
            for (JsonObject serie : series) {
                list(serie, "seasons").forEach(season -> episodes.addAll(list(season, "episodes")));
            }
            return stream(find(episodes, q.get("id")));
        }
        JsonObject serie = find(series, q.get("pid"));
        if (serie == null) {
            return null;
        }
        List<JsonObject> seasons = list(serie, "seasons");
        seasons.sort(Comparator.comparingInt(s -> s.get("number").getAsInt()));
        if ("infoSeason".equals(action)) {
            for (JsonObject season : seasons) {
                JsonObject item = new JsonObject();
                item.addProperty("id", season.get("id").getAsInt());
                answer.add(item);
            }
            return answer;
        }
        if ("infoEpisode".equals(action)) {
            for (JsonObject season : seasons) {
                for (JsonObject episode : list(season, "episodes")) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", episode.get("id").getAsInt());
                    item.addProperty("sz", season.get("number").getAsInt());
                    item.addProperty("ep", episode.get("number").getAsInt());
                    item.addProperty("nm", episode.get("name").getAsString());
                    item.addProperty("onm", episode.has("originalName") ? episode.get("originalName").getAsString() : "");
                    answer.add(item);
                }
            }
            return answer;
        }
        return null;
    }

    private List<JsonObject> channels() {
        List<JsonObject> channels = new ArrayList<>();
        list(catalogue, "live").forEach(category -> channels.addAll(list(category, "channels")));
        return channels;
    }

    private static String stream(JsonObject item) {
        return item == null ? null : item.get("stream").getAsString();
    }

    private static JsonObject idName(JsonObject item) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", item.get("id").getAsInt());
        answer.addProperty("nm", item.get("name").getAsString());
        return answer;
    }

    private static List<JsonObject> list(JsonObject parent, String name) {
        List<JsonObject> items = new ArrayList<>();
        if (parent.has(name)) {
            parent.getAsJsonArray(name).forEach(item -> items.add(item.getAsJsonObject()));
        }
        return items;
    }

    private static JsonObject find(List<JsonObject> items, String id) {
        for (JsonObject item : items) {
            if (item.get("id").getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
