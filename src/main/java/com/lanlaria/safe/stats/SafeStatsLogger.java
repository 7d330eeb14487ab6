/*
 * Builds a statistics report item by item and publishes it on the statistics JMS topic, or sends
 * it as a reply to a request message. Each add appends an ITEM element to a buffer, tagged with a
 * type code: 1 string, 2 long, 3 boolean, 4 list. If no message is held yet, add first fetches a
 * prepared one. submit wraps the buffer in SAFE/SAFESTATS with the source name and sends it, then
 * starts a fresh buffer and message for the next report.
 */
package com.lanlaria.safe.stats;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.XStringException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.Message;
import javax.jms.TextMessage;

public class SafeStatsLogger
{
	private JMSTopic m_jt;
	private TextMessage m_textMsg;
	private StringBuffer sbuf = new StringBuffer();
	
	public SafeStatsLogger(boolean ejb, String className) throws SafeException
	{
		// Inside the server (ejb) the channel is looked up by its local name, elsewhere by its
		// remote one.
		m_jt = new JMSTopic();
		m_jt.initPublisherOnly(SystemSettings.getSystemProperty(ejb ? "JNDILocalPrefix" : "JNDIRemotePrefix") + 
				SystemSettings.getSystemProperty("StatsChannelJNDIName"));
		m_jt.setSystemID(SystemSettings.getSystemProperty("SafeServerName"));
	}
		
	public void add(String item, long value) throws Exception
	{
		add(item, 2, String.valueOf(value));
	}
	
	public void add(String item, boolean value) throws Exception
	{
		add(item, 3, value ? "true" : "false");
	}
	
	public void add(String item, String value) throws Exception
	{
		add(item, 1, value);
	}
	
	public void add(String item, int TYPE, Object value) throws Exception
	{
		if(m_textMsg == null)
		{
			setup();
		}
		
		sbuf.append("<ITEM NAME=\"" + safetyCheck(item) + "\" TYPE=\""+ TYPE +"\">");
		// Values are appended as given. Only the item name passes through safetyCheck.
		sbuf.append(value.toString());
		sbuf.append("</ITEM>\n");
	}

	public void add(String item, ArrayList value) throws Exception
	{
		if(m_textMsg == null)
		{
			setup();
		}
		
		// type 4: list of elements
		Iterator i = value.iterator();
		sbuf.append("<ITEM NAME=\"" + safetyCheck(item) + "\" TYPE=\""+ 4 +"\">");
		
		while(i.hasNext())
		{
			sbuf.append("<ELEMENT>").append((String)i.next()).append("</ELEMENT>\n");
		}
		sbuf.append("</ITEM>\n");
	}
	
	public void add(String item, String[] value) throws Exception
	{
		if(m_textMsg == null)
		{
			setup();
		}
		
		// type 4: list of elements
		m_textMsg.setStringProperty(safetyCheck(item), "");
	
		// The line above also sets an empty string property on the message named after the item,
		// which the ArrayList form does not do.
		sbuf.append("<ITEM NAME=\"" + safetyCheck(item) + "\" TYPE=\""+ 4 +"\">");
		
		for(int i = 0; i < value.length; i++)
		{
			sbuf.append("<ELEMENT>").append(value[i]).append("</ELEMENT>\n");
		}
		sbuf.append("</ITEM>\n");
	}
	
	public void submit(String source) throws Exception
	{
		submit(null, source);
	}
	
	public void submit(Message orig, String source) throws Exception
	{
		// With nothing added, the message text is left as it was and the prepared message goes out
		// unchanged. m_textMsg is set only by add or an earlier submit, so the first submit needs
		// at least one add before it.
		if(sbuf.length() > 0)
		{
			m_textMsg.setText("<SAFE><SAFESTATS NAME=\""+ source +"\">" + sbuf.toString() + "</SAFESTATS></SAFE>");
		}
		
		if(orig != null && orig.getJMSReplyTo() != null)
		{
			// send to the reply destination of the original message
			JMSHelper.sendReply(m_jt.getSession(), orig.getJMSReplyTo(), m_textMsg);
		}
		else
		{
			m_jt.send(m_textMsg);
		}
		// Resetting after sending means each report is sent once, and the next add writes into a
		// new message.
		sbuf = new StringBuffer();
		setup();
	}
	
	private void setup() throws Exception
	{
		m_textMsg = m_jt.getPrePopulatedMessage();
	}
	
	public void tear()
	{
		m_jt.tear();
	}
	
	/*
	 * Replaces characters unsuitable for item names with underscores
	 */
	private String safetyCheck(String chk)
	{
		String save = "";

		try
		{
			// E.g. "cpu.load [avg]" becomes "cpu_load__avg_". If a replace throws, the result of
			// the last successful step is returned, or an empty string if the first one fails.
			save = XString.replace(chk, ".", "_", true);
			save = XString.replace(save, " ", "_", true);
			save = XString.replace(save, "+", "_", true);
			save = XString.replace(save, "/", "_", true);
			save = XString.replace(save, "\\", "_", true);
			save = XString.replace(save, "-", "_", true);
			save = XString.replace(save, "[", "_", true);
			save = XString.replace(save, "]", "_", true);
		}
		catch(XStringException e)
		{
			e.printStackTrace();
		}
		
		// Prints the original and the result if a dot or space survives the replacements.
		if(save.indexOf(".") > -1 || save.indexOf(" ") > -1)
		{
			System.out.println(chk + " : " + save);
		}
		
		return save;
	}
}
