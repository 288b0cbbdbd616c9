// Stand-in for the gateway platform's proxylet API: a proxylet that gets the whole request at
// once. accept returns 0 for a request it does not take; doRequest returns its code.
package com.nextenso.proxylet.http;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletException;

public interface BufferedHttpRequestProxylet {
	String getProxyletInfo();

	void init(ProxyletConfig config) throws ProxyletException;

	void destroy();

	int accept(HttpRequestProlog prolog, HttpHeaders headers);

	int doRequest(HttpRequest request) throws ProxyletException;
}
