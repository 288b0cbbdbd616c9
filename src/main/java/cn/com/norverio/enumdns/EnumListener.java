/*
 * Callback for DNS messages sent or received, each with a source string and completed flag, plus
 * setup and reconfiguration from a Config.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.utils.Config;

import org.xbill.DNS.Message;

public interface EnumListener 
{
	void handleSent(Message message, String source, boolean completed);
	
	void handleReceived(Message message, String source, boolean completed);
	
	void init(Config config);
	
	void config(Config config);
}
