/*
 * Maps DNS domains to service names from a configuration text and reads, inserts and deletes
 * lookup records in TAB_ENUMDNS_CACHE through OracleConnectionPool. init(Config) fills both the
 * domain map and maxttl and registers for changes, which propertyChanged then applies;
 * init(ProxyletConfig) only sets the logging context and the pool. get returns a row only while it
 * is within its capped lifetime and deletes it once expired, put stores a row stamped with the
 * current time, and remove deletes the rows of a caller prefix for every service listed under a
 * domain. remove reads the domain map, so that map must be set by init(Config), propertyChanged or
 * setDomainService first.
 */
package cn.com.norverio.wap.cmcc;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;

import cn.com.norverio.wapgw.utils.OracleConnectionPool;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Keeps the service list of each DNS domain and stores lookup records in TAB_ENUMDNS_CACHE, where
 * a row is valid for min(TTL, maxttl) seconds after INSERTTIME.
 */
public class EnumDNSOracleCache implements ConfigListener {
	/**
	 * Fallback tracer used by debug whenever no proxylet context has been set.
	 */
	private static Tracer deflog = TracerManager.getTracer();
	private static final String CNF_ENUM_SERVICE_DEFINE = "pxlet.0.wap.service.define";
	private static final String CNF_ENUM_SERVICE_MAXTTL = "pxlet.0.wap.service.maxttl";
	/**
	 * Domain name to ArrayList of service names; filled by readServiceDefine and read by remove.
	 */
	private Hashtable domainService = null;
	/**
	 * Upper bound, in seconds, on the TTL that get applies to a row.
	 */
	private long maxttl = 0; 
	/**
	 * Set only by init(ProxyletConfig); while null, debug writes to deflog instead.
	 */
	private ProxyletContext ctx = null;
	/**
	 * A pool failure is logged as a warning, not rethrown. This overload leaves maxttl at 0 unless
	 * setMaxttl is called, and then get computes a limit of 0 for any non-negative TTL, so a row
	 * counts as expired once any time has passed since its INSERTTIME.
	 */
	public void init( ProxyletConfig config) {
		if( config!=null ) {
			ctx = config.getProxyletContext();
			try {
				OracleConnectionPool.init(config);
			} catch(ProxyletException pe ) {
				debug(false, "ERROR: initialize OralceConnectionPool - " + pe );
			}
		}
		
	}
	
	public void init(Config config) throws ConfigException {
		OracleConnectionPool.init(config);
		// Both keys are registered so that later changes to either reach propertyChanged.
		config.registerListener( this, CNF_ENUM_SERVICE_DEFINE );
		config.registerListener( this, CNF_ENUM_SERVICE_MAXTTL );
		String sd = config.getProperty(CNF_ENUM_SERVICE_DEFINE, null);
		// The property must hold a decimal number; it is parsed as a count of seconds.
		this.maxttl = Long.parseLong(config.getProperty(CNF_ENUM_SERVICE_MAXTTL, null));
		if( sd!=null ) {
			readServiceDefine( sd );
		}
	}
	
	/**
	 * Only the names passed in are reloaded. A service definition that reads back as null leaves
	 * the current map as it was.
	 */
	public void propertyChanged(Config config, String[] properties)
			throws ConfigException {
		for(int i=0; i<properties.length; i++) {
			if( CNF_ENUM_SERVICE_DEFINE.equals( properties[i] ) ) {
				String sd = config.getProperty(CNF_ENUM_SERVICE_DEFINE, null);
				if( sd!=null ) {
					readServiceDefine( sd );
				}
			}
			
			if( CNF_ENUM_SERVICE_MAXTTL.equals( properties[i] ) ) {
				maxttl = Long.parseLong(config.getProperty(CNF_ENUM_SERVICE_MAXTTL, null));
			}
		}
	}
	
