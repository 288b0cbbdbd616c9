/*
 * Keeps ENUM records entirely in memory, filled from a multi-line configuration property and
 * reloaded whenever that property changes. Each content line of prefix, service and URL becomes
 * one record created by the named EnumService and is handed to the inherited put along with that
 * service's domain. The store and lookup hooks keep records and per-service number-length arrays
 * in two maps, keyed by strings that generateKey builds. A reload, a flush or any remove empties
 * both maps.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ENUM cache store all record in the memory.
 * 
 */
public class StaticEnumCache extends AbstractEnumCache implements
        ConfigListener {

    /**
     * The property name to set the content in the config.
     */
    public static final String KEY_STATIC_CACHE = "enumdns.staticCacheContent";

    /**
     * Separates key parts; e.g. number 861 and service sip with no record give the key "861|sip|".
     */
    private static final String KEY_DELIM = "|";

    /**
     * Takes the number's place in keys of numberLengths, so one length array exists per service
     * and record service.
     */
    private static final String KEY_NUMBER_LENGTH_PREFIX_PATTERN = "NUMBER_LENGTH";

    /**
     * Loads the configured content and listens for later changes to it.
     */
    public void init(Config config) throws ConfigException {
        // Loading before registering applies content already present at startup without waiting
        // for a change event.
        propertyChanged(config, new String[] { KEY_STATIC_CACHE });
        config.registerListener(this, KEY_STATIC_CACHE);
    }

    /**
     * @see alcatel.tess.hometop.gateways.utils.ConfigListener#propertyChanged(alcatel.tess.hometop.gateways.utils.Config,
     *      java.lang.String[])
     */
    public void propertyChanged(Config config, String[] keys)
            throws ConfigException {
        try {
            for (int i = 0; i < keys.length; i++) {
                // Keys are compared ignoring case; a missing value leaves the current cache
                // untouched.
                if (KEY_STATIC_CACHE.equalsIgnoreCase(keys[i])) {
                    String s = config.getString(KEY_STATIC_CACHE, null);
                    if (null != s) {
                        loadStaticCache(s);
                    }
                }
            }
        } catch (IOException e) {
            // IOException and EnumException are both wrapped, because the listener interface
            // allows only ConfigException.
            throw new ConfigException(e);
        } catch (EnumException ee) {
            throw new ConfigException(ee);
        }
    }

    public synchronized void flush() throws EnumException {
        numberLengths.clear();
        records.clear();
    }

    /**
     * Any removal clears the whole cache.
     */
    public void remove(String number, String service) throws EnumException {
        flush();
    }

    /**
     * @see cn.com.norverio.enumdns.AbstractEnumCache#loadRecord(java.lang.String,
     *      java.lang.String, cn.com.norverio.enumdns.EnumRecord)
     */
    protected synchronized EnumRecord loadRecord(String number,
            String service, EnumRecord record) throws EnumException {
        String key = generateKey(number, service, record);
        EnumRecord result = (EnumRecord) records.get(key);
        if (logger.isDebugEnabled()) {
            logger.debug("StaticEnumCache.loadRecord - found " + key + " => "
                    + (null == result ? "null" : result.getURL()));
        }
        return result;
    }

    /**
     * Store the record int the java map object.
     * 
     * @see cn.com.norverio.enumdns.AbstractEnumCache#saveRecord(java.lang.String,
     *      java.lang.String, cn.com.norverio.enumdns.EnumRecord)
     */
    protected synchronized void saveRecord(String number, String service,
            EnumRecord record) throws EnumException {
        String key = generateKey(number, service, record);
        if (logger.isInfoEnabled()) {
            logger.info("StaticEnumCache.saveRecord - " + key + " => "
                    + record.getURL());
        }
        records.put(key, record);
    }

    /**
     * @see cn.com.norverio.enumdns.AbstractEnumCache#loadNumberLength(java.lang.String,
     *      cn.com.norverio.enumdns.EnumRecord)
     */
    protected synchronized char[] loadNumberLength(String service,
            EnumRecord record) {
        // A missing entry is created as E164_MAX_LENGHT '0' characters and stored, so later
        // callers receive the same array, and any change made to it is seen by the cache.
        String key = generateKey(KEY_NUMBER_LENGTH_PREFIX_PATTERN, service,
                record);
        char[] result = (char[]) numberLengths.get(key);
        if (null == result) {
            result = new char[E164_MAX_LENGHT];
            for (int i = 0; i < result.length; i++)
                result[i] = '0';
            numberLengths.put(key, result);
        }
        return result;
    }

    /**
     * @see cn.com.norverio.enumdns.AbstractEnumCache#saveNumberLength(java.lang.String,
     *      cn.com.norverio.enumdns.EnumRecord, char[])
     */
    protected synchronized void saveNumberLength(String service,
            EnumRecord record, char[] length) throws EnumException {
        String key = generateKey(KEY_NUMBER_LENGTH_PREFIX_PATTERN, service,
                record);
        numberLengths.put(key, length);
    }

    /**
     * The record's service is appended only when a record is given; a null record leaves a
     * trailing delimiter, as in "861|sip|".
     */
    private String generateKey(String number, String service, EnumRecord record) {
        StringBuffer sb = new StringBuffer();
        sb.append(number).append(KEY_DELIM).append(service).append(KEY_DELIM);
        if (null != record) {
            sb.append(record.getService());
        }
        return sb.toString();
    }

    private void loadStaticCache(String content) throws EnumException,
            IOException {
        EnumClient ec = EnumClient.getInstance();
        // Flushing first makes the new content replace the old. A bad line throws and stops
        // loading, so only the lines before it stay cached.
        flush();
        BufferedReader br = new BufferedReader(new StringReader(content));
        try {
            for (String line = br.readLine(); null != line; line = br.readLine()) {
                try {
                    line = line.trim();
                    if (line.startsWith("#") || 0 == line.length()) {
                        continue;
                    }
                    // Splits on commas with any surrounding whitespace; e.g. "861 , sip,  sip:a@b"
                    // gives three parts, while a URL that contains a comma gives four and is
                    // rejected.
                    String[] parts = line.split("[\\s]*,[\\s]*");
                    if (3 != parts.length) {
                        throw new EnumException(
                                "StaticEnumCache.loadStaticCache - Wrong format line : "
                                        + line);
                    }

                    String prefix = parts[0];
                    String service = parts[1];
                    String url = parts[2];

                    EnumService es = ec.getService(service);
                    EnumRecord record = es.createRecord();
                    record.setNumberPrefix(prefix);
                    record.setURL(url);
                    put(prefix, ec.getDomain(es.getDomain()),
                            new EnumRecord[] { record });
                } catch (EnumException ee) {
                    throw ee;
                } catch (Exception e) {
                    throw new EnumException(
                            "StaticEnumCache.loadStaticCache - Wrong format line : "
                                    + line, e);
                }
            }
        } finally {
            br.close();
        }
    }

    private static Log logger = LogFactory.getLog(StaticEnumCache.class);

    /**
     * Both maps are changed here only inside synchronized methods, under the instance's lock.
     */
    private TreeMap numberLengths;
    {
        numberLengths = new TreeMap();
    }

    private TreeMap records;
    {
        records = new TreeMap();
    }
}
