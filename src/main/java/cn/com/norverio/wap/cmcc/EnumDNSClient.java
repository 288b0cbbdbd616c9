/*
 * Looks up ENUM NAPTR records over DNS with dnsjava, asking the primary resolver first and the
 * secondary only when the primary yields nothing. Resolvers come from explicit host/port values or
 * from proxylet parameters; configEvent later refreshes only the root domain. A query builds the
 * reversed-digit domain name, runs a NAPTR lookup and keeps the record for the requested service
 * with the lowest order, then lowest preference, whose regexp has a replacement part. That regexp
 * is split into pattern, URL and calling-line id in an EnumDNSRecord carrying the record's TTL.
 * The query methods log through ctx, which only init(ProxyletConfig) sets.
 */
package cn.com.norverio.wap.cmcc;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;
import com.nextenso.proxylet.event.ProxyletConfigEvent;

import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class EnumDNSClient {

	private static final String PRIMARY_DNS_HOST = "wap.dns.server1.host";
	private static final String PRIMARY_DNS_PORT = "wap.dns.server1.port";
	private static final String SECONDARY_DNS_HOST = "wap.dns.server2.host";
	private static final String SECONDARY_DNS_PORT = "wap.dns.server2.port";
	private static final String ROOT_DOMAIN = "wap.dns.root.domain";
	/**
	 * Suffix used by convertToFQDN when the caller passes none.
	 */
	private String rootdomain = "";

	private Resolver resPri = null;
	private Resolver resSec = null;
	private ProxyletContext ctx = null;
	private String hostPri = null;
	private int portPri = 0;
	private String hostSec = null;
	private int portSec = 0;
	/**
	 * Shared by all lookups but cleared before each one, so every query reaches the resolver
	 * instead of reusing earlier answers.
	 */
	private Cache cacheInstance = null;

	public EnumDNSClient() {
		cacheInstance = new Cache();
	}

	public void init(String priHost, int priPort, String secHost, int sectPort) {
		hostPri = priHost;
		portPri = priPort;
		hostSec = secHost;
		portSec = sectPort;

		// A resolver is built only for a non-null host and non-zero port; otherwise it stays null
		// and that server is skipped at query time.
		if (hostPri != null && portPri != 0) {
			try {
				resPri = new SimpleResolver(priHost);
				resPri.setPort(priPort);
			} catch (UnknownHostException e) {
				System.out.println("Resolver creation error. " + hostPri + ":" + portPri + " - " + e);
				resPri = null;
			}
		}

		if (hostSec != null && portSec != 0) {
			try {
				resSec = new SimpleResolver(secHost);
				resSec.setPort(sectPort);
			} catch (UnknownHostException e) {
				System.out.println("Resolver creation error. " + hostSec + ":" + portSec + " - " + e);
				resSec = null;
			}
		}

	}

	/**
	 * Each parameter is read on its own, so a missing one logs a warning and leaves its field at
	 * the earlier value; a missing host or a zero port then leaves that resolver null.
	 */
	public void init(ProxyletConfig context) {
		ctx = context.getProxyletContext();
		try {
			hostPri = context.getStringParameter(PRIMARY_DNS_HOST);
			ctx.debug("primary host=" + hostPri);
		} catch (Exception e) {
			ctx.warn("Can't find property " + PRIMARY_DNS_HOST);
		}

		try {
			portPri = context.getIntParameter(PRIMARY_DNS_PORT);
			ctx.debug("primary port=" + portPri);
		} catch (Exception e) {
			ctx.warn("Can't find property " + PRIMARY_DNS_PORT);
		}

		try {
			hostSec = context.getStringParameter(SECONDARY_DNS_HOST);
			ctx.debug("secondary host=" + hostSec);
		} catch (Exception e) {
			ctx.warn("Can't find property " + SECONDARY_DNS_HOST);
		}

		try {
			portSec = context.getIntParameter(SECONDARY_DNS_PORT);
			ctx.debug("secondary port=" + portSec);
		} catch (Exception e) {
			ctx.warn("Can't find property " + SECONDARY_DNS_PORT);
		}

		try {
			rootdomain = context.getStringParameter(ROOT_DOMAIN);
		} catch (Exception e) {
			ctx.warn("Can't find property " + ROOT_DOMAIN);
		}

		if (hostPri != null && portPri != 0) {
			try {
				resPri = new SimpleResolver(hostPri);
				resPri.setPort(portPri);
			} catch (UnknownHostException e) {
				ctx.warn("Resolver creation error. " + hostPri + ":" + portPri + " - " + e);
				resPri = null;
			}
		}

		if (hostSec != null && portSec != 0) {
			try {
				resSec = new SimpleResolver(hostSec);
				resSec.setPort(portSec);
			} catch (UnknownHostException e) {
				ctx.warn("Resolver creation error. " + hostSec + ":" + portSec + " - " + e);
				resSec = null;
			}
		}
	}

	/**
	 * Only the root domain is reloaded; changed hosts or ports do not rebuild the resolvers.
	 */
	public void configEvent(ProxyletConfigEvent configEvent) throws ProxyletException {
		String[] changedParams = configEvent.getChangedParameters();
		ProxyletConfig config = configEvent.getProxyletConfig();
		for (int i = 0; i < changedParams.length; i++) {
			if (changedParams[i].equalsIgnoreCase(ROOT_DOMAIN)) {

				rootdomain = config.getStringParameter(ROOT_DOMAIN);
				ctx.debug("DNS Server Root Domain=" + rootdomain);
			}
		}

	}

	/**
	 * Query an ENUM DNS Records
	 */
	public EnumDNSRecord query(String MSISDN, String service, String rootDomain) {
		// A null rootDomain makes convertToFQDN fall back to the configured rootdomain.
		String fqdn = convertToFQDN(MSISDN, rootDomain);

		// first from Primary
		ctx.debug("query " + fqdn + " from Primary DNS Server " + hostPri + ":" + portPri);
		// A null primary resolver returns null at once, so control goes straight to the secondary.
		EnumDNSRecord record = query(resPri, fqdn, service);
		if (record != null) {
			return record;
		} else {
			// then from Secondary
			if (resSec != null) {
				ctx.debug("query " + fqdn + " from Secondary DNS Server " + hostSec + ":" + portSec);
				record = query(resSec, fqdn, service);
				if (record != null)
					return record;
			}
		}

		return null;
	}

	/**
	 * Query an ENUM DNS Records
	 */
	public EnumDNSRecord query(Resolver res, String fqdn, String service) {
		if (res == null)
			return null;

		ctx.debug("Query from EnumDNSClient.... Name=" + fqdn + " Service=" + service);

		Lookup lookup;

		// create a lookup looking for NAPTR records for the given domain
		try {
			lookup = new Lookup(fqdn, Type.NAPTR);
		} catch (TextParseException e) {
			ctx.warn("Query Error: " + e);
			return null;
		}

		if (res != null) {
			lookup.setResolver(res);
		}

		// set the cache
		if (cacheInstance != null) {
			cacheInstance.clearCache();
			lookup.setCache(cacheInstance);
		}

		// run the query
		lookup.run();

		// check the success/failure of the query
		int ret = lookup.getResult();

		EnumDNSRecord dnsRecord = null;
		if (ret == Lookup.SUCCESSFUL) {

			// get the result records
			Record[] records = lookup.getAnswers();
			ctx.debug("Answer records length is " + (records == null ? "0" : String.valueOf(records.length)));
			NAPTRRecord record;

			// A successful lookup with no answers is treated as no match.
			if (records == null || records.length <= 0) {
				return null;
			}

			// pick the matching record with the lowest order, then lowest preference
			record = null;
			for (int i = 0; i < records.length; i++) {
				NAPTRRecord naptr = (NAPTRRecord) records[i];
				ctx.debug("#" + i + ":  " + naptr.rdataToString());
				ctx.debug("Service      : " + naptr.getService());
				ctx.debug("Order        : " + naptr.getOrder());
				ctx.debug("Preference   : " + naptr.getPreference());
				ctx.debug("TTL          : " + naptr.getTTL());
				ctx.debug("Regexp          : " + naptr.getRegexp());
				// Service names compare without case, and a candidate without a replacement part
				// is never chosen. Example: answers (order 10, pref 50), (order 10, pref 20),
				// (order 5, no replacement) keep the first, replace it with the second for its
				// lower preference, skip the third, and yield order 10, pref 20.
				if (naptr.getService().equalsIgnoreCase(service)) {
					if (null == record)
						if (calculateUrl(naptr.getRegexp()) == null)
							continue;
						else
							record = naptr;
					else if (record.getOrder() > naptr.getOrder())
						if (calculateUrl(naptr.getRegexp()) == null)
							continue;
						else
							record = naptr;
					else if (record.getOrder() == naptr.getOrder())
						if (record.getPreference() > naptr.getPreference() && calculateUrl(naptr.getRegexp()) != null)
							record = naptr;
				}
			}
			ctx.debug("End of  Query........");

			if (record == null) {
				ctx.debug("No matching record in answer section from ENUM DNS server, return null...");
				return null;
			}

			dnsRecord = new EnumDNSRecord();
			parseRegexp(record.getRegexp(), dnsRecord);
			dnsRecord.setService(service);
			// TTL comes from the chosen NAPTR record, not from the other answers.
			dnsRecord.setTtl(record.getTTL());

			return dnsRecord;
		} else {
			ctx.warn("EnumDNSClient Query Error: " + lookup.getErrorString());
		}
		return null;
	}

	// Returns the replacement part of a "!pattern!replacement!" regexp, or null
	static String calculateUrl(String regex) {
		StringTokenizer stringTokenizer = new StringTokenizer(regex, "!");
		if (stringTokenizer.countTokens() < 2)
			return null;

		stringTokenizer.nextToken(); // skip the unnecessary part

		return stringTokenizer.nextToken();
	}

	// Parse the regexp to mms, uri/host, and msisdn
	static void parseRegexp(String regexp, EnumDNSRecord record) {
		StringTokenizer stringTokenizer = new StringTokenizer(regexp, "!");
		if (stringTokenizer.countTokens() < 2)
			return;

		String pattern = stringTokenizer.nextToken();
		String mms = stringTokenizer.nextToken();
		String url = mms;

		// A test of > 0 rather than >= 0, so a value that starts with "TYPE=PLMN@" is kept whole
		// as the URL.
		if (mms.indexOf("TYPE=PLMN@") > 0) {
			url = mms.substring(mms.indexOf("@") + 1, mms.length());
		}

		String clid = null;
		int start = mms.indexOf("+");
		// The clid runs from the first "+" up to "/TYPE=PLMN", and is set only when that marker
		// follows the "+".
		if (start >= 0 && mms.indexOf("/TYPE=PLMN") > start) {
			clid = mms.substring(start, mms.indexOf("/TYPE=PLMN"));
		}

		record.setRegex(pattern);
		record.setClid(clid);
		record.setUrl(url);
	}

	String convertToFQDN(String msisdn, String suffix) {
		String fqdn = "";

		// Digits are taken from last to first and joined with dots, other characters are dropped,
		// and index 0 is never read: "+8613" with suffix "example." gives "3.1.6.8.example.".
		for (int i = msisdn.length() - 1; i > 0; i--) {
			char aChar = msisdn.charAt(i);

			if (aChar >= '0' && aChar <= '9') {
				if (fqdn.length() > 0)
					fqdn += ".";
				fqdn += aChar;
			}
		}

		if (suffix != null) {
			fqdn += "." + suffix;
		} else {
			fqdn += "." + rootdomain;
		}

		return fqdn;

	}

	/**
	 * Stand-alone test that sends one fixed NAPTR query to the server named by the dns.server
	 * system property (port 53), or to a built-in address, and prints each answer with any clid
	 * found in it.
	 */
	public static void main(String[] args) {
		// (host, port)
		Resolver res = null;
		try {
			res = new SimpleResolver(System.getProperty("dns.server", "192.168.51.14"));
			res.setPort(53);
		} catch (UnknownHostException e) {
			System.out.println("Resolver creation error. - " + e);
			return;
		}

		Lookup lookup;
		// create a lookup looking for NAPTR records for the given domain
		try {
			lookup = new Lookup("9.2.8.6.8.3.8.1.9.3.1.6.8.mms.e164.gprs.", Type.NAPTR);
		} catch (TextParseException e) {
			System.out.println("Query Error: " + e);
			return;
		}

		if (res != null) {
			lookup.setResolver(res);
		}

		// run the query
		lookup.run();

		// check the success/failure of the query
		int ret = lookup.getResult();
		if (ret == Lookup.SUCCESSFUL) {

			// get the result records
			Record[] records = lookup.getAnswers();
			System.out.println("Answer records length is " + (records == null ? "0" : String.valueOf(records.length)));

			for (int i = 0; i < records.length; i++) {
				NAPTRRecord naptr = (NAPTRRecord) records[i];
				System.out.println("#" + i + ":  " + records[i].rdataToString());
				System.out.println("#" + i + ":  " + naptr.rdataToString());
				System.out.println("Service      : " + naptr.getService());
				System.out.println("Order        : " + naptr.getOrder());
				System.out.println("Preference   : " + naptr.getPreference());
				System.out.println("TTL          : " + naptr.getTTL());
				System.out.println("Regexp          : " + naptr.getRegexp());

				String regexp = calculateUrl(naptr.getRegexp());
				int start = regexp.indexOf("+");
				if (start >= 0 && regexp.indexOf("/TYPE=PLMN") > start) {
					String clid = regexp.substring(start, regexp.indexOf("/TYPE=PLMN"));
					System.out.println("pattern from ENUM DNS server is " + clid);
				}

			}
			System.out.println("End of  Query........");
		} else {
			System.out.println("EnumDNSClient Query Error: " + lookup.getErrorString());
		}
	}
}
