// Stand-in for the gateway platform's proxylet API: the parameters of one proxylet. Here they are
// the entries of a java.util.Properties file; setParameter (used by the engine stand-in) changes
// one and sends a ProxyletConfigEvent to the registered listener.
package com.nextenso.proxylet;

import com.nextenso.proxylet.event.ProxyletConfigEvent;
import com.nextenso.proxylet.event.ProxyletConfigListener;

import java.util.Properties;

public class ProxyletConfig {
	private final Properties params;
	private final ProxyletContext context;
	private ProxyletConfigListener listener;

	public ProxyletConfig(Properties params, ProxyletContext context) {
		this.params = params;
		this.context = context;
	}

	public ProxyletContext getProxyletContext() {
		return context;
	}

	/** Throws ProxyletException when the parameter is not set. */
	public String getStringParameter(String name) throws ProxyletException {
		String value = params.getProperty(name);
		if (value == null) {
			throw new ProxyletException("parameter not set: " + name);
		}
		return value;
	}

	public String getStringParameter(String name, String def) {
		return params.getProperty(name, def);
	}

	/** Throws ProxyletException when the parameter is not set or not an integer. */
	public int getIntParameter(String name) throws ProxyletException {
		String value = getStringParameter(name);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ProxyletException("parameter " + name + " is not an integer: " + value);
		}
	}

	/** Gives def when the parameter is not set or not an integer. */
	public int getIntParameter(String name, int def) {
		try {
			return getIntParameter(name);
		} catch (ProxyletException e) {
			return def;
		}
	}

	/** The one listener that setParameter notifies; a later call replaces it. */
	public void registerProxyletConfigListener(ProxyletConfigListener listener) {
		this.listener = listener;
	}

	public void setParameter(String name, String value) throws ProxyletException {
		params.setProperty(name, value);
		if (listener != null) {
			listener.configEvent(new ProxyletConfigEvent(this, new String[] { name }));
		}
	}
}
