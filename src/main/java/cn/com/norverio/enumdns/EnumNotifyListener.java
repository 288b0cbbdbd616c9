/*
 * UDP server that takes DNS NOTIFY messages and, for each valid one, removes the matching cached
 * ENUM entries through the client. run opens the socket and a single-thread executor, then loops
 * receiving packets. processMessage parses, validates and dispatches each packet and answers on
 * the same socket by turning the request into a response. Removals run on the executor with a
 * bounded wait. Set the bind address and PDU size before run, and call stop only after run has
 * created the socket and executor.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.utils.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class EnumNotifyListener implements Runnable
{
    public EnumNotifyListener(EnumClient client, Log log)
    {
        this.client = client;
        this.logger = log;
    }

    public void setBindAddr(SocketAddress bindAddr)
    {
        this.bindAddr = bindAddr;
    }

    public void setMaxPduSize(int maxPduSize)
    {
        this.maxPduSize = maxPduSize;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void run()
    {
        try
        {
            executor = Executors.newSingleThreadExecutor();
            // A failure to bind ends run at once with an error log; the receive loop is never
            // entered.
            sock = new DatagramSocket(bindAddr);
            logger.info("Ready to receive message at " + bindAddr.toString() + " .\n");

            while (!sock.isClosed())
            {
                try
                {
                    // A fresh buffer per packet, sized by maxPduSize; DatagramSocket truncates any
                    // longer datagram to this size.
                    DatagramPacket pak = new DatagramPacket(new byte[maxPduSize], maxPduSize);
                    sock.receive(pak);
                    logger.info("Received " + pak.getLength() + " bytes from "+ pak.getSocketAddress()) ;
                    processMessage(pak);
                }
                catch (Throwable e)
                {
                    // Catching everything keeps one bad packet from ending the server. After stop
                    // closes the socket, receive throws here, and the loop condition then ends
                    // run.
                    logger.warn("", e);
                }
            }
        }
        catch (IOException e)
        {
            logger.error("", e);
        }
    }

    /**
     * Closing the socket is what ends the receive loop in run.
     */
    public void stop()
    {
        sock.close();
        executor.shutdown();
    }

    private void processMessage(DatagramPacket pak)
    {
        Message message = null;
        // The reply code is NOTIMP for a packet that isn't a valid NOTIFY, NOERROR if the removal
        // succeeded or timed out, and SERVFAIL if it failed.
        int rc = Rcode.NOERROR;
        
        //parse error
        try
        {
            message = new Message(pak.getData());
        }
        catch (IOException e)
        {
            String msg = Utils.dumpByteArray("Failed to parse message from "
                    + pak.getSocketAddress(), pak.getData(), pak.getOffset(), pak
                    .getLength());
            logger.warn(msg + "\n", e);
            // When the full message can't be parsed, the header alone is tried, so that the error
            // reply can carry the request's ID.
            Header header = null;
            try {
                header = new Header(pak.getData());
            } catch (IOException e1) {
                logger.error("Failed to parse header" +e);
            }
            sendFormatErrorResponse(pak.getSocketAddress(), header);
            return;
        }
        
        //validate message
        Name zoneName = validateMessage(message);
        if(null == zoneName)
        {
            rc = Rcode.NOTIMP;
            logger.warn("The message which came from "+pak.getSocketAddress()+" isn't CMCC notify message. " +message.toString());
        }
        else
        {
            if (logger.isInfoEnabled())
            {
                logger.info("Removing '" + zoneName +"'...");
            }

            if(remove(zoneName))
            {
                rc = Rcode.NOERROR;
            }
            else
            {
                rc = Rcode.SERVFAIL;
            }
        }
        sendResponse(rc, pak.getSocketAddress(), message);
    }

    /**
     * Accepts only an authoritative NOTIFY request: QR, TC, RA and RD clear, AA set, rcode
     * NOERROR, and a question of type SOA and class IN. The first failed check is logged and
     * yields null. Otherwise the question name, the zone to drop, is returned.
     */
    private Name validateMessage(Message message)
    {
        Header header = message.getHeader();

        //QR
        if(header.getFlag(Flags.QR))
        {
            logger.warn("Wrong 'QR' flag in " + message.toString());
            return null;
        }

        //OPCODE
        if(Opcode.NOTIFY != header.getOpcode())
        {
            logger.warn("Wrong 'Opcode' in " + message.toString());
            return null;
        }

        //AA
        if(!header.getFlag(Flags.AA))
        {
            logger.warn("Wrong 'AA' flag in " + message.toString());
            return null;
        }

        //TC
        if(header.getFlag(Flags.TC))
        {
            logger.warn("Wrong 'TC' flag in " + message.toString());
            return null;
        }

        //RA
        if(header.getFlag(Flags.RA))
        {
            logger.warn("Wrong 'RA' flag in " + message.toString());
            return null;
        }

        //RD
        if(header.getFlag(Flags.RD))
        {
            logger.warn("Wrong 'RD' flag in " + message.toString());
            return null;
        }

        //Rcode
        if(Rcode.NOERROR != header.getRcode())
        {
            logger.warn("Wrong 'Rcode' in " + message.toString());
            return null;
        }

        Record question = message.getQuestion();
        if(null == question || Type.SOA != question.getType())
        {
            logger.warn("Wrong 'Question.qtype' in " + message.toString());
            return null;
        }

        if(DClass.IN != question.getDClass())
        {
            logger.warn("Wrong 'Question.qclass' in " + message.toString());
            return null;
        }

        Name zoneName = question.getName();
        if (logger.isDebugEnabled())
        {
            logger.debug("zoneName = " + zoneName.toString());
        }
        return question.getName();
    }

    private boolean remove(Name zoneName)
    {
        // Find the last single-digit label; labels after it form the domain part
        int i = zoneName.labels() - 1;
        int numberLabelIndex = -1;
        for(; i >= 0 ; --i)
        {
            String label = zoneName.getLabelString(i);
            if((1 == label.length()) && (Character.isDigit(label.charAt(0))))
            {
                numberLabelIndex = i;
                break;
            }            
        }
        // A name without a single-digit label has no number part and is reported as a failed
        // removal.
        if(-1 == numberLabelIndex)
        {
            logger.warn("Wrong zoneName. zoneName = " + zoneName);
            return false;
        }
        
        // Example: 5.7.3.2.9.3.1.6.8.e164.arpa. has the nine digit labels, then e164, arpa and the
        // empty root label. Scanning from the end, the first single-digit label is 8 at index 8,
        // so domainName is e164.arpa. and numberName holds the nine digit labels before it.
        Name domainName = new Name(zoneName, numberLabelIndex+1);
        Name numberName = zoneName.relativize(domainName);
        // Kept with its final dot: the caches key records by EnumClient.getDomain, "mms.e164.arpa."
        final String domainPart = domainName.toString();
        final String numberPart = EnumClient.nameToNumber(numberName);
        if (logger.isInfoEnabled())
        {
            logger.info("numberPart = " + numberPart + ", domainPart = " + domainPart);
        }

        // Running the removal on the executor lets the wait below be bounded by timeout seconds;
        // its single thread also runs removals one at a time.
        Callable task = new Callable()
        {
            public Object call() throws Exception
            {
                client.remove(numberPart, domainPart);
                return Boolean.TRUE;
            }
        };
        
        boolean result = false;
        Future future = executor.submit(task);
        try
        {
           Boolean res = (Boolean)future.get(timeout, TimeUnit.SECONDS);
           result = res.booleanValue();
        }
        catch (TimeoutException timeOutEx)  
        {
            // A timeout counts as success, and the task is not cancelled. It keeps the executor's
            // only thread, so later removals queue behind it.
            logger.warn("remove zone timeout. numberPart = " + numberPart + ", domainPart = " + domainPart);
            result = true;   
        }
        catch (Exception e)
        {
            // Errors thrown by client.remove arrive here wrapped in an ExecutionException and end
            // as SERVFAIL.
            logger.warn("Failed to remove zone. numberPart = " + numberPart + ", domainPart = " + domainPart, e);
            result = false;
        }
        return result;
    }
    
    private void sendFormatErrorResponse(SocketAddress destination, Header header)
    {
    	header.setFlag(Flags.QR);
    	header.setRcode(Rcode.FORMERR);
    	
    	Message errMsg = new Message();
    	errMsg.setHeader(header);
    	// removeAllRecords also zeroes each section count, which the header still holds from the
    	// malformed request; the sections run from QUESTION up to ADDITIONAL.
    	for(int i = 0; i <= Section.ADDITIONAL; i++)
    	{
    		errMsg.removeAllRecords(i);
    	}
    	
    	sendReponse(destination, errMsg);
    }
    
    /**
     * Reuses the request, so the reply echoes its ID and question, with QR set and the chosen
     * rcode.
     */
    private void sendResponse(int rc, SocketAddress destination, Message message)
    {
        message.getHeader().setFlag(Flags.QR);
        message.getHeader().setRcode(rc);
        
        sendReponse(destination, message);
    }
    
    private void sendReponse(SocketAddress destination, Message message)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sending response to " + destination + " : " + message.toString());
        }
        
        byte[] data = message.toWire();
        DatagramPacket response = new DatagramPacket(data, data.length);
        response.setSocketAddress(destination);
        try
        {
            sock.send(response);
        }
        catch (IOException e)
        {
            logger.warn("Failed to Send response to " + destination + " : " + message.toString());
        }
    }

    private Log logger = null;
    private EnumClient client = null;
    /**
     * Default bind address, all interfaces on port 9209, used when setBindAddr is not called.
     */
    private SocketAddress bindAddr = new InetSocketAddress("0.0.0.0", 9209);
    private int maxPduSize = 1024;
    /**
     * Seconds that remove waits for a removal to finish.
     */
    private int timeout = 30;
    private DatagramSocket sock;
    private ExecutorService executor;
}
