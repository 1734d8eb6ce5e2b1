/*
 * Each console line runs to completion on one server thread before handle returns, so its output
 * is already printed when the caller reads it. Players come into being the first time their name
 * starts a line and leave on quit, without the join and quit events Paper fires.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper server, not the server itself: it loads the plug-in the way Paper does,
 * runs commands and timer tasks on one server thread, keeps the online players and reads the
 * console protocol one line at a time:
 * {@code op NAME}, {@code NAME /command args}, {@code NAME tab /command args},
 * {@code NAME click SLOT}, {@code quit NAME} and {@code stop}.
 */
public final class Server {
    private final File root;
    private final PrintStream out;
    private final ScheduledExecutorService serverThread =
            Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();
    private final BukkitScheduler scheduler = new BukkitScheduler(serverThread, asyncThreads);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private JavaPlugin plugin;

    /** The plug-in's data folder lies under root/plugins; everything shown goes to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
    }

    public void start() {
        Bukkit.setServer(this);
        plugin = JavaPlugin.load(this, new File(root, "plugins"));
        onServerThread(plugin::onEnable);
    }

    public void stop() throws InterruptedException {
        onServerThread(plugin::onDisable);
        serverThread.shutdownNow();
        asyncThreads.shutdown();
        asyncThreads.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Runs one console line on the server thread and returns when it is done. */
    public void handle(String line) {
        onServerThread(() -> dispatch(line.stripLeading()));
    }

    private void dispatch(String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            if (!line.isBlank()) {
                print("Unknown input: " + line);
            }
            return;
        }
        String first = line.substring(0, space);
        // Only tab completion keeps a trailing space: it asks for the next, empty argument.
        String rest = line.substring(space + 1).stripLeading();
        if (first.equals("op")) {
            ops.add(key(rest.trim()));
            return;
        }
        if (first.equals("quit")) {
            // Removes the player without any quit event; a later line with that name creates a new
            // Player.
            online.remove(key(rest.trim()));
            return;
        }
        // Names are keyed in lower case, so Bob and bob are one player.
        Player player = online.computeIfAbsent(key(first), ignored -> new Player(this, first));
        if (rest.startsWith("/")) {
            String[] words = rest.substring(1).trim().split(" +");
            PluginCommand command = plugin.getCommand(words[0]);
            if (command == null) {
                player.sendMessage("Unknown command: /" + words[0]);
                return;
            }
            command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else if (rest.startsWith("tab /")) {
            String[] words = rest.substring(5).split(" ", -1);
            PluginCommand command = plugin.getCommand(words[0]);
            List<String> completions = command == null ? List.of()
                    : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            player.sendMessage("tab: " + String.join(", ", completions));
        } else if (rest.startsWith("click ")) {
            Inventory screen = player.getOpenInventory();
            if (screen == null) {
                player.sendMessage("No screen is open");
                return;
            }
            pluginManager.callEvent(new InventoryClickEvent(player, screen, Integer.parseInt(rest.substring(6).trim())));
        } else {
            print("Unknown input: " + line);
        }
    }

    private void onServerThread(Runnable task) {
        try {
            serverThread.submit(task).get();
        } catch (ExecutionException exception) {
            print("Error on the server thread:");
            exception.getCause().printStackTrace(out);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** Shows a line on the console. */
    public synchronized void print(String text) {
        out.println(text);
        out.flush();
    }

    public boolean isOp(String name) {
        return ops.contains(key(name));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(key(name));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
