/*
 * Stand-in for the gateway platform's configuration error.
 */
package alcatel.tess.hometop.gateways.utils;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }
}
