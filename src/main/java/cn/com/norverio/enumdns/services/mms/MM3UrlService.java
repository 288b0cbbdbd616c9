/*
 * Resolves a phone number to an MM3 URL through the ENUM client. The single instance registers
 * with EnumClient at class load and produces single-URL Records carrying this service name and
 * domain. query throws unless the client is initialized, then returns the URL of the record the
 * client fills. main formats the number internationally, initializes the client and prints the
 * URL.
 */
package cn.com.norverio.enumdns.services.mms;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.EnumException;
import cn.com.norverio.enumdns.EnumRecord;
import cn.com.norverio.enumdns.EnumService;
import cn.com.norverio.enumdns.services.SimpleEnumRecord;

import com.nextenso.utils.PhoneNumberFormat;

/**
 * MM3 (mms:smtp:mm3) ENUM service.
 * 
 */
public class MM3UrlService implements EnumService {
	public static class Record extends SimpleEnumRecord {
		@Override
		public String getService() {
			return SERVICE;
		}

		@Override
		public String getDomain() {
			return DOMAIN;
		}
	}

	public static final String SERVICE = "E2U+mms:smtp:mm3";
	public static final String DOMAIN = "mms.";

	private static MM3UrlService instance = new MM3UrlService();

	public static MM3UrlService getInstance() {
		return instance;
	}

	public String getDomain() {
		return DOMAIN;
	}

	public String getName() {
		return SERVICE;
	}

	public EnumRecord createRecord() throws EnumException {
		return new Record();
	}

	static {
		// Relies on instance being assigned first; static initializers run in source order, so
		// moving this above the field would register null.
		EnumClient.getInstance().registerService(instance);
	}

	/**
	 * query URL for the specified e164.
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

		Record r = (Record) client.query(e164, this);
		return r.getURL();
	}

	// prevent instantiation
	private MM3UrlService() {
	}

	/**
	 * One or two arguments; the ISO code defaults to CN. init must run before query, or query
	 * throws.
	 */
	public static void main(String[] args) {

		try {
			if (1 != args.length && 2 != args.length) {
				System.err.println("usage : MM3UrlService phoneNumber [ISOcode]");
				System.exit(1);
			}

			String gsmNumber = args[0];
			String iso = "CN";
			if (2 == args.length) {
				iso = args[1];
			}

			String e164 = PhoneNumberFormat.toInternational(iso, gsmNumber);

			EnumClient.getInstance().init();
			String url = MM3UrlService.getInstance().query(e164);
			System.out.println(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
