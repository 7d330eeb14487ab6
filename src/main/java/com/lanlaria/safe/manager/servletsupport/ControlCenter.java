/*
 * Turns one XML request into an XML reply. The request is parsed into calls, each call without an
 * ID is given a fresh one, and each call is dispatched by type. Synchronous calls run through a
 * SingleSynchronousCall and their replies are merged. Asynchronous calls are handed to the queue
 * manager and only their IDs are returned. Types 2 and 3 go to SafeSystem or SafeCommand. The
 * constructor does all the work and leaves the finished document in the response field for
 * getResponse. A SafeException during processing becomes an error document rather than
 * propagating.
 */
package com.lanlaria.safe.manager.servletsupport;

import com.lanlaria.safe.exceptions.SafeControlException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SafeCommand;
import com.lanlaria.safe.manager.system.SafeSystem;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.xml.XMLManager;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.ConvertToManagementXML;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.xml.Xml2ClassParser;
import com.lanlaria.utils.Debug;

import java.util.Properties;

/**
 * A class for receiving calls from the Safe Servlet(Portlet) component and
 * other clients. This class takes the XML request, processes its calls and
 * builds an XML response.
 */
public class ControlCenter {

    /**
     * Accumulates the reply across calls; it starts empty so that a length of 0 means nothing has
     * been written yet.
     */
    private String response = "";

    /**
     * Static, so it is shared by every instance and reassigned by each constructor.
     */
    private static Debug db;

    private String lang = null;

    private String encoding = null;

    /**
     * Last fallback charset, used when neither a call nor the DefaultCharSet system property
     * supplies one.
     */
    private static String charSet = "UTF-8";

    /**
     * The constructor from which all requests from the servlet are initialised.
     * If only Asynchronous commands are received only the call IDs
     * will be returned
     * @param xmlRequest The XML request for processing
     * @throws SafeException A Safe Exception should an error occur
     */
    public ControlCenter(String xmlRequest, String user, String usr) throws SafeException {

        try {
            db = com.lanlaria.safe.utils.SafeInternalDebug.getDebug(this.getClass());
            SafeSystem safesys = null;
            SafeCommand safecmd = null;
            SingleSynchronousCall ssc = null;

            // This throw is outside the inner try, so the outer catch rethrows it unchanged and no
            // error document is built.
            if (xmlRequest == null) {
                throw new SafeControlException(8, "XML is null.", null);
            }

            try {
                Xml2ClassParser xmlParse = new Xml2ClassParser(xmlRequest, SystemManager.INSTANCE.getConverter());

                xmlParse.parser();
                Call[] call = xmlParse.getCall();
                // IDs must exist before dispatch because logging, replies and queued calls all use
                // getId.
                assignIDs(call);

                // Only asynchronous calls fill their slot; other slots keep 0.
                int[] ids = new int[call.length];

                // call types: 1 = sync, 0 = async, 2 = system call, 3 = system command
                for (int i = 0;i < call.length;i++) {
                    if (call[i].getCallType() == 1) {
                        SafeLogger.log("Received Sync Call ID - " + call[i].getId() + " : " + call[i].getName());
                    } else if (call[i].getCallType() == 0) {
                        SafeLogger.log("Received ASync Call ID - " + call[i].getId() + " : " + call[i].getName());
                    } else {
                        SafeLogger.log("Received System Call ID - " + call[i].getId() + " : " + call[i].getName());
                    }
                    // Only the first non-null language is kept here, though synchronous calls
                    // overwrite it below.
                    if (lang == null) {
                        lang = call[i].getLang();
                    }
                    if (encoding == null) {
                        encoding = call[i].getEncodingType();
                    }
                    // Fallback order is the call's own encoding, then DefaultCharSet, then UTF-8;
                    // once set, later calls' encodings are ignored.
                    if (encoding == null) {
                        encoding = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", charSet);

                    }
                    // Maps Java-style charset names to the names used in the XML declaration, e.g.
                    // ISO8859_1 becomes ISO-8859-1.
                    if (encoding.equalsIgnoreCase("ISO8859_15_FDIS")) {
                        encoding = "ISO-8859-15";
                    }
                    if (encoding.equalsIgnoreCase("ISO8859_1")) {
                        encoding = "ISO-8859-1";
                    }

                    if (call[i].getCallType() == 1) {
                        lang = call[i].getLang();
                        // One instance serves every synchronous call in the request; it opens and
                        // closes its JMS resources inside each execute.
                        if (ssc == null) {
                            ssc = new SingleSynchronousCall();
                        }
                        Object obj = ssc.execute(call[i]);
                        String one = null;

                        if (obj instanceof java.lang.String) {
                            // A reply that already starts with an XML declaration is treated as a
                            // finished document rather than raw data.
                            if (((String) obj).startsWith("<?xml version=\"1.0\"?")) {
                                one = (String) obj;
                                // An error document answers the whole post
                                if (one.indexOf("<CALL ID=") == -1) {
                                    response = one;
                                    // Returning here skips the remaining calls, but the finally
                                    // block still appends the closing SAFE tag.
                                    return;
                                }
                            }
                        }
                        // A non-XML result is wrapped into a success document for this call's ID.
                        if (one == null && obj != null) {
                            one = XMLManager.successResponse(obj, call[i].getId(), call[i].getEncodingType());
                        }
                        if (one != null) {
                            // A whole document answers a lone call; otherwise its CALL joins the others
                            if (response.length() == 0 && i == call.length - 1) response = one;
                            else response = response + one.substring(one.indexOf("<CALL ID="), one.lastIndexOf("</RETURN>"));
                        } else {
                            // A null result is answered with just the call's ID.
                            response = response + XMLManager.getCallIDResponse(call[i].getId());
                        }
                    } else if (call[i].getCallType() == 0) {
                        // Asynchronous calls are queued and not answered here; their IDs are only
                        // reported if nothing else produced output.
                        SystemManager.INSTANCE.getQueueManager().controlCenterProcessCall(call[i]);
                        ids[i] = call[i].getId();
                    } else if (call[i].getCallType() == 2) {
                        // System calls are allowed only when the two user arguments are equal.
                        // Otherwise code 10 is thrown, and the inner catch replaces any output
                        // already built with an error document.
                        if (user.equals(usr) == true) {
                            if (safesys == null) {
                                safesys = new SafeSystem();
                            }

                            Object res = safesys.executeSystemCommand(call[i]);

                            if (res == null) {
                                response = response + XMLManager.getCallIDResponse(call[i].getId());
                            } else {
                                successSysResponse(res);
                            }
                        } else {
                            throw new SafeControlException(10, "User not authorised to issue systems commands", null);
                        }
                    } else if (call[i].getCallType() == 3) {

                        // Type 3 commands have no user check, unlike type 2.
                        if (safecmd == null) {
                            safecmd = new SafeCommand();
                        }

                        Object res = safecmd.executeSystemCommand(call[i]);

                        if (res == null) {
                            response = response + XMLManager.getCallIDResponse(call[i].getId());
                        } else {
                            successSysResponse(res);
                        }
                    }
                } // end for loop

                // Reached with an empty response when, for example, every call was asynchronous;
                // the reply is then the list of queued IDs.
                if (response.length() == 0) {
                    response = response + XMLManager.getCallIDResponse(ids);
                }
                // A lone synchronous call's full document already has RETURN, so no second header
                // is added.
                if (response.indexOf("<RETURN>") == -1) {
                    response = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<SAFE><RETURN>\n" + response;
                }

                if (response.indexOf("</RETURN>") == -1) {
                    response = response + "</RETURN>";
                }


            } catch (SafeException ex) {
                SafeLogger.log(ex);
                // The error document replaces any partial output from earlier calls.
                response = XMLManager.getExceptionResponse(ex, lang);
            } finally {
                // Runs on success, on error and after the early return, so the document is always
                // closed once.
                if (response.indexOf("</SAFE>") == -1) {
                    response = response + "</SAFE>";
                }
            }
        } catch (SafeException sex) {
            throw sex;
        } catch (Exception ex) {
            // Non-Safe exceptions, such as a RuntimeException from the parser, are wrapped with
            // code 1.
            throw new SafeControlException(1, "Error initializing Control Center", ex);
        }
    }

