// Stand-in for the gateway platform's proxylet API: notified when proxylet parameters change
// (here by the engine stand-in's --set).
package com.nextenso.proxylet.event;

import com.nextenso.proxylet.ProxyletException;

public interface ProxyletConfigListener {
	void configEvent(ProxyletConfigEvent event) throws ProxyletException;
}
