/*
 * Stand-in for the MMSC's mobile tracing utilities: a new unique trace id on each call.
 */
package alcatel.tess.hometop.mmsc.utils;

import java.util.UUID;

public class MobileTracingUtils {
    public static String generateTID() {
        return UUID.randomUUID().toString();
    }
}
