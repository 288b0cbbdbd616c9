/*
 * Stand-in for the management platform's configuration: built from, and updated with, the set of
 * property entries (Map.Entry) that the reporter delivers.
 */
package com.nextenso.mgmt.reporter;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProxyConfig extends Config {
    public ProxyConfig(String name, Set properties) {
        super(toMap(properties));
    }

    public void updateProperties(Set properties) throws ConfigException {
        setProperties(toMap(properties));
    }

    private static Map toMap(Set properties) {
        Map map = new HashMap();
        for (Iterator it = properties.iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }
}
