package com.plugin.coinsandpoint;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in server with the plug-in on a temporary folder; tests act as players. */
abstract class ServerTest {
    /**
     * JUnit gives each test a new empty folder, so no data carries over between tests.
     */
    @TempDir
    Path root;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void startServer() {
        server = new Server(root.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        server.start();
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        server.stop();
    }

    /** Stops the server, runs the change on its files, and starts it again. */
    void restart(Change whileStopped) throws Exception {
        stopServer();
        whileStopped.run(root.resolve("plugins/CoinsAndPoint"));
        startServer();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        // The output is cut from the console length taken before the lines run. handle waits for
        // each line, so the result holds only their output.
        int from = console.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) {
            server.handle(line);
        }
        return console.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** Confirms an admin change: an op runs the same command twice. */
    void confirm(String command) {
        // The first run stores the action and the second, identical one confirms it. Making Admin
        // an op again is harmless.
        run("op Admin", "Admin " + command, "Admin " + command);
    }

    static UUID uuid(String name) {
        // The name-based (type 3) UUID of "OfflinePlayer:" + name, as offline-mode servers use, so
        // tests can look up data by name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static EcoData eco(String name) {
        return EcoManager.getInstance().getByUuid(uuid(name));
    }

    /** A message as players see it, with placeholder and value pairs filled in. */
    static String msg(String key, String... replacements) {
        // Removes each § and the character after it, the legacy colour codes, so the text compares
        // with console output.
        String text = ConfigManager.getMsg(key).replaceAll("§.", "");
        for (int index = 0; index < replacements.length; index += 2) {
            // Replacements come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
            text = text.replace(replacements[index], replacements[index + 1]);
        }
        return text;
    }

    static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new AssertionError("No match for " + regex + " in:\n" + text);
        }
        // Returns group 1, so every pattern needs a capture group.
        return matcher.group(1);
    }

    interface Change {
        void run(Path dataFolder) throws Exception;
    }
}
