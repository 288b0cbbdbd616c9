/*
 * Runs the NOTIFY listener as a managed process. main fills the reporting-handler parameters from
 * seven positional arguments and starts the handler. init sets up the tracer, the shared
 * EnumClient, the listener settings and the listener itself, and it must come before run, which
 * uses both tracer and listener. run blocks inside the listener until its loop ends and then exits
 * the process. stop closes the listener, and applCommand handles the log-flush command.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import cn.com.norverio.logging.GatewaysLogger;

import com.nextenso.mgmt.reporter.ReportingHandler;
import com.nextenso.mgmt.reporter.ReportingHandlerParams;

import java.net.InetSocketAddress;

public class EnumNotifyWrapper extends ReportingHandler 
{
	private static final String KEY_LISTEN_PORT = "enumdns.notify.listenPort";
	private static final String KEY_MAX_PDU_SIZE = "enumdns.notify.maxPduSize";
	private static final String KEY_HANDLE_TIMEOUT = "enumdns.notify.handleTimeout";
	
	private static final int COMMAND_FLUSH_LOG = 1;
	private static final int VERSION = 0x00010003;
	
	private Tracer tracer;
	private EnumNotifyListener server;
	private EnumClient client;
	private int listeningPort;
	private int maxPduSize;
	private int handleTimeout;
	
	public static void main(String[] args) 
	{
        try 
        {
          // Arguments in order: application name, instance, id, host, pid, database address and
          // database port. A missing or non-numeric one throws, and the process exits with status
          // 1.
          ReportingHandlerParams params = new ReportingHandlerParams();
          params.setVersion(VERSION);
          params.setApplName(args[0]);
          params.setApplInstance(args[1]);
          params.setApplId(Integer.parseInt(args[2]));
          params.setApplHost(args[3]);
          params.setApplPid(Integer.parseInt(args[4]));
          params.setDbAddr(args[5]);
          params.setDbPort(Integer.parseInt(args[6]));
          new EnumNotifyWrapper(params).start();
        } 
        catch (Throwable e) 
        {
          e.printStackTrace();
          System.exit(1);
        }
     }

      public EnumNotifyWrapper(ReportingHandlerParams params) throws Exception 
      {
        super(params);
      }

	protected String[] getExternalPropertyModules() 
	{
        return new String[] { "ENUM Client" };
    }
	
	public void init(Config config) throws Exception 
	{
		// Init the tracer.
		TracerManager.init(config, getParams().getApplInstance());
		// The tracer comes first because loadConfig logs through it and the listener's logger
		// wraps it.
		tracer = TracerManager.getTracer();
		if (null == tracer) 
		{
			throw new ConfigException("Failed to get default tracer.");
		}
		
		// Init the client
		client = EnumClient.getInstance();
		client.init(config);
		
		// Init server
		loadConfig(config);
		server = new EnumNotifyListener(client, new GatewaysLogger(tracer));
		// The port-only InetSocketAddress uses the wildcard address, so notifications are accepted
		// on every interface.
		server.setBindAddr(new InetSocketAddress(listeningPort));
		server.setMaxPduSize(maxPduSize);
		// This always overrides the listener's own 30-second default, so without configuration the
		// wait is 20 seconds.
		server.setTimeout(handleTimeout);
		
		if (tracer.isEnabled(6)) 
		{
			tracer.logInfo("Initialisation sucessful.");
		}
	}

	public void run() 
	{
		if (tracer.isEnabled(6)) 
		{
			tracer.logInfo("Instance started.");
		}
		
		server.run();

		if (tracer.isEnabled(6)) 
		{
			tracer.log(6, "Terminating properly.");
		}

		// Reached once server.run returns, after stop closes the socket or binding fails; the
		// process then exits with status 1.
		System.exit(1);
      }
	
	public void stop() 
	{
		this.server.stop();
	}
	
	  public void applCommand(int cmd, int[] id, String[] info) 
	  {
	      switch (cmd) 
	      {
	        case COMMAND_FLUSH_LOG:
	          tracer.flush();
	          break;
	        default:
	          if (tracer.isEnabled(4)) {
	            tracer.logWarn("Received unknown command with code [" + cmd+ "]");
	          }
	      }
	  }

	private void loadConfig(Config config) 
	{
		// Defaults: port 9209, 1024-byte PDUs, and 20 seconds to handle a removal.
		this.listeningPort = config.getInt(KEY_LISTEN_PORT, 9209);
		this.maxPduSize = config.getInt(KEY_MAX_PDU_SIZE, 1024);
		this.handleTimeout = config.getInt(KEY_HANDLE_TIMEOUT, 20);
		
		if (tracer.isEnabled(6)) 
		{
			tracer.logInfo("listeningPort = " + listeningPort + ", "
	                        + "maxPduSize = " + maxPduSize + ", "
	                        + "handleTimeout = " + handleTimeout);
		}
		
	}
}
