/*
 * Stores ENUM lookup results in one FastCache table, keyed by MSISDN bytes. An entry's value is
 * the text from EnumDNSItem.toString, made of "key ! value" lines, and get parses it back into a
 * Hashtable. init must run first so the cache handle exists. Every failure is logged through debug
 * rather than thrown, which routes messages to the proxylet context, or to standard output when
 * there is none.
 */
package cn.com.norverio.wap.cmcc;

import com.nextenso.dbase.api.FastCache;
import com.nextenso.dbase.api.FastCacheException;
import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

public class EnumDNSCache {
	/**
	 * Table every get, put, delete, list and clear in this class works on.
	 */
	private static final int TABLE_ENUMDNS_ID = 236;

	private FastCache fc = null;
	private ProxyletContext ctx = null;

	/**
	 * A null config is accepted; messages then go to standard output.
	 */
	public void init(ProxyletConfig context) {
		if (context != null) {
			ctx = context.getProxyletContext();
		}
		try {
			fc = new FastCache();
		} catch (Exception e) {
			debug(false, "Init EnumDNSCache Error:" + e.toString());
		}
	}

	/**
	 * isDebug true logs at debug level, false at warn level.
	 */
	public void debug(boolean isDebug, String message) {
		if (ctx != null) {
			if (isDebug) {
				ctx.debug(message);
			} else {
				ctx.warn(message);
			}
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Query from EnumDNSCache
	 *
	 * @param msisdn
	 *            the cache key
	 * @return the cached item, or null if none
	 */
	public EnumDNSItem get(String msisdn) {
		debug(true, "Query from EnumDNSCache......");
		EnumDNSItem result = null;

		try {
			// Keys are encoded with the platform default charset, as in put, so both must run
			// under the same charset to find each other's entries.
			byte[] keys = msisdn.getBytes();

			byte[] value = fc.get(TABLE_ENUMDNS_ID, keys);

			if (value == null) {
				return null;
			}

			String input = new String(value);
			Hashtable hashtable = new Hashtable();
			result = new EnumDNSItem();

			BufferedReader reader = new BufferedReader(new StringReader(input));

			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] items = line.split("!");
				if (items.length == 2) {
					String key = items[0].trim();
					String item = items[1].trim();
					hashtable.put(key, item);
				}
			}
			reader.close();

			result.setItems(hashtable);
		} catch (Exception e) {
			debug(false, "Get EnumDNSItem Error:" + e.toString());
		}
		// Null when no entry exists or the failure happened before the item was built; an
		// exception after that returns an item whose table was never set.
		return result;
	}

	/**
	 * Put a item to EnumDNSCache
	 *
	 * @param key
	 *            the cache key
	 * @param item
	 *            the item to store
	 */
	public void put(String key, EnumDNSItem item) {
		try {
			long ttl = item.getTTL();
			// Only the upper bound is clamped: a TTL of 3000000000 would cast to a negative int,
			// so it becomes 2147483647 instead.
			int timeout = (int) ttl;

			if (ttl > Integer.MAX_VALUE) {
				timeout = Integer.MAX_VALUE;
			}

			// Only the items table is written, because toString serialises nothing else; the TTL
			// is used here as the entry timeout and is not stored in the value.
			fc.update(TABLE_ENUMDNS_ID, key.getBytes(), item.toString().getBytes(), timeout, true);
		} catch (Exception e) {
			debug(false, "Put EnumDNSItem to FCDB error:" + e.toString());
		}
	}

	/**
	 * delete a item from EnumDNSCache
	 *
	 * @param key the cache key
	 */
	public void delete(String key) {
		try {
			fc.remove(TABLE_ENUMDNS_ID, key.getBytes());
		} catch (FastCacheException e) {
			debug(false, "Delete EnumDNSItem from FCDB error:" + e.toString());
		}
	}

	/**
	 * list all items from EnumDNSCache
	 */
	public void list() {
		try {
			int tableID = TABLE_ENUMDNS_ID;
			byte[] startKey = null;
			Vector result;

			// A null start key lists from the beginning; 0 means no iterator was set up, so
			// nothing is printed.
			int iteratorID = fc.listSetup(tableID, startKey, true);
			if (iteratorID == 0) {
				return;
			}

			result = fc.listEntries(0);
			String key;
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					FastCache.Entry entry = (FastCache.Entry) result.elementAt(i);
					key = new String(entry.getKey());
					String value = new String(entry.getValue());

					// Logged at warn level so the listing shows without debug logging enabled.
					debug(false, "Key:      " + key);
					BufferedReader reader = new BufferedReader(new StringReader(value));

					String line = null;
					while ((line = reader.readLine()) != null) {

						String[] items = line.split("!");
						if (items.length == 2) {
							String hKey = items[0].trim();
							String hItem = items[1].trim();
							debug(false, "Value:     " + hKey + " = " + hItem);
						}
					}
					if (reader != null) {
						reader.close();
					}

				}
			}
		} catch (Exception e) {
			debug(false, "Query EnumDNSItem from FCDB error:" + e.toString());
		}
	}

	/**
	 * clear the table
	 */
	public void clear() {
		try {
			int tableID = TABLE_ENUMDNS_ID;
			byte[] startKey = null;
			Vector result;

			int iteratorID = fc.listSetup(tableID, startKey, true);
			if (iteratorID != 0) {
				result = fc.listEntries(0);
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						FastCache.Entry entry = (FastCache.Entry) result.elementAt(i);
						// Removes each entry that listEntries returned; entries not returned in
						// that batch stay.
						fc.remove(TABLE_ENUMDNS_ID, entry.getKey());
					}
				}
			}
			debug(true, "All Entries have been removed");
		} catch (Exception e) {
			debug(false, "Query EnumDNSItem from FCDB error:" + e.toString());
		}
	}

	public static void Usage() {
		System.out.println("Usage: \n" + "\t" + " -h (For help)\n" + "\t" + " -d misdn (delete the corresponding msisdn)\n"
				+ "" + "\t" + " -l (list the items in table 255)\n" + "\t" + " -c (clear the table)");
	}

	public static void main(String[] args) throws Exception {
		// Prints the int and long maximums, then shows the TTL clamp: 2073600 fits in an int, so
		// it prints "TTL=2073600".
		System.out.println("2147483647,9223372036854775807");
		long timeout = 2073600;
		int t = (int) timeout;
		if (timeout > Integer.MAX_VALUE) {
			t = Integer.MAX_VALUE;
		}
		System.out.println("TTL=" + t);
	}

}
