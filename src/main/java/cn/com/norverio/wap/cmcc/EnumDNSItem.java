/*
 * Holds one cached ENUM result: the named fields plus a Hashtable mapping service keys to URL
 * strings. toString serialises only that table, as "key ! value" lines, which is the text
 * EnumDNSCache stores and later parses back with its "!" split and trimming.
 */
package cn.com.norverio.wap.cmcc;

import java.util.Enumeration;
import java.util.Hashtable;

public class EnumDNSItem {
	
	private String mmsc;
	private String pim;
	private String dsmp;
	private String clid;
	private long ttl;
	/**
	 * Values are cast to String in toString, so only String keys and values may be put here.
	 */
	private Hashtable table;
	
	public long getTTL() {
		return this.ttl;
	}
	
	public void setTTL(long ttl) {
		this.ttl = ttl;
	}
	
	public String getMmsc() {
		return this.mmsc;
	}

	public void setMmsc(String mmsc) {
		this.mmsc = mmsc;
	}

	public String getPim() {
		return this.pim;
	}

	public void setPim(String pim) {
		this.pim = pim;
	}

	public String getDsmp() {
		return this.dsmp;
	}

	public void setDsmp(String dsmp) {
		this.dsmp = dsmp;
	}

	public void setItems(Hashtable hashtable) {
		table = hashtable;
	}

	public Hashtable getItems() {
		return table;
	}
	
	public void setClid(String clid)
	{
		this.clid = clid;
	}
	
	public String getClid()
	{
		return clid;
	}
	
	/**
	 * Line order follows Hashtable enumeration, not insertion order; a null or empty table gives
	 * "".
	 */
	@Override
	public String toString() {
		String result = "";
		if(table != null) {
			for(Enumeration e = table.keys() ;e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String item = (String) table.get(key);

				// Starts a new line before every entry but the first, so the text has no trailing
				// newline.
				if(!result.equals("")) {
					result += "\n";
				}
				result += key + " ! " + item;
			}
		}
		return result;

	}
	
    /**
     * Prints a sample of the serialised format built from three entries.
     */
    public static void main(String[] args) {
    	Hashtable table = new Hashtable();
    	table.put("mms", "http://pim.operator.example");
    	table.put("pim", "http://pim.operator.example");
    	table.put("http", "http://test.com");
    	EnumDNSItem item = new EnumDNSItem();
    	item.setItems(table);

        System.out.println(item.toString());
        
    }
}
