/*
 * Resolves phone numbers to service URLs through ENUM DNS lookups of NAPTR records, and lets other
 * code trace selected numbers. A single shared client gets its settings from a management
 * reporter. It builds a failover resolver and caches from those settings, then keeps the tunable
 * values current as the properties change. Each query normalises the number and checks the static
 * cache, then the optional dynamic cache, and only then sends a DNS lookup. The lookup's records
 * are sorted, turned into records of registered services, stored in the dynamic cache, and the
 * entry for the requested service is returned. Loaded listeners are told when DNS messages are
 * sent and received, and two synchronized maps hold trace IDs keyed by number and by message ID.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.mmsc.utils.MobileTracingUtils;

import cn.com.norverio.enumdns.services.ismp.IsmpAddressService;
import cn.com.norverio.enumdns.services.ismp.IsmpIdService;
import cn.com.norverio.enumdns.services.mms.MM1UrlService;
import cn.com.norverio.enumdns.services.mms.MM3UrlService;
import cn.com.norverio.enumdns.services.mms.MM4UrlService;
import cn.com.norverio.enumdns.services.mms.MM7UrlService;
import cn.com.norverio.enumdns.services.mms.MmscIdService;
import cn.com.norverio.enumdns.services.mms.RNService;
import cn.com.norverio.enumdns.services.pim.Pim1UrlService;
import cn.com.norverio.enumdns.services.pim.PimUrlService;
import cn.com.norverio.enumdns.services.wapgw.WapgwUrlService;

import com.nextenso.mgmt.bos.UserMessage;
import com.nextenso.mgmt.reporter.ProxyConfig;
import com.nextenso.mgmt.reporter.Reporter;
import com.nextenso.mgmt.reporter.ReporterException;
import com.nextenso.mgmt.reporter.ReporterInterface;
import com.nextenso.utils.MMSCPhoneNumberFormat;
import com.nextenso.utils.PhoneNumberFormat;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicIntegerArray;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Plays two roles: it is a property listener for the `Config` handed to `init(Config)`, and it is
 * the reporter callback that supplies statistics, takes commands and receives property sets.
 * `init()` must finish before `query` accepts calls.
 */
public class EnumClient implements ConfigListener, ReporterInterface {
    public static final String APPLICATION_NAME = "ENUM Client";

    /**
     * Names of the two configuration sections `init()` subscribes to; the second supplies the
     * `pxlet.0.*` properties such as the local country code.
     */
    private static final String ENUMCONFIG = "ENUM Client";
    
    private static final String PXLETCONFIG = "Proxylet Configuration";

    public static final int APPLICATION_ID = 1203;

    /**
     * Built eagerly when the class loads, so `getInstance` normally returns this object without
     * creating one.
     */
    private static EnumClient instance = new EnumClient();

    /**
     * Holds the `EnumListener` objects built by `init(Config)`; it is static, so it is shared by
     * every client object and refilled on each `init(Config)` call.
     */
    private static Vector enum_listeners = new Vector();

    static {
        // Static initializers run in textual order, so `instance` already exists when these
        // service singletons are touched during class loading.
        MmscIdService.getInstance();
        MM1UrlService.getInstance();
        MM3UrlService.getInstance();
        MM4UrlService.getInstance();
        MM7UrlService.getInstance();
        IsmpIdService.getInstance();
        IsmpAddressService.getInstance();
        PimUrlService.getInstance();
        Pim1UrlService.getInstance();
        WapgwUrlService.getInstance();
        RNService.getInstance();
    }

    /**
     * Replaces the whole traced set. The input is split on runs of whitespace, and each token is
     * converted to international form with the local country code; tokens that convert to null are
     * dropped and duplicates collapse in the set. If an exception occurs partway, the numbers
     * added so far stay and a warning is logged.
     */
    public void setTracingMdns(String mdnString) {
        try {
            mdns.clear();
            String strMdns[] = mdnString.split("\\s+");
            for (int i = 0; i < strMdns.length; i++) {
            	String mdn = PhoneNumberFormat.toInternational(localCountryCode, strMdns[i]);
                if (mdn != null) {
                    mdns.add(mdn);
                }
            }
        } catch (Exception e) {
        	this.logger.warn("EnumClient - parse mdnstring error,mdns=" + mdnString);
        }
        this.logger.debug("EnumClient - mdns size=" + mdns.size());
    }

    /**
     * Makes a fresh trace ID for the number and overwrites any ID already stored under it; access
     * to the map is guarded by the map's own monitor.
     */
    public void setClidTid(String clid) {
    	// generate
    	String tid = MobileTracingUtils.generateTID();
    	synchronized(tidMap) {
    		tidMap.put(clid, tid);
    	}

    }
    
    /**
     * Returns null when no trace ID was stored for the number or after it has been removed.
     */
    public String getClidTid(String clid) {
    	String tid;
    	synchronized(tidMap) {
    		tid = tidMap.get(clid);
    	}
    	return tid;
    }

    public void removeClidTid(String clid) {
    	synchronized(tidMap) {
    		tidMap.remove(clid);
    	}
    }
    
