package com.lanlaria.safe.objects;

/**
 * Class for internal tracking of SAFE_Lite process status.
 */
public class ProcessStatusObject {
  /**
   * Status snapshot for one process on one node. Error text and stack start as empty strings, not
   * null.
   */
  private int m_processid, m_originalid;
  private String m_nodeid;
  private int m_status;
  private String m_errormsg = "";
  private String m_stack = "";
  private long m_lastpinged;
  private long m_tm, m_fm;
  /**
   * ProcessStatusObject
   *
   * @param nid String
   * @param pid int
   * @param oid int
   */
  public ProcessStatusObject(String nid, int pid, int oid) {
    this.m_processid = pid;
    this.m_originalid = oid;
    this.m_nodeid = nid;
    // A process that is never pinged ages from when this object was created.
    this.m_lastpinged = System.currentTimeMillis();
  }

  /**
   * ping
   */
  public void ping(long tm, long fm) {
    // Both memory values are replaced together, and the ping time is refreshed on every call.
    this.m_tm = tm;
    this.m_fm = fm;
    this.m_lastpinged = System.currentTimeMillis();
  }
  
 
  /**
   * Records the error message and stack trace of an exception in the process.
   *
   * @param errorMsg String
   * @param stack String
   */
  public void exceptionHappend(String errorMsg, String stack) {
    this.m_errormsg = errorMsg;
    this.m_stack = stack;
  }
  
  public void setStatus(int status) {
    // Status stays 0 until this is called.
    this.m_status = status;
  }

  

  /**
   * getProcessID
   *
   * @return int
   */
  public int getProcessID() {
    return m_processid;
  }

  /**
   * getOriginalID
   *
   * @return int
   */
  public int getOriginalID() {
    return m_originalid;
  }

  /**
   * getNodeID
   *
   * @return String
   */
  public String getNodeID() {
    return m_nodeid;
  }

  /**
   * Returns <br>
   * the last time in milliseconds that the process was pinged, or<br>
   * the time in milliseconds of when this object was created.
   *
   * @return long
   */
  public long getLastPinged() {
    return m_lastpinged;
  }

  /**
   * getStack
   *
   * @return String
   */
  public String getStack() {
    return m_stack;
  }

  /**
   * getErrorMsg
   *
   * @return String
   */
  public String getErrorMsg() {
    return m_errormsg;
  }

  /**
   * getStatus
   *
   * @return int
   */
  public int getStatus() {
    return this.m_status;
  }

  /**
   * getFreeMemory
   *
   * @return long
   */
  public long getFreeMemory() {
    return m_fm;
  }

  /**
   * getTotalMemory
   *
   * @return long
   */
  public long getTotalMemory() {
    return m_tm;
  }

}
