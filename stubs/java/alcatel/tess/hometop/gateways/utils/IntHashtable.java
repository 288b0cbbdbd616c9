/*
 * Stand-in for the gateway platform's table keyed by int.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.HashMap;

public class IntHashtable {
    private final HashMap map = new HashMap();

    public Object put(int key, Object value) {
        return map.put(Integer.valueOf(key), value);
    }

    public Object remove(int key) {
        return map.remove(Integer.valueOf(key));
    }
}
