package net.mirelin.votescript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** VoteScript gives people things because they voted. Every method asks VoteScript, and it may take some time, so it must not be called on the game's main thread.*/
public final class VoteScript {

    /** A single reward, for example 5 diamonds. The key consists of parts separated by /. The part before the first / says what kind of reward it is (item, group, title).*/
    public static final class Item {
        public final String key;
        public final String name;
        public final int amount;

        Item(String key, String name, int amount) {
            this.key = key; this.name = name; this.amount = amount;
        }

        /** What kind of reward this is. Cannot be empty. */
        public String type() {
            int pos = key.indexOf('/');
            String t = pos < 0 ? "" : key.substring(0, pos);
            return TYPES.contains(t) ? t : "item";
        }

        /** The n-th part after the type, or "" if there is none. For items, part 0 is the whole key. */
        public String arg(int n) {
            // Items give the whole key as part 0. Custom keys give everything after "custom/" as
            // part 0. Other keys are split, so "group/vip/30" gives "vip" for 0 and "30" for 1.
            if (type().equals("item")) return n == 0 ? key : "";
            String rest = key.substring(key.indexOf('/') + 1);
            if (type().equals("custom")) return n == 0 ? rest : "";
            String[] parts = rest.split("/");
            return n < parts.length ? parts[n] : "";
        }

        /** A number after the type. Throws an error if the website sent something else. */
        public int number(int n, int min, int max) {
            String s = arg(n);
            // At most nine digits, so parseInt cannot overflow. A leading minus is allowed, and
            // min and max decide the range.
            if (!s.matches("-?[0-9]{1,9}") || Integer.parseInt(s) < min || Integer.parseInt(s) > max)
                throw new IllegalArgumentException(key + ": " + s + " is not a number between " + min + " and " + max);
            return Integer.parseInt(s);
        }

        /** When this is a teleport, gives x, y and z. With anything else, gives null. */
        public double[] position() {
            // Only the form "x,y,z" is accepted, with up to 7 integer digits and 2 decimals each.
            // For example "teleport/10,64.5,-20" gives {10, 64.5, -20}. Anything else gives null.
            if (!type().equals("teleport") || !arg(0).matches("-?[0-9]{1,7}(\\.[0-9]{1,2})?(,-?[0-9]{1,7}(\\.[0-9]{1,2})?){2}")) return null;
            String[] coord = arg(0).split(",");
            return new double[] { Double.parseDouble(coord[0]), Double.parseDouble(coord[1]), Double.parseDouble(coord[2]) };
        }

        /** True when the second part is "forever". */
        public boolean forever() { return arg(1).equals("forever"); }

        /** The first part with _ as spaces, for example FIREWORK_CHEST means "FIREWORK CHEST". */
        public String words() { return arg(0).replace('_', ' '); }
    }

