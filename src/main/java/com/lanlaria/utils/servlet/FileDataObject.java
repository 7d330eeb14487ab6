package com.lanlaria.utils.servlet;

/**
* <b>FileDataObject</b>
* <BR/>This class correspond to a datablob in the multipart level. It contains the data
* of each of files sent, as an ISO-8859-1 string. It also sends out the
* name of the files.
*/
public class FileDataObject
{
    private String m_data = null;
    private String m_name = null;
    private String m_type = null;
    private String m_filename = null;
    private String m_content_type = null;

    private String m_failure_reason = null;
    private boolean m_valid = false;

    public FileDataObject(String name, 
                          String type, 
                          String fileName, 
                          String content_type, 
                          String data)
    {
        m_name = name; 
        m_type = type; 
        m_filename = fileName;
        m_content_type = content_type; 
        m_data = data;
    }

    public FileDataObject()
    {
    }
    /**
    * This method will give you the data read from the HTTP request. This
    * data is the raw content held as an ISO-8859-1 string.
    */
    public String getData()
    {
        return m_data;
    }

    /**
    * This method will give you the name parameter in the 
    * CONTENT-DISPOSITION header. 
    */
    public String getName()
    {
        return m_name;
    }

    /**
    * This method gives you the file type, this method is unusable ATM.
    * Use getContentType instead.
    */
    public String getType()
    {
        return m_type;
    }

    /**
    * This method returns the name of the file that 
    * was sent to the servlet. Note that this might not be the
    * same as the local name of the file on the client.
    */
    public String getFileName()
    {
        return m_filename;
    }

    /**
    * This method returns the content type of the file that
    * was sent to the servlet
    */
    public String getContentType()
    {
        return m_content_type;
    }

    //setters
    public void setData(String data)
    {
        m_data  = data;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public void setFileName(String filename)
    {
        m_filename = filename;
    }


    public void setContentType(String contentType)
    {
        m_content_type = contentType;
    }

    public boolean isValid()
    {
        return m_valid;
    }
    
    public String getFailureReason()
    {
        return m_failure_reason;
    }

    public void setValid(boolean valid)
    {
        m_valid = valid;
    }

    public void setFailureReason(String reason)
    {
        m_failure_reason = reason;
    }
    
}