	private void readServiceDefine(String sd) {
		debug(true, "read Service Define to get a dns domain and service list mapping...");
		BufferedReader br = new BufferedReader( new StringReader(sd) );
		String line=null;
		ArrayList list = null;
		// The existing map is cleared in place, so a Hashtable handed in through setDomainService
		// is emptied and refilled, and other holders of it see the new contents.
		if( domainService==null ) {
			domainService = new Hashtable();
		} else {
			domainService.clear();
		}
		try {
			while( (line=br.readLine())!=null ) {
				// Only lines that start with '#' in the first column are skipped; a blank line has
				// zero tokens and is logged as invalid.
				if( line.startsWith("#") ) {					
					continue;
				}
				StringTokenizer st = new StringTokenizer(line, "=");
				int count = st.countTokens();
				if( count==2 || count==3 ) {
					String service = st.nextToken();
					// The URL token is read only to reach the domain token; it is not stored.
					String url = st.nextToken();
					String domain = null;
					if( count==3 ) {
						domain = st.nextToken();
					}
					// A line with no domain lists no service.
					if( domain==null ) {
						continue;
					}
					list = null;
					// A service is listed once per domain, in the order of its first appearance; a
					// repeated service=...=domain line changes nothing.
					if( !domainService.containsKey(domain) ) {
						list = new ArrayList();
						list.add(service);
						domainService.put(domain, list);
					} else {
						list = (ArrayList)domainService.get(domain);
						if( !list.contains(service) ) {
							list.add(service);
							domainService.put(domain, list);
						}
					}
					
				} else {
					debug(true, "Invalid line " + line + ". Ignore it...");
				}
			}
		} catch(IOException ie ) {
			debug(false, "IOException :" + ie);
		}
		// The reader is closed after the loop whether or not reading failed, and errors from
		// closing are ignored.
		try {
			br.close();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * true logs at debug level, false at warning level.
	 */
	public void debug(boolean isdebug, String msg) {
		if( ctx != null ) {
			if( isdebug ) {
				ctx.debug(msg);
			} else {
				ctx.warn(msg);
			}
		} else {
			if( isdebug ) {
				deflog.logDebug(msg);
			} else {
				deflog.logWarn(msg);
			}
		}
	}
	
	/**
	 * Only the first matching row is looked at. The statement is scroll-insensitive and updatable
	 * so that deleteRow can remove an expired row from the same cursor. Returns null when there is
	 * no row, when the row has expired, or on any SQLException.
	 */
	public EnumDNSRecord get(String clid, String service) {
		EnumDNSRecord record = null;
		debug(true,"Query from EnumDNSOracleCache......");
		String sql = "SELECT  c.* FROM TAB_ENUMDNS_CACHE c WHERE PATTERN=? AND SERVICE=?";
		debug(true, sql);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet prs = null;
		// Taken before the connection is fetched, so the expiry check uses the time get was
		// called.
		Timestamp now = new Timestamp( System.currentTimeMillis() );
		try {
			conn = OracleConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, clid);
			stmt.setString(2, service);
			stmt.setQueryTimeout( OracleConnectionPool.getQueryTimeout() );
			prs = stmt.executeQuery();
			
			if( prs.next() ) {
				// The lifetime is min(TTL, maxttl): a row with TTL 7200 under a maxttl of 3600
				// lives 3600 seconds.
				long limit  =  prs.getLong("TTL") < this.maxttl ?  prs.getLong("TTL") : this.maxttl;
				Timestamp stamp = prs.getTimestamp("INSERTTIME");
				// limit is in seconds. A row inserted at time t with a limit of 3600 expires
				// 3,600,000 ms after t.
				if( now.getTime() > (stamp.getTime()+limit*1000) ) {
					//delete row which has expired
					prs.deleteRow();
				} else {
					// The record carries the stored TTL, not the capped limit.
					record = new EnumDNSRecord();
				    record.setClid( prs.getString("PATTERN") );
				    record.setService( prs.getString("SERVICE") );
				    record.setRegex( prs.getString("REGEX") );
				    record.setUrl( prs.getString("URL") );
				    record.setTtl( prs.getLong("TTL") );
				}				
			}
			
		} catch(SQLException se) {
			debug(false, "ERROR: when query EnumDNSRecord - " + se);					
		} finally {
			// Result set, statement and connection are closed in that order; a failure closing one
			// skips the ones after it.
			try {
				if( prs!= null ) {
					prs.close();
				}
				if( stmt!=null ) {
					stmt.close();
				}
				if( conn!=null ) {
					conn.close();					
				}
			} catch(SQLException e) {
				debug(false, "ERROR: when close database connection - " + e);					
			}
		}
		
		return record;
	}	
	
	/**
	 * record must not be null, since its toString is logged first. Auto-commit is off, so the
	 * insert is committed only when a row was written, and it is rolled back on SQLException.
	 * Returns true only after a commit.
	 */
	public boolean put(EnumDNSRecord record)  {
		boolean ret = false;
		debug(true, "insert record(" + record.toString() +") into database...");
		String sql = "INSERT INTO TAB_ENUMDNS_CACHE(PATTERN, SERVICE, REGEX, URL, INSERTTIME, TTL) values(?, ?, ?, ?, ?, ?)";
		debug(true, sql);
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = OracleConnectionPool.getConnection();
			conn.setAutoCommit(false);
			ps = conn.prepareStatement( sql );
			//insert
			ps.setString(1, record.getClid() );
			ps.setString(2, record.getService() );
			ps.setString(3, record.getRegex() );			
			ps.setString(4, record.getUrl() );
			// INSERTTIME comes from this host's clock, which get later compares with its own
			// clock.
			ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			long ttl = record.getTtl();
			// A TTL of 0 or less is stored as 0, which makes get compute a limit of 0, so the row
			// counts as expired once any time has passed since it was inserted.
			if( ttl >0 ) {
				ps.setLong(6, ttl );
			} else {
				ps.setLong(6, 0);
			}
			int r = ps.executeUpdate();
			if( r>0 ) {
				conn.commit();			
				ret = true;
			}
		} catch(SQLException se) {
			debug(false, "ERROR: when insert EnumDNSRecord - " + se);
			try {
				if( conn!=null ) {
					conn.rollback();
				}
			} catch(SQLException em) {
				debug(false, "ERROR: when rollback insert - " + em );			
			}
		} finally {
			try {
				if( ps!=null ) {
					ps.close();
				}
				if( conn!=null ) {
					conn.close();
				}
			} catch(SQLException e) {
				debug(false, "ERROR: when close databse connection - " + e );
			}
		}
		return ret;
	}
	
