package com.lanlaria.utils.servlet;

import com.lanlaria.safe.utils.SafeDebug;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.XString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
* <b>FileUpload</b>
* <br/>This class can be used to upload files into a directory from a HTTP
* request. The filename as received. This class merely dumps the files 
* into a directory on your server. It can handle multiple file uploads.
*/
public class FileUpload 
{
    private Debug db = SafeDebug.getDebug(this.getClass());
    private FileValidator m_fv;
    private final static String INTERNALVERSION = "2.0.1";

    public FileUpload() throws Exception
    {
    }

    public void setValidator(FileValidator fv)
    {
        m_fv = fv;
    }
    /**
    * This method can be used to upload files into the specified
    * location. The data that is dumped into each of the files 
    * is the data supplied in the request. These files are returned also.
    * <p>Limitation: Not a scalable solution...occurs due to the
    * underlying limitation of having to read the entire safeblob
    * into memory on the server.
    */
    public FileDataObject [] upload(HttpServletRequest req,
                                        String location, 
                                        int maxSize) throws Exception
    {
        db.out("Doing the getdata", 5);
        FileDataObject [] fdo = getData(req.getInputStream(), 
                                        getBoundary(req), 
                                        maxSize);
        boolean l_valid = true;
        String l_exception = "";
        for(int i = 0; i < fdo.length; i++)
        {
            if(fdo[i].getFileName() != null)
            {
                if(m_fv != null)
                {
                    m_fv.setValidationType(fdo[i].getType());
                    l_valid = m_fv.isValid(fdo[i].getData().getBytes("ISO-8859-1")); 
                }
                if(l_valid)
                {
                    try
                    {
                        //Directly dumps the data into the files
                        File target = new File(location + fdo[i].getFileName());
                        File baseDir = new File(location + "x").getCanonicalFile().getParentFile();
                        File targetDir = target.getCanonicalFile().getParentFile();
                        if(baseDir == null || !baseDir.equals(targetDir))
                        {
                            throw new IOException("Invalid file name: " + fdo[i].getFileName());
                        }
                        FileOutputStream fo = 
                            new FileOutputStream(target) ;
                        try
                        {
                            fo.write(fdo[i].getData().getBytes("ISO-8859-1")); 
                            fo.flush();
                        }
                        finally
                        {
                            fo.close();
                        }
                        fdo[i].setData("");
                        fdo[i].setValid(true);
                    }
                    catch (Exception ex)
                    {
                        fdo[i].setValid(false);
                        fdo[i].setFailureReason(ex.getMessage());
                    }
                }
                else
                {
                    fdo[i].setValid(false);
                    fdo[i].setFailureReason(m_fv.getValidationFailureReason());
                }
            }
        }
        return fdo;
   }

