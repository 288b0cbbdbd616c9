/*
 * Runs the NOTIFY listener on its own thread over the singleton EnumClient, loaded from the
 * daemon's property file plus one static cache line. Each test sends NOTIFY messages over UDP,
 * either through EnumNotifySender.main or a hand-built Message, and reads back the reply code. It
 * then judges cache removal by whether dynamic-hit counter 1 rises on the next lookup: an
 * unchanged count means the record was gone and DNS was asked. Method names sort in run order,
 * since any accepted NOTIFY flushes the static cache the first test relies on.
 */
package cn.com.norverio.enumdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

import cn.com.norverio.enumdns.services.mms.MM1UrlService;
import cn.com.norverio.enumdns.services.mms.MM3UrlService;
import cn.com.norverio.enumdns.services.mms.MM7UrlService;
import cn.com.norverio.enumdns.services.wapgw.WapgwUrlService;
import cn.com.norverio.logging.GatewaysLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The NOTIFY listener on 127.0.0.1:19209 over the EnumClient of the daemon's settings
 * (src/main/conf/enumnotify.properties: FastCache dynamic cache, NSD), plus a static cache line.
 * Every accepted NOTIFY flushes the static cache, so the sender's test, named to sort first, runs
 * before the others.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnumNotifyListenerTest {
    /**
     * Reversing the labels 5.7.3.2.9.3.1.6.8 gives 861392375, a prefix of NUMBER, so this zone
     * covers NUMBER and not OTHER.
     */
    private static final String ZONE = "5.7.3.2.9.3.1.6.8.mms.e164.arpa.";
    private static final String NUMBER = "8613923751234";
    private static final String OTHER = "8613912345678";
    private static final InetSocketAddress ADDR = new InetSocketAddress("127.0.0.1", 19209);

    private static EnumNotifyListener listener;
    private static Thread thread;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream("src/main/conf/enumnotify.properties");
        p.load(in);
        in.close();
        // 8613912345 is a prefix of OTHER, so the mm3 lookup for OTHER is answered statically
        // until a flush.
        p.setProperty("enumdns.staticCacheContent", "8613912345, E2U+mms:smtp:mm3, smtp://static.example.com");
        File f = File.createTempFile("enumnotify", ".properties");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
        System.setProperty("mgmt.properties", f.getPath());
        EnumClient.getInstance().init();

        // The listener gets the shared client, so what it removes is what the services later miss.
        listener = new EnumNotifyListener(EnumClient.getInstance(), new GatewaysLogger(TracerManager.getTracer()));
        listener.setBindAddr(ADDR);
        thread = new Thread(listener);
        thread.start();
        // Gives the listener thread time to bind before the first test sends.
        Thread.sleep(200);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the loop, then waits at most 5 seconds for the thread to end.
        listener.stop();
        thread.join(5000);
    }

    private static int dynamicHits() {
        return EnumClient.getInstance().getStatistics()[1];
    }

    @Test(timeout = 30000)
    public void aSenderNotifyRemovesNumberZoneAndFlushesStaticCache() throws Exception {
        // Warms the dynamic cache for both numbers before the zone of NUMBER is notified.
        MM1UrlService.getInstance().query(NUMBER);
        MM1UrlService.getInstance().query(OTHER);
        assertEquals("smtp://static.example.com", MM3UrlService.getInstance().query(OTHER));

        // Binds port 0 to learn a free port, then frees it for the sender's -l option.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EnumNotifySender.main(new String[] { "-l", "" + port, "-h", "localhost", "-p", "19209", "-d", ZONE });
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString(), printed.toString().contains("QR      :true"));
        assertTrue(printed.toString(), printed.toString().contains("qname   :" + ZONE));

        int hits = dynamicHits();
        assertEquals("http://mmsc3.example.com/mm1", MM1UrlService.getInstance().query(NUMBER));
        // The count does not rise, so NUMBER's record was removed and DNS was asked again.
        assertEquals("zone's number asked of DNS again", hits, dynamicHits());
        assertEquals("http://mmsc.example.com/mm1", MM1UrlService.getInstance().query(OTHER));
        assertEquals("other number still cached", hits + 1, dynamicHits());
        // The static cache was flushed by the NOTIFY, so OTHER's mm3 answer now comes from DNS.
        assertEquals("smtp://mm3.example.com", MM3UrlService.getInstance().query(OTHER));
    }

    @Test(timeout = 30000)
    public void zoneDomainDecidesWhichRecordsGo() throws Exception {
        // Caches both an mms and a wapgw record of NUMBER; the NOTIFY names only the wapgw domain.
        MM7UrlService.getInstance().query(NUMBER);
        WapgwUrlService.getInstance().query(NUMBER);
        assertEquals(Rcode.NOERROR, send(notify("5.7.3.2.9.3.1.6.8.wapgw.e164.arpa.").toWire()).getRcode());
        int hits = dynamicHits();
        assertEquals("http://wapgw3.example.com/", WapgwUrlService.getInstance().query(NUMBER));
        assertEquals(hits, dynamicHits());
        MM7UrlService.getInstance().query(NUMBER);
        assertEquals("mms record of the number kept", hits + 1, dynamicHits());
    }

    @Test(timeout = 30000)
    public void zoneWithNoNumberRemovesNothing() throws Exception {
        MM1UrlService.getInstance().query(OTHER);
        // The zone holds no digits and so names no number; SERVFAIL is expected and OTHER's record
        // must still give a hit.
        assertEquals(Rcode.SERVFAIL, send(notify("mms.e164.arpa.").toWire()).getRcode());
        int hits = dynamicHits();
        MM1UrlService.getInstance().query(OTHER);
        assertEquals(hits + 1, dynamicHits());
    }

    @Test(timeout = 30000)
    public void onlyAPlainNotifyOfSoaInIsAccepted() throws Exception {
        Message ok = notify(ZONE);
        Message reply = send(ok.toWire());
        assertEquals(Rcode.NOERROR, reply.getRcode());
        assertTrue(reply.getHeader().getFlag(Flags.QR));

        // Each of these flags, set on an otherwise valid NOTIFY, must make it refused.
        int[] flags = { Flags.QR, Flags.TC, Flags.RA, Flags.RD };
        for (int i = 0; i < flags.length; i++) {
            Message m = notify(ZONE);
            m.getHeader().setFlag(flags[i]);
            assertNotImp("flag " + flags[i], m);
        }
        Message m = notify(ZONE);
        m.getHeader().unsetFlag(Flags.AA);
        assertNotImp("no AA", m);
        m = notify(ZONE);
        m.getHeader().setRcode(Rcode.SERVFAIL);
        assertNotImp("rcode", m);
        m = notify(ZONE);
        m.getHeader().setOpcode(Opcode.QUERY);
        assertNotImp("query", m);
        // A NAPTR question and a CH-class SOA question are refused like the header variants.
        assertNotImp("qtype", message(Record.newRecord(new Name(ZONE), Type.NAPTR, DClass.IN)));
        assertNotImp("qclass", message(Record.newRecord(new Name(ZONE), Type.SOA, DClass.CH)));
        // a plain DNS query as a resolver sends it
        assertNotImp("plain query", Message.newQuery(Record.newRecord(new Name(ZONE), Type.SOA, DClass.IN)));
    }

    @Test(timeout = 30000)
    public void bytesThatAreNoDnsMessageGetFormErr() throws Exception {
        // The reply must still parse as a DNS message carrying FORMERR.
        assertEquals(Rcode.FORMERR, send("this is not a DNS message".getBytes()).getHeader().getRcode());
    }

    private static void assertNotImp(String what, Message m) throws Exception {
        Message reply = send(m.toWire());
        assertEquals(what, Rcode.NOTIMP, reply.getRcode());
        // Even a refusal must come back marked as a response.
        assertTrue(what, reply.getHeader().getFlag(Flags.QR));
    }

    /** A NOTIFY as EnumNotifySender builds it. */
    private static Message notify(String zone) throws Exception {
        return message(Record.newRecord(new Name(zone), Type.SOA, DClass.IN));
    }

    private static Message message(Record question) {
        Message msg = new Message();
        // AA set, opcode NOTIFY and one question are the shape the listener accepts when the
        // question is SOA of class IN.
        msg.getHeader().setFlag(Flags.AA);
        msg.getHeader().setOpcode(Opcode.NOTIFY);
        msg.addRecord(question, Section.QUESTION);
        return msg;
    }

    private static Message send(byte[] data) throws Exception {
        DatagramSocket sock = new DatagramSocket();
        try {
            // A silent listener fails the call with a timeout after 5 seconds instead of blocking
            // the test.
            sock.setSoTimeout(5000);
            sock.send(new DatagramPacket(data, data.length, ADDR));
            // Replies longer than 1024 bytes would be cut off before parsing.
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            sock.receive(answer);
            return new Message(answer.getData());
        } finally {
            sock.close();
        }
    }
}
