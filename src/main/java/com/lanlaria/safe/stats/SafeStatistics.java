/*
 * Asks the server to report its statistics by publishing a STATS command on the statistics JMS
 * topic. The constructor opens a publish-only connection using the local JNDI prefix and tags
 * messages with the server name. getStats then sends one request per call.
 */
package com.lanlaria.safe.stats;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeStatsException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.jms.JMSTopic;

import javax.jms.TextMessage;

public class SafeStatistics
{
	private JMSTopic m_jt;
	
	public SafeStatistics () throws SafeException
	{
		try 
		{	
			m_jt = new JMSTopic();
			
			m_jt.initPublisherOnly(SystemSettings.getSystemProperty("JNDILocalPrefix") + 
				SystemSettings.getSystemProperty("StatsChannelJNDIName"));
			m_jt.setSystemID(SystemSettings.getSystemProperty("SafeServerName"));
		}
		catch(Exception e)
		{
			throw new SafeStatsException(1L, "Error connecting to JMS topic", e);
		}
	}
		
	public void getStats() throws SafeException
	{
		try 
		{
			if(m_jt == null)
			{
				throw new SafeStatsException(2L, "Class was not property instanciated", null);
			}
			
			TextMessage tm = m_jt.getPrePopulatedMessage();
			
			tm.setStringProperty("CMD", "STATS");
			tm.setBooleanProperty("LOGSTATS", true);
			
			m_jt.send(tm);
		}
		catch(Exception e)
		{
			// Every failure in this block leaves as code 3, including the code 2 exception thrown
			// above, because this catch rewraps it.
			throw new SafeStatsException(3L, "Error sending request", e);
		}
	}
}
