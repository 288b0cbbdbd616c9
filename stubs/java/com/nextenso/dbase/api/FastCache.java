// Stand-in for the gateway platform's FastCache (an in-memory table store in this process):
// tables of byte-array keys and values, held in static memory and shared by every FastCache
// of the JVM. Entries may expire (ttl seconds, 0: never). A FastCache can list a table, and can
// listen to one table: first the matching existing entries (event 32), then an entry of table id
// 4096 that ends the initial content, then the changes as they happen (1 created, 2 updated,
// 4 removed).
package com.nextenso.dbase.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FastCache {
	public static final int ERR_NOT_FOUND = -7;
	public static final int ERR_OTHER = -1;
	public static final int EVENT_CREATED = 1;
	public static final int EVENT_UPDATED = 2;
	public static final int EVENT_REMOVED = 4;
	public static final int EVENT_EXISTING = 32;
	public static final int END_OF_CONTENT_TABLE_ID = 4096;

	/** One entry of a table, as listed or as delivered to a listener with its event. */
	public static class Entry {
		private final int tableId;
		private final byte[] key;
		private final byte[] value;
		private final int event;

		Entry(int tableId, byte[] key, byte[] value, int event) {
			this.tableId = tableId;
			this.key = key;
			this.value = value;
			this.event = event;
		}

		public int getTableId() {
			return tableId;
		}

		public byte[] getKey() {
			return key;
		}

		public byte[] getValue() {
			return value;
		}

		public int getEvent() {
			return event;
		}
	}

	private static final class Stored {
		final byte[] value;
		final long expiresAt; // 0: never

		Stored(byte[] value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		boolean expired(long now) {
			return expiresAt != 0 && now >= expiresAt;
		}
	}

	// The store, shared by all instances. Keys are the bytes read as ISO-8859-1, which keeps their
	// content and orders them as unsigned bytes.
	private static final Object LOCK = new Object();
	private static final Map<Integer, TreeMap<String, Stored>> TABLES = new HashMap<Integer, TreeMap<String, Stored>>();
	private static final List<FastCache> LISTENERS = new ArrayList<FastCache>();
	private static final AtomicInteger NEXT_LIST_ID = new AtomicInteger();
	private static final Entry DISCONNECTED = new Entry(0, new byte[0], new byte[0], 0);

	// This connection's listings and listener.
	private final Map<Integer, Vector<Entry>> listings = new HashMap<Integer, Vector<Entry>>();
	private int lastListId;
	private boolean criteriaSet;
	private int listenTable;
	private int listenMask;
	private String listenPrefix = "";
	private boolean active;
	private volatile boolean disconnected;
	private final LinkedBlockingQueue<Entry> events = new LinkedBlockingQueue<Entry>();

	public FastCache() {
	}

	/** The name only labels the connection; the stand-in does not use it. */
	public FastCache(String name) {
	}

	/** The value of key, or FastCacheException -7 when it is absent or expired. */
	public byte[] get(int table, byte[] key) throws FastCacheException {
		String k = str(key);
		synchronized (LOCK) {
			Stored s = live(table, k);
			if (s == null) {
				throw new FastCacheException(ERR_NOT_FOUND, "no entry '" + k + "' in table " + table);
			}
			return s.value.clone();
		}
	}

	/** Creates or replaces key; ttlSeconds 0 (or less) never expires. The flag is not used here. */
	public void update(int table, byte[] key, byte[] value, int ttlSeconds, boolean flag) throws FastCacheException {
		String k = str(key);
		byte[] v = value == null ? new byte[0] : value.clone();
		long expiresAt = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0L;
		synchronized (LOCK) {
			Stored old = live(table, k);
			TreeMap<String, Stored> t = TABLES.get(table);
			if (t == null) {
				t = new TreeMap<String, Stored>();
				TABLES.put(table, t);
			}
			t.put(k, new Stored(v, expiresAt));
			notifyListeners(table, k, v, old == null ? EVENT_CREATED : EVENT_UPDATED);
		}
	}

	/** Removes key; an absent key is left as it is. */
	public void remove(int table, byte[] key) throws FastCacheException {
		String k = str(key);
		synchronized (LOCK) {
			if (live(table, k) != null) {
				removeKey(table, k);
			}
		}
	}

	/** Removes every entry of the table. */
	public void flush(int table) throws FastCacheException {
		removeByPrefix(table, null);
	}

	/**
	 * Takes a listing of the table's entries from startKey on (null: all), in key order, and
	 * returns its id, or 0 when there is nothing to list. The flag is not used here.
	 */
	public int listSetup(int table, byte[] startKey, boolean flag) throws FastCacheException {
		Vector<Entry> found = new Vector<Entry>();
		synchronized (LOCK) {
			purgeExpired(table);
			TreeMap<String, Stored> t = TABLES.get(table);
			if (t != null) {
				Map<String, Stored> from = startKey == null ? t : t.tailMap(str(startKey), true);
				for (Map.Entry<String, Stored> e : from.entrySet()) {
					found.add(new Entry(table, bytes(e.getKey()), e.getValue().value.clone(), EVENT_EXISTING));
				}
			}
		}
		if (found.isEmpty()) {
			return 0;
		}
		int id = NEXT_LIST_ID.incrementAndGet();
		synchronized (listings) {
			listings.put(id, found);
			lastListId = id;
		}
		return id;
	}

	/**
	 * The entries of listing id (0: this connection's latest listing), all in one Vector; null
	 * once the listing has been handed out or when there is no such listing.
	 */
	public Vector listEntries(int id) throws FastCacheException {
		synchronized (listings) {
			return listings.remove(id == 0 ? lastListId : id);
		}
	}

	/** What to listen to: one table, the events of eventMask, the keys starting with keyPrefix. */
	public void setListenCriteria(int table, int eventMask, byte[] keyPrefix) throws FastCacheException {
		synchronized (LOCK) {
			if (active) {
				throw new FastCacheException(ERR_OTHER, "listener already active");
			}
			listenTable = table;
			listenMask = eventMask;
			listenPrefix = keyPrefix == null ? "" : str(keyPrefix);
			criteriaSet = true;
		}
	}

	/**
	 * Starts listening: queues the matching existing entries (event 32, when the mask has it),
	 * then the end-of-content entry (table id 4096), then each matching change.
	 */
	public void activateListener() throws FastCacheException {
		synchronized (LOCK) {
			if (disconnected) {
				throw new FastCacheException(ERR_OTHER, "disconnected");
			}
			if (!criteriaSet) {
				throw new FastCacheException(ERR_OTHER, "no listen criteria set");
			}
			if (active) {
				return;
			}
			if ((listenMask & EVENT_EXISTING) != 0) {
				purgeExpired(listenTable);
				TreeMap<String, Stored> t = TABLES.get(listenTable);
				if (t != null) {
					for (Map.Entry<String, Stored> e : t.tailMap(listenPrefix, true).entrySet()) {
						if (!e.getKey().startsWith(listenPrefix)) {
							break;
						}
						events.add(new Entry(listenTable, bytes(e.getKey()), e.getValue().value.clone(), EVENT_EXISTING));
					}
				}
			}
			events.add(new Entry(END_OF_CONTENT_TABLE_ID, new byte[0], new byte[0], 0));
			LISTENERS.add(this);
			active = true;
		}
	}

	/** Blocks until the next event; FastCacheException once disconnected or interrupted. */
	public Entry getEvent() throws FastCacheException {
		synchronized (LOCK) {
			if (!active && !disconnected) {
				throw new FastCacheException(ERR_OTHER, "listener not active");
			}
		}
		Entry e;
		try {
			e = events.take();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new FastCacheException(ERR_OTHER, "interrupted");
		}
		if (e == DISCONNECTED) {
			events.add(DISCONNECTED); // for any other waiting thread
			throw new FastCacheException(ERR_OTHER, "disconnected");
		}
		return e;
	}

	/** Stops listening and drops this connection's listings; a waiting getEvent fails. */
	public void disconnect() {
		synchronized (LOCK) {
			LISTENERS.remove(this);
			active = false;
			disconnected = true;
		}
		events.add(DISCONNECTED);
		synchronized (listings) {
			listings.clear();
		}
	}

	/** Removes the keys of the table that start with prefix (null: all), as removed events. */
	static void removeByPrefix(int table, byte[] prefix) {
		String p = prefix == null ? "" : str(prefix);
		synchronized (LOCK) {
			purgeExpired(table);
			TreeMap<String, Stored> t = TABLES.get(table);
			if (t == null) {
				return;
			}
			List<String> keys = new ArrayList<String>();
			for (String k : t.tailMap(p, true).keySet()) {
				if (!k.startsWith(p)) {
					break;
				}
				keys.add(k);
			}
			for (String k : keys) {
				removeKey(table, k);
			}
		}
	}

	// The helpers below run with LOCK held.

	/** The entry of k if present and not expired; an expired one is removed (event 4). */
	private static Stored live(int table, String k) {
		TreeMap<String, Stored> t = TABLES.get(table);
		Stored s = t == null ? null : t.get(k);
		if (s != null && s.expired(System.currentTimeMillis())) {
			removeKey(table, k);
			return null;
		}
		return s;
	}

	private static void purgeExpired(int table) {
		TreeMap<String, Stored> t = TABLES.get(table);
		if (t == null) {
			return;
		}
		long now = System.currentTimeMillis();
		List<String> expired = new ArrayList<String>();
		for (Map.Entry<String, Stored> e : t.entrySet()) {
			if (e.getValue().expired(now)) {
				expired.add(e.getKey());
			}
		}
		for (String k : expired) {
			removeKey(table, k);
		}
	}

	private static void removeKey(int table, String k) {
		Stored s = TABLES.get(table).remove(k);
		if (s != null) {
			notifyListeners(table, k, s.value, EVENT_REMOVED);
		}
	}

	private static void notifyListeners(int table, String k, byte[] value, int event) {
		for (Iterator<FastCache> it = LISTENERS.iterator(); it.hasNext();) {
			FastCache l = it.next();
			if (l.listenTable == table && (l.listenMask & event) != 0 && k.startsWith(l.listenPrefix)) {
				l.events.add(new Entry(table, bytes(k), value.clone(), event));
			}
		}
	}

	private static String str(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
