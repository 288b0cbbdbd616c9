/*
 * Gives URL-based ENUM services a shared record type and query path. A subclass supplies getName
 * and getDomain. createRecord hands the EnumClient a Record bound to that service instance. query
 * asks the already-initialized client singleton for the record and returns its URL.
 */
package cn.com.norverio.enumdns.services;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.EnumException;
import cn.com.norverio.enumdns.EnumRecord;
import cn.com.norverio.enumdns.EnumService;

/**
 * URL-based enum service abstraction.
 * 
 */
public abstract class AbstractUrlService implements EnumService {

	/**
	 * Non-static, so each record takes its service name and domain from the service instance that
	 * created it.
	 */
	public class Record extends SimpleEnumRecord {

		@Override
		public String getService() {
			return AbstractUrlService.this.getName();
		}

		@Override
		public String getDomain() {
			return AbstractUrlService.this.getDomain();
		}
	}

	public abstract String getDomain();

	public abstract String getName();

	@Override
	public EnumRecord createRecord() throws EnumException {
		return new Record();
	}

	/**
	 * query URL for the specified e164. e.g. for MM1 (mms:http:mm1)
	 * 
	 * @param e164
	 * @return the URL
	 * @throws EnumException
	 */
	public String query(String e164) throws EnumException {

		EnumClient client = EnumClient.getInstance();
		if (!client.isInitial()) {
			throw new EnumException("EnumClient hasn't been initialized.");
		}
		return client.query(e164, this).getURL();
	}

	protected AbstractUrlService() {
	}

}
