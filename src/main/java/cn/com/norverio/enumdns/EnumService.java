package cn.com.norverio.enumdns;

public interface EnumService 
{	
	String getName();
	
	String getDomain();
	
	EnumRecord createRecord() throws EnumException;
	
	/**
	 * @param number
	 * @return The URL or null if number can't be resolved.
	 * @throws EnumException
	 */
	String query(String number) throws EnumException;
}