	/**
	 * Deletes every row whose PATTERN starts with clid and whose SERVICE is one of the domain's
	 * services. Returns true when the domain has no services listed, false when no row was deleted
	 * or an SQLException occurred.
	 */
	public boolean remove( String clid, String dnsdomain ) {
		debug(true, "remove record from database: clid=" + clid + ", dnsdomain=" + dnsdomain);
		ArrayList al = (ArrayList)domainService.get(dnsdomain);
		if( al!=null && al.size()>0 ) {
			StringBuffer sb = new StringBuffer();
			// Services named "a" and "b" give "... SERVICE IN ('a', 'b')". The service names are
			// written into the SQL text itself; only the pattern is a bound parameter.
			sb.append("DELETE FROM TAB_ENUMDNS_CACHE WHERE PATTERN LIKE ? AND SERVICE IN ('");
			int asize = al.size();
			for(int i=0; i<asize; i++ ) {
				sb.append(al.get(i));
				if( i+1<asize ) {
					sb.append("', '");
				} else {
					sb.append("')");
				}
			}
			String sql = sb.toString();			
			debug(true, sql);			
			
			Connection conn = null;
			PreparedStatement ps = null;
			boolean ret = false;
			
			try {
				conn = OracleConnectionPool.getConnection();
				conn.setAutoCommit(false);
				ps = conn.prepareStatement( sql );
				// The trailing '%' turns the LIKE into a prefix match, so clid "+8613" also
				// removes rows for "+86139...".
				ps.setString(1, clid + "%");
				int r = ps.executeUpdate();
				// When no row matches, nothing is committed and false is returned.
				if( r>0 ) {
					conn.commit();			
					ret = true;
				}
			} catch(SQLException se) {
				debug(false, "ERROR: when delete EnumDNSRecord - " + se);
				try {
					if( conn!=null ) {
						conn.rollback();
					}
				} catch(SQLException em) {
					debug(false, "ERROR: when rollback delete - " + em );
				}
			} finally {
				try {
					if( ps!=null ) {
						ps.close();
					}
					if( conn!=null ) {
						conn.close();
					}
				} catch(SQLException e) {
					debug(false, "ERROR: when close databse connection - " + e );
				}
			}
			return ret;
		} else {
			// Logged as a warning, yet the call reports success.
			debug(false, "No service relate with this dnsdomain " + dnsdomain );
			return true;
		}
	}

	/**
	 * @param domainService the domainService to set
	 */
	public void setDomainService(Hashtable domainService) {
		// The reference itself is stored, so a later readServiceDefine clears and refills this
		// same object.
		this.domainService = domainService;
	}

	/**
	 * @return the domainService
	 */
	public Hashtable getDomainService() {
		return domainService;
	}
	
	public static void main(String[] args) {
	}

	/**
	 * @param maxttl the maxttl to set
	 */
	public void setMaxttl(long maxttl) {
		// Seconds; used as the cap on each row's TTL in get.
		this.maxttl = maxttl;
	}

	/**
	 * @return the maxttl
	 */
	public long getMaxttl() {
		return maxttl;
	}
}
