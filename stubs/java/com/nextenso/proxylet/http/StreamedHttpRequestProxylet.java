// Stand-in for the gateway platform's proxylet API: a proxylet that gets the request line and
// headers first. accept returns 0 for a request it does not take; doRequestHeaders returns its
// code. The engine stand-in sends no body, so doRequestBody is left out.
package com.nextenso.proxylet.http;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletException;

public interface StreamedHttpRequestProxylet {
	String getProxyletInfo();

	void init(ProxyletConfig config) throws ProxyletException;

	void destroy();

	int accept(HttpRequestProlog prolog, HttpHeaders headers);

	int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException;
}
