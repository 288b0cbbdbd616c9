/*
 * Implements a dnsjava Resolver that sends each query over a non-blocking UDP channel connected to
 * one server and blocks the caller until the matching reply arrives. One static Reactor daemon
 * thread, shared by every instance, selects the readable channels and hands each datagram to the
 * handleData of the resolver attached to that channel. Queries and replies meet in two tables
 * keyed by the DNS header ID: send stores the query, handleData stores the parsed reply, removes
 * the query and notifies it, and send then takes the reply. Channels are registered through the
 * reactor's queue, which its own thread drains after each select. Only synchronous UDP sending is
 * supported.
 */
package cn.com.norverio.enumdns;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.ByteArrayManager;
import alcatel.tess.hometop.gateways.utils.IntHashtable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;

public class NioResolver implements Resolver, EventHandler {
	/**
	 * One selector thread serves all resolvers; a failure to open the selector is rethrown
	 * unchecked, so it surfaces while the class is being initialised.
	 */
	static class Reactor extends Thread {
		public Reactor() {
			super("ReactorThread");
			super.setDaemon(true);
			try {
				selector = Selector.open();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * The request is queued instead of calling channel.register here, because register blocks
		 * while another thread is inside select; wakeup makes select return so run registers the
		 * channel promptly.
		 */
		public void register(SelectableChannel channel, int opts,
				EventHandler handler) throws IOException {
			synchronized (registerQueue) {
				registerQueue.add(new RegisterEvent(channel, opts, handler));
			}
			selector.wakeup();
		}

		/**
		 * Sets the flag and waits up to 30 seconds; because select times out every second, the
		 * loop sees the flag within about a second plus the time spent in handlers.
		 */
		public void shutdown() {
			isShutdown = true;
			try {
				join(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each pass selects with a one-second timeout, registers queued channels, then reads every
		 * readable key. An IOException from one channel escapes the inner loop, is printed, and
		 * the outer while loop restarts selecting; other Throwables are logged the same way, so
		 * only a shutdown returns.
		 */
		public void run() {
			logger.warn("ReactorThread is started.");
			while (true) {
				try {
					do {
						int count = selector.select(1000);
						registerAll();
						// Keys left selected when a failing channel ended the last pass are not
						// counted again by select, so the set itself is checked.
						if (!selector.selectedKeys().isEmpty()) {
							Iterator it = selector.selectedKeys().iterator();
							while (it.hasNext()) {
								SelectionKey sk = (SelectionKey) it.next();
								it.remove();
								if (sk.isReadable()) {
									ReadableByteChannel channel = (ReadableByteChannel) sk
											.channel();
									// 65536 bytes is enough for any UDP datagram; the pooled array
									// is returned in finally, so each read borrows exactly one.
									byte[] buffer = ByteArrayManager
											.getByteArray(65536);
									try {
										int dataLength = channel.read(ByteBuffer
												.wrap(buffer));
										if (-1 != dataLength) {
											((EventHandler) sk.attachment())
													.handleData(buffer, 0,
															dataLength);
										}
									} catch (IOException ioe) {
										// Cancelling the key and closing the channel stop the
										// selector from reporting it again; the owning resolver's
										// next send sees the closed channel and opens a new one
										// through initChannel.
										sk.cancel();
										channel.close();
										throw ioe;
									} finally {
										ByteArrayManager.releaseByteArray(buffer);
									}
								}
							}
						}
					} while (!isShutdown);
					selector.close();
					isShutdown = false;
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (Throwable t) {
					TracerManager.getTracer().logWarn(
							"ReactorThread encounter error: ", t);
				}
			}
		}

		/**
		 * Runs only on the reactor thread. A channel that is already closed is printed and
		 * skipped, and the queue is cleared either way, so each request is tried only once.
		 */
		void registerAll() {
			synchronized (registerQueue) {
				Iterator it = registerQueue.iterator();
				while (it.hasNext()) {
					try {
						RegisterEvent re = (RegisterEvent) it.next();
						re.channle.register(this.selector, re.opts, re.handler);
					} catch (ClosedChannelException cce) {
						cce.printStackTrace();
					}
				}
				registerQueue.clear();
			}
		}

		private boolean isShutdown = false;
		private Selector selector;
		private Vector registerQueue;
		{
			registerQueue = new Vector();
		}

		static class RegisterEvent {
			public RegisterEvent(SelectableChannel channel, int opts,
					EventHandler handler) {
				this.channle = channel;
				this.opts = opts;
				this.handler = handler;
			}

			SelectableChannel channle;
			int opts;
			EventHandler handler;
		}

	}

	/**
	 * The channel is opened and connected here, so a bad address fails at construction; with a
	 * null local address the system chooses the local port.
	 */
	public NioResolver(SocketAddress remoteAddress, SocketAddress localAddress)
			throws IOException {
		this.remoteAddress = remoteAddress;
		this.localAddress = localAddress;
		initChannel();
	}

	public NioResolver(SocketAddress remoteAddress) throws IOException {
		this(remoteAddress, null);
	}

	/**
	 * Closes only this resolver's channel; the shared reactor keeps running, and a later send
	 * reopens the channel because it checks isOpen first.
	 */
	public void close() throws IOException {
		channle.close();
	}

	public Message send(Message query) throws IOException {
		int id = query.getHeader().getID();
		String number = EnumClient.nameToNumber(query.getQuestion().getName());
		// The query is stored before it is written: if a fast reply found no stored query,
		// handleData would discard it as unknown.
		putSentMessage(id, query);
		try {
			if (!channle.isOpen()) {
				initChannel();
			}
			byte[] data = query.toWire();
			channle.write(ByteBuffer.wrap(data));

			EnumClient.getInstance().messageSent(query, number, true);
			if (logger.isDebugEnabled()) {
				logger.debug("NioResolver.send query enumdns for " + number);
			}
		} catch (IOException e) {
			logger.warn("NioResolver.send - Failed to send query to "
					+ remoteAddress + " :\n" + query, e);
			removeSentMessage(id);
			throw e;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("NioResolver.send - Sent query to " + remoteAddress
					+ " :\n" + query);
		}

		Message r = removReceivedMessage(id);
		if (null != r) {
			if (logger.isDebugEnabled()) {
				logger.debug("NioResolver.send - Received query response from "
						+ remoteAddress + " :\n" + query);
			}
			return r;
		}
		// timeLeft holds the absolute deadline, not a remaining time; e.g. with timeout 30000 at
		// time 1000 the deadline is 31000, and a wakeup without a reply at 11000 leaves 20000 ms
		// for the next wait.
		long timeLeft = timeout + System.currentTimeMillis();
		long timeout = this.timeout;
		// The reactor thread notifies the query once its response has arrived.
		while (timeout > 0) {
			// handleData notifies the object it stored under this ID, which is this query. Waking
			// without a reply loops until the deadline.
			// The reply is looked for under the lock that handleData takes to notify, so a reply
			// handled just before the wait is not missed.
			synchronized (query) {
				try {
					r = removReceivedMessage(id);
					if (null == r) {
						query.wait(timeout);
						r = removReceivedMessage(id);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (null != r) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("NioResolver.send - Received query response from "
									+ remoteAddress + " :\n" + query);
				}
				return r;
			}
			timeout = timeLeft - System.currentTimeMillis();
		}
		// On timeout the pending entry is removed and null is returned, not an exception, unless
		// the reply came in meanwhile.
		removeSentMessage(id);
		return removReceivedMessage(id);
	}

	/**
	 * Called on the reactor thread. The bytes are copied because the reactor returns its pooled
	 * buffer once this method returns. A datagram that fails to parse is logged and dropped.
	 */
	public void handleData(byte[] array, int offset, int length) {
		try {
			byte[] b = new byte[length];
			System.arraycopy(array, offset, b, 0, length);
			Message r = new Message(b);
			if (logger.isDebugEnabled()) {
				logger
						.debug("NioResolver.handleData - receive response from "
								+ remoteAddress + " :\n" + r);
			}
			
			int id = r.getHeader().getID();
			// The reply is stored before the query is removed and notified, so a woken sender
			// always finds it.
			putReceivedMessage(id, r);
			Message m = removeSentMessage(id);
			// When no stored query matches the ID, this fixed string is reported instead of a
			// number.
			String number = "00000000000";
			if (null != m) {
				number = EnumClient.nameToNumber(m.getQuestion().getName());
			}

			if (logger.isDebugEnabled()) {
				logger.debug("NioResolver.handleData receive enumdns for " + number);
			}
			EnumClient.getInstance().messageReceived(r, number, true);
			if (null == m) {
				// No sender waits for it any more, so it must not answer a later query with its ID.
				removReceivedMessage(id);
				logger
						.warn("NioResolver.handleData - receive unknown reponse from "
								+ remoteAddress + " :\n" + r);

			} else {
				synchronized (m) {
					m.notifyAll();
				}
			}
		} catch (IOException ioe) {
			logger.warn("NioResolver.handleData - Failed to process " + length
					+ " bytes from " + remoteAddress, ioe);
		}
	}

	public Object sendAsync(final Message query, final ResolverListener listener) {
		throw new UnsupportedOperationException(
				"The sendAsync operations isn't supported.");
	}

	public void setEDNS(int level, int payloadSize, int flags, List options) {
		throw new UnsupportedOperationException(
				"The setEDNS operations isn't supported.");
	}

	/**
	 * Delegates to the four-argument form, so it throws as well.
	 */
	public void setEDNS(final int level) {
		setEDNS(level, 0, 0, null);
	}

	public void setIgnoreTruncation(boolean flag) {
		throw new UnsupportedOperationException(
				"The setIgnoreTruncation operations isn't supported.");
	}

	public void setPort(int port) {
		throw new UnsupportedOperationException(
				"The setPort operations isn't supported.");
	}

	/**
	 * false is accepted as a no-op because UDP is the only transport used.
	 */
	public void setTCP(boolean flag) {
		if (flag) {
			throw new UnsupportedOperationException(
					"The setTCP operations isn't supported.");
		}
	}

	/**
	 * The timeout is kept in milliseconds and applies to later sends; e.g. setTimeout(2, 500)
	 * gives 2500.
	 */
	public void setTimeout(final int secs, final int msecs) {
		timeout = secs * 1000 + msecs;
	}

	public void setTimeout(final int secs) {
		timeout = secs * 1000;
	}

	public void setTSIGKey(final TSIG key) {
		throw new UnsupportedOperationException(
				"The setTSIGKey operations isn't supported.");
	}

	public String toString() {
		return remoteAddress.toString();
	}

	/**
	 * Any open previous channel is closed first. Connecting lets send use write and limits
	 * received datagrams to the remote address; this resolver is attached to the key, so the
	 * reactor calls its handleData.
	 */
	void initChannel() throws IOException {
		if (null != channle && channle.isOpen()) {
			channle.close();
		}
		channle = DatagramChannel.open();
		channle.configureBlocking(false);
		if (null != localAddress) {
			channle.socket().bind(localAddress);
		}
		channle.connect(remoteAddress);
		reactor.register(channle, SelectionKey.OP_READ, this);
	}

	/**
	 * These four accessors lock the resolver, so caller threads and the reactor thread update both
	 * tables consistently. A query with an ID already stored replaces the earlier one, which is
	 * logged and returned.
	 */
	synchronized Message putSentMessage(int key, Message m) {
		Message old = (Message) sentMessages.put(key, m);
		if (logger.isDebugEnabled()) {
			logger
					.debug("NioResolver.putSentMessage - put request in sentMessages with key "
							+ key + " :\n" + m);
		}
		if (null != old) {
			logger
					.warn("NioResolver.putSentMessage - Found a old message in sentMessages with key "
							+ key + " :\n" + old);
		}
		return old;
	}

	synchronized Message removeSentMessage(int key) {
		Message m = (Message) sentMessages.remove(key);
		if (logger.isDebugEnabled() && null != m) {
			logger
					.debug("NioResolver.removeSentMessage - remove request in sentMessages with key "
							+ key + " :\n" + m);
		}
		return m;
	}

	/**
	 * A second reply with the same ID overwrites the first, which is logged.
	 */
	synchronized Message putReceivedMessage(int key, Message m) {
		Message old = (Message) receivedMessages.put(key, m);
		if (logger.isDebugEnabled()) {
			logger
					.debug("NioResolver.putReceivedMessage - put response in receivedMessages with key "
							+ key + " :\n" + m);
		}
		if (null != old) {
			logger
					.warn("NioResolver.putReceivedMessage - Found a response message in receivedMessages with key "
							+ key + " :\n" + old);
		}
		return old;
	}

	synchronized Message removReceivedMessage(int key) {
		Message m = (Message) receivedMessages.remove(key);
		if (logger.isDebugEnabled() && null != m) {
			logger
					.debug("NioResolver.receivedMessages - remove reponse in receivedMessages with key "
							+ key + " :\n" + m);
		}
		return m;
	}

	private static Log logger = LogFactory.getLog(NioResolver.class);

	/**
	 * Started when the class loads and shared by all instances; being a daemon, it does not keep
	 * the JVM alive.
	 */
	private static Reactor reactor;
	static {
		reactor = new Reactor();
		reactor.start();
	}

	private SocketAddress localAddress;
	private SocketAddress remoteAddress;
	private DatagramChannel channle;

	/**
	 * Maps a header ID to the query still waiting for its reply.
	 */
	private IntHashtable sentMessages;
	{
		sentMessages = new IntHashtable();
	}

	/**
	 * Maps a header ID to a parsed reply until send takes it.
	 */
	private IntHashtable receivedMessages;
	{
		receivedMessages = new IntHashtable();
	}

	private long timeout = 30000;

	/**
	 * Looks up NAPTR records for a fixed name through this resolver, with caching disabled so
	 * every run queries the server named by the dns.server property.
	 */
	public static void main(String[] args) {
		try {
			Name n = new Name("1.0.0.0.5.5.5.0.0.0.1.6.8.enum.example");
			InetSocketAddress addr = new InetSocketAddress(System.getProperty("dns.server", "192.168.111.10"), 53);
			NioResolver r = new NioResolver(addr);
			Lookup l = new Lookup(n, Type.NAPTR);
			l.setResolver(r);
			l.setCache(null);
			Record[] records = l.run();
			for (int i = 0; i < records.length; i++) {
				System.out.println(records[i].toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
