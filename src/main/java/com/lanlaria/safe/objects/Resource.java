package com.lanlaria.safe.objects;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Internally SAFE specific use only.
 */
public class Resource
        implements Serializable, Cloneable {

    /**
     * Serializable description of a target host and port, with retry, timeout, pause and process
     * bookkeeping. The no-argument constructor leaves name and host null. The two shorter
     * constructors set protocol to TCP and local port to 0.
     */
    private static final String INTERNALVERSION = "1.2";
    private Vector params;
    private String name, host;
    private int srvport, lclport;
    private int protocol;
    private long lastAccessed, timeOut, connectTimeOut;
    private int numConnectRetries;
    private long responseTimeOut;
    private int retryNum, numRetries;
    private long retryAt;
    private int maxConn, conn;
    private int ID;
    private Vector callID;
    private long timeoutin = 0;
    private boolean pause = false;
    private boolean isPauseable = true;
    private int processLevel = 0;
    /**
     * Stays -1 until setProcessID is called.
     */
    private int processID = -1;
    private boolean blocked = false;
    private boolean flagParent = false;
    private String groupPath = "";
    /**
     * parent and fullProcessID stay null until set. toXML writes a null parent as an empty string.
     */
    private String parent = null;
    private String fullProcessID = null;
    private boolean unmanaged = false;
    private boolean timedout = false;
    /**
     * Protocol constant for TCP.
     */
    public final static int TCP = 0;
    /**
     * Protocol constant for UDP.
     */
    public final static int UDP = 1;
    /**
     * Protocol constant for ICMP.
     */
    public final static int ICMP = 2;
    /**
     * Printed by toString.
     */
    private static String version = "AXiOSS SAFE Resource Version 6.3.0.3";

    /**
     * Resource
     */
    public Resource() {
        params = new Vector();
        callID = new Vector();
    }

    /**
     * Creates a new Resource and sets the parameters for this Resource attempt.
     * @param name String
     * @param resourceName TCP/UDP hostname of resource to attempt to connect to.
     * @param srvport TCP/UDP port of resource to attempt to connect to.
     * @param lclport int local port
     * @param protocol int Either Resource.TCP, Resource.UDP, or Resource.ICMP
     * @param params Vector
     */
    public Resource(String name, String resourceName, int srvport, int lclport, int protocol, Vector params) {
        this.name = name;
        this.host = resourceName;
        this.srvport = srvport;
        this.lclport = lclport;
        this.protocol = protocol;
        // The given Vector is stored, not copied, so later changes by the caller show in this
        // Resource. Passing null leaves params null, and addParameter and fullClone then throw.
        this.params = params;
        this.callID = new Vector();
    }

    /**
     * Constructor for Resource
     *
     * @param name String
     * @param resourceName String
     * @param port int
     * @param params Vector
     */
    public Resource(String name, String resourceName, int port, Vector params) {
        this.name = name;
        this.host = resourceName;
        this.srvport = port;
        this.lclport = 0;
        this.protocol = this.TCP;
        this.params = params;
        this.callID = new Vector();
    }

    /**
     * Creates a new Resource with the resourceName set to the hostname of the TCP socket to be opened.
     * @param resourceName String Hostname of the TCP socket to be opened.
     * @param port int Server port of the TCP socket to be opened.
     */
    public Resource(String resourceName, int port) {
        this.name = "";
        this.host = resourceName;
        this.srvport = port;
        this.lclport = 0;
        this.protocol = this.TCP;
        this.params = new Vector();
        this.callID = new Vector();
    }

    public String getParent() {
        return this.parent;
    }

    /**
     * setParent
     *
     * @param parent String
     */
    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getGroupPath() {
        return this.groupPath;
    }

    /**
     * setGroupPath
     *
     * @param groupPath String
     */
    public void setGroupPath(String groupPath) {
        this.groupPath = groupPath;
    }

    /**
     * getProcessLevel
     *
     * @return int
     */
    public int getProcessLevel() {
        return this.processLevel;
    }

    /**
     * setProcessLevel
     *
     * @param processLevel int
     */
    public void setProcessLevel(int processLevel) {
        this.processLevel = processLevel;
    }

    /**
     * getProcessID
     *
     * @return int
     */
    public int getProcessID() {
        return this.processID;
    }

    public String getFullProcessID() {
        return this.fullProcessID;
    }

    /**
     * setFullProcessID
     *
     * @param fullProcessID String
     */
    public void setFullProcessID(String fullProcessID) {
        this.fullProcessID = fullProcessID;
    }

    /**
     * setProcessID
     *
     * @param processID int
     */
    public void setProcessID(int processID) {
        this.processID = processID;
    }

    /**
     * isPaused
     *
     * @return boolean
     */
    public boolean isPaused() {
        return this.pause;
    }

    /**
     * setPaused
     *
     * @param pause boolean
     */
    public void setPaused(boolean pause) {
        this.pause = pause;
    }

    /**
     * isBlocked
     *
     * @return boolean
     */
    public boolean isBlocked() {
        return this.blocked;
    }

    /**
     * setBlocked
     *
     * @param blocked boolean
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * removeCallID
     *
     * @param callID int
     */
    public void removeCallID(int callID) {
        // Boxing to Integer selects Vector.remove(Object). That removes the first matching call
        // ID, not the element at that index. Removing an ID that is not present does nothing.
        this.callID.remove(new Integer(callID));
    }

    /**
     * removeAllCalls
     */
    public void removeAllCalls() {
        this.callID.clear();
    }

    /**
     * setCalls
     *
     * @param callID Vector
     */
    public void setCalls(Vector callID) {
        // Stores the caller's Vector itself. With null, getCallID returns 0, while toXML and clone
        // throw.
        this.callID = callID;
    }

    /**
     * Returns pauseability of this Resource.
     * @return boolean
     */
    public boolean isPauseable() {
        return this.isPauseable;
    }

    /**
     * Sets the pauseability of this Resource.
     * @param pauseable boolean
     */
    public void setPauseable(boolean pauseable) {
        this.isPauseable = pauseable;
    }

    /**
     * Set the timeoutin time in milliseconds.
     * @param timeoutin long
     */
    public void setTimeoutin(long timeoutin) {
        this.timeoutin = timeoutin;
    }

    /**
     * Returns the timeout in time in milliseconds.
     * @return long
     */
    public long getTimeoutin() {
        return this.timeoutin;
    }

    /**
     * setConnectTimeOut
     *
     * @param connectTimeOut long
     */
    public void setConnectTimeOut(long connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    /**
     * getConnectTimeOut
     *
     * @return long
     */
    public long getConnectTimeOut() {
        return this.connectTimeOut;
    }

    /**
     * setResponseTimeOut
     *
     * @param responseTimeOut long
     */
    public void setResponseTimeOut(long responseTimeOut) {
        this.responseTimeOut = responseTimeOut;
    }

    /**
     * getResponseTimeOut
     *
     * @return long
     */
    public long getResponseTimeOut() {
        return this.responseTimeOut;
    }

    /**
     * setCallID
     *
     * @param callID int
     */
    public void setCallID(int callID) {
        // Appends, so IDs keep insertion order and duplicates are kept. getCallID returns the
        // oldest.
        this.callID.add(new Integer(callID));
    }

    /**
     * getCallID
     *
     * @return int
     */
    public int getCallID() {
        // Returns 0 for a null or empty list, so a stored ID of 0 looks the same as no ID.
        if ((callID != null) && (callID.size() != 0)) {
            return ((Integer) callID.get(0)).intValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Sets the name to be associated with this resource.
     * @param name String
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the resource name associated with this Resource.<br>
     * In SAFE the resource name is the target host.
     * @param name String
     */
    public void setResourceName(String name) {
        this.host = name;
    }

    /**
     * Set the server socket port associated with this Resource.<br>
     * In SAFE the server socket port is the port to call into.
     * @param port int
     */
    public void setServerPort(int port) {
        this.srvport = port;
    }

    /**
     * Set the local port associated with this Resource.
     * @param port int
     */
    public void setLocalPort(int port) {
        this.lclport = port;
    }

    /**
     * Set the protocol associated with this Resource.<br>
     * Valid constants are:<br>
     * Resource.TCP - TCP protocol<br>
     * Resource.UDP - UDP protocol<br>
     * Resource.ICMP - ICMP protocol
     * @param protocol int
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /**
     * Set the parameters associated with the protocol.
     * @param params Vector
     */
    public void setParameters(Vector params) {
        this.params = params;
    }

    /**
     * Set the internal last accessed information.
     */
    public void setLastAccesed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    /**
     * Set the timeout in millisceconds for this resource.
     * @param timeOut long
     */
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * setRetryNumber
     *
     * @param retryNum int
     */
    public void setRetryNumber(int retryNum) {
        this.retryNum = retryNum;
    }

    /**
     * setNumberOfRetries
     *
     * @param numRetries int
     */
    public void setNumberOfRetries(int numRetries) {
        this.numRetries = numRetries;
    }

    /**
     * setNumberConnectRetries
     *
     * @param numConnectRetries int
     */
    public void setNumberConnectRetries(int numConnectRetries) {
        this.numConnectRetries = numConnectRetries;
    }

    /**
     * setRetryAt
     *
     * @param retryAt long
     */
    public void setRetryAt(long retryAt) {
        this.retryAt = retryAt;
    }

    /**
     * setMaximumNumberOfConnections
     *
     * @param maxConn int
     */
    public void setMaximumNumberOfConnections(int maxConn) {
        this.maxConn = maxConn;
    }

    /**
     * setConnections
     *
     * @param conn int
     */
    public void setConnections(int conn) {
        this.conn = conn;
    }

    /**
     * getMaximumNumberOfConnections
     *
     * @return int
     */
    public int getMaximumNumberOfConnections() {
        return this.maxConn;
    }

    /**
     * getConnections
     *
     * @return int
     */
    public int getConnections() {
        return this.conn;
    }

    /**
     * getLastAccessed
     *
     * @return long
     */
    public long getLastAccessed() {
        return this.lastAccessed;
    }

    /**
     * getTimeOut
     *
     * @return long
     */
    public long getTimeOut() {
        return this.timeOut;
    }

    /**
     * Returns the number of retries allowed for this resource.
     * @return int
     */
    public int getNumberOfRetries() {
        return this.numRetries;
    }

    /**
     * getNumberConnectRetries
     *
     * @return int
     */
    public int getNumberConnectRetries() {
        return this.numConnectRetries;
    }

    /**
     * Returns the current retry number for this resource.
     * @return int
     */
    public int getRetryNumber() {
        return this.retryNum;
    }

    /**
     * Returns the retry at time for this resource.
     * @return long
     */
    public long getRetryAt() {
        return this.retryAt;
    }

    /**
     * getName
     *
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the resource name for this Resource target.
     * @return String
     */
    public String getResourceName() {
        return this.host;
    }

    /**
     * getServerPort
     *
     * @return int
     */
    public int getServerPort() {
        return this.srvport;
    }

    /**
     * Gets the local socket port for this Resource target.
     * @return int
     */
    public int getLocalPort() {
        return this.lclport;
    }

    /**
     * Returns the protocol type for this Resource.
     * Use:<br>
     * Resource.TCP<br>
     * Resource.UDP<br>
     * Resource.ICMP
     * @return int
     */
    public int getProtocol() {
        return this.protocol;
    }

    /**
     * getParameters
     *
     * @return Vector
     */
    public Vector getParameters() {
        return this.params;
    }

    /**
     * Adds a single parameter to this Resource.
     * @param obj Object
     */
    public void addParameter(Object obj) {
        // Throws if params is null.
        this.params.add(obj);
    }

    public int getID() {
        return this.ID;
    }

    /**
     * setID
     *
     * @param ID int
     */
    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * Sets whether this resource is unmanaged.
     * @param flag boolean
     */
    public void setUnManaged(boolean flag) {
        this.unmanaged = flag;
    }

    /**
     * isUnManaged
     *
     * @return boolean
     */
    public boolean isUnManaged() {
        return this.unmanaged;
    }

    /**
     * getCallVector
     *
     * @return Vector
     */
    public Vector getCallVector() {
        // Returns the live list, so changes made through it change this Resource.
        return this.callID;
    }

    /**
     * isParent
     *
     * @return boolean
     */
    public boolean isParent() {
        return this.flagParent;
    }

    /**
     * setParentFlag
     *
     * @param flagParent boolean
     */
    public void setParentFlag(boolean flagParent) {
        this.flagParent = flagParent;
    }

    /**
     * isTimedout
     *
     * @return boolean
     */
    public boolean isTimedout() {
        return this.timedout;
    }

    /**
     * setTimedout
     *
     * @param timedout boolean
     */
    public void setTimedout(boolean timedout) {
        this.timedout = timedout;
    }

    /**
     * Returns a String representation of this Resource object.
     * @return String
     */
    public String toString() {
        String dOut = "";
        dOut = "Version =" + this.version + "\n";
        dOut += "Name=" + this.name + "\n";
        dOut += "Call ID=" + this.callID + "\n";
        dOut += "Res ID=" + this.ID + "\n";
        dOut += "Target=" + this.host + "\n";
        dOut += "Server Port=" + this.srvport + "\n";
        dOut += "Local Port=" + this.lclport + "\n";
        // Any value other than TCP or UDP prints as ICMP here, while toXML writes an empty
        // PROTOCOL for it.
        dOut += "Protocol=" + ((this.protocol == TCP) ? "TCP" :
                ((this.protocol == UDP) ? "UDP" : "ICMP")) + "\n";
        dOut += "Last Access=" + this.lastAccessed + "\n";
        dOut += "Time Out=" + this.timeOut + "\n";
        dOut += "Timeout in=" + this.timeoutin + "\n";
        dOut += "Current Number of Retries=" + this.retryNum + "\n";
        dOut += "Num Retries Allowed=" + this.numRetries + "\n";
        dOut += "Max Conns=" + this.maxConn + "\n";
        dOut += "Num Connect Retries=" + this.numConnectRetries + "\n";
        dOut += "Connection=" + this.conn + "\n";
        dOut += "Is Pauseable=" + this.isPauseable + "\n";
        dOut += "Is Paused=" + this.pause + "\n";
        dOut += "Is Blocked=" + this.blocked + "\n";
        dOut += "Is UnManaged=" + this.unmanaged + "\n";
        dOut += "Connection TimeOut=" + this.connectTimeOut + "\n";
        dOut += "Response TimeOut=" + this.responseTimeOut + "\n";
        dOut += "Process Level=" + this.processLevel + "\n";
        dOut += "Process ID=" + this.processID + "\n";
        dOut += "Full Process ID=" + this.fullProcessID + "\n";
        // params can be null, for example after setParameters(null). The NullPointerException is
        // caught and reported as zero parameters.
        try {
            dOut += "Parameters = " + this.params.size() + "\n";
        } catch (Exception ex) {
            dOut += "Parameters = 0\n";
        }

        return dOut;
    }

    /**
     * toXML
     *
     * @return String
     */
    public String toXML() {
        return toXML("");
    }

    /**
     * Returns XML representation of this Resource.
     * @return String
     */
    public String toXML(String tabs) {
        StringBuffer strBuf = new StringBuffer();
        // A null name, target, group path or parent is written as an empty string. The other
        // values are primitives and always present. Passing "\t" as tabs adds one tab to every
        // line, so the element can sit inside an outer one.
        strBuf.append(tabs).append("<RESOURCE NAME=\"").append(escapeXml((getName() == null) ? "" : getName())).append("\" UNMANAGED=\"").append(this.isUnManaged()).append("\">\n");
        strBuf.append(tabs).append("\t<TARGET VALUE=\"").append(escapeXml((getResourceName() == null) ? "" : getResourceName())).append("\"/>\n");
        strBuf.append(tabs).append("\t<SERVERPORT VALUE=\"").append(getServerPort()).append("\"/>\n");
        strBuf.append(tabs).append("\t<LOCALPORT VALUE=\"").append(getLocalPort()).append("\"/>\n");
        strBuf.append(tabs).append("\t<TIMEOUT VALUE=\"").append(getTimeOut()).append("\"/>\n");
        strBuf.append(tabs).append("\t<CONNECTTIMEOUT VALUE=\"").append(this.getConnectTimeOut()).append("\"/>\n");
        strBuf.append(tabs).append("\t<RESPONSETIMEOUT VALUE=\"").append(this.getResponseTimeOut()).append("\"/>\n");
        strBuf.append(tabs).append("\t<MAXCONNECTIONS VALUE=\"").append(getMaximumNumberOfConnections()).append("\"/>\n");
        strBuf.append(tabs).append("\t<RETRIES VALUE=\"").append(getNumberOfRetries()).append("\"/>\n");
        strBuf.append(tabs).append("\t<PROTOCOL VALUE=\"");
        switch (getProtocol()) {
            case Resource.TCP:
                strBuf.append("TCP");
                break;
            case Resource.UDP:
                strBuf.append("UDP");
                break;
            case Resource.ICMP:
                strBuf.append("ICMP");
                break;
            default:
                strBuf.append("");
        }
        strBuf.append("\"/>\n");
        Vector cID = getCallVector();
        Iterator i = cID.iterator();
        while (i.hasNext()) {
            // One CALLID element per stored call ID, in list order.
            strBuf.append(tabs).append("\t<CALLID VALUE=\"").append(((Integer) i.next())).append("\"/>\n");
        }
        strBuf.append(tabs).append("\t<CONNECTIONS VALUE=\"").append(getConnections()).append("\"/>\n");
        strBuf.append(tabs).append("\t<GROUPPATH VALUE=\"").append(escapeXml((getGroupPath() == null) ? "" : getGroupPath())).append("\"/>\n");
        strBuf.append(tabs).append("\t<ID VALUE=\"").append(getID()).append("\"/>\n");
        strBuf.append(tabs).append("\t<LASTACCESSED VALUE=\"").append(getLastAccessed()).append("\"/>\n");
        strBuf.append(tabs).append("\t<CONNECTRETIRES VALUE=\"").append(getNumberConnectRetries()).append("\"/>\n");
        strBuf.append(tabs).append("\t<PROCESSID VALUE=\"").append(getProcessID()).append("\"/>\n");
        strBuf.append(tabs).append("\t<PROCESSLEVEL VALUE=\"").append(getProcessLevel()).append("\"/>\n");
        strBuf.append(tabs).append("\t<RETRYAT VALUE=\"").append(getRetryAt()).append("\"/>\n");
        strBuf.append(tabs).append("\t<RETRYNUMBER VALUE=\"").append(getRetryNumber()).append("\"/>\n");
        strBuf.append(tabs).append("\t<TIMEOUTIN VALUE=\"").append(getTimeoutin()).append("\"/>\n");
        strBuf.append(tabs).append("\t<BLOCKED VALUE=\"").append(isBlocked()).append("\"/>\n");
        strBuf.append(tabs).append("\t<PAUSEABLE VALUE=\"").append(isPauseable()).append("\"/>\n");
        strBuf.append(tabs).append("\t<PAUSED VALUE=\"").append(isPaused()).append("\"/>\n");
        strBuf.append(tabs).append("\t<PARENT VALUE=\"").append(escapeXml((getParent() == null) ? "" : getParent())).append("\"/>\n");
        strBuf.append(tabs).append("</RESOURCE>\n");
        return strBuf.toString();
    }

    private static String escapeXml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
   * Returns a clone of this object with its own copy of the call ID list.<br>
   * The parameters are shared with this Resource; use fullClone() for a deep copy.
   * @return Object New reference to this Resource object.
   */
    public Object clone() {
        try {
            // super.clone copies fields shallowly. The call ID list is copied, so adding or
            // removing calls on the clone leaves this one untouched, but params is still the same
            // Vector. Since this class implements Cloneable, the catch below is not reached.
            Resource tmpRce = (Resource) super.clone();
            tmpRce.callID = (Vector) this.callID.clone();
            return tmpRce;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Returns a complete deep copy of this Resource.
     * @return Object
     */
    public Object fullClone() {
        try {
            Resource tmpRce = (Resource) super.clone();
            tmpRce.callID = (Vector) this.callID.clone();
            // Every parameter must be a Parameter, or toArray throws ArrayStoreException. A null
            // params throws NullPointerException. Each element is replaced by its own clone()
            // result in a new Vector of the same size.
            Parameter[] paramArray = (Parameter[]) this.getParameters().toArray(new Parameter[0]);
            Vector copy = new Vector(paramArray.length);
            for (int i = 0; i < paramArray.length; i++) {
                copy.add((Parameter) paramArray[i].clone());
            }
            tmpRce.setParameters(copy);
            return tmpRce;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
