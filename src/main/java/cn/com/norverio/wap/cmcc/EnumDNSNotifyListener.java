/*
 * Listens on a UDP socket for DNS NOTIFY messages and evicts the notified number range from an
 * EnumDNSOracleCache. The setters must be called before run, which creates the socket and a
 * single-thread executor and then loops receiving datagrams until stop closes the socket. Each
 * datagram goes through processMessage: it is parsed with dnsjava and checked by validateMessage.
 * remove then turns the zone name into a number prefix and domain for the cache removal. The
 * sender gets back the request message itself, marked as a response and given a result code.
 */
package cn.com.norverio.wap.cmcc;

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
import org.xbill.DNS.Type;

/**
 * <P> 通过UDP监听 DNS NOTIFY 报文，从缓存中删除报文所通知的号码区域，并回复应答。</P>
 */
@SuppressWarnings("unchecked")
public class EnumDNSNotifyListener implements Runnable
{
	/**
	 * 构造函数
	 * @param cache
	 * @param logger
	 */
	public EnumDNSNotifyListener(EnumDNSOracleCache cache, Log logger)
	{
		this.cache = cache;
		this.logger = logger;
	}
	
	/**
	 * 设置本地绑定地址和端口
	 * @param bindAddr
	 */
	public void setBindAddr(SocketAddress bindAddr)
	{
		this.bindAddr = bindAddr;
	}
	
	/**
	 * 设置最大的UDP报文长度
	 * @param maxPduSize
	 */
	public void setMaxPduSize(int maxPduSize)
	{
		this.maxPduSize = maxPduSize;
	}
	
	/**
	 * 设置删除 ZONE 记录的超时时间(单位:秒)
	 * @param timeout
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
    	try 
    	{
    		this.executor = Executors.newSingleThreadExecutor();
    		sock = new DatagramSocket(bindAddr);
    		logger.info("Ready to receive message at "+bindAddr.toString()+" .\n");
    		// stop closes the socket, which makes the blocked receive throw; the catch below logs
    		// that, and this check then ends the loop.
    		while (!sock.isClosed()) 
    		{
    			try 
    			{
    				// A fresh buffer for each datagram; a datagram longer than maxPduSize is
    				// truncated to that size.
    				DatagramPacket packet = 
    					new DatagramPacket(
    							new byte[maxPduSize],
    							maxPduSize);
    				sock.receive(packet);
    				logger.info("Received "+packet.getLength()
    						+" bytes from "+packet.getSocketAddress());
    				processMessage(packet);     
    			}
    			catch (Throwable e) 
    			{
    				// A failure while handling one datagram is logged and the loop goes on to the
    				// next.
    				logger.warn("", e);
    			}
    		}
    	} 
    	catch (IOException e) 
    	{
    		// Reached when the socket cannot be bound, for example if the port is in use; run then
    		// returns without listening.
    		logger.error("", e);
    	}
    }
    
	/**
	 * Uses sock and executor, which only run creates, so it must be called after run has started.
	 */
	public void stop()
	{
		sock.close();
		executor.shutdown();
	}
	
