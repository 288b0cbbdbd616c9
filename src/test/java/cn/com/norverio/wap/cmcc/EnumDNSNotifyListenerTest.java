/*
 * Runs the NOTIFY daemon on UDP port 19210 in a background thread over the table of cached ENUM
 * answers, and checks which rows a NOTIFY removes. A notified name splits into a reversed number
 * prefix and a domain. The rows deleted are those whose pattern starts with that prefix and whose
 * service is defined for that domain. Each test works only on '+86137' rows, which are wiped
 * before and after it; the last test checks how the service definition is parsed into services per
 * domain.
 */
package cn.com.norverio.wap.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import com.nextenso.mgmt.reporter.ReportingHandlerParams;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** The WAP NOTIFY daemon on UDP 19210 over the real MariaDB; rows '+86137...' only. */
public class EnumDNSNotifyListenerTest {
	/**
	 * sessionVariables sets sql_mode to ORACLE on every connection the driver opens.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ORACLE";
	static final String MMS = "E2U+mms:http:mm1";
	static final String WAPGW = "E2U+wapgw:http";
	/**
	 * Each line reads service=URL prefix=domain; the two services here are bound to different
	 * domains.
	 */
	static final String DEFINE = MMS + "=http://mms.wap/=mms.e164.arpa.\n" + WAPGW
			+ "=http://wap.portal/=wapgw.e164.arpa.";

	/**
	 * Every key is read under the "pxlet.0." prefix except the listen port; the database user is
	 * root with an empty password.
	 */
	static Config config(String define) {
		Map m = new HashMap();
		m.put("pxlet.0.wap.service.define", define);
		m.put("pxlet.0.wap.service.maxttl", "86400");
		m.put("pxlet.0.oracle.url", URL);
		m.put("pxlet.0.oracle.user", "root");
		m.put("pxlet.0.oracle.password", "");
		m.put("enumdns.notify.listenPort", "19210");
		return new Config(m);
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		final EnumDNSNotifyWrapper daemon = new EnumDNSNotifyWrapper(new ReportingHandlerParams());
		daemon.init(config(DEFINE));
		// run goes on a daemon thread so the endless listener does not keep the JVM alive after
		// the tests.
		Thread t = new Thread() {
			public void run() {
				daemon.run();
			}
		};
		t.setDaemon(true);
		t.start();
		// This first NOTIFY is retried until an answer arrives, so no test starts before the
		// daemon listens; example.arpa. defines no services, so it deletes nothing.
		notify("0.0.example.arpa."); // waits until the daemon answers
	}

	@Before
	@After
	public void deleteRows() throws Exception {
		sql("DELETE FROM TAB_ENUMDNS_CACHE WHERE PATTERN LIKE ?", "+86137%", null);
	}

