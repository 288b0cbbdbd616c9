package cn.com.norverio.enumdns;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicIntegerArray;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;

/**
 * Resolver over a primary (index 0) and a backup (index 1). A failing resolver makes the next one
 * active for all later queries. With failback on, a timer probes the primary until it answers.
 */
public class HAResolver implements Resolver {
	private Log logger = LogFactory.getLog(HAResolver.class);
	
	private static final int INDEX_PRIMARY = 0;
	
	private static final int COUNTER_TOTAL_QUERY=0; 
	private static final int COUNTER_SUCCESSFUL_QUERY=1;
	private static final int COUNTER_TOTAL_SUCCESSFUL_RESPONSE_TIME=2;
	private static final int COUNTER_ACTIVE_SERVER_INDEX=3;
	private static final int COUNTER_SIZE=4;
	
	/**
	 * One daemon timer shared by all instances, so it never keeps the JVM alive.
	 */
	private static Timer reconnectTimer = new Timer(true);
	private int retries = 3;
	
	// failback? Default is false.
	private boolean failback = false;
	
	// interval between checks of the primary server, in milliseconds
	private long reconnectInterval = 60*1000;
	// name queried to check whether the primary server is restored.
	private String reconnectName;
	
	private Resolver[] resolvers;
	private int activeIndex = INDEX_PRIMARY;
	
	private TimerTask reconnectTask;
	
	private AtomicIntegerArray counters = new AtomicIntegerArray(COUNTER_SIZE);
	
	/**
	 * Creates an HAResolver.
	 * @param primaryServer The primary resolver to query.
	 * @param backupServer The backup resolver to query.
	 */
	public HAResolver(Resolver primaryServer, Resolver backupServer) {
		// Either resolver may be null; send and the setters skip null entries.
		this.resolvers = new Resolver[] {primaryServer, backupServer};
	}
	
	/**
	 * Starts at the active index and tries each resolver at most once per call. Only a null
	 * response is retried on the same resolver, up to retries times. An IOException moves on at
	 * once, and retries of 0 or less sends nothing.
	 */
	public Message send(Message query) throws IOException {
		int originIndex = getActiveResolverIndex(); 
		int index = originIndex;
		counters.incrementAndGet(COUNTER_TOTAL_QUERY);
		do{
			Resolver resolver = null;
			try{
				if (logger.isDebugEnabled()) {
					logger.debug("HAResolver.send - select #" + index + " resolver.");
				}
				resolver = resolvers[index];
				if (null != resolver) {
					if (logger.isDebugEnabled()) {
						logger.debug("HAResolver.send - select #" + index + " resolver : " + resolver);
					}
					for (int i = 0; i < retries; i++) {					
						long startTime = System.currentTimeMillis();
						Message response = resolver.send(query);
						// Elapsed milliseconds. The summed time divided by the successful-query
						// count gives the mean; the int sum wraps on overflow.
						int elapsed = (int)(System.currentTimeMillis() - startTime);
					   
						if(null == response) {
							// null response, count this is a failed attempt
							logger.warn("HAResolver.send - Failed to receive reponse from #" + index + " resolver(" + resolver + "), times = " + i + ", retries = " + retries);
							continue;
						}
						
						if (logger.isDebugEnabled()) {
							logger.debug("HAResolver.send - received reponse from #" + index + " resolver : " + resolver);
						}
						
						counters.incrementAndGet(COUNTER_SUCCESSFUL_QUERY);
						counters.addAndGet(COUNTER_TOTAL_SUCCESSFUL_RESPONSE_TIME, elapsed);
						                           
					    // got successful response.
					    return response;
					} 
				}
			} catch (IOException ex) {
				logger.warn("HAResolver.send - Failed to process query at " + resolver + " :\n" + query, ex);
			}
			
			// changed the index of resolver
			index = selectResolverIndex(index);
			
			// retry
		} while(originIndex != index);
		
		// all resolvers are failed.
		logger.warn("HAResolver.send - Failed to process at all resolvers :\n" + query);
		// With two resolvers, the active index is back at originIndex here, since each failure
		// advanced it once.
		throw new IOException("HAResolver.send - Failed to process at all resolvers :\n" + query);
	}

	/**
	 * Only synchronous send is supported.
	 */
	public Object sendAsync(Message query, ResolverListener listener) {
		throw new UnsupportedOperationException("The sendAsync operations isn't supported.");
	}

