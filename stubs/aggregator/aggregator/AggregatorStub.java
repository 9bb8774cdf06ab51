// Stand-in for the aggregator server (AG_ENTRY_POINT), which can't be had here: only the calls that
// the app's Lite makes, answered for real from the users it is started with.
package aggregator;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST .../login with [{"username":..,"password":..}]: 200 and a LoginToken (alias, id, level, token),
 * a new token each time, or 401 with a message.
 * POST .../users/{id}/sevents/new with header token: keeps the posted batch of events of that user
 * when the token is the user's latest (200), else 401; an unknown id gives 404.
 * Start: java aggregator.AggregatorStub PORT USER:PASSWORD... (ids 1, 2, ... in that order).
 */
public class AggregatorStub
{
    private static final Pattern EVENTS_PATH = Pattern.compile(".*/users/([^/]+)/sevents/new");

    private final HttpServer server;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> ids = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, List<JsonArray>> batches = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    public AggregatorStub(int port, Map<String, String> users) throws IOException
    {
        for (Map.Entry<String, String> user : users.entrySet())
        {
            String id = String.valueOf(ids.size() + 1);
            passwords.put(user.getKey(), user.getValue());
            ids.put(user.getKey(), id);
            batches.put(id, new ArrayList<JsonArray>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The entry point to store as AG_ENTRY_POINT. */
    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The batches of events kept for a user id, one a request, in the order they arrived. */
    public synchronized List<JsonArray> getBatches(String id)
    {
        return new ArrayList<>(batches.get(id));
    }

    /** One line a request answered: method, path and status. */
    public synchronized List<String> getRequestLog()
    {
        return new ArrayList<>(requestLog);
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Matcher matcher = EVENTS_PATH.matcher(path);
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            status = 405;
            answer = "Method not allowed";
        }
        else if (path.endsWith("/login"))
        {
            JsonObject credentials = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject();
            String username = text(credentials.get("username"));
            String password = text(credentials.get("password"));
            if (password != null && password.equals(passwords.get(username)))
            {
                String id = ids.get(username);
                tokens.put(id, UUID.randomUUID().toString());
                JsonObject token = new JsonObject();
                token.addProperty("alias", username);
                token.addProperty("id", id);
                token.addProperty("level", "user");
                token.addProperty("token", tokens.get(id));
                status = 200;
                answer = new Gson().toJson(token);
            }
            else
            {
                status = 401;
                answer = "Wrong username or password";
            }
        }
        else if (matcher.matches())
        {
            String id = matcher.group(1);
            String token = exchange.getRequestHeaders().getFirst("token");
            if (!batches.containsKey(id))
            {
                status = 404;
                answer = "Unknown user";
            }
            else if (token == null || !token.equals(tokens.get(id)))
            {
                status = 401;
                answer = "Invalid token";
            }
            else
            {
                JsonArray posted = JsonParser.parseString(body).getAsJsonArray();
                batches.get(id).add(posted);
                status = 200;
                answer = "{\"received\":" + posted.size() + "}";
            }
        }
        else
        {
            status = 404;
            answer = "Not found";
        }
        requestLog.add(exchange.getRequestMethod() + " " + path + " -> " + status);
        System.out.println("aggregator: " + requestLog.get(requestLog.size() - 1));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException
    {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String text(JsonElement element)
    {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public static void main(String[] args) throws IOException
    {
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++)
        {
            String[] user = args[i].split(":", 2);
            users.put(user[0], user[1]);
        }
        AggregatorStub stub = new AggregatorStub(Integer.parseInt(args[0]), users);
        System.out.println("aggregator stand-in at " + stub.getBaseUrl() + " for " + users.keySet());
    }
}
