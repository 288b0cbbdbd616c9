package cn.com.norverio.mobiletracing;

import alcatel.tess.hometop.gateways.utils.Config;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.EnumListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.Message;

/**
 * Mobile tracing of ENUM lookups: the numbers of enumdns.tracing.mdns (whitespace-separated) are
 * traced, and each DNS message sent or received for a traced number is logged with the TID of
 * that number.
 */
public class EnumTracingImpl implements EnumListener {
    private static final String PROPERTY_TRACING_MDNS = "enumdns.tracing.mdns";

    private Log logger = LogFactory.getLog(EnumTracingImpl.class);

    public void init(Config config) {
        config(config);
    }

    public void config(Config config) {
        EnumClient.getInstance().setTracingMdns(config.getString(PROPERTY_TRACING_MDNS, ""));
    }

    public void handleSent(Message message, String source, boolean completed) {
        trace("sent", message, source);
    }

    public void handleReceived(Message message, String source, boolean completed) {
        trace("received", message, source);
    }

    private void trace(String direction, Message message, String source) {
        EnumClient client = EnumClient.getInstance();
        if (client.isTracing(source)) {
            logger.info("EnumTracing - TID = " + client.getClidTid(source) + ", number = "
                + source + ", " + direction + " DNS message:\n" + message);
        }
    }
}
