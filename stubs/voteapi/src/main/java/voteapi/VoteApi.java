// Stand-in for the vote website's API (see README.md). It keeps votes and codes in memory and answers
// POST /index.php?r=api/v1/ACTION (claim, claim-code, pending, votifier) as VoteScript.java reads the
// answers. It is not the real website.
package voteapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class VoteApi implements AutoCloseable {
    private final String key;
    /** What one vote pays: keys and amounts, in the order of the reward setting. */
    private final Map<String, Long> reward = new LinkedHashMap<>();
    /** Votes waiting, by player name made as VoteBox.key makes it. */
    private final Map<String, Integer> votes = new HashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Set<String> counted = new HashSet<>();
    /** Claim answers by ref, so a ref sent again gets the same answer. */
    private final Map<String, String> answers = new HashMap<>();
    private final PrintStream out;
    private final HttpServer server;

    /** Settings: port, key, reward (KEY:AMOUNT,...), votes.NAME=N and code.CODE=N. */
    public VoteApi(Properties settings, PrintStream out) throws IOException {
        this.out = out;
        key = settings.getProperty("key", "").trim();
        // Each entry ends with :AMOUNT, so a comma inside a key (teleport/10,64,10) stays in it.
        for (String pair : settings.getProperty("reward", "").split("(?<=:\\s{0,9}[0-9]{1,18})\\s*,")) {
            // Split at the last ':', since keys such as points:5 hold one.
            int colon = pair.lastIndexOf(':');
            if (colon > 0) reward.put(pair.substring(0, colon).trim(), Long.parseLong(pair.substring(colon + 1).trim()));
        }
        for (String name : settings.stringPropertyNames()) {
            int count = name.matches("(votes|code)\\..+") ? Integer.parseInt(settings.getProperty(name).trim()) : 0;
            if (name.startsWith("votes.")) votes.merge(player(name.substring(6)), count, Integer::sum);
            if (name.startsWith("code.")) codes.put(name.substring(5), count);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port", "8080").trim())), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The same as VoteBox.key: lower case, _ and - as spaces, runs of whitespace as one space. */
    private static String player(String name) {
        return name.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ').replaceAll("\\s+", " ");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String action = query.startsWith("r=api/v1/") ? query.substring(9) : "";
        String[] answer;
        synchronized (this) {
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/index.php"))
                answer = new String[] {"404", "{\"error\":\"Not found\"}"};
            else if (!key.equals(exchange.getRequestHeaders().getFirst("X-Api-Key")))
                answer = new String[] {"401", "{\"error\":\"The API key is not valid\"}"};
            else answer = answer(action, form);
        }
        out.println("[vote api] " + action + " " + form + " -> " + answer[0] + " " + answer[1]);
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    /** The status and body for one action. */
    private String[] answer(String action, Map<String, String> form) {
        String name = form.getOrDefault("player", "").trim();
        List<String> types = form.containsKey("types") ? List.of(form.get("types").split(",")) : null;
        String ref = form.getOrDefault("ref", "");
        switch (action) {
            case "votifier":
                if (name.isEmpty()) return new String[] {"422", "{\"error\":\"The vote has no player\"}"};
                boolean fresh = counted.add(ref);
                if (fresh) votes.merge(player(name), 1, Integer::sum);
                return new String[] {"200", "{\"result\":\"" + (fresh ? "counted" : "already counted") + "\"}"};
            case "pending":
                StringBuilder list = new StringBuilder();
                int limit = Integer.parseInt(form.getOrDefault("limit", "200"));
                for (String each : form.getOrDefault("players", "").split(","))
                    if (votes.getOrDefault(player(each), 0) > 0 && covered(types) && limit-- > 0)
                        list.append(list.length() == 0 ? "" : ",").append("{\"player\":").append(text(each)).append('}');
                return new String[] {"200", "{\"players\":[" + list + "]}"};
            case "claim":
                if (!answers.containsKey(ref))
                    answers.put(ref, pay(votes.getOrDefault(player(name), 0), types, () -> votes.remove(player(name))));
                return new String[] {"200", answers.get(ref)};
            case "claim-code":
                String code = form.getOrDefault("code", "");
                if (!answers.containsKey(ref)) {
                    if (!codes.containsKey(code))
                        return new String[] {"200", "{\"ok\":false,\"error\":\"This code is unknown or was used already.\"}"};
                    answers.put(ref, pay(codes.get(code), types, () -> codes.remove(code)));
                }
                return new String[] {"200", answers.get(ref)};
            default:
                return new String[] {"404", "{\"error\":\"Unknown action\"}"};
        }
    }

    /**
     * The claim answer for this many votes; with types that leave a reward item out, they are held.
     * Otherwise take runs, so the votes are spent.
     */
    private String pay(int count, List<String> types, Runnable take) {
        if (count > 0 && !covered(types)) return "{\"ok\":true,\"votes\":0,\"items\":[],\"held\":" + count + "}";
        take.run();
        List<String> items = new ArrayList<>();
        if (count > 0) reward.forEach((item, amount) -> items.add("{\"key\":" + text(item) + ",\"name\":" + text(item)
                + ",\"amount\":" + amount * count + "}"));
        return "{\"ok\":true,\"votes\":" + count + ",\"items\":[" + String.join(",", items) + "],\"held\":0}";
    }

    /** True when every reward item is covered by a type: one equal to its key or a start of it before '/'. */
    private boolean covered(List<String> types) {
        if (types == null) return true;
        for (String item : reward.keySet()) {
            boolean found = false;
            for (String type : types)
                found |= item.equals(type) || item.startsWith(type + "/") || type.equals("item") && !item.contains("/");
            if (!found) return false;
        }
        return true;
    }

    private static String text(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** Starts the stand-in with the settings file named first (voteapi.properties by default). */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "voteapi.properties")) {
            settings.load(in);
        }
        VoteApi api = new VoteApi(settings, System.out);
        System.out.println("[vote api] Vote API stand-in on http://127.0.0.1:" + api.port() + "/");
    }
}
