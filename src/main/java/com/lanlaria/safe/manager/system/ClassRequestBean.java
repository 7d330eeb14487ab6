package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.FunctionJarClassLoader;
import com.lanlaria.safe.objects.FileJarInfo;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.utils.Base64Coder;
import com.lanlaria.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Serves the class channel. The isolated processes' JMSClassLoader asks it for class and resource
 * bytes (CLASS) and for whether a resource exists (LOOKUP); SystemManager tells it of uploaded
 * files (UPDATED), asks it to rescan its folders (RESCAN) and asks for its statistics (STATUS) and
 * the versions of the jars it serves (VERSIONS). Answers come from the server's function class
 * loader chain (SafeDeviceDirectory, then SafeWorkerWorkDirectory and the jars added to it).
 */
public class ClassRequestBean
  implements MessageListener
{
  private ClassLoader m_cl;
  private JMSTopic m_jt;
  private Debug m_db = null;
  // jar and zip files found in the served folders, in the order they were found
  private ArrayList m_jars = new ArrayList();
  private long m_bytesSent = 0;
  private long m_bytesCompressed = 0;
  private long m_filesRequested = 0;

  public ClassRequestBean(ClassLoader cl) throws SafeException
  {
    m_db = SafeInternalDebug.getDebug(getClass());
    m_cl = cl;
    rescan();
    m_jt = new JMSTopic();

    // Only requests for this server are taken, as in ResourceJMSBean.
    m_jt.init(SystemSettings.getSystemProperty("JNDILocalPrefix", "") + SystemSettings.getSystemProperty("ClassChannelJNDIName"),
              "sid = '" + SystemSettings.getSystemProperty("SafeServerName") + "'", this);
    m_jt.createPublisher();
    m_jt.setSystemID(SystemSettings.getSystemProperty("SafeServerName"));
  }

  public void tear() {
    m_jt.tear();
  }

  public void onMessage(Message msg){
    String cmd = "";

    try{
      if (msg.propertyExists("cmd")) cmd = msg.getStringProperty("cmd");
      m_db.out("ClassRequestBean.onMessage : cmd " + cmd, 5);

      if (cmd.equals("CLASS") || cmd.equals("LOOKUP")) {
        // A class is asked for by its name, a resource by its path.
        String name = msg.getStringProperty("resource");
        if (msg.propertyExists("class"))
          name = msg.getStringProperty("class").replace('.', '/') + ".class";
        byte[] buf = getBytes(name);

        TextMessage reply = m_jt.getMessage();
        if (buf == null) {
          reply.setStringProperty("cmd", "NOTFOUND");
        } else if (cmd.equals("LOOKUP")) {
          reply.setStringProperty("cmd", "FOUND");
        } else {
          // The text is the Base64 of a zip holding one entry; size is the entry's length.
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          ZipOutputStream zo = new ZipOutputStream(bo);
          zo.putNextEntry(new ZipEntry(name));
          zo.write(buf);
          zo.closeEntry();
          zo.close();
          reply.setText(Base64Coder.encode(bo.toByteArray()));
          reply.setStringProperty("size", String.valueOf(buf.length));
          m_filesRequested++;
          m_bytesSent += buf.length;
          m_bytesCompressed += bo.size();
        }
        m_db.out("ClassRequestBean.onMessage : " + name + " " + (buf == null ? "not found" : "found"), 5);
        JMSHelper.sendReply(m_jt.getSession(), msg.getJMSReplyTo(), reply);
      }
      else if (cmd.equals("UPDATED")) {
        // The isolated processes drop, or restart for, the classes of an uploaded jar, and drop
        // any other uploaded file they hold.
        String fileName = msg.getStringProperty("filename");
        File f = findFile(fileName);
        if (f != null && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
          rescan();
          if (!m_jars.contains(f)) m_jars.add(f);
          JarFile jar = new JarFile(f);
          try {
            Enumeration e = jar.entries();
            while (e.hasMoreElements()) {
              String en = ((JarEntry)e.nextElement()).getName();
              if (en.endsWith(".class")) {
                TextMessage upd = m_jt.getPrePopulatedMessage();
                upd.setStringProperty("cmd", "UPDATE");
                upd.setStringProperty("class", en.substring(0, en.length() - 6).replace('/', '.'));
                m_jt.send(upd);
              }
            }
          } finally {
            jar.close();
          }
        } else if (f != null) {
          TextMessage upd = m_jt.getPrePopulatedMessage();
          upd.setStringProperty("cmd", "UPDATE");
          upd.setStringProperty("resource", fileName);
          m_jt.send(upd);
        }
      }
      else if (cmd.equals("RESCAN")) {
        rescan();
      }
      else if (cmd.equals("STATUS")) {
        StringBuffer sb = new StringBuffer("<SAFE><SAFESTATS NAME=\"ClassLoaderStatus\">");
        sb.append("<ITEM NAME=\"BYTES_SENT\" TYPE=\"2\">").append(m_bytesSent).append("</ITEM>\n");
        sb.append("<ITEM NAME=\"BYTES_COMPRESSED\" TYPE=\"2\">").append(m_bytesCompressed).append("</ITEM>\n");
        sb.append("<ITEM NAME=\"JARS_LOADED\" TYPE=\"4\">");
        Iterator i = m_jars.iterator();
        while (i.hasNext())
          sb.append("<ELEMENT>").append(((File)i.next()).getPath()).append("</ELEMENT>\n");
        sb.append("</ITEM>\n");
        sb.append("<ITEM NAME=\"FILES_REQUESTED\" TYPE=\"2\">").append(m_filesRequested).append("</ITEM>\n");
        sb.append("</SAFESTATS></SAFE>");
        JMSHelper.sendReply(m_jt.getSession(), msg.getJMSReplyTo(), sb.toString());
      }
      else if (cmd.equals("VERSIONS")) {
        StringBuffer sb = new StringBuffer("<SAFE><SAFESTATS NAME=\"ClassVersions\">\n");
        Iterator i = m_jars.iterator();
        while (i.hasNext()) {
          File f = (File)i.next();
          FileJarInfo fji = new FileJarInfo();
          fji.setName(f.getPath());
          fji.setActive(true);
          try {
            JarFile jar = new JarFile(f);
            try {
              Manifest mf = jar.getManifest();
              if (mf != null) {
                fji.setVersion(mf.getMainAttributes().getValue("Implementation-Version"));
                fji.setAuthor(mf.getMainAttributes().getValue("Implementation-Vendor"));
              }
              Enumeration e = jar.entries();
              while (e.hasMoreElements())
                if (((JarEntry)e.nextElement()).getName().matches("META-INF/[^/]*\\.SF"))
                  fji.setSigned(true);
              fji.setUseable(true);
            } finally {
              jar.close();
            }
          } catch (Exception ex) {
            fji.setCorrupt(true);
            fji.setException(ex);
          }
          sb.append("<ITEM NAME=\"").append(f.getName()).append("\" TYPE=\"0\">\n").append(fji.toString()).append("</ITEM>\n");
        }
        sb.append("</SAFESTATS></SAFE>");
        JMSHelper.sendReply(m_jt.getSession(), msg.getJMSReplyTo(), sb.toString());
      }
    }catch (Exception ex) {
      ex.printStackTrace();
      if (cmd.equals("CLASS") || cmd.equals("LOOKUP")) {
        try {
          TextMessage reply = m_jt.getMessage();
          reply.setStringProperty("cmd", "NOTFOUND");
          JMSHelper.sendReply(m_jt.getSession(), msg.getJMSReplyTo(), reply);
        } catch (Exception ex2) {
          ex2.printStackTrace();
        }
      }
    }
  }

  /**
   * The bytes of a class or resource path from the class loader chain, or null if it has none.
   * The file is read afresh, so a jar uploaded again under the same name is served anew.
   */
  private byte[] getBytes(String name) throws Exception {
    URL u = m_cl.getResource(name);
    if (u == null)
      return null;
    URLConnection uc = u.openConnection();
    uc.setUseCaches(false);
    InputStream in = uc.getInputStream();
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) != -1)
        bo.write(b, 0, n);
      return bo.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * The served folders: the device folder for the parent loader, the work folder and the folder
   * that function uploads go to for this loader.
   */
  private String[] getFolders() {
    String work = SystemSettings.getSystemProperty("SafeWorkerWorkDirectory");
    return new String[] {
      SystemSettings.getSystemProperty("SafeDeviceDirectory"),
      work,
      work + "/" + SystemSettings.getSystemProperty("FunctionPrefix", "").replace('.', '/')};
  }

  /**
   * Finds an uploaded file by its name in the served folders.
   */
  private File findFile(String fileName) {
    String[] dirs = getFolders();
    for (int d = dirs.length - 1; d >= 0; d--) {
      File f = new File(dirs[d], fileName);
      if (f.isFile())
        return f;
    }
    return null;
  }

  /**
   * Adds to the chain the jars and zips of the served folders it does not hold yet.
   */
  private void rescan() {
    String[] dirs = getFolders();
    for (int d = 0; d < dirs.length; d++) {
      ClassLoader cl = (d == 0) ? m_cl.getParent() : m_cl;
      File[] files = (dirs[d] == null) ? null : new File(dirs[d]).listFiles();
      if (files == null || !(cl instanceof FunctionJarClassLoader))
        continue;
      for (int i = 0; i < files.length; i++) {
        if (files[i].getName().endsWith(".jar") || files[i].getName().endsWith(".zip")) {
          if (!((FunctionJarClassLoader)cl).containsPath(files[i]))
            ((FunctionJarClassLoader)cl).addPath(files[i]);
          if (!m_jars.contains(files[i]))
            m_jars.add(files[i]);
        }
      }
    }
  }
}
