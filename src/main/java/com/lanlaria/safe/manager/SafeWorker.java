package com.lanlaria.safe.manager;

import axiom.safe.functionTemplates.UserFunction;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeWorkerException;
import com.lanlaria.safe.listeners.TaskEvent;
import com.lanlaria.safe.listeners.TaskListener;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitCall;
import com.lanlaria.safe.xml.Xml2ClassParser;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.XString;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.event.EventListenerList;

/**
 * Worker thread class, each instance represents a separate worker thread which
 * executes SAFE Calls. Multiple threads exist in the worker pool so that
 * multiple executions can be occurring at the same time. The worker obtains
 * the data required for execution from the Call object to which it is
 * associated. When there is no Call to process the worker waits until work is
 * assigned to it. Once a Call has been processed it is discarded by the worker
 * (assuming no other Calls are in its queue) and waits for new work.
 * <p>
 * PackageName:	        com.lanlaria.safe.manager
 * </p>
 * <p>
 * ClassName:		SafeWorker
 * </p>
 */

public class
SafeWorker
  implements Runnable
{
    /** Version of internal SAFE workings this class was compiled against. */
    private static final String INTERNALVERSION = "1.4";

    /** Unique ID factory, increments ID's issued to instances */
    private static int idFactory = 1;

    /** Unique ID for this worker can be used to reference only this worker */
    private int id = 0;

    /** Collection of Calls to be processed */
    private List calls;

    /** The Call currently being processed by this worker */
    private Call call;

    /** All registered Listeners to the Worker (task listeners) */
    private EventListenerList taskListeners;

    /** The SafeWorkerFactory that owns this worker */
    private SafeWorkerFactory factory;

    /** classloader for extra jar files */
    private ClassLoader loader = null;

    /** a prefix for the function class */
    private String funcPrefix;

    /** Running status of the worker, true if Call being processed, else false */
    private volatile boolean working = false;

    /** Current status of the Thread */
    private String currentStatus;

    /** A reference to the user function */
    private Object userFunc = null;

    /** Debug for SafeWorker class */
    private Debug debug;

    /** True once a stop of the running function has been requested */
    private boolean stopped = false;

    /**	This will be true if the function times out*/
    private boolean timedOut = false;

    /**	This will be true if the function is killed by the user*/
    private boolean killed = false;


    /**
     * Constructor for the SafeWorker class.
     *
     * @param factory the element that is called when the status of this worker
     *      is changed.
     * @param functionPrefix package prefix for function class names
     * @param loader class loader used to load the function classes
     */
    protected
    SafeWorker(SafeWorkerFactory factory, String functionPrefix,
               ClassLoader loader)
        throws SafeException
    {
        try {
            call = null;
            // Synchronized because execute adds under the worker's monitor while processRequest
            // removes outside it.
            calls = Collections.synchronizedList(new ArrayList(2));
            taskListeners = new EventListenerList();
            currentStatus = "INITIALISED";

            // A null prefix throws NullPointerException, which the catch below wraps as
            // SafeWorkerException code 1.
            if(functionPrefix == null)
                throw new NullPointerException("SafeWorker Function details" +
                        " may not be null");
            debug = SafeInternalDebug.getDebug(getClass());
            debug.out("Instantiating SafeWorker " + idFactory, 6);

            // The static counter gives each worker the next id, starting at 1.
            id = idFactory++;

            this.factory = factory;
            // An empty prefix is kept as is so names get no leading dot; otherwise "com.x" becomes
            // "com.x." and function "Foo" loads as "com.x.Foo".
            if (functionPrefix.equals("")) {
                this.funcPrefix = functionPrefix;
            } else {
                this.funcPrefix = functionPrefix + ".";
            }
            this.loader = loader;
        }
        catch(SafeException e) {
            throw e;
        }
        catch(Exception e) {
            throw new SafeWorkerException(1L, "Error initializing a SafeWorker", e);
        }
    }

    /**
     * Processes any requests that are added to the worker's request queue.
     */
    public
    void run() {
        try {
            // The loop ends only when processRequest throws a SafeException.
            while(true) {
                synchronized(this) {
                    debug.out("Worker thread " + id + " waiting for a call", 2);
                    // An interrupt ends the wait with no work; processRequest then finds the queue
                    // empty, logs a warning and returns, and the loop waits again.
                    try {
                        // Rechecked in a loop since wait may return without a matching notify.
                        while(calls.size() == 0) {
                            wait();
                        }
                    }
                    catch(InterruptedException e) {
                    }
                }
                // Runs outside the monitor so execute can queue further calls while this one is
                // processed.
                processRequest();
            }
        }
        catch(SafeException e) {
            // not possible to recover, so log the error and let the thread end
            if (call != null && call.getName() != null) {
                SafeLogger.log(e, call.getName());
            } else {
                SafeLogger.log(e);
            }
        }
    }

    /**
     * Returns the working status of a worker. This returns true if the worker
     * is currently processing a Call and false if it is waiting for a new call
     * to process.
     *
     * @return Worker running status.
     */
    public
    boolean isWorking() {
        return working;
    }

    /**
     * Processes a call, calling fireTaskXXX as appropriate.
     */
    private
    void processRequest() throws SafeException {
        int funcType = 0;
        boolean isFunction = true;
        boolean logging = false;

        if(calls.size() == 0) {
            debug.out("[WARNING] SafeWorker " + id + " attempting to process " +
                    "non-existant call", 2);
            return;
        }
        call = (Call) calls.remove(0);

        working = true;

        // Reset per call so a stop aimed at the previous call does not fail this one.
        stopped = false;
        timedOut = false;
        killed = false;

        debug.out("Worker " + id + " processing call " + call.getId(), 2);

        try {
            funcType = call.getCurrentFunction();

            try {
                // Types 1 to 4 name a single function to run directly; for them no fail function
                // is called on failure and no logging is done. Any other value is forced to 0, the
                // main function, and logging is on only if the call has a type 2 function.
                switch (funcType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // the type of the function is set to something other than
                    // the default
                    isFunction = false;
                    logging = false;
                    break;
                default:
                    funcType = 0;
                    call.setCurrentFunction(0);
                    logging = getFunction(2, call) != null;
                    break;
                }

                debug.out("Logging required: " + logging, 5);

                debug.out("Calling fireTaskStarted", 5);
                fireTaskStarted();

                call.setStatus(6);

                debug.out("Calling the function", 5);
                callFunction(funcType);

                if ((funcType != 2) && logging) {
                    debug.out("Performing function logging", 5);
                    doLogging();
                }

                debug.out("Calling fireTaskCompleted", 5);
                // A direct run of the fail function reports the call as failed, which releases
                // the worker.
                if (funcType != 1) {
                    fireTaskCompleted();
                } else {
                    call.setStatus(9);
                    fireTaskFailed(call.getException());
                }
            } catch (SafeException ex) {
                debug.out("Exception happened", 5);
                call.exceptionHappened(ex);

                // A killed call is never retried, whatever retries remain.
                if (killed) {
                    debug.out("Function killed by user", 5);
                    if (isFunction) {
                        debug.out("Calling functionKilled", 5);
                        functionKilled(ex);
                    }
                } else if (call.getNumberOfRetries() <= call.getRetryNumber()) {
                    debug.out("Function has no more retries", 5);
                    if (isFunction) {
                        debug.out("Calling functionFailed", 5);
                        functionFailed(ex);
                    }
                } else {
                    debug.out("Function retrying", 5);
                    call.setStatus(8);
                    call.setRetryNumber(call.getRetryNumber() + 1);
                    // The call's time-out doubles as the retry delay, e.g. a time-out of 30000 ms
                    // sets retryAt to 30 seconds after this failure.
                    call.setRetryAt(System.currentTimeMillis() + call.getTimeOut());
                }

                if ((funcType != 2) && logging) {
                    debug.out("Performing function logging", 5);
                    doLogging();
                }

                // Listeners are told of every failure, including ones that will be retried.
                fireTaskFailed(ex);
            }
        }
        catch(SafeException e) {
            throw e;
        }
        catch(Exception e) {
            throw new SafeWorkerException(2L, "Error processing the request", e);
        }

        debug.out("Worker " + id + " processed call " + call.getId(), 2);

        // Cleared only after the events fire so listeners can still see the call; if an exception
        // escapes, call and working stay set and run ends.
        call = null;
        working = false;
    }

    /**
     * Adds a call to this worker's list of calls to be executed and notifies
     * the waiting worker thread. This is synchronised so that only one call
     * can be added to the list at a time.
     *
     * @param call the Call to be processed.
     */
    public synchronized
    void execute(Call call) {
        if(call == null) {
            throw new NullPointerException("SafeWorker cannot process null Call");
        }

        debug.out("Worker " + id + " received call " + call.getId(), 2);

        calls.add(call);
        notify();
    }

    /**
     * Gets the Call that is being worked on, if there is one.
     *
     * @return the Call that's being worked on or null if there isn't one
     */
    public
    Call getRequest() {
        return call;
    }

    /**
     * Returns the ID of the current worker.
     *
     * @return workers id.
     */
    public
    int getId() {
        return id;
    }

    /**
     * Registers a new TaskListener.
     *
     * @param l The new TaskListener to be registered.
     */
    public
    void addTaskListener(TaskListener l)
    {
        taskListeners.add(TaskListener.class, l);
    }

    /**
     * Removes a registered TaskListener.
     *
     * @param l The new TaskListener to be removed.
     */
    public
    void removeTaskListener(TaskListener l)
        throws SafeException
    {
        taskListeners.remove(TaskListener.class, l);
    }

    /**
     * @return the ID of the call being called on this thread, or -1 if there is no request
     */
    protected
    int getCallID() {
        return (call == null) ? -1 : call.getId();
    }

    /**
     * Informs all registered task listeners that a task has started.
     */
    private
    void fireTaskStarted()
        throws SafeException
    {
        currentStatus = "STARTED";

        TaskEvent evt = new TaskEvent(this);
        // The factory hears first and its exceptions propagate; only SafeExceptions from listeners
        // are ignored, so any other listener exception escapes processRequest wrapped with code 2.
        factory.taskStarted(evt);

        TaskListener[] listeners =
            taskListeners.getListeners(TaskListener.class);

        for(int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].taskStarted(evt);
            }
            catch(SafeException e) {
                // listener exceptions are ignored
            }
        }
    }

    /**
     * Informs all registered task listeners that a task has completed.
     */
    private
    void fireTaskCompleted()
        throws SafeException
    {
        Function func = null;

        // The completion function (type 3) runs only after the main function, receives its result,
        // and runs before the status change, so its failure is handled as a failure of the whole
        // call.
        if ((func = getFunction(3, call)) != null) {
            if (call.getCurrentFunction() == 0) {
                func.setResult(call.getResult());
                call.setCurrentFunction(3);
                callFunction(3);
            }
        }
        // working is cleared before listeners are told, so isWorking is already false inside their
        // callbacks.
        working = false;
        currentStatus = "COMPLETED";
        call.setStatus(7);

        TaskEvent evt = new TaskEvent(this);
        factory.taskCompleted(evt);

        TaskListener[] listeners =
            taskListeners.getListeners(TaskListener.class);

        for(int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].taskCompleted(evt);
            }
            catch(SafeException e) {
                // listener exceptions are ignored
            }
        }

    }

    /**
     * Informs all registered task listeners that a task has failed.
     */
    private
    void fireTaskFailed(Throwable t)
        throws SafeException
    {
        working = false;
        currentStatus = "FAILED";

        TaskEvent evt = new TaskEvent(this);

        TaskListener[] listeners =
            taskListeners.getListeners(TaskListener.class);

        for(int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].taskFailed(evt, t);
            }
            catch(SafeException e) {
                // listener exceptions are ignored
            }
        }
        // Unlike start and completion, the factory hears of a failure after the listeners.
        factory.taskFailed(evt, t);
    }

    /**
     * Retrieves the specified function from a Call object.
     *
     * @param functionType the function type, 0 for function, 1 for failed,
     *      2 for logging.
     * @param call request object to be searched for the specified function.
     * @return requested function, null if Call does not have function.
     */
    private
    Function getFunction(int functionType, Call call)
        throws SafeException
    {
        try {
            Function func;
            Function funcs[] = call.getFunctions();

            // The first function of the matching type in array order wins; any error, such as a
            // null function array, is wrapped with code 6.
            for(int i = 0; i < funcs.length; i++) {
                func = funcs[i];
                if(func.getFunctionType() == functionType) {
                    return func;
                }
            }

            return null;
        }

        catch(Exception e) {
            throw new SafeWorkerException(6L, "Error getting the function " +
                        "for given type", e);
        }
    }

    /**
     * Helper routine, that can decide if the specified Call already has the
     * specified Resource assigned to it.
     *
     * @param rce the resource to be searched for
     * @return true if already assigned false otherwise
     */
    private
    boolean hasResource(Resource rce)
        throws SafeException
    {
        try {
            // Reads the worker's current call, so it needs a call in progress; without one the
            // error is wrapped with code 7.
            Function funcs[] = call.getFunctions();

            for(int i = 0; i < funcs.length; i++) {
                Resource[] resources = funcs[i].getResources();
                for(int j = 0; j < resources.length; j++) {
                    if(resources[j].equals(rce)) {
                        return true;
                    }
                }
            }
            return false;
        }

        catch(Exception e) {
            throw new SafeWorkerException(7L, "Error checking for a resource", e);
        }
    }

    /**
     * This serves as a utility method to make sure the Call status is set to
     * FAILED and the failed function, if any, is called.
     * It should be called when the call failed and no retries are left.
     *
     * @param root the exception that caused this to be called
     */
    private
    void functionFailed(Exception root)
        throws SafeException
    {
        try {
            Function func = null;
            if (call == null) {
                return;
            }
            // Recorded before the fail function runs, so it stays the call's exception even if
            // that function fails.
            call.setException(root);

            // call the failed function if it exists
            if ((func = getFunction(1, call)) != null) {
                debug.out("Call has FAIL Function", 5);
                try {
                    func.setException(root);
                    call.setCurrentFunction(1);
                    callFunction(1);
                } catch (Exception ex) {
                    // ignored, the original exception is the one of interest
                }
            }
            call.setStatus(9);
        }
        catch(SafeException e) {
            throw e;
        }
        catch(Exception e) {
            throw new SafeWorkerException(8L, "Error finding Associated Failed " +
                            "Function", e);
        }
    }

    /**
     * This serves as a utility method to make sure the Call status is set to
     * FAILED. It should be called when we know the call failed because it was
     * killed.
     *
     * @param root the exception that caused this to be called
     */

    private
    void functionKilled(Exception root) {
        if (call == null) {
            return;
        }

        // the failed function is not called for a killed call
        call.setException(root);
        call.setStatus(9);

    }

    /**
     * Handles the logging requirements of this Call.
     */
    private
    void doLogging()
        throws SafeException
    {
        try {
            Function func = null;
            StringBuffer log = new StringBuffer();

            // The log passed to the logging function is the main function's log followed by the
            // fail function's; with no logging function nothing is run, and logging errors are
            // ignored.
            if ((func = getFunction(0, call)) != null) {
                debug.out("Function log found", 5);
                log.append(func.getLog());
            }

            if ((func = getFunction(1, call)) != null) {
                debug.out("Failed log found", 5);
                log.append(func.getLog());
            }

            if ((func = getFunction(2, call)) != null) {

                func.setLog(log.toString());

                try {
                    callFunction(2);
                } catch (Exception ex) {
                    // ignored, the original exception is the one of interest
                }
            }
        }
        catch(SafeException s) {
            throw s;
        }
        catch(Exception e) {
            throw new SafeWorkerException(9L, "Error logging function", e);
        }
    }

    /**
     * Returns the current progress of the Call this worker is working on. This
     * calls the public progress() method of the wrapper class for the user
     * running function class.
     *
     * @return the current progress, 0 if SafeWorker idle
     */
    public
    int getProgress() {
        // userFunc is set only while a function runs, so an idle worker reports 0.
        Object function = userFunc;
        if (function == null) {
            return 0;
        }

        if (function instanceof UserFunction) {
            return ((UserFunction)function).progress();
        } else {
            return ((com.lanlaria.safe.functionTemplates.UserFunction)function)
            .progress();
        }

    }

    /**
     * Returns the current status of the Call this worker is working on. This
     * calls the public getStatus() method in the wrapper class for the user
     * running function class.
     *
     * @return the current status, "" string if SafeWorker idle.
     */
    public
    String getStatus() {
        Object function = userFunc;
        if (function == null) {
            return "";
        }

        try {
            if (function instanceof UserFunction) {
                // Functions of the imported type always report an empty status.
                return "";
            } else {
                // An implementation lacking getStatus raises AbstractMethodError, which is
                // reported as an empty status.
                return ((com.lanlaria.safe.functionTemplates.UserFunction)
                        function).getStatus();
            }
        } catch (AbstractMethodError nm) {
            return "";
        }
    }

    /**
     * Stops the function being run on this worker thread, if there is a function
     * being run at all.
     * <p>
     * <b>Note: </b> This is not for general use; it is for use by the SafeManager
     * only to clean up.
     * </p>
     * @param timedOut	is set to true if the function stopping was ordered because
     * of a Timeout
     * @param killed	is set to true if the function stopping was ordered because
     * of the user requested to have the function killed
     */
    public
    void stopFunction(boolean timedOut, boolean killed) {
        // Flags are set before stop() so callFunction reports the right reason once the function
        // returns.
        stopped = true;

        this.timedOut = timedOut;
        this.killed = killed;

        debug.out("Stopping function for call " + getCallID(), 3);
        // Read once so the null check and the cast use the same object even if callFunction clears
        // the field meanwhile.
        Object function = userFunc;
        if (function instanceof UserFunction) {
            ((UserFunction)function).stop();
        } else if (function != null) {
            ((com.lanlaria.safe.functionTemplates.UserFunction)function).stop();
        }
        debug.out("Stopped function for call " + getCallID(), 3);
    }

    /**
     * This indicates whether or not the function running on the worker thread
     * was stopped or killed because of a time out. It simply sets the 'timedOut'
     * field to a value supplied in the argument.
     * @param timedOut	'true' if the function was stopped by a timeout, else
     * 'false'
     */
    public
    void functionTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * This handles the actual calling of the user defined method, (whether that is
     * the function or failed functions methods). It loads the user class through
     * the worker's class loader and instantiates it.
     *
     * @param functionType function or failed function to be called
     */
    private
    void callFunction(int functionType)
        throws SafeException
    {
        Object result = null;

        try {
            if (call != null) {
                String lang = call.getLang();
                // A null or empty call language falls back to the factory's; the chosen language
                // is also used for message translation.
                if (lang == null || lang.equals("")) {
                    lang = factory.getLang();
                }

                debug.out("Get the function: type=" + functionType, 5);
                // A function of the requested type must exist on the call; otherwise the null
                // leads to an error wrapped with code 10.
                Function func = getFunction(functionType, call);
                func.setLang(lang);

                // obtain the class to call
                debug.out("Check for Production Mode", 5);

                debug.out("Load function class " + func.getFunctionName(), 5);

                Class funcClass;
                // load the class while holding the SubmitCall lock
                synchronized (SubmitCall.lock()) {
                    // if there is more than one dot, then the functionName is
                    // an absolute reference
                    if (XString.getSubstringCount(func.getFunctionName(), ".") > 1) {
                        funcClass = loader.loadClass(func.getFunctionName());
                    } else {
                        funcClass = loader.loadClass(funcPrefix + func.getFunctionName());
                    }
                }

                // create an instance
                debug.out("Instantiate function class", 5);
                // A new instance is created for every invocation, so the class needs an accessible
                // no-argument constructor.
                userFunc = funcClass.newInstance();

                debug.out("Execute function", 5);

                try {
                    if (userFunc instanceof UserFunction) {
                        try {
                            // Functions of the imported UserFunction type get a converted
                            // Function, and their exceptions are converted to this package's
                            // SafeException so the translation below applies to both kinds. The
                            // log they write on the converted copy is copied back to func.
                            axiom.safe.objects.Function oldFunc = MagicConverter.convertFunctionN2O(func);
                            result = ((UserFunction)userFunc).execute(oldFunc);
                            func.setLog(oldFunc.getLog());
                        } catch (axiom.safe.exceptions.SafeException sex) {
                            throw MagicConverter.convertSafeExceptionO2N(sex);
                        }

                    } else {
                        result = ((com.lanlaria.safe.functionTemplates.UserFunction)userFunc).execute(func);
                    }
                } catch (SafeException sex) {
                    // replace the error message with its translation for the
                    // call's language, read from the exception's xml message file
                    try {
                        String exs = sex.getClass().getName();
                        // The message file is named after the exception class, e.g.
                        // com.lanlaria.safe.exceptions.SafeWorkerException reads
                        // com/lanlaria/safe/exceptions/SafeWorkerException.xml through the
                        // safe URL scheme.
                        String filename = XString.replace(exs, ".", "/", true) + ".xml";

                        URL url = new URL("safe://" + filename);
                        InputStream is = url.openConnection().getInputStream();
                        Xml2ClassParser  xmlParse = new Xml2ClassParser(is, true,
                                factory.getConverter());
                        Hashtable m_languageTrans = xmlParse.getMsg();
                        String clazz = XString.getColsFromRight(exs, 1, ".");

                        // Translations are keyed by the language directly followed by clazz; a
                        // missing entry leaves p null, and the catch below then clears the
                        // message.
                        Properties p = (Properties) m_languageTrans.get(lang + clazz);
                        String translate =
                            p.getProperty(String.valueOf(sex.getErrorCode()));

                        sex.setErrorMessage(translate);
                    }
                    catch (Exception ex) {
                        // set to empty message, as we cannot find the appropriate translation
                        sex.setErrorMessage(null);
                    }
                    // Whether or not translation worked, the same exception is rethrown so the
                    // retry and failure handling in processRequest sees it.
                    throw sex;
                }


                // The stop flags are checked only after execute returns, so a stopped function
                // that returns normally still fails here and its result is never stored. Codes: 15
                // killed and timed out, 16 killed, 13 timed out, 14 stopped otherwise.
                if (stopped) {
                    // report consistently why the function was stopped or killed
                    if (killed) {
                        if (timedOut) {

                            throw new SafeWorkerException(15L,
                                                       "Call killed but when the Worker Stop was called it timed out.",
                                                       null, null, call.getId(), null);

                        } else {

                            throw new SafeWorkerException(16L,
                                                       "Call killed and the Worker was succesfully stopped", null,
                                                       null, call.getId(), null);

                        }
                    } else {
                        if (timedOut) {

                            throw new SafeWorkerException(13L,
                                                       "The Worker Stop was called but timed out.", null, null,
                                                       call.getId(), null);
                        } else {

                            throw new SafeWorkerException(14L,
                                                       "The Worker was succesfully stopped", null, null,
                                                       call.getId(), null);
                        }
                    }
                }

                debug.out("Function log: " + func.getLog(), 5);

                debug.out("Check for function results", 5);
                // A null result leaves the call's previous result in place, so a completion
                // function returning null keeps the main function's result.
                if(result != null) {
                    call.setResult(result);
                }
            }

            debug.out("Tidying up function", 5);
            userFunc = null;
        }
        catch(SafeException e) {
            // SafeExceptions, including the stop codes above, pass through unchanged; a missing
            // class becomes code 17 and any other Throwable, Errors included, code 10.
            throw e;
        }
        catch(ClassNotFoundException cnfe) {
            throw new SafeWorkerException(17L, "Could not find the function class " +
                "being called. Has it been uploaded?", cnfe);
        }
        catch(Throwable t) {
            throw new SafeWorkerException(10L, "Error Calling the function", t);
        }
        finally {
            // Cleared on every exit so getProgress, getStatus and stopFunction treat the worker as
            // idle once the function ends.
            userFunc = null;
        }
    }

    /**
     * Returns debug information for the worker in it's current state.
     * @return debug string describing worker
     */
    public
    String toString() {
        StringBuffer data = new StringBuffer("Worker ID=");

        data.append(id);
        data.append("\nCall ID=");

        if (call != null) {
            synchronized(call) {
                data.append(call.getId());
                data.append("\nCall Name=");
                data.append(call.getName());
                data.append("\nStatus=");
                data.append(currentStatus);
            }
        } else {
            data.append("NF\nCall Name=NF\nStatus=No call associated with worker");
        }

        return data.toString();
    }

    /**
     * Hashcode function for the SafeWorker, will return the workers ID.
     * @return runner ID.
     */
    public
    int hashCode() {
        return id;
    }

    /**
     * Compares the specified object with this workers id for equality.
     *
     * @param obj object to be examined for equality.
     * @return true if ids are equal.
     */
    public
    boolean equals(Object obj) {
        // Equality and hashCode both use only the id, keeping them consistent.
        return (obj instanceof SafeWorker) && ((SafeWorker)obj).getId() == id;
    }
}
