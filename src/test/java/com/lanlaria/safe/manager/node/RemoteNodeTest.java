package com.lanlaria.safe.manager.node;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.Properties;

import org.junit.Test;

import sun.misc.Unsafe;

/**
 * The remote node's own slips: a transponder's stop ends its threads, so a restart does not leave
 * the old ones running beside the new; the node's versions name its JMS client.
 */
public class RemoteNodeTest
{
	@Test
	public void transponderStopEndsItsThreadsBeforeARestart() throws Exception
	{
		int port;
		try (DatagramSocket s = new DatagramSocket(0))
		{
			port = s.getLocalPort();
		}
		// 127.0.0.1 is no multicast group: the socket joins nothing and sends nothing
		NodeTransponder nt = new NodeTransponder("SafeServer", "127.0.0.1:" + port, 60000, (u, t, q, c, f, s) -> false);
		nt.start();
		Thread[] first = {get(nt, "thListener"), get(nt, "thTransponder")};
		nt.stop();
		nt.start();
		Thread[] second = {get(nt, "thListener"), get(nt, "thTransponder")};
		nt.stop();
		for (Thread th : new Thread[] {first[0], first[1], second[0], second[1]})
			assertFalse(th.isAlive());
	}

	@Test
	public void versionsNameTheJMSClient() throws Exception
	{
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Unsafe unsafe = (Unsafe) f.get(null);
		NodeExecutable ne = (NodeExecutable) unsafe.allocateInstance(NodeExecutable.class);
		set(ne, "m_nt", new NodeTransponder("SafeServer", "239.255.41.1:43234", 10000, ne));
		set(ne, "m_nc", unsafe.allocateInstance(NodeJMSClient.class));
		Properties p = new Properties();
		ne.getVersion(p);
		assertTrue(p.toString(), p.containsKey(NodeJMSClient.class.getPackage().getName() + "." + NodeJMSClient.class.getName()));
	}

	private static Thread get(Object o, String field) throws Exception
	{
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (Thread) f.get(o);
	}

	private static void set(Object o, String field, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
}
