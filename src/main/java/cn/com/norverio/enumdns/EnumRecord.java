/*
 * A cached ENUM record: service, domain, TTL, the number prefix the cache keys it by, the resolved
 * URL, and binary serialization to and from data streams.
 */
package cn.com.norverio.enumdns;

import java.io.DataInput;
import java.io.DataOutput;

public interface EnumRecord 
{
	String getService();

	String getDomain();
	
	int getTTL();
	
	void setTTL(int ttl);
	
	String getNumberPrefix();
	
	void setNumberPrefix(String numberPrefix);
	
	String getURL();
	
	void setURL( String url) throws EnumException;
	
	void writeTo(DataOutput out) throws EnumException;
	
	void readFrom(DataInput in) throws EnumException;
}