   /**
   * This method will parse out all the "File-data" and send them
   * back....the size of array tells how many files were uploaded.
   * <p>Limitation: Not a scalable solution...occurs due to the
   * underlying limitation of having to read the entire safeblob
   * into memory on the server.
   */
   public FileDataObject[] getData(ServletInputStream in, 
                                   String boundary, 
                                   int maxSize) throws Exception
   {   
       ArrayList ar = new ArrayList(); //Stores all the files details and data
       byte[] l_tempData = new byte[maxSize*1024];
                              //Line buffer, maxSize is given in kilobytes
       int bLength = boundary.length();
                               //Length of the boundary specified by client
       StringBuffer sbuf = new StringBuffer();                              
       String cmd, fn;
       boolean flag = true, otherFlag = false, dataflag=false;
       int len;
       FileDataObject fdo = null;
       while(flag)
       {
           len = in.readLine(l_tempData, 0, l_tempData.length);
           db.out("Getting data :" + len + ": len :" + l_tempData.length, 6);
           if(len == -1) 
           {
               break; //The stream ended before the end boundary
           } 
           else if(len == 2 && (l_tempData[0] == '\n' || l_tempData[0] == '\r') 
                            && (l_tempData[1] == '\r' || l_tempData[1] == '\n'))
           {
               db.out("Got an empty line", 6);
               if(!dataflag)
               {
                   db.out("Found the data section", 6);
                   otherFlag = true;
               }
           }

           if(flag == true)
           {
               cmd = new String(l_tempData, 0, len, "ISO-8859-1");
               db.out("Data got :" + new String(l_tempData, 0, len, "ISO-8859-1"),6);
               if(dataflag == true && cmd.startsWith(boundary) == false)
               {
                   sbuf.append(cmd);   //This part corresponds to the data-partition
               } 
               else
               {
                   if(otherFlag == true)
                   {
                       dataflag = true;
                   }
                   cmd = XString.replace(cmd, "\n", "", true);
                   cmd = XString.replace(cmd, "\r", "", true);
                   db.out("Processing cmd :" + cmd, 6);
                   if(cmd.equals(boundary + "--"))
                   {
                       db.out("Found the end boundary",6);
                       if(fdo != null)
                       {
                           sbuf.setLength(sbuf.length() - 2);
                           fdo.setData(sbuf.toString());
                           ar.add(fdo);
                       }
                       flag = false;
                   }
                   else if(cmd.equals(boundary))
                   {
                       db.out("Found a boundary", 6);
                       if(fdo != null)
                       {
                           sbuf.setLength(sbuf.length() - 2);
                           fdo.setData(sbuf.toString());
                           ar.add(fdo);
                           sbuf = new StringBuffer();
                       }
                       fdo = new FileDataObject();
                       dataflag = false;
                       otherFlag = false;
                   }
                   else if(cmd.startsWith("Content-Disposition: form-data; name="))
                   {
                       try
                       {
                           //cmd.indexOf("\"; ") -- This part gets hold of the name field.                       
                           if(cmd.indexOf("\"; ") != -1)
                           {
                               db.out("Found the name :" + cmd.substring(38, cmd.indexOf("\"; ", 38)), 6);

                               fdo.setName(cmd.substring(38, cmd.indexOf("\"; ", 38)));

                               //This part gets hold of the file-name field                        
                               if(cmd.indexOf("; filename=") > 0)
                               {
                                    fn =  cmd.substring(cmd.indexOf("; filename="), cmd.length()-1); 
                                        //filename="c:\\servlet\msg.txt"
                                    if(fn.indexOf("\\") > 0)
                                    {//For NT client
                                        fn = fn.substring(Math.max(fn.lastIndexOf("\\"), fn.lastIndexOf("/")) + 1); 
                                            //No directory information recorded here
                                    }
                                    else if(fn.indexOf("/") > 0)
                                    {//For UNIX client
                                        fn = fn.substring(fn.lastIndexOf("/") + 1); 
                                            //only a file name here, no dir info
                                    }
                                    else
                                    {//For all other OS's like Windows 95
                                        fn = fn.substring(fn.indexOf("\"") + 1); 
                                            //a file name here, no dir info
                                    }

                                    if(fn.length() == 0)
                                    {
                                        fn = null;
                                    }
                                    db.out("Found the filename :" + fn, 6);
                                    fdo.setFileName(fn);
                                }
                            }
                            else
                            {
                                fdo.setName(cmd.substring(38, cmd.lastIndexOf("\"")));
                            }
                        }
                        catch(Exception ex)
                        {
                            fdo = null; //Garbage data here...reset it
                        }
                    }
                    else if(cmd.startsWith("Content-Type:"))
                    {

                        db.out("Found the content type :" + cmd.substring(14).trim(), 6);
                        fdo.setContentType(cmd.substring(14).trim());
                    }
                }
            }
        }
        return (FileDataObject[]) ar.toArray(new FileDataObject[0]);
    }
    
    /**
    * This method will scan the supplied header data and get hold
    * of the boundary belonging to the safeblob multi-part mime.
    */
    public String getBoundary(HttpServletRequest req)
    {
        String l_data = req.getContentType();    //Get the data
        int l_bnStart = l_data.indexOf("boundary=");
                        //Skipping the meta-data header here
        if(l_bnStart == -1)
        {
            return null;
        }
        String l_boundary = "--" + l_data.substring(l_bnStart + 9);
                                //l_bnStart gives the size of the header skipped here 
        return l_boundary;
    }
    
    /**
     * Standard method to get the version of a class
     * for the class
     * @param p The Properties object which contains the version
     */
    public void getVersion(Properties p)
    {
        p.setProperty(this.getClass().getPackage().getName()+
            "."+this.getClass().getName(), INTERNALVERSION);
    }

    /**
     * DebugObject standard method.
     *
     * @param dbLvl The integer value of the Debug level required
     */
    public void changeDebugLevel(int dbLvl)
    {
        db.setDebugLevel(dbLvl);
    }

    /**
     * DebugObject standard method.
     *
     * @param dbFlt The string to which the output messages are filtered to
     */
    public void changeDebugFilter(String dbFlt)
    {
        db.setFilter(dbFlt);
    }

}