    /**
     * Stores the value as "clid:tid" with a newly made trace ID, so a second call for the same
     * message ID replaces the earlier pair.
     */
    public void addMsgID(String msgId, String clid) {
    	String clid_tid = clid + ":" + MobileTracingUtils.generateTID();
    	synchronized(msgIdTidMap) {
    		msgIdTidMap.put(msgId, clid_tid);
    	}
    }

    /**
     * Returns the "clid:tid" string saved by `addMsgID`, or null if there is none.
     */
    public String getMsgIDAndTid(String msgId) {
    	String result = null;
    	synchronized(msgIdTidMap) {
    		result = msgIdTidMap.get(msgId);
    	}
    	return result;
    }

    public void removeMsgIDAndTid(String msgId) {
    	synchronized(msgIdTidMap) {
    		msgIdTidMap.remove(msgId);
    	}
    }
    
    /**
     * The null check only matters if `instance` were cleared; the static field is set at class
     * load.
     */
    public static EnumClient getInstance() {
        if (instance == null) {
            instance = new EnumClient();
        }

        return instance;
    }

    /**
     * Keeps only ASCII digits, taken from last to first, each followed by a dot, and then appends
     * the domain unchanged. Example: "+86-138" with domain "D." gives "8.3.1.6.8.D.". Name parsing
     * errors come out as `TextParseException`.
     */
    static Name numberToName(String number, String rootDomain)
            throws TextParseException {
        StringBuffer buffer = new StringBuffer(64);

        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);

            switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                buffer.append(c);
                buffer.append('.');

                break;

