/*
 * Stand-in for the gateway platform's configuration: a set of named string properties, with
 * listeners that are told which names changed.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Config {
    private final Properties properties = new Properties();

    private final List listeners = new ArrayList();

    public Config(Map values) {
        properties.putAll(values);
    }

    public String getString(String key) throws ConfigException {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new ConfigException("Property not found: " + key);
        }
        return value;
    }

    public String getString(String key, String def) {
        return properties.getProperty(key, def);
    }

    public String getProperty(String key, String def) {
        return properties.getProperty(key, def);
    }

    public int getInt(String key, int def) {
        String value = properties.getProperty(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String key, boolean def) {
        String value = properties.getProperty(key);
        return value == null ? def : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * The pattern is a property name, or a prefix followed by "*".
     */
    public synchronized void registerListener(ConfigListener listener, String pattern) {
        listeners.add(new Object[] { listener, pattern });
    }

    /**
     * Stores the given values, drops the names not among them, and tells each listener the
     * changed names that its pattern matches.
     */
    protected void setProperties(Map values) throws ConfigException {
        List changed = new ArrayList();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!e.getValue().equals(properties.get(e.getKey()))) {
                changed.add(e.getKey());
            }
        }
        for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            if (!values.containsKey(key)) {
                changed.add(key);
            }
        }
        properties.clear();
        properties.putAll(values);
        Object[][] registered;
        synchronized (this) {
            registered = (Object[][]) listeners.toArray(new Object[listeners.size()][]);
        }
        for (int i = 0; i < registered.length; i++) {
            String pattern = (String) registered[i][1];
            List names = new ArrayList();
            for (int j = 0; j < changed.size(); j++) {
                String name = (String) changed.get(j);
                if (pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1))
                        : name.equals(pattern)) {
                    names.add(name);
                }
            }
            if (!names.isEmpty()) {
                ((ConfigListener) registered[i][0]).propertyChanged(this,
                        (String[]) names.toArray(new String[names.size()]));
            }
        }
    }
}
