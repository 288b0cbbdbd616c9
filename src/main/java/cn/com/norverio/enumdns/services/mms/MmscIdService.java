/*
 * Resolves a phone number to an MMSC id through the ENUM client. The single instance registers
 * with EnumClient at class load. The client fills Records via setURL, which splits an
 * mms:<prefix>/TYPE=PLMN@<id> URL into number prefix and id. query checks that the client is
 * initialized and returns the id. main converts a local number to international form, initializes
 * the client and prints the id.
 */
package cn.com.norverio.enumdns.services.mms;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.EnumException;
import cn.com.norverio.enumdns.EnumRecord;
import cn.com.norverio.enumdns.EnumService;
import cn.com.norverio.enumdns.services.SimpleEnumRecord;

import com.nextenso.utils.PhoneNumberFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MMSC SI resolution service.
 * 
 */
public class MmscIdService implements EnumService {
	public static class Record extends SimpleEnumRecord {

		private String id;

		/**
		 * Example: "mms:+8613/TYPE=PLMN@mmsc1" gives prefix "8613", because the plus lies outside
		 * group 1, and id "mmsc1". A non-matching URL leaves the number prefix unchanged and
		 * becomes the id whole.
		 */
		@Override
		public void setURL(String newUrl) throws EnumException {
			super.setURL(newUrl);
			// url = mms:<prefix>/TYPE=PLMN@<id>
			Matcher m = uriPattern.matcher(newUrl);
			if (m.matches() && 2 == m.groupCount()) {
				super.setNumberPrefix(m.group(1));
				this.id = m.group(2);
			} else {
				// unknown format, keep the whole url as id
				this.id = newUrl;
			}
		}

		/**
		 * Only the id goes through the stream, so readFrom sets neither the URL nor the number
		 * prefix.
		 */
		@Override
		public void readFrom(DataInput in) throws EnumException {
			try {
				id = in.readUTF();
			} catch (IOException e) {
				throw new EnumException(e);
			}
		}

		@Override
		public void writeTo(DataOutput out) throws EnumException {
			try {
				out.writeUTF(id);
			} catch (IOException e) {
				throw new EnumException(e);
			}
		}

		@Override
		public String getService() {
			return SERVICE;
		}

		@Override
		public String getDomain() {
			return DOMAIN;
		}

		public String getId() {
			return id;
		}
	}

	public static final String SERVICE = "E2U+mms:mmscid";
	public static final String DOMAIN = "mms.";

	private static Pattern uriPattern = Pattern.compile("^mms:[\\+]*([0-9]+)/TYPE=PLMN@(.*)$");

	private static MmscIdService instance = new MmscIdService();

	public static MmscIdService getInstance() {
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
		// Needs instance already assigned, which holds because static initializers run in source
		// order.
		EnumClient.getInstance().registerService(instance);
	}

	/**
	 * query id for the specified e164.
	 * 
	 * @param e164
	 * @return the id
	 * @throws EnumException
	 */
	public String query(String e164) throws EnumException {

		EnumClient client = EnumClient.getInstance();
		if (!client.isInitial()) {
			throw new EnumException("EnumClient hasn't been initialized.");
		}

		Record r = (Record) client.query(e164, this);
		return r.getId();
	}

	// prevent instantiation
	private MmscIdService() {
	}

	/**
	 * Takes the number and an optional ISO code that defaults to CN; init runs first because query
	 * rejects an uninitialized client.
	 */
	public static void main(String[] args) {

		try {
			if (1 != args.length && 2 != args.length) {
				System.err.println("usage : MmscIdService phoneNumber [ISOcode]");
				System.exit(1);
			}

			String gsmNumber = args[0];
			String iso = "CN";
			if (2 == args.length) {
				iso = args[1];
			}

			String e164 = PhoneNumberFormat.toInternational(iso, gsmNumber);

			EnumClient.getInstance().init();
			String id = MmscIdService.getInstance().query(e164);
			System.out.println(id);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