    /**
     *Assigns a new call ID to each call that has none, and to its functions and resources
     *@param call The calls to be assigned an ID
     *@exception SafeException If it is unable to assign an ID
     */
    private void assignIDs(Call[] call) throws SafeException {

        try {
            int callID = 0;
            for (int i = 0;i < call.length;i++) {
                // Only IDs below 1 are replaced. The new ID is copied to every function and
                // resource of the call so that all parts share it.
                if (call[i].getId() < 1) {
                    callID = SystemManager.INSTANCE.getCallID();

                    Function[] func = call[i].getFunctions();
                    call[i].setId(callID);
                    for (int j = 0;j < func.length;j++) {
                        Resource[] res = func[j].getResources();
                        func[j].setCallID(callID);
                        for (int k = 0;k < res.length;k++) {
                            res[k].setCallID(callID);
                        }
                    }
                }
            }
        } catch (SafeException sex) {
            throw sex;
        } catch (Exception ex) {
            throw new SafeControlException(7, "Error assigning callID", ex);
        }
    }

    /**
     * Returns the response of the ControlCenter.
     * @return A String containing the XML response.
     */
    public String getResponse() {
        return response;
    }

    /**
     * Resolved by the constructor; stays null if the request held no calls.
     */
    public String getEncodingType() {
        return encoding;
    }

    /**
     * String results are appended as they are; any other object is converted to management XML
     * first.
     */
    private void successSysResponse(Object data) throws SafeException {
        if (data instanceof String) {
            response = response + (String) data;
        } else {
            response = response + ConvertToManagementXML.convert(data);
        }
    }

    private static final String INTERNALVERSION = "1.2";
    /**
     * getName already includes the package, so the key repeats it, e.g.
     * com.lanlaria.safe.manager.servletsupport.com.lanlaria.safe.manager.servletsupport.ControlCenter.
     */
    public void getVersion(Properties p) {
        p.setProperty((getClass().getPackage().getName() + "." + getClass().getName()), INTERNALVERSION);
    }

}
