/*
 * Callback that receives the bytes buf[off] through buf[off+len-1].
 */
package cn.com.norverio.enumdns;

public interface EventHandler 
{
	public void handleData(byte[] buf, int off, int len);
}