    /** Types whose key parts after the first / are read as arguments; any other key is an item. */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
        "vip", "group", "permission", "title", "teleport", "storage",
        "until", "unlock", "xp", "boost", "effect",
        "outfit", "mount", "spell", "badge", "run", "custom"
    ));

    public static final class Claim {
        public final boolean ok;
        public final String error;
        public final int votes;
        public final List<Item> items;
        /** Votes the website holds back for now. */
        public final int held;

        Claim(boolean ok, String error, int votes, List<Item> items) { this(ok, error, votes, items, 0); }
        Claim(boolean ok, String error, int votes, List<Item> items, int held) {
            this.ok = ok; this.error = error; this.votes = votes; this.items = items; this.held = held;
        }
    }

    private static final int TRIES = 3;
    private final String base;
    private final String key;
    /**
     * Written by types() and read on the worker threads; volatile makes the latest list visible to
     * them.
     */
    private volatile String types = "";

    public VoteScript(String base, String key) {
        // Trailing slashes are removed, so "/vote//" becomes "/vote/index.php?r=api/v1/".
        this.base = base.replaceAll("/+$", "") + "/index.php?r=api/v1/";
        this.key = key;
    }

    /** The reward types this server can give; they are sent with each claim. */
    public void types(Collection<String> types) { this.types = String.join(",", types); }
    /**
     * With no types registered, the parameter is left out.
     */
    private String typesParam() throws IOException { return types.isEmpty() ? "" : "&types=" + enc(types); }

    /** Asks VoteScript for what this player has earned. The ref identifies this claim attempt.*/
    public Claim claim(String player, String ref) throws IOException {
        return post("claim", "player=" + enc(player) + "&ref=" + enc(ref) + typesParam());
    }

    /** Like claim, with a code the player got from the website.*/
    public Claim claimCode(String player, String code, String ref) throws IOException {
        return post("claim-code", "player=" + enc(player) + "&code=" + enc(code) + "&ref=" + enc(ref) + typesParam());
    }

    /** Of these players, the ones with rewards waiting. Up to 200.*/
    @SuppressWarnings("unchecked")
    public List<String> waiting(Collection<String> players) throws IOException {
        List<String> out = new ArrayList<>();
        Object list = request("pending", "limit=200&players=" + enc(String.join(",", players)) + typesParam()).get("players");
        if (list instanceof List) for (Object o : (List<Object>) list) out.add(String.valueOf(((Map<String, Object>) o).get("player")));
        return out;
    }

    /** Reports a vote received from a vote listener and gives back VoteScript's result. */
    public String votifier(String service, String player, String time, String ref) throws IOException {
        return String.valueOf(request("votifier",
            "service=" + enc(service) + "&player=" + enc(player) + "&time=" + enc(time) + "&ref=" + enc(ref)).get("result"));
    }


    private Claim post(String action, String query) throws IOException {
        return claimOf(request(action, query));
    }

    private Map<?, ?> request(String action, String query) throws IOException {
        byte[] body = query.getBytes(StandardCharsets.UTF_8);
        IOException last = null;
        // Up to three tries. The waits before the second and third are 700 ms and 1400 ms.
        for (int i = 0; i < TRIES; i++) {
            if (i > 0) {
                try { Thread.sleep(700L * i); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); throw new IOException("Interrupted", e);
                }
            }

            HttpURLConnection con = (HttpURLConnection) new URL(base + action).openConnection();
            int code;
            String text;
            try {
                con.setConnectTimeout(5000);
                con.setReadTimeout(8000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                // A redirect is not followed. Its status is below 500 but not 200, so object()
                // turns it into an IOException.
                con.setInstanceFollowRedirects(false);
                con.setRequestProperty("X-Api-Key", key);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                try (OutputStream out = con.getOutputStream()) { out.write(body); }

                code = con.getResponseCode();
                // Statuses from 400 read the error stream, which may be null; read() then gives
                // "".
                text = read(code < 400 ? con.getInputStream() : con.getErrorStream());
            } catch (IOException e) {
                last = e;                    // that is when to try again
                continue;
            } finally {
                con.disconnect();
            }
            if (code < 500) return object(code, text);   // below 500 is a final answer; only server errors are retried
            last = new IOException("VoteScript answered " + code);
        }
        // Never null here, since TRIES is above zero and every try sets last or returns.
        throw last;
    }

    private static Map<?, ?> object(int status, String body) throws IOException {
        Object o;
        try { o = new Json(body).value(); }
        catch (RuntimeException e) { throw new IOException("VoteScript answered " + status + " with something that is not JSON. Is the URL right?"); }
        if (!(o instanceof Map)) throw new IOException("Unexpected answer from VoteScript (" + status + ")");
        // Non-200 answers carry their message in the "error" field.
        if (status != 200) throw new IOException("VoteScript: " + ((Map<?, ?>) o).get("error") + " (" + status + ")");
        return (Map<?, ?>) o;
    }

    @SuppressWarnings("unchecked")
    private static Claim claimOf(Map<?, ?> json) {
        List<Item> items = new ArrayList<>();
        if (json.get("items") instanceof List)
            for (Object o : (List<Object>) json.get("items")) {
                Map<String, Object> item = (Map<String, Object>) o;           // amounts above the int range are capped
                // JSON numbers arrive as Double, so longValue drops any fraction.
                long amount = ((Number) item.get("amount")).longValue();
                items.add(new Item((String) item.get("key"), (String) item.get("name"), (int) Math.min(amount, Integer.MAX_VALUE)));
            }
        Object votes = json.get("votes"), held = json.get("held");

        // Only a JSON true counts as ok. Missing or non-numeric votes and held become 0.
        return new Claim(Boolean.TRUE.equals(json.get("ok")), (String) json.get("error"),
            votes instanceof Number ? ((Number) votes).intValue() : 0, items, held instanceof Number ? ((Number) held).intValue() : 0);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int length;
        while ((length = in.read(buf)) > 0 && out.size() < 1 << 20) out.write(buf, 0, length);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The charset-name overload can throw UnsupportedEncodingException, an IOException, hence the
     * throws clause.
     */
    private static String enc(String s) throws IOException { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * A small JSON reader. Numbers are always Double, objects keep key order, and text after the
     * first value is ignored. Bad input throws IllegalStateException, NumberFormatException or
     * StringIndexOutOfBoundsException.
     */
    private static final class Json {
        private final String s; private int i; Json(String s) { this.s = s; }
        /**
         * Skips whitespace. Running past the end throws.
         */
        private char peek() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }

        Object value() {
            char c = peek();
            if (c == '{') { Map<String, Object> map = new LinkedHashMap<>(); i++;
                // A missing comma between members is accepted.
                while (peek() != '}') { String key = string(); if (peek() != ':') throw new IllegalStateException(); i++; map.put(key, value()); if (peek() == ',') i++; } i++; return map; }
            if (c == '[') { List<Object> list = new ArrayList<>(); i++;
                while (peek() != ']') { list.add(value()); if (peek() == ',') i++; } i++; return list; }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",]} \r\n\t".indexOf(s.charAt(i)) < 0) i++;
            String token = s.substring(start, i);
            switch (token) { case "true": return true; case "false": return false; case "null": return null; default: return Double.valueOf(token); }
        }

        private String string() {
            if (peek() != '"') throw new IllegalStateException();
            StringBuilder out = new StringBuilder(); i++;
            while (s.charAt(i) != '"') {
                char c = s.charAt(i);
                if (c != '\\') { out.append(c); } else switch (s.charAt(++i)) {
                    case 'n': out.append('\n'); break; case 'r': out.append('\r'); break; case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break; case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break; default: out.append(s.charAt(i));
                }
                i++;
            }
            i++; return out.toString();
        }
    }
}
