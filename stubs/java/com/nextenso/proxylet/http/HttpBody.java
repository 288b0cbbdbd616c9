// Stand-in for the gateway platform's proxylet API: the body of an HTTP message, kept as text.
package com.nextenso.proxylet.http;

public class HttpBody {
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
