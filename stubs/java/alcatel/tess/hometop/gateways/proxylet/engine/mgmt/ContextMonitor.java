/*
 * Stand-in for the proxylet engine's context monitor: this process's host and pid. A process
 * started on its own runs in no engine instance, so the instance name is null.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.mgmt;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ContextMonitor {
    public static String getInstance() {
        return null;
    }

    public static String getHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static int getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return Integer.parseInt(name.substring(0, name.indexOf('@')));
    }
}
