/*
 * Resolves a phone number and service to an EnumDNSRecord, looking first in a database-backed
 * cache and then asking the DNS client. init must run before query, since it creates the client
 * and cache, stores the shared counters array and loads per-service number patterns from
 * configuration; configEvent reloads those patterns. query formats the number internationally,
 * derives a prefix pattern with getPattern, tries the cache under the full number and then under
 * that prefix, and only on a double miss queries DNS and decides whether the answer may be cached.
 */
package cn.com.norverio.wap.cmcc;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;
import com.nextenso.proxylet.event.ProxyletConfigEvent;
import com.nextenso.utils.PhoneNumberFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

public class EnumDNSManager {
    ProxyletContext ctx = null;
    private EnumDNSClient  dnsClient;
    private EnumDNSOracleCache dnsCache;
    /**
     * Maps the key before "=" in each configuration line to its PhonePattern; getPattern looks it
     * up by service name, and readMsisdnPattern rebuilds it in place.
     */
    private Hashtable msisdnPattern;

    private static final String MSISDN_PATTERN = "wap.msisdn.pattern";
    private static final String COUNTRY_CODE = "msisdnResolver.localCountryCode";
    private String localCountryCode;
    
    /**
     * Shared with the caller: query increments index 0 for each DNS query it sends and index 1 for
     * each that returned a record, so the array needs at least two slots.
     */
    private int[] counters;
    

    
    public EnumDNSManager() {
    }
    
    public void init (ProxyletConfig config, int[] counters) {
        ctx = config.getProxyletContext();
        dnsClient =  new EnumDNSClient();
        dnsClient.init(config);
        dnsCache = new EnumDNSOracleCache();
        dnsCache.init(config);
        this.counters = counters;
        
        String pattern = null;
        try {
            pattern = config.getStringParameter(MSISDN_PATTERN);
            ctx.debug("DNS Msisdn Patter :\n\t" + pattern);
        } catch (Exception e){
            ctx.warn("Can't find property " + MSISDN_PATTERN);
        }
        
        try {
            // Falls back to "CN" when the parameter is absent; if the lookup throws, the field
            // stays null.
            localCountryCode = config.getStringParameter(COUNTRY_CODE, "CN");
            ctx.debug ("Country Code=" + localCountryCode);
        } catch (Exception e){
            ctx.warn("Can't find property " + COUNTRY_CODE );
        }
        
        // Created even without a pattern, so getPattern and later reloads find an empty table
        // rather than none.
        msisdnPattern = new Hashtable();
        if (pattern != null){
            readMsisdnPattern(pattern);
        }
        
    }

    public void configEvent (ProxyletConfigEvent event) throws
            ProxyletException {
        String[] changedParameters = event.getChangedParameters();
        ProxyletConfig proxyletConfig = event.getProxyletConfig();
        for (int i = 0; i < changedParameters.length; i++){
            if (changedParameters[i].equalsIgnoreCase(MSISDN_PATTERN)){
                String stringParameter = proxyletConfig.getStringParameter(changedParameters[i]);
                ctx.debug("DNS Msisdn Patter : \n\t" + stringParameter);
                readMsisdnPattern(stringParameter);
            }
        }
        // The client is told of every configuration change, whether or not the pattern changed.
        dnsClient.configEvent(event);
    }
    
