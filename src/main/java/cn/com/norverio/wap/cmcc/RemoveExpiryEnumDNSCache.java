package cn.com.norverio.wap.cmcc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RemoveExpiryEnumDNSCache {

	
	public void debug(String message){
		System.out.println("---debug------"+message);
	}
	
	/**
	 * only use oracle
	 * @param args oracle url, username, passwd
	 */
	public static void main(String[] args) {

		RemoveExpiryEnumDNSCache rec = new RemoveExpiryEnumDNSCache();
		// Needs exactly three arguments; otherwise prints usage and exits with status 0.
		if(args.length!=3){
			rec.debug("wrong arguments, oracle url, username, passwd");
			System.exit(0);
		}
		String oracleurl = args[0];
		String username = args[1];
		String passwd = args[2];

		rec.debug("crontab remove record from database");
		/** remove expired records: TTL is in seconds, and a date plus n is n days later */
		String delsql = "DELETE FROM TAB_ENUMDNS_CACHE where INSERTTIME+TTL/86400<sysdate";
		rec.debug(delsql);
		Connection connection = null;
		PreparedStatement ps = null;
		int status = 0;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			connection = DriverManager.getConnection(oracleurl, username, passwd);
			// Auto-commit is off so the delete runs as one transaction that is either committed or
			// rolled back whole.
			connection.setAutoCommit(false);
			
		
		ps = connection.prepareStatement(delsql);
		int rv = ps.executeUpdate();
		// Commits only when rows were deleted; with zero rows there is nothing pending.
		if( rv > 0){
			connection.commit();
		}

		} catch (SQLException e) {
			rec.debug("ERROR: when delete EnumDNSRecord - "+e);
			status = 1;
			try {
				if(connection!=null){
					connection.rollback();
				}
			} catch (SQLException e1) {
				rec.debug("ERROR: when rollback delete - "+e1);
			}
		}finally{
			try {
				if (ps != null) {
					ps.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				rec.debug("ERROR: when close databse connection - "+e);
			}
			// Exits after closing: status 1 when the connection or the delete failed, else 0.
			System.exit(status);
			
		}
		
	}

}
