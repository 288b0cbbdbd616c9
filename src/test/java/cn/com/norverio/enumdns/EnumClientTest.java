package cn.com.norverio.enumdns;

import static org.junit.Assert.*;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import cn.com.norverio.enumdns.services.ismp.*;
import cn.com.norverio.enumdns.services.mms.*;
import cn.com.norverio.enumdns.services.pim.*;
import cn.com.norverio.enumdns.services.wapgw.*;
import cn.com.norverio.mobiletracing.EnumTracingImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Name;

/**
 * EnumClient started by init() from a management file (NSD on 127.0.0.1:53);
 * changes come through propertiesUpdated, as the reporter delivers them.
 */
public class EnumClientTest {
    /**
     * One instance for the whole JVM; every test here and in ServersAndCachesTest works on it.
     */
    static final EnumClient client = EnumClient.getInstance();

    static final MM1UrlService mm1 = MM1UrlService.getInstance();

    /** The test settings with the given name/value changes. */
    static Properties settings(String... changes) {
        // Alternating name and value entries; any change list passed in must keep the same even
        // length, or pairs[i + 1] runs past the end.
        String[] base = { "enumdns.rootDomain", "e164.arpa.", "enumdns.server1.host", "127.0.0.1",
            "enumdns.reconnectName", "8.7.6.5.4.3.2.1.9.3.1.6.8.mms.e164.arpa.",
            "enumdns.staticCacheContent", "", "enumdns.phonenumber.format", "international",
            "enumdns.default.expire.time", "604800" };
        Properties p = new Properties();
        // Base first, then changes, so a change of an existing name overwrites it:
        // settings("enumdns.phonenumber.format", "local") yields every base entry with the format
        // set to local.
        for (String[] pairs : new String[][] { base, changes }) {
            for (int i = 0; i < pairs.length; i += 2) {
                p.put(pairs[i], pairs[i + 1]);
            }
        }
        return p;
    }

    /** Writes the management file and starts the client as the mains do. */
    static void start(String... changes) throws Exception {
        File file = File.createTempFile("enumclient", ".properties");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        settings(changes).store(out, null);
        out.close();
        // init() takes no arguments, so the file location reaches it only through this system
        // property, which must be set before the call.
        System.setProperty("mgmt.properties", file.getPath());
        client.init();
    }

    static void set(String... changes) {
        // Passes the full base-plus-changes set, not only the changed entries; calling set() with
        // no arguments therefore restores the base.
        client.propertiesUpdated(new HashSet(settings(changes).entrySet()));
    }

