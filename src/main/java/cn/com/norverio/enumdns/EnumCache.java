package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

public interface EnumCache 
{
	void init(Config config) throws ConfigException;
	
	/**
	 * @param packedNumber The number part of enum query value, it's also the source of Lookup.getName().
	 * Number length must be MORE THAN CACHED NUMBER LENGTH.
	 * @param domain The domain part of enum query value, it's also the suffix of Lookup.getName(). 
	 * @param prototype Oen prototype for whole class of EnumRecord. This prototype will be used to create record of 
	 * specific service or domain.
	 * @return The record retrieved from cache. It will return NULL if no matched record be found in cache.
	 * @throws EnumException
	 */
	EnumRecord get(String packedNumber, String domain, EnumRecord prototype) throws EnumException;
	
	/**
	 * @param service The service which enum value belongs to, it's also the prefix of Lookup.getName().
	 * @param domain The domain part of Lookup.getName().
	 * @param records The records to be cached.
	 * @throws EnumException
	 */
	void put(String service, String domain, EnumRecord[] records) throws EnumException;
	
	void remove(String packedNumber, String domain) throws EnumException;	
	
	void flush() throws EnumException;
}