            default:
                break;
            }
        }

        buffer.append(rootDomain);

        return new Name(buffer.toString());
    }

    /**
     * Reverses `numberToName`. Each dot-separated label gives its first character if that is a
     * digit, and the collected digits are then reversed. Example: "8.3.1.6.8.D." gives "86138", as
     * long as no label of the domain starts with a digit.
     */
    static String nameToNumber(Name name) {
        StringBuffer buffer = new StringBuffer(32);
        StringTokenizer tokenizer = new StringTokenizer(name.toString(), ".");

        while (tokenizer.hasMoreTokens()) {
            // `StringTokenizer` skips empty tokens, so every token has at least one character.
            char c = tokenizer.nextToken().charAt(0);

            switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                buffer.append(c);

                break;

            default:
                break;
            }
        }

        // Labels carry the digits least significant first, so the buffer is reversed to restore
        // the number's order.
        return buffer.reverse().toString();
    }

    private Log logger = LogFactory.getLog(EnumClient.class);

    private ProxyConfig config;

    private Reporter reporter;

    /**
     * Volatile because `init()` polls it on its own thread while `propertiesUpdated` sets it on
     * the reporter's thread.
     */
    private volatile boolean propertiesLoaded = false;

    /**
     * Registered services keyed by exact, case-sensitive name; reads and writes go through
     * synchronized methods on this object.
     */
    private Map services = new TreeMap();

    /**
     * Length used to cut a number down to a record's prefix when the record does not set its own;
     * set from properties, default 10.
     */
    private int defaultPrefixLength;

    private EnumCache staticCache;

    private EnumCache dynamicCache;

    /**
     * When true, `noCacheQuery` lets the DNS library use its own cache instead of disabling it;
     * set only by the "internal" cache class option.
     */
    private boolean isInternalCacheEnabled = false;

    private HAResolver resolver;

    private String rootDomain;

    private String localCountryCode = "";
    
    private String phoneNumberFormat = "";

    private static final String PROPERTY_ROOT_DOMAIN = "enumdns.rootDomain";

    private static final String PROPERTY_PRIMARY_DNS_HOST = "enumdns.server1.host";

    private static final String PROPERTY_PRIMARY_DNS_PORT = "enumdns.server1.port";

    private static final String PROPERTY_SECONDARY_DNS_HOST = "enumdns.server2.host";

    private static final String PROPERTY_SECONDARY_DNS_PORT = "enumdns.server2.port";

    private static final String PROPERTY_RETRIES = "enumdns.retries";

    private static final String PROPERTY_TIMEOUT = "enumdns.timeout";

    private static final String PROPERTY_FAILBACK = "enumdns.failback";

    private static final String PROPERTY_RECONNECT_INTERVAL = "enumdns.reconnectInterval";

    private static final String PROPERTY_RECONNECT_NAME = "enumdns.reconnectName";

    private static final String PROPERTY_DEFAULT_PREFIX_LENGTH = "enumdns.defaultPrefixLength";

    private static final String PROPERTY_DYNAMIC_CACHE_CLASS = "enumdns.dynamicCacheClass";
    
    private static final String PROPERTY_PHONE_NUMBER_FORMAT = "enumdns.phonenumber.format";

    private static final String PROPERTY_LISTENER = "enumdns.listener";
    
    private static final String PROPERTY_COUNTRY_CODE = "pxlet.0.msisdnResolver.localCountryCode";
    
    private static final String PROPERTY_DEFAULT_EXPIRE_TIME = "enumdns.default.expire.time";

    /**
     * The keys applied at `init(Config)` time; later changes come in through `propertyChanged`
     * with only the keys that changed.
     */
    private static final String[] dynamicParameters = {
        PROPERTY_DEFAULT_PREFIX_LENGTH,
        PROPERTY_ROOT_DOMAIN, PROPERTY_RETRIES, PROPERTY_TIMEOUT,
        PROPERTY_FAILBACK, PROPERTY_RECONNECT_INTERVAL,
        PROPERTY_RECONNECT_NAME, PROPERTY_PHONE_NUMBER_FORMAT, PROPERTY_COUNTRY_CODE, PROPERTY_DEFAULT_EXPIRE_TIME
    };

    /**
     * Slots of `counters`; these also make up the first entries of the `getStatistics` result, in
     * this order.
     */
    private static final int COUNTER_STATIC_CACHE_HITS = 0;

    private static final int COUNTER_DYNAMIC_CACHE_HITS = 1;

    private static final int COUNTER_SIZE = 2;

    /**
     * Updated atomically from query threads without locking; the reset command sets every slot
     * back to zero.
     */
    private AtomicIntegerArray counters = new AtomicIntegerArray(COUNTER_SIZE);
    
    /**
     * Upper bound and fallback for record TTLs in seconds; 604800 until the property sets it.
     */
    private static int defaultExpireTime = 604800;
    
    /**
     * Message ID to "clid:tid"; every access locks on this map.
     */
    private HashMap<String, String> msgIdTidMap = new HashMap<String, String>();
    
    /**
     * Number to trace ID; every access locks on this map.
     */
    private HashMap<String, String> tidMap = new HashMap<String, String>();
    
    private EnumClient() {
    }

    /**
     * Returns at once if a reporter already exists. Otherwise it builds the reporter with this
     * client as callback, subscribes to both configuration sections and starts reporting. It then
     * blocks, checking once a second, until the first property set has arrived, and finishes setup
     * with that configuration. An interrupt during the wait is ignored and the loop goes on.
     */
    public void init() throws ReporterException, ConfigException {
        if (isInitial()) {
            return;
        }
        
        // Reporter arguments, with fixed defaults for the instance name, host and process id that
        // the context values below overwrite when present.
        String[] args = new String[] {ENUMCONFIG, APPLICATION_NAME, Integer.toString(APPLICATION_ID), "localhost","0", "", "0"};
        
        String instance = ContextMonitor.getInstance();
        String host = ContextMonitor.getHost() ;
        String pid = Integer.toString(ContextMonitor.getPid());

        if( null != instance) 
        	args[1] = instance +"-"+ APPLICATION_NAME;
        
        if( null != host) 
        	args[3] = host;
        
        if( null != pid) 
        	args[4] = pid;
        
        // Assigned while holding this object's lock, so `isInitial`, which is synchronized on the
        // same lock, sees the new reporter.
        synchronized (this) {
            reporter = new Reporter(this, 1, 1, args, 0);
        }

        // Both sections must be subscribed before reporting starts, so the first property set
        // holds the DNS settings and the country code.
        reporter.setDefaultPropertyListener();
        // Client will use ENUM Client and Proxylet Configuration two configuration.
        reporter.addPropertyListener(ENUMCONFIG);
        reporter.addPropertyListener(PXLETCONFIG);
        reporter.doStatisticsReporting();

        reporter.acceptApplicationCommands();
        
        if( null != instance)
        	reporter.setParentInstance(ContextMonitor.getInstance());
        reporter.startReporting();

        // `propertiesUpdated` sets the flag and `config` together on first delivery; until then
        // `config` is null and cannot be passed on.
        while (!propertiesLoaded) {
            try {
                Thread.sleep(1000);

                if (logger.isDebugEnabled()) {
                    logger.debug("Waiting to load properties...");
                }
            } catch (InterruptedException e) {
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("The properties had been loaded.");
        }

        // `config` was built from the first property set delivered to `propertiesUpdated`.
        init(config);
    }

    /**
     * Order matters. `loadStaticProperties` creates the resolver, and the retry, timeout, failback
     * and reconnect values applied next are handed to that resolver. After that, the client is
     * registered for later property changes, then the static cache and the listeners are built.
     */
    public void init(Config prop) throws ConfigException {
        loadStaticProperties(prop);
        loadDynamicProperties(prop, dynamicParameters);
        // Changes to these keys come back through `propertyChanged`; only keys known to
        // `loadDynamicProperties` take effect.
        prop.registerListener(this, "enumdns.*");
        prop.registerListener(this,  "pxlet.0.*");
        staticCache = new StaticEnumCache();
        staticCache.init(prop);

        // A semicolon-separated list of class names; an empty value loads no listener, and a
        // missing key uses the named default class.
        String listenersNames = prop.getString(PROPERTY_LISTENER,
            "cn.com.norverio.mobiletracing.EnumTracingImpl");
        logger.info("EnumClient: Loading listeners.... " + listenersNames);
        // Clears listeners from any earlier call, so a second `init(Config)` replaces them instead
        // of adding duplicates.
        enum_listeners.removeAllElements();

        if (!"".equals(listenersNames)) {
            final StringTokenizer tokenizer = new StringTokenizer(
                    listenersNames, ";");

            while (tokenizer.hasMoreTokens()) {
                final String text = tokenizer.nextToken();

                try {
                    // Needs a public no-argument constructor. A class that cannot be loaded, or
                    // whose `init` throws, is logged and skipped, and the remaining names are
                    // still tried.
                    final Object object = Class.forName(text).newInstance();

                    if (object instanceof EnumListener) {
                        EnumListener listener = (EnumListener) object;
                        listener.init(prop);
                        enum_listeners.add(object);
                        logger.info(text +
                            " is loaded successfully as EnumListener.");
                    } else {
                        logger.error(text +
                            " is not a EnumListener, skipped.");
                    }
                } catch (Exception e) {
                    logger.error("Exception while loading Class: " + text +
                        ", Exception is " + e.toString());
                }
            }
        }

    }
    /**
     * True as soon as `init()` has built the reporter.
     */
    public synchronized boolean isInitial() {
        return null != reporter;
    }

    /**
     * Only keys that `loadDynamicProperties` handles are applied; a changed DNS host, port or
     * cache class has no effect here.
     */
    public void propertyChanged(Config prop, String[] properties)
            throws ConfigException {
        loadDynamicProperties(prop, properties);
    }

    /**
     * Sends the DNS lookup with no cache check of its own. It turns the number into a name under
     * the given domain, runs a NAPTR lookup and sorts the answers. Each answer whose service field
     * names a registered service becomes a record with a URL, a TTL and a number prefix. The
     * result is in ascending order and preference, and is empty if no answer matches a registered
     * service; a failed lookup or one with no answers throws.
     */
    public EnumRecord[] noCacheQuery(String number, String domain)
            throws EnumException {
        try {
            Name name = numberToName(number, domain);
        	// 记录mdn对应的tid
        	if (isTracing(number)) {
        		logger.debug("EnumClient - tracing match mdn=" + number);
        		// The trace ID is keyed by the digits-only number taken back from the name, for
        		// example "86138" for "+86-138", not by the number as given.
        		setClidTid(nameToNumber(name));
        	}
            // Goes through the failover resolver, which picks the primary or secondary server.
            Lookup lookup = new Lookup(name, Type.NAPTR);
            lookup.setResolver(resolver);

            // A null cache turns off the DNS library's own caching, so each call reaches the
            // server unless the "internal" option is set.
            if (!isInternalCacheEnabled) {
                lookup.setCache(null);
            }

            final Record[] records = lookup.run();

            // A result code other than 0 means the lookup did not succeed, and `getErrorString`
            // gives the library's reason for the exception text.
            if (0 != lookup.getResult() || records == null || records.length <= 0) {
                throw new EnumException("Failed to query " + number + "@" + name
                            + " : " + lookup.getErrorString());
            }

            // Sorts by order, then by preference, both ascending; for example, (100, 10) comes
            // before (100, 20), which comes before (200, 5). NAPTR order and preference are 16-bit
            // fields, so subtracting them cannot overflow an int.
            Arrays.sort(records, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        int result;
                        NAPTRRecord r1 = (NAPTRRecord) o1;
                        NAPTRRecord r2 = (NAPTRRecord) o2;

                        result = r1.getOrder() - r2.getOrder();

                        if (0 != result) {
                            return result;
                        }

                        return r1.getPreference() - r2.getPreference();
                    }
                });

            ArrayList enums = new ArrayList();

            for (int i = 0; i < records.length; i++) {
                final Record aGeneric = records[i];

                if (Type.NAPTR != aGeneric.getType()) {
                    logger.warn("ignore wrong type dns record. domainName = "
                        + name + ", record = " + aGeneric.toString());

                    continue;
                }

                final NAPTRRecord aNAPTR = (NAPTRRecord) aGeneric;
                // The service field is matched exactly against registered names, so a case
                // difference from the registered name skips the record.
                final EnumService aService = getService(aNAPTR.getService());

                if (null == aService) {
                    if (logger.isDebugEnabled()) {
                        logger
                            .debug(
                            "ignore unregistered service record. domainName = "
                            + name + ", record = " + aGeneric.toString());
                    }

                    continue;
                }

                // Builds the URL from the number and the record's regular expression.
                final String url = EnumUtils.substitute(number,
                        aNAPTR.getRegexp());
                final EnumRecord anEnumRecord = aService.createRecord();

                // Example with the default limit of 604800: a DNS TTL of 3600 is kept, while a TTL
                // of 0, a negative TTL or 1000000 becomes 604800.
                final long dnsTtl = aNAPTR.getTTL();
                int ttl = 0;
                // out-of-range TTLs fall back to the configured default
                if(dnsTtl > defaultExpireTime || dnsTtl <= 0) {
                	ttl = defaultExpireTime;
                }else {
                	ttl = (int)dnsTtl;
                }
                
                anEnumRecord.setTTL(ttl);
                anEnumRecord.setURL(url);

                // Only records whose prototype has no prefix get one: the number itself, or its
                // first `defaultPrefixLength` characters. Example: with length 10, "861381234567"
                // gives "8613812345".
                if (null == anEnumRecord.getNumberPrefix()) {
                    String prefix = number;

                    if (number.length() > defaultPrefixLength) {
                        prefix = number.substring(0, defaultPrefixLength);
                    }

                    anEnumRecord.setNumberPrefix(prefix);
                }

                enums.add(anEnumRecord);
            }

            final EnumRecord[] anEnumRecordArray = new EnumRecord[enums.size()];

            return (EnumRecord[]) enums.toArray(anEnumRecordArray);
        } catch (TextParseException e) {
            throw new EnumException(e);
        }
    }

    /**
     * Throws until `init()` has built the reporter. It normalises the number according to the
     * configured format and then checks the static cache, then the dynamic cache, counting hits.
     * On a miss it queries DNS, stores every returned record in the dynamic cache, and returns the
     * first one whose service name matches, ignoring case. Because `noCacheQuery` sorts its
     * result, that is the best-ranked match.
     */
    public EnumRecord query(String clid, EnumService service)
            throws EnumException {
        if (!isInitial()) {
            throw new EnumException("EnumClient hasn't been initialized.");
        }

        String number = clid;
        
        // Both international formats convert with the local country code; any other format value,
        // such as the default, leaves the number unchanged.
        if( phoneNumberFormat.equalsIgnoreCase("international") ){
        	number = MMSCPhoneNumberFormat.toInternational(localCountryCode, number);
        }else if( phoneNumberFormat.equalsIgnoreCase("+international") ){
        	number = MMSCPhoneNumberFormat.toInternational(localCountryCode, number);
        }else if( phoneNumberFormat.equalsIgnoreCase("local") ){
        	number = MMSCPhoneNumberFormat.toRawNumber(localCountryCode, number);
		}
        
        if( number == null ){
        	 logger.warn("The recipient's phone number is invalid. No:" + clid);
        	 throw new EnumException("The recipient's phone number is invalid. No:" + clid);
        }

        // Only the plain "international" format drops a leading '+'; "+international" keeps it.
        if(phoneNumberFormat.equalsIgnoreCase("international") && number.startsWith("+") )
        	number = number.substring(1);
        
        if (logger.isDebugEnabled()) {
            logger.debug("EnumDNSClient.query -  convert " + clid + " to " +
                number);
        }

        String serviceName = service.getName();
        // The service domain is joined to the root domain by plain concatenation.
        String realDomain = getDomain(service.getDomain());

        try {
            EnumRecord entry;
            final EnumRecord prototype = service.createRecord();

            // Each cache is locked on its own monitor, so lookups on one cache do not block the
            // other.
            synchronized (staticCache) {
                entry = staticCache.get(number, realDomain, prototype);
            }

            if (null != entry) {
                counters.incrementAndGet(COUNTER_STATIC_CACHE_HITS);

                return entry;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                    "EnumDNSClient.registerService - Not found in static cache. " +
                    "phoneNumber = " + number + ", fullDomain = " + realDomain);
            }

            // A null dynamic cache means none is configured, and a miss in the static cache goes
            // straight to DNS.
            if (null != dynamicCache) {
                synchronized (dynamicCache) {
                    entry = dynamicCache.get(number, realDomain, prototype);
                }

                if (null != entry) {
                    counters.incrementAndGet(COUNTER_DYNAMIC_CACHE_HITS);

                    return entry;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "EnumDNSClient.registerService - Not found in dynamic cache. " +
                        "phoneNumber = " + number + ", fullDomain = " + realDomain);
                }
            }
        } catch (Exception e) {
            // A cache failure is logged and treated as a miss, so the number is looked up in DNS
            // instead of failing the query.
            logger.warn("EnumDNSClient.registerService - Failed to find " +
                serviceName + "$" + number + "@" + realDomain + " in cache.", e);
        }

        // There is no cache or no response, re query from dns
        final EnumRecord[] entries = noCacheQuery(number, realDomain);

        // Stores the full answer for the number and domain, not only the requested service, so a
        // later query for another service can be a cache hit; a failure to store is logged and the
        // query goes on.
        if (null != dynamicCache) {
            try {
                synchronized (dynamicCache) {
                    dynamicCache.put(number, realDomain, entries);
                }
            } catch (Exception e) {
                logger.warn("EnumDNSClient.registerService - Failed to save reponse of " +
                    serviceName + "$" + number + "@" + realDomain +
                    " into cache.", e);
            }
        }

        // DNS answered, but if none of its records is for this service the query still fails with
        // the exception below.
        for (int i = 0; i < entries.length; i++) {
            final EnumRecord anEntry = entries[i];

            if (serviceName.equalsIgnoreCase(anEntry.getService())) {
                return anEntry;
            }
        }

        throw new EnumException(
            "EnumDNSClient.registerService - Failed to query " + serviceName +
            "$" + number + "@" + realDomain);
    }

    /**
     * Replaces any service with the same name and returns the previous one, or null if the name
     * was new.
     */
    public synchronized EnumService registerService(EnumService service) {
        if (logger.isInfoEnabled()) {
            logger.info(
                "EnumDNSClient.registerService - register enumdns service : " +
                "service = " + service.getName() + ", domain = " +
                service.getDomain() + ", class=" +
                service.getClass().getName());
        }

        return (EnumService) services.put(service.getName(), service);
    }

    public synchronized boolean isServiceDefined(String serviceName) {
        return services.containsKey(serviceName);
    }

    /**
     * `TreeMap.values()` is a live view in name order; the lock covers only the call, not later
     * iteration.
     */
    public synchronized Collection listServices() {
        return services.values();
    }

    /**
     * Exact name match; null when nothing is registered under that name.
     */
    public synchronized EnumService getService(String serviceName)
            throws EnumException {
        return (EnumService) services.get(serviceName);
    }

    /**
     * Removes the entry from the static cache and from the dynamic cache when there is one,
     * holding this object's lock rather than the caches' own monitors.
     */
    public synchronized void remove(String number, String service)
            throws EnumException {
        staticCache.remove(number, service);

        if (null != dynamicCache) {
            dynamicCache.remove(number, service);
        }
    }

    /**
     * Empties the static cache and, when configured, the dynamic cache.
     */
    public synchronized void flush() throws EnumException {
        staticCache.flush();

        if (null != dynamicCache) {
            dynamicCache.flush();
        }
    }

    /**
     * Example: "mms." joined with a root domain "D." gives "mms.D."; no separator is added.
     */
    public String getDomain(String serviceDomain) {
        return serviceDomain + rootDomain;
    }

    /**
     * Reporter callback this client ignores.
     */
    public void addressingInformationReceived(String arg0, String arg1,
        int arg2, String arg3, String[] arg4, int[] arg5, boolean arg6) {
    }

    /**
     * Command 1 zeroes this client's own counters one slot at a time; the resolver's counters are
     * not touched, and other command IDs do nothing.
     */
    public void applicationCommandReceived(int id, String instance,
        UserMessage user) {
        switch (id) {
        // reset all counters
        case 1:

            final int size = counters.length();

            for (int i = 0; i < size; i++) {
                counters.set(i, 0);
            }

            break;

        default:
            break;
        }
    }

    /**
     * Lays out this client's counters first (static cache hits, then dynamic cache hits) and the
     * resolver's counters after them. Before a resolver exists it returns six zeros.
     */
    public int[] getStatistics() {
        if (null == resolver) {
            return new int[3 * COUNTER_SIZE];
        }

        final AtomicIntegerArray countersNioResolver = resolver.getCounters();
        final int result[] = new int[counters.length() +
            countersNioResolver.length()];

        for (int i = 0; i < counters.length(); i++) {
            result[i] = counters.get(i);
        }

        final int base = counters.length();

        for (int i = 0; i < countersNioResolver.length(); i++) {
            result[base + i] = countersNioResolver.get(i);
        }

        return result;
    }

    /**
     * The first delivery builds `config` and releases the wait in `init()`; later deliveries
     * update that same object. Any failure is logged and reported as an alarm, and a failure to
     * send the alarm is only logged.
     */
    public synchronized void propertiesUpdated(Set properties) {
        try {
            if (config == null) {
                config = new ProxyConfig(APPLICATION_NAME, properties);
                propertiesLoaded = true;
            } else {
                config.updateProperties(properties);
            }
        } catch (Throwable e) {
            logger.error("", e);

            try {
                reporter.sendAlarm((short) 0x32, (short) 2,
                    "Could not handle all properties changes (please see logs)");
            } catch (Throwable t2) {
                logger.error("", t2);
            }
        }
    }

    /**
     * Reads the settings that take effect only at init: the DNS servers and the dynamic cache
     * type. Any exception other than `ConfigException` is wrapped in one.
     */
    void loadStaticProperties(Config prop) throws ConfigException {
        try {
            String primaryDns = null;
            String secondaryDns = null;
            NioResolver primary = null;
            NioResolver secondary = null;
            primaryDns = prop.getString(PROPERTY_PRIMARY_DNS_HOST);

            final int primaryPort = prop.getInt(PROPERTY_PRIMARY_DNS_PORT, 53);

            if (logger.isInfoEnabled()) {
                logger.info(
                    "EnumDNSClient.loadStaticProperties - primaryHost = " +
                    primaryDns + ", primaryPort = " + primaryPort);
            }

            // The primary server has no fallback default host; its port defaults to 53.
            primary = new NioResolver(new InetSocketAddress(primaryDns,
                        primaryPort));
            secondaryDns = prop.getString(PROPERTY_SECONDARY_DNS_HOST, null);

            // A secondary server is used only when its host is set; otherwise the failover
            // resolver gets null as its secondary.
            if (null != secondaryDns) {
                final int secondaryPort = prop.getInt(PROPERTY_SECONDARY_DNS_PORT,
                        53);

                if (logger.isInfoEnabled()) {
                    logger.info(
                        "EnumDNSClient.loadStaticProperties - secondaryHost = " +
                        secondaryDns + ", secondaryPort = " + secondaryPort);
                }

                secondary = new NioResolver(new InetSocketAddress(secondaryDns,
                            secondaryPort));
            }

            if (logger.isInfoEnabled()) {
                logger.info(
                    "EnumDNSClient.loadStaticProperties - Create HAResolver with " +
                    "primaryResolver = " + primary + ", secondaryResolver = " +
                    secondary);
            }

            // Replaces any earlier resolver, so the dynamic settings must be applied after this
            // call.
            resolver = new HAResolver(primary, secondary);

            final String clazz = prop.getString(PROPERTY_DYNAMIC_CACHE_CLASS,
                    null);

            if (logger.isInfoEnabled()) {
                logger.info(
                    "EnumDNSClient.loadStaticProperties - cacheClassName = " +
                    clazz);
            }

            // No define, default no cache
            if (null == clazz || 0 == clazz.length()) {
                dynamicCache = null;
            } else if ("none".equalsIgnoreCase(clazz)) {
                // "none" and an unset value both leave no dynamic cache; only "none" also clears
                // the internal cache flag.
                isInternalCacheEnabled = false;
                dynamicCache = null;
            } else if ("internal".equalsIgnoreCase(clazz)) {
                // Leaves the lookups of `noCacheQuery` to the DNS library's own cache instead of a
                // dynamic cache.
                isInternalCacheEnabled = true;
                dynamicCache = null;
            } else {
                isInternalCacheEnabled = false;
                // Any other value is a class name loaded through the thread's context class
                // loader; it must be an `EnumCache` with a no-argument constructor, and it is
                // initialised with the same configuration.
                dynamicCache = (EnumCache) Thread.currentThread()
                                                 .getContextClassLoader()
                                                 .loadClass(clazz).newInstance();

                dynamicCache.init(prop);
            }
        } catch (ConfigException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }

    /**
     * Applies each listed key that it knows: the prefix length (default 10), root domain, retries
     * (default 3), timeout (default 30), failback (default false), reconnect interval (default
     * 60), reconnect name, country code, number format and TTL limit. Unknown keys are ignored.
     * Resolver settings need `resolver` to exist already.
     */
    void loadDynamicProperties(Config prop, final String[] properties)
            throws ConfigException {
        try {
            for (int i = 0; i < properties.length; i++) {
                final String property = properties[i];

                if (property.equals(PROPERTY_DEFAULT_PREFIX_LENGTH)) {
                    defaultPrefixLength = prop.getInt(property, 10);

                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - defaultPrefixLength = " +
                            defaultPrefixLength);
                    }
                } else if (property.equals(PROPERTY_ROOT_DOMAIN)) {
                    String temp = prop.getString(PROPERTY_ROOT_DOMAIN);
                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - rootDomain = " +
                            temp);
                    }
                    rootDomain = temp;
                } else if (property.equals(PROPERTY_RETRIES)) {
                    final int temp = prop.getInt(property, 3);

                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - reties = " +
                            temp);
                    }

                    // Retry, timeout, failback and reconnect values go straight to the failover
                    // resolver and take effect without rebuilding it.
                    resolver.setRetries(temp);
                } else if (property.equals(PROPERTY_TIMEOUT)) {
                    final int temp = prop.getInt(property, 30);

                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - timeout = " +
                            temp);
                    }

                    resolver.setTimeout(temp);
                } else if (property.equals(PROPERTY_FAILBACK)) {
                    final boolean temp = prop.getBoolean(property, false);

                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - failback = " +
                            temp);
                    }

                    resolver.setFailback(temp);
                } else if (property.equals(PROPERTY_RECONNECT_INTERVAL)) {
                    final int temp = prop.getInt(property, 60);

                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - reconnectInterval = " +
                            temp);
                    }

                    resolver.setReconnectInterval(temp);
                } else if (property.equals(PROPERTY_RECONNECT_NAME)) {
                    final String temp = prop.getString(property);

                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "EnumDNSClient.loadDynamicProperties - reconnectName = " +
                            temp);
                    }

                    resolver.setReconnectName(temp);
                } else if (property.equals(PROPERTY_COUNTRY_CODE)) {
                    // Used both by `query` and by `setTracingMdns`; a missing key gives "CN".
                    this.localCountryCode = prop.getString(property, "CN");
                	if(logger.isInfoEnabled()){
                		logger.info("EnumDNSClient.loadDynamicProperties - localCountryCode = "
                            + localCountryCode);
                	}
                } else if (property.equals(PROPERTY_PHONE_NUMBER_FORMAT)) {
                    // `query` recognises only "international", "+international" and "local",
                    // ignoring case; any other value, including this default, keeps numbers as
                    // given.
                    this.phoneNumberFormat = prop.getString(property, "CN");
                	if(logger.isInfoEnabled()){
                		logger.info("EnumDNSClient.loadDynamicProperties - phoneNumberFormat = "
                            + phoneNumberFormat);
                	}
                } else if ( property.equals(PROPERTY_DEFAULT_EXPIRE_TIME) ) {
                	// defaultExpireTime is static, so a new value applies to all later lookups, while
                	// records already built keep their TTL. A missing property keeps the current value.
                	defaultExpireTime = prop.getInt(property, defaultExpireTime);
                	if(logger.isInfoEnabled()) {
                		logger.info("EnumDNSClient.loadDynamicProperties - default expire time = "
                				+ defaultExpireTime + ", unit:sec.");
                	}
                }
            }
        } catch (ConfigException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }
    
    // 如何发送 enum通知给监听器
    public void messageSent(final Message message, final String eventClid, final boolean isTracing){
        // Calls each listener in turn on the calling thread; an exception from one listener
        // reaches the caller, and the listeners after it are not called.
        final Iterator it = enum_listeners.iterator();
        if (null != it) {
            while (it.hasNext()) {
                final EnumListener listener = (EnumListener) it.next();
                this.logger.debug("Call E-Numdns Query Message Sent for listener: " + listener.getClass());
                listener.handleSent(message, eventClid, isTracing);
            }
        };
    }

    /**
     * Same delivery as `messageSent`, but calls `handleReceived`.
     */
    public void messageReceived(final Message message, final String eventClid, final boolean isTracing){
        final Iterator it = enum_listeners.iterator();
        if (null != it) {
            while (it.hasNext()) {
                final EnumListener listener = (EnumListener) it.next();
                this.logger.debug("Call E-Numdns Query Message Received for listener: " + listener.getClass());
                listener.handleReceived(message, eventClid, isTracing);
            }
        };
    }

    /**
     * A copy-on-write set, so `isTracing` iterates over a snapshot while `setTracingMdns` replaces
     * the contents.
     */
    private Set mdns = new CopyOnWriteArraySet();
    private String mdnString = "";
        
    /**
     * A suffix match. For example, a traced "8613812345678" matches "13812345678" and "678", and a
     * null or empty number never matches.
     */
    public boolean isTracing(final String clid) {
        if (null == clid || 0 == clid.length()) {
            return false;
        }
        
        final Iterator it = mdns.iterator();
        while (it.hasNext()) {
            final String mdn = (String) it.next();
        
            if (mdn.endsWith(clid)) {
                return true;
            }
        
            logger.debug("EnumClient.isTracing - clid = " + clid + ", mdn = " + mdn);
        }

        return false;
    }
    /**
     * A load test: it runs `loops` queries of one service for one number on a pool of `threads`
     * workers and prints each result that differs from the expected answer.
     */
    public static void main(String[] args) {
        try {
            // Expects five arguments: service name, number, loop count, thread count and expected
            // answer; with any other count it prints the usage and exits with status 1.
            if (5 != args.length) {
                System.err.println(
                    "EnumClient service number loop threads answer");
                System.exit(1);
            }

            final String service = args[0];
            final String number = args[1];
            final int loops = Integer.parseInt(args[2]);
            final int threads = Integer.parseInt(args[3]);
            final String answer = args[4];
            final EnumClient client = EnumClient.getInstance();

            // Blocks until the reporter has delivered the first properties.
            client.init();

            final EnumService enumService = client.getService(service);

            System.out.println("Prepare " + loops + " tasks.");

            Collection tasks = new ArrayList();

            // The tasks are built before the pool starts, and each one calls the service's query
            // with the same number.
            for (int i = 0; i < loops; i++) {
                Callable nextTask = new Callable() {
                            public Object call() throws Exception {
                                return enumService.query(number);
                            }
                        };

                tasks.add(nextTask);
            }

            ExecutorService pool = Executors.newFixedThreadPool(threads);
            System.out.println("Starting " + loops + " tasks...");

            List futures = new ArrayList();

            Iterator itTask = tasks.iterator();

            while (itTask.hasNext()) {
                Callable anTask = (Callable) itTask.next();
                futures.add(pool.submit(anTask));
            }
            // Shut down once all are submitted, so that a failed task ends main without leaving
            // the workers running.
            pool.shutdown();

            List remaining = new ArrayList();

            // Checks once a second. Finished futures are checked against the expected answer, and
            // the rest move to a new list that becomes the one to check next.
            while (!futures.isEmpty()) {
                System.out.println("Remaining " + futures.size() + " tasks.");
                Thread.sleep(1000);

                Iterator it = futures.iterator();

                while (it.hasNext()) {
                    Future anFuture = (Future) it.next();

                    if (anFuture.isDone()) {
                        // For a task that threw, `get` throws, which ends the wait loop through
                        // the outer handler.
                        final String result = (String) anFuture.get();

                        if (!answer.equals(result)) {
                            System.out.println("wrong result : " + result);
                        }
                    } else {
                        remaining.add(anFuture);
                    }
                }

                futures = remaining;
                remaining = new ArrayList();
            }

            System.out.println(loops + " tasks are finished.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