    private void readMsisdnPattern(String text){
        ctx.debug ("read Msisdn Pattern...");
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line = null;
        // Clearing first makes each reload replace the whole set, so entries missing from the new
        // text are dropped.
        msisdnPattern.clear();
        try {
            while ((line = reader.readLine())!= null){
                if (line.startsWith("#"))continue;
                int indexOf = line.indexOf("=");
                // The "=" must be neither the first nor the last character, so both key and value
                // are non-empty.
                if ((indexOf > 0) && (indexOf != line.length()-1)){
                    String domain = line.substring(0,indexOf);
                    String config = line.substring(indexOf+1, line.length());
                    String [] splitted = config.split(":");
                    // The value must split into exactly three colon-separated fields with a
                    // digit-only second field, and only the first two are used: "mms=8613:5:x"
                    // maps key "mms" to PhonePattern("8613", 5). Lines failing this are skipped
                    // without a log entry.
                    if (splitted.length != 3 || !splitted[1].matches("\\d+")) continue;
                    String msisdn = splitted[0];
                    int len = Integer.parseInt(splitted[1]);
                    PhonePattern p = new PhonePattern(msisdn,len);
                    msisdnPattern.put(domain, p);
                    
                } else {
                    ctx.debug ("Invalid line " + line + ". Ignore it...");
                }
            }
        } catch (IOException e) {
            ctx.warn("IOException :" + e );
        }
        try {
            reader.close();
        }catch (Exception ignored){
            
        }
    }
    
    /**
     * 设置数据库缓存域名
     * 
     * @param map
     */
    public void setDomainService(Hashtable map) {
        // Before init the cache does not exist, so the call is silently ignored.
        if (dnsCache == null) return;
        dnsCache.setDomainService(map);
    }

    /**
     * @param ttl DNS 缓存有效期
     */
    public void setMaxTtl(long ttl) {
        if (dnsCache == null) return;
        dnsCache.setMaxttl(ttl);
    }
    
    public EnumDNSRecord query(String msisdn, ServiceDefine service) {
        String serviceName = service.getService();
        String domain = service.getDnsdomain();
        EnumDNSRecord enumdns = null;
        
        String formattedMsisdn = format(msisdn);
        String pattern = getPattern(formattedMsisdn,serviceName);
        ctx.debug("Get Pattern =" + pattern );
        // query with format msisdn first
        enumdns = dnsCache.get(formattedMsisdn,serviceName);
        
        // The second lookup, under the prefix, finds a record cached for the whole number range.
        if (enumdns == null){
            enumdns = dnsCache.get(pattern,serviceName);
        }
        if (enumdns == null) {
            enumdns = dnsClient.query(formattedMsisdn, serviceName, domain);
            ++counters[0];

            if (enumdns != null) {
                ++counters[1];

                String clid = enumdns.getClid();
                // A record without its own pattern is stored under the full number, so the first
                // cache lookup of a later query finds it.
                if (clid == null) {
                    ctx.debug ("Can not get msisdn pattern from EnumDNS...");
                    enumdns.setClid(formattedMsisdn);
                    dnsCache.put(enumdns);
                } else if (clid.equals(pattern)) {
                    dnsCache.put(enumdns);
                } else {
                    // 其他情况，不放缓存
                    ctx.warn ("Msisdn pattern from EnumDNS mismatches the pattern calculate from configuration...");
                    ctx.warn("Msisdn pattern from EnumDNS is " + clid);
                    ctx.warn("Pattern calculate from configuration is " + pattern);
                }
            }
        }
        
        return enumdns;
    }
    
     
    /**
     * 按本地国家码将msisdn格式化为国际格式
     */
    String format(String msisdn){
         return PhoneNumberFormat.toInternational(localCountryCode,msisdn);
    }
    
    /**
     * 返回msisdn查询时使用的Pattern，相当于montier层面的CLID，用于将msisdn缓存在含此pattern的DNS缓存中
     * 
     * @param msisdn
     * @param service
     * @see EnumDNSOracleCache#get(String msisdn, String service)
     */
    String getPattern(String msisdn, String service) {
        String ret = msisdn;
        if (msisdnPattern != null) {
            PhonePattern p = (PhonePattern)msisdnPattern.get(service);
            // Shortens only when the service has a pattern, the number matches it and is longer
            // than its length; the cut keeps len+1 characters, so len 5 turns "+8613812345678"
            // into "+86138". Otherwise the full number is its own pattern.
            if (p != null && p.match(msisdn) && msisdn.length() > p.getLen()){
                ret = msisdn.substring(0,p.getLen() +1 );            
            } 
        }
    return ret;
    } 
    
}
