/*
 * Broadcasts a register request for a named server on a multicast group and decodes the replies.
 * The constructor only parses the host:port address. start opens and joins the socket and runs two
 * threads that share it: Transpond sends the request every m_transpondDelay ms, and Listener reads
 * 512-byte replies. On a lost route the send and receive flags let the sender shut the socket and
 * rebuild it later, while the listener stays parked until a send succeeds. Searching ends when
 * serverFound returns true or stop is called.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.constants.NodeType;
import com.lanlaria.safe.exceptions.NodeTransponderException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.utils.XString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NoRouteToHostException;
import java.net.URLDecoder;
import java.util.Properties;

/** 
 * Class that in an event interface broadcasts for servers, and calls the call back
 * interface, server found when the server has been found.
 * 
 */
public class NodeTransponder {

	private NodeServerFound m_nsf;
	private String m_serverName;
	private InetAddress m_multicastAddress;
	private long m_transpondDelay;
	private int m_port;
	/**
	 * Shared by both threads; start launches them only when this is false, and the listener clears
	 * it when the callback accepts a server.
	 */
	private volatile boolean running = false;

	private MulticastSocket m_mcs;
	private Thread thListener;
	private Thread thTransponder;
	private Listener lsnr;
	
	/**
	 * send is false while the socket is down, so the sender retries setupMulticast; a false
	 * receive parks the listener in wait.
	 */
	volatile boolean send = true;
	volatile boolean receive = true;
	
	private static final String INTERNALVERSION = "1.0";

	public void getVersion(Properties p) {
		p.setProperty(this.getClass().getPackage().getName() + "."
				+ this.getClass().getName(), INTERNALVERSION);
	}

	/**
	 * NodeTransponder
	 * 
	 * @param serverName
	 * @param multicastAddress
	 * @param transpondDelay
	 * @param nsf
	 */
	public NodeTransponder(String serverName, String multicastAddress,
			long transpondDelay, NodeServerFound nsf) throws SafeException {
		m_nsf = nsf;
		m_serverName = serverName;
		m_transpondDelay = transpondDelay;

		// need to considder what format will be untaken at the end of the
		// multicastAddress
		// that as a url is also contained in it
		if (multicastAddress != null) {
			int colonIndex = multicastAddress.indexOf(":");
			if (colonIndex == -1) {
				throw new NodeTransponderException(
						2L,
						"Port not set. This value is required "
								+ "and should be between 32000 and 65535", null);
			} else {
				try {
					m_port = Integer.parseInt(multicastAddress
							.substring(colonIndex + 1));
					m_multicastAddress = InetAddress.getByName(multicastAddress
							.substring(0, colonIndex));
				} catch (Exception ex) {
					throw new NodeTransponderException(
							3L,
							"Error deciphering multicastAddress and port. "
									+ "Please check this address is correct",
							ex);
				}

			}
		} else {
			throw new NodeTransponderException(
					1L,
					"Multicast Address not set. This value is required", null);
		}

	}

