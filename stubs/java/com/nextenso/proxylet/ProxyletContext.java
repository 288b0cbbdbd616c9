// Stand-in for the gateway platform's proxylet API: the context a proxylet logs to and gets its
// monitor from. Here warn() always goes to stderr, debug() only when the system property
// proxylet.debug is true.
package com.nextenso.proxylet;

import com.nextenso.proxylet.mgmt.Monitor;

public class ProxyletContext {
	private final Monitor monitor = new Monitor();

	public void debug(String message) {
		if (Boolean.getBoolean("proxylet.debug")) {
			System.err.println("DEBUG " + message);
		}
	}

	public void warn(String message) {
		System.err.println("WARN " + message);
	}

	public Monitor getMonitor() {
		return monitor;
	}
}
