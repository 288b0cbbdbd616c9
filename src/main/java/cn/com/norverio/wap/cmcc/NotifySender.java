/*
 * Command-line tool that sends a DNS NOTIFY for a domain over UDP and prints the header flags and
 * question of the reply. It parses -l, -h, -p and -d, builds a message with the AA flag, the
 * NOTIFY opcode and one SOA question, sends it from the given local port, then waits for one
 * datagram and decodes it with dnsjava.
 */
package cn.com.norverio.wap.cmcc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class NotifySender {
	public static void usage() {
		System.out.println("Usage:\n\t " +
				"-l listen port [port to binding]\n\t " +
				"-h host [hostname of server]\n\t " +
				"-p port [port of server]\n\t " +
				"-d domain  [domain to be notifyed. The example of domain: 5.7.3.2.9.3.1.6.8.e164.arpa.]");	
	}
	public static void main( String[] args ) throws Exception {
		// With no arguments at all, only the usage text is printed.
		if( args==null || args.length==0 ) {
			usage();
			System.exit(0);
		}
		String host = "localhost";
		int port = 0;
		String domain="";
		int lport = 0;
		for( int i=0; i<args.length; i++ ) {
			
			if( args[i].equals("-l") ) {
				// The value is taken only if an argument follows the option; an option given last
				// is ignored and its default kept.
				if( (++i) <= (args.length-1) ) {
					lport = Integer.parseInt(args[i]);
				}
			}
			else if( args[i].equals("-h") ) {
				if( (++i) <= (args.length-1) ) {
					host = args[i];
				}
			}	
			else if( args[i].equals("-p") ) {
				if( (++i) <= (args.length-1) ) {
					port = Integer.parseInt(args[i]);
				}
			}
			else if( args[i].equals("-d")  ) {
				if( (++i) <= (args.length-1) ) {
					domain = args[i];
				}
			}
		}
		// Server port, domain and local port are required; host falls back to localhost.
		if( port==0 || domain.equals("") || lport == 0 ) {
			usage();
			System.exit(0);
		}
		System.out.println("Host=" + host + ".port=" + port +".domain=" + domain);
		Message m = new Message();
		m.getHeader().setFlag(Flags.AA);
		m.getHeader().setOpcode( Opcode.NOTIFY);
		// A single question of type SOA in class IN for the given domain.
		m.addRecord( Record.newRecord(new Name(domain), Type.SOA, DClass.IN), Section.QUESTION);		
		// The socket is bound to lport on every local address, so host may be another machine.
		DatagramSocket ds = new DatagramSocket( lport );
		byte[] querymsgbuf = m.toWire();
		DatagramPacket dp = new DatagramPacket( querymsgbuf, querymsgbuf.length, InetAddress.getByName(host), port );
		System.out.println(dp.getAddress().getHostAddress() + "," + dp.getPort());
		ds.send(dp);
		// A reply longer than 1024 bytes is cut to the buffer size.
		byte[] respbuf = new byte[1024];
		DatagramPacket respdp = new DatagramPacket(respbuf, respbuf.length);
		// No socket timeout is set, so this blocks until some datagram reaches lport, from any
		// sender.
		ds.receive(respdp);
		System.out.println("Receive one response");
		Message respmsg = new Message( respdp.getData() );
		if( respmsg !=  null ) {
			System.out.println("**************Response**************** \n\t");
			System.out.println("QR      :"+ respmsg.getHeader().getFlag(Flags.QR));
			System.out.println("OP      :" + respmsg.getHeader().getOpcode());
			System.out.println("AA      :" + respmsg.getHeader().getFlag(Flags.AA));
			System.out.println("TC      :" + respmsg.getHeader().getFlag(Flags.TC));
			System.out.println("RA      :" + respmsg.getHeader().getFlag(Flags.RA));
			System.out.println("RD      :" + respmsg.getHeader().getFlag(Flags.RD));
			System.out.println("qname   :" + respmsg.getQuestion().getName());
			System.out.println("qclass  :" + respmsg.getQuestion().getDClass());
			System.out.println("qtype   :" + respmsg.getQuestion().getType());
		}
	}
}
