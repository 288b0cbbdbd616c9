// Stand-in for the gateway platform's proxylet API: the response a proxylet may fill in instead
// of letting the request go on.
package com.nextenso.proxylet.http;

public class HttpResponse {
	private final HttpResponseProlog prolog = new HttpResponseProlog();
	private final HttpBody body = new HttpBody();

	public HttpResponseProlog getProlog() {
		return prolog;
	}

	public HttpBody getBody() {
		return body;
	}
}
