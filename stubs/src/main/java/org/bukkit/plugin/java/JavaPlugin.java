package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for the Paper server's API: the base of a plug-in, with its data folder, config.yml,
 * bundled resources, logger and the commands that plugin.yml declares.
 */
public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Reads plugin.yml from the classpath and makes its main class, as Paper's loader does. */
    public static JavaPlugin load(Server server, File pluginsFolder) {
        ClassLoader loader = JavaPlugin.class.getClassLoader();
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IllegalStateException("plugin.yml is missing from the classpath");
            }
            YamlConfiguration description = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            String name = description.getString("name");
            plugin.server = server;
            plugin.dataFolder = new File(pluginsFolder, name);
            plugin.logger = consoleLogger(server, name);
            ConfigurationSection declared = description.getConfigurationSection("commands");
            if (declared != null) {
                for (String command : declared.getKeys(false)) {
                    plugin.commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command));
                }
            }
            return plugin;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the plug-in", exception);
        }
    }

    private static Logger consoleLogger(Server server, String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the throwable's own string is shown, not the stack trace that Paper's
                // console prints.
                server.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Only the commands that plugin.yml declares; null for any other name. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Unlike Paper, the bundled config.yml is not set as defaults, so a key absent from
            // the file has no fallback value.
            config = YamlConfiguration.loadConfiguration(configFile());
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + configFile(), exception);
        }
    }

    /** Writes the bundled config.yml only when the data folder has none. */
    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        try (InputStream input = getResource("config.yml")) {
            if (input == null) {
                throw new IllegalArgumentException("The bundled config.yml cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, configFile().toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + configFile(), exception);
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
