// Stand-in for a game server that embeds VoteServer (see README.md): a plain console game with one game
// thread. It reads "login NAME", "logout NAME", "NAME: TEXT" (chat) and "stop"; players print what they
// are given and told. It is not a real game.
package game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.mirelin.votescript.VoteScript;
import net.mirelin.votescript.VoteServer;

public class GameServer implements VoteServer.Game {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(code -> new Thread(code, "Game thread"));
    private final Set<String> online = ConcurrentHashMap.newKeySet();
    private final PrintStream out;
    private VoteServer votes;

    public GameServer(PrintStream out) {
        this.out = out;
    }

    /** Starts VoteServer from votescript.properties in the folder, as a game embeds it. */
    public void start(File folder) {
        votes = VoteServer.start(folder, this);
        out.println(votes == null ? "VoteScript did not start." : "Type login NAME, logout NAME, NAME: TEXT or stop.");
    }

    @Override
    public void run(Runnable code) {
        thread.execute(code);
    }

    @Override
    public Collection<String> online() {
        return new ArrayList<>(online);
    }

    @Override
    public boolean give(String player, VoteScript.Claim claim) {
        for (VoteScript.Item item : claim.items) out.println(player + " gets " + item.amount + "x " + item.key);
        return true;
    }

    @Override
    public void message(String player, String text) {
        out.println("to " + player + ": " + text);
    }

    /** Runs one console line on the game thread. */
    public void command(String line) {
        run(() -> {
            String[] word = line.trim().split("\\s+", 2);
            if (word[0].equals("stop")) {
                if (votes != null) votes.close();
                thread.shutdown();
                out.println("Stopped.");
            } else if (word.length == 2 && word[0].equals("login")) {
                online.add(word[1]);
                out.println(word[1] + " logged in.");
            } else if (word.length == 2 && word[0].equals("logout")) {
                online.remove(word[1]);
                out.println(word[1] + " logged out.");
            } else if (word.length == 2 && word[0].endsWith(":")) {
                String player = word[0].substring(0, word[0].length() - 1);
                // Text that VoteServer does not take is chat.
                if (votes == null || !votes.command(player, word[1])) out.println(line.trim());
            } else {
                out.println("Type login NAME, logout NAME, NAME: TEXT or stop.");
            }
        });
    }

    /** Starts in the folder named first ("game" by default) and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        GameServer game = new GameServer(System.out);
        game.start(new File(args.length > 0 ? args[0] : "game"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = in.readLine();
        for (; line != null && !line.trim().equals("stop"); line = in.readLine())
            if (!line.isBlank()) game.command(line);
        game.command("stop");
    }
}
