/*
 * Stand-in for the gateway platform's tracer manager: one tracer for the process, named after
 * the instance, at the level of the setting tracer.level (default 6, info).
 */
package alcatel.tess.hometop.gateways.tracer;

import alcatel.tess.hometop.gateways.utils.Config;

public class TracerManager {
    private static Tracer tracer = new Tracer("default", 6);

    public static void init(Config config, String instance) {
        tracer = new Tracer(instance, config.getInt("tracer.level", 6));
    }

    public static Tracer getTracer() {
        return tracer;
    }
}
