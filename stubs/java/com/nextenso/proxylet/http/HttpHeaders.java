// Stand-in for the gateway platform's proxylet API: the headers of an HTTP message. No caller
// reads or writes a header, so here it holds nothing.
package com.nextenso.proxylet.http;

public class HttpHeaders {
}
