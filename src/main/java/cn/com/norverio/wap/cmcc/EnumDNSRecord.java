package cn.com.norverio.wap.cmcc;

/**
 * One ENUM record of a caller for a service, as stored in TAB_ENUMDNS_CACHE: the caller's
 * pattern (clid), the service, the record's regexp, the URL taken from it and the TTL in seconds.
 */
public class EnumDNSRecord {
	private String clid;
	private String service;
	private String regex;
	private String url;
	private long ttl;

	public String getClid() {
		return clid;
	}

	public void setClid(String clid) {
		this.clid = clid;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public String toString() {
		return "clid=" + clid + ", service=" + service + ", regex=" + regex + ", url=" + url
				+ ", ttl=" + ttl;
	}
}
