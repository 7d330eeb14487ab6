package com.lanlaria.safe.utils.jms;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.listeners.TaskListener;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class JMSClassLoader extends SecureClassLoader implements MessageListener
{
  /**
   * m_jt carries the listener registration and the template for outgoing requests; m_responderjt
   * supplies the requestor that sends them and waits for replies.
   */
  JMSTopic m_jt,m_responderjt;
  /**
   * Holds the names of classes already defined by findClass. An UPDATE for one of these triggers a
   * listener shutdown instead, because a loader cannot define the same class twice.
   */
  ArrayList m_loaded=new ArrayList();
  /**
   * Maps class names to uncompressed bytes. After findClass takes an entry, the entry is replaced
   * by an empty array. getBytes treats that array as a miss (length under 1) and refetches, yet it
   * still blocks a LOAD for the name, because LOAD checks only containsKey.
   */
  Hashtable m_tempStore=new Hashtable();
  /**
   * Used only when m_storeResource is set; canFindResource stores an empty array here as a marker
   * that the resource exists.
   */
  Hashtable m_resourceStore=new Hashtable();
  /**
   * Names whose lookup failed. While m_storeNotFounds is set, a listed name gives null or false
   * without any request; PURGE does not clear this list.
   */
  ArrayList m_notFounds=new ArrayList();
  boolean m_storeResource=false;
  boolean m_storeNotFounds=false;
  TaskListener m_tl;
  Debug db;

  /**
   * Timeout in milliseconds passed to each request; the constructor replaces both defaults from
   * system properties.
   */
  long jmsWaitPeriod=60*1000;
  /**
   * Counts total attempts, not extra retries: with 3, the condition ++cnt < m_retryCount sends
   * requests at cnt 0, 1 and 2, and a value of 0 or 1 still sends one.
   */
  long m_retryCount=3;

  public JMSClassLoader(ClassLoader cl,JMSTopic jt,JMSTopic responderjt,TaskListener tl,Properties prop) throws SafeException
  {
    super(cl);
    db=SafeInternalDebug.getDebug(getClass());

    // Only the exact string "true" enables each cache. The wait and retry values come from system
    // properties instead, and a non-numeric value makes Long.parseLong throw NumberFormatException
    // out of the constructor.
    m_storeResource=prop.getProperty("ClassLoaderCacheAllFiles","false").equals("true");
    m_storeNotFounds=prop.getProperty("ClassLoaderCacheNotFounds","false").equals("true");
    jmsWaitPeriod=Long.parseLong(System.getProperty("ClassLoaderWait","60000"));
    m_retryCount=Long.parseLong(System.getProperty("ClassLoaderRetry","3"));
    db.out("jmsWaitPeriod "+jmsWaitPeriod+" ClassLoaderRetry "+m_retryCount,5);
    m_jt=jt;
    m_tl=tl;
    m_responderjt=responderjt;
    m_jt.setListener(this);

    // Register this package as a URL protocol handler package so "safe:" URLs resolve
    boolean error=true;
    try
    {
      // Appends to an existing handler package list with the "|" separator rather than overwriting
      // it.
      String ss=System.getProperty("java.protocol.handler.pkgs");
      if (ss==null)
        ss="com.lanlaria.safe.utils.jms";
      else
        ss+="|com.lanlaria.safe.utils.jms";
      System.setProperty("java.protocol.handler.pkgs",ss);
      try { new URL("safe:///"); } catch(Exception ee) {  }
      // error stays true only if reading or setting the system property throws; the message is
      // then printed and the exception still propagates.
      error=false;
    }
    finally { if(error) System.out.println("Error setting up JMSURL handler factory. Already registered."); }

    JMSURLConnection.setClassLoader(this);
    db.out("Constructed and registered Classloader V3",5);
  }

  /**
   * Calls getBytes with nostore false, so the cached bytes drop to an empty marker once defined,
   * and with class_resource true, which selects the class store and the "class" request property.
   * A null result becomes ClassNotFoundException, and any other exception is wrapped in one with
   * its cause attached.
   */
  protected Class findClass(String name) throws ClassNotFoundException
  {
    try
    {
      db.out("Finding class "+name,5);
      byte[] buf=getBytes(name,false,true);
      if(buf==null)
        throw(new ClassNotFoundException(name+" Have you uploaded this file to the server?"));
      Class ret=defineClass(name,buf,0,buf.length,(CodeSource)null);
      m_loaded.add(name);
      return ret;
    }
    catch(ClassNotFoundException e) { db.out(e,5); throw e; }
    catch(Exception e) { db.out(e,5); throw new ClassNotFoundException(name,e); }
  }

  protected URL findResource(String resname)
  {
    db.out("Finding resource "+resname,5);
    URL u=null;

    try
    {
      String f=null;

      if(canFindResource(resname))
        f=resname;

      if(f!=null)
        u=new URL(null,"safe:///"+f);
    }
    catch(MalformedURLException mue) { }

    return u;
  }

  /**
   * PURGE empties both byte stores. LOAD caches pushed bytes only for names not yet present, so
   * the first copy wins, and ignores resources unless resource caching is on. Only JMSException is
   * caught, so a bad size property or a non-text message escapes as a runtime exception.
   */
  public synchronized void onMessage(Message msg)
  {
    try
    {
      if(msg.propertyExists("cmd"))
      {
        String msgcmd=msg.getStringProperty("cmd");
        db.out("Received command "+msgcmd,5);
        // Purge all cached classes and resources
        if(msgcmd.equals("PURGE"))
        {
          synchronized(m_tempStore) { m_tempStore.clear(); }
          synchronized(m_resourceStore) { m_resourceStore.clear(); }
        }
        else if(msgcmd.equals("LOAD"))
        {
          if(msg.propertyExists("class"))
          {
            String l_cn=msg.getStringProperty("class");
            db.out("Loading class "+l_cn,5);
            synchronized(m_tempStore)
            {
              if(!m_tempStore.containsKey(l_cn))
              {
                String str=((TextMessage)msg).getText();
                int size=Integer.parseInt(msg.getStringProperty("size"));

                byte[] ubuf=getUncompressedBytesFromJMS(str,size);
                if(ubuf!=null)
                  m_tempStore.put(l_cn,ubuf);
              }
            }
          }
          else if(m_storeResource && msg.propertyExists("resource"))
          {
            String l_cn=msg.getStringProperty("resource");
            db.out("Loading resource "+l_cn,5);
            synchronized(m_resourceStore)
            {
              if(!m_resourceStore.containsKey(l_cn))
              {
                String str=((TextMessage)msg).getText();
                int size=Integer.parseInt(msg.getStringProperty("size"));

                byte[] ubuf=getUncompressedBytesFromJMS(str,size);
                if(ubuf!=null)
                  m_resourceStore.put(l_cn,ubuf);
              }
            }
          }
        }
        else if(msgcmd.equals("UPDATE"))
        {
          if(msg.propertyExists("class"))
          {
            String l_cn=msg.getStringProperty("class");

            db.out("Updating class "+l_cn,5);
            synchronized(m_tempStore)
            {
              // A class already defined cannot be replaced, so the task listener is told to shut
              // the loader down. Otherwise dropping the cached bytes makes the next getBytes
              // request fresh ones.
              if(m_loaded.contains(l_cn))
              {
                m_tl.classLoaderShutdown();
              }
              else
              {
                m_tempStore.remove(l_cn);
              }
            }
          }
          else if(m_storeResource && msg.propertyExists("resource"))
          {
            String l_cn=msg.getStringProperty("resource");
            db.out("Updating resource "+l_cn,5);
            synchronized(m_resourceStore)
            {
              m_resourceStore.remove(l_cn);
            }
          }
        }
      }
    }
    catch(JMSException jex) { jex.printStackTrace(); }
  }

  /**
   * Checks in order: a resource-cache hit returns true, a listed not-found name returns false, and
   * anything else sends a LOOKUP request. A NOTFOUND reply, a timeout after all attempts or any
   * exception returns false and, if enabled, records the name. Any other reply, including one
   * without a cmd property, returns true.
   */
  public synchronized boolean canFindResource(String resourceName)
  {
    db.out("Looking up resource "+resourceName,5);
    boolean hasResource=false;
    boolean isNotFound=false;

    if(m_storeResource)
    {
      synchronized (m_resourceStore)
      {
        if(m_resourceStore.containsKey(resourceName))
        {
          db.out("Resource found in cache",5);
          hasResource=true;
        }
      }
    }
    if(!hasResource)
    {
      if(m_storeNotFounds)
      {
        synchronized(m_notFounds)
        {
          if(m_notFounds.contains(resourceName))
          {
            db.out("File :"+resourceName+" in not found store",5);
            isNotFound=true;
          }
        }
      }
      if(!isNotFound)
      {
        TopicRequestor tr=null;
        try
        {
          TextMessage sendMsg=m_jt.getPrePopulatedMessage();
          sendMsg.setStringProperty("cmd","LOOKUP");
          sendMsg.setStringProperty("resource",resourceName);

          int cnt=0;

          tr=m_responderjt.getRequestor();
          TextMessage receiveMsg=null;
          do
          {
            receiveMsg=(TextMessage)tr.request(sendMsg,jmsWaitPeriod);
            if(receiveMsg==null)
            {
              if(cnt<m_retryCount)
                System.out.println("WARNING! JMS Class Loader Lookup timeout ("+jmsWaitPeriod+" sec) while requesting resource "+resourceName+" trying again");
            }
          }
          while(((++cnt)<m_retryCount) && receiveMsg==null);

          if(receiveMsg==null)
          {
            db.out("WARNING: JMS Class Loader Lookup failed to find resource "+resourceName,5);
            System.out.println("WARNING! JMS Class Loader Lookup failed to find resource "+resourceName);
            if(m_storeNotFounds)
            {
              // Noload case.
              synchronized(m_notFounds)
              {
                m_notFounds.add(resourceName);
              }
            }
          }
          else
          {
            String msgCmd=receiveMsg.getStringProperty("cmd");
            db.out("Requested class from Safe and got response of "+msgCmd,5);
            if(msgCmd!=null && msgCmd.equals("NOTFOUND"))
            {
              if(m_storeNotFounds)
              {
                synchronized(m_notFounds)
                {
                  db.out("Putting :"+resourceName+" into notfound store",5);
                  m_notFounds.add(resourceName);
                }
              }
            }
            else
            {
              if(m_storeResource)
              {
                synchronized(m_resourceStore)
                {
                  // Stores only an empty marker, since this reply is not read for content;
                  // getBytes sees length 0 and fetches the bytes.
                  m_resourceStore.put(resourceName,new byte[0]);
                }
              }
              hasResource=true;
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          if(m_storeNotFounds)
          {
            synchronized(m_notFounds)
            {
              m_notFounds.add(resourceName);
            }
          }
        }
        finally
        {
          try { if(tr!=null) tr.closeLocal(); } catch(Exception e2) {  System.out.println("WARNING! Could not close TopicRequestor Fully"+e2.getMessage()); }
        }
      }
    }
    return hasResource;
  }

  /**
   * nostore true leaves cached class bytes in place, while false swaps them for an empty marker
   * after returning them. class_resource chooses the class store and "class" property over the
   * resource store and "resource" property. A name on the not-found list returns null even when a
   * cached copy was found.
   */
  public synchronized byte[] getBytes(String cn,boolean nostore,boolean class_resource)
  {
    byte[] ret=null;

    db.out("Retrieving bytes for "+cn,5);
    if(class_resource)
    {
      synchronized(m_tempStore)
      {
        if(m_tempStore.containsKey(cn))
        {
          db.out("Bytes found in cache",5);
          ret=(byte[])m_tempStore.get(cn);
          if(!nostore)
            m_tempStore.put(cn,new byte[0]);
        }
        else
          db.out("Bytes not in store",5);
      }
    }
    else if(m_storeResource)
    {
      synchronized(m_resourceStore)
      {
        if(m_resourceStore.containsKey(cn))
        {
          db.out("Resource bytes out of store",5);
          ret=(byte[])m_resourceStore.get(cn);
        }
        else
          db.out("Resource bytes not found in store",5);
      }
    }
    boolean isNotFound=false;
    if(m_storeNotFounds)
    {
      synchronized(m_notFounds)
      {
        if(m_notFounds.contains(cn))
        {
          db.out("File :"+cn+" in not found store",5);
          isNotFound=true;
        }
      }
    }
    if(isNotFound)
      return null;

    // An empty array counts as a miss, so the markers left by findClass and canFindResource lead
    // to a CLASS request here.
    if(ret==null || ret.length<1)
    {
      TopicRequestor tr=null;
      try
      {
        TextMessage sendMsg=m_jt.getPrePopulatedMessage();
        String str=null;
        int size=0;
        sendMsg.setStringProperty("cmd","CLASS");
        if(class_resource)
          sendMsg.setStringProperty("class",cn);
        else
          sendMsg.setStringProperty("resource",cn);

        int cnt=0;

        tr=m_responderjt.getRequestor();
        TextMessage receiveMsg=null;

        do
        {
          receiveMsg=(TextMessage)tr.request(sendMsg,jmsWaitPeriod);
          if(receiveMsg==null)
          {
            if(cnt<m_retryCount)
              System.out.println("WARNING! JMS Class Loader Lookup timeout ("+jmsWaitPeriod+" sec) while requesting resource "+cn+" trying again");
          }
        }
        while(((++cnt)<m_retryCount) && receiveMsg==null);

        if(receiveMsg==null)
        {
          db.out("WARNING: JMS Class Loader failed to find resource "+cn,5);
          System.out.println("WARNING! JMS Class Loader failed to find resource "+cn);
          if(m_storeNotFounds)
          {
            // Noload case.
            synchronized(m_notFounds)
            {
              m_notFounds.add(cn);
            }
          }
          ret=null;
        }
        else
        {
          String msgCmd=receiveMsg.getStringProperty("cmd");
          db.out("Requested class from Safe and got response of "+msgCmd,5);
          if(msgCmd!=null && msgCmd.equals("NOTFOUND"))
          {
            if(m_storeNotFounds)
            {
              synchronized(m_notFounds)
              {
                db.out("Putting :"+cn+" into notfound store",5);
                m_notFounds.add(cn);
              }
            }
            ret=null;
          }
          else
          {
            str=receiveMsg.getText();
            size=Integer.parseInt(receiveMsg.getStringProperty("size"));

            // The reply text is Base64 zip data, and size is its uncompressed length. If decoding
            // yields null and the bytes are to be cached, Hashtable.put throws
            // NullPointerException. The catch below then returns null and records the name.
            ret=getUncompressedBytesFromJMS(str,size);
            if(class_resource)
            {
              db.out("Storing bytes",5);
              synchronized(m_tempStore) { m_tempStore.put(cn,ret); }
            }
            else if(m_storeResource)
            {
              synchronized(m_resourceStore) { m_resourceStore.put(cn,ret); }
            }
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        if(m_storeNotFounds)
        {
          synchronized(m_notFounds)
          {
            m_notFounds.add(cn);
          }
        }
        ret=null;
      }
      finally
      {
        try { if(tr!=null) tr.closeLocal(); } catch(Exception e2) {  System.out.println("WARNING! Could not close TopicRequestor Fully"+e2.getMessage()); }
      }
    }
    return ret;
  }


  /**
   * Decodes the Base64 text, opens the first zip entry and copies it byte by byte into an array of
   * the declared size. A null string or an IOException gives null. An entry shorter than size
   * leaves trailing zeros; a longer one throws ArrayIndexOutOfBoundsException, which this catch
   * does not handle.
   */
  private byte[] getUncompressedBytesFromJMS(String sb,int size)
  {
    try
    {
      String s=sb;
      if(s==null)
        return null;
      byte[] buf=Base64Coder.decode(s);
      ByteArrayInputStream bi=new ByteArrayInputStream(buf,0,buf.length);
      ZipInputStream zin=new ZipInputStream(bi);
      zin.getNextEntry();
      int sz=size;
      byte[] fbuf=new byte[sz];
      int pos=0;
      int read=0;
      while((read=zin.read())!=-1)
      {
        fbuf[pos++]=(byte)read;
      }
      zin.closeEntry();
      zin.close();
      bi.close();
      return fbuf;
    }
    catch(IOException x) { return null; }
  }
}
