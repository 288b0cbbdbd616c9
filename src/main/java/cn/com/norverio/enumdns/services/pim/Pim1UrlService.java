/*
 * Describes one ENUM service, "E2U+PIM:http:PIM1" under the "pim." domain, as a single shared
 * instance that registers itself with EnumClient when the class loads. query turns a number into
 * the URL of the matching record, and needs EnumClient.init to have run first. main is a
 * command-line check: it puts the number into international form (ISO code "CN" unless a second
 * argument is given), initialises the client, queries and prints the URL.
 */
package cn.com.norverio.enumdns.services.pim;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.EnumException;
import cn.com.norverio.enumdns.EnumRecord;
import cn.com.norverio.enumdns.EnumService;
import cn.com.norverio.enumdns.services.SimpleEnumRecord;

import com.nextenso.utils.PhoneNumberFormat;

public class Pim1UrlService implements EnumService {

	public static final String SERVICE = "E2U+PIM:http:PIM1";
	public static final String DOMAIN = "pim.";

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

	/**
	 * Static initialisers run in textual order, so this field must stay above the static block or
	 * a null would be registered.
	 */
	private static Pim1UrlService instance = new Pim1UrlService();

	static {
		EnumClient.getInstance().registerService(instance);
	}

	public static Pim1UrlService getInstance() {

		return instance;
	}

	@Override
	public String getDomain() {
		return DOMAIN;
	}

	@Override
	public String getName() {
		return SERVICE;
	}

	@Override
	public EnumRecord createRecord() throws EnumException {
		return new Record();
	}

	public String query(String number) throws EnumException {
		EnumClient ec = EnumClient.getInstance();
		if (!ec.isInitial())
			throw new EnumException("EnumClient hasn't been initialized.");
		// The cast assumes the client hands back a Record for this service; any other EnumRecord
		// type would raise ClassCastException here.
		Record record = (Record) ec.query(number, this);
		return record.getURL();
	}

	/**
	 * Private, so the registered instance is the only one.
	 */
	private Pim1UrlService() {
	}

	public static void main(String args[]) {
		try {
			if (1 != args.length && 2 != args.length) {
				System.err.println("usage : PimUrlService phoneNumber [ISOcode]");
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
