// Stand-in for the gateway platform's proxylet API: the monitor of a proxylet context. Here it
// only keeps the registered Monitorables.
package com.nextenso.proxylet.mgmt;

import java.util.ArrayList;
import java.util.List;

public class Monitor {
	private final List<Monitorable> monitorables = new ArrayList<Monitorable>();

	public void registerMonitorable(Monitorable monitorable) {
		monitorables.add(monitorable);
	}
}
