/*
 * Stand-in for the gateway platform's configuration listener: told the names that changed.
 */
package alcatel.tess.hometop.gateways.utils;

public interface ConfigListener {
    void propertyChanged(Config config, String[] properties) throws ConfigException;
}
