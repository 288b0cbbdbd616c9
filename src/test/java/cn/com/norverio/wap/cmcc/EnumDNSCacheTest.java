/*
 * Exercises the in-memory ENUM cache end to end: entries keyed by caller number are stored, read
 * back, printed, deleted one at a time and then cleared. Standard output is captured so that the
 * cache's listing and the output of its main can be compared as one string.
 */
package cn.com.norverio.wap.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

/** EnumDNSCache over the FastCache stand-in (table 236). */
public class EnumDNSCacheTest {
	/**
	 * Builds an item whose table holds an "mms" and a "pim" URL; only the "mms" value differs
	 * between callers.
	 */
	static EnumDNSItem item(String mms, long ttl) {
		Hashtable t = new Hashtable();
		t.put("mms", mms);
		t.put("pim", "http://pim.example/");
		EnumDNSItem item = new EnumDNSItem();
		item.setItems(t);
		item.setTTL(ttl);
		return item;
	}

	@Test
	public void putGetListDeleteClear() throws Exception {
		EnumDNSCache cache = new EnumDNSCache();
		// init accepts a null configuration here.
		cache.init(null);
		cache.put("+8613700012345", item("http://mmsc1.example/", 3000000000L));
		cache.put("+8613700067890", item("http://mmsc2.example/", 0));
		// Only the item tables are compared, so the stored TTL of 3000000000, beyond the int
		// range, plays no part in the check.
		assertEquals(item("http://mmsc1.example/", 0).getItems(), cache.get("+8613700012345").getItems());

		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			cache.list();
			EnumDNSCache.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Line separators are turned into "\n" so the expected text holds on any platform.
		String printed = b.toString().replace(System.lineSeparator(), "\n");
		assertEquals("Key:      +8613700012345\n"
				+ "Value:     pim = http://pim.example/\nValue:     mms = http://mmsc1.example/\n"
				+ "Key:      +8613700067890\nValue:     pim = http://pim.example/\n"
				+ "Value:     mms = http://mmsc2.example/\n2147483647,9223372036854775807\nTTL=2073600\n",
				printed);

		cache.delete("+8613700012345");
		assertNull(cache.get("+8613700012345"));
		assertEquals("http://mmsc2.example/", cache.get("+8613700067890").getItems().get("mms"));
		cache.clear();
		assertNull(cache.get("+8613700067890"));
	}
}
