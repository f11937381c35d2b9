// Replacement for the project's cape and badge web API, on 127.0.0.1 with the JDK HTTP server.
// Usage: ApiServer <port> <folder of {nick}.png capes>
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern NICK_FIELD = Pattern.compile("\"nick\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern NAMES = Pattern.compile("\"names\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("API server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Set<String> marked = ConcurrentHashMap.newKeySet();
        server.createContext("/capes/n/", exchange -> {
            String nick = exchange.getRequestURI().getPath().substring("/capes/n/".length()).toLowerCase();
            if (NICK.matcher(nick).matches() && Files.isRegularFile(folder.resolve(nick + ".png"))) {
                reply(exchange, 200, ("{\"url\":\"" + base + "/capes/t/" + nick + ".png\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/capes/t/", exchange -> {
            String file = exchange.getRequestURI().getPath().substring("/capes/t/".length());
            boolean png = file.endsWith(".png") && NICK.matcher(file.substring(0, file.length() - 4)).matches();
            if (png && Files.isRegularFile(folder.resolve(file))) {
                reply(exchange, 200, Files.readAllBytes(folder.resolve(file)));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/api/badges/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String action = exchange.getRequestURI().getPath().substring("/api/badges/".length());
            Matcher nick = NICK_FIELD.matcher(body);
            if (action.equals("hello") && nick.find()) {
                marked.add(nick.group(1).toLowerCase());
            } else if (action.equals("bye") && nick.find()) {
                marked.remove(nick.group(1).toLowerCase());
            } else if (action.equals("check")) {
                StringBuilder rx = new StringBuilder();
                Matcher names = NAMES.matcher(body);
                Matcher quoted = QUOTED.matcher(names.find() ? names.group(1) : "");
                while (quoted.find()) {
                    if (marked.contains(quoted.group(1).toLowerCase())) {
                        rx.append(rx.length() == 0 ? "\"" : ",\"").append(quoted.group(1)).append('"');
                    }
                }
                reply(exchange, 200, ("{\"rx\":[" + rx + "]}").getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.length > 0 && body[0] != '{' ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
