package org.bukkit.configuration;

/** Stand-in for the Paper server's API: a configuration file whose text is not a valid configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
