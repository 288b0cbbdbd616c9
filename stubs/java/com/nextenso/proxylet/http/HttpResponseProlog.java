// Stand-in for the gateway platform's proxylet API: the status line of a response. Status 0
// means no proxylet has set one.
package com.nextenso.proxylet.http;

public class HttpResponseProlog {
	private int status;

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
