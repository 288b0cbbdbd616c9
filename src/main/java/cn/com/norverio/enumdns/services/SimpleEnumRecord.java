/*
 * Holds one ENUM answer as a URL plus a TTL and number prefix, and subclasses name the service and
 * domain. Only the URL goes through readFrom and writeTo, and an IO failure there is rethrown as
 * EnumException.
 */
package cn.com.norverio.enumdns.services;

import cn.com.norverio.enumdns.EnumException;
import cn.com.norverio.enumdns.EnumRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A simple enum record that contains a single URL.
 * 
 */
public abstract class SimpleEnumRecord implements EnumRecord {

	@Override
	public abstract String getService();

	@Override
	public abstract String getDomain();

	private int ttl;

	private String url;

	private String numberPrefix;

	/**
	 * Reads exactly one UTF string, matching writeTo, so TTL and number prefix are not restored
	 * from the stream.
	 */
	@Override
	public void readFrom(DataInput input) throws EnumException {
		try {
			url = input.readUTF();
		} catch (IOException e) {
			throw new EnumException(e);
		}
	}

	@Override
	public void writeTo(DataOutput output) throws EnumException {

		try {
			output.writeUTF(url);
		} catch (IOException e) {
			throw new EnumException(e);
		}
	}

	@Override
	public int getTTL() {
		return ttl;
	}

	public void setTTL(int newTtl) {
		this.ttl = newTtl;
	}

	@Override
	public String getNumberPrefix() {
		return numberPrefix;
	}

	public void setNumberPrefix(String newNumberPrefix) {
		this.numberPrefix = newNumberPrefix;
	}

	public String getURL() {
		return url;
	}

	/**
	 * Plain store; subclasses override this and call it before parsing the URL.
	 */
	public void setURL(String newUrl) throws EnumException {
		url = newUrl;
	}

}
