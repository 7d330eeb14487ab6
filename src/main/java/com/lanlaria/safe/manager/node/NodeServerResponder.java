/*
 * Answers nodes that search for a server by multicast. The constructor stores the reply fields,
 * opens a multicast socket on the given port with a 2-second receive timeout, and starts a
 * Listener thread. The listener joins the group and waits for 256-byte client requests framed by a
 * marker at both ends. When a request names this server with the command register, it sends its
 * prepared 512-byte reply to the requester's address and then to the group. stop only clears a
 * flag that the loop checks after each receive or timeout; the listener then leaves the group and
 * closes the socket itself.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.constants.NodeType;
import com.lanlaria.utils.XString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Class that listens to multicast messages from nodes, offering them server information
 * if they are requesting a server URL
 * 
 */
public class NodeServerResponder {

    private Thread thListener;
    private String m_serverName;
    private InetAddress m_multicastAddress;
    private int m_port;
    private volatile boolean listen = true;
    private MulticastSocket  m_mcs;
    private DatagramSocket m_ds;
    private String m_serverURL;
    private String m_factoryTopicJNDI;
    private String m_factoryQueueJNDI;
    private String m_nodeChannel;
    private String m_contextFactory;
    private String m_safeServerIPAddress;
    private long m_ServerSerial;
    private Thread th;

    private static final String INTERNALVERSION = "1.0";
    public void getVersion(Properties p) {
        p.setProperty(this.getClass().getName(), INTERNALVERSION);
    }

    /**
     * NodeServerResponder
     * @param serverName
     * @param multicastAddress
     * @param port
     * @param serverURL
     * @param factoryTopicJNDI
     * @param factoryQueueJNDI
     * @param nodeChannel
     * @param contextFactory
     * @param safeServerIPAddress
     * @param serial
     */
    public NodeServerResponder(String serverName, 
                             String multicastAddress, 
                             int port,
                             String serverURL,
                             String factoryTopicJNDI,
                             String factoryQueueJNDI,
                             String nodeChannel,
                             String contextFactory,
                             String safeServerIPAddress,
                             long serial){
      m_port = port;
      m_serverName = serverName;
      m_serverURL = serverURL;
      m_factoryTopicJNDI = factoryTopicJNDI;
      m_factoryQueueJNDI = factoryQueueJNDI;
      m_nodeChannel = nodeChannel;
      m_contextFactory = contextFactory;
      m_safeServerIPAddress = safeServerIPAddress;
      m_ServerSerial = serial;
      // Resolution and socket errors are printed, not thrown, so the object is still built and
      // start still runs with whatever fields succeeded.
      try{
        m_multicastAddress = InetAddress.getByName(multicastAddress);
      }catch(Exception ex){ex.printStackTrace();}

        try{
            m_mcs = new MulticastSocket(m_port);
            // The timeout makes receive return every 2000 ms with no traffic, so the listener
            // rechecks listen and can exit after stop.
            m_mcs.setSoTimeout(2000);
        }catch(IOException ex){ex.printStackTrace();}

        start();
    }

   public void start(){
    listen = true;
    // The listener closes the socket when it ends, so a restart after stop needs a fresh socket; a
    // socket that never opened stays null.
    if (m_mcs != null && m_mcs.isClosed()){
      try{
        m_mcs = new MulticastSocket(m_port);
        m_mcs.setSoTimeout(2000);
      }catch(IOException ex){ex.printStackTrace();}
    }
    th = new Thread(new Listener());
    th.start();   
  }

  public void stop(){
    listen = false;
  }

 class Listener implements Runnable{

    @Override
    public void run() {
     
      boolean error = false;
      long svar;
      long evar;

      //////////////////////////////////
     
      
      byte[] bufSend = new byte[512];
      // Reply framing puts the marker bytes at 0-3 and 508-511, the sender type at 4 and the text
      // from 5 on; the rest stays zero.
      System.arraycopy(NodeType.SAFEMASKIDBYTES, 0, bufSend, 0, 4);
      System.arraycopy(NodeType.SAFEMASKIDBYTES, 0, bufSend, 508, 4);
      bufSend[4] = NodeType.NODEMANAGER;

      String msgSend = "";
      // Each text field is URL-encoded so a ':' inside a value cannot be taken for the separator;
      // the serial is appended as plain decimal.
      msgSend = URLEncoder.encode(m_serverName) + ":" +
                URLEncoder.encode(m_serverURL) + ":" + 
                URLEncoder.encode(m_factoryTopicJNDI) + ":" + 
                URLEncoder.encode(m_factoryQueueJNDI) + ":" + 
                URLEncoder.encode(m_nodeChannel) + ":" + 
                URLEncoder.encode(m_contextFactory) + ":" +
                m_ServerSerial;

      // The encoded text must fit in 503 bytes to end before the trailing marker at 508.
      System.arraycopy(msgSend.getBytes(), 0, bufSend, 5, msgSend.getBytes().length);


      /////////////////////////////////////

      try {
        if (m_safeServerIPAddress!= null && ! m_safeServerIPAddress.equals("")){
            m_mcs.setInterface(InetAddress.getByName(m_safeServerIPAddress));
        }
        m_mcs.joinGroup(m_multicastAddress);
        while (listen) {
          byte buf[] = new byte[256];
          DatagramPacket dp = new DatagramPacket(buf, buf.length);
          try {
              m_mcs.receive(dp);
          }catch (IOException ioex){
              error = true;
          }

          if (error) {
            error = false;
            continue;
          }
          // Bytes 0-3 and 252-255 are read as little-endian values with byte 0 lowest, so bytes 01
          // 02 03 04 give 0x04030201.
          svar = (buf[3] & 0xFF) << 24 | (buf[2] & 0xFF) << 16 |
                 (buf[1] & 0xFF) << 8 | buf[0] & 0xFF;
          evar = (buf[255] & 0xFF) << 24 | (buf[254] & 0xFF) << 16 |
                 (buf[253] & 0xFF) << 8 | buf[252] & 0xFF;
          if ((svar == NodeType.SAFEMASKID) && (evar == NodeType.SAFEMASKID) && (buf[4] == NodeType.NODECLIENT)){
            //system ask
              String msg = new String(buf, 5, 248);
              msg = msg.trim();
             // Requests for other server names on the same group are ignored.
             String serverName = URLDecoder.decode(XString.getSubstring(msg, 0, ":"));
             if (serverName.equals(m_serverName)) {
               String command = URLDecoder.decode(XString.getSubstring(msg, 1, ":"));
                  if (command.equals("register")) {
                     //may need to check that it needs a server
                     //send message
                     DatagramPacket dpsend = new DatagramPacket(bufSend, bufSend.length, dp.getAddress(), m_port);
                     m_mcs.send(dpsend);
                     //multicast message
                     dpsend = new DatagramPacket(bufSend, bufSend.length, m_multicastAddress, m_port);
                     m_mcs.send(dpsend);
                  }
             }
          }
        }
        // Reached only when listen becomes false; an exception skips it, but finally still closes
        // the socket.
        m_mcs.leaveGroup(m_multicastAddress);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      finally {
        if (m_mcs != null) {
          m_mcs.close();
        }
      }

    }

 }
}