	/**
	 * Opens a new connection per statement and binds the second parameter only when b is not null.
	 */
	static void sql(String sql, String a, String b) throws Exception {
		Connection c = DriverManager.getConnection(URL, "root", "");
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			ps.setString(1, a);
			if (b != null) {
				ps.setString(2, b);
			}
			ps.executeUpdate();
		} finally {
			c.close();
		}
	}

	static void insert(String pattern, String service) throws Exception {
		sql("INSERT INTO TAB_ENUMDNS_CACHE(PATTERN, SERVICE, REGEX, URL, TTL) VALUES(?, ?, '^.*$', 'http://x/', 3600)",
				pattern, service);
	}

	/**
	 * Lists the '+86137' rows as "PATTERN SERVICE", sorted, so a whole table state compares as one
	 * string.
	 */
	static String rows() throws Exception {
		Connection c = DriverManager.getConnection(URL, "root", "");
		try {
			PreparedStatement ps = c.prepareStatement(
					"SELECT PATTERN, SERVICE FROM TAB_ENUMDNS_CACHE WHERE PATTERN LIKE ? ORDER BY PATTERN, SERVICE");
			ps.setString(1, "+86137%");
			ResultSet rs = ps.executeQuery();
			List l = new ArrayList();
			while (rs.next()) {
				l.add(rs.getString(1) + " " + rs.getString(2));
			}
			return l.toString();
		} finally {
			c.close();
		}
	}

	/** Sends a NOTIFY for zone to the daemon and returns the answer's rcode. */
	static int notify(String zone) throws Exception {
		// Builds an authoritative NOTIFY with an IN SOA question for the zone.
		Message m = new Message();
		m.getHeader().setFlag(Flags.AA);
		m.getHeader().setOpcode(Opcode.NOTIFY);
		m.addRecord(Record.newRecord(new Name(zone), Type.SOA, DClass.IN), Section.QUESTION);
		byte[] b = m.toWire();
		DatagramSocket s = new DatagramSocket();
		try {
			// Each try waits 1000 ms; after a timeout the loop sends again, and the tenth timeout
			// is rethrown, giving the daemon about ten seconds to answer.
			s.setSoTimeout(1000);
			for (int i = 0;; i++) {
				s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 19210));
				// 512 bytes hold a plain UDP DNS reply.
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				try {
					s.receive(p);
					return new Message(p.getData()).getRcode();
				} catch (SocketTimeoutException e) {
					if (i == 9) {
						throw e;
					}
				}
			}
		} finally {
			s.close();
		}
	}

	@Test(timeout = 20000)
	public void notifyDeletesTheNumberRowsOfTheZoneServices() throws Exception {
		// Of the three rows, only the MMS row of +8613700012345 matches both the number in the
		// notified name and a service of mms.e164.arpa.; "E2U+other" is not defined for that
		// domain and +8613700099999 is another number.
		insert("+8613700012345", MMS);
		insert("+8613700012345", "E2U+other");
		insert("+8613700099999", MMS);
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			// The sender's printed qname and qclass 1, which is IN, are checked below along with
			// the rows left.
			NotifySender.main(new String[] { "-l", "19211", "-h", "127.0.0.1", "-p", "19210", "-d",
					"5.4.3.2.1.0.0.0.7.3.1.6.8.mms.e164.arpa." });
		} finally {
			System.setOut(out);
		}
		String printed = b.toString();
		assertTrue(printed, printed.contains("qname   :5.4.3.2.1.0.0.0.7.3.1.6.8.mms.e164.arpa."));
		assertTrue(printed, printed.contains("qclass  :1"));
		assertEquals("[+8613700012345 E2U+other, +8613700099999 " + MMS + "]", rows());
	}

	@Test
	public void zoneSplitsAtTheLastDigitLabel() throws Exception {
		insert("+8613700012345", MMS);
		insert("+8613700012345", WAPGW);
		insert("+8613700067890", WAPGW);
		insert("+8613711111111", WAPGW);
		// a number prefix zone: the services of wapgw.e164.arpa. of every number below it
		assertEquals(Rcode.NOERROR, notify("0.0.0.7.3.1.6.8.wapgw.e164.arpa."));
		String left = "[+8613700012345 " + MMS + ", +8613711111111 " + WAPGW + "]";
		assertEquals(left, rows());
		// a domain with no services deletes nothing
		assertEquals(Rcode.NOERROR, notify("1.1.1.1.1.1.1.1.7.3.1.6.8.example.arpa."));
		assertEquals(left, rows());
	}

	@Test
	public void serviceDefineListsTheServicesOfEachDomain() throws Exception {
		EnumDNSOracleCache cache = new EnumDNSOracleCache();
		// The '#' line, "E2U+bad" with four fields and "E2U+nodomain" with no domain add nothing,
		// and the second MMS line does not list MMS twice.
		cache.init(config("#E2U+old=http://old/=mms.e164.arpa.\n" + MMS + "=http://mms.wap/=mms.e164.arpa.\n"
				+ "E2U+bad=a=b=c\nE2U+nodomain=http://nodomain/\nE2U+mms:mmscid=http://id/=mms.e164.arpa.\n" + MMS
				+ "=http://mms2/=mms.e164.arpa.\n" + WAPGW + "=http://wap.portal/=wapgw.e164.arpa."));
		assertEquals("{mms.e164.arpa.=[" + MMS + ", E2U+mms:mmscid], wapgw.e164.arpa.=[" + WAPGW + "]}",
				new TreeMap(cache.getDomainService()).toString());
		// a changed definition replaces the old one
		cache.propertyChanged(config(WAPGW + "=http://wap.portal/=wapgw.e164.arpa."),
				new String[] { "pxlet.0.wap.service.define" });
		assertEquals("{wapgw.e164.arpa.=[" + WAPGW + "]}", cache.getDomainService().toString());
	}
}
