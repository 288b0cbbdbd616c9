/*
 * Declares the "E2U+wapgw:http" ENUM service under the "wapgw." domain; the lookup itself is
 * inherited from AbstractUrlService, and this class supplies the domain and service name. A single
 * instance registers itself with EnumClient at class load, and main normalises a number (default
 * ISO code "CN"), initialises the client, queries and prints the URL.
 */
package cn.com.norverio.enumdns.services.wapgw;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.services.AbstractUrlService;

import com.nextenso.utils.PhoneNumberFormat;

public class WapgwUrlService extends AbstractUrlService {
	public static final String DOMAIN = "wapgw.";
	public static final String SERVICE = "E2U+wapgw:http";

	@Override
	public String getDomain() {
		return DOMAIN;
	}

	@Override
	public String getName() {
		return SERVICE;
	}

	/**
	 * Must be assigned before the static block below runs, which textual order guarantees.
	 */
	private static WapgwUrlService instance = new WapgwUrlService();

	static {
		EnumClient.getInstance().registerService(instance);
	}

	public static WapgwUrlService getInstance() {
		return instance;
	}

	private WapgwUrlService() {
	}

	public static void main(String args[]) {
		try {
			if (1 != args.length && 2 != args.length) {
				System.err.println("usage : WapgwUrlService phoneNumber [ISOcode]");
				System.exit(1);
			}

			String number = args[0];
			String isoCode = "CN";
			if (2 == args.length)
				isoCode = args[1];
			number = PhoneNumberFormat.toInternational(isoCode, number);

			EnumClient.getInstance().init();
			String url = getInstance().query(number);
			System.out.println(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
