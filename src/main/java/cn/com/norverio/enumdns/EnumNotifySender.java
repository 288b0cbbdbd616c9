/*
 * Command-line test tool that sends one DNS NOTIFY for a zone to a server over UDP and prints the
 * header and question of the reply. main reads flag and value pairs, and prints usage and exits
 * unless port, domain and local port are all given. It then builds a NOTIFY and sends it from the
 * chosen local port. Finally it blocks on that same socket for one answer.
 */
package cn.com.norverio.enumdns;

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

public class EnumNotifySender 
{	
    public static void usage()
    {
        System.out.println("Usage:\n\t"
                +" -l listen port [port to binding]\n\t"
                +" -h host [hostname of server]\n\t"
                +" -p port [port of server]\n\t"
                +" -d domain  [domain to be notifyed. The example of domain: 5.7.3.2.9.3.1.6.8.e164.arpa.]");
    }
    
    public static void main(String[] args) throws Exception{

        //Get command line parameters
        if (args==null || args.length == 0) {
            usage();
            System.exit(0);
        }
        
        String host = "localhost";
        int port = 0;
        String domain = "";
        int listenPort = 0;
        
        // Each flag consumes the next argument. A flag given last without a value is ignored,
        // unknown arguments are skipped, and a non-numeric port makes parseInt throw out of main.
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-l")) {
                i++;
                if (i<= args.length -1) {
                    listenPort = Integer.parseInt(args[i]);
                }   
            }
            else if (args[i].equals("-h")) {
                i++;
                if (i<= args.length -1) {
                    host = args[i];
                }   
            }
            else if (args[i].equals("-p")) {
                i++;
                if (i<= args.length -1) {
                    port = Integer.parseInt(args[i]);
                }     
            }
            else if (args[i].equals("-d")) {
                i++;
                if (i<= args.length -1) {
                    domain = args[i];
                }     
            }
        }
        
        // Example: -l 10000 -p 9209 -d 5.7.3.2.9.3.1.6.8.e164.arpa. passes, with the host left as
        // localhost. Dropping any of -l, -p or -d leaves a 0 or empty value and prints usage.
        if (port ==0 || domain.equals("") || listenPort==0) {
            usage();
            System.exit(0);
        }
        
        System.out.println("Host="+host+".port="+port
                +".domain="+domain);
        
        //Compose query message
        Message msg = new Message();
        // The AA flag and NOTIFY opcode, together with the SOA question of class IN, are what
        // EnumNotifyListener.validateMessage checks for.
        msg.getHeader().setFlag(Flags.AA);
        msg.getHeader().setOpcode(Opcode.NOTIFY);
        Record queryRec = Record.newRecord(
                new Name(domain), Type.SOA, DClass.IN);
        msg.addRecord(queryRec, Section.QUESTION);
        // The reply comes back to this same socket, so the local port must be free, or binding
        // throws.
        DatagramSocket sock = new DatagramSocket(listenPort);
        
        //Send message out
        byte [] querymsgbuf = msg.toWire();
        DatagramPacket dp = new DatagramPacket(querymsgbuf,
                querymsgbuf.length,
                InetAddress.getByName(host), port);
        System.out.println(dp.getAddress().getHostAddress() +","+dp.getPort());
        sock.send(dp);
        
        
        //Receive response
        byte[] respbuf = new byte[1024];
        DatagramPacket respdp = new DatagramPacket(respbuf,respbuf.length);
        // No socket timeout is set, so this waits until some datagram arrives, from any sender.
        sock.receive(respdp);
        System.out.println("Receive one response");
        Message respmsg = new Message(respdp.getData());
        if (respmsg != null) {
            System.out.println("**************Response**************** \n\t");
            System.out.println("QR      :"+respmsg.getHeader().getFlag(Flags.QR));
            System.out.println("OP      :"+respmsg.getHeader().getOpcode());
            System.out.println("AA      :"+respmsg.getHeader().getFlag(Flags.AA));
            System.out.println("TC      :"+respmsg.getHeader().getFlag(Flags.TC));
            System.out.println("RA      :"+respmsg.getHeader().getFlag(Flags.RA));
            System.out.println("RD      :"+respmsg.getHeader().getFlag(Flags.RD));
            System.out.println("qname   :"+respmsg.getQuestion().getName());
            System.out.println("qclass  :"+respmsg.getQuestion().getDClass());
            System.out.println("qtype   :"+respmsg.getQuestion().getType());
        }
        	
    }
}