	/**
	 * 接报文并解析<br>
	 * 1）解析NOTIFY消息，提取号码Zone<br>
	 * 2）从缓存中删除该号码数据<br>
	 * 3）回复结果消息<br>
	 * @param packet
	 */
    private void processMessage(DatagramPacket packet)
    {
    	Message message = null;
    	int rcode = Rcode.NOERROR;
    	
        try 
        {
        	//解析 Message
			message = new Message(packet.getData());
		} 
        catch (IOException e) 
        {
			String msgDump = Utils.dumpByteArray(
					"Failed to parse message from " + packet.getSocketAddress(),
					packet.getData(),
					packet.getOffset(),
					packet.getLength());
            logger.warn(msgDump + "\n", e);           
            //发送格式错误应答          
            Header header = null;
            try
            {
            	// Only the header is parsed again, so the FORMERR reply can echo the request's ID
            	// and flags.
            	header = new Header(packet.getData());
            }
            catch (IOException ex)
            {
                logger.error("Failed to parse header" + e);
            }
            sendFormatErrorResponse(packet.getSocketAddress(), header);         
            return;
		} 
        
        //验证消息有效性
        Name zoneName = validateMessage(message);
        // An invalid NOTIFY is answered NOTIMP, a failed removal SERVFAIL, and a successful or
        // timed-out removal NOERROR.
        if(null == zoneName)
        {
            logger.warn("The message which came from " + 
            		packet.getSocketAddress() + 
            		" isn't CMCC notify message. " +
            		message.toString());
            rcode = Rcode.NOTIMP;
        }
        else
        {
        	//从缓存中删除该号码
            if (logger.isInfoEnabled()) 
            {
                logger.info("Removing '"+zoneName+"'...");
            }
            if(!remove(zoneName))
            {
            	rcode = Rcode.SERVFAIL;
            }
        }
        
		//应答
        sendResponse(rcode, packet.getSocketAddress(), message);
    }
    
