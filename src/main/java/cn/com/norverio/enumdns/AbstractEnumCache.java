/*
 * Caches ENUM records by longest number prefix, with the storage itself left to subclasses. put
 * saves each record under its number prefix and marks that prefix length in a flag array kept per
 * domain and prototype. get walks those flags from the longest length down and returns the first
 * record stored for that leading part of the number. The flag array is indexed by prefix length,
 * and '0' means no record of that length was stored.
 */
package cn.com.norverio.enumdns;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractEnumCache implements EnumCache 
{
	public EnumRecord get(String packedNumber, String domain, EnumRecord prototype) throws EnumException 
	{
		char[] lengths = loadNumberLength(domain, prototype);
		
		if (logger.isDebugEnabled())
		{
			logger.debug("AbstractEnumCache.get - lengths = " + new String(lengths));
		}

		EnumRecord ret = null;
		char length;
		for (int i = lengths.length - 1; i >= 0; i--) 
		{	

			length = lengths[i];
			if ('0' == length)
			{
				continue;
			}

			// Example: with flags set at indexes 3 and 5 and number 8613912345678, the loop tries
			// 86139 and then 861. A length greater than the number's own length cannot be a prefix
			// and is passed over.
			if (i > packedNumber.length()) 
			{
				continue;
			}

			ret = loadRecord(domain, packedNumber.substring(0, i), prototype);
			if (null != ret) 
			{
				return ret;
			}
		}
		return null;
	}
	
	public void put(String service, String domain, EnumRecord[] records) throws EnumException 
	{
		// Records come sorted best first and one key holds a service's record, so the best is
		// saved last.
		for (int i = records.length - 1; i >= 0; i--) 
		{
			EnumRecord record = records[i];
			String prefix = record.getNumberPrefix();
			if (null == prefix) 
			{
				continue;
			}
			saveRecord(domain, prefix, record);
			updateNumberLength(domain, record, prefix.length());
		}
	}
	
	protected abstract EnumRecord loadRecord(String domain, String prefix, EnumRecord prototype ) throws EnumException;

	protected abstract void saveRecord(String domain, String prefix, EnumRecord record) throws EnumException;
	
	/**
	 * Must return the flag array for this domain and prototype; get only reads it, while
	 * updateNumberLength changes one entry and hands the array back through saveNumberLength.
	 */
	protected abstract char[] loadNumberLength(String domain, EnumRecord prototype);
	
	protected abstract void saveNumberLength(String domain, EnumRecord prototype, char[] numberLengthString) throws EnumException;
	
	public static final int E164_MAX_LENGHT = 15;
	private static Log logger = LogFactory.getLog(AbstractEnumCache.class);
	
	/**
	 * Synchronized so that two puts on this cache can't lose each other's flag in the
	 * read-modify-write. length must be a valid index of the loaded array. Returns false and saves
	 * nothing when the flag is already set.
	 */
	private synchronized boolean updateNumberLength(String domain, EnumRecord prototype, int length) throws EnumException 
	{
		char[] numberLengthString = loadNumberLength(domain, prototype);
		if ('0' != numberLengthString[length]) 
		{
			return false;
		}
		numberLengthString[length] = '1';
		
		StringBuffer buf = new StringBuffer(32);
		for (int i = 0; i < numberLengthString.length; i++) 
		{
			buf.append(numberLengthString[i]);
		}
		String content = buf.toString();
		
		if (logger.isInfoEnabled())
		{
			logger.info("AbstractEnumCache.updateNumberLength - Add numberLength of " + domain + "|" + prototype.getService() + " : " + content);
		}

		saveNumberLength(domain, prototype, content.toCharArray());
		return true;
	}
}
