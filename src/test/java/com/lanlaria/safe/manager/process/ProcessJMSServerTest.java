/*
 * Builds a ProcessManagement whose isOwned and kill are overridden to record calls. It feeds a
 * hand-made DESTROY message straight to a ProcessJMSServer's onMessage and checks that kill got
 * the pseudo process id and a manual flag of true.
 */
package com.lanlaria.safe.manager.process;

import static org.junit.Assert.assertEquals;

import javax.naming.Context;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

/**
 * A kill that the server sends with option=MANUAL (ProcessManager.killProcess) is carried out by
 * the node as a manual kill.
 */
public class ProcessJMSServerTest
{
	@Test
	public void serversManualOptionMarksTheKillManual() throws Exception
	{
		final StringBuffer killed = new StringBuffer();
		// ProcessManagement needs its system message sender: an in-VM broker's JNDI serves it.
		String[] jndi = {Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL, Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS};
		// An in-VM, non-persistent ActiveMQ broker serves the JNDI lookups made while the
		// constructor runs.
		String[] values = {"org.apache.activemq.jndi.ActiveMQInitialContextFactory", "vm://pjs?broker.persistent=false", "node", "pwd"};
		for (int i = 0; i < jndi.length; i++)
			System.setProperty(jndi[i], values[i]);
		ProcessManagement pm;
		try
		{
			pm = new ProcessManagement(null, "127.0.0.1", "dynamicTopics/SafeSystem", "ConnectionFactory", "SafeServer")
			{
				// Owning every pid means the message is never skipped as belonging to another
				// node.
				public boolean isOwned(String pid) { return true; }
				public void kill(int pseudoProcessID, boolean manual) { killed.append(pseudoProcessID + " " + manual); }
			};
		}
		finally
		{
			// Cleared in finally so other tests in the same JVM never see these JNDI settings,
			// even if construction fails.
			for (int i = 0; i < jndi.length; i++)
				System.clearProperty(jndi[i]);
		}
		ActiveMQTextMessage msg = new ActiveMQTextMessage();
		msg.setStringProperty("from", "SAFE");
		msg.setStringProperty("dest", "NODEMANAGER");
		msg.setStringProperty("cmd", "DESTROY");
		msg.setStringProperty("option", "MANUAL");
		msg.setStringProperty("pid", "127.0.0.1:3");
		msg.setStringProperty("nid", "127.0.0.1");
		new ProcessJMSServer(pm, "127.0.0.1").onMessage(msg);
		assertEquals("3 true", killed.toString());
	}
}
