// Stand-in for the gateway platform's proxylet API: the session of a request; its remote id is
// the caller's MSISDN (set by the engine stand-in's --remote-id, null when not set).
package com.nextenso.proxylet.http;

public class HttpSession {
	private final String remoteId;

	public HttpSession(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getRemoteId() {
		return remoteId;
	}
}
