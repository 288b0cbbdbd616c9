/*
 * Drives EnumTestProxylet through init, then accept and doRequestHeaders for each request. Its
 * EnumClient is started from the shipped configuration against the real DNS server. The return
 * codes and the response body are checked for a URL answer, an address answer, a path that is not
 * accepted and an unknown number.
 */
package cn.com.norverio.enumdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;
import com.nextenso.proxylet.http.HttpHeaders;
import com.nextenso.proxylet.http.HttpRequestProlog;
import com.nextenso.proxylet.http.HttpSession;
import com.nextenso.proxylet.http.HttpURL;

import java.net.URL;
import java.util.Properties;

import org.junit.Test;

/**
 * EnumTestProxylet driven as the engine stand-in drives it (init, then accept and
 * doRequestHeaders per request), with its EnumClient started from src/main/conf and the real NSD.
 */
public class EnumTestProxyletTest {

    @Test(timeout = 30000)
    public void answersUrlOfNumberAndRefusesOtherPath() throws Exception {
        // init reads the file this property names, so it must be set before init.
        System.setProperty("mgmt.properties", "src/main/conf/enumclient.properties");
        EnumTestProxylet proxylet = new EnumTestProxylet();
        proxylet.init(new ProxyletConfig(new Properties(), new ProxyletContext()));

        HttpRequestProlog prolog = prolog("/EnumClient?service=E2U%2Bmms:http:mm1&number=13912345678");
        // The /EnumClient path is accepted with 5; the other path below gets 0.
        assertEquals(5, proxylet.accept(prolog, new HttpHeaders()));
        assertEquals(10005, proxylet.doRequestHeaders(prolog, new HttpHeaders()));
        assertEquals(200, prolog.getResponse().getProlog().getStatus());
        assertEquals("http://mmsc.example.com/mm1", prolog.getResponse().getBody().getContent());

        prolog = prolog("/EnumClient?service=E2U%2Bismp:ipport&number=13912345678");
        assertEquals(5, proxylet.accept(prolog, new HttpHeaders()));
        assertEquals(10005, proxylet.doRequestHeaders(prolog, new HttpHeaders()));
        // The address service's answer is written as host:port.
        assertEquals("192.0.2.10:8805", prolog.getResponse().getBody().getContent());

        assertEquals(0, proxylet.accept(prolog("/other?service=E2U%2Bmms:http:mm1&number=13912345678"),
                new HttpHeaders()));

        try {
            // An unknown number surfaces as a ProxyletException whose cause is the EnumException.
            proxylet.doRequestHeaders(prolog("/EnumClient?service=E2U%2Bmms:http:mm1&number=13900000000"),
                    new HttpHeaders());
            fail("unknown number answered");
        } catch (ProxyletException e) {
            assertEquals(EnumException.class, e.getCause().getClass());
        }
    }

    private static HttpRequestProlog prolog(String pathAndQuery) throws Exception {
        // The queries write the plus of E2U+ as %2B, since a bare plus in a query string can be
        // read as a space.
        return new HttpRequestProlog(new HttpURL(new URL("http://localhost" + pathAndQuery)), new HttpSession(null));
    }
}
