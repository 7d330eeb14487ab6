package com.lanlaria.utils.servlet;

import java.util.Properties;

/**
 * <b>FileValidator</b>
 * <br/>Contains the interface definition for the SIGN Servlet Validation modules.
 */
public interface FileValidator
{
    /**
     * This method is supposed to be called by the sign servlet to set the
     * validation type
     */
    public void setValidationType(String vType);

    /**
     * This method is supposed to be called to validate the specified
     * file data using some criteria.
     */
    public boolean isValid(byte [] fileData);

    /**
     * This method is supposed to return the failure reason
     */
    public String getValidationFailureReason();

    /**
     * Standard method to get the version of a class
     * for the class
     * @param p The Properties object which contains the version
     */
    public void getVersion(Properties p);
}
