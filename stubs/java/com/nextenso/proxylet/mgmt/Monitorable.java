// Stand-in for the gateway platform's proxylet API: something the management side can read
// counters from and send commands to.
package com.nextenso.proxylet.mgmt;

public interface Monitorable {
	int[] getCounters();

	void commandEvent(CommandEvent event);
}
