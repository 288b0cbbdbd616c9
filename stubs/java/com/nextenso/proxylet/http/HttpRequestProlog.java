// Stand-in for the gateway platform's proxylet API: the request line of a request (its URL,
// which a proxylet may replace), its session, and the response that goes with it.
package com.nextenso.proxylet.http;

public class HttpRequestProlog {
	private HttpURL url;
	private final HttpSession session;
	private final HttpResponse response = new HttpResponse();

	public HttpRequestProlog(HttpURL url, HttpSession session) {
		this.url = url;
		this.session = session;
	}

	public HttpURL getURL() {
		return url;
	}

	public void setURL(HttpURL url) {
		this.url = url;
	}

	public HttpSession getSession() {
		return session;
	}

	public HttpResponse getResponse() {
		return response;
	}
}
