package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for the Paper server's API: a configuration read and written as YAML by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // Comments read from a file are not kept, so saving drops them; Paper's YAML
            // configuration keeps comments through loading and saving.
            new Yaml(options).dump(fresh(values()), writer);
        }
    }

    /** A missing file gives an empty configuration; an unreadable one is reported and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException exception) {
            return config;
        } catch (IOException | InvalidConfigurationException exception) {
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.read(reader);
        } catch (InvalidConfigurationException exception) {
            System.err.println("Cannot load configuration: " + exception.getMessage());
        }
        return config;
    }

    /** Unlike loadConfiguration, a file that cannot be read or parsed is thrown to the caller. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            read(reader);
        }
    }

    private void read(Reader reader) throws InvalidConfigurationException {
        Object root;
        try {
            root = fresh(new Yaml().load(reader));
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage());
        }
        if (root instanceof Map<?, ?> map) {
            map.forEach((key, value) -> values().put((String) key, value));
        } else if (root != null) {
            throw new InvalidConfigurationException("The top level is not a map");
        }
    }

    /**
     * A new copy of every map and list, so that maps get text keys that dotted paths reach and no
     * shared list is written as a YAML alias.
     */
    private static Object fresh(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), fresh(item)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::fresh).collect(Collectors.toList());
        }
        return value;
    }
}
