/*
 * Stand-in for the game's score server (http://scores.example/highscore/index.jsp). It is not the
 * real server: a small HTTP server for this machine's loopback that takes what the game posts
 * and answers in the form the game reads. The game reaches it through MicroEmulator's java.net
 * HTTP with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Start: java stubs/ScoreServer.java PORT USER:PASSWORD [USER:PASSWORD ...]
 */

package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    public static final String LOGIN_TEXT = "Log in with your score server account.";
    public static final String HELP_TEXT = "Accounts are made on the score server. Sending adds your best scores to the list.";

    final Map<String, String> users = new HashMap<>();
    public final List<Integer> scores = new ArrayList<>();
    int serials = 0;
    /** false answers without a length, in chunks, as many servers do */
    public boolean sized = true;
    HttpServer server;

    public ScoreServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            users.put(account.substring(0, colon), account.substring(colon + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/highscore/index.jsp", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The body is one writeUTF string of form-feed separated key=value fields. */
    static Map<String, String> fields(InputStream body) throws IOException {
        String text = new DataInputStream(new ByteArrayInputStream(body.readAllBytes())).readUTF();
        Map<String, String> map = new HashMap<>();
        for (String field : text.split("\f")) {
            int eq = field.indexOf('=');
            if (eq > 0) map.put(field.substring(0, eq), field.substring(eq + 1));
        }
        return map;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> in = fields(exchange.getRequestBody());
        String texts = "infLogin=" + LOGIN_TEXT + "\finfHelp=" + HELP_TEXT + "\f";
        String password = users.get(in.get("usr"));
        if (password == null || !password.equals(in.get("pwd"))) {
            reply(exchange, 401, texts);
            return;
        }
        int count = Integer.parseInt(in.getOrDefault("ng", "0"));
        int best = -1;
        for (int i = 0; i < count; i++) {
            int score = Integer.parseInt(in.get("s" + i));
            scores.add(score);
            best = Math.max(best, score);
        }
        // the place the sent best score takes among every score received so far
        int position = 1;
        for (int score : scores) {
            if (score > best) position++;
        }
        String serial = in.getOrDefault("srl", "");
        if (serial.isEmpty() || serial.charAt(0) == 0) serial = "S" + (++serials);
        reply(exchange, 200, "pos=" + position + "\fsrl=" + serial + "\f" + texts);
    }

    void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, sized ? data.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        ScoreServer s = new ScoreServer(Integer.parseInt(args[0]), accounts);
        System.out.println("score server stand-in on 127.0.0.1:" + s.port());
    }
}