	public void stop() {
		running = false;
		if (thTransponder != null) {
			// Notifying under each thread's monitor cuts short the sender's delay wait and wakes a
			// parked listener, so both see that running is false.
			synchronized (thTransponder) {
				thTransponder.notify();
			}
		}
		if (lsnr != null) {
			synchronized (lsnr) {
				lsnr.notify();
			}
		}
		// the socket is closed and the threads are waited for, so a start after this stop
		// does not leave the old threads running beside the new ones
		if (m_mcs != null) {
			m_mcs.close();
		}
		Thread[] ths = {thTransponder, thListener};
		for (int i = 0; i < ths.length; i++) {
			// A stop called on the listener or sender thread skips joining that thread, since a
			// thread joining itself never returns.
			if (ths[i] != null && ths[i] != Thread.currentThread()) {
				try {
					ths[i].join();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	public void start() {
		synchronized (this) {
			if (!running) {
				setupMulticast();
				running = true;
				lsnr = new Listener();
				thTransponder = new Thread(new Transpond());
				thListener = new Thread(lsnr);
				thTransponder.start();
				thListener.start();
			}
		}
	}

	class Transpond implements Runnable {

		@Override
		public void run() {
			// Request framing puts the marker at bytes 0-3 and 252-255, the client type at 4, and
			// "serverName:register" from byte 5.
			byte[] buf = new byte[256];
			System.arraycopy(NodeType.SAFEMASKIDBYTES, 0, buf, 0, 4);
			System.arraycopy(NodeType.SAFEMASKIDBYTES, 0, buf, 252, 4);
			buf[4] = NodeType.NODECLIENT;

			String msg = m_serverName + ":register";

			System.arraycopy(msg.getBytes(), 0, buf, 5, msg.getBytes().length);

			DatagramPacket dp = new DatagramPacket(buf, 256,
					m_multicastAddress, m_port);
System.out.println("Transponder started");
			// If the socket is disconnected deal with it rather than exiting
			while (running) {

				if (send) {
					try  {
						m_mcs.send(dp);
						// After an outage the first successful send re-enables and wakes the
						// listener; the flag is set under the listener's monitor so notify is
						// legal.
						if (!receive) {
							synchronized (lsnr) {
								receive = true;
								lsnr.notify();
							}
						}
					} catch (NoRouteToHostException nrt){
						// On a lost route the socket is left, disconnected and closed, and both
						// flags are cleared; the else branch then rebuilds it on each later cycle
						// until setupMulticast succeeds.
						try {
							try{
								m_mcs.leaveGroup(m_multicastAddress);
							}catch (Exception ex){} // do nothing and wait for net to come back on.
							m_mcs.disconnect();
							m_mcs.close();
							
							
						}catch (Exception ex){
							ex.printStackTrace();
						}
						
						// no route to host. leave channel if joined and don't send until socket comes back up
						send = false;
						receive = false;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				} else {
					setupMulticast();
				}
				synchronized (thTransponder) {
					try {
						// Waiting on the thread object, rather than sleeping, lets stop wake it
						// early.
						thTransponder.wait(m_transpondDelay);
					} catch (InterruptedException ex) {
					}
				}

			}
			try {
				m_mcs.leaveGroup(m_multicastAddress);
			} catch (Exception ex) {
			}
			if (m_mcs != null) m_mcs.close();
		}

	}

	class Listener implements Runnable {

		private boolean error = false;

		@Override
		public void run() {

			while (running) {
				if (receive) {
					byte buf[] = new byte[512];

					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					
					try {
						// Receive throws here on the 2-second timeout and after stop closes the
						// socket, and the loop goes back to check running.
						m_mcs.receive(dp);
					} catch (IOException ioex) {
						error = true;
					}

					if (error) {
						error = false;
						continue;
					}
					long svar;
					long evar;

					try {
						svar = (buf[3] & 0xFF) << 24 | (buf[2] & 0xFF) << 16
								| (buf[1] & 0xFF) << 8 | buf[0] & 0xFF;
						evar = (buf[511] & 0xFF) << 24
								| (buf[510] & 0xFF) << 16
								| (buf[509] & 0xFF) << 8 | buf[508] & 0xFF;

						if ((svar == NodeType.SAFEMASKID)
								&& (evar == NodeType.SAFEMASKID)
								&& (buf[4] == NodeType.NODEMANAGER)) {
							// The reply text spans bytes 5 to 508 and holds seven ':'-separated
							// fields: server name, URL, topic JNDI, queue JNDI, channel, context
							// factory and serial, with the first six URL-decoded.
							String msg = new String(buf, 5, 504);
							msg = msg.trim();
							String serverName = URLDecoder
									.decode(XString.getSubstring(msg, 0, ":"));
							if (serverName.equals(m_serverName)) {
								String serverURL = URLDecoder
										.decode(XString.getSubstring(msg, 1,
												":"));
								String jndi1 = URLDecoder
										.decode(XString.getSubstring(msg, 2,
												":"));
								String jndi2 = URLDecoder
										.decode(XString.getSubstring(msg, 3,
												":"));
								String channel = URLDecoder
										.decode(XString.getSubstring(msg, 4,
												":"));
								String contextFactory = URLDecoder
										.decode(XString.getSubstring(msg, 5,
												":"));
								long serial = Long.parseLong(XString
										.getSubstring(msg, 6, ":"));
								// A true return ends both loops and a false one keeps searching;
								// parse errors, such as a non-numeric serial, are printed and the
								// packet is dropped.
								running = !m_nsf.serverFound(serverURL, jndi1,
										jndi2, channel, contextFactory, serial);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					buf = null;
					buf = new byte[256];
				} else {
					synchronized (this) {
						try {
							// Parked until the sender's next successful send or stop notifies this
							// listener.
							wait();
						} catch (InterruptedException ex) {}
					}
				}
			}
		}
	}

	void setupMulticast() {
		try {
			m_mcs = new MulticastSocket(m_port);
			m_mcs.setSoTimeout(2000);
			String bind = "";
			if (!(bind = System.getProperty("safeusenetwork", "")).equals("")) {
				m_mcs.setInterface(InetAddress.getByName(bind));
			}
			m_mcs.joinGroup(m_multicastAddress);
			send = true;
		} catch (Exception ex) {
			if (m_mcs != null) {
				m_mcs.close();
			}
			send = false;
			receive = false;
		}
	}
}
