// Stand-in for the gateway platform's proxylet API: the checked exception of proxylets and of
// their configuration (a missing or unreadable parameter).
package com.nextenso.proxylet;

public class ProxyletException extends Exception {

	public ProxyletException(String message) {
		super(message);
	}

	public ProxyletException(Throwable cause) {
		super(cause);
	}
}
