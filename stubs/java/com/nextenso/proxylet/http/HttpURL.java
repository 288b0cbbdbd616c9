// Stand-in for the gateway platform's proxylet API: a request URL with its path and query
// parameters. A parameter value has its %XX escapes decoded; a "+" stays a "+" (so that
// number=+86... reaches the proxylet as written).
package com.nextenso.proxylet.http;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class HttpURL {
	private final URL url;

	public HttpURL(URL url) {
		this.url = url;
	}

	public String getPath() {
		return url.getPath();
	}

	/** The first value of the query parameter name, or null when the query has none. */
	public String getParameterValue(String name) {
		String query = url.getQuery();
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (decode(key).equals(name)) {
				return eq < 0 ? "" : decode(pair.substring(eq + 1));
			}
		}
		return null;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return url.toString();
	}
}
