/*
 * Drives the URL rewrite proxylet as the engine would: a request carries the caller's MSISDN in
 * its session, and a URL that starts with a defined prefix is rewritten to the URL ENUM gives for
 * that caller. The answer comes from TAB_ENUMDNS_CACHE while the row is younger than min(TTL,
 * maxttl), and otherwise from DNS, which stores a fresh row. getCounters shows which requests went
 * to DNS. The rows under test are wiped before each test.
 */
package cn.com.norverio.wap.cmcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.http.HttpRequest;
import com.nextenso.proxylet.http.HttpRequestProlog;
import com.nextenso.proxylet.http.HttpSession;
import com.nextenso.proxylet.http.HttpURL;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The WAP URL rewrite proxylet as the engine stand-in drives it, with the settings file, NSD on
 * 127.0.0.1:53 and TAB_ENUMDNS_CACHE in MariaDB. Rows: PATTERN +8613912 and +8613923751234.
 */
public class EnumDNSProxyletTest {
	private static final String MMS = "E2U+mms:http:mm1";
	private static final String WAPGW = "E2U+wapgw:http";
	/**
	 * The caller's MSISDN as the session carries it, without a leading "+".
	 */
	private static final String A = "8613912340000";

	private Properties params;
	private ProxyletConfig config;

	@Before
	public void setUp() throws Exception {
		params = new Properties();
		try (InputStream in = new FileInputStream("src/main/conf/enumdnsproxylet.properties")) {
			params.load(in);
		}
		sql("DELETE FROM TAB_ENUMDNS_CACHE WHERE PATTERN IN (?, ?)", "+8613912", "+8613923751234");
	}

	@Test
	public void rewritesFromDnsThenFromTableUntilTheRowExpires() throws Exception {
		EnumDNSProxylet p = start();
		assertEquals("http://mmsc1.example.com/a/b?x=1", request(p, A, "http://mms.wap/a/b?x=1"));
		assertEquals("http://mmsc1.example.com/|300", row("+8613912", MMS));
		assertEquals("http://mmsc1.example.com/c", request(p, A, "http://mms.wap/c"));
		// The second request is served from the row and leaves the counters at {1, 1}.
		assertArrayEquals(new int[] { 1, 1 }, p.getCounters());
		// older than its TTL (300 s, under maxttl): deleted and asked again
		age("+8613912", 301);
		assertEquals("http://mmsc1.example.com/d", request(p, A, "http://mms.wap/d"));
		assertArrayEquals(new int[] { 2, 2 }, p.getCounters());
		assertEquals("http://mmsc1.example.com/|300", row("+8613912", MMS));
		// a record with no pattern is stored under the whole number (a local number here)
		assertEquals("http://wapgw3.example.com/x", request(p, "13923751234", "http://wap.portal/x"));
		assertEquals("http://wapgw3.example.com/|3600", row("+8613923751234", WAPGW));
	}

	@Test
	public void secondaryAnswersWhenPrimaryIsDown() throws Exception {
		// Nothing answers on port 5399 of the first server, so the rewrite below comes from the
		// second server, still counted as one lookup.
		params.setProperty("wap.dns.server1.port", "5399");
		EnumDNSProxylet p = start();
		assertEquals("http://mmsc1.example.com/a", request(p, A, "http://mms.wap/a"));
		assertArrayEquals(new int[] { 1, 1 }, p.getCounters());
	}

	@Test
	public void urlWithoutPrefixOrCallerWithoutRecordIsKept() throws Exception {
		EnumDNSProxylet p = start();
		// mms.wap appears in the path but not at the start of the URL, so no lookup is made: {0,
		// 0}.
		assertEquals("http://other.host/mms.wap/", request(p, A, "http://other.host/mms.wap/"));
		assertArrayEquals(new int[] { 0, 0 }, p.getCounters());
		// A caller with no record is looked up, which raises only the first counter, and the URL
		// stays as it was.
		assertEquals("http://mms.wap/a", request(p, "8613900000009", "http://mms.wap/a"));
		assertArrayEquals(new int[] { 1, 0 }, p.getCounters());
	}

