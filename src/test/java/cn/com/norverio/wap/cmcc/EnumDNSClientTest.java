package cn.com.norverio.wap.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;

import java.util.Properties;

import org.junit.Test;

/**
 * The rules under the WAP proxylet: caller patterns, record choice against NSD on 127.0.0.1:53,
 * regexp parsing and the DNS name of a number.
 */
public class EnumDNSClientTest {
	private static final String MMS = "E2U+mms:http:mm1";

	/**
	 * Takes alternating names and values, so an odd count would read past the array.
	 */
	private static ProxyletConfig config(String... nameValues) {
		Properties p = new Properties();
		for (int i = 0; i < nameValues.length; i += 2) {
			p.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return new ProxyletConfig(p, new ProxyletContext());
	}

	private static EnumDNSClient client() {
		EnumDNSClient c = new EnumDNSClient();
		c.init(config("wap.dns.server1.host", "127.0.0.1", "wap.dns.server1.port", "53",
				"wap.dns.root.domain", "e164.arpa."));
		return c;
	}

	@Test
	public void phonePatternIsAPrefixFromTheSecondCharacter() {
		// Matching skips the first character, so "+86..." and "086..." both match; a number
		// shorter than the prefix, such as "+86139", does not.
		PhonePattern p = new PhonePattern("+8613912*", 7);
		assertTrue(p.match("+8613912340000"));
		assertTrue(p.match("08613912340000"));
		assertFalse(p.match("+8613923751234"));
		assertFalse(p.match("+86139"));
		assertTrue(new PhonePattern("*", 7).match("+1"));
	}

	@Test
	public void patternOfACallerIsPlusAndLenDigitsOrTheWholeNumber() {
		EnumDNSManager m = new EnumDNSManager();
		// The '#' line and the line without '=' add no pattern, so "*:2" never applies;
		// "+86139*:7" files "+8613912340000" under "+" and its first 7 digits, "+8613912".
		m.init(config("wap.msisdn.pattern", "#" + MMS + "=*:2:x\n" + MMS + "=+86139*:7:x\nno pattern\n"
				+ "E2U+mms:http:mm7=*:20:x"), new int[2]);
		assertEquals("+8613912", m.getPattern("+8613912340000", MMS));
		assertEquals("+8613712340000", m.getPattern("+8613712340000", MMS));
		assertEquals("+8613912340000", m.getPattern("+8613912340000", "E2U+wapgw:http"));
		// The mm7 line asks for 20 digits, more than the 13 the number has, and the whole number
		// comes back.
		assertEquals("+8613912340000", m.getPattern("+8613912340000", "E2U+mms:http:mm7"));
	}

	@Test
	public void lowestOrderThenPreferenceWinsAndItsRegexpIsParsed() {
		EnumDNSClient c = client();
		EnumDNSRecord r = c.query("+8613912340000", MMS, "mms.e164.arpa.");
		assertEquals("http://mmsc1.example.com/", r.getUrl());
		// The winning record's regexp yields the clid "+8613912"; the record found for the other
		// number yields none.
		assertEquals("+8613912", r.getClid());
		assertEquals("^.*$", r.getRegex());
		assertEquals(MMS, r.getService());
		assertEquals(300, r.getTtl());
		r = c.query("+8613923751234", MMS, "mms.e164.arpa.");
		assertEquals("http://mmsc3.example.com/mm1", r.getUrl());
		assertNull(r.getClid());
		assertEquals("http://mm7.example.com/mm7", c.query("+8613923751234", "E2U+mms:http:mm7", "mms.e164.arpa.").getUrl());
		// the name answers, but with no record of the service
		assertNull(c.query("+8613800000001", "E2U+mms:http:mm7", "mms.e164.arpa."));
	}

	@Test
	public void regexpWithoutReplacementGivesNothing() {
		// A regexp with only the match part and no "!replacement!" gives a null URL, both from
		// calculateUrl and when parsed into a record.
		assertNull(EnumDNSClient.calculateUrl("!^.*$"));
		EnumDNSRecord r = new EnumDNSRecord();
		EnumDNSClient.parseRegexp("!^.*$", r);
		assertNull(r.getUrl());
		assertEquals("http://x/", EnumDNSClient.calculateUrl("!^.*$!http://x/!"));
		// a "+" without the PLMN marker: the whole replacement, no pattern
		EnumDNSClient.parseRegexp("!^.*$!sip:+8613912340000@sip.example.com!", r);
		assertEquals("sip:+8613912340000@sip.example.com", r.getUrl());
		assertNull(r.getClid());
	}

	@Test
	public void fqdnIsTheReversedDigitsUnderTheSuffixOrTheRootDomain() {
		EnumDNSClient c = client();
		// Every non-digit is dropped and the digits are reversed one per label: "+86 139-12345678"
		// gives 8613912345678 read backwards, then the suffix. "+861" with a null suffix gives
		// "1.6.8." under the root domain.
		assertEquals("8.7.6.5.4.3.2.1.9.3.1.6.8.mms.e164.arpa.", c.convertToFQDN("+86 139-12345678", "mms.e164.arpa."));
		assertEquals("1.6.8.e164.arpa.", c.convertToFQDN("+861", null));
	}
}
