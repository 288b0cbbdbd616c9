/*
 * Resolves a phone number to a host and port through the ENUM client. The single instance
 * registers itself with EnumClient when the class loads. createRecord gives the client Records
 * whose setURL parses a host:port string into an InetSocketAddress. queryAddress checks that the
 * client is initialized and returns that address. main converts a number to international form,
 * initializes the client and prints the result.
 */
package cn.com.norverio.enumdns.services.ismp;

import cn.com.norverio.enumdns.EnumClient;
import cn.com.norverio.enumdns.EnumException;
import cn.com.norverio.enumdns.EnumRecord;
import cn.com.norverio.enumdns.services.AbstractUrlService;
import cn.com.norverio.enumdns.services.SimpleEnumRecord;

import com.nextenso.utils.PhoneNumberFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * ISMP address resolution service. <br>
 * Resolves a phone number to a couple (host,port).
 * 
 */
public class IsmpAddressService extends AbstractUrlService {
	public static class Record extends SimpleEnumRecord {

		private InetSocketAddress address;

		@Override
		public void setURL(String newUrl) throws EnumException {
			super.setURL(newUrl);
			// url = ip:port
			String[] ss = newUrl.split(":");
			try {
				String host = ss[0];
				int port = Integer.parseInt(ss[1]);
				address = new InetSocketAddress(host, port);
			} catch (RuntimeException e) {
				throw new EnumException("Not host:port: " + newUrl, e);
			}
		}

		/**
		 * Reads host then port, the order writeTo uses, and sets the URL to host:port.
		 */
		@Override
		public void readFrom(DataInput in) throws EnumException {
			try {
				String host = in.readUTF();
				int port = in.readInt();
				setURL(host + ":" + port);
			} catch (IOException e) {
				throw new EnumException(e);
			}
		}

		/**
		 * Writes the numeric IP text rather than the host name, so a later readFrom rebuilds the
		 * URL from the IP.
		 */
		@Override
		public void writeTo(DataOutput out) throws EnumException {
			try {
				out.writeUTF(address.getAddress().getHostAddress());
				out.writeInt(address.getPort());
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

		public InetSocketAddress getAddress() {
			return address;
		}
	}

	public static final String SERVICE = "E2U+ismp:ipport";

	public static final String DOMAIN = "ismp.";

	private static IsmpAddressService instance = new IsmpAddressService();

	public static IsmpAddressService getInstance() {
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

	static {
		// Works because static initializers run in source order, so instance is already assigned;
		// moved above that field, this would register null.
		EnumClient.getInstance().registerService(instance);
	}

	/**
	 * query the (host,port) address for the specified e164.
	 * 
	 * @param e164
	 * @return the address
	 * @throws EnumException
	 */
	public InetSocketAddress queryAddress(String e164) throws EnumException {
		EnumClient client = EnumClient.getInstance();
		if (!client.isInitial()) {
			throw new EnumException("EnumClient hasn't been initialized.");
		}
		Record r = (Record) client.query(e164, this);
		return r.getAddress();
	}

	// prevent instantiation
	private IsmpAddressService() {
	}

	/**
	 * Wrong argument count prints usage and exits with status 1. Other failures are printed as a
	 * stack trace. init runs before the query because queryAddress rejects an uninitialized
	 * client.
	 */
	public static void main(String[] args) {

		try {
			if (1 != args.length && 2 != args.length) {
				System.err.println("usage : IsmpAddressService phoneNumber [ISOcode]");
				System.exit(1);
			}

			String gsmNumber = args[0];
			String iso = "CN";
			if (2 == args.length) {
				iso = args[1];
			}

			String e164 = PhoneNumberFormat.toInternational(iso, gsmNumber);

			EnumClient.getInstance().init();
			InetSocketAddress isa = IsmpAddressService.getInstance().queryAddress(e164);
			System.out.println(isa.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
