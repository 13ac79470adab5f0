// Stand-in for the Bukkit API: org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/** Thrown when configuration text cannot be read as a configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
