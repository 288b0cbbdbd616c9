// Stand-in for the gateway platform's FastCache (an in-memory table store in this process):
// the error of a FastCache call, with its code (-7: no such entry).
package com.nextenso.dbase.api;

public class FastCacheException extends Exception {
	private final int code;

	public FastCacheException(int code, String message) {
		super(message + " (code " + code + ")");
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
