// Stand-in for the gateway platform's proxylet engine: hosts one HTTP request proxylet from the
// command line. It loads the parameters file (java.util.Properties) as the ProxyletConfig,
// creates the proxylet and calls init, then goes through the remaining arguments in order:
//   --remote-id MSISDN   the caller's MSISDN (session remote id) for the requests after it
//   --set name=value     changes one parameter and notifies the registered config listener
//   URL                  one request: accept, then doRequest (buffered) or doRequestHeaders
//                        (streamed); prints the codes and the request URL, or the response
//                        status and body when the proxylet filled in a response.
package alcatel.tess.hometop.gateways.proxylet.engine;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;
import com.nextenso.proxylet.http.BufferedHttpRequestProxylet;
import com.nextenso.proxylet.http.HttpHeaders;
import com.nextenso.proxylet.http.HttpRequest;
import com.nextenso.proxylet.http.HttpRequestProlog;
import com.nextenso.proxylet.http.HttpResponse;
import com.nextenso.proxylet.http.HttpSession;
import com.nextenso.proxylet.http.HttpURL;
import com.nextenso.proxylet.http.StreamedHttpRequestProxylet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class ProxyletEngine {
	private static final String USAGE = "usage: ProxyletEngine <proxylet class> <parameters file>"
			+ " [--remote-id MSISDN | --set name=value | URL]...";

	private static BufferedHttpRequestProxylet buffered;
	private static StreamedHttpRequestProxylet streamed;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			usage();
		}
		Properties params = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			params.load(in);
		}
		ProxyletConfig config = new ProxyletConfig(params, new ProxyletContext());
		Object proxylet = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (proxylet instanceof BufferedHttpRequestProxylet) {
			buffered = (BufferedHttpRequestProxylet) proxylet;
		} else if (proxylet instanceof StreamedHttpRequestProxylet) {
			streamed = (StreamedHttpRequestProxylet) proxylet;
		} else {
			System.err.println(args[0] + " is not an HTTP request proxylet");
			System.exit(2);
		}
		try {
			if (buffered != null) {
				buffered.init(config);
			} else {
				streamed.init(config);
			}
		} catch (ProxyletException e) {
			System.out.println("init failed: " + e.getMessage());
			System.exit(1);
		}
		System.out.println("proxylet " + (buffered != null ? buffered.getProxyletInfo() : streamed.getProxyletInfo()));

		String remoteId = null;
		for (int i = 2; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--remote-id") || arg.equals("--set")) {
				if (i + 1 >= args.length) {
					usage();
				}
				String value = args[++i];
				if (arg.equals("--remote-id")) {
					remoteId = value;
					continue;
				}
				int eq = value.indexOf('=');
				if (eq <= 0) {
					usage();
				}
				String name = value.substring(0, eq);
				try {
					config.setParameter(name, value.substring(eq + 1));
					System.out.println("set " + name);
				} catch (ProxyletException e) {
					System.out.println("set " + name + " ProxyletException: " + e.getMessage());
				}
			} else {
				request(arg, remoteId);
			}
		}

		if (buffered != null) {
			buffered.destroy();
		} else {
			streamed.destroy();
		}
		System.exit(0);
	}

	private static void request(String arg, String remoteId) {
		HttpURL url;
		try {
			url = new HttpURL(new URL(arg));
		} catch (MalformedURLException e) {
			System.out.println("bad URL " + arg + ": " + e.getMessage());
			return;
		}
		HttpRequestProlog prolog = new HttpRequestProlog(url, new HttpSession(remoteId));
		HttpHeaders headers = new HttpHeaders();
		int accept = buffered != null ? buffered.accept(prolog, headers) : streamed.accept(prolog, headers);
		String line = "accept=" + accept;
		if (accept != 0) {
			try {
				if (buffered != null) {
					line += " doRequest=" + buffered.doRequest(new HttpRequest(prolog));
				} else {
					line += " doRequestHeaders=" + streamed.doRequestHeaders(prolog, headers);
				}
			} catch (ProxyletException e) {
				System.out.println(line + " ProxyletException: " + e.getMessage());
				return;
			}
		}
		HttpResponse response = prolog.getResponse();
		if (response.getProlog().getStatus() != 0) {
			line += " status=" + response.getProlog().getStatus() + " body=" + response.getBody().getContent();
		} else {
			line += " url=" + prolog.getURL();
		}
		System.out.println(line);
	}

	private static void usage() {
		System.err.println(USAGE);
		System.exit(2);
	}
}
