package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.ResourceBlockedException;
import com.lanlaria.safe.exceptions.ResourceException;
import com.lanlaria.safe.exceptions.SafeCallException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeQueueException;
import com.lanlaria.safe.exceptions.UnavailableResourceException;
import com.lanlaria.safe.manager.resource.ResourceManager;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.xml.XMLManager;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.Logger;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitCall;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.xml.Class2XmlParser;
import com.lanlaria.safe.xml.Xml2ClassParser;
import com.lanlaria.utils.DateUtils;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.XString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class QueueManager implements MessageListener {
	private static final String INTERNALVERSION = "3.3";

	/**
	 * Maps call id to status, both as Strings, for calls that have left the call queue. Its
	 * monitor is also the lock around every read-modify-write of the call queue.
	 */
	private Hashtable m_statQueue = new Hashtable();
	private Hashtable m_syncReplyToTable = new Hashtable();
	private List m_timeOutQueue = new ArrayList();

	private Class2XmlParser m_c2xParser;

	private ResourceManager m_rceMgr = null;

	private Debug db;

	Thread m_queueMonitorThread = null;

	private int m_responseTimeout = 0;

	private int m_delMode = 0;

	private long m_managerStarted = 0;
	/*
	 * Topic is the global SAFE object messages Topic
	 */
	private Topic m_tTopic;

	/*
	 * SysTopic is the global SAFE system messages Topic
	 */
	private Topic m_tSysTopic;

	private TopicSession m_tSession;

	private TopicConnectionFactory m_tconFactory;

	private TopicConnection m_tcon;

	private TopicSubscriber m_tSubscriber, m_tSysSub;/*
	 * Queue is the global SAFE Call Queue
	 */

	private javax.jms.Queue m_callQueue;

	private QueueSession m_callSession;

	private QueueConnectionFactory m_callConFactory;

	private QueueConnection m_callConnection;

	private QueueBrowser m_callBrowser;

	private QueueSender m_callSender;

	private TextMessage m_callTextMessage;

	private TimeoutMonitor m_timeOutMonitor;

	private SystemManager m_sysMgr;

	public QueueManager(ResourceManager rmgr, SystemManager sysMgr)
	throws com.lanlaria.safe.exceptions.SafeException {
		m_sysMgr = sysMgr;

		try {
			db = com.lanlaria.safe.utils.SafeInternalDebug.getDebug(getClass());
			m_rceMgr = rmgr;

			// m_flag must be true before initJMS, since the polling threads it starts loop only
			// while it is true.
			m_flag = true;

			initJMS();

			m_c2xParser = new Class2XmlParser(sysMgr.getConverter());

			/*
			 * Setup the various configuration items the queue
			 * manager needs to run
			 */
			try {
				// A missing or non-numeric QueueManagerResponseTimeOut gives 10000 ms.
				m_responseTimeout = Integer.parseInt(SystemManager.INSTANCE.getSysProps().getProperty("QueueManagerResponseTimeOut"));
			} catch (Exception ex) {
				m_responseTimeout = 10000;
			}

			try {
				// A missing QueuePersistent throws here and falls back to non-persistent delivery.
				if (sysMgr.getSysProps().getProperty("QueuePersistent").equals("true")) {
					m_delMode = DeliveryMode.PERSISTENT;
				} else {
					m_delMode = DeliveryMode.NON_PERSISTENT;
				}
			} catch (Exception ex) {
				m_delMode = DeliveryMode.NON_PERSISTENT;
			}

			m_timeOutMonitor = new TimeoutMonitor();
			/*
			 * Create and start time monitor for
			 * calls in the queue that may have
			 * timed out. If they are retried
			 * list, retry the calls if they
			 * are not the call is failed
			 */
			m_queueMonitorThread = new Thread(m_timeOutMonitor);
			m_queueMonitorThread.start();

			m_managerStarted = System.currentTimeMillis();
		} catch (SafeException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new SafeQueueException(1, "Error creating a QueueManager", ex);
		}
	}

	/*
	 * This is called when a new message is placed
	 * on the topic
	 */
	public synchronized void onMessage(javax.jms.Message msg) {
		db.out("OnMessage", 5);
		try {
			/*
			 * Check if the message is for this instance
			 * of the SAFE engine
			 */
			if (m_sysMgr.getSysProps().getProperty("SafeServerName").equals(msg.getStringProperty("sid"))) {
				QueueManagerStats.INSTANCE.addjmsMessage();

				if (msg.propertyExists("from") && msg.getStringProperty("from").equals("CC")) {
					QueueManagerStats.INSTANCE.addControlCenterMessages();
				}

				processMessageReceived(msg);
			}
		} catch (JMSException ex) {
			SafeLogger.log(ex);
		}

		db.out("Finished OnMessage", 5);
	}

	/**
	 * Checks the calls saved in the call queue at startup. Calls in a
	 * stable state are processed again, the others are failed.
	 */
	public void checkQueues() throws com.lanlaria.safe.exceptions.SafeException {
		// lis of saved calls in the queue
		try {
			Vector l_callList = new Vector(0);

			QueueBrowser l_callBrowser = m_callSession.createBrowser(m_callQueue);
			Enumeration e = l_callBrowser.getEnumeration();
			while (e.hasMoreElements()) {
				Integer i = new Integer(((Message) e.nextElement()).getIntProperty("CALLID"));
				if (!l_callList.contains(i))
					l_callList.add(i);
			}

			try {
				l_callBrowser.close();
			} catch (JMSException jex) {
			}

			Iterator i = l_callList.iterator();
			while (i.hasNext()) {
				int f = ((Integer) i.next()).intValue();
				Call c = getCall(f);
				// On startup, only calls in None (4), Queued (5), Waiting (10) or RunAt (24) are
				// run again; all others are failed.
				if (!(c.getStatus() == 24
						|| c.getStatus() == 5
						|| c.getStatus() == 4 || c.getStatus() == 10)) {
					c.setStatus(9); // set to failed to stop and cleanup
					c.setException(new SafeCallException(1, "Saved Call was in an unstable state when system started", null));
					callFailed(c);
				} else {
					// executeCall sees runAt still set and returns the call to RunAt with a new
					// timer entry.
					if (c.getStatus() == 24)
						c.setStatus(5);
					processCall(c);
				}
			}

		} catch (Exception ex) {
			throw new SafeQueueException(18, "Error checking connections", ex);
		}
	}

	public String[] getCallStats(int id, boolean getProgress) throws com.lanlaria.safe.exceptions.SafeException {
		// Always returns 13 "Name=value" entries in a fixed order.
		String[] callInfo = new String[13];
		boolean flag = true;
		Call c = null;
		boolean dojms = false;
		boolean archieved = false;

		/*
		 * Try and get the current details from SAFE
		 * if the call is currently running on it. If
		 * not get history of the call (if it exists)
		 * from statistics thread. If it cannot be found
		 * then error and return.
		 */
		boolean gotData = false;

		// The live call queue is tried first, then the archive kept by QueueManagerStats. If
		// neither has the id, every field is "##NF##".
		try {
			c = getCall(id);
			gotData = c != null;
		} catch (Exception ex) {
			gotData = false;
		}

		if (!gotData) {
			try {
				c = QueueManagerStats.INSTANCE.getCall(id);
				// An archived call reports priority 4 unless the resource manager still gives
				// another value for the id.
				c.setPriority(4);
				archieved = true;
			} catch (Exception ex2) {
				flag = false;
			}
		}

		if (flag) {
			/*
			 * Setup current call id and name
			 */
			callInfo[0] = "CallID=" + id;
			callInfo[1] = "CallName=" + c.getName();

			/*
			 * Work out the current status for the call
			 */
			String returnData = "";

			/*
			 * Some Statuses allow the can be get a process
			 * progress and status from the isoproc. those
			 * status are archieved on local var dojms
			 */
			switch (c.getStatus()) {
			case 4:
				returnData = m_sysMgr.translate(36, "None", "Call");
				break;
			case 5:
				returnData = m_sysMgr.translate(37, "Queued", "Call");
				break;
			case 6:
				returnData = m_sysMgr.translate(18, "Executing", "Call");
				dojms = true;
				break;
			case 7:
				returnData = m_sysMgr.translate(21, "Completed", "Call");
				break;
			case 8:
				returnData = m_sysMgr.translate(30, "Retry", "Call");
				break;
			case 9:
				returnData = m_sysMgr.translate(20, "Failed", "Call");
				break;
			case 10:
				returnData = m_sysMgr.translate(19, "Waiting", "Call");
				break;
			case 11:
				returnData = m_sysMgr.translate(38, "Suspect", "Call");
				break;
			case 12:
				returnData = m_sysMgr.translate(39, "Submitted", "Call");
				dojms = true;
				break;
			case 13:
			case 21:
				returnData = m_sysMgr.translate(40, "Purge", "Call");
				break;
			case 16:
				returnData = m_sysMgr.translate(41, "Killed", "Call");
				break;
			case 24:
				returnData = m_sysMgr.translate(42, "RunAt", "Call");
				break;
			default:
				returnData = m_sysMgr.translate(43, "Unknown", "Call");
				break;
			}

			callInfo[2] = "CallStatus=" + returnData;

			/*
			 * Work out which function the call is currently on
			 */
			switch (c.getCurrentFunction()) {
			case 0:
				returnData = m_sysMgr.translate(44, "Function", "Call");
				break;
			case 1:
				returnData = m_sysMgr.translate(46, "Fail", "Call");
				break;
			case 2:
				returnData = m_sysMgr.translate(45, "Logging", "Call");
				break;
			case 3:
				returnData = m_sysMgr.translate(48, "Return", "Call");
				break;
			case 4:
				returnData = m_sysMgr.translate(49, "System", "Call");
				break;
			case 5:
				returnData = m_sysMgr.translate(47, "Database", "Call");
				break;
			}

			callInfo[3] = "CurrentFunction=" + returnData;
			callInfo[4] = "Retry=" + c.getRetryNumber();
			callInfo[5] = "ProcessID=" + c.getProcessID();

			/*
			 *Work out calls queue timeout in H:M:S
			 */
			long timeout = getTimeoutIn(id);
			// -1 means the call is not in the timeout queue, so the field stays empty. Otherwise
			// the time left is shown, never below 0.
			if (timeout < 0) {
				callInfo[6] = "QueueTimeout=";
			} else {
				timeout -= System.currentTimeMillis();
				if (timeout < 0)
					timeout = 0;
				callInfo[6] = "QueueTimeout=" + DateUtils.millisToTime(timeout);
			}
			/*
			 * Find the current function of the call and get the resources attached
			 * to it
			 */
			String rcname = "##NF##";
			Function[] fc = c.getFunctions();
			int fIndex = 0;
			// Only the first function whose type matches the current function is used. Its
			// resource names are joined with commas, e.g. "A,B". No match leaves "##NF##".
			while (fIndex < fc.length) {
				if (fc[fIndex].getFunctionType() != c.getCurrentFunction()) {
					fIndex++;
					continue;
				}
				rcname = "";
				Resource[] rs = fc[fIndex].getResources();
				for (int rIndex = 0; rIndex < rs.length; rIndex++)
					rcname += rs[rIndex].getName() + ",";
				int nameLength = rcname.length();
				if (nameLength > 0)
					rcname = rcname.substring(0, nameLength - 1);
				break;
			}
			callInfo[7] = "Resources=" + rcname;

			/*
			 * If the get progress flag is set, and there is a reply time out
			 * , make the call to get the calle name and indication of its
			 * stage of running. Return this also
			 */
			String progress = "0";
			String status = "";
			if (archieved == false) {
				// this TextMessage used for send a msg to isoproc and get a reply
				TextMessage msg = null;
				if (getProgress) {
					try {
						Properties prop = new Properties();
						prop.setProperty("cmd", "PROGRESS");
						prop.setProperty("sid", m_sysMgr.getSystemProperties().getProperty("SafeServerName"));
						prop.setProperty("cid", String.valueOf(c.getId()));
						prop.setProperty("pid", c.getProcessID());
						prop.setProperty("from", "SAFE");
						prop.setProperty("dest", "ISOPROC");
						// only if call going to run on isoproc
						if (dojms) {
							msg = (TextMessage) JMSHelper.sendGetReply(m_tSession, m_tSysTopic, prop);
						}
						// received message?
						if (msg != null) {
							progress = msg.getText();
						} else {
							progress = "0";
						}
						if (dojms) {
							prop.setProperty("cmd", "CALLSTATUS");
							msg = (TextMessage) JMSHelper.sendGetReply(m_tSession, m_tSysTopic, prop);
						}
						// received message?
						if (msg != null) {
							status = msg.getText();
						} else {
							status = "";
						}
					} catch (Exception ex) {
					}
				}
			} else {
				// need get status errpr if archived
				if (c.getException() != null) {
					if (c.getException() instanceof SafeException) {
						status = ((SafeException) c.getException()).getErrorMessage();

						if (status == null) {
							status = c.getException().getMessage();
						}
					} else {
						status = c.getException().getMessage();
					}
				}
			}

			callInfo[8] = "Progress=" + progress;
			callInfo[9] = "Status=" + status;
			callInfo[10] = "Finished=" + archieved;

			int pri = m_sysMgr.getResourceManager().getCallPriority(id);
			if (pri == 4) {
				pri = c.getPriority();
			}
			callInfo[11] = "Priority=" + pri;

			// timestamp of when the call ended
			String timestamp = "";
			if (c.getEnded() > 0) {
				timestamp = Long.toString(c.getEnded());
			}
			callInfo[12] = "CallTimestamp=" + timestamp;
		}
		//Execution id not found in memory or in Queue. stats should show not found
		else {
			callInfo[0] = "CallID=" + id;
			callInfo[1] = "CallName=" + "##NF##";
			callInfo[2] = "CallStatus=" + "##NF##";
			callInfo[3] = "CurrentFunction=" + "##NF##";
			callInfo[4] = "Retry=" + "##NF##";
			callInfo[5] = "ProcessID=" + "##NF##";
			callInfo[6] = "QueueTimeout=" + "##NF##";
			callInfo[7] = "Resources=" + "##NF##";
			callInfo[8] = "Progress=" + "##NF##";
			callInfo[9] = "Status=" + "##NF##";
			callInfo[10] = "Finished=" + "##NF##";
			callInfo[11] = "Priority=" + "##NF##";
			callInfo[12] = "CallTimestamp=" + "##NF##";

		}
		return callInfo;
	}

	/**
	 * This method will try and get all the archived results of the call
	 * so we can return the data in a string format.
	 * @throws com.lanlaria.safe.exceptions.SafeException
	 */

	public String[][] getCallArchiveStats(String callID) throws com.lanlaria.safe.exceptions.SafeException {
		try {
			ArrayList al = SystemManager.INSTANCE.getConnectorManager().getSingleCallArchive(callID);

			return decodeCallArchive(al);
		} catch (Exception ex) {
			throw new com.lanlaria.safe.exceptions.SafeQueueException(-1, "Error getting call archive status", ex);
		}
	}

	/**
	 * This method will return a page of call results from the archive.
	 * It will use perform some additional decoding on the return data
	 * in order to extact some of the xml and some error processing information.
	 *
	 * @throws com.lanlaria.safe.exceptions.SafeException
	 */
	public String[][] getCallArchiveStatsPaged(int page, int size) throws com.lanlaria.safe.exceptions.SafeException {
		try {
			ArrayList al = SystemManager.INSTANCE.getConnectorManager().getCallArchive(page, size);

			return decodeCallArchive(al);
		} catch (Exception ex) {
			throw new com.lanlaria.safe.exceptions.SafeQueueException(-1, "Error getting call page archive status", ex);
		}
	}

	/**
	 * Each entry is "callID,dateLogged,endTime,logged text". Rows starting with "stats" fill three
	 * columns, others six; the rest stay null.
	 */
	private String[][] decodeCallArchive(ArrayList al) throws com.lanlaria.safe.exceptions.SafeException {
		String[][] rdata = new String[al.size()][11];
		int row = 0;
		for (Iterator i = al.iterator(); i.hasNext();) {
			String entry = (String) i.next();
			if (entry.startsWith("stats")) {
				rdata[row][0] = "stats";
				rdata[row][1] = XString.getSubstring(entry, 1, ",");
				rdata[row][2] = XString.getSubstring(entry, 2, ",");
			} else {
				String callID = XString.getSubstring(entry, 0, ",");
				String dateLogged = XString.getSubstring(entry, 1, ",");
				String endTime = XString.getSubstring(entry, 2, ",");
				// The text starts after the three fields and their commas. Example: callID "12", a
				// 10-character dateLogged and a 13-character endTime put it at offset 2 + 10 + 13
				// + 3 = 28.
				String data = entry.substring(callID.length() + dateLogged.length() + endTime.length() + 3);
				// The name lies between the first ":<" and the first ">".
				String name = data.substring(data.indexOf(":<") + 2, data.indexOf(">"));

				// Parse the logged text: "Call Completed : id : name:..." or "Call Failed : name:..."
				String status = name.substring(5, name.indexOf(":", 5)).trim();

				try {
					if (name.startsWith("Call Failed")) {
						name = XString.getSubstring(name, 1, ":").trim();
					} else if (name.startsWith("Call Completed")) {
						name = XString.getSubstring(name, 2, ":").trim();
					}
				} catch (Exception ex) {
				}
				// "Code :<" and "Class :<" are 7 and 8 characters long, so their values start
				// right after them. A missing tag leaves code "-1" and class empty.
				int j = data.indexOf("Code :<");
				String errorCode = "-1";
				String errorClass = "";
				if (j > -1) {
					errorCode = data.substring(j + 7, data.indexOf(">", j + 7));
				}

				j = data.indexOf("Class :<");
				if (j > -1) {
					errorClass = data.substring(j + 8, data.indexOf(">", j + 8));
				}

				//get the language for this exception (if any)
				String langMessage = null;

				try {
					// The key is the internal locale name joined to the right-hand part of
					// errorClass split on "."; any failure leaves langMessage null.
					langMessage = ((Properties) SystemManager.INSTANCE.getLangTrans().get(SystemManager.INSTANCE.getInternalLocale().toString() + XString.getColsFromRight(errorClass, 1, ".")))
					        .getProperty(String.valueOf(errorCode));
				} catch (Exception ex) {
				}

				// When "Stack :<" is absent, indexOf gives -1, so startIndx is 7, the check below
				// fails and the message stays empty.
				int startIndx = data.indexOf("Stack :<") + 8;
				// The stack text ends at the first '>' after startIndx; with none, the message
				// runs to the end of the text.
				int lastIndx = data.indexOf(">", startIndx);
				String message;
				if (lastIndx < startIndx)
					message = data.substring(startIndx);
				else
					message = data.substring(startIndx, lastIndx);

				if (startIndx > 8) {
					// A translated message replaces the stack text, and only the first line is
					// kept.
					if (langMessage != null && langMessage.length() > 0) {
						message = langMessage;
					}
					j = message.indexOf("\n");
					if (j > -1) {
						message = message.substring(0, j);
					}
				} else {
					message = "";
				}

				rdata[row][0] = "CallID=" + callID;
				rdata[row][1] = "CallName=" + name;

				// Any status other than "completed" is shown as Failed.
				if (status.equalsIgnoreCase("completed")) {
					rdata[row][2] = "CallStatus=" + SystemManager.INSTANCE.translate(21, "Completed", "Call");
				} else {
					rdata[row][2] = "CallStatus=" + SystemManager.INSTANCE.translate(20, "Failed", "Call");
				}

				rdata[row][3] = "CallTimestamp=" + endTime;
				rdata[row][4] = "DateLogged=" + dateLogged;
				rdata[row][5] = "Exception=" + message;
			}
			row++;
		}

		return rdata;
	}

	public Integer[] getCallArchiveList() throws com.lanlaria.safe.exceptions.SafeException {
		try {
			ArrayList al = SystemManager.INSTANCE.getConnectorManager().getCallArchiveIDs();

			return (Integer[]) al.toArray(new Integer[0]);
		} catch (Exception ex) {
			throw new com.lanlaria.safe.exceptions.SafeQueueException(-1, "Error getting call archive list", ex);
		}
	}

	/**
	 * Filters 1 to 3 read only the live call queue, 4 to 7 only the archive, and 0 reads both. A
	 * non-numeric filter counts as 0. Order "0" lists ascending ids, oldest first; any other value
	 * lists them descending.
	 */
	public String[] getQueueList(String filter, String order) throws com.lanlaria.safe.exceptions.SafeException {
		SortedSet l_vec = null;

		/*
		 * Create a sorted vector for items regarding
		 * there order
		 */
		/*
		 * Sorting order
		 * 0 : Oldest First
		 * 1 : Newest First
		 */
		if (order.equals("0")) {
			l_vec = Collections.synchronizedSortedSet(new TreeSet(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					if (Integer.parseInt((String) obj1) > Integer.parseInt((String) obj2))
						return 1;
					if (Integer.parseInt((String) obj2) > Integer.parseInt((String) obj1))
						return -1;
					return 0;
				}
			}));
		} else {
			l_vec = Collections.synchronizedSortedSet(new TreeSet(new Comparator() {
				public int compare(Object obj1, Object obj2) {
					// Any negative value puts the first id ahead of the second, so larger ids come
					// first.
					if (Integer.parseInt((String) obj1) > Integer.parseInt((String) obj2))
						return -11;
					if (Integer.parseInt((String) obj2) > Integer.parseInt((String) obj1))
						return 1;
					return 0;
				}
			}));
		}
		/*
		 * Filters for calls based on their status
		 * 0 : All
		 * 1 : Pending
		 * 2 : Running
		 * 3 : Queued
		 * 4 : Failed
		 * 5 : Successful
		 * 6 : All finished
		 * 7 : Purged
		 */
		int statusFilter = 0;
		try {
			statusFilter = Integer.parseInt(filter);
		} catch (Exception ex) {
		}

		try {
			if (statusFilter < 4) {
				synchronized (m_statQueue) {
				m_callBrowser = m_callSession.createBrowser(m_callQueue);
				try {
					Enumeration e = m_callBrowser.getEnumeration();
					while (e.hasMoreElements()) {
						TextMessage msg = (TextMessage) e.nextElement();
						int status = msg.getIntProperty("STATUS");
						// Filter 1 takes Executing, Submitted, Waiting and RunAt; 2 takes only
						// Executing; 3 takes Waiting and RunAt.
						if ((statusFilter == 0)
								|| (statusFilter == 1 && (status == 6
										|| status == 12
										|| status == 10 || status == 24))
								|| (statusFilter == 2 && status == 6)
								|| (statusFilter == 3 && (status == 10 || status == 24))) {
							if (!l_vec.contains(String.valueOf(msg.getIntProperty("CALLID"))))
								l_vec.add(String.valueOf(msg.getIntProperty("CALLID")));
						}
					}
				} finally {
					try {
						m_callBrowser.close();
					} catch (Exception ex) {
					}
					m_callBrowser = null;
				}
				}
			}

			if (statusFilter == 0 || statusFilter > 3) {
				for (Iterator i = QueueManagerStats.INSTANCE.getCallList().iterator(); i.hasNext();) {
					int cid = ((Integer) i.next()).intValue();
					// Filter 6 takes every archived call; 4 takes Failed (9), 5 Completed (7) and
					// 7 Purged (21).
					if (statusFilter == 0
							|| statusFilter == 6
							|| (statusFilter == 4 && QueueManagerStats.INSTANCE.getCall(cid).getStatus() == 9)
							|| (statusFilter == 5 && QueueManagerStats.INSTANCE.getCall(cid).getStatus() == 7)
							|| (statusFilter == 7 && QueueManagerStats.INSTANCE.getCall(cid).getStatus() == 21))
						l_vec.add(String.valueOf(cid));
				}
			}
		} catch (Exception ex) {
		}
		// Errors are swallowed, so a partial list may be returned.
		return (String[]) l_vec.toArray(new String[0]);
	}

	public Properties getManagerInfo() {
		Properties prop = new Properties();

		prop.setProperty("NumberTotalFailed", String.valueOf(QueueManagerStats.INSTANCE.getFailed()));
		prop.setProperty("NumberFailedInQ", String.valueOf(QueueManagerStats.INSTANCE.getFailedInQ()));
		prop.setProperty("NumberFailedByMgr", String.valueOf(QueueManagerStats.INSTANCE.getFailedByMgr()));
		prop.setProperty("NumberFailedInFunc", String.valueOf(QueueManagerStats.INSTANCE.getFailedInFunc()));
		prop.setProperty("NumberTotalRetry", String.valueOf(QueueManagerStats.INSTANCE.getRetried()));
		prop.setProperty("NumberRetryCompleted", String.valueOf(QueueManagerStats.INSTANCE.getRetryCompleted()));
		prop.setProperty("NumberRetryFailed", String.valueOf(QueueManagerStats.INSTANCE.getRetryFailed()));
		prop.setProperty("NumberTotalCompleted", String.valueOf(QueueManagerStats.INSTANCE.getCompleted()));
		prop.setProperty("NumberTotalPurged", String.valueOf(QueueManagerStats.INSTANCE.getPurged()));
		prop.setProperty("NumberOfCalls", String.valueOf("0"));
		prop.setProperty("NumberQueued", String.valueOf(QueueManagerStats.INSTANCE.getQueued()));
		prop.setProperty("NumberExecuting", String.valueOf(QueueManagerStats.INSTANCE.getExecuting()));
		prop.setProperty("NumberWaiting", String.valueOf(QueueManagerStats.INSTANCE.getWating()));
		prop.setProperty("NumberSubmitted", String.valueOf(QueueManagerStats.INSTANCE.getSubmitted()));
		prop.setProperty("NumberRunAt", String.valueOf(QueueManagerStats.INSTANCE.getRunAt()));
		prop.setProperty("NumberTransactions", String.valueOf(QueueManagerStats.INSTANCE.getCallsAnHour()));
		prop.setProperty("NumberJMSMessages", String.valueOf(QueueManagerStats.INSTANCE.getjmsMessagesThisSession()));
		prop.setProperty("NumberBatchCalls", String.valueOf(QueueManagerStats.INSTANCE.getBatchLoaderMessages()));
		prop.setProperty("NumberHTTPCalls", String.valueOf(QueueManagerStats.INSTANCE.getControlCenterMessages()));
		prop.setProperty("NumberEJBCalls", String.valueOf(QueueManagerStats.INSTANCE.getOtherMessage()));
		prop.setProperty("NumberTotalSYSMessages", String.valueOf(QueueManagerStats.INSTANCE.getSysMessages()));
		prop.setProperty("NumberTotalJMSMessagesReceived", String.valueOf(QueueManagerStats.INSTANCE.getjmsMessages()));
		prop.setProperty("ManagerStarted", m_sysMgr.localeDateTime(m_managerStarted));
		prop.setProperty("NumberstatusQueue", String.valueOf(m_statQueue.size()));
		synchronized (m_timeOutQueue) {
			prop.setProperty("NumberTimeoutQueue", String.valueOf(m_timeOutQueue.size()));
			// The waiting counter is lowered to the timeout queue size when it exceeds it.
			if (m_timeOutQueue.size() < QueueManagerStats.INSTANCE.getWating()) {
				QueueManagerStats.INSTANCE.setWaiting(m_timeOutQueue.size());
			}
		}
		prop.setProperty("LastCallTook", DateUtils.millisToTime(QueueManagerStats.INSTANCE.getLastCallTook()));
		prop.setProperty("AverageCallTime", DateUtils.millisToTime(QueueManagerStats.INSTANCE.getAverageCallTime()));
		prop.setProperty("AvgCallTimeInSystem", DateUtils.millisToTime(QueueManagerStats.INSTANCE.getAverageCallTimeInSystem()));

		return prop;
	}

	/**
	 * This method will be used when clear runtime data
	 *
	 * @throws SafeException
	 */
	public void purgeQueueStats() throws SafeException {
		m_managerStarted = System.currentTimeMillis();
		// reset values in QueueManagerStats
		QueueManagerStats.INSTANCE.resetCounts();
		// reset this status queue
		synchronized (m_statQueue) {
			m_statQueue.clear();
		}
	}

	/**
	 * Executing calls are marked Purge (13) and left to finish. Every other call is set to 21,
	 * archived, released and answered, as purgeCall does.
	 */
	public void purgeQueue() throws SafeException {

		try {
			Vector l_callList = new Vector(0);
			Vector l_callListOthers = new Vector(0);

			synchronized (m_statQueue) {
				Message msg = null;
				QueueBrowser l_callBrowser = m_callSession.createBrowser(m_callQueue);
				Enumeration e = l_callBrowser.getEnumeration();
				while (e.hasMoreElements()) {
					msg = (Message) e.nextElement();
					Integer i = new Integer(msg.getIntProperty("CALLID"));
					Integer o = new Integer(msg.getIntProperty("STATUS"));
					if (!l_callList.contains(i)) {
						if (o.intValue() == 6) {
							l_callList.add(i);
						} else {
							if (!l_callListOthers.contains(i)) {
								l_callListOthers.add(i);
							}
						}
					}
				}

				try {
					l_callBrowser.close();
				} catch (JMSException jex) {
				}

				Iterator i = l_callListOthers.iterator();
				while (i.hasNext()) {
					Integer o = (Integer) i.next();
					Call c = getCall(o.intValue());

					c.setStatus(21);
					QueueManagerStats.INSTANCE.stateChanged(c.getPreviousStatus(), c.getStatus());
					QueueManagerStats.INSTANCE.addCall(c);
					removeResource(c, false);
					removeCall(c);
					removeFromTimeoutQueue(c);
					c.setException(new SafeCallException(3, "Call was purged", null));
					try {
						if (c.getCallType() == 1) {
							synchronized(m_syncReplyToTable) {
								if (m_syncReplyToTable.containsKey(new Integer(c.getId()))) {
									sendReply((Destination)m_syncReplyToTable.get(new Integer(c.getId())),
											XMLManager.getExceptionResponse(c.getException(), c.getLang()));
								} else {
									Properties prop = new Properties();
									prop.setProperty("from", "QUEUE");
									prop.setProperty("dest", "SYNC");
									prop.setProperty("cid", String.valueOf(c.getId()));
									if (c.getReplyTo() != null) {
										prop.setProperty("replyto", c.getReplyTo());
									}

									SubmitCall.send(m_c2xParser.parse(c), prop);
								}
							}
						}
					} catch (JMSException jex) {
					}
				}

				i = l_callList.iterator();
				while (i.hasNext()) {
					Integer o = (Integer) i.next();
					Call c = getCall(o.intValue());
					c.setStatus(13);
					setCall(c);
				}
			}
		} catch (Exception ex) {
			throw new SafeQueueException(8, "Error while purging the queue", ex);
		}
	}

	/**
	 * Handles system commands carried in message properties. Only messages with a "cmd" and with
	 * no "dest", or "dest" QUEUE, are handled. A missing "cid" leaves call id 0.
	 */
	private void processMessage(javax.jms.Message msg) throws SafeException {

		String dbgMsg = null;

		try {
			/*
			 * If the message has the destination property
			 * then make sure that it is for the SAFE object
			 * messages
			 */
			if ((msg.propertyExists("dest") == false || msg.getStringProperty("dest").equals("QUEUE")) && msg.propertyExists("cmd") && msg.getStringProperty("cmd") != null) {
				String cmd = msg.getStringProperty("cmd");
				String l_pid = "";
				int l_callID = 0;
				/*
				 * Get the elements that are common to all system object messages,
				 * the process ID and call ID
				 */
				if (msg.propertyExists("pid"))
					l_pid = msg.getStringProperty("pid");

				if (msg.propertyExists("cid"))
					l_callID = Integer.parseInt(msg.getStringProperty("cid"));

				if (cmd.equals("NOTFOUND")) {

					synchronized (m_statQueue) {
						try {
							callSuspect(l_callID);

							removeDeadCall(l_callID);

							SafeLogger.log("Call Suspect : " + l_callID + " : on process : " + l_pid + ". Call Removed as Call is no longer running on the Isolated Process.");
						} catch (SafeQueueException eqe) {
							//Ignore, call_id no longer in system
						}
					}

				} else if (cmd.equals("SUSPECT")) {
					synchronized (m_statQueue) {
						if (l_callID != -1) {
							try {
								callSuspect(l_callID);
								SafeLogger.log(null, "Process " + l_pid + " Suspect", l_callID);
							} catch (SafeQueueException eqe) {
								//ignore, call not found
							}
						}
					}
				} else if (cmd.equals("DESTROY")) {
					synchronized (m_statQueue) {
						int l_status = -1;
						if (msg.propertyExists("cs"))
							l_status = Integer.parseInt(msg.getStringProperty("cs"));

						if (l_callID != -1) {
							try {
								// If call is already suspect then leave until processes reply
								if (l_status == 11 || l_status == 16) {
									callSuspect(l_callID);
								} else {
									if (!(msg.propertyExists("ci") && msg.getStringProperty("ci").equals("true"))) {
										callSubReturned(l_callID, l_status);
									}
								}

								SafeLogger.log(null, "Process " + l_pid + " will be destroyed", l_callID);
							} catch (SafeQueueException eqe) {
								//ignore, call not found
							}
						}

						// checks calls on this isoproc, and sees if it needs to change status
						checkCalls(l_pid);
					}
				} else if (cmd.equals("STARTED")) {
					synchronized (m_statQueue) {
						Call l_call = null;

						try {
							l_call = getCall(l_callID);
						} catch (SafeException sex) {
							SafeLogger.log("Recieve Started message after call has already been abandoned or completed:" + l_callID);
						}

						if (l_call != null) {
							// Only a Submitted call becomes Executing. It then leaves the timeout
							// queue, so an executing call has no queue timeout.
							if (l_call.getStatus() == 12) {
								l_call.setCallStarted(System.currentTimeMillis());
								l_call.setStatus(6);
								QueueManagerStats.INSTANCE.stateChanged(l_call.getPreviousStatus(), l_call.getStatus());
								setCall(l_call);
								removeFromTimeoutQueue(l_call);
								dbgMsg = "Call Started : " + l_callID + " : on process : " + l_pid;
								SafeLogger.log(dbgMsg);
							} else {
								SafeLogger.log("Recieve Started message after call has already timed out:" + l_callID);
							}
						}
					}
				}
				/*
				 * The resource management thread has checked available
				 * resources and is passing the ids of calls that need
				 * to be re-run as the request resources become available
				 */
				else if (cmd.equals("RESOURCEAVAIL")) {
					// The message text is a comma-separated list of call ids.
					processResourceRetry(((TextMessage) msg).getText());
				}
				/*
				 * The isolated process refused a submitted call: it is
				 * submitted again without using up a retry
				 */
				else if ((cmd.equals("NOTYETACCEPTING") || cmd.equals("PROCESSSUSPECT") || cmd.equals("PROCESSSHUTDOWN")) && l_callID != -1) {
					removeDeadCall(l_callID);
				}
			}

		} catch (SafeException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new SafeQueueException(-9999, "Error while processing the message :" + msg, ex);
		}
	}

	/**
	 * Ids already in m_statQueue have finished and are skipped. An id that parses but is no longer
	 * on the queue is reported to the resource manager through callVoid.
	 */
	private void processResourceRetry(String data) throws SafeException {
		int l_len = XString.getSubstringCount(data, ",");
		synchronized (m_statQueue) {
			for (int i = 0; i < l_len; i++) {
				String callID = XString.getSubstring(data, i, ",").trim();
				if (!m_statQueue.containsKey(callID)) {
					int id = -1;
					Call call = null;
					try {
						id = Integer.parseInt(callID);
						call = getCall(id);
					} catch (Exception ex) {
						call = null;
					}
					if (call != null) {
						processCall(call);
					} else {
						if (id != -1) {
							SystemManager.INSTANCE.getResourceManager().callVoid(id);
						}
					}
				}
			}
		}
	}

	public int batchLoaderCall(Call call) throws SafeException {

		QueueManagerStats.INSTANCE.addBatchLoaderMessages();
		if (call.getReceived() == 0)
			call.setCallReceived(System.currentTimeMillis());
		return processCall(call);
	}

	public int controlCenterProcessCall(Call call) throws SafeException {
		QueueManagerStats.INSTANCE.addControlCenterMessages();
		if (call.getReceived() == 0)
			call.setCallReceived(System.currentTimeMillis());
		return processCall(call);
	}

	/*
	 * Dispatches a call depending on its status: queued calls are
	 * executed, completed, failed, retried, waiting and RUNAT calls
	 * are handled by their own paths
	 */
	public int processCall(Call call) throws SafeException {

		// Returns the call id, or -1 for a null call. Id 0 marks a new call, which gets a fresh
		// id.
		if (call != null) {
			db.out("Processing call " + call.getId() + " " + call.getStatus(), 5);
			if (call.getId() == 0)
				call.setId(SystemManager.INSTANCE.getCallID());

			switch (call.getStatus()) {
			case 4:
			case 5:
				synchronized (m_statQueue) {
					setCall(call);
					executeCall(call);
				}
				break;
			case 9:
				synchronized (m_statQueue) {
					Call c = null;
					try {
						c = getCall(call.getId());
					} catch (Exception any) {
						SafeLogger.log("Fail message received but call has already been abandoned:" + call.getId());
					}
					// A failure report is ignored once the call has left the queue. When the
					// stored copy is Killed (16), the reported exception is replaced by "Call was
					// killed".
					if (c != null) {
						// check to see if killed
						if (c.getStatus() == 16) {
							SafeException safeEx = new SafeCallException(2, "Call was killed", null);
							safeEx.setCallName(call.getName());
							call.setException(safeEx);
						}
						callFailed(call);
					}
				}
				break;
			case 7:
				callCompleted(call);
				break;
			case 8:
				synchronized (m_statQueue) {
					callRetry(call);
				}
				break;
			case 10:
				synchronized (m_statQueue) {
					Call c = null;
					try {
						c = getCall(call.getId());
					} catch (Exception any) {
						SafeLogger.log("Waiting message received but call has already been abandoned:" + call.getId());
					}
					// The incoming call object, not the stored copy, is set to Queued and
					// executed.
					if (c != null) {
						call.setStatus(5);
						QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
						setCall(call);
						executeCall(call);
					}
				}
				break;
			case 24:
				synchronized (m_statQueue) {
					// need change to queued
					Call c = getCall(call.getId());
					removeFromTimeoutQueue(call);
					// runAt is cleared on the stored copy so executeCall runs it now instead of
					// deferring it again.
					c.setRunAt(0);
					c.setStatus(5);
					QueueManagerStats.INSTANCE.stateChanged(c.getPreviousStatus(), c.getStatus());
					setCall(c);
					executeCall(c);
				}
				break;
			}

			return call.getId();
		}

		return -1;
	}

	/**
	 * Returns true only when the call was handed to an isolated process. A call with a runAt time
	 * is parked as RunAt (24) in the timeout queue instead. A call with an occurrence interval
	 * first schedules its next occurrence.
	 */
	private boolean executeCall(Call call) throws SafeException {
		/*
		 * If the occurence string is set then it is currently
		 * running as a scheduled call. Therefore create a new
		 * call, put it on the queue and reduce occurence by
		 * value indicated
		 *
		 */
		// First, check the runAt time
		if (call.getRunAt() != 0) {
			call.setStatus(24);
			QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
			call.setOccurrenceCount(call.getOccurrenceCount());
			addCalltoTimeoutMonitor(call);
			setCall(call);
			return false;
		}

		if (call.getOccur() > 0) {
			// A getNoOccurrence of 0 means no limit. Example: occur 60000, occurrence count 2 and
			// limit 5 give a clone with a new id and count 3, due 60 s from now.
			if (call.getNoOccurrence() == 0 || call.getNoOccurrence() > call.getOccurrenceCount()) {
				Call l_new = (Call) call.fullClone();
				l_new.setId(SystemManager.INSTANCE.getCallID());
				l_new.setOccurrenceCount(l_new.getOccurrenceCount() + 1);
				l_new.setRunAt(System.currentTimeMillis() + l_new.getOccur());
				l_new.setStatus(24);
				QueueManagerStats.INSTANCE.stateChanged(4, l_new.getStatus());
				addCalltoTimeoutMonitor(l_new);
				setCall(l_new);
			}
		}
		// Cleared so this instance runs once and is not deferred or repeated when executed again.
		call.setRunAt(0);
		call.setOccur(0);

		// Call is being sent to execute oh so add start execute time
		call.addTiming("SEXE:" + System.currentTimeMillis());

		try {
			// checked under the lock so that the same call is not submitted twice
			synchronized (m_statQueue) {
				// An id in m_statQueue has already finished or been purged, so it is not submitted
				// again.
				if (m_statQueue.containsKey(String.valueOf(call.getId())))
					call = null;
			}

			if (call == null) {
				return false;
			}

			call.addTiming("SQ:" + System.currentTimeMillis());

			/*
			 * If the call was added to the timeout queue
			 * because it was missing connections or
			 * authorisation then it should now be
			 * removed.
			 */
			try {
				if (inTimeoutQueue(call))
					removeFromTimeoutQueue(call);

				/*
				 * Call the resource manager to resolve the resource connections
				 * required by the call to be executed. If there is an exception
				 *  then either :
				 *
				 * A) Add to wait queued if the Resoure is not blocked
				 * B) Fail as the Resource is blocked
				 */
				call.addTiming("RQ:" + System.currentTimeMillis());

				String l_process = m_rceMgr.checkOutResources(getAllRelevantResources(call), call);

				call.addTiming("RES:" + System.currentTimeMillis());

				call.setProcessID(l_process);

				// Submitted (12) lasts until the isolated process sends STARTED. The SubmitTimeout
				// deadline set below fails the call if that never comes.
				call.setStatus(12);
				QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
				// Counted only on the first retry. removeDeadCall undoes this count when a
				// submitted call is sent back, because the resubmission counts it again.
				if (call.getRetryNumber() == 1) {
					QueueManagerStats.INSTANCE.addRetried();
				}

				call.addTiming("SAV:" + System.currentTimeMillis());

				Properties prop = new Properties();
				prop.setProperty("pid", l_process);
				prop.setProperty("from", "QUEUE");
				prop.setProperty("dest", "ISOPROC");
				SubmitCall.send(m_c2xParser.parse(call), prop);

				SafeLogger.log("Call Submitted : " + call.getId() + " : to process : " + l_process);

				// SubmitTimeout must be a numeric system property; otherwise the call, already
				// sent, ends in SafeQueueException code 4.
				call.setTimeOut(Integer.parseInt(SystemManager.INSTANCE.getSysProps().getProperty("SubmitTimeout")));
				addCalltoTimeoutMonitor(call);
				setCall(call);
				return true;
			} catch (UnavailableResourceException ure) {
				callRetry(call);
			} catch (ResourceException re) {
				/*
				 * If the timeout queue is set to 0
				 * then this call should not be placed
				 * on the queue to wait
				 */
				if (call.getTimeOut() == 0) {
					SafeLogger.log(re, call.getName() + " - Call ID : " + call.getId());

					call.setException(re);
					call.setStatus(9);
					callFailed(call);

					// When the failed call has a Fail function (type 1) and is not already running
					// it, the call is sent again through the queue to run that function.
					if (call.getCurrentFunction() != 1) {
						if (getFunction(1, call) != null) {
							call.setCurrentFunction(1);
							call.setStatus(5);
							QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
							setCall(call);

							Properties prop = new Properties();
							prop.setProperty("from", "QUEUE");
							prop.setProperty("dest", "QUEUE");
							SubmitCall.send(m_c2xParser.parse(call), prop);
						}
					}
				} else {
					call.setStatus(10);
					QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
					call.addTiming("W:" + System.currentTimeMillis());
					addCalltoTimeoutMonitor(call);
					call.addTiming("AW:" + System.currentTimeMillis());
					setCall(call);
				}
			} catch (ResourceBlockedException rbe) {
				SafeLogger.log(rbe, call.getName() + " - Call ID : " + call.getId());

				call.setException(rbe);
				call.setStatus(9);
				callFailed(call);

				if (call.getCurrentFunction() != 1) {
					if (getFunction(1, call) != null) {
						call.setCurrentFunction(1);
						call.setStatus(5);
						QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
						setCall(call);

						Properties prop = new Properties();
						prop.setProperty("from", "QUEUE");
						prop.setProperty("dest", "QUEUE");
						SubmitCall.send(m_c2xParser.parse(call), prop);
					}
				}
			} catch (SafeException sex) {
				sex.setCallName(call.getName());
				SafeLogger.log(sex, call.getName() + " - Call ID : " + call.getId());

				call.setException(sex);
				call.setStatus(9);
				callFailed(call);

				if (call.getCurrentFunction() != 1) {
					if (getFunction(1, call) != null) {
						call.setCurrentFunction(1);
						call.setStatus(5);
						QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
						setCall(call);

						Properties prop = new Properties();
						prop.setProperty("from", "QUEUE");
						prop.setProperty("dest", "QUEUE");
						SubmitCall.send(m_c2xParser.parse(call), prop);
					}
				}
			}

			return false;
		} catch (SafeException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new SafeQueueException(4, "Error executing call", ex);
		}
	}

	public void notifyTimeoutQueue() {
		synchronized (m_timeOutMonitor) {
			m_timeOutMonitor.notifyAll();
		}
	}

	/**
	 * Keeps a clone with an absolute due time; a call already in the queue keeps its existing
	 * deadline. RunAt calls are due at runAt, others at now plus getTimeOut; for example, 30000
	 * gives a deadline 30 s away.
	 */
	private void addCalltoTimeoutMonitor(Call call) throws SafeException {
		try {
			if (inTimeoutQueue(call) == false) {
				long timeout = 0;

				synchronized (m_timeOutQueue) {
					Call l_call = (Call) call.clone();
					if (call.getStatus() == 24) {
						// if it is a RUNAT call then setup properly
						l_call.setStatus(24);
						l_call.setTimeoutin(call.getRunAt());
						timeout = call.getRunAt() - System.currentTimeMillis();
					} else {
						timeout = l_call.getTimeOut();
						l_call.setTimeoutin(l_call.getTimeOut() + System.currentTimeMillis());
					}
					m_timeOutQueue.add(l_call);
				}

				// Passes the new call's relative timeout so a sleeping monitor can shorten its
				// wait.
				synchronized (m_timeOutMonitor) {
					m_timeOutMonitor.setNewCallTimeOut(timeout);
					m_timeOutMonitor.notify();
				}
			}
		} catch (Exception ex) {
			throw new SafeQueueException(19, "Error adding call to timeout monitor", ex);
		}
	}

	/**
	 * Removes the call from the timeout queue
	 * @param call
	 */
	private void removeFromTimeoutQueue(Call call) {
		removeFromTimeoutQueue(call.getId());
	}

	private void removeFromTimeoutQueue(int callID) {
		try {
			synchronized (m_timeOutQueue) {
				for (Iterator i = m_timeOutQueue.iterator(); i.hasNext();) {
					Call c = (Call) i.next();
					if (c.getId() == callID) {
						i.remove();
						break;
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	private long getTimeoutIn(int callID) {
		try {
			synchronized (m_timeOutQueue) {
				for (Iterator i = m_timeOutQueue.iterator(); i.hasNext();) {
					Call c = (Call) i.next();
					if (c.getId() == callID) {
						return c.getTimeoutin();
					}
				}
			}
		} catch (Exception ex) {
		}
		return -1;
	}

	private boolean inTimeoutQueue(Call call) {
		try {
			synchronized (m_timeOutQueue) {
				for (Iterator i = m_timeOutQueue.iterator(); i.hasNext();) {
					Call c = (Call) i.next();
					if (c.getId() == call.getId())
						return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	private void removeResource(Call call) throws SafeException {
		removeResource(call, true);
	}

	private void removeResource(Call call, boolean respond) throws SafeException {
		m_rceMgr.checkInResource(call, respond);
	}

	public void processKilled(int processID) throws SafeException {
		try {
			synchronized (m_statQueue) {
				Vector l_callList = new Vector(0);
				// Waiting and Queued calls are skipped. ignoreState true makes even Executing
				// calls fail at once, as their process is gone.
				QueueBrowser l_callBrowser = m_callSession.createBrowser(m_callQueue, "STATUS <> 10 and STATUS <> 5 and PROCESSID = '" + processID + "'"); // ignore waiting  or queued as thos aint on the isoproc
				Enumeration e = l_callBrowser.getEnumeration();
				while (e.hasMoreElements()) {
					Integer i = new Integer(((Message) e.nextElement()).getIntProperty("CALLID"));
					if (!l_callList.contains(i))
						l_callList.add(i);
				}

				try {
					l_callBrowser.close();
				} catch (JMSException jex) {
				}

				Iterator i = l_callList.iterator();
				while (i.hasNext()) {
					killCall(((Integer) i.next()).intValue(), true);
				}
			}
		} catch (Exception ex) {
			throw new SafeQueueException(20, "Error removing call associated with a killed process", ex);
		}
	}

	/*
	 * Sets the object to killed, this will cause the SubmitCaller
	 * to perform the necessary operation on the Isolated Process
	 */
	public void killCall(int callID) throws SafeException {
		killCall(callID, false);
	}

	/**
	 * Fails the call with the given exception
	 * @param callID
	 * @throws SafeException
	 */
	public void removeCall(int callID, SafeException sex) throws SafeException {
		synchronized (m_statQueue) {
			Call call = null;
			try {
				call = getCall(callID);
			} catch (SafeException ex) {
				return;
			}
			sex.setCallName(call.getName());
			call.setException(sex);
			call.setStatus(9);
			callFailed(call);
		}
	}

	public void resourceTimeout(int callID) throws SafeException {
		synchronized (m_statQueue) {
			callSuspect(callID);
			removeDeadCall(callID);
		}

	}

	/*
	 * Removes the call from the queue as the process it was running
	 * on no longer exists
	 */
	public void removeDeadCall(int callID) throws SafeException {
		synchronized (m_statQueue) {
			Call call = null;

			try {
				call = getCall(callID);
			} catch (SafeException e) {
				// can be already moved to archieve
				return;
			}

			// A call still Submitted (12) is retried without using up a retry.
			if (call.getStatus() == 12) {
				call.setStatus(8);
				if (call.getRetryNumber() == 1) {
					QueueManagerStats.INSTANCE.undoRetried();
				}
				callRetry(call);
				return;
			}

			// Calls in Killed, Purge, Waiting or Retry are never retried here. Others retry while
			// getRetryNumber is below getNumberOfRetries.
			if ((call.getStatus() != 16) && (call.getStatus() != 13)
					&& (call.getStatus() != 10) && (call.getStatus() != 8)) {
				if (call.getNumberOfRetries() > 0) {
					if (call.getRetryNumber() < call.getNumberOfRetries()) {
						call.setRetryNumber(call.getRetryNumber() + 1);
						call.setStatus(8);
						callRetry(call); // calls executeCall after
						return;
					}
				}
			} else {
				// to avoid run execute call after calls are queued or waiting and finally failed
				if (call.getStatus() == 10) {
					return;
				}
			}

			SafeException sex = null;

			// The exception shows why the call ended: it was killed, it went suspect with no
			// result, or its process died.
			if (call.getStatus() == 16) {
				sex = new SafeCallException(2, "Call was killed", null);
			} else if (call.getStatus() == 11) {
				// Call suspect due to error removed
				sex = new SafeCallException(10, "Call was removed as it is nolonger running in an Isolated Process and no result was received in SAFE.", null);
			} else {
				sex = new SafeCallException(8, "Call was removed because the process it was attached to died.", null);
			}

			sex.setCallName(call.getName());
			call.setException(sex);
			call.setStatus(9);
			callFailed(call);
			return;
		}
	}

	public void killCall(int callID, boolean ignoreState) throws SafeException {
		// get call from Queue
		Call call = getCall(callID);
		// An executing call is only marked Killed (16) and its process told, and its final result
		// arrives later. Any other call, or any call when ignoreState is true, fails at once.
		if (call.getStatus() == 6 && !ignoreState) {
			// will kill normal executing calls
			call.setStatus(16);
			QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
			setCall(call);

			// send event to Isoproc
			try {
				Properties prop = new Properties();
				prop.setProperty("from", "QUEUE");
				prop.setProperty("dest", "ISOPROC");
				prop.setProperty("pid", call.getProcessID());
				prop.setProperty("cmd", "RESOURCEKILLED");
				prop.setProperty("cid", String.valueOf(callID));
				SubmitCall.send("RESOURCEKILLED:" + callID, prop, JMSPriorities.HIGH);
				db.out("Call executing and killed " + callID, 5);
			} catch (JMSException ex) {
				throw new SafeQueueException(21, "Error sending kill to call", ex);
			}
		} else {
			// call not executing so can be failed
			SafeException sex = new SafeCallException(2, "Call was killed", null);
			sex.setCallName(call.getName());
			call.setException(sex);
			call.setStatus(9);
			callFailed(call); // this will remove Call from the Queue
			db.out("Call failed and Killed " + callID, 5);
		}
	}

	/**
	 * This method is for retry a call that is
	 * in the Waiting queue
	 *
	 * @param callID
	 * @throws SafeException
	 */
	public void nudgeCall(int callID) throws SafeException {
		try {
			processResourceRetry(String.valueOf(callID));
		} catch (Exception ex) {
			throw new SafeQueueException(22, "Error nudging the call", ex);
		}
	}

	/**
	 * This method is for purge a call that is
	 * in any status
	 *
	 * @param callID
	 * @throws SafeException
	 */
	public void purgeCall(int callID) throws SafeException {
		purgeCall(callID, false);
	}

	/**
	 * notFoundFlag only changes the exception, giving a suspect message instead of "Call was
	 * purged".
	 */
	public void purgeCall(int callID, boolean notFoundFlag) throws SafeException {
		Call call = getCall(callID);

		/*
		 * If the call is currently executing
		 * then its purge status will be set,
		 * the assumption is that the MDB
		 * object execution loop will remove
		 * it after it has finished the current
		 * call no mater what the result is
		 * of the call.
		 */
		if (call.getStatus() != 6) {
			// Non-executing calls are set to 21, archived, released, taken off both queues and
			// answered straight away.
			synchronized (m_statQueue) {
				// When purge a call is not executing we mark it as purged
				// and send a message to SyncManager
				call.setStatus(21);
				QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
				QueueManagerStats.INSTANCE.addCall(call);
				removeResource(call);
				removeCall(callID);
				removeFromTimeoutQueue(callID);
				SafeException sex;
				if (notFoundFlag) {
					// Call is suspect due to sync issue
					sex = new SafeCallException(-1, "Call is Suspect due to internal sync issues", null);
				} else {
					// Call is purge
					sex = new SafeCallException(3, "Call was purged", null);
				}
				sex.setCallName(call.getName());
				SafeLogger.log(sex, call.getName() + " - Call Failed", callID);
				call.setException(sex);
				// Records status 21 for the id, replacing the "0" that removeCall stored.
				m_statQueue.put(String.valueOf(call.getId()), String.valueOf(call.getStatus()));
				if (m_statQueue.size() > 50000) {
					clearDownStatsQueue();
				}
				try {
					if (call.getCallType() == 1) {
						// This could happen when a call is SYNC and even it is wait process a reply must be receive
						synchronized(m_syncReplyToTable){
							if (m_syncReplyToTable.containsKey(new Integer(call.getId()))) {
								sendReply((Destination)m_syncReplyToTable.get(new Integer(call.getId())),
										XMLManager.getExceptionResponse(call.getException(), call.getLang()));
							} else {
								// This will move the transaction to the SyncManager
								Properties prop = new Properties();
								prop.setProperty("from", "QUEUE");
								prop.setProperty("dest", "SYNC");
								prop.setProperty("cid", String.valueOf(call.getId()));
								if (call.getReplyTo() != null) {
									prop.setProperty("replyto", call.getReplyTo());
								}
								SubmitCall.send(m_c2xParser.parse(call), prop);
							}
						}
					}
				} catch (javax.jms.JMSException jex) {
				}
			}
		} else {
			// An executing call is marked Purge (13) and kept. callCompleted still accepts its
			// completion because its previous status is Executing.
			call.setStatus(13);
			QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
			setCall(call);
			// need clear associated resource and associated processes with this call
			SystemManager.INSTANCE.getResourceManager().timeoutResourceForCall(call.getId());
			SafeLogger.log("Call was purged but still executing");
		}
	}

	/**
	 * Defalt version of removeCall()
	 * @param callID
	 * @throws SafeException
	 */
	private void removeCall(int callID) throws SafeException {
		removeCall(callID, 0);
	}

	private void removeCall(Call call) throws SafeException {
		removeCall(call.getId(), 0);
	}

	/**
	 * This is call later when size of m_statQueue
	 * needs clear some items; the lowest call ids are removed first
	 */
	public void clearDownStatsQueue() {
		synchronized (m_statQueue) {
			Set s = m_statQueue.keySet();
			String[] sa = (String[]) s.toArray(new String[0]);
			try{
				Arrays.sort(sa, new Comparator() {
					public int compare(Object o1, Object o2) {
						if (Integer.parseInt((String) o1) > Integer.parseInt((String) o2))
							return 1;
						else if (Integer.parseInt((String) o1) < Integer.parseInt((String) o2))
							return -1;
						return 0;
					}
				});
			}catch(NoSuchElementException ex){
			}
			for (int index = 0; index < sa.length; index++) {
				Object o = sa[index];
				m_statQueue.remove(o);
				// Index 39999 is the 40000th key removed.
				if (index >= 39999) {
					return;
				}
			}
		}
	}

	/**
	 * With sequence > 0, only versions below that sequence are consumed, so the newest one is
	 * kept. With sequence 0, the call leaves the queue entirely and its id is first recorded in
	 * m_statQueue, which stops setCall from writing it back.
	 */
	private void removeCall(int callID, int sequence) throws SafeException {
		try {
			synchronized (m_statQueue) {

				QueueReceiver l_callReceiver;
				if (sequence > 0) {
					l_callReceiver = m_callSession.createReceiver(m_callQueue, "CALLID = " + callID + " and SEQUENCE < " + sequence);
				} else {
					m_statQueue.put(String.valueOf(callID), "0");
					if (m_statQueue.size() > 50000) {
						clearDownStatsQueue();
					}
					l_callReceiver = m_callSession.createReceiver(m_callQueue, "CALLID = " + callID);
				}
				Message msg;
				int received = 0;
				// receiveNoWait consumes one matching message per pass; the loop ends when none is
				// left.
				do {
					// Lock,read and remove; ie consume!
					msg = l_callReceiver.receiveNoWait();
					if (msg != null)
						received++;
				} while (msg != null);

				try {
					l_callReceiver.close();
				} catch (javax.jms.JMSException jex) {
				}
			}
		} catch (Exception ex) {
			throw new SafeQueueException(23, "Error removing call from queue", ex);
		}
	}

	/**
	 * Status -1 keeps the current status. The call gets m_responseTimeout and goes back into the
	 * timeout queue to wait for its result.
	 */
	private void callSubReturned(int callID, int status) throws SafeException {
		try {
			Call call = getCall(callID);

			if (call != null) {
				if (status != -1)
					call.setStatus(status);

				QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
				call.setTimeOut(m_responseTimeout);
				addCalltoTimeoutMonitor(call);
				setCall(call);
			}
		} catch (Exception ex) {
			throw new SafeQueueException(24, "Error setting call SubReturn flag", ex);
		}
	}

	/**
	 * Only an Executing (6) call becomes Suspect (11); other statuses are left alone. A call not
	 * on the queue raises SafeQueueException code 25.
	 */
	private void callSuspect(int callID) throws SafeException {
		Call call = null;
		try {
			call = getCall(callID);
		} catch (SafeQueueException sqe) {
			SafeLogger.log("Call went suspect but had already been abandoned or completed: " + callID);
			throw new SafeQueueException(25, "Error setting call suspect flag", sqe);
		}

		try {
			if (call != null && call.getStatus() == 6) {
				call.setStatus(11);
				QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
				SafeLogger.log(null, call.getName() + " - Call Suspect", call.getId());
				setCall(call);
			}
		} catch (Exception ex) {
			SafeLogger.log("Could not add suspect call back to message queue: " + callID);
			throw new SafeQueueException(25, "Error setting call suspect flag", ex);
		}
	}

	/**
	 * Only calls tied to processID are touched. Killed calls are not retried; Suspect calls retry
	 * if retries remain, else fail; Submitted calls retry without using up a retry.
	 */
	private void checkCalls(String processID) throws SafeException {
		try {
			synchronized (m_statQueue) {
				Vector l_callList = new Vector(0);
				// Browses Suspect, Killed and Submitted calls only.
				QueueBrowser l_callBrowser = m_callSession.createBrowser(m_callQueue,
						"STATUS = 11 or STATUS = 16 or STATUS = 12");
				Enumeration e = l_callBrowser.getEnumeration();
				while (e.hasMoreElements()) {
					Integer i = new Integer(((Message) e.nextElement()).getIntProperty("CALLID"));
					if (!l_callList.contains(i))
						l_callList.add(i);
				}

				try {
					l_callBrowser.close();
				} catch (JMSException jex) {
				}

				Iterator i = l_callList.iterator();
				while (i.hasNext()) {
					int f = ((Integer) i.next()).intValue();
					Call c = null;
					try{
					c = getCall(f);
					}catch(SafeException safeEx){
						// call archived
					}

					if (c != null) {
						if (c.getStatus() == 16 && c.getProcessID().equals(processID)) {
							// Call has been killed
							// don't retry, the process has also been killed
							c.setException(new ResourceException(5, "Call was killed", null, null));
							continue;
						} else if (c.getStatus() == 11 && c.getProcessID().equals(processID)) {
							// Call was suspect, retry the call if it can be retried
							if (c.getRetryNumber() >= c.getNumberOfRetries()) {
								// no more retries
								c.setException(new ResourceException(4, "Resource has timed out.", null, null));
								c.setStatus(9);
								callFailed(c);
								continue;
							} else {
								c.setStatus(8);
								c.setRetryNumber(c.getRetryNumber() + 1);
								callRetry(c);
							}
						} else if (c.getStatus() == 12 && c.getProcessID().equals(processID)) {
							// submitted to the process that died, retry the call
							c.setStatus(8);
							callRetry(c);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new SafeQueueException(26, "Error checking for suspect calls", ex);
		}
	}

	/**
	 * Returns the version with the highest SEQUENCE, which setCall keeps current. A negative id
	 * returns null. An id with no message throws SafeQueueException code 27, and callers treat
	 * that exception as "not found".
	 */
	private Call getCall(int callID) throws SafeException {
		if (callID > -1) {
			try {
				synchronized (m_statQueue) {
					QueueBrowser l_callBrowser = m_callSession.createBrowser(m_callQueue, "CALLID = " + callID);
					int l_sequence = 0;
					String l_xmlData = null;

					Enumeration e = l_callBrowser.getEnumeration();
					while (e.hasMoreElements()) {
						TextMessage msg = (TextMessage) e.nextElement();

						if (l_sequence < msg.getIntProperty("SEQUENCE")) {
							l_xmlData = msg.getText();
							l_sequence = msg.getIntProperty("SEQUENCE");
						}
					}

					try {
						l_callBrowser.close();
					} catch (JMSException jex) {
					}

					if (l_xmlData == null)
						throw new SafeQueueException(27, "Call not found :" + callID, null);

					Xml2ClassParser l_x2cParser = new Xml2ClassParser(SystemManager.INSTANCE.getConverter());
					l_x2cParser.parse(l_xmlData, false);

					Call[] calls = l_x2cParser.getCall();

					return calls[0];
				}
			} catch (SafeException sex) {
				throw sex;
			} catch (Exception ex) {
				throw new SafeQueueException(28, "Error find call in queue using its ID", ex);
			}
		} else {
			return null;
		}
	}

	/**
	 * Stores a new version of the call on the call queue. The next SEQUENCE above the highest one
	 * present is sent, then every older version is consumed, so a reader sees one live version per
	 * id afterwards. Example: versions 1 and 2 exist, so version 3 is sent and versions 1 and 2
	 * are removed. Ids already recorded in m_statQueue are not written again.
	 */
	private void setCall(Call call) throws SafeException {
		try {
			int l_sequence = 0;
			int l_found = 0;
			boolean l_flag = false;
			synchronized (m_statQueue) {
				l_flag = m_statQueue.containsKey(String.valueOf(call.getId()));
				if (!l_flag) {
					QueueBrowser l_callBrowser = m_callSession.createBrowser(m_callQueue, "CALLID = " + call.getId());
					Enumeration e = l_callBrowser.getEnumeration();
					while (e.hasMoreElements()) {
						TextMessage msg = (TextMessage) e.nextElement();
						l_found++;

						if (l_sequence < msg.getIntProperty("SEQUENCE"))
							l_sequence = msg.getIntProperty("SEQUENCE");
					}

					try {
						l_callBrowser.close();
					} catch (JMSException jex) {
					}

					// m_callTextMessage is one shared message reused for every write, so it is
					// only touched while m_statQueue is held.
					reset();

					// CALLID, STATUS and PROCESSID are copied into message properties because the
					// browsers and receivers in this class select on them.
					m_callTextMessage.setIntProperty("CALLID", call.getId());
					m_callTextMessage.setIntProperty("SEQUENCE", ++l_sequence);
					m_callTextMessage.setIntProperty("STATUS", call.getStatus());
					m_callTextMessage.setStringProperty("PROCESSID", call.getProcessID());

					m_callTextMessage.setText(m_c2xParser.parse(call));

					// Sent before the older versions are removed below, so the call is never
					// missing from the queue between the two steps.
					m_callSender.send(m_callTextMessage, m_delMode, javax.jms.Message.DEFAULT_PRIORITY, javax.jms.Message.DEFAULT_TIME_TO_LIVE);
				}
				if (l_found > 0) {
					removeCall(call.getId(), l_sequence);
				}
			}
		} catch (Exception ex) {
			throw new SafeQueueException(29, "Error setting the call", ex);
		}
	}

	/*
	 * Fails calls whose timeout has passed and starts RUNAT calls
	 * once their time is due
	 */
	private class TimeoutMonitor implements Runnable {
		private CallSorter m_callSort = null;
		private long m_now = 0;
		// flag for break Wait
		private volatile long newCallTimeOut = -1;

		public TimeoutMonitor() {
			m_callSort = new CallSorter();
		}

		void setNewCallTimeOut(long newCallTimeOut) {
			this.newCallTimeOut = newCallTimeOut;
		}

		long getNewCallTimeOut() {
			return this.newCallTimeOut;
		}

		/**
		 * Each pass moves every due call out of m_timeOutQueue while holding both locks, then
		 * handles them. RunAt calls (24) are started; all others are failed with a timeout
		 * exception.
		 */
		public void run() {
			try {
				while (m_flag) {
					long t = 0;
					boolean rerun = false;
					Vector removeList = new Vector();

					synchronized (m_statQueue) {
						synchronized (m_timeOutQueue) {
							try {
								Collections.sort(m_timeOutQueue, m_callSort);
							} catch (NoSuchElementException ex) {
							}
							Iterator i;
							Call call;

							m_now = System.currentTimeMillis();

							i = m_timeOutQueue.iterator();

							while (i.hasNext()) {
								call = (Call) i.next();

								/*
								 * Get the time since last call
								 * if it is greater than the
								 * current execution time
								 * then execute the call now, else
								 * wait.
								 */
								t = call.getTimeoutin();
								// The break at the first call not yet due assumes the sort puts
								// the earliest timeoutin first.
								if (t <= m_now) {
									// Then call has timed out
									try {
										removeList.add(call);
										i.remove();
									} catch (Exception ex) {
										SafeLogger.log(ex);
									}
								} else
									break;
							}
						}

						if (removeList.size() > 0) {
							for (Iterator i = removeList.iterator(); i.hasNext();) {
								Call call = (Call) i.next();
								if (call.getStatus() == 24) {
									rerun = true;
									processCall(call);
								} else {
									SafeException safeEx;

									// Status 15 and 14 get their own exception texts; any other
									// status counts as a plain timeout.
									if (call.getStatus() == 15) {
										safeEx = new SafeCallException(4, "Call Completed but failed to get a response", null);
									} else if (call.getStatus() == 14) {
										safeEx = new SafeCallException(5, "Call Failed and the reason could not be obtained", null);
									} else {
										safeEx = new SafeCallException(6, "Call has timed out", null);
									}
									removeCall(call.getId(), safeEx);
								}
							}
						}
					}

					// t now holds the due time of the first call still waiting, so the wait lasts
					// until that call is due; for example, due at m_now + 2500 gives a 2500 ms
					// wait. An empty queue, or one emptied by this pass, leaves t at or below zero
					// and falls back to QueueManagerScanTime.
					t -= m_now;
					/*
					 * If the time to check is 0 then this
					 * is either a new call being put on or
					 * re being queued. The timer is set to
					 * the queue manger scan time
					 */
					if (t <= 0) {
						// QueueManagerScanTime must be present and numeric; otherwise the
						// exception ends run() and the monitor stops.
						t = new Long(m_sysMgr.getSysProps().getProperty("QueueManagerScanTime")).longValue();
					}

					// A started RunAt call may have queued a new occurrence, so the queue is
					// scanned again at once rather than waiting.
					if (rerun) {
						rerun = false;
						continue;
					}

					/*
					 * Wait all items in m_timeOutQueue
					 */
					try {
						while (true) {
							synchronized (m_timeOutMonitor) {
								// before call Wait Reset flag to marked new item add to m_timeOutQueue
								this.setNewCallTimeOut(-1);
								m_timeOutMonitor.wait(t);
								// this is the amount of time that can sill be waited to lap the 1 item on the list
								long remainderTO = t - (System.currentTimeMillis() - m_now);

								if (remainderTO <= 0) {
									break;
								} else {
									if (this.getNewCallTimeOut() <= 0) {
										break;
									} else {
										if (remainderTO > this.getNewCallTimeOut()) {
											t = this.getNewCallTimeOut();
										} else {
											t = remainderTO;
										}
									}
								}
							}
						}
					} catch (InterruptedException ie) {}
				}
			} catch (Exception ex) {
				SafeLogger.log(ex);
			}
		}
	}

	/**
	 * A completion is accepted only while the stored call is Executing, or in Purge after having
	 * been Executing. Otherwise it is logged as timed out and dropped.
	 */
	private void callCompleted(Call call) throws SafeException {

		synchronized (m_statQueue) {
			if (call != null) {
				Call oldCall = null;

				try {
					oldCall = getCall(call.getId());
				} catch (SafeException safeException) {
					SafeLogger.log("Call returned as completed but was already abandoned: " + call.getId() + " : " + call.getName());
				}

				if (oldCall != null) {
					if (call.getStatus() == 7) {
						if (oldCall.getStatus() != 6
								&& ((!(oldCall.getPreviousStatus() == 6 && oldCall.getStatus() == 13)) // Completed purged but execute method hasn't yet executed moving to archive
								)
							) {
							SafeLogger.log("Complete message received but call has already timed out:" + call.getId());
						} else {
							try {
								if (call.getRetryNumber() > 0) {
									/*
									 * Call is being completed as it is a
									 * successfully retried
									 */
									QueueManagerStats.INSTANCE.incrementRetryCompleted();
								}
								// The finished time is set only if the process did not report one;
								// the end time is always now.
								if (call.getFinished() == 0) { // should  exist
									call.setCallFinished(System.currentTimeMillis()); //save completed time
								}
								call.setCallEnded(System.currentTimeMillis()); //save final time
								SafeLogger.log("Call Completed : " + call.getId() + " : " + call.getName() + ":" + call.getReceived() + ":" + call.getStarted() + ":" + call.getFinished() + ":" + call.getEnded());
							} catch (Exception ex) {
							}

							try {
								// A SYNC call (type 1) is answered by this instance when the
								// caller's destination was stored here. Otherwise it goes to the
								// SyncManager with dest SYNC.
								if (call.getCallType() == 1) {
									synchronized(m_syncReplyToTable){
										if (m_syncReplyToTable.containsKey(new Integer(call.getId()))) {
											// The call was executed by this instance so respond directly to the caller
											try {
												sendReply((Destination)m_syncReplyToTable.get(new Integer(call.getId())),
														XMLManager.successResponse(call.getResult(), call.getId(), call.getEncodingType()));
											} finally {
												// Removes the entry from the table as it will have its reply by now
												m_syncReplyToTable.remove(new Integer(call.getId()));
											}
										} else {
											// This will move the transaction to the SyncManager
											Properties prop = new Properties();
											prop.setProperty("from", "QUEUE");
											prop.setProperty("dest", "SYNC");
											prop.setProperty("cid", String.valueOf(call.getId()));
											if (call.getReplyTo() != null) {
												prop.setProperty("replyto", call.getReplyTo());
											}
											SubmitCall.send(m_c2xParser.parse(call), prop);
										}
									}
								}
							} catch (javax.jms.JMSException jex) {
								jex.printStackTrace();
							}
							// The reply goes out first; then the call leaves the queue, its
							// resources are checked in and its timeout entry is dropped.
							removeCall(call);
							removeResource(call);
							removeFromTimeoutQueue(call);
							m_statQueue.put(String.valueOf(call.getId()), String.valueOf(call.getStatus()));
							if (m_statQueue.size() > 50000) {
								clearDownStatsQueue();
							}
							QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
							QueueManagerStats.INSTANCE.addCall(call);
						}
					}
				}
			}
		}
	}

	/**
	 * A stored call in Waiting (10) is left to the timeout monitor, and one in Purge (13) is
	 * failed instead of retried. Otherwise resources are released and the call runs again with its
	 * timeout reset. A call not on the queue is only logged.
	 */
	private void callRetry(Call call) throws SafeException {
		if (call != null) {
			Call c = call;
			try {
				synchronized (m_statQueue) {
					c = getCall(call.getId());

					if (c.getStatus() != 10) {
						/*
						 * The call was retried but
						 * had retry occurrences left
						 * so rexecuted
						 */
						removeResource(call);
						QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
						if (c.getStatus() != 13) {
							call.resetTimeout();
							executeCall(call);
						} else {
							call.setStatus(9);
							call.setException(new com.lanlaria.safe.exceptions.SafeCallException(7, "Call has been purged with retries removed", null));
							callFailed(call);
						}
					} else {
						SafeLogger.log("Retry message received but call has already timed out and is waiting to retry:" + call.getId());
					}
				}
			} catch (SafeException safeEx) {
				SafeLogger.log("Retry message received but call has already been abandoned:" + call.getId());
			}
		}
	}

	/*
	 * Call has failed, resolve the resources, reply to the caller
	 * and remove the call from the queue
	 */
	private void callFailed(Call call) throws SafeException {
		callFailed(call, false);
	}

	/**
	 * Does nothing unless the status is Failed (9). ignoreResource true skips checking the
	 * resources back in.
	 */
	private void callFailed(Call call, boolean ignoreResource) throws SafeException {
		if (call != null) {
			if (call.getStatus() == 9) {
				try {
					if (call.getFinished() == 0) { // should  exist
						call.setCallFinished(System.currentTimeMillis()); //save completed time
					}
					// A call that failed while Waiting counts as failed in queue, and as a failed
					// retry only after more than one retry. Other failures count as failed in a
					// function when an exception is set, else as failed by the manager.
					if (call.getPreviousStatus() == 10) {
						QueueManagerStats.INSTANCE.incrementFailedInQ();
						if (call.getRetryNumber() > 1) {
							QueueManagerStats.INSTANCE.incrementRetryFailed();
						}
					} else {
						if (call.getRetryNumber() > 0) {
							QueueManagerStats.INSTANCE.incrementRetryFailed();
						}
						if (call.getException() != null) {
							QueueManagerStats.INSTANCE.incrementFailedInFunc();
						} else {
							QueueManagerStats.INSTANCE.incrementFailedByMgr();
						}
					}
					call.setCallEnded(System.currentTimeMillis());
					// SafeExceptions are translated into the call's language before logging and
					// replying.
					if ( call.getException() instanceof SafeException) {
						call.setException(XMLManager.translateException((SafeException)call.getException(), call.getLang()));
					}
					SafeLogger.log(call.getException(), "Call Failed : " + call.getName() + ":" + call.getReceived() + ":" + call.getStarted() + ":" + call.getFinished() + ":" + call.getEnded(), call.getId());
				} catch (Exception ex) {
				}

				try {
					if (call.getCallType() == 1) {
						synchronized(m_syncReplyToTable){
							if (m_syncReplyToTable.containsKey(new Integer(call.getId()))) {
								// The call was executed by this instance so respond directly to the caller
								try {
									sendReply((Destination)m_syncReplyToTable.get(new Integer(call.getId())),
											XMLManager.getExceptionResponse(call.getException(), call.getLang()));
								} finally {
									// Removes the entry from the table as it will have its reply by now
									m_syncReplyToTable.remove(new Integer(call.getId()));
								}
							} else {
								// This will move the transaction to the SyncManager
								Properties prop = new Properties();
								prop.setProperty("from", "QUEUE");
								prop.setProperty("dest", "SYNC");
								prop.setProperty("cid", String.valueOf(call.getId()));

								if (call.getReplyTo() != null) {
									prop.setProperty("replyto", call.getReplyTo());
								}
								SubmitCall.send(m_c2xParser.parse(call), prop);
							}
						}
					}
				} catch (javax.jms.JMSException jex) {
					jex.printStackTrace();
				}

				synchronized (m_statQueue) {
					removeCall(call);
					if (!ignoreResource) {
						removeResource(call);
					}
					removeFromTimeoutQueue(call);
					m_statQueue.put(String.valueOf(call.getId()), String.valueOf(call.getStatus()));
					if (m_statQueue.size() > 50000) {
						clearDownStatsQueue();
					}
				}
				QueueManagerStats.INSTANCE.addCall(call);
				QueueManagerStats.INSTANCE.stateChanged(call.getPreviousStatus(), call.getStatus());
			}
		}
	}

	/*
	 * Retrieves the function object given
	 * the function type
	 */
	private Function getFunction(int functionType, Call call) {
		Function[] func = call.getFunctions();
		if (func.length > 0) {
			for (int idx = 0; idx < func.length; idx++) {
				if (func[idx].getFunctionType() == functionType)
					return func[idx];
			}
		}
		return null;
	}

	/*
	 * Retreives the resource objects list given a call object
	 */
	private Resource[] getAllRelevantResources(Call call) {
		Function[] func = call.getFunctions();
		Vector res = new Vector();

		if (func.length > 0) {
			for (int idx = 0; idx < func.length; idx++) {
				if (func[idx].getFunctionType() == 5
						|| func[idx].getFunctionType() == 1
						|| func[idx].getFunctionType() == 0
						|| func[idx].getFunctionType() == 3) {

					Resource[] resources = func[idx].getResources();

					for (int k = 0; k < resources.length; k++) {
						res.add(resources[k]);
					}
				}
			}
		}
		return (Resource[]) res.toArray(new Resource[0]);
	}

	/**
	 * Parses call XML from the call topic, runs the calls and replies to JMSReplyTo. The message
	 * is then also passed to processMessage for any command it carries.
	 */
	private void processMessageReceived(javax.jms.Message msg)
	{
		db.out("Message Received", 5);

		TextMessage objMsg = (TextMessage) msg;

		try {
			/*
			 * Check the call is for a safe job
			 */
			String l_data = objMsg.getText();
			if (l_data != null && l_data.indexOf("<SAFE>") > -1) {
				db.out("It is a Call", 5);
				/*
				 * As the call is for a SAFE job load the call XML
				 * into a call object and place the object on the
				 * queue and notify the executer of a new call
				 */
				Xml2ClassParser l_x2cParser = new Xml2ClassParser(SystemManager.INSTANCE.getConverter());

				l_x2cParser.parse(l_data, false);

				Call[] call = l_x2cParser.getCall();
				int[] callIDs = new int[call.length];

				/*
				 * If there is more than one call in a message
				 * then they must all be ASYNC calls. If any of
				 * them is a SYNC call the request is invalid and
				 * will be rejected.
				 */

				if (call.length > 1) {
					/*
					 * Check that none of the calls are SYNC type calls and
					 * discard the call if one is found
					 */
					for (int idx = 0; idx < call.length; idx++) {
						// A message with several calls may hold only ASYNC calls. One SYNC call
						// rejects the whole message before any call runs.
						if (call[idx].getCallType() == 1) {
							throw new SafeQueueException(32, "You can only have multiple ASYNC calls and only one " + "SYNC call per request", null);
						}
					}

					for (int idx = 0; idx < call.length; idx++) {
						if (call[idx].getReplyTo() == null && msg.propertyExists("replyto")) {
							call[idx].setReplyTo(msg.getStringProperty("replyto"));
							db.out("setting replyto to :" + msg.getStringProperty("replyto"), 5);
						} else {
							db.out("Call had reply to :" + call[idx].getReplyTo(), 5);
							db.out("Msg replyto prop set to :" + msg.propertyExists("replyto"), 5);
						}
						/*
						 * If the call has no started time time use the current system time.
						 * The time is used for performance for timing where the call
						 * was submitted from a non internal context
						 */
						if (call[idx].getReceived() == 0)
							call[idx].setCallReceived(System.currentTimeMillis());

						call[idx].addTiming("R:" + System.currentTimeMillis()); // call recieved time

						db.out("Many Call Processing", 5);
						callIDs[idx] = processCall(call[idx]);
						db.out("Many Call Processed", 5);
					}

					// Return the submitted calls
					// all calls are ASYNC
					if (msg.getJMSReplyTo() != null) {
						// One reply lists the ids of all calls in the message.
						sendReply(msg.getJMSReplyTo(),
								XMLManager.getCallIDResponse(callIDs));
					}
				} else {
					/*
					 * If a reply to is set then assign it to the call
					 */
					if (call[0].getReplyTo() == null && msg.propertyExists("replyto")) {
						call[0].setReplyTo(msg.getStringProperty("replyto"));
						db.out("setting replyto to :" + msg.getStringProperty("replyto"), 5);
					} else {
						db.out("Call had reply to :" + call[0].getReplyTo(), 5);
						db.out("Msg replyto prop set to :" + msg.propertyExists("replyto"), 5);
					}

					/*
					 * If the call has no started time time use the current system time.
					 * The time is used for performance for timing where the call
					 * was submitted from a non internal context
					 */
					if (call[0].getReceived() == 0)
						call[0].setCallReceived(System.currentTimeMillis());

					call[0].addTiming("R:" + System.currentTimeMillis()); // call recieved time

					/*
					 * If the JMS job is a retry, the call will have already
					 * been abandoned, don't process the call
					 */
					Call c = null;
					try {
						synchronized (m_statQueue) {
							// A resubmitted call uses its stored copy: Killed becomes Failed so it
							// does not run again, and Waiting or Retry replaces the incoming
							// object. A call not yet on the queue is logged and processed as
							// received.
							c = getCall(call[0].getId());
							/*
							 * If the call is flagged as killed set the status
							 * to failed to prevent it running again.
							 */
							if (c.getStatus() == 16) {
								call[0] = c;
								call[0].setStatus(9);
							} else if (c.getStatus() == 10 || c.getStatus() == 8) {
								/*
								 * If the call is has been found and previously
								 * retired them allow the object to be
								 * processCall'ed
								 */
								call[0] = c;
							}
						}
					} catch (SafeException safeEx) {
						SafeLogger.log("Retry message received but call has already been abandoned:" + call[0].getId());
					}

					db.out("Call Processing", 5);

					callIDs[0] = processCall(call[0]);

					db.out("Call Processed", 5);

					if (call[0].getStatus() != 9) {
						if (msg.getJMSReplyTo() != null) {
							// An ASYNC call (type 0) is answered with its id now. For a SYNC call,
							// the reply destination is kept until callCompleted or callFailed
							// answers it.
							if (call[0].getCallType() == 0) {
								sendReply(msg.getJMSReplyTo(),
										XMLManager.getCallIDResponse(callIDs));
							} else {
								synchronized(m_syncReplyToTable){
									m_syncReplyToTable.put(new Integer(call[0].getId()), msg.getJMSReplyTo());
								}
							}
						}
					} else {
						// A failed call is answered with its exception, or with code 33 when none
						// was set.
						if (msg.getJMSReplyTo() != null) {
							Exception ex = call[0].getException();
							if (ex == null) {
								ex = new SafeQueueException(33, "Call failed during submittion", null);
							}
							sendReply(msg.getJMSReplyTo(),
									XMLManager.getExceptionResponse(ex, null));
						}
					}
				}
			}
			processMessage(msg);
		} catch (Exception ex) {
			db.out("Exception happened " + ex.getMessage(), 5);

			// Any error is returned to JMSReplyTo when one is set.
			try {
				if (msg.getJMSReplyTo() != null) {
					sendReply(msg.getJMSReplyTo(),
							XMLManager.getExceptionResponse(ex, null));
				}
			} catch (SafeException ex1) {
				SafeLogger.log(ex1);
			} catch (JMSException ex1) {
				SafeLogger.log(ex1);
			}

			SafeLogger.log(ex);
		} // catch any other exceotion including java ones.
		catch (Throwable any) {
			System.out.println("Unhandled Exception.");
			any.printStackTrace();
		}
		db.out("All done", 5);
	}

	private void systemMessagesReceived(javax.jms.Message msg) {
		try {
			QueueManagerStats.INSTANCE.addSysMessage();

			processMessage(msg);
		} catch (Exception ex1) {
			SafeLogger.log(ex1);
		}
	}

	private void sendReply(Destination dest, String txt2Send) throws SafeException {
		JMSHelper.sendReply(m_tSession, dest, txt2Send);
	}

	/**
	 * Handles one call message, or passes a non-call message to processMessage. Messages holding
	 * several calls are skipped.
	 */
	public class MessageReceived implements Runnable {
		private Message m_msg;

		public MessageReceived(Message msg) {
			m_msg = msg;
		}

		public void run() {
			TextMessage objMsg = (TextMessage) m_msg;

			try {

				/*
				 * Check the call is for a safe job
				 */
				String l_data = objMsg.getText();

				if (l_data.indexOf("<SAFE>") > -1) {
					/*
					 * As the call is for a SAFE job load the call XML
					 * into a call object and place the object on the
					 * queue and notify the executer of a new call
					 */
					Xml2ClassParser l_x2cParser = new Xml2ClassParser(SystemManager.INSTANCE.getConverter());

					l_x2cParser.parse(l_data, false);

					Call[] call = l_x2cParser.getCall();

					if (call.length <= 1) {
						/*
						 * If a reply to is set then assign it to the call
						 */
						if (m_msg.propertyExists("replyto"))
							call[0].setReplyTo(m_msg.getStringProperty("replyto"));

						/*
						 * Add the call to the Queue manager, the queue manager has
						 * single threaded write lock to the call queue
						 */
						setCall(call[0]);
						processCall(call[0]);
					}
				}
				/*
				 * Otherwise handle it as a system message
				 */
				else {
					processMessage(m_msg);
				}
			} catch (Exception ex) {
				SafeLogger.log(ex);
			}
		}
	}

	/**
	 * Each JNDI name is JNDILocalPrefix followed by the configured name.
	 */
	private void initJMS() throws javax.naming.NamingException, javax.jms.JMSException {
		// Get a context

		Context l_ctx = new InitialContext();
		m_tconFactory = (TopicConnectionFactory) l_ctx.lookup(m_sysMgr.getSysProps().getProperty("JNDILocalPrefix") + m_sysMgr.getSysProps().getProperty("JMSTopicFactoryJNDIName"));

		m_tcon = m_tconFactory.createTopicConnection();

		m_tSession = m_tcon.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

		m_tTopic = (javax.jms.Topic) l_ctx.lookup(m_sysMgr.getSysProps().getProperty("JNDILocalPrefix") + m_sysMgr.getSysProps().getProperty("CallTopicJNDIName"));
		m_tSysTopic = (javax.jms.Topic) l_ctx.lookup(m_sysMgr.getSysProps().getProperty("JNDILocalPrefix") + m_sysMgr.getSysProps().getProperty("SystemTopicJNDIName"));
		m_tSubscriber = m_tSession.createSubscriber(m_tTopic);
		m_tSysSub = m_tSession.createSubscriber(m_tSysTopic);

		m_tcon.start();

		m_callConFactory = (QueueConnectionFactory) l_ctx.lookup(m_sysMgr.getSysProps().getProperty("JNDILocalPrefix") + m_sysMgr.getSysProps().getProperty("JMSQueueFactoryJNDIName"));

		m_callConnection = m_callConFactory.createQueueConnection();

		m_callSession = m_callConnection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

		m_callQueue = (Queue) l_ctx.lookup(m_sysMgr.getSysProps().getProperty("JNDILocalPrefix") + m_sysMgr.getSysProps().getProperty("CallQueueJNDIName"));

		m_callSender = m_callSession.createSender(m_callQueue);

		m_callTextMessage = m_callSession.createTextMessage();

		m_callConnection.start();

		// Poll the call topic and the system topic on their own threads
		new Thread(new Runnable() {
			// The 3000 ms receive timeout lets each poller see m_flag turn false within about 3 s.
			public void run() {
				while (m_flag) {
					Message msg = null;
					try {
						msg = m_tSubscriber.receive(3000);
					} catch (Exception ex) {
                       ex.printStackTrace();
					}
					try {
						// Messages whose "from" is QUEUE or missing are not passed on.
						if (msg != null && (msg.getStringProperty("from") != null && !msg.getStringProperty("from").equals("QUEUE"))) {
							db.out("Call Message", 5);
							onMessage(msg);
						}
					} catch (JMSException ex) {
						SafeLogger.log(ex);
					}
				}
			}
		}).start();

		new Thread(new Runnable() {
			public void run() {
				while (m_flag) {
					Message msg = null;
					try {
						msg = m_tSysSub.receive(3000);
					} catch (Exception ex) {
						Logger.log(ex);
					}
					if (msg != null) {
						db.out("Sys Message", 5);
						systemMessagesReceived(msg);
					}
				}
			}
		}).start();

	}

	/**
	 * The sender and the shared message are rebuilt whenever the received JMS message count is a
	 * multiple of 500, including 0.
	 */
	private void reset() throws javax.jms.JMSException {
		if (QueueManagerStats.INSTANCE.getjmsMessages() % 500 == 0) {
			// Recreate the sender and the message every 500 messages
			try {m_callSender.close();} catch (Exception ex) {}
			m_callTextMessage = null;
			m_callSender = m_callSession.createSender(m_callQueue);
			m_callTextMessage = m_callSession.createTextMessage();
			m_callTextMessage.setJMSDeliveryMode(2);
		}
	}

	/*
	 * Stop JMS connections and close them down
	 */
	public void shutdown() {
		try {
			// Clearing m_flag first ends the polling loops within one receive timeout, and the
			// monitor loop at its next pass, even if closing below fails.
			m_flag = false;

			m_tSubscriber.close();
			m_tSession.close();
			m_tcon.close();

			m_callSender.close();
			m_callSession.close();
			m_callConnection.close();

			synchronized (m_queueMonitorThread) {
				m_queueMonitorThread.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void changeDebugLevel(int dbLvl) {
		db.setDebugLevel(dbLvl);
	}

	public void changeDebugFilter(String dbFlt) {
		db.setFilter(dbFlt);
	}

	public void changeExcludeDebufFilter(String dbFlt) {
		db.setExFilter(dbFlt);
	}

	private volatile boolean m_flag;
}
