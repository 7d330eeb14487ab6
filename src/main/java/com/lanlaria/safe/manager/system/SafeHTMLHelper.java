/*
 * Builds HTML fragments and complete error pages as strings for the engine's web output. getInfo
 * and getList turn string arrays into table markup. getResourceStyle supplies inline CSS classes
 * that getInfo's cells use, and getStyle links the current theme's stylesheet through
 * SystemManager.INSTANCE. The error-page builders embed getStyle and pass exception text through
 * escapeHtml before newlines become tags.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.utils.XString;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SafeHTMLHelper
{

	private static final String INTERNALVERSION = "1.0";
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private SafeHTMLHelper() {
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and copies all others unchanged, so
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns null, which
	 * StringBuffer.append renders as the text null.
	 */
	private static String escapeHtml(String s)
	{
		if(s == null)
			return null;
		StringBuffer b = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
	
	//Get the info from a name=value type array.
	public static String getInfo(String[] data) throws SafeException
	{
		try
		{
			StringBuffer sbuf = new StringBuffer();
			
			for(int i=0;i<data.length;i++)
			{
				// Each entry is split around '=' with XString.getSubstring: index 0 fills the
				// label cell and index 1 the value cell. Rows alternate by i%2, so even rows use
				// classes t0 and c1 and odd rows use t1 and c3, all defined in getResourceStyle.
				sbuf.append("<TR><TD class=t").append(i%2).append(">").append(XString.getSubstring(data[i],0,"=")).append("&nbsp;</TD>");
				sbuf.append("<TD class=tbold width=5></TD>");
				sbuf.append("<TD class=c").append(i%2==0?1:3).append(">&nbsp;").append(XString.getSubstring(data[i],1,"=")).append("</TD></TR>");
				
			}		

			return sbuf.toString();

		}catch(Exception ex){
			// Any failure, including a null array, becomes SafeEngineException code 3 with the
			// cause kept.
			throw new SafeEngineException(3,"Error getting a string from the info data",ex);
		}
	}

	//Get the information from a list of strings
	public static String getList(String[] list) throws SafeException
	{
		try
		{
			String returnData = "<TABLE><TR><TD>";
			for(int i=0;i<list.length;i++)
			{
				returnData += (i + " : ");
				
				//Get rid of the new lines 
				try
				{
					// If the newline replacement throws, the item text is dropped but its index
					// and cell markup are still written.
					returnData += XString.replace(list[i],"\n","<BR>",true);
				}catch(Exception ex){}
				
				
				// Three cells per row: after items 2, 5, 8 and so on the row is closed and a new
				// one opened.
				if((i+1)%3==0)
					returnData +="</TD></TR><TR><TD>";
				else
					returnData +="</TD><TD>";
			}

			// Trims the cell the loop opened last. With three items the text ends in a fresh
			// <TR><TD>, so those 8 characters are cut. With two items it ends in </TD><TD>, so the
			// last 4 characters are cut and </TR> is added. An empty list gives <TABLE></TABLE>.
			if(returnData.endsWith("<TR><TD>"))
				returnData = returnData.substring(0,returnData.length()-8);
			else
				returnData = returnData.substring(0,returnData.length()-4)+"</TR>";

			returnData += "</TABLE>";
			
			return returnData;
		}catch(Exception ex){
			throw new SafeEngineException(2,"Error getting a string from a list of data",ex);
		}
		
	}
	
	//Get the stylesheet link from the current theme
	public static String getStyle()
	{
		// The theme and the stylesheet path share the THEME query value, giving
		// safePath?THEME=theme/html/standardstyle.css.
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\""+SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/html/standardstyle.css\">";
	}
	
	/** Gets the resource style
	 * @return the style tags to be used in the resource definitions
	 */
	public static String getResourceStyle()
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("<style>");
		
		sbuf.append(".t0 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: right;}");

		sbuf.append(".t1 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;text-align: right;}");
		sbuf.append(".tr0 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #FEEEEE;text-align: right;}");
		sbuf.append(".tr1 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #FFF8F8;text-align: right;}");
		
		sbuf.append(".c1 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #E0E0E0;text-align: left;}");
		sbuf.append(".c2 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: center;}");
		sbuf.append(".c3 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F0F0F0;text-align: left;}");
		sbuf.append(".c4 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;;text-align: center;}");

		sbuf.append(".d1 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #E0E0E0;text-align: left;}");
		sbuf.append(".d2 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: left}");
		sbuf.append(".d3 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F0F0F0;text-align: center;}");
		sbuf.append(".d4 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;;text-align: center;}");

		sbuf.append(".tbold {font: bolder 12pt tahoma;color: #666366;text-decoration:none;background-color: #CCCCCC;text-align: center;}");
		sbuf.append("</style>");
		
		return sbuf.toString();
	}
	
	
	/**
	 * Unlike getException(Exception), this uses fixed English headings with no translation lookup
	 * and accepts any Throwable.
	 */
	public static String getUnParsedException(Throwable ex)
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("<HTML>");
		sbuf.append(getStyle());
		sbuf.append("<BODY>");
		sbuf.append("<h2>").append("A Critical Internal Error occured</h2><br>");
		sbuf.append("<h3>").append("Please contact your administrator and pass on the following message.").append("</h3><br><br>");
		sbuf.append("Error Class :").append(ex.getClass().getName()).append("<br>");
		sbuf.append("Error Msg   :").append(escapeHtml(ex.getMessage())).append("<br>");
		sbuf.append("StackTrace  :").append("<br>");
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		
		try
		{
			// Escaping runs before newlines become <BR>; in the other order the inserted tags
			// would be escaped too. If the replacement throws, the trace is left out rather than
			// the call failing.
			sbuf.append(XString.replace(escapeHtml(sw.toString()),"\n","<BR>",true));	
		}catch(Exception kk){}
		
		
		sbuf.append("</BODY></HTML>");
		
		return sbuf.toString();
	}
	
	
	

	public static String getException(Exception ex)
	{
		SystemManager s = SystemManager.INSTANCE;
		
		StringBuffer sbuf = new StringBuffer(); 
		
		sbuf.append("<HTML>");
		sbuf.append(getStyle());
		sbuf.append("<BODY>");
		// Headings come from SystemManager.translate with message numbers 65 and 66, passed
		// alongside the English text.
		sbuf.append("<h2>").append(s.translate(65,"A Critical Internal Error occured","SafeEngine")).append("</h2><br>");
		sbuf.append("<h3>").append(s.translate(66,"Please contact your administrator and pass on the following message.","SafeEngine")).append("</h3><br><br>");
		sbuf.append("Error Class :").append(ex.getClass().getName()).append("<br>");
		sbuf.append("Error Msg   :").append(escapeHtml(ex.getMessage())).append("<br>");
		sbuf.append("StackTrace  :").append("<br>");
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		
		try
		{
			sbuf.append(XString.replace(escapeHtml(sw.toString()),"\n","<BR>",true));	
		}catch(Exception kk){}
		
		
		sbuf.append("</BODY></HTML>");
		
		return sbuf.toString();
	}
	
	
	
	public static String getException(SafeException sex, String transMsg)
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("<HTML>");
		sbuf.append(getStyle());
		sbuf.append("<BODY>");
		// These three translated lines are inserted without escaping; only transMsg goes through
		// escapeHtml.
		String failMsg = SystemManager.INSTANCE.translate(71 , "An error has occurred whilst performing request." , "SafeEngine" );
		String adminMsg = SystemManager.INSTANCE.translate(72 , "Please see your System Administrator." , "SafeEngine" );
		String infoMsg = SystemManager.INSTANCE.translate(73 , "For further information view the EventLog.log file." , "SafeEngine" );
		
		sbuf.append("<p>" + failMsg + "</p><br>");
		if ( transMsg != null )
			sbuf.append("<h4>" + escapeHtml(transMsg).replaceAll("\\n", "</br>") + "</h4><br>");
		sbuf.append("<p>" + adminMsg + "</p><br>");
		sbuf.append("<p>" + infoMsg + "</p><br>");
		sbuf.append("</BODY></HTML>");		
		
		return sbuf.toString();
	}

	

}
