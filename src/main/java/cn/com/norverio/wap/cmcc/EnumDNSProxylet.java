/*
 * HTTP request proxylet that rewrites a request URL by ENUM lookup. A configured text maps URL
 * prefixes to a service and an optional DNS domain. For each request with a remote id, the first
 * prefix found that the URL starts with selects the service, EnumDNSManager is asked for a record
 * for that caller and service, and if the record has a URL it replaces the prefix. The two
 * definition maps are static, so every instance shares the maps that the latest init created, and
 * the domain map is handed to the manager by reference.
 */
package cn.com.norverio.wap.cmcc;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;
import com.nextenso.proxylet.event.ProxyletConfigEvent;
import com.nextenso.proxylet.event.ProxyletConfigListener;
import com.nextenso.proxylet.http.BufferedHttpRequestProxylet;
import com.nextenso.proxylet.http.HttpHeaders;
import com.nextenso.proxylet.http.HttpRequest;
import com.nextenso.proxylet.http.HttpRequestProlog;
import com.nextenso.proxylet.http.HttpURL;
import com.nextenso.proxylet.mgmt.CommandEvent;
import com.nextenso.proxylet.mgmt.Monitor;
import com.nextenso.proxylet.mgmt.Monitorable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EnumDNSProxylet implements BufferedHttpRequestProxylet,
		ProxyletConfigListener, Monitorable {
	private static final String ENUM_SERVICE_DEFINE = "wap.service.define";
	private static final String ENUM_SERVICE_MAXTTL = "wap.service.maxttl";
	private ProxyletContext ctx = null;
	private Monitor monitor;
	/**
	 * URL prefix to ServiceDefine; a later line with the same URL replaces an earlier one.
	 */
	private static Hashtable serviceDefine;
	/**
	 * Domain to ArrayList of service names, passed to the manager.
	 */
	private static Hashtable domainService;
	private ArrayList patterns;
	/**
	 * The same array is given to the manager and returned by getCounters, so whatever the manager
	 * writes into it shows up in monitoring.
	 */
	int[] counters = new int[2];
	private EnumDNSManager enumManager = null;

	public void init(ProxyletConfig config) throws ProxyletException {
		serviceDefine = new Hashtable();
		domainService = new Hashtable();
		ctx = config.getProxyletContext();
		enumManager = new EnumDNSManager();
		enumManager.init(config, counters);
		// Defaults to 86400 seconds (24*60*60) when the parameter is absent.
		enumManager.setMaxTtl(config.getIntParameter(ENUM_SERVICE_MAXTTL, 24*60*60));
		ctx.debug("Init EnumDNSManager");
		String sd = config.getStringParameter(ENUM_SERVICE_DEFINE);
		ctx.debug("Service Definition for EnumDNS :\n\t" + sd);
		if (sd != null) {
			readServiceDefine(sd);
			// Without a definition, init passes no domain map to the manager.
			enumManager.setDomainService(this.domainService);
		}
		config.registerProxyletConfigListener(this);
		monitor = ctx.getMonitor();
		monitor.registerMonitorable(this);
	}

	/**
	 * Parameter names are compared ignoring case. Definition and maxttl changes are applied here
	 * first, then the whole event is forwarded to the manager.
	 */
	public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
		String[] changedParams = event.getChangedParameters();
		ProxyletConfig pxConfig = event.getProxyletConfig();
		for (int i = 0; i < changedParams.length; i++) {
			if (changedParams[i].equalsIgnoreCase(ENUM_SERVICE_DEFINE)) {
				String sd = pxConfig.getStringParameter(changedParams[i]);
				ctx.debug("Service Definition for EnumDNS :\n\t" + sd);
				readServiceDefine(sd);
				enumManager.setDomainService(this.domainService);
			}
			if( changedParams[i].equalsIgnoreCase(ENUM_SERVICE_MAXTTL) ) {
				enumManager.setMaxTtl(pxConfig.getIntParameter(changedParams[i], 24*60*60));
			}
		}
		enumManager.configEvent(event);
	}

	private void readServiceDefine(String sd) {
		ctx.debug("read Service Define...");
		BufferedReader br = new BufferedReader(new StringReader(sd));
		String line = null;
		ArrayList list = null;
		// Both maps are cleared in place, so the manager, which holds the same domainService
		// object, sees the new contents.
		serviceDefine.clear();
		// domain corelates to one or more services
		domainService.clear();

		try {
			while ((line = br.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(line, "=");
				int count = st.countTokens();
				if (count == 2 || count == 3) {
					String service = st.nextToken();
					String url = st.nextToken();
					String domain = null;
					if (count == 3) {
						domain = st.nextToken();
					}
					// Every valid line maps its URL prefix, with or without a domain.
					ServiceDefine sf = new ServiceDefine();
					sf.setService(service);
					sf.setDnsdomain(domain);
					serviceDefine.put(url, sf);
					list = null;
					// With no domain the service is asked under the root domain; no domain lists it.
					if (domain == null) {
						continue;
					}
					if (!domainService.containsKey(domain)) {
						list = new ArrayList();
						list.add(service);
						domainService.put(domain, list);
					} else {
						list = (ArrayList) domainService.get(domain);
						if (!list.contains(service)) {
							list.add(service);
							domainService.put(domain, list);
						}
					}

				} else {
					ctx.debug("Invalid line " + line + ". Ignore it... count="
							+ count);
				}
			}
		} catch (IOException ie) {
			ctx.warn("IOException :" + ie);
		}
		try {
			br.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Requests with no remote id pass through unchanged. The prefix search walks the Hashtable
	 * keys in an unspecified order, so when two prefixes both match, which one wins is not fixed.
	 * The same value is returned on every path, whether or not the URL was rewritten.
	 */
	public int doRequest(HttpRequest req) {
		String clid = req.getProlog().getSession().getRemoteId();
		if (clid != null) {
			String url = req.getProlog().getURL().toString();
			ctx.debug("Url=" + url);
			String prefix = null;
			ServiceDefine sd = null;
			// get service and dnsdomain
			for (Enumeration keys = serviceDefine.keys(); keys
					.hasMoreElements();) {
				prefix = (String) keys.nextElement();
				if (url.startsWith(prefix)) {
					sd = (ServiceDefine) serviceDefine.get(prefix);
					break;
				}
			}
			if (sd != null) {
				String service = sd.getService();
				ctx.debug("Service=" + service);
				String dnsdomain = sd.getDnsdomain();
				ctx.debug("DnsDomain=" + dnsdomain);
				EnumDNSRecord record = enumManager.query(clid, sd);
				if (record != null) {
					String recordUrl = record.getUrl();
					if (recordUrl != null) {
						try {
							// recordUrl takes the place of the prefix, both taken literally.
							String targetUrl = recordUrl
									+ url.substring(prefix.length());
							HttpURL httpurl = new HttpURL(new URL(targetUrl));
							req.getProlog().setURL(httpurl);
							ctx.debug("Reset url:"
									+ req.getProlog().getURL());
							return 10001;
						} catch (Exception e) {
							ctx.warn("Set URL Error:" + e);
						}
					} else {
						ctx
								.warn("No url of EnumDNS record for the clid "
										+ clid + " with service " + service
										+ ". Do nothing....");
						return 10001;
					}
				} else {
					ctx.warn("No EnumDNS record for the clid "
							+ clid + ". Do nothing....");
					return 10001;
				}
				
			} else {
				ctx.debug("No service type for the URL:" + url
						+ ". Do nothing.");
				return 10001;
			}
		}
		return 10001;
	}

	public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
		// The same value is returned for every prolog and header set, so acceptance does not
		// depend on the request.
		return 3;
	}

	public String getProxyletInfo() {
		return this.getClass().getName();
	}

	public void destroy() {

	}

	public int[] getCounters() {
		return counters;
	}

	public void commandEvent(CommandEvent event) {
		event.getCommandId();
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}
}