    /**
     * Passes only if the lookup throws EnumException whose message contains text; any returned
     * answer fails.
     */
    static void assertRefused(String text, String number) {
        try {
            mm1.query(number);
            fail(number + " answered");
        } catch (EnumException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @BeforeClass
    public static void startClient() throws Exception {
        // The traced number is configured at startup so tracedNumberLogsItsMessagesWithItsTid
        // finds it already in place.
        start("enumdns.tracing.mdns", "13912345678");
    }

    /**
     * Undoes the last test's set() on the shared client.
     */
    @Before
    public void restoreSettings() {
        set();
    }

    @Test
    public void servicesAnswerWhatTheZoneHolds() throws Exception {
        String n = "+8613912345678";
        assertEquals("http://mmsc.example.com/mm1", mm1.query(n));
        assertEquals("smtp://mm3.example.com", MM3UrlService.getInstance().query(n));
        assertEquals("smtp://mm4.example.com", MM4UrlService.getInstance().query(n));
        assertEquals("http://mm7.example.com/mm7", MM7UrlService.getInstance().query(n));
        assertEquals("http://pim.example.com/pim", PimUrlService.getInstance().query(n));
        assertEquals("http://pim1.example.com/pim1", Pim1UrlService.getInstance().query(n));
        assertEquals("http://wapgw.example.com/", WapgwUrlService.getInstance().query(n));
        assertEquals("MMSC01", MmscIdService.getInstance().query(n));
        assertEquals("RN0001", RNService.getInstance().query(n));
        assertEquals("ISMP01", IsmpIdService.getInstance().query(n));
        // This service answers with a socket address rather than a URL string, hence queryAddress.
        assertEquals(new InetSocketAddress("192.0.2.10", 8805),
                IsmpAddressService.getInstance().queryAddress(n));
        // a back-reference; the order, then the preference, choose among records
        assertEquals("http://mms.example.com/user/13800000001", mm1.query("+8613800000001"));
        assertEquals("http://mmsc3.example.com/mm1", mm1.query("+8613923751234"));
        assertEquals("http://mm7.example.com/mm7", MM7UrlService.getInstance().query("+8613923751234"));
        // The number has no entry in the zones, so the failure text reports the host as not found.
        assertRefused("host not found", "+8613999999999");
        assertRefused("invalid", "abc");
    }

    @Test
    public void numberFormatChoosesTheFormLookedUp() throws Exception {
        // Three static lines for one service keyed "+86135", "86135" and "135"; only the format
        // setting decides which key form the local number 13500000000 is turned into before
        // lookup.
        String lines = "+86135, E2U+mms:http:mm1, http://plus/\n86135, E2U+mms:http:mm1, http://intl/\n"
                + "135, E2U+mms:http:mm1, http://local/";
        // An unrecognised format such as "other" is expected to behave like local.
        String[][] cases = { { "international", "http://intl/" }, { "+international", "http://plus/" },
                { "local", "http://local/" }, { "other", "http://local/" } };
        for (int i = 0; i < cases.length; i++) {
            set("enumdns.staticCacheContent", lines, "enumdns.phonenumber.format", cases[i][0]);
            // The format name is the assertion message, so a failure names the case.
            assertEquals(cases[i][0], cases[i][1], mm1.query("13500000000"));
        }
        set("enumdns.phonenumber.format", "local");
        // Input that is not a number is still refused under the local format.
        assertRefused("invalid", "abc");
    }

    @Test
    public void staticCacheAnswersWithoutDnsLongestPrefixFirst() throws Exception {
        set("enumdns.staticCacheContent", "86135, E2U+mms:http:mm1, http://short/\n"
                + "8613500, E2U+mms:http:mm1, http://long/\n"
                + "8613500000000, E2U+mms:http:mm1, http://whole/");
        // Snapshots the counters: counter 0 must grow by exactly 3, one per static answer, and
        // counter 2, read elsewhere as DNS queries, must not move.
        int[] before = client.getStatistics();
        // 13500000000 becomes 8613500000000 and matches the whole-number line; 13500000001 only
        // reaches the 8613500 prefix; 13599999999 only the 86135 prefix.
        assertEquals("http://whole/", mm1.query("13500000000"));
        assertEquals("http://long/", mm1.query("13500000001"));
        assertEquals("http://short/", mm1.query("13599999999"));
        int[] after = client.getStatistics();
        assertEquals(before[0] + 3, after[0]);
        assertEquals(before[2], after[2]);

        set("enumdns.staticCacheContent", "86135, E2U+mms:http:mm1, http://new/");
        // New content replaces the old lines, so the whole-number line is gone and the same number
        // now falls back to 86135.
        assertEquals("http://new/", mm1.query("13500000000"));

        try {
            // Builds a cache on its own with a service that is not registered; the ConfigException
            // must quote the offending line.
            new StaticEnumCache().init(new Config(Collections.singletonMap(
                    StaticEnumCache.KEY_STATIC_CACHE, "86135, E2U+foo, http://x/")));
            fail("unregistered service accepted");
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line : 86135, E2U+foo, http://x/"));
        }
    }

    @Test
    public void managementReloadsOnlyDynamicProperties() throws Exception {
        // the root domain is dynamic, the DNS server is not
        set("enumdns.rootDomain", "e164.gprs.", "enumdns.server1.port", "5399");
        // If the port change were applied, lookups would go to a port where nothing listens; an
        // answer from the e164.gprs. zone shows the root domain was taken and the port was not.
        assertEquals("mms:+861391838/TYPE=PLMN@http://mmsc2.example.com/", mm1.query("13918386829"));
    }

    /**
     * Redirects standard output to capture what main prints, then puts the original stream back;
     * the arguments are service, number, loop count, "3" and the expected answer.
     */
    static String runLoadTest(String loops, String answer) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        EnumClient.main(new String[] { "E2U+mms:http:mm1", "13923751234", loops, "3", answer });
        System.setOut(stdout);
        return out.toString();
    }

    @Test
    public void loadTestFinishesAndPrintsWrongResults() {
        String out = runLoadTest("20", "http://mmsc3.example.com/mm1");
        assertTrue(out, out.contains("20 tasks are finished.") && !out.contains("wrong result"));
        out = runLoadTest("4", "http://other/");
        // Four loops with a wrong expected answer must print the wrong-result line once per loop,
        // so splitting on it yields five pieces.
        assertEquals(out, 5, out.split("wrong result : http://mmsc3.example.com/mm1").length);
    }

    @Test
    public void failedLoadTestLeavesNoWorkerRunning() throws Exception {
        // The number is unknown to the zones, so the tasks fail; the loop then polls up to 50
        // times 100 ms for threads with the executor default "pool-" name to end, and any such
        // thread in the JVM counts.
        EnumClient.main(new String[] { "E2U+mms:http:mm1", "13900000000", "2", "2", "x" });
        boolean running = true;
        for (int i = 0; i < 50 && running; i++) {
            Thread.sleep(100);
            running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                running |= t.getName().startsWith("pool-");
            }
        }
        assertFalse(running);
    }

