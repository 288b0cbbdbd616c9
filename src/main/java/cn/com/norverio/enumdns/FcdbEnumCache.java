/*
 * Stores ENUM records as serialized bytes in one FastCache table (236), under keys built as
 * domain|prefix|service. It also keeps per-area number-length arrays under keys that start with
 * NUMBER_LENGTH. A daemon Listener thread mirrors those number-length entries into a local TreeMap
 * by applying the change events it receives. init blocks until that listener has seen the end of
 * the table's initial content, so the map is filled before any lookup. Reads of the map and event
 * handling synchronize on the same instance.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.dbase.api.FastCacheCompatibility;
import com.nextenso.dbase.api.FastCacheException;
import com.nextenso.fc.cmd.EnumCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FcdbEnumCache extends AbstractEnumCache {	
	public static final int TABLE_ID = 236;
	public static final int E164_MAX_LENGHT = 15;
	public static final String KEY_NUMBER_LENGTH_PREFIX_PATTERN = "NUMBER_LENGTH";	

	private static final String KEY_DELIM = "|";
	private static Log logger = LogFactory.getLog(FcdbEnumCache.class);
	
	private FastCache fc;
	private Listener fcListener;

	/**
	 * Runs forever: it opens its own FastCache connection and feeds each event to
	 * handleNumberLengthChanged. After any exception it disconnects and waits 2 seconds, then
	 * reconnects and registers again.
	 */
	class Listener extends Thread {
		private FastCache listener;
		
		Listener() {
			super.setPriority(MAX_PRIORITY);
			super.setDaemon(true);
		}
		
		public void run() {
			while(true){
				try {
					// A fresh connection on each pass is needed because the failed one was
					// disconnected in the catch block.
					listener = new FastCache();
					// 103 is the mask of table/entry events to listen for
					listener.setListenCriteria(TABLE_ID, 103, KEY_NUMBER_LENGTH_PREFIX_PATTERN.getBytes());
					listener.activateListener();
					while (true) {
						FastCache.Entry evt = listener.getEvent();							
						handleNumberLengthChanged(evt);
					}
				} catch (Exception e) {
					logger.warn("FcListener.run - got exception: ", e);
					if (null != listener) {
						listener.disconnect();
					}
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e1) {
						// do nothing.
					}							
				}
			}
		}
	}

	/**
	 * The Config argument is not read; any FastCache failure during setup is rethrown as a
	 * ConfigException.
	 */
	public void init(Config config) throws ConfigException {
		try {
			init();
		} catch (FastCacheException e) {
			throw new ConfigException(e);
		} 
	}
	
	public void remove(String phoneArea, String domain) throws EnumException {
		// With a null client the key has no service suffix; command 256 deletes every key that
		// starts with it, so the per-service entries of phoneArea go too.
		String key = generateKey(phoneArea, domain, null);
		
		if(logger.isInfoEnabled()) {
			logger.info("FcdbEnumCache.remove, phoneArea = " + phoneArea + ", domain = " + domain + ", key = " + key);
		}
		
		try {
			// 256 is the delete command code
			FastCacheCompatibility.execute(new EnumCommand(TABLE_ID, key.getBytes(), 256, 0, null));
		} catch (FastCacheException e) {
			throw new EnumException("Failed to remove " + key, e);
		}
	}

	public void flush() throws EnumException {
		try {
			fc.flush(TABLE_ID);
		} catch (FastCacheException e) {
			throw new EnumException(e);
		}
	}
	
	/**
	 * The client supplies the service part of the key and is also the object filled from the
	 * stored bytes, so a hit returns the same instance that was passed in. A miss returns null,
	 * and any other cache error is wrapped in an EnumException.
	 */
	protected EnumRecord loadRecord(String domain, String numberPrefix, EnumRecord client) throws EnumException {
		try{
			byte[] resultBytes = null;
			String key = null;
			try{
				key = generateKey(numberPrefix, domain, client);
				resultBytes = fc.get(TABLE_ID, key.getBytes());
			} catch (FastCacheException fce) {
				// -7: entry not found
				if (-7 == fce.getCode()) {
					if(logger.isDebugEnabled()) {
						logger.debug("FcdbEnumCache.loadRecord - Failed to find record. domain = " + domain + ", numberPrefix = " + numberPrefix + ", key = " + key);
					}				
					return null;
				}
				throw new EnumException(fce);
			}
			
			if(logger.isDebugEnabled()) {
				logger.debug("FcdbEnumCache.loadRecord - found " + key + ", value = " + new String(resultBytes));
			}
			
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(resultBytes));
			try {
				// The stored bytes must have been produced by writeTo in saveRecord, so the field
				// order of readFrom and writeTo has to match.
				client.readFrom(dataInputStream);
				if(logger.isDebugEnabled()) {
					logger.debug("FcdbEnumCache.loadRecord - found " + key + ", URL = " + client.getURL());
				}
				return client;
			} finally {
				dataInputStream.close();
			}
		} catch(IOException ioe) {
			throw new EnumException(ioe);
		} 
	}	
	
	/**
	 * Serializes the client with writeTo and upserts it with the client's TTL. A record with the
	 * same domain, prefix and service replaces the earlier one.
	 */
	protected void saveRecord(String domain, String numberPrefix, EnumRecord client) throws EnumException {
		try {
			String key = generateKey(numberPrefix, domain,client);
			
			ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOutputStream);
			try {
				client.writeTo(out);
			} finally{
				out.close();
			}
			byte[] bytesSerialized = bytesOutputStream.toByteArray();
	
			//TODO : shall we check phoneArea also?
			fc.update(TABLE_ID, key.getBytes(), bytesSerialized, client.getTTL(), true);
			if(logger.isInfoEnabled()) {
				logger.info("FcdbEnumCache.saveRecord - " + key + " => " + client.getURL());
			}			
		} catch (IOException ioe) {
			throw new EnumException(ioe);
		} catch (FastCacheException fce) {
			throw new EnumException(fce);
		}
	}
	
	/**
	 * Synchronized because the listener thread mutates numberLengths in handleNumberLengthChanged.
	 */
	protected synchronized char[] loadNumberLength(String phoneArea, EnumRecord record) {
		String key = generateNumberLengthKey(phoneArea, record);
		char[] lengths = (char[])numberLengths.get(key);
		if (logger.isDebugEnabled()) {
			logger.debug("FcdbEnumCache.loadNumberLength - " + key + " => " + (null == lengths ? "null" : new String(lengths)));
		}
		
		// An unknown key gets 15 '0' characters, one per possible E.164 digit count. That default
		// is cached only locally and is not written to FastCache.
		if (null == lengths) {
			lengths = new char[E164_MAX_LENGHT];
			for (int i = 0; i < lengths.length; i++) {
				lengths[i] = '0';
			}
			numberLengths.put(key, lengths);
		}
		// The array returned is the instance held in the map, so a caller that edits it changes
		// the cached copy until the next event replaces it.
		return lengths;
	}
	
	protected void saveNumberLength(String phoneArea, EnumRecord record, char[] lengths) throws EnumException {
		try {
			String key = generateNumberLengthKey(phoneArea, record);
			
			byte[] dataBuffer = new String(lengths).getBytes();			
			// A TTL of 0 is passed here, unlike records, which carry their own TTL. The listener
			// then receives the update and stores a new array for this key.
			fc.update(TABLE_ID, key.getBytes(), dataBuffer, 0, true);
			if (logger.isDebugEnabled()) {
				logger.debug("FcdbEnumCache.saveNumberLength - " + key + " => " + new String(lengths));
			}
		} catch(FastCacheException ex) {
			throw new EnumException(ex);
		}
	}
	
	private void init() throws FastCacheException {
		fc = new FastCache("FcdbEnumCache");
		// The listener must be started before the wait below, because only its thread sets
		// initialPropertiesProvided.
		fcListener = new Listener();
		fcListener.start();
		
		//waiting to listener.
		while(!initialPropertiesProvided) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				//do nothing.
			}
		}
		
		logger.warn("FcdbEnumCache.init - FcdbEnumCache is ok.");
	}
	
	/**
	 * generate FC cache key based.
	 * @param phoneArea "phoneArea"+"|"+E164 or null
	 * @param domain Customized domain or Common domain or E164 based domain
	 * @param client record whose service is appended, or null
	 * @return key to query or save in FC
	 */
	private String generateKey(String phoneArea, String domain, EnumRecord client) {
		// Example: domain "d", phoneArea "p", client service "s" gives "d|p|s"; with a null client
		// it gives "d|p".
		StringBuffer key = new StringBuffer();
		key.append(domain);
		if(null!=phoneArea) {
			key.append(KEY_DELIM).append(phoneArea);
		}
		if(null!=client){
			key.append(KEY_DELIM).append(client.getService());
		}
		return key.toString();
	}
	
	/**
	 * generate FC cache key based.
	 * @param phoneArea "phoneArea"+"|"+E164 or null
	 * @param client record whose service is appended, or null
	 * @return key to query or save in FC
	 */
	private String generateNumberLengthKey(String phoneArea, EnumRecord client) {
		StringBuffer key = new StringBuffer();
		// Starting every key with NUMBER_LENGTH makes it match the listener's key criteria, so
		// saved lengths come back through handleNumberLengthChanged.
		key.append(KEY_NUMBER_LENGTH_PREFIX_PATTERN);
		if(null!=phoneArea) {
			key.append(KEY_DELIM).append(phoneArea);
		}
		if(null!=client){
			key.append(KEY_DELIM).append(client.getService());
		}
		return key.toString();
	}
	
	/**
	 * Volatile so the polling loop in init sees the write made on the listener thread.
	 */
	private volatile boolean initialPropertiesProvided = false;
	
	/**
	 * Keyed by the full number-length key; guarded by this object's monitor.
	 */
	private TreeMap numberLengths = new TreeMap();
	private synchronized void handleNumberLengthChanged(FastCache.Entry entry) {
		// table id 4096 marks the end of the initial table content
		if (entry.getTableId() == 4096) {
			initialPropertiesProvided = true;
			return ;
		}
		
		// Event codes 1, 2 and 32 all store the value as the new array, replacing any old one.
		// Code 4 removes the key, and any other code is ignored.
		String key = new String(entry.getKey());
		switch (entry.getEvent()) {
		case 1:
		case 2:
		case 32:
			{
				char[] lengths = new String(entry.getValue()).toCharArray();
				if (logger.isInfoEnabled()) {
					logger.info("FcdbEnumCache.handleNumberLengthChanged - Add " + key + " : " + new String(lengths));
				}
				numberLengths.put(key, lengths);				
			}
			break;
		case 4:
			{
				if (logger.isInfoEnabled()) {
					logger.info("FcdbEnumCache.handleNumberLengthChanged - Remove " + key);
				}
				numberLengths.remove(key);
			}
			break;
		}
	}
	
	
}
