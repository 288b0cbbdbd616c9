/*
 * Runs the NOTIFY listener as a standalone process managed through ReportingHandler. main builds
 * the handler parameters from seven positional arguments and calls start. init then sets up
 * tracing, the cache and the listener from configuration. run blocks inside the listener until it
 * stops, stop closes it, and applCommand handles the log-flush command.
 */
package cn.com.norverio.wap.cmcc;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import cn.com.norverio.logging.GatewaysLogger;

import com.nextenso.mgmt.reporter.ReportingHandler;
import com.nextenso.mgmt.reporter.ReportingHandlerParams;

import java.net.InetSocketAddress;

public class EnumDNSNotifyWrapper extends ReportingHandler
{
    /*
     * 命令行入口
     */
	public static void main(String[] args) 
    {
        try 
        {
        	// Arguments are, in order: application name, instance, numeric ID, host, numeric PID,
        	// database address and numeric database port; a missing or non-numeric argument lands
        	// in the catch and exits with status 1.
        	ReportingHandlerParams params = new ReportingHandlerParams();
        	params.setVersion(VERSION);
        	
        	params.setApplName(args[0]);
        	params.setApplInstance(args[1]);
        	params.setApplId(Integer.parseInt(args[2]));
        	params.setApplHost(args[3]);
        	params.setApplPid(Integer.parseInt(args[4]));
        	params.setDbAddr(args[5]);
        	params.setDbPort(Integer.parseInt(args[6]));
        	
            new EnumDNSNotifyWrapper(params).start();           
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
	}

	
	/**
	 * 构造函数
	 * @param params
	 * @throws Exception
	 */
	public EnumDNSNotifyWrapper(ReportingHandlerParams params) throws Exception
	{
        super(params);
	}

    //implements ReportingHandler
    public void init(Config config) throws Exception 
    {
    	//初始化日志
    	TracerManager.init(config, getParams().getApplInstance());
        tracer = TracerManager.getTracer();
        if (null == tracer)
        {
        	// Without a tracer, init fails before the cache or listener exist.
        	throw new ConfigException("Failed to get default tracer.");
        }
    	
    	//初始化缓存
    	cache = new EnumDNSOracleCache();
    	cache.init(config);
    	
    	//从配置文件中获取配置项
    	loadConfig(config);
    	
        //构造守护进程
        server = new EnumDNSNotifyListener(cache, new GatewaysLogger(tracer));
        // Binds the wildcard address on the configured port; the values from loadConfig replace
        // the listener's own defaults, so its timeout defaults to 20 seconds here rather than 30.
        server.setBindAddr(new InetSocketAddress(listeningPort));
        server.setMaxPduSize(maxPduSize);
        server.setTimeout(handleTimeout);
        
        //6: INFO 级别
        if (tracer.isEnabled(6)) 
        {
            tracer.logInfo("Initialisation sucessful.");
        }
    }
    
    //implements ReportingHandler
    public void run()
    {
        if (tracer.isEnabled(6)) 
        {
            tracer.logInfo("Instance started.");
        }
        
        // Blocks until the listener's socket is closed, normally through stop.
        server.run();
        
        if (tracer.isEnabled(6))
        {
            tracer.log(6, "Terminating properly.");
        }

        // The process exits with status 1 even after a normal termination.
        System.exit(1);
    }
    
    //implements ReportingHandler
    public void stop() 
    {
    	server.stop();
    }
    
    //implements ReportingHandler
    public void applCommand(int command, int[] param, String[] params) 
    {
    	// Only command 1 is acted on; any other code is logged as a warning and ignored.
    	switch (command)
    	{
    	case COMMAND_FLUSH_LOG:
    		tracer.flush();
    		break;
    	default:
            //4: WARN 级别
            if (tracer.isEnabled(4))
            {
                tracer.logWarn("Received unknown command with code ["+command+"]");
            }
            break;
    	}
    }
    
    /**
     * 从配置文件中获取配置项
     * @param config
     */
    private void loadConfig(Config config)
    {
        //监听端口号
    	listeningPort = config.getInt(KEY_LISTEN_PORT, DEFAULT_LISTEN_PORT);
    	//最大UDP消息单元
    	maxPduSize = config.getInt(KEY_MAX_PDU_SIZE, DEFAULT_MAX_PDU_SIZE);
    	//处理消息时间
    	handleTimeout = config.getInt(KEY_HANDLE_TIMEOUT, DEFAULT_HANDLE_TIMEOUT);
    	
    	if (tracer.isEnabled(6)) 
    	{
    		tracer.logInfo("listeningPort = " + listeningPort 
    				+ ", maxPduSize = " + maxPduSize
    				+ ", handleTimeout = " + handleTimeout);
    	}
    }
    
    /** version */
	private static final int VERSION = 0x00010003;

	/** 命令：刷新日志。*/
	private static final int COMMAND_FLUSH_LOG = 1;

	/** 配置名:监听端口。*/
	private static final String KEY_LISTEN_PORT = "enumdns.notify.listenPort";
	/** 监听接口的默认端口。*/
	private static final int DEFAULT_LISTEN_PORT = 9209;
	
	/** 配置名:最大UDP消息单元长度(byte)。*/
	private static final String KEY_MAX_PDU_SIZE = "enumdns.notify.maxPduSize";
	/** 最大UDP消息单元长度默认值(byte)。*/
	private static final int DEFAULT_MAX_PDU_SIZE = 1024;
	
	/** 配置名:消息处理超时时间(秒)。*/
	private static final String KEY_HANDLE_TIMEOUT = "enumdns.notify.handleTimeout";
	/** 消息处理超时时间默认值(秒)。*/
	private static final int DEFAULT_HANDLE_TIMEOUT = 20;
    
    private Tracer tracer;
    private EnumDNSNotifyListener server;
    private EnumDNSOracleCache cache;

    /**
     * Filled by loadConfig during init, before the listener is built from them.
     */
    private int listeningPort;
    private int maxPduSize;
    private int handleTimeout;
}
