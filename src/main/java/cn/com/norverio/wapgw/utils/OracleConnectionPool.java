package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Database connections of the WAP gateway. The JDBC URL, user, password and query timeout
 * (seconds, default 30) are the proxylet parameters oracle.url, oracle.user, oracle.password and
 * oracle.queryTimeout, or the same names under pxlet.0. in a Config. Each caller closes the
 * connection it gets.
 */
public class OracleConnectionPool {
	private static final String URL = "oracle.url";
	private static final String USER = "oracle.user";
	private static final String PASSWORD = "oracle.password";
	private static final String QUERY_TIMEOUT = "oracle.queryTimeout";
	private static final String PXLET_PREFIX = "pxlet.0.";

	private static String url;
	private static String user;
	private static String password;
	private static int queryTimeout = 30;

	public static void init(ProxyletConfig config) throws ProxyletException {
		url = config.getStringParameter(URL);
		user = config.getStringParameter(USER);
		password = config.getStringParameter(PASSWORD, "");
		queryTimeout = config.getIntParameter(QUERY_TIMEOUT, 30);
	}

	public static void init(Config config) throws ConfigException {
		url = config.getString(PXLET_PREFIX + URL);
		user = config.getString(PXLET_PREFIX + USER);
		password = config.getString(PXLET_PREFIX + PASSWORD, "");
		queryTimeout = config.getInt(PXLET_PREFIX + QUERY_TIMEOUT, 30);
	}

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public static int getQueryTimeout() {
		return queryTimeout;
	}
}