	/**
	 * The setters forward to each non-null resolver at call time only.
	 */
	public void setEDNS(int level) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setEDNS(level);
			}
		}
	}

	public void setEDNS(int level, int payloadSize, int flags, List options) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setEDNS(level, payloadSize, flags, options);
			}
		}	
	}

	public void setIgnoreTruncation(boolean flag) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setIgnoreTruncation(flag);
			}
		}		
	}

	public void setPort(int port) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setPort(port);
			}
		}		
	}

	public void setTCP(boolean flag) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setTCP(flag);
			}
		}		
	}

	public void setTSIGKey(TSIG key) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setTSIGKey(key);
			}
		}		
	}

	public void setTimeout(int secs) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setTimeout(secs);
			}
		}				
	}

	public void setTimeout(int secs, int msecs) {
		for (int i = 0; i < resolvers.length; i++) {
			Resolver resolver = resolvers[i];
			if (null != resolver) {
				resolver.setTimeout(secs, msecs);
			}
		}						
	}

	/**
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * @param retries the retries to set
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	/**
	 * @return the reconnectInterval in seconds
	 */
	public int getReconnectInterval() {
		// Truncates to whole seconds.
		return (int)(this.reconnectInterval / 1000);
	}

	/**
	 * @param reconnectInterval the reconnectInterval to set in seconds
	 */
	public void setReconnectInterval(int reconnectInterval) {
		// Seconds in, milliseconds stored. A new value only affects monitors scheduled after it.
		this.reconnectInterval = reconnectInterval * 1000;
	}

	/**
	 * @return the reconnectName
	 */
	public String getReconnectName() {
		return reconnectName;
	}

	/**
	 * @param reconnectName the reconnectName to set
	 */
	public void setReconnectName(String reconnectName) {
		this.reconnectName = reconnectName;
	}
	
	/**
	 * @return the failback
	 */
	public boolean isFailback() {
		return failback;
	}

	/**
	 * @param failback the failback to set
	 */
	public void setFailback(boolean failback) {
		this.failback = failback;
	}
	
	

	/**
	 * @return the serverIndex, 0 as primary, 1 as secondary.
	 */
	public synchronized int getActiveResolverIndex() {
		return activeIndex;
	}
	
	AtomicIntegerArray getCounters() {
		return counters;
	}

	/**
	 * this implementation select next server as active. If there isn't other resolver, return old index.
	 */
	protected synchronized int selectResolverIndex(int index){
		// With two resolvers: 0 becomes 1, 1 becomes 0.
		int newIndex = (index + 1) % resolvers.length;
		logger.warn("HAResolver.selectResolverIndex - The " + index + " server is failed," + " switch to " + newIndex + " server.");
		
		// This change is shared, so concurrent send calls start from the new index.
		activeIndex = newIndex;
		counters.set(COUNTER_ACTIVE_SERVER_INDEX, activeIndex);
		
		// start to check the primary server.
		if(INDEX_PRIMARY == index && failback && null != resolvers[INDEX_PRIMARY]){
			startMonitor(resolvers[INDEX_PRIMARY]);
		}
		
		return activeIndex;
	}
	
	/**
	 * handle after the primary server restored.
	 */
	protected synchronized void handleRestored(Resolver resolver){
		logger.warn("HAResolver.handleRestored - The primary server is restored.");
		// If failback is off here, the task is already cancelled but reconnectTask stays set, so
		// no later monitor is started.
		if(failback) {
			activeIndex = INDEX_PRIMARY;
			reconnectTask = null;
			counters.set(COUNTER_ACTIVE_SERVER_INDEX, activeIndex);
		} 
	}
	
	/**
	 * Shown callers hold the instance lock, so the check and the assignment of reconnectTask
	 * cannot interleave. There is at most one task per instance.
	 */
	protected void startMonitor(final Resolver resolver) {
		// monitor task is already scheduled, return directly.
		if (null != reconnectTask) {
			if (logger.isInfoEnabled()) {
				logger.info("HAResolver.startMonitor - The monitorThread has been started.");
			}
			return;
		}
		
		// schedule a task monitoring the primary.
		reconnectTask = new TimerTask() {
			public void run() {
				try{
					if(logger.isDebugEnabled()) {
						logger.debug("HAResolver.startMonitor - Starting to send test query to " + resolver);
					}
					// try to send query
					Message query = Message.newQuery(Record.newRecord(new Name(reconnectName), Type.NAPTR, DClass.IN));
					
					Message response = null;
					// Any non-null response counts as restored, whatever its response code.
					if(null == (response = resolver.send(query))){
						if(logger.isDebugEnabled()){
			    			logger.debug("HAResolver.startMonitor - Failed to send test query to " + resolver);
			    		}
					} else {
					//success to check!
						// stop to monitor the primary
						this.cancel();					
						// handle for the primary server is restored.
						handleRestored(resolver);
					}
				} catch (Exception ex) {
					// Failures are logged at debug only; the task runs again at the next interval.
					logger.debug("", ex);
				}
			}
		};
		
		// The first probe comes one full interval after the failure, then one every interval.
		reconnectTimer.scheduleAtFixedRate(reconnectTask, reconnectInterval, reconnectInterval);
		
		logger.warn("HAResolver.startMonitor - The server monitor is started.");
	}

}