	@Test
	public void changedParametersApplyAtOnce() throws Exception {
		EnumDNSProxylet p = start();
		// setParameter reaches the running proxylet at once: the old prefix no longer rewrites,
		// and the new one does.
		config.setParameter("wap.service.define", MMS + "=http://new.wap/=mms.e164.arpa.");
		assertEquals("http://mms.wap/a", request(p, A, "http://mms.wap/a"));
		assertEquals("http://mmsc1.example.com/a", request(p, A, "http://new.wap/a"));
		// Aged 100 s, under the 300 s TTL, the row still answers and the counters stay {1, 1}.
		age("+8613912", 100);
		assertEquals("http://mmsc1.example.com/b", request(p, A, "http://new.wap/b"));
		assertArrayEquals(new int[] { 1, 1 }, p.getCounters());
		// With maxttl 60 the same 100 s row is now too old, so the next request goes to DNS again.
		config.setParameter("wap.service.maxttl", "60");
		assertEquals("http://mmsc1.example.com/c", request(p, A, "http://new.wap/c"));
		assertArrayEquals(new int[] { 2, 2 }, p.getCounters());
	}

	@Test
	public void lineWithoutDomainAsksUnderTheRootDomain() throws Exception {
		// The WAPGW line has no domain, so its lookup goes under wap.dns.root.domain, here
		// wapgw.e164.arpa.
		params.setProperty("wap.service.define", WAPGW + "=http://wap.portal/\n" + MMS + "=http://mms.wap/=mms.e164.arpa.");
		params.setProperty("wap.dns.root.domain", "wapgw.e164.arpa.");
		EnumDNSProxylet p = start();
		assertEquals("http://wapgw1.example.com/x", request(p, A, "http://wap.portal/x"));
		assertEquals("http://mmsc1.example.com/a", request(p, A, "http://mms.wap/a"));
	}

	/** A row lives min(TTL, maxttl) seconds, each row by its own TTL. */
	@Test
	public void cacheRowLivesTheLesserOfItsTtlAndMaxttl() throws Exception {
		EnumDNSOracleCache cache = new EnumDNSOracleCache();
		cache.init(new ProxyletConfig(params, new ProxyletContext()));
		cache.setMaxttl(200);
		// TTL 0, aged 10 s: min(0, 200) = 0 < 10, so get returns null and the row is deleted.
		insert("+8613912", WAPGW, 0, 10);
		// TTL 300, aged 100 s: min(300, 200) = 200 > 100, so the row is still served.
		insert("+8613923751234", MMS, 300, 100);
		// TTL 300, aged 250 s: min(300, 200) = 200 < 250, so the row has expired and is deleted
		// although its own TTL has not run out.
		insert("+8613912", MMS, 300, 250);
		assertNull(cache.get("+8613912", WAPGW));
		assertNull(row("+8613912", WAPGW));
		assertEquals("http://b/", cache.get("+8613923751234", MMS).getUrl());
		assertNull(cache.get("+8613912", MMS));
		assertNull(row("+8613912", MMS));
	}

	private EnumDNSProxylet start() throws Exception {
		config = new ProxyletConfig(params, new ProxyletContext());
		EnumDNSProxylet p = new EnumDNSProxylet();
		p.init(config);
		return p;
	}

	private static String request(EnumDNSProxylet p, String msisdn, String url) throws Exception {
		// The prolog's URL is read back after doRequest, so the returned value is the URL as the
		// proxylet left it.
		HttpRequestProlog prolog = new HttpRequestProlog(new HttpURL(new URL(url)), new HttpSession(msisdn));
		p.doRequest(new HttpRequest(prolog));
		return prolog.getURL().toString();
	}

	private Connection db() throws Exception {
		// Uses the settings file's oracle.url, user root and an empty password.
		return DriverManager.getConnection(params.getProperty("oracle.url"), "root", "");
	}

	private void sql(String sql, Object... args) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	private void insert(String pattern, String service, long ttl, int ageSeconds) throws Exception {
		sql("INSERT INTO TAB_ENUMDNS_CACHE(PATTERN, SERVICE, REGEX, URL, INSERTTIME, TTL) VALUES (?, ?, ?, ?, ?, ?)",
				pattern, service, "^.*$", "http://b/", ago(ageSeconds), ttl);
	}

	private void age(String pattern, int seconds) throws Exception {
		sql("UPDATE TAB_ENUMDNS_CACHE SET INSERTTIME = ? WHERE PATTERN = ?", ago(seconds), pattern);
	}

	private static Timestamp ago(int seconds) {
		// The 1000L keeps the multiplication in long.
		return new Timestamp(System.currentTimeMillis() - seconds * 1000L);
	}

	/** "URL|TTL" of the row, or null. */
	private String row(String pattern, String service) throws Exception {
		try (Connection c = db();
				PreparedStatement ps = c.prepareStatement("SELECT URL, TTL FROM TAB_ENUMDNS_CACHE WHERE PATTERN = ? AND SERVICE = ?")) {
			ps.setString(1, pattern);
			ps.setString(2, service);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) + "|" + rs.getLong(2) : null;
			}
		}
	}
}
