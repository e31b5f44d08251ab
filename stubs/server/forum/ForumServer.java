/*
 * Stand-in for a forum's /forumrunner/request.php, which can't be had here: a small HTTP server
 * that answers the commands the app posts (register, logout, logoutpush) with the app's JSON, and
 * keeps its accounts and each device's push state in memory.
 *
 * Start: java stubs/server/forum/ForumServer.java PORT [birthday] [noverify] [rules=TEXT]
 * "birthday" makes a birthday required; "noverify" registers without e-mail verification.
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForumServer {
    final String rules;
    final boolean birthdayRequired;
    final boolean emailVerify;
    /** Registered accounts by lowercase username: the form fields they were registered with */
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    /** The commands handled, in order */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Whether push notifications are on, by device id */
    public final Map<String, Boolean> push = new ConcurrentHashMap<>();
    private HttpServer server;

    public ForumServer(String rules, boolean birthdayRequired, boolean emailVerify) {
        this.rules = rules;
        this.birthdayRequired = birthdayRequired;
        this.emailVerify = emailVerify;
    }

    /** Starts on the loopback address; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forumrunner/request.php", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String answer = answer(form);
        System.out.println("request " + form.get("cmd") + " user=" + form.get("username") + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> form) {
        String cmd = String.valueOf(form.get("cmd"));
        commands.add(cmd);
        switch (cmd) {
            case "register":
                if (!form.containsKey("username")) {
                    return success("{\"rules\":" + quote(rules) + ",\"birthday\":" + birthdayRequired + "}");
                }
                return register(form);
            case "logout":
                return success("{}");
            case "logoutpush":
                push.put(String.valueOf(form.get("deviceid")), false);
                return success("{}");
            default:
                return failure("Unknown command: " + cmd);
        }
    }

    private String register(Map<String, String> form) {
        for (String field : new String[] {"username", "email"}) {
            if (form.getOrDefault(field, "").isBlank()) {
                return failure("Missing field: " + field);
            }
        }
        if (birthdayRequired && form.getOrDefault("birthday", "").isBlank()) {
            return failure("A birthday is required.");
        }
        if (form.getOrDefault("password", form.getOrDefault("password_md5", "")).isEmpty()) {
            return failure("Missing field: password");
        }
        String key = form.get("username").toLowerCase();
        if (accounts.putIfAbsent(key, form) != null) {
            return failure("The username " + form.get("username") + " is already taken.");
        }
        return success("{\"emailverify\":" + emailVerify + "}");
    }

    private static String success(String data) {
        return "{\"success\":true,\"data\":" + data + "}";
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        String rules = "Be polite. No spam.";
        for (String arg : args) {
            if (arg.startsWith("rules=")) {
                rules = arg.substring(6);
            }
        }
        List<String> flags = Arrays.asList(args);
        int port = new ForumServer(rules, flags.contains("birthday"), !flags.contains("noverify")).start(Integer.parseInt(args[0]));
        System.out.println("Forum stand-in on http://127.0.0.1:" + port + "/forumrunner/request.php");
    }
}