    /**
     * 验证消息属性有效性<BR>
     * 1）OPCODE为NOTIFY (4)<BR>
     * 2）RCODE为0<BR>
     * 3）Question区域的QTYPE为SOA，QCLASS为IN<br>
     * @param message
     * @return zoneName
     */
    private Name validateMessage(Message message) 
    {
    	// Each failed check logs the whole message and returns null, which processMessage answers
    	// with NOTIMP.
    	Header header = message.getHeader();
    	//QR为0
        if (header.getFlag(Flags.QR)) 
        {
        	logger.warn("Wrong 'QR' flag in " + message.toString());
            return null;
        }
        
        //OPCODE为NOTIFY (4)
        if (Opcode.NOTIFY != header.getOpcode()) 
        {
        	logger.warn("Wrong 'Opcode' in " + message.toString());
            return null;
        }

        //AA为1
        if (!header.getFlag(Flags.AA)) 
        {
            logger.warn("Wrong 'AA' flag in " + message.toString());
            return null;
        }

        //TC为0
        if (header.getFlag(Flags.TC)) 
        {
            logger.warn("Wrong 'TC' flag in " + message.toString());
            return null;
        }

        //RA为0
        if (header.getFlag(Flags.RA))
        {
            logger.warn("Wrong 'RA' flag in " + message.toString());
            return null;
        }

        //RD为0
        if (header.getFlag(Flags.RD))
        {
            logger.warn("Wrong 'RD' flag in " + message.toString());
            return null;
        }
        
        //RCODE为0
        if (Rcode.NOERROR != header.getRcode()) 
        {
        	logger.warn("Wrong 'Rcode' in " + message.toString());
            return null;
        }
        
        //Question区域
        //QTYPE为6(SOA)， QCLASS为1(IN)
        Record question = message.getQuestion();
        if (null == question || Type.SOA != question.getType()) 
        {
        	logger.warn("Wrong 'Question.qtype' in " + message.toString());
            return null;
        }
        if (DClass.IN != question.getDClass()) 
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
    
    /**
     * 从缓存中删除号码数据
     * @param zoneName
     * @return 删除成功或超时返回true，失败返回false
     */
    private boolean remove(Name zoneName)
    {
    	//从后向前查找第1个由单个数字组成的Label的序号
    	int i = zoneName.labels()-1;
    	// Scans from the rightmost label leftward for the first label that is one digit; that
    	// label ends the number. For "8.3.1.6.8.e164.arpa." it stops at index 4, the "8" just left
    	// of "e164".
    	for (; 0 <= i; --i)
    	{
    		String label = zoneName.getLabelString(i);
    		if ((1 == label.length()) && (Character.isDigit(label.charAt(0))))
    		{
    			break;
    		}
    	}
    	// With no single-digit label nothing is removed, and the NOTIFY is answered SERVFAIL.
    	if (0 > i)
    	{
    		logger.warn("Wrong zoneName. zoneName = " + zoneName);
    		return false;
    	}
    	// Drops labels 0 to i, leaving the domain: "e164.arpa." in the example.
    	final String domainPart = new Name(zoneName, i+1).toString();
    	// The digit labels left of the domain are joined, reversed and prefixed with "+":
    	// "8.3.1.6.8" becomes "+86138".
    	final String numberPart = "+" + new StringBuffer(zoneName.relativize(
    			new Name(zoneName, i+1)).toString().replace(".", "")).reverse();
    	
    	if (logger.isInfoEnabled()) 
    	{
    		logger.info("numberPart = " + numberPart 
    				+ ", domainPart = " + domainPart);
    	}
    	
    	// Running the removal on the executor lets it be bounded by timeout; its one worker thread
    	// handles removals one at a time.
    	Future timedCall = executor.submit(
    			new Callable() 
    			{
    				public Object call() throws Exception 
    				{
    					cache.remove(numberPart, domainPart);
    					return Boolean.TRUE;
    				}
    			});
    	
		try
		{
			return (Boolean)timedCall.get(timeout, TimeUnit.SECONDS);
		}
		catch (TimeoutException toe)
		{
			// A timeout counts as success, and the task is not cancelled, so it keeps the worker
			// thread and later removals wait behind it.
			logger.warn("remove zone timeout. numberPart = " + numberPart 
					+ ", domainPart = " + domainPart);
			return true;
		}
		catch (Exception e)
		{
			// Any other failure, including an exception from cache.remove, returns false, which
			// gives SERVFAIL.
			logger.warn("Failed to remove zone. numberPart = " + numberPart 
					+ ", domainPart = " + domainPart, e);
			return false;
		}
    }
    
    /**
     * 发送格式错误应答
     * @param socketAddress
     * @param header
     */
    private void sendFormatErrorResponse(SocketAddress socketAddress, Header header)
    {
        header.setFlag(Flags.QR);
        header.setRcode(Rcode.FORMERR);
        Message response = new Message();
        response.setHeader(header);
        // Sections 0 to 3 are question, answer, authority and additional; clearing them zeroes the
        // record counts taken from the request header, so the reply carries a header only.
        for (int i = 0; i < 4; ++i)
        {
            response.removeAllRecords(i);
        }
        sendReponse(socketAddress, response);   
    }
    
    /**
     * 设置QR标志和应答码后发送应答
     * @param rcode
     * @param socketAddress
     * @param response
     */
    private void sendResponse(
    		int rcode, 
    		SocketAddress socketAddress, 
    		Message response)
    {
    	// Reuses the request, so the reply echoes its ID and question section.
    	response.getHeader().setFlag(Flags.QR);
		response.getHeader().setRcode(rcode);
    	sendReponse(socketAddress, response);
    }
    
    /**
     * 将应答消息发送到指定地址
     * @param socketAddress
     * @param response
     */
    private void sendReponse(SocketAddress socketAddress, Message response)
    {
        if (logger.isDebugEnabled()) 
        {
            logger.debug("Sending response to "+socketAddress+" : "+response.toString());
        }

        byte[] data = response.toWire();	
        DatagramPacket packet = new DatagramPacket(data, data.length);
    	packet.setSocketAddress(socketAddress);
    	try 
    	{
			// A failed send is only logged; the reply is not retried.
			sock.send(packet);
		} 
    	catch (IOException e) 
		{
			logger.warn("Failed to Send response to "
					+ socketAddress + " : "+response.toString() );
		}
    }


    /** 日志 */
    private Log logger = null;
    private EnumDNSOracleCache cache = null;
    /**
     * Defaults used when the setters are not called: all interfaces on port 9209, 1024-byte
     * buffers and a 30-second removal timeout.
     */
    private SocketAddress bindAddr = new InetSocketAddress("0.0.0.0",9209);
    private int maxPduSize = 1024;
    private int timeout = 30;
    
    private DatagramSocket sock;
    private ExecutorService executor;
}
