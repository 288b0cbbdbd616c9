package cn.com.norverio.wap.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.norverio.enumdns.NioResolver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

/** The expired rows (rows '+86137...' only) and the small mains (NSD on 127.0.0.1). */
public class MainsTest {
	static final String URL = EnumDNSNotifyListenerTest.URL;

	@Test(timeout = 30000)
	public void removeExpiryDeletesTheRowsItsSqlSelects() throws Exception {
		Connection c = DriverManager.getConnection(URL, "root", "");
		try {
			// Clears earlier '+86137' rows so only the two inserted below can be seen; the same
			// statement cleans up at the end.
			PreparedStatement del = c.prepareStatement("DELETE FROM TAB_ENUMDNS_CACHE WHERE PATTERN LIKE ?");
			del.setString(1, "+86137%");
			del.executeUpdate();
			PreparedStatement ins = c.prepareStatement(
					"INSERT INTO TAB_ENUMDNS_CACHE(PATTERN, SERVICE, INSERTTIME, TTL) VALUES(?, 'E2U+mms:http:mm1', ?, 0)");
			ins.setString(1, "+8613700000001"); // INSERTTIME+0 lies in the past: selected
			ins.setTimestamp(2, Timestamp.valueOf("2020-01-01 00:00:00"));
			ins.executeUpdate();
			ins.setString(1, "+8613700000002"); // INSERTTIME+0 lies in the future: kept
			// 86400000 ms puts this row one day ahead.
			ins.setTimestamp(2, new Timestamp(System.currentTimeMillis() + 86400000L));
			ins.executeUpdate();
			// main ends with System.exit: it runs in a JVM of its own
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), RemoveExpiryEnumDNSCache.class.getName(), URL, "root", "")
					.redirectErrorStream(true).start();
			// The output is read to the end before waitFor so the child cannot stall on a full
			// pipe; it also serves as the message of the assertions.
			String printed = new String(p.getInputStream().readAllBytes());
			assertEquals(printed, 0, p.waitFor());
			PreparedStatement sel = c.prepareStatement("SELECT PATTERN FROM TAB_ENUMDNS_CACHE WHERE PATTERN LIKE ?");
			sel.setString(1, "+86137%");
			ResultSet rs = sel.executeQuery();
			assertTrue(rs.next());
			assertEquals(printed, "+8613700000002", rs.getString(1));
			assertTrue(!rs.next());
			del.executeUpdate();
		} finally {
			c.close();
		}
	}

	@Test(timeout = 30000)
	public void smallMainsPrintTheirResults() throws Exception {
		System.setProperty("dns.server", "127.0.0.1");
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			NioResolver.main(new String[0]);
			EnumDNSClient.main(new String[0]);
			EnumDNSItem.main(new String[0]);
			PhonePattern.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = b.toString();
		assertTrue(printed, printed.contains("1.0.0.0.5.5.5.0.0.0.1.6.8.enum.example.\t3600\tIN\tNAPTR\t100 10 \"u\" "
				+ "\"E2U+mms:http:mm1\" \"!^.*$!http://mmsc.example.com/mm1!\" ."));
		assertTrue(printed, printed.contains("\"!^.*$!sip:8610005550001@sip.example.com!\""));
		assertTrue(printed, printed.contains("Answer records length is 2"));
		assertTrue(printed, printed.contains("Regexp          : !^.*$!mms:+861391838/TYPE=PLMN@MMSC03!"));
		// "+861391838" is the "+digits" before "/TYPE=PLMN" in the replacement printed above.
		assertTrue(printed, printed.contains("pattern from ENUM DNS server is +861391838"));
		assertTrue(printed, printed.contains("mms ! http://pim.operator.example"));
		// The output must end with "true", printed by PhonePattern's main, the last to run.
		assertTrue(printed, printed.endsWith("true" + System.lineSeparator()));
	}
}
