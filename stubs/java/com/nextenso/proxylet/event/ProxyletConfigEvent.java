// Stand-in for the gateway platform's proxylet API: tells a ProxyletConfigListener which
// parameters of a ProxyletConfig changed.
package com.nextenso.proxylet.event;

import com.nextenso.proxylet.ProxyletConfig;

public class ProxyletConfigEvent {
	private final ProxyletConfig config;
	private final String[] changed;

	public ProxyletConfigEvent(ProxyletConfig config, String[] changed) {
		this.config = config;
		this.changed = changed;
	}

	public ProxyletConfig getProxyletConfig() {
		return config;
	}

	public String[] getChangedParameters() {
		return changed;
	}
}