    @Test
    public void tracedNumberLogsItsMessagesWithItsTid() throws Exception {
        // Synchronised because the reactor thread may log while the test thread reads.
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        Logger logger = Logger.getLogger(EnumTracingImpl.class.getName());
        // The filter records each message and returns false, so nothing is published; it only sees
        // lines if commons-logging delivers to java.util.logging under this class name.
        logger.setFilter(record -> !logged.add(record.getMessage()));
        try {
            for (String format : new String[] { "international", "+international" }) {
                set("enumdns.phonenumber.format", format);
                // Removed first so the non-null TID asserted afterwards must come from this
                // round's query.
                client.removeClidTid("8613912345678");
                logged.clear();
                // The untraced number must log nothing, since exactly two lines are expected in
                // all.
                mm1.query("13800000001");
                mm1.query("13912345678");
                // Waits at most 20 times 50 ms for both lines.
                for (int i = 0; i < 20 && logged.size() < 2; i++) {
                    Thread.sleep(50);
                }
                String tid = client.getClidTid("8613912345678");
                // Under both formats the logged number is the 86 form without a plus.
                String head = "EnumTracing - TID = " + tid + ", number = 8613912345678, ";
                assertNotNull(format, tid);
                assertEquals(format, 2, logged.size());
                // the reactor thread may log the answer before the sender logs its query
                assertTrue(format + logged, logged.toString().contains(head + "sent")
                        && logged.toString().contains(head + "received"));
            }
        } finally {
            logger.setFilter(null);
        }
    }

    @Test
    public void ttlIsClampedToTheDefaultExpireTime() throws Exception {
        set("enumdns.default.expire.time", "100");
        // With the limit at 100, the answer whose TTL is 60 keeps it, while the other two must
        // come back as exactly 100.
        assertEquals(60, client.noCacheQuery("8613912345678", "mms.e164.arpa.")[0].getTTL());
        assertEquals(100, client.noCacheQuery("8613912345678", "ismp.e164.arpa.")[0].getTTL());
        assertEquals(100, client.noCacheQuery("8613500000000", "mms.e164.arpa.")[0].getTTL());
    }

    @Test
    public void namesSubstitutionsAndIdRecords() throws Exception {
        // Non-digits are dropped and the digits reversed one per label before the domain: "+86 13"
        // gives 3.1.6.8.mms.e164.arpa.; nameToNumber reverses that back to 8613 without the
        // domain.
        Name name = EnumClient.numberToName("+86 13", "mms.e164.arpa.");
        assertEquals("3.1.6.8.mms.e164.arpa.", name.toString());
        assertEquals("8613", EnumClient.nameToNumber(name));
        assertEquals("http://x/", EnumUtils.substitute("+8613800000001", "!^.*$!http://x/!"));
        // The optional plus and the 86 are consumed by the pattern, and $1 carries the rest into
        // the result.
        assertEquals("sip:13800000001", EnumUtils.substitute("+8613800000001", "!^[+]?86(.*)$!sip:$1!"));
        // A pattern that does not match leaves the number unchanged.
        assertEquals("8613800000001", EnumUtils.substitute("8613800000001", "!^99(.*)$!sip:$1!"));
        // TYPE=PLMN: the mms pattern keeps the + out of the prefix, the ismp one keeps it
        MmscIdService.Record mms = new MmscIdService.Record();
        mms.setURL("mms:+8613912/TYPE=PLMN@MMSC01");
        assertEquals("8613912 MMSC01", mms.getNumberPrefix() + " " + mms.getId());
        IsmpIdService.Record ismp = new IsmpIdService.Record();
        ismp.setURL("ismp:+8613912/TYPE=PLMN@ISMP01");
        assertEquals("+8613912 ISMP01", ismp.getNumberPrefix() + " " + ismp.getId());
    }
}
