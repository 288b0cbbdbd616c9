// Stand-in for the gateway platform's proxylet API: a whole (buffered) request.
package com.nextenso.proxylet.http;

public class HttpRequest {
	private final HttpRequestProlog prolog;

	public HttpRequest(HttpRequestProlog prolog) {
		this.prolog = prolog;
	}

	public HttpRequestProlog getProlog() {
		return prolog;
	}
}
