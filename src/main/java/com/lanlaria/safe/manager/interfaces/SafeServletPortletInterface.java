/*
 * Defines the single call contract through which display-manager servlets or portlets pass user
 * info, parameters, the requesting object and the HTTP request and response, getting a String back
 * or SafeException.
 */
package com.lanlaria.safe.manager.interfaces;

import com.lanlaria.safe.exceptions.SafeException;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <P><B>Description :</B>
 * Safe gateway interface for display manager servlets.
 *
 */
public interface SafeServletPortletInterface
{
    public String call( String azUsrInfo, Hashtable parameters, 
                        Object requester, HttpServletRequest httpReq, 
                        HttpServletResponse httpResp ) throws SafeException;

}
