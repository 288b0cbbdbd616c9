/*
 * Re-initialises the singleton EnumClient through init(Config) with base settings plus changes,
 * and judges each behaviour by its counters: 1 is read as dynamic hits and 2 as DNS queries.
 * relay() brings the primary server on port 5399 to life by forwarding to the DNS server on port
 * 53 and counts what passes. The tests cover failover and failback, cache removal and flushing, a
 * late reply carrying a reused ID, and registering a new service.
 */
package cn.com.norverio.enumdns;

import static org.junit.Assert.*;

import alcatel.tess.hometop.gateways.utils.Config;

import cn.com.norverio.enumdns.services.AbstractUrlService;
import cn.com.norverio.enumdns.services.ismp.IsmpAddressService;
import cn.com.norverio.enumdns.services.mms.MM1UrlService;
import cn.com.norverio.enumdns.services.mms.MmscIdService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * With settings read by init(Config) only: the dynamic caches, the two DNS
 * servers (the primary 127.0.0.1:5399, where nothing listens until a relay to NSD starts there),
 * the service registry and cache upkeep.
 */
public class ServersAndCachesTest {
    static final EnumClient client = EnumClient.getInstance();

    static final MM1UrlService mm1 = MM1UrlService.getInstance();

    static final String URL = "http://mmsc.example.com/mm1";

    @BeforeClass
    public static void startClient() throws Exception {
        // Starts through the management file first, as EnumClientTest does, so later init(Config)
        // calls re-initialise a client already running.
        EnumClientTest.start();
    }

    /**
     * Each cache choice comes with one static line for 86135, so static and dynamic answers can be
     * told apart.
     */
    static void useCache(String cache) throws Exception {
        init("enumdns.dynamicCacheClass", cache,
                "enumdns.staticCacheContent", "86135, E2U+mms:http:mm1, http://static/");
    }

    static void init(String... changes) throws Exception {
        // Every call replaces the settings with the base plus these changes; nothing from an
        // earlier init(Config) carries over.
        client.init(new Config(EnumClientTest.settings(changes)));
    }

    static int dnsQueries() {
        return client.getStatistics()[2];
    }

