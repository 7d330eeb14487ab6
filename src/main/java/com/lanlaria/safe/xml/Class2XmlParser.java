/*
 * Serialises a Call into a tab-indented SAFE XML string: a CALL element with its settings and
 * timing stats, one FUNCTION element per function with nested RESOURCE and PARAM elements, then
 * the call's state, result and exception. Numeric codes for call type, function type and protocol
 * become fixed names. Parameter data goes through the shared StringConverter and, unless its type
 * says otherwise, is Base64 encoded in the call's encoding. parse is synchronized on the instance,
 * and any exception while building makes it print the stack trace and return null instead of
 * partial XML.
 */
package com.lanlaria.safe.xml;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.conv.StringConverter;

import java.util.Iterator;
import java.util.Vector;

/**
 * Generates the Safe XML representation of a Call object, converting the
 * parameter, log and result data with the supplied String Converter using
 * the encoding type defined by the Call.
 */

public class Class2XmlParser {

	/**
	 * Converter used by every parse call; it turns parameter data, function logs and the call
	 * result into text, always given the call's encoding type name.
	 */
	private StringConverter m_strConv;

	// The Debugging instance
	private Debug db; 

	/**
	  * Takes the string converter used to turn the call's data into strings that can be placed in the XML.
	 * @param strConv
	 * @throws SafeException 
	  */
	public Class2XmlParser(StringConverter strConv) throws SafeException {
		// The converter is kept as given with no null check; with a null converter, every parse
		// call fails when it converts the call result and returns null.
		m_strConv = strConv;
		db = com.lanlaria.safe.utils.SafeInternalDebug.getDebug(this.getClass()); 
	}
	/**
	 * Parse the call into XML and return it to called
	 * 
	 * @param call The call object passed to this to parse into XML
	 * @return String the XML representation of the call
	 */
	public synchronized String parse(Call call)
	{
		// The whole build sits in one try, so any runtime failure, such as a null Call, a null
		// parameter type or a null array from a getter, ends in a printed stack trace and a null
		// result rather than a thrown exception.
		try{
			StringBuffer strBuf = new StringBuffer();
			String tmpStr = null;
			strBuf.append("<SAFE>\n");
			strBuf.append("\t<CALL NAME=\"").append(call.getName()).append("\" ENCODING=\"").append(call.getEncodingType()).append("\">\n");
			strBuf.append("\t\t<LANG COUNTRY=\"").append(call.getLang()).append("\"/>\n");
			// Call type codes 0 to 3 become an empty ASYNC, SYNC, SYS or CMD element; any other
			// code writes no type element at all.
			switch (call.getCallType()){
				case 0:
					strBuf.append("\t\t<ASYNC/>\n");
					break;
				case 1:
					strBuf.append("\t\t<SYNC/>\n");
					break;
				case 2:
					strBuf.append("\t\t<SYS/>\n");

					break;
				case 3:
					strBuf.append("\t\t<CMD/>\n");
					break;
				default:
					break;
			}

			// Without this check StringBuffer.append would write the text null as the REPLYTO
			// value, so the element is simply left out when no reply target is set.
			if (call.getReplyTo() != null)
				strBuf.append("\t\t<REPLYTO VALUE=\"").append(call.getReplyTo()).append("\"/>\n");

			strBuf.append("\t\t<TIMEOUT VALUE=\"").append(call.getTimeOut()).append("\"/>\n");
			strBuf.append("\t\t<ORIGINALTIMEOUT VALUE=\"").append(call.getOriginalTimeout()).append("\"/>\n");
			strBuf.append("\t\t<RETRIES VALUE=\"").append(call.getNumberOfRetries()).append("\"/>\n");
			strBuf.append("\t\t<RETRYWAIT VALUE=\"").append(call.getRetryWait()).append("\"/>\n");
			strBuf.append("\t\t<QUEUERETRIES VALUE=\"").append(call.getQueueRetryNumber()).append("\"/>\n");
			strBuf.append("\t\t<RUNAT VALUE=\"").append(call.getRunAt()).append("\"");
			strBuf.append(" OCCUR=\"").append(call.getOccur()).append("\"");
			strBuf.append(" NOREOCCURRENCE=\"").append(call.getNoOccurrence()).append("\"");
			strBuf.append(" OCCURRENCECOUNT=\"").append(call.getOccurrenceCount()).append("\"/>\n");

			// The stats getters get their own try so that a failure there does not lose the whole
			// call; attributes appended before the failure stay in the buffer and building carries
			// on with the functions.
			try{
				// put in the stats
				strBuf.append("\t\t<STATS RECEIVED=\"").append(call.getReceived()).append("\" ");
				strBuf.append("FINISHED=\"").append(call.getFinished()).append("\" ");
				strBuf.append("STARTED=\"").append(call.getStarted()).append("\" ");
				strBuf.append("TIMING=\"").append(call.getTiming()).append("\" ");
				strBuf.append("ENDED=\"").append(call.getEnded()).append("\"/>\n");
			}catch(Exception e){}

			Function[] func = call.getFunctions();
	    		for (int funcIndex = 0; funcIndex < func.length; funcIndex++) {
				strBuf.append("\t\t<FUNCTION NAME=\"").append(func[funcIndex].getFunctionName()).append("\" TYPE=\"");
				// Function type codes 0 to 5 map to FUNCTION, FAIL, LOGGING, RETURN, SYSTEM and
				// DATABASE; any other code leaves the TYPE attribute empty.
				switch (func[funcIndex].getFunctionType()){
					case 0:
						strBuf.append("FUNCTION");
						break;
					case 1:
						strBuf.append("FAIL");
						break;
					case 2:
						strBuf.append("LOGGING");
						break;
					case 3:
						strBuf.append("RETURN");
						break;
					case 4:
						strBuf.append("SYSTEM");
						break;
					case 5:
						strBuf.append("DATABASE");
						break;
					default:
						break;
				}
				strBuf.append("\">\n");
				Resource[] res = func[funcIndex].getResources();
				for (int resIndex = 0; resIndex < res.length; resIndex++) {
					strBuf.append("\t\t\t<RESOURCE NAME=\"").append(res[resIndex].getName()).append("\" UNMANAGED=\"").append(res[resIndex].isUnManaged()).append("\">\n");
					strBuf.append("\t\t\t\t<TARGET VALUE=\"").append(res[resIndex].getResourceName()).append("\"/>\n");
					strBuf.append("\t\t\t\t<SERVERPORT VALUE=\"").append(res[resIndex].getServerPort()).append("\"/>\n");
					strBuf.append("\t\t\t\t<LOCALPORT VALUE=\"").append(res[resIndex].getLocalPort()).append("\"/>\n");
					strBuf.append("\t\t\t\t<TIMEOUT VALUE=\"").append(res[resIndex].getTimeOut()).append("\"/>\n");
					strBuf.append("\t\t\t\t<CONNECTTIMEOUT VALUE=\"").append(res[resIndex].getConnectTimeOut()).append("\"/>\n");
					strBuf.append("\t\t\t\t<RESPONSETIMEOUT VALUE=\"").append(res[resIndex].getResponseTimeOut()).append("\"/>\n");
					strBuf.append("\t\t\t\t<MAXCONNECTIONS VALUE=\"").append(res[resIndex].getMaximumNumberOfConnections()).append("\"/>\n");
					strBuf.append("\t\t\t\t<RETRIES VALUE=\"").append(res[resIndex].getNumberOfRetries()).append("\"/>\n");
					strBuf.append("\t\t\t\t<PROTOCOL VALUE=\"");
					// Protocol 0, 1 and 2 give TCP, UDP and ICMP; any other value writes an empty
					// VALUE attribute.
					switch (res[resIndex].getProtocol()){
						case 0:
							strBuf.append("TCP");
							break;
						case 1:
							strBuf.append("UDP");
							break;
						case 2:
							strBuf.append("ICMP");
							break;
						default:
							break;
					}
					strBuf.append("\"/>\n");

					Vector parVec =  res[resIndex].getParameters();
		   	 		Parameter[] param= null;
		   	 		// Resource parameters are optional: a null Vector writes no PARAM elements.
		   	 		// The function parameters further down get no such check.
		   	 		if (parVec != null) {
						param = (Parameter[]) parVec.toArray(new Parameter[0]) ;
						for (int paramIndex = 0; paramIndex < param.length; paramIndex++) {
							strBuf.append("\t\t\t\t<PARAM TYPE=\"").append(param[paramIndex].getType()).append("\" ");
							strBuf.append("NAME=\"").append(param[paramIndex].getName()).append("\">");
							// Handle XmlZip and Passwords differently
							if (param[paramIndex].getType().endsWith("XmlZip")) {
								strBuf.append(m_strConv.nakedParse(param[paramIndex].getData(),call.getEncodingType()));
							}else{
								if (param[paramIndex].getType().endsWith("Password")) {// dont B64 this
									// When the converter gives null, the data's toString is used
									// instead, or an empty string for null data, so escapeXml
									// never sees null.
									String paramText = m_strConv.nakedParse(param[paramIndex].getData(), param[paramIndex].getType(), call.getEncodingType());
									// If null then not encoded to stringSo just use getdata minus the encoding
									if (paramText == null)
										paramText = (param[paramIndex].getData() != null) ? param[paramIndex].getData().toString() : "";
									strBuf.append(escapeXml(paramText));
								}else{
									// The same null fallback applies here, so both the escaping
									// and the getBytes call below always get a non-null string.
									String paramText = m_strConv.nakedParse(param[paramIndex].getData(), param[paramIndex].getType(), call.getEncodingType());
									// If null then not encoded to stringSo just use getdata minus the encoding
									if (paramText == null)
										paramText = (param[paramIndex].getData() != null) ? param[paramIndex].getData().toString() : "";
									// Base64 Encode the value
									String encodedText = "";
									// For example, if the converted text is a<b, a type ending in
									// N64 writes a&lt;b, while a type such as String writes the
									// Base64 of the bytes of a<b.
									if (param[paramIndex].getType().endsWith("N64"))
										encodedText = escapeXml(paramText);
									else{
										// getBytes throws for an encoding name the platform does
										// not support; the fallback then encodes with the platform
										// default charset, so the same text may give different
										// Base64 on different hosts.
										try {
											encodedText = com.lanlaria.utils.Base64Coder.encode(paramText.getBytes(call.getEncodingType()));
										} catch (Exception eError) {
											// Use the default platfrom encoding
											encodedText = com.lanlaria.utils.Base64Coder.encode(paramText.getBytes());
										}
									}
									strBuf.append(encodedText);
								}
							}
							strBuf.append("</PARAM>\n");
						}
			 		}
					// Each Integer in the resource's call vector becomes its own CALLID element,
					// in the vector's iteration order.
					Vector callIds = res[resIndex].getCallVector();
					Iterator i = callIds.iterator();
					while (i.hasNext()) {
						Integer nCallId = (Integer)i.next();
						strBuf.append("\t\t\t\t<CALLID VALUE=\"").append(nCallId).append("\"/>\n");
					}

					strBuf.append("\t\t\t\t<CONNECTIONS VALUE=\"").append(res[resIndex].getConnections()).append("\"/>\n");
					strBuf.append("\t\t\t\t<GROUPPATH VALUE=\"").append(res[resIndex].getGroupPath()).append("\"/>\n");
					strBuf.append("\t\t\t\t<ID VALUE=\"").append(res[resIndex].getID()).append("\"/>\n");
					strBuf.append("\t\t\t\t<LASTACCESSED VALUE=\"").append(res[resIndex].getLastAccessed()).append("\"/>\n");
					strBuf.append("\t\t\t\t<CONNECTRETRIES VALUE=\"").append(res[resIndex].getNumberConnectRetries()).append("\"/>\n");
					strBuf.append("\t\t\t\t<PROCESSID VALUE=\"").append(res[resIndex].getProcessID()).append("\"/>\n");
					strBuf.append("\t\t\t\t<PROCESSLEVEL VALUE=\"").append(res[resIndex].getProcessLevel()).append("\"/>\n");
					strBuf.append("\t\t\t\t<RETRYAT VALUE=\"").append(res[resIndex].getRetryAt()).append("\"/>\n");
					strBuf.append("\t\t\t\t<RETRYNUMBER VALUE=\"").append(res[resIndex].getRetryNumber()).append("\"/>\n");
					strBuf.append("\t\t\t\t<TIMEOUTIN VALUE=\"").append(res[resIndex].getTimeoutin()).append("\"/>\n");
					strBuf.append("\t\t\t\t<BLOCKED VALUE=\"").append(res[resIndex].isBlocked()).append("\"/>\n");
					strBuf.append("\t\t\t\t<PAUSEABLE VALUE=\"").append(res[resIndex].isPauseable()).append("\"/>\n");
					strBuf.append("\t\t\t\t<PAUSED VALUE=\"").append(res[resIndex].isPaused()).append("\"/>\n");
					strBuf.append("\t\t\t</RESOURCE>\n");

				}
				// Function-level parameters follow the same suffix rules as the resource
				// parameters above, one indent level shallower.
				Parameter[] param = func[funcIndex].getParameters();
				for (int paramIndex = 0; paramIndex < param.length; paramIndex++) {
					strBuf.append("\t\t\t<PARAM TYPE=\"").append(param[paramIndex].getType()).append("\" ");
					strBuf.append("NAME=\"").append(param[paramIndex].getName()).append("\">");
					// Handle XmlZip and Passwords differently
					if (param[paramIndex].getType().endsWith("XmlZip")) {
						strBuf.append(m_strConv.nakedParse(param[paramIndex].getData(),call.getEncodingType()));
					}else{
						if (param[paramIndex].getType().endsWith("Password")) {// dont B64 this
							String paramText = m_strConv.nakedParse(param[paramIndex].getData(), param[paramIndex].getType(), call.getEncodingType());
							// If null then not encoded to stringSo just use getdata minus the encoding
							if (paramText == null)
								paramText = (param[paramIndex].getData() != null) ? param[paramIndex].getData().toString() : "";
							strBuf.append(escapeXml(paramText));
						}else{
							String paramText = m_strConv.nakedParse(param[paramIndex].getData(), param[paramIndex].getType(), call.getEncodingType());
							// If null then not encoded to stringSo just use getdata minus the encoding
							if (paramText == null)
								paramText = (param[paramIndex].getData() != null) ? param[paramIndex].getData().toString() : "";
							// Base64 Encode the value
							String encodedText = "";
							if (param[paramIndex].getType().endsWith("N64"))
								encodedText = escapeXml(paramText);
							else{
								try {
									encodedText = com.lanlaria.utils.Base64Coder.encode(paramText.getBytes(call.getEncodingType()));
								} catch (Exception eError) {
									// Use the default platfrom encoding
									encodedText = com.lanlaria.utils.Base64Coder.encode(paramText.getBytes());
								}
							}
							strBuf.append(encodedText);
						}
					}
					strBuf.append("</PARAM>\n");
				}

				strBuf.append("\t\t\t<ID VALUE=\"").append(func[funcIndex].getCallID()).append("\"/>\n");
				strBuf.append("\t\t\t<LOG>\n");
				// A null conversion of the function log leaves the LOG element empty rather than
				// writing null.
				tmpStr = m_strConv.parse((Object)func[funcIndex].getLog(),call.getEncodingType());
				if (tmpStr != null)
					strBuf.append(tmpStr).append("\n");
				strBuf.append("\t\t\t</LOG>\n");


				strBuf.append("\t\t\t<EXCEPTION>\n");
				// A null text for the function's exception likewise leaves its EXCEPTION element
				// empty.
				tmpStr = com.lanlaria.safe.utils.ConvertSafeException.toAString(func[funcIndex].getException());
				if (tmpStr != null)
					strBuf.append(tmpStr).append("\n");
				strBuf.append("\t\t\t</EXCEPTION>\n");
				strBuf.append("\t\t</FUNCTION>\n");
			}
			strBuf.append("\t\t<CURRENTFUNCTION VALUE=\"").append(call.getCurrentFunction()).append("\"/>\n");
			strBuf.append("\t\t<ID VALUE=\"").append(call.getId()).append("\"/>\n");
			strBuf.append("\t\t<PRIORITY VALUE=\"").append(call.getPriority()).append("\"/>\n");
			strBuf.append("\t\t<QUEUEDAT VALUE=\"").append(call.getQueuedAt()).append("\"/>\n");
			strBuf.append("\t\t<QUEUERETRY VALUE=\"").append(call.getQueueRetry()).append("\"/>\n");
			strBuf.append("\t\t<RETRYNUMBER VALUE=\"").append(call.getRetryNumber()).append("\"/>\n");
			strBuf.append("\t\t<RETRYAT VALUE=\"").append(call.getRetryAt()).append("\"/>\n");
			strBuf.append("\t\t<STATUS VALUE=\"").append(call.getStatus()).append("\"/>\n");
			strBuf.append("\t\t<PREVIOUSSTATUS VALUE=\"").append(call.getPreviousStatus()).append("\"/>\n");
			strBuf.append("\t\t<TIMEOUTIN VALUE=\"").append(call.getTimeoutin()).append("\"/>\n");
			strBuf.append("\t\t<PROCESSID VALUE=\"").append(call.getProcessID()).append("\"/>\n");
			strBuf.append("\t\t<UPGRADEAT VALUE=\"").append(call.getUpgradePriorityAt()).append("\"/>\n");
			strBuf.append("\t\t<RESULT>\n");
			// The call result uses the same converter and encoding as the parameters; null from
			// the converter writes an empty RESULT.
			tmpStr = m_strConv.parse(call.getResult(), call.getEncodingType());
			if (tmpStr != null)
				strBuf.append(tmpStr).append("\n");
			strBuf.append("\t\t</RESULT>\n");

			strBuf.append("\t\t<EXCEPTION>\n");
			tmpStr = com.lanlaria.safe.utils.ConvertSafeException.toAString(call.getException());
			if (tmpStr != null)
				strBuf.append(tmpStr).append("\n");
			strBuf.append("\t\t</EXCEPTION>\n");
			strBuf.append("\t</CALL>\n");
			strBuf.append("</SAFE>\n");

			return strBuf.toString();
		}catch(Exception e){
			// Failures are only printed to the standard error stream, so callers must treat a null
			// return as a failed conversion.
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Escapes only &, < and >, which is enough for the element text of Password and N64 values;
	 * quotes are left unchanged. For example, x&y<z becomes x&amp;y&lt;z. A null argument throws,
	 * which is why callers substitute an empty string first.
	 */
	private static String escapeXml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else sb.append(c);
		}
		return sb.toString();
	}

}