    /** Makes 127.0.0.1:5399 answer: each query is handed to NSD and its answer sent back. */
    static DatagramSocket relay(final AtomicInteger relayed) throws IOException {
        // Binds the primary's address; until this runs, queries to 5399 get no answer.
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5399));
        final DatagramSocket nsd = new DatagramSocket();
        // Connected to port 53, so send and receive need no address.
        nsd.connect(new InetSocketAddress("127.0.0.1", 53));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    socket.receive(query);
                    relayed.incrementAndGet();
                    nsd.send(new DatagramPacket(query.getData(), query.getLength()));
                    DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                    nsd.receive(answer);
                    // The answer goes back to whoever sent the query, which is the client's
                    // resolver.
                    answer.setSocketAddress(query.getSocketAddress());
                    socket.send(answer);
                }
            } catch (IOException e) {
                nsd.close();
            }
        });
        // Daemon, so a relay still running cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test
    public void secondaryAnswersAndPrimaryIsUsedAgainOnceItAnswers() throws Exception {
        // With the primary silent, 2 retries of 1 second must pass before the secondary answers,
        // hence the 2000 ms floor; counter 5 must then read 1.
        init("enumdns.server1.port", "5399", "enumdns.server2.host", "127.0.0.1", "enumdns.retries", "2",
                "enumdns.timeout", "1", "enumdns.failback", "true", "enumdns.reconnectInterval", "1");
        long start = System.currentTimeMillis();
        assertEquals(URL, mm1.query("13912345678"));
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(1, client.getStatistics()[5]);

        AtomicInteger relayed = new AtomicInteger();
        DatagramSocket socket = relay(relayed);
        try {
            // Polls up to 50 times 100 ms for counter 5 to return to 0 once the relay answers.
            for (int i = 0; i < 50 && client.getStatistics()[5] != 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, client.getStatistics()[5]);
            int before = relayed.get();
            assertEquals(URL, mm1.query("13912345678"));
            // The relay count rising by one shows the lookup went to the primary.
            assertEquals(before + 1, relayed.get());
        } finally {
            socket.close();
        }
    }

    @Test
    public void fastCacheAnswersSecondLookupUntilRemovedOrFlushed() throws Exception {
        useCache(FcdbEnumCache.class.getName());
        assertEquals(URL, mm1.query("13912345678"));
        int queries = dnsQueries();
        int hits = client.getStatistics()[1];
        assertEquals(URL, mm1.query("13912345678"));
        assertEquals("MMSC01", MmscIdService.getInstance().query("13912345678"));
        // The repeat lookup and the MmscId lookup of the same number are both hits, and no query
        // is sent.
        assertEquals(hits + 2, client.getStatistics()[1]);
        assertEquals(queries, dnsQueries());
        mm1.query("13923751234");
        assertEquals("http://mmsc3.example.com/mm1", mm1.query("13923751234"));
        IsmpAddressService.getInstance().query("13912345678");
        assertEquals("192.0.2.10:8805", IsmpAddressService.getInstance().query("13912345678"));
        queries = dnsQueries();

        assertEquals("http://static/", mm1.query("13500000000"));
        // Command 1 must zero counters 0 and 1 while the DNS query count stays as it was.
        client.applicationCommandReceived(1, null, null);
        int[] counters = client.getStatistics();
        assertEquals(0, counters[0]);
        assertEquals(0, counters[1]);
        assertEquals(queries, counters[2]);

        // Removing prefix 8613912 in the mms domain forces exactly one new query; flush then
        // forces another.
        client.remove("8613912", "mms.e164.arpa.");
        assertEquals(URL, mm1.query("13912345678"));
        assertEquals(queries + 1, dnsQueries());
        client.flush();
        assertEquals(URL, mm1.query("13912345678"));
        assertEquals(queries + 2, dnsQueries());
    }

    @Test
    public void internalCacheSendsNoSecondQueryAndNoneAsksEachTime() throws Exception {
        useCache("internal");
        mm1.query("13912345678");
        assertEquals(URL, mm1.query("13912345678"));
        // The counts of 1 and then 2 require the query counter to start from zero after each
        // re-initialisation.
        assertEquals(1, dnsQueries());
        useCache("none");
        mm1.query("13912345678");
        assertEquals(URL, mm1.query("13912345678"));
        assertEquals(2, dnsQueries());
    }

    @Test
    public void lateReplyDoesNotAnswerALaterQueryWithItsId() throws Exception {
        // The server never answers within the 300 ms timeout, so the first send returns null.
        DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        NioResolver resolver = new NioResolver(server.getLocalSocketAddress());
        resolver.setTimeout(0, 300);
        Message first = Message.newQuery(Record.newRecord(new Name("1.mms.e164.arpa."), Type.NAPTR, DClass.IN));
        assertNull(resolver.send(first));
        DatagramPacket late = new DatagramPacket(new byte[512], 512);
        server.receive(late);
        // Echoes the first query back late; a second query that reuses its ID must still time out
        // rather than take that packet as its answer.
        server.send(late);
        Thread.sleep(300);
        Message second = Message.newQuery(Record.newRecord(new Name("2.mms.e164.arpa."), Type.NAPTR, DClass.IN));
        second.getHeader().setID(first.getHeader().getID());
        assertNull(resolver.send(second));
        server.close();
        resolver.close();
    }

    @Test
    public void registeredServiceIsLookedUp() throws Exception {
        useCache("none");
        AbstractUrlService sip = new AbstractUrlService() {
            public String getName() {
                return "E2U+sip";
            }

            public String getDomain() {
                return "mms.";
            }
        };
        assertFalse(client.isServiceDefined("E2U+sip"));
        // null is expected for a name not yet registered; afterwards the same object is returned
        // by name, and its lookups go to the zones.
        assertNull(client.registerService(sip));
        assertSame(sip, client.getService("E2U+sip"));
        assertEquals("sip:8613500000000@sip.example.com", sip.query("8613500000000"));
    }
}
