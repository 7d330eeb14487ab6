/*
 * Tracks which calls hold, have reserved or are waiting for named resources and worker processes,
 * and decides whether a call may start. checkOutResources walks a call's resources and their
 * parents, records each as checked out, reserved or requested in statusDetails, and picks a worker
 * through the process pools. It then either returns the worker's process identifier or throws so
 * that the call waits. checkInResource, callVoid and the pause and block operations undo or change
 * these records and send a RESOURCEAVAIL system message listing calls that may be retried. Most of
 * the shared state is changed while holding the resourceTable monitor. A TimeoutChecker thread
 * watches the timers of checked-out calls, and unless the DisableFFDL950 system property is "true"
 * a StuckResources thread periodically resends calls that wait only on reservations.
 */
package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.client.TreeNodeInterface;
import com.lanlaria.safe.constants.CallConstants;
import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.ResourceBlockedException;
import com.lanlaria.safe.exceptions.ResourceException;
import com.lanlaria.safe.exceptions.SafeCallException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeResourceException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.CallDetails;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.objects.ResourceStatus;
import com.lanlaria.safe.stats.SafeStats;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitSysMsgInstance;
import com.lanlaria.utils.Debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class ResourceManager {
    private static final String INTERNALVERSION = "3.25";

    private String serverName;
    /**
     * Cache of loaded resources, workers and holding workers, keyed by name. Entries loaded from
     * the database stay here until purged or deleted. Its monitor is the lock that check-out,
     * check-in, pausing, blocking and worker assignment take before touching connection counts and
     * call vectors.
     */
    private Hashtable resourceTable;
    /**
     * Holds one cloned Resource per checked-out call that has a timeout, carrying the call ID,
     * full process ID and absolute deadline in timeoutin. TimeoutChecker sorts and scans it under
     * this list's own monitor.
     */
    private List resourceTimeOutTable;
    /**
     * Maps a resource identifier to a Hashtable from call ID (Integer) to CallDetails, which holds
     * that call's status and priority on the resource. Removing a call's last status drops the
     * identifier's entry, so a missing entry normally means no calls.
     */
    private Map statusDetails = Collections.synchronizedSortedMap(new TreeMap());
    /**
     * Maps a pool ID to the list of worker identifiers serving it; getNextInPool rotates the list
     * to give round-robin assignment.
     */
    private HashMap processPools = new HashMap();
    private TimeoutChecker timeoutChecker;
    private boolean managerRunning = true;
    private Thread timeoutCheckerThread;
    private Thread stuckResourcesThread;
    /**
     * Sorter built with the promotion thresholds from initProp; only used after reservations have
     * been taken over by a higher-priority call.
     */
    private CallResourcePrioritySorter m_callResPriSort;
    /**
     * Sorter built without thresholds; orders calls when listing them or when choosing the next
     * call on a resource.
     */
    private CallResourcePrioritySorter m_callSortNoBump;
    private ResourceDatabaseHelper m_dbHelper;
    private SubmitSysMsgInstance m_SubmitSysMsg;
    /**
     * Checked by the public entry points that refuse requests when the manager is stopped; it
     * starts true and this class never sets it false.
     */
    private boolean managerStarted = true;
    /**
     * Set once in the constructor: true unless the DisableFFDL950 system property is "true". It
     * switches the default-resource handling, the StuckResources thread, the worker shortcut on
     * check-in and several loop rules.
     */
    private boolean FFDL950 = true;
    public Debug debug;

    Properties m_sysProp;

    /**
     * SafeServerName must be present or initProp throws. The JMS names are JNDILocalPrefix joined
     * with SystemTopicJNDIName and with JMSTopicFactoryJNDIName; string concatenation turns a
     * missing property into the text "null".
     */
    public ResourceManager(Properties systemProperties) throws SafeException {
        FFDL950 = !Boolean.parseBoolean(System.getProperty("DisableFFDL950", "false"));
        this.m_sysProp = systemProperties;
        this.debug = SafeInternalDebug.getDebug(getClass());
        this.resourceTable = new Hashtable(0);
        this.resourceTimeOutTable = new Vector(0);
        initProp();

        try {
            this.m_SubmitSysMsg = new SubmitSysMsgInstance(systemProperties
                    .getProperty("JNDILocalPrefix")
                    + systemProperties.getProperty("SystemTopicJNDIName"),
                    systemProperties.getProperty("JNDILocalPrefix")
                            + systemProperties
                                    .getProperty("JMSTopicFactoryJNDIName"),
                    systemProperties.getProperty("SafeServerName"), "RESOURCE");
            this.timeoutChecker = new TimeoutChecker(systemProperties
                    .getProperty("JNDILocalPrefix")
                    + systemProperties.getProperty("SystemTopicJNDIName"),
                    systemProperties.getProperty("JNDILocalPrefix")
                            + systemProperties
                                    .getProperty("JMSTopicFactoryJNDIName"),
                    systemProperties.getProperty("SafeServerName"));
        } catch (Exception ex) {
            throw new SafeResourceException(-1L,
                    "Error while initialising JMS", ex);
        }
        // Both background threads start before the database helper exists. If the helper cannot be
        // created, the finally block calls shutdown, which clears managerRunning so both loops
        // stop, and the exception still propagates to the caller.
        this.timeoutCheckerThread = new Thread(this.timeoutChecker);
        this.timeoutCheckerThread.start();
        if (FFDL950) {
            this.stuckResourcesThread = new Thread(new StuckResources());
            this.stuckResourcesThread.start();
        }
        // The table is still empty here, so this only clears the status map and the timer table
        // and resets the checker.
        purgeResources();
        SafeStats.resourceManagerRunning(true);
        boolean created = false;
        try {
            this.m_dbHelper = new ResourceDatabaseHelper(m_sysProp);
            created = true;
        } finally {
            if (!created) {
                shutdown();
            }
        }
    }

    /**
     * Returns all the resources as a string - used by the gui loading
     */
    public String[] getAllResourcesAsString() throws SafeException {
        return m_dbHelper.getAllResourcesAsString();
    }

    public TreeNodeInterface getAllResourcesByPath(String path, int n)
            throws SafeException {
        return m_dbHelper.getAllResourcesByPath(path, n);
    }

    /**
     * Allows GUI to commit edits to a resource. Will add/update a resource as
     * per the properties specified. Note that only properties included in the
     * passed Properties object will be updated. All other resource proeprties
     * are left unchanged.
     */
    public Resource addUpdateResource(Properties prop) throws SafeException {
        // The database helper writes the change and returns the resource. The returned object then
        // replaces the cached one, so later check-outs see the new settings; connection counts and
        // call lists held on the previous cached object are no longer reachable through the table.
        Resource rce = m_dbHelper.addUpdateResource(prop);
        synchronized (resourceTable) {
            if (resourceTable.get(rce.getName()) != null)
                resourceTable.remove(rce.getName());
            resourceTable.put(rce.getName(), rce);
        }

        return rce;
    }

    /**
     * Allows the GUI to get access to the details of a resource
     */
    public Resource getResource(String name) throws SafeException {
        // Reads from the database rather than the cache, so connection counts and call lists kept
        // in resourceTable are not part of the result.
        return m_dbHelper.getResource(name);
    }

    public String getReloadPath(String path) throws SafeException {
        return m_dbHelper.getReloadPath(path);
    }

    /**
     * Builds a worker key, e.g. ("node1", 3) gives "WORKER:node1:3". checkOutResources later
     * returns the text after the first colon, "node1:3".
     */
    private String createWorkerID(String safeProcessID, int originalProcessID) {
        return "WORKER:" + safeProcessID + ":" + originalProcessID;
    }

    /**
     * Formats a pool for debug output. The length check detects the first element, which gets no
     * separator, so a pool holding a and b prints as "[ a, b ]".
     */
    private String printPool(ArrayList pool) {
        StringBuffer poolString = new StringBuffer();
        poolString.append("[ ");
        for (int i = 0; i < pool.size(); i++) {
            if (poolString.length() == 2)
                poolString.append(pool.get(i));
            else
                poolString.append(", ").append(pool.get(i));
        }
        poolString.append(" ]");
        return poolString.toString();
    }

    /**
     * Lists the calls recorded on one identifier in sorter order as "id(status), " pairs inside
     * brackets; an identifier with no table gives "[]".
     */
    public String printCallDetails(String identifier) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[");
        if (statusDetails.get(identifier) != null) {
            Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
            ArrayList listCalls = new ArrayList(callDetails.values());
            try {
                // A NoSuchElementException from the comparator is swallowed, so the list is
                // printed in whatever order it then has rather than failing a debug call.
                Collections.sort(listCalls, m_callSortNoBump);
            } catch (NoSuchElementException nex) {

            }
            Iterator j = listCalls.iterator();
            while (j.hasNext()) {
                CallDetails cd = (CallDetails) j.next();
                sbuf.append(cd.getCallID() + "(" + cd.getResourceStatus() + ")"
                        + ", ");
            }
        }
        sbuf.append("]");
        return sbuf.toString();
    }

    /**
     * Finds an ORIGINALWORKER holding entry among the identifiers the call has a status on and
     * prints that holder's calls. HashMap iteration order decides which holder is used when there
     * are several; a call with no statuses gives null.
     */
    public String printOriginalResourceForCall(int callID)
            throws SafeException {
        Map resStatus = new HashMap();
        resStatus = getResourcesForCall(callID);
        if (resStatus == null) {
            return null;
        }
        Iterator iterator = resStatus.keySet().iterator();
        String res = null;
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key.startsWith("ORIGINALWORKER")) {
                res = key;
                break;
            }
        }
        if (res != null) {
            return "call: " + callID + " calls on " + res + " are "
                    + printCallDetails(res);
        } else
            return "call: " + callID + " no identifier found";
    }

    /**
     * Resolves the pool an ID belongs to: the ID itself if it owns a process pool in the database,
     * otherwise the first pool returned by getPools, otherwise 0. Callers treat 0 as no pool and
     * keep their own ID.
     */
    private int getPoolIDFor(int originalID) throws SafeException {
        int poolID = 0;
        ArrayList pool1 = m_dbHelper.getProcessPool(originalID);
        if (!pool1.isEmpty()) {
            poolID = originalID;
        } else {
            ArrayList poolIds = m_dbHelper.getPools(originalID);
            if (poolIds.size() > 0)
                poolID = ((Integer) poolIds.get(0)).intValue();
        }
        return poolID;
    }

    /**
     * Returns every pool the ID belongs to, with the ID itself appended last when it owns a
     * process pool. An empty list means the ID is in no pool.
     */
    private ArrayList getPoolIDs(int originalID) throws SafeException {
        ArrayList poolIds = m_dbHelper.getPools(originalID);
        ArrayList pool1 = m_dbHelper.getProcessPool(originalID);
        if (pool1.isEmpty() == false) {
            poolIds.add(new Integer(originalID));
        }
        return poolIds;
    }

    /*
     * adds a process to the pool
     */
    private void addProcessToPools(String identifier, int originalID)
            throws SafeException {
        // Registers the worker in each of its pools, creating a pool list on first use. The
        // contains check stops a repeated assignment from listing the worker twice, which would
        // give it two turns in the round-robin rotation.
        ArrayList poolIds = getPoolIDs(originalID);
        int poolID = 0;
        if (poolIds.size() == 0) {
            debug.out("addProcessToPools: originalID " + originalID
                    + " does not belong to a pool", 2);
        }
        for (int i = 0; i < poolIds.size(); i++) {
            poolID = ((Integer) poolIds.get(i)).intValue();
            ArrayList pool = (ArrayList) processPools.get(poolID);
            if (pool == null) {
                pool = new ArrayList();
                processPools.put(poolID, pool);
            }
            if (pool.contains(identifier) == false) {
                pool.add(identifier);
                debug.out("addProcessToPools: contents of pool " + poolID
                        + " are " + printPool(pool), 2);
            }
        }
    }

    /**
     * Moves calls parked on the ORIGINALWORKER holding entry for this ID onto the new worker.
     * Checked-out entries are dropped, the remaining status table is handed to the worker, the
     * holder is removed and the worker's connection count is reset to 0. Nothing happens when no
     * holder exists.
     */
    private void assignCallsToWorker(Resource worker, int originalID)
            throws SafeException {
        String holdingWorker = "ORIGINALWORKER:" + originalID;
        debug.out("assignCallsToWorker: assigning calls from " + holdingWorker
                + " to " + worker.getName(), 2);
        // The key scan only establishes whether the holder exists; the loop stops at the first
        // match.
        Enumeration enuma = resourceTable.keys();
        while (enuma.hasMoreElements()) {
            String identifier = (String) enuma.nextElement();
            if (identifier.equals(holdingWorker)) {
                removeCallsforAGivenResourceStatus(holdingWorker,
                        ResourceStatus.CHECKED_OUT);
                // The status Hashtable is moved by reference, so the worker's identifier now owns
                // the table the holder had. Statuses are relabelled REQUESTED only when FFDL950 is
                // set; otherwise they keep their previous values.
                transferResourceStatusBetweenResources(holdingWorker, worker
                        .getName(), ResourceStatus.REQUESTED);
                debug
                        .out("assignCallsToWorker: calls "
                                + printCallDetails(worker.getName())
                                + " now assigned to " + worker.getName(), 2);
                statusDetails.remove(holdingWorker);
                resourceTable.remove(holdingWorker);
                worker.setConnections(0);
                break;
            }
        }
    }

    /**
     * assigns a worker to call the original process
     */
    public void assignWorkers(String safeProcessID, int sequenceNumber,
            int originalID, int num) throws SafeException {
        // Creates or reuses the worker entry and pauses it so that no call is reserved on it until
        // processAccepting unpauses it. It then folds the original ID into its pool ID when it has
        // one, takes over any held calls and joins the pool.
        String identifier = createWorkerID(safeProcessID, sequenceNumber);
        int poolID = 0;
        debug.out("assignWorkers: " + identifier + " originalID " + originalID,
                5);

        synchronized (resourceTable) {
            Resource worker = null;
            if (!resourceTable.containsKey(identifier)) {
                // Other methods read a worker's original ID back through getLocalPort, e.g.
                // getWorker(int) and unAssignNode.
                worker = new Resource(identifier, "WORKER", sequenceNumber,
                        originalID, 9, null);
                worker.setFullProcessID(safeProcessID + ":" + sequenceNumber);
                // num caps how many calls may hold a connection on the worker at once; further
                // calls are requested and wait.
                worker.setMaximumNumberOfConnections(num);
                resourceTable.put(identifier, worker);
                SafeStats.resourceLoaded(true);
            } else {
                worker = (Resource) resourceTable.get(identifier);
            }
            pauseResource(identifier, true);
            // From here originalID may be a pool ID, so both the holding worker taken over and the
            // pools joined are the pool's rather than the process's.
            poolID = getPoolIDFor(originalID);
            if (poolID != 0) {
                debug.out("assignWorkers: originalID " + originalID
                        + " will be put in poolID " + poolID, 5);
                originalID = poolID;
            }

            // the calls will have been left in the original holding worker
            // these should be reassigned to the new worker and the holding
            // worker removed

            assignCallsToWorker(worker, originalID);

            addProcessToPools(identifier, originalID);
        }
        debug.out("assignWorkers: completed", 5);
    }

    /**
     * called when a process becomes available to start calls
     */
    public void processAccepting(String identifier) {
        debug.out("processAccepting: " + identifier, 5);
        try {
            // The identifier is the worker key without its WORKER: prefix, e.g. "node1:3".
            // Unpausing quietly makes the worker available and sends RESOURCEAVAIL for calls
            // queued on it; failures are printed, not thrown.
            unPauseResource("WORKER:" + identifier, true);
        } catch (SafeException e) {
            e.printStackTrace();
        }
        debug.out("processAccepting: completed", 5);
    }

    /**
     * Takes the worker out of every pool it is listed in and returns the IDs of the pools that
     * changed. When the ID belongs to no pool the result is just the original ID, so the caller
     * still examines that ID for remaining workers.
     */
    private ArrayList removeProcessFromPools(String identifier, int originalID)
            throws SafeException {
        ArrayList pool;
        ArrayList changedPools = new ArrayList();
        ArrayList poolIds = getPoolIDs(originalID);
        if (poolIds.size() == 0) {
            debug.out("removeProcessFromPools: originalID " + originalID
                    + " does not belong to a pool", 5);
            changedPools.add(new Integer(originalID));
        } else {
            for (int i = 0; i < poolIds.size(); i++) {
                int poolID = ((Integer) poolIds.get(i)).intValue();
                pool = (ArrayList) processPools.get(poolID);
                if (pool != null && pool.contains(identifier)) {
                    pool.remove(identifier);
                    debug.out("removeProcessFromPools: worker " + identifier
                            + " removed from pool " + poolID, 5);
                    debug.out("removeProcessFromPools: contents of pool "
                            + poolID + " are " + printPool(pool), 5);
                    changedPools.add(new Integer(poolID));
                }
            }
        }
        return changedPools;
    }

    /**
     * Returns the IDs in the worker's call vector whose status on the worker is CHECKED_OUT; these
     * are the calls unAssignWorkers hands back for resubmission.
     */
    private ArrayList getExecutingCalls(String identifier, int originalID)
            throws SafeException {
        ArrayList allCalls = new ArrayList();
        Resource worker = (Resource) resourceTable.get(identifier);
        if (originalID == -1) {
            originalID = worker.getLocalPort();
        }
        Vector v = worker.getCallVector();
        Iterator i = v.iterator();
        while (i.hasNext()) {
            int id = ((Integer) i.next()).intValue();
            if (hasStatus(identifier, id, ResourceStatus.CHECKED_OUT)) {
                allCalls.add(new Integer(id));
            }
        }
        return allCalls;
    }

    /**
     * Drops both the status table and the cache entry; any calls still recorded under the
     * identifier are forgotten here.
     */
    private void removeResource(String identifier) throws SafeException {
        statusDetails.remove(identifier);
        resourceTable.remove(identifier);
        SafeStats.resourceRemoved(true);
    }

    /**
     * Returns the ORIGINALWORKER holding entry for the ID, creating it with a maximum of -1
     * connections. Connection counts are kept at 0 or above, so the capacity test in
     * checkOutResources always finds a holder full and calls given to it wait.
     */
    private Resource allocateHoldingWorker(int originalID) throws SafeException {
        String oID = "ORIGINALWORKER:" + originalID;
        Resource worker = null;
        if (!resourceTable.containsKey(oID)) {
            worker = new Resource(oID, "ORIGINALWORKER", -1, originalID, 9,
                    null);
            worker.setMaximumNumberOfConnections(-1);
            resourceTable.put(oID, worker);
        } else {
            worker = (Resource) resourceTable.get(oID);
        }
        return worker;
    }

    /**
     * Parks a departing worker's calls on the holding entry: the call IDs are appended to the
     * holder's vector and the worker's status table is merged into, or becomes, the holder's
     * table. The calls then stay queued until assignWorkers moves them to a new worker.
     */
    private void moveToHoldingWorker(int originalID, String activeWorker)
            throws SafeException {
        String holdingIdentifier = "ORIGINALWORKER:" + originalID;
        Resource worker = (Resource) resourceTable.get(activeWorker);
        Resource holdingWorker = allocateHoldingWorker(originalID);

        debug.out("moveToHoldingWorker: moving callIDs "
                + printCallDetails(activeWorker) + " on identifier "
                + activeWorker + " to holding worker " + holdingIdentifier, 5);
        Vector callIDs = worker.getCallVector();
        holdingWorker.getCallVector().addAll(callIDs);
        if (statusDetails.get(holdingIdentifier) != null) {
            debug.out("moveToHoldingWorker: existing holding worker has calls "
                    + printCallDetails(holdingIdentifier), 5);
            Hashtable tm = (Hashtable) statusDetails.get(holdingIdentifier);
            if (tm == null) {
                debug.out("moveToHoldingWorker: tm == null", 5);
                statusDetails.put(holdingIdentifier, statusDetails
                        .get(activeWorker));
            } else {
                debug.out("moveToHoldingWorker: tm != null", 5);
                synchronized (tm) {
                    // Merging copies CallDetails references, so the holder and the
                    // still-registered worker share those objects until removeResource drops the
                    // worker's entry.
                    tm.putAll((Hashtable) statusDetails.get(activeWorker));
                }
                statusDetails.put(holdingIdentifier, tm);
            }
        } else {
            statusDetails.put(holdingIdentifier, statusDetails
                    .get(activeWorker));
        }
        // Counts every call now on the holder as REQUESTED in the statistics; the stored statuses
        // are not changed here.
        updateSafeStats(holdingIdentifier, ResourceStatus.REQUESTED);
        debug.out("moveToHoldingWorker: new holding worker "
                + holdingIdentifier + " call details "
                + printCallDetails(holdingIdentifier), 5);
    }

    /**
     * Unassigns the worker for the specified process returns calls that must be
     * resubmitted
     */
    public ArrayList unAssignWorkers(String safeProcessID,
            int sequenceNumber, int originalID) throws SafeException {
        // Returns an empty list for an unknown worker. Otherwise the worker is paused, its
        // checked-out calls are collected for the caller to resubmit and it leaves its pools. For
        // each changed pool now empty or absent, its calls are parked on a holding worker; finally
        // it is unpaused and removed.
        ArrayList executingCalls = new ArrayList();
        String activeWorker = createWorkerID(safeProcessID, sequenceNumber);
        debug.out("unAssignWorkers: for identifier " + activeWorker
                + " originalID: " + originalID, 5);

        synchronized (resourceTable) {
            if (!resourceTable.containsKey(activeWorker)) {
                debug.out("unAssignWorkers: resource not found identifier: "
                        + activeWorker, 5);
                return executingCalls;
            }
            pauseResource(activeWorker, true);
            // get the executing calls whilst worker is paused
            executingCalls = getExecutingCalls(activeWorker, originalID);
            ArrayList poolIDs = removeProcessFromPools(activeWorker,
                    originalID);
            // When no pool changed, the worker was not listed in any of its pools, and it is left
            // paused and in the table.
            if (poolIDs.size() != 0) {
                for (int i = 0; i < poolIDs.size(); i++) {
                    ArrayList pool = (ArrayList) processPools.get(poolIDs.get(i));
                    String holdingIdentifier = "ORIGINALWORKER:" + originalID;
                    if (pool == null || pool.isEmpty()) {
                        // there were no workers for the originalID
                        // alternatively there are no more workers running against
                        // this pool
                        int poolID = getPoolIDFor(originalID);
                        // With the pool resolved, calls are parked on the pool's holder, so a
                        // worker later joining the pool collects them in assignCallsToWorker.
                        if (poolID != 0) {
                            originalID = poolID;
                        }
                        debug.out("unAssignWorkers: creating holding worker : "
                                + holdingIdentifier, 5);
                        moveToHoldingWorker(originalID, activeWorker);
                        debug.out("unassignWorkers: new holding identifier call "
                                + "details " + printCallDetails(holdingIdentifier),
                                5);
                    }
                }
                // Unpausing before removal sends RESOURCEAVAIL for calls still waiting on the
                // worker's identifier, so the queue manager retries them against another worker or
                // the holder.
                unPauseResource(activeWorker, true);
                removeResource(activeWorker);
            }
        }
        debug
                .out(
                        "unassignWorkers: completed returning "
                                + "following executing calls to be resassigned "
                                + executingCalls, 5);
        return executingCalls;
    }

    /**
     * Unassigns all the workers for the specified process returns calls that
     * must be resubmitted
     */
    public ArrayList unAssignNode(String safeProcessID) throws SafeException {
        // Unassigns every worker whose key starts with WORKER: plus the process ID and gathers
        // their executing calls. The sequence number is parsed after the last colon, e.g.
        // "WORKER:node1:3" gives 3, and the worker's getLocalPort value is passed as the original
        // ID.
        debug.out("unAssignNode: " + safeProcessID, 5);
        ArrayList executingCalls = new ArrayList();
        String identifier = "WORKER:" + safeProcessID;
        Resource worker = null;
        synchronized (resourceTable) {
            Enumeration e = resourceTable.keys();
            debug.out("unAssignNode: looking for all processes "
                    + "starting with identifier " + identifier, 5);
            // Hashtable's keys() enumeration is not fail-fast, so the removals made by
            // unAssignWorkers inside this loop do not throw ConcurrentModificationException.
            while (e.hasMoreElements()) {
                String pid = (String) e.nextElement();
                if (pid.startsWith(identifier)) {
                    worker = (Resource) resourceTable.get(pid);
                    int sequenceNumber = new Integer(pid.substring(pid
                            .lastIndexOf(":") + 1)).intValue();
                    int originalID = worker.getLocalPort();
                    ArrayList calls = unAssignWorkers(safeProcessID,
                            sequenceNumber, originalID);
                    executingCalls.addAll(calls);
                }
            }
        }
        debug.out("unAssignNode: completed returning "
                + "following executing calls to be resassigned "
                + executingCalls, 5);
        return executingCalls;
    }

    /**
     * Round robin: takes the head of the pool list, moves it to the tail and returns its cached
     * entry, so a pool [A, B, C] gives A, B, C, A on successive calls. Returns null for a null or
     * empty pool, or when the head is not in resourceTable.
     */
    private Resource getNextInPool(ArrayList processPool) {
        String workerId = null;
        Resource resource = null;
        if (processPool != null && !processPool.isEmpty()) {
            workerId = (String) processPool.remove(0);
            processPool.add(workerId);
            resource = (Resource) resourceTable.get(workerId);
        }
        return resource;
    }

    /**
     * finds a worker by priority to assign to the call / Round Robin assigns
     * calls to all the workers in a process pool
     */
    private Resource getWorker(int originalID, int callID) throws SafeException {
        // Prefers a worker the call already has a status on, keeping it when there is no pool list
        // or it is still listed in the pool. Otherwise it takes the next worker from the pool, and
        // failing that any worker or holder registered for the ID through getWorker(int), which
        // creates a holder as a last resort.
        Resource worker = null;

        synchronized (resourceTable) {
            // The pool list is looked up with the pool resolved by getPoolIDFor, or with the
            // caller's originalID when it belongs to no pool.
            int lookupPoolID = getPoolIDFor(originalID);
            ArrayList processPool = (ArrayList) processPools.get(lookupPoolID != 0 ? lookupPoolID : originalID);
            // if the call already has a worker assigned get this
            String[] resourceIds = getResourceIdentifiers(callID);
            // The first WORKER or ORIGINALWORKER identifier found is used; the order comes from a
            // HashMap, so a call with statuses on both a worker and a holder may get either.
            for (int i = 0; i < resourceIds.length; i++) {

                if (resourceIds[i].startsWith("WORKER")
                        || resourceIds[i].startsWith("ORIGINALWORKER")) {
                    worker = (Resource) resourceTable.get(resourceIds[i]);
                    break;
                }
            }
            if (worker != null) {
                // check the worker is still running
                if (processPool == null) {
                    debug.out("getWorker: call " + callID
                            + " already assigned to worker "
                            + worker.getName(), 5);
                    return worker;
                }
                for (int i = 0; i < processPool.size(); i++) {
                    if (processPool.get(i).equals(worker.getName())) {
                        debug.out("getWorker: call " + callID
                                + " already assigned to worker "
                                + worker.getName() + " which is running", 5);
                        return worker;
                    }
                }
                debug.out("getWorker: call " + callID
                        + " assigned to worker " + worker.getName()
                        + " which is not running getting new worker", 5);
                worker = null;
            }

            // try and get a worker from the pool
            if (worker == null) {
                worker = getNextInPool(processPool);
            }
            if (worker == null) {
                // there were no workers for the originalID
                // alternatively there are no more workers running against this
                // pool
                int poolID = getPoolIDFor(originalID);
                if (poolID != 0) {
                    originalID = poolID;
                }
                worker = getWorker(originalID);
                debug.out("getWorker: call " + callID
                        + " assigned to worker " + worker.getName(), 5);
            } else {
                debug.out("getWorker: call " + callID
                        + " assigned to worker " + worker.getName()
                        + " from pool " + originalID, 5);
            }
            return worker;
        }
    }

    /**
     * Pads method and subsection with spaces and cuts each to 25 characters so log columns line
     * up. A longer name is truncated, e.g. "getCallsWaitingForResource" (26 characters) loses its
     * final letter. Logged at level 2.
     */
    public void logdebug(String method, String subsection, String msg) {
        debug.out((method + "                         ").substring(0, 25)
                + " - "
                + (subsection + "                         ").substring(0, 25)
                + " - " + msg, 2);
    }

    /**
     * Will attempt to check out all resources required for a call to execute.
     */
    public String checkOutResources(Resource[] resources, Call call)
            throws SafeException {

        // Returns the worker's process ID when every resource and the worker could be taken, after
        // marking them CHECKED_OUT and arming any timeout. Otherwise it stores REQUEST and RESERVE
        // states so the call waits and throws ResourceException (3 paused, 1 full). For blocked
        // (16) or misconfigured (2) resources it clears the call's statuses and throws
        // ResourceBlockedException.
        if (!managerStarted) {
            throw new SafeResourceException(20,
                    "Resource Manager Stopped and cannot accept requests", null);
        }

        int callID = call.getId();
        String name = call.getName();
        if (name == null) {
            name = "null";
        }
        // Describes the call for messages: a call named job with ID 42 gives "job[ID:42][Status="
        // followed by its status and "]".
        StringBuffer bufCallDebug = new StringBuffer(name);
        bufCallDebug.append("[ID:");
        bufCallDebug.append(callID);
        bufCallDebug.append("][Status=");
        bufCallDebug.append(call.getStatus());
        bufCallDebug.append("]");
        String callDebug = bufCallDebug.toString();
        bufCallDebug = null;

        // aOk stays true only while nothing has to wait; foundBlocked and foundPaused choose the
        // exception thrown at the end. plevel and originalProcess track the parent with the
        // highest process level, whose process ID selects the worker.
        boolean aOk = true;
        boolean foundBlocked = false;
        boolean foundPaused = false;
        boolean hasParent = false;
        Resource parent = null;
        int originalProcess = 0;
        int plevel = 0;

        // Maps each identifier this call touches to REQUEST, RESERVE or BLOCKED. A later put for
        // the same identifier overwrites an earlier one, so the last decision made in the loop
        // wins.
        Hashtable resourceStat = new Hashtable(0);
        logdebug("checkOutResources", "callId", "" + call.getId());
        if (debug.getDebugLevel() > 5) {
            for (int a = 0; a < resources.length; a++) {
                logdebug("", "resource", resources[a].getName());
            }
        }
        try {

            // Holding resourceTable for the whole decision keeps connection counts and status
            // tables consistent against concurrent check-ins, pauses and worker changes.
            synchronized (resourceTable) {
                Resource defaultResource = null;
                if (FFDL950) {
                    // A call with no resources gets a synthetic DEFAULTRESOURCE with
                    // near-unlimited connections and timeout, so it still goes through the normal
                    // bookkeeping and gets a worker for process 0.
                    if (resources.length == 0) {
                        defaultResource = new Resource();
                        defaultResource.setTimeOut(Integer.MAX_VALUE - 1);
                        defaultResource
                                .setMaximumNumberOfConnections(Integer.MAX_VALUE - 1);
                        defaultResource.setResourceName(" ");
                        defaultResource.setPauseable(false);
                        defaultResource.setBlocked(false);
                        defaultResource.setProcessID(0);
                        defaultResource.setID(0);
                        defaultResource.setName("DEFAULTRESOURCE");
                        // Each such call puts a fresh object under this name, replacing the one
                        // earlier calls used.
                        resourceTable.put("DEFAULTRESOURCE", defaultResource);
                        resources = new Resource[1];
                        resources[0] = defaultResource;
                        originalProcess = 0;
                    }
                } else {
                    if (resources.length == 0) {
                        originalProcess = 0;
                    }
                }
                for (int i = 0; i < resources.length; i++) {
                    // Unmanaged resources, and resources this call already has checked out, are
                    // skipped entirely: they get no status and do not affect the worker choice.
                    Resource resourceParam = resources[i];
                    String resourceIdentifier = resourceParam.getName();
                    // if the resource is not managed skip it
                    if (resourceParam.isUnManaged()
                            || isCheckedOut(resourceIdentifier, callID)) {
                        continue;
                    }
                    // check for resource in the table
                    Resource resource = (Resource) resourceTable
                            .get(resourceIdentifier);

                    // if the resource is not in the table load it
                    if (resource == null) {
                        if (FFDL950) {
                            if (resourceIdentifier.equals("DEFAULTRESOURCE")) {
                                resourceTable.put("DEFAULTRESOURCE",
                                        defaultResource);
                            } else {
                                // An unknown resource is loaded from the database with its
                                // parameters and cached; it stays cached after this call ends.
                                resource = m_dbHelper
                                        .getResource(resourceIdentifier);
                                m_dbHelper.populateResourceParameters(resource);
                                resourceTable.put(resourceIdentifier, resource);
                            }
                        } else {
                            resource = m_dbHelper
                                    .getResource(resourceIdentifier);
                            m_dbHelper.populateResourceParameters(resource);
                            resourceTable.put(resourceIdentifier, resource);
                        }
                        SafeStats.resourceLoaded(false);
                    }

                    // check if there's a parent
                    String parentIdentifier = resource.getParent();
                    // A child is governed by its parent: the parent's connection limit, pause
                    // state and queue decide, and the child carries only a RESERVE marker. Child
                    // timeouts and retry counts that are negative are filled from the parent by
                    // overrideTimeout.
                    if (parentIdentifier != null) {
                        parent = (Resource) resourceTable.get(parentIdentifier);
                        if (parent == null) {
                            parent = m_dbHelper.getResource(parentIdentifier);
                            m_dbHelper.populateResourceParameters(parent);
                            resourceTable.put(parentIdentifier, parent);
                            SafeStats.resourceLoaded(false);
                        }
                        overrideTimeout(parent, resource);
                        parent.setParentFlag(true);
                        hasParent = true;
                    } else {
                        // if no parent set parent to self
                        parentIdentifier = resourceIdentifier;
                        parent = resource;
                        parent.setParentFlag(false);
                        hasParent = false;
                    }

                    // Only a strictly higher level replaces the choice, so on ties the earliest
                    // resource in the array decides the worker.
                    if (parent.getProcessLevel() > plevel) {
                        plevel = parent.getProcessLevel();
                        originalProcess = parent.getProcessID();
                    }
                    // A negative process ID means the resource is tied to no node; every status
                    // this call already has is cleared before throwing.
                    if (parent.getProcessID() < 0) {
                        removeResourceForCall(call.getId());
                        throw new ResourceBlockedException(
                                2,
                                "Resource incorrectly configure in system and not associated with a Node. Please run the Resource Migration script before using this resource",
                                null);
                    }

                    boolean requested = false;
                    boolean changed = false;

                    // When neither is paused and the parent is full, a non-LOW call without a
                    // reservation there may take one from a lower-priority call. changed then lets
                    // it skip the queue-order check below.
                    if (!resource.isPaused() && !parent.isPaused()) {
                        if (parent.getConnections() >= parent
                                .getMaximumNumberOfConnections()
                                && !hasStatus(parentIdentifier, call.getId(),
                                        ResourceStatus.RESERVED)
                                && call.getPriority() != CallConstants.LOW) {
                            // a higher priority call may take over reservations
                            changed = changePriorityOfResource(
                                    parent.getName(),
                                    ResourceStatus.REQUESTED,
                                    call.getPriority(),
                                    ResourceStatus.RESERVED, parent);
                        }
                    } else {
                        // A paused resource or parent always makes the call wait: the parent is
                        // requested and the child reserved, whatever the capacity.
                        logdebug("checkOutResources", "rcestatus", "paused = "
                                + resource.isPaused());
                        logdebug("", "parentstatus", "paused = "
                                + parent.isPaused());
                        resourceStat.put(parentIdentifier, "REQUEST");

                        if (hasParent) {
                            logdebug("", "hasparent", "true");
                            resourceStat.put(resourceIdentifier, "RESERVE");
                        }
                        aOk = false;
                        requested = true;
                        foundPaused = true;
                    }

                    // The capacity test re-reads the count, which changePriorityOfResource may
                    // just have lowered; e.g. a maximum of 2 with 2 connections, one of them a
                    // lower-priority reservation that was taken, drops to 1 and the call proceeds.
                    if (!requested && parent.getConnections() >= parent
                            .getMaximumNumberOfConnections()) {
                        if (!hasStatus(parentIdentifier, call.getId(),
                                ResourceStatus.RESERVED)) {
                            // request for parent
                            logdebug("checkOutResources", "parntstatmaxconn",
                                    "requested : " + parent.getName() + " : "
                                            + parent.getConnections() + ":"
                                            + parent.getMaximumNumberOfConnections());
                            resourceStat.put(parentIdentifier, "REQUEST");

                            if (hasParent) {
                                // reserve for child
                                logdebug("", "rcestatus", "reserved : "
                                        + parent.getName());

                                resourceStat.put(resourceIdentifier, "RESERVE");
                            }
                            aOk = false;
                            requested = true;
                        }

                    } else if (hasStatus(parentIdentifier,
                            ResourceStatus.REQUESTED)
                            && !hasStatus(parentIdentifier, call.getId(),
                                    ResourceStatus.REQUESTED)
                            && !hasStatus(parentIdentifier, call.getId(),
                                    ResourceStatus.RESERVED) && !changed) {
                        // Even with spare capacity, a call waits when other calls are already
                        // REQUESTED on the parent and it holds neither status there, so new
                        // arrivals do not jump ahead of the queue. A successful takeover bypasses
                        // this check.
                        logdebug("checkOutResources", "parntstathasstat",
                                "requested : " + parentIdentifier);
                        resourceStat.put(parentIdentifier, "REQUEST");

                        if (hasParent) {
                            logdebug("", "rcestatus", "reserved : "
                                    + parentIdentifier);
                            resourceStat.put(resourceIdentifier, "RESERVE");
                        }
                        aOk = false;
                        requested = true;
                    }

                    boolean blocked = false;
                    // Blocking is tested independently of capacity and pause; a blocked resource
                    // or parent makes the call be rejected after the worker step.
                    if (resource.isBlocked() || parent.isBlocked()) {
                        if (hasParent) {
                            logdebug("checkOutResources", "chkpablkd",
                                    "blocked : " + resource.getName());

                            resourceStat.put(parentIdentifier, "BLOCKED");
                        }
                        logdebug("checkOutResources", "checkblkd", "blocked : "
                                + resource.getName());
                        resourceStat.put(resourceIdentifier, "BLOCKED");
                        foundBlocked = true;
                        blocked = true;
                    }

                    // Only a resource that is neither blocked nor waiting is merged into the
                    // caller's Resource: the parent's settings, the child's timeouts and the child
                    // parameters the caller did not supply. The call then runs with this merged
                    // configuration.
                    if (!blocked && !requested) {

                        logdebug("checkOutResources", "populate", "resource");
                        populateResource(parent, resourceParam);
                        populateTimouts(resource, resourceParam);
                        // add any parameters from the child resource
                        Vector v = resource.getParameters();
                        Vector o = new Vector(resourceParam.getParameters());
                        Iterator ij = v.iterator();
                        while (ij.hasNext()) {
                            Parameter p = (Parameter) ij.next();
                            // Parameters the caller passed take precedence; matching is by name
                            // only.
                            if (hasParameter(p.getName(), o) == false) {
                                resourceParam.addParameter(p);
                            }
                        }

                        if (hasParent) {
                            logdebug("", "parntsta", "reserve : "
                                    + resourceIdentifier);
                            resourceStat.put(resourceIdentifier, "RESERVE");
                        }
                        logdebug("", "resource", "reserve : "
                                + parentIdentifier);
                        // The parent is marked RESERVE; checkOutReservedResources later turns
                        // every collected identifier into CHECKED_OUT and counts a connection for
                        // it.
                        resourceStat.put(parentIdentifier, "RESERVE");

                    }
                    logdebug("checkOutResources", "rmmsgparn", parentIdentifier);
                    // Deletes this call's existing status on the parent so the state in
                    // resourceTable is written fresh later. Connection counts are left alone;
                    // isWorking stops the call from being counted twice.
                    removeMessages(parentIdentifier, call.getId());
                }

                // The worker is chosen from the highest-level parent's process ID, or 0 when no
                // resource set one.
                Resource worker = getWorker(originalProcess, call.getId());
                String workerIdentifier = worker.getName();
                logdebug("checkOutResources", "worker", workerIdentifier);

                // A blocked worker rejects the call. The worker is only considered for reservation
                // when it is not paused and either everything so far was obtained or FFDL950 is
                // off. The else branch also sets foundPaused, so whenever it is taken the paused
                // exception (code 3) is raised.
                if (worker.isBlocked()) {
                    logdebug("", "worker", "blocked");
                    resourceStat.put(workerIdentifier, "BLOCKED");
                    foundBlocked = true;
                } else if (!worker.isPaused() && (aOk || !FFDL950)) {
                    // Same capacity rule as for resources: a full worker can be taken over by a
                    // non-LOW call; otherwise the call requests it.
                    if (worker.getConnections() >= worker
                            .getMaximumNumberOfConnections()
                            && !hasStatus(workerIdentifier, call.getId(),
                                    ResourceStatus.RESERVED)) {
                        boolean changed = false;

                        // request unless priority elevated
                        if (call.getPriority() != CallConstants.LOW) {
                            changed = changePriorityOfResource(
                                    workerIdentifier,
                                    ResourceStatus.REQUESTED,
                                    call.getPriority(),
                                    ResourceStatus.RESERVED, worker);
                        }
                        if (changed == false) {
                            logdebug("", "worker", "priority not changed");
                            resourceStat.put(workerIdentifier, "REQUEST");
                            aOk = false;
                        } else {
                            logdebug("", "worker", "priority changed");
                            resourceStat.put(workerIdentifier, "RESERVE");
                        }
                    } else {
                        logdebug("", "worker", "reserved");

                        resourceStat.put(workerIdentifier, "RESERVE");
                    }
                } else {
                    // requested
                    logdebug("", "worker", "requested");
                    resourceStat.put(workerIdentifier, "REQUEST");
                    aOk = false;
                    foundPaused = true;
                }

                logdebug("", "worker", "remove messages");
                // Clears the call's previous status on the worker before the new one is written.
                removeMessages(workerIdentifier, call.getId());

                // Blocked takes precedence over paused and full: all statuses for the call are
                // removed and nothing is reserved, so the caller reports the failure instead of
                // queueing the call.
                if (foundBlocked) {
                    removeResourceForCall(call.getId());
                    throw new ResourceBlockedException(
                            16,
                            "Resource(s) blocked, calls cannot be queued against blocked Resources",
                            null);
                }

                // Waiting path: the REQUEST and RESERVE states are stored, reservations taking a
                // connection, and the exception tells the caller to queue the call. Paused takes
                // precedence over full in the code returned.
                if (!aOk) {
                    reserveResources(resourceStat, call);
                    logdebug("", "worker", "reserving resources");
                    if (foundPaused) {
                        throw new ResourceException(
                                3,
                                "Paused resource(s) found for Call "
                                        + callDebug, null, null);
                    }
                    throw new ResourceException(
                            1,
                            "Maximum number of connections exceeded on resource(s) for Call "
                                    + callDebug, null, null);
                }

                logdebug("", "worker", "get process id");
                // E.g. worker "WORKER:node1:3" gives process ID "node1:3". This must be set before
                // checkOutReservedResources, which parses the number after its last colon.
                call.setProcessID(workerIdentifier.substring(workerIdentifier
                        .indexOf(":") + 1));
                // Every identifier collected, including the worker, becomes CHECKED_OUT for the
                // call.
                checkOutReservedResources(resourceStat, call);
                logdebug("", "worker", "checkin out resource");
                return workerIdentifier.substring(workerIdentifier.indexOf(":") + 1);
            }
        } catch (ResourceBlockedException rbex) {
            // Resource exceptions pass through unlogged, as they are the normal wait and reject
            // signals; other SafeExceptions are logged with the call description and rethrown.
            throw rbex;
        } catch (ResourceException rex) {
            throw rex;
        } catch (SafeException e) {
            SafeLogger.log(e, "ResourceManager failed to check out "
                    + "resources for call " + callDebug);
            throw e;
        }
    } // end checkOutResources

    /**
     * Returns the first WORKER or ORIGINALWORKER entry whose getLocalPort equals the ID, in
     * Hashtable order, or else a holding worker created for the ID. Because a holder is always
     * full, a call placed there waits.
     */
    private Resource getWorker(int originalID) throws SafeException {
        synchronized (resourceTable) {
            Enumeration e = resourceTable.keys();
            while (e.hasMoreElements()) {
                Resource r = (Resource) resourceTable.get((String) e
                        .nextElement());
                if ((r.getName().startsWith("WORKER") || r.getName()
                        .startsWith("ORIGINALWORKER"))
                        && r.getLocalPort() == originalID) {
                    return r;
                }
            }
        }

        return allocateHoldingWorker(originalID);
    }

    /**
     * Checks out resources from the <code>Hashtable</code> resourceList. Will
     * set the resources state.
     */
    private void checkOutReservedResources(Hashtable resourceList, Call call)
            throws SafeException {
        // Marks each collected identifier CHECKED_OUT; a call not yet in an entry's call vector
        // adds a connection, so a call that reserved the entry earlier is not counted twice. The
        // shortest timeout among qualifying entries is cloned into resourceTimeOutTable as the
        // call's timer, and the checker is woken.
        Resource wrkRce = null;
        int callID = call.getId();
        Resource tmoutRce = null;
        // Holding resourceTimeOutTable here keeps TimeoutChecker from scanning while deadlines are
        // being set.
        synchronized (resourceTimeOutTable) {
            Enumeration e = resourceList.keys();
            while (e.hasMoreElements()) {
                String resourceIdentity = (String) e.nextElement();
                wrkRce = (Resource) resourceTable.get(resourceIdentity);
                String resName = wrkRce.getName();
                createOrUpdateResourceStatus(resName,
                        ResourceStatus.CHECKED_OUT, call.getId(), call
                                .getPriority());
                if (!isWorking(resourceIdentity, callID)) {
                    wrkRce.setConnections(wrkRce.getConnections() + 1);
                    wrkRce.setCallID(callID);
                    wrkRce.setLastAccesed(System.currentTimeMillis());
                }

                // Determine if it is a timeout'able call
                if (!wrkRce.isParent() && wrkRce.getTimeOut() > 0) {
                    // Only entries not flagged as parents in this check-out and with a positive
                    // timeout qualify. Each gets an absolute deadline of now plus its timeout,
                    // e.g. 30000 ms from now; the smallest timeout is kept in tmoutRce.
                    wrkRce.setTimeoutin(wrkRce.getTimeOut()
                            + System.currentTimeMillis());
                    if (tmoutRce == null) {
                        tmoutRce = wrkRce;
                    } else {
                        if (wrkRce.getTimeOut() < tmoutRce.getTimeOut()) {
                            tmoutRce = wrkRce;
                        }
                    }
                }
            } // end while

            // if one or more resources are checked out
            if (tmoutRce != null) {
                // The clone is what the checker watches. Its process ID becomes the number after
                // the last colon of the call's process ID, e.g. "node1:3" gives 3, and its call ID
                // and full process ID identify the call to stop on expiry.
                Resource tmpRce = (Resource) tmoutRce.clone();
                tmpRce.setProcessID(Integer.parseInt(call.getProcessID()
                        .substring(call.getProcessID().lastIndexOf(":") + 1)));
                tmpRce.removeAllCalls();
                tmpRce.setCallID(callID);
                tmpRce.setFullProcessID(call.getProcessID());
                tmpRce.setTimedout(false);
                resourceTimeOutTable.add(tmpRce);
                // The new timeout plus notify lets a waiting checker shorten its sleep when this
                // deadline is sooner than the one it is waiting for.
                synchronized (timeoutChecker) {
                    timeoutChecker.setNewResourceTimeOut(tmoutRce.getTimeOut());
                    timeoutChecker.notify();
                }
            }
        } // end synch resourcetimeouttable
    }

    /**
     * Stores each REQUEST or RESERVE decision from checkOutResources. BLOCKED never reaches here,
     * because that path throws before reserveResources is called.
     */
    private void reserveResources(Hashtable resourceList, Call call)
            throws SafeException {
        Enumeration e = resourceList.keys();
        while (e.hasMoreElements()) {
            String resourceIdentity = (String) e.nextElement();
            debug.out("Looking at :" + resourceIdentity + ": " + call.getId(),
                    5);
            String state = (String) resourceList.get(resourceIdentity);
            reserveResource(resourceIdentity, state, call.getId(), call
                    .getPriority());
        }
    }

    /**
     * A RESERVE on a paused entry is downgraded to REQUEST, so a paused resource gains no
     * connection. REQUEST adds a status only when the call has none on the entry, keeping an
     * existing one. RESERVE overwrites the status and adds a connection only when the call is not
     * yet in the call vector. Other states do nothing.
     */
    private void reserveResource(String resourceIdentity, String state,
            int callId, int priority) throws SafeException {
        Resource wrkRce = null;
        synchronized (resourceTable) {
            logdebug("reserveResource", "Details", "Reserving resource "
                    + resourceIdentity + " with state " + state);
            wrkRce = (Resource) resourceTable.get(resourceIdentity);
            // Resource is paused - change state to queue
            if (wrkRce.isPaused()) {
                logdebug("", "", "resource was paused changing to request");
                state = "REQUEST";
            }
            if (state.equals("REQUEST")) {
                if (!isQueued(resourceIdentity, callId)) {
                    String resName = wrkRce.getName();
                    createOrUpdateResourceStatus(resName,
                            ResourceStatus.REQUESTED, callId, priority);
                }
            } else if (state.equals("RESERVE")) {
                // Locking statusDetails as well keeps the status change and the connection
                // increment together for readers such as getResourceManagerStores that lock the
                // status map.
                synchronized (statusDetails) {
                    String resName = wrkRce.getName();
                    createOrUpdateResourceStatus(resName,
                            ResourceStatus.RESERVED, callId, priority);
                    if (!isWorking(resourceIdentity, callId)) {
                        wrkRce.setConnections(wrkRce.getConnections() + 1);
                        wrkRce.setCallID(callId);
                        wrkRce.setLastAccesed(System.currentTimeMillis());
                    }
                }
            }
        }
    }

    /**
     * Checks in any resources used by this call and re-queues pending calls.
     * Will remove all remaining messages.
     */
    public void checkInResource(Call call) throws SafeException {
        checkInResource(call, true);
    }

    public void checkInResource(Call call, boolean respond)
            throws SafeException {
        checkInResource(call.getId(), respond);
    }

    public void checkInResource(int callID, boolean respond)
            throws SafeException {

        // Releases each resource the call has a status on, then removes all of the call's
        // statuses. Calls whose every status is then RESERVED are sent to the queue manager as
        // RESOURCEAVAIL when respond is true.
        if (!managerStarted) {
            throw new SafeResourceException(20,
                    "Resource Manager is stopped and cannot accept requests",
                    null);
        }

        logdebug("checkInResource", "callid", "" + callID);

        Set calls = new TreeSet();
        // Identifiers are read before any status is removed, since removeMessages below deletes
        // the entries used to find them.
        String identifiers[] = getResourceIdentifiers(callID);
        if (debug.getDebugLevel() > 5) {
            for (int a = 0; a < identifiers.length; a++) {
                logdebug("", "resources", "" + identifiers[a]);
            }
        }

        synchronized (resourceTable) {
            for (int i = 0; i < identifiers.length; i++) {
                String identifier = identifiers[i];
                Resource resource = null;
                // if known remove connection count and any call Ids no
                // longer used
                if (resourceTable.containsKey(identifier)) {
                    ResourceStatus status = getStatus(identifier, callID);
                    // A null status means the call has nothing on this identifier. A REQUESTED
                    // call held no connection, so only its status is removed; every other status
                    // frees a connection and, for CHECKED_OUT, cancels the call's timer.
                    if (status != null) {
                        // if resource was previously requested reserve
                        // next call
                        if (status != ResourceStatus.REQUESTED) {
                            logdebug("", "resource status", "" + status);
                            resource = (Resource) resourceTable
                                    .get(identifier);
                            resource.removeCallID(callID);

                            if (status == ResourceStatus.CHECKED_OUT) {
                                removeTimeoutResource(callID);
                            }
                            int connections = resource.getConnections();
                            if (connections >= 0) {
                                if (connections > 0) {
                                    resource.setConnections(connections - 1);
                                    logdebug("", "Connection b4", identifier
                                            + " = " + resource.getConnections());
                                }
                                // check if its a worker process
                                if (identifier.startsWith("WORKER:")
                                        && FFDL950) {
                                    // there is no need to reserve more workers
                                    // - they should be set requested
                                    logdebug("", "Found Worker", identifier
                                            + " : "
                                            + resource
                                                    .getMaximumNumberOfConnections());

                                } else {
                                    // Passes the freed place on directly: on a resource with a
                                    // maximum of 1 freed by call 7, the first REQUESTED call in
                                    // sorter order, say 9, is reserved and connections return to
                                    // 1, so a newly arriving call cannot take the place first.
                                    // Skipped for workers when FFDL950 is set.
                                    int id = getNextCallForResource(identifier,
                                            ResourceStatus.REQUESTED);
                                    logdebug("", "Next Call ID", "" + id);
                                    // The priority is looked up even when id is -1; the value is
                                    // then unused.
                                    int pri = getCallPriority(id);
                                    if (id > -1)
                                        reserveResource(identifier, "RESERVE",
                                                id, pri);

                                    logdebug("", "Connection after", identifier
                                            + " = " + resource.getConnections());
                                } // else
                            }
                        } else {
                            logdebug("", "resource status", "Requested!");
                        }
                        // Statistics record the call's old status on this identifier moving to
                        // NONE.
                        SafeStats.setResourceStatus(status,
                                ResourceStatus.NONE);
                    }// end if != null
                    else {
                        logdebug("", "resource status", "NULL");
                    }
                } // end if containsKey

                logdebug("", "Remove Messages for", identifier + ":" + callID);
                // remove all the messages for the resource
                removeMessages(identifier, callID);
            } // end for

        } // end synch resource table

        logdebug("checkInResource", "removeResouceForCall", "" + callID);
        synchronized (resourceTable) {
            // Clears the call's statuses on every identifier without statistics updates, covering
            // any left after the loop above.
            removeResourceForCall(callID);
        }
        logdebug("checkInResource", "getCallsWaiting4Rce", "");
        // Collects calls still waiting on the released resources, but only those that are fully
        // reserved according to isAllReserved; the checking-in call has no statuses left and
        // cannot appear.
        for (int a = 0; a < identifiers.length; a++) {
            if (identifiers[a].startsWith("WORKER:") && FFDL950) {
                // immaterial
            } else {
                Set waiting = getCallsWaitingForResource(identifiers[a], true);
                if (waiting != null) {
                    logdebug("", identifiers[a], "" + waiting);
                    calls.addAll(waiting);
                }
            }
        }
        // if there are calls to put back on queue
        if (respond && calls.size() > 0) {
            logdebug("checkInResource", "JMS", "Sending Message to QueueManager");
            // Only reached when respond is true and some call qualifies. The body lists the call
            // IDs in ascending order from the TreeSet, each followed by ", ", e.g. "9, 12, ".
            StringBuffer bufMsg = new StringBuffer();
            Iterator ids = calls.iterator();
            while (ids.hasNext()) {
                bufMsg.append(ids.next());
                bufMsg.append(", ");
            }
            Properties prop = new Properties();
            prop.setProperty("from", "RESOURCE");
            prop.setProperty("dest", "QUEUE");
            prop.setProperty("cmd", "RESOURCEAVAIL");
            try {
                m_SubmitSysMsg.send(bufMsg.toString(), prop, JMSPriorities.LOW);
            } catch (JMSException jex) {
                SafeLogger.warn(jex, "Error while checking in resource");
            }
        }
    } // end checkInResource

    /**
     * Requests a timeout of a call by sending a system message naming the
     * process and the call of the first resource held by the call.
     */
    public void timeoutResourceForCall(int callID) throws SafeException {
        synchronized (resourceTable) {
            String identifiers[] = getResourceIdentifiers(callID);
            if (identifiers.length > 0) {
                try {
                    // identifiers[0] comes from HashMap key order, so with several resources any
                    // one of them supplies the process and call ID. The message goes out at HIGH
                    // priority.
                    Resource rce = (Resource) resourceTable.get(identifiers[0]);
                    Properties prop = new Properties();
                    prop.setProperty("pid", rce.getFullProcessID());
                    prop.setProperty("cid", String.valueOf(rce.getCallID()));
                    m_SubmitSysMsg.send("RESOURCE:" + rce.getCallID(), prop, JMSPriorities.HIGH);
                } catch (JMSException jex) {
                    SafeLogger.warn(jex,
                            "Error while Timing out resource");
                }
            }
        } // end synch resource table
    } // end timeoutResourceForCall

    /**
     * Sets the status of every known resource held by the call back to
     * requested.
     */
    public void undoCheckOutResource(int callId) throws SafeException {
        // Only statuses change: connection counts, call vectors and timers stay as they were. A
        // priority of -1 keeps each stored priority.
        if (!managerStarted) {
            throw new SafeResourceException(20,
                    "Resource Manager is stopped and cannot accept requests",
                    null);
        }

        synchronized (resourceTable) {
            String identifiers[] = getResourceIdentifiers(callId);
            for (int i = 0; i < identifiers.length; i++) {
                String identifier = identifiers[i];
                if (resourceTable.containsKey(identifier)) {
                    createOrUpdateResourceStatus(identifier,
                            ResourceStatus.REQUESTED, callId, -1);
                }
            }
        } // end synch resource table
    } // end undoCheckOutResource

    /**
     * Complete void - required due to SAFE not knowing the true failure
     * location
     */

    public void callVoid(int callID) throws SafeException {
        // Needs no manager-started check and does no reservation hand-off. It removes the voided
        // call's statuses, finds the next call on each resource the voided call used, drops the
        // voided call from every call vector, frees its connections and timer, and asks the queue
        // manager to retry those next calls.
        Map resStatus = getResourcesForCall(callID);

        // Remove any references to resources
        removeResourceForCall(callID);

        // find the next call on each resource the voided call was using
        Set callIDs = new HashSet();
        if (resStatus != null) {
            Iterator iterator = resStatus.keySet().iterator();
            while (iterator.hasNext()) {
                // The next call is looked up after the voided call's statuses were removed, so it
                // cannot be the voided call; a null status matches any status, including
                // CHECKED_OUT.
                int nextCall = getNextCallForResource((String) iterator.next(),
                        null);
                if (nextCall != -1) {
                    callIDs.add(new Integer(nextCall));
                }
            }
        }
        synchronized (resourceTable) {
            // remove the call from all resources
            Enumeration resources = resourceTable.keys();
            while (resources.hasMoreElements()) {
                String identifier = (String) resources.nextElement();
                Resource resource = (Resource) resourceTable.get(identifier);
                // Connections are freed by scanning every cached entry's call vector, since the
                // status entries were already removed above.
                if ((resource.getCallVector()).contains(new Integer(callID))) {
                    resource.removeCallID(callID);
                    int connections = resource.getConnections();
                    if (connections > 0) {
                        resource.setConnections(connections - 1);
                    }
                }
            }
            // A failure removing the timer is ignored so the retry message is still sent.
            try {
                removeTimeoutResource(callID);
            } catch (SafeException sex) {
            }
        }

        if (callIDs.size() > 0) {
            StringBuffer bufMsg = new StringBuffer();
            Iterator ids = callIDs.iterator();
            while (ids.hasNext()) {
                bufMsg.append(ids.next());
                bufMsg.append(", ");
            }

            Properties prop = new Properties();
            prop.setProperty("from", "RESOURCE");
            prop.setProperty("dest", "QUEUE");
            prop.setProperty("cmd", "RESOURCEAVAIL");
            try {
                // The last character is cut, e.g. "9, 12, " becomes "9, 12,". The IDs come from a
                // HashSet, so their order is unspecified.
                m_SubmitSysMsg.send(bufMsg.toString().substring(0, bufMsg.toString().length() - 1), prop, JMSPriorities.LOW);
            } catch (JMSException jex) {
                SafeLogger.warn(jex, "Error while call voiding");
            }
        } // endif
    } // end callVoid

    /**
     * Will deque all the specified <code>Resource</code>s for a
     * <code>Call</code>
     */
    public void deQueue(Resource[] rce, Call call) throws SafeException {
        // Removes only statuses; connection counts and call vectors are not touched, so a
        // reservation's connection is not released here. Any failure is wrapped as error 29.
        String resourceIdentifier = "";
        try {
            for (int a = 0; a < rce.length; a++) {
                resourceIdentifier = rce[a].getName();
                removeMessages(resourceIdentifier, call.getId());
            }
        } catch (Exception e) {
            throw new SafeResourceException(29,
                    "Error deQueueing call from resource queue", e);
        }

    } // end deQueue

    public void pauseResource(String name) throws SafeException {
        pauseResource(name, false);
    }

    /**
     * Pauses a single resource or everything associated with a resource - i.e.
     * when the resource is a parent/grandparent.
     */
    public void pauseResource(String name, boolean quiet) throws SafeException {
        // Pausing sets the flag on the named entry only; its children wait because
        // checkOutResources also tests the parent's flag. It fails if the entry or its parent is
        // already paused or the parent is not pauseable. Reservations revert to REQUESTED and give
        // back connections, and calls not checked out leave the call vector.
        String resourceIdentifier = "";
        Resource wrkRce = null;
        Resource pRce = null;
        boolean flag = false;
        Set s = null;

        debug.out("Pause resource called for :" + name, 5);
        try {
            // quiet only suppresses the stopped-manager error; the already-paused and
            // not-pauseable checks still throw.
            if (!managerStarted) {
                if (!quiet) {
                    throw new SafeResourceException(20,
                            "Resource Manager Stopped and cannot accept requests",
                            null);
                } else {
                    return;
                }
            }
            synchronized (resourceTable) {
                resourceIdentifier = name;
                if (resourceTable.containsKey(resourceIdentifier)) {
                    wrkRce = (Resource) resourceTable.get(resourceIdentifier);
                } else {
                    // An uncached resource is read from the database and paused on that object,
                    // which is not put into the table.
                    wrkRce = m_dbHelper.getResource(name);
                }
                if (wrkRce.getParent() != null) {
                    if (resourceTable.containsKey(wrkRce.getParent())) {
                        pRce = (Resource) resourceTable.get(wrkRce.getParent());
                    } else {
                        pRce = m_dbHelper.getResource(wrkRce.getParent());
                        resourceTable.put(wrkRce.getParent(), pRce);
                    }
                    flag = true;
                } else {
                    pRce = wrkRce;
                    flag = false;
                }
                SafeException ex = null;
                if (wrkRce.isPaused()) {
                    throw new SafeResourceException(8,
                            "Resource Already paused", null);
                } else if (flag && pRce.isPaused()) {
                    throw new SafeResourceException(33,
                            "Parent Resource Already paused", null);

                } else if (pRce.isPauseable() == false) {
                    throw new SafeResourceException(9,
                            "Resource cannot be paused", null);
                }

                wrkRce.setPaused(true);
                SafeStats.resourcePaused();

                // Worker and holder pauses are kept in memory only; other resources are also
                // written through pauseInDB.
                if (name.startsWith("WORKER")
                        || name.startsWith("ORIGINALWORKER")) {
                    // nowt
                } else {
                    if (ex == null) {
                        m_dbHelper.pauseInDB(name, true);
                    } else if (!quiet) {
                        throw ex;
                    }
                }

                // remove all reservations
                s = getCallsWaitingForResource(name, false);
                // A null set means no call other than checked-out ones is on the entry, so the
                // reservation clean-up is skipped.
                if (s != null) {
                    // remove all existing reservations against the resource and
                    // reduce the connection count accordingly
                    int used = compareAndChangeResourceStatus(
                            name,
                            ResourceStatus.REQUESTED,
                            ResourceStatus.RESERVED);

                    // E.g. 3 connections with 2 reservations reverted leaves 1, the checked-out
                    // call; the result is floored at 0.
                    if (used > 0) {
                        int num = wrkRce.getConnections() - used;
                        if (num < 0)
                            num = 0;
                        wrkRce.setConnections(num);
                    }

                    Vector v = wrkRce.getCallVector();
                    Iterator ij = v.iterator();
                    while (ij.hasNext()) {
                        Integer in = (Integer) ij.next();
                        // Keeps only checked-out calls in the vector, so the reverted callers add
                        // a connection again when they later reserve.
                        if (!hasStatus(name,in.intValue(),ResourceStatus.CHECKED_OUT)) {
                            ij.remove();
                        }
                    }
                    wrkRce.setCalls(v);
                }
            } // end synch
        } catch (SafeException e) {
            debug.out(e, 5);
            throw e;
        } catch (Exception e) {
            debug.out(e, 5);
            throw new SafeResourceException(13, "Error Pausing resource", e);
        }
    }

    public void unPauseResource(String name) throws SafeException {
        unPauseResource(name, false);
    }

    /**
     * UnPause the resource
     * 
     */
    public void unPauseResource(String name, boolean quiet)
            throws SafeException {
        // Clears the pause flag, persisting it for non-worker entries, then announces waiting
        // calls to the queue manager. With quiet set it returns silently instead of throwing for a
        // stopped manager, a paused parent, an entry that was not paused, or any other error.
        String resourceIdentifier = "";
        Resource wrkRce = null;
        Resource pRce = null;
        boolean flag = false;

        debug.out("Unpause resource called for :" + name, 5);
        try {
            if (!managerStarted) {
                if (!quiet) {
                    throw new SafeResourceException(20,
                            "Resource Manager Stopped and cannot accept requests",
                            null);
                } else {
                    return;
                }
            }
            synchronized (resourceTable) {
                resourceIdentifier = name;
                if (resourceTable.containsKey(resourceIdentifier)) {
                    wrkRce = (Resource) resourceTable.get(resourceIdentifier);
                } else {
                    // As in pauseResource, an uncached entry is handled on a database copy that is
                    // not put into the table.
                    wrkRce = m_dbHelper.getResource(name);
                }
                // if there's a parent
                if (wrkRce.getParent() != null) {
                    if (resourceTable.containsKey(wrkRce.getParent())) {
                        pRce = (Resource) resourceTable.get(wrkRce.getParent());
                    } else {
                        pRce = m_dbHelper.getResource(wrkRce.getParent());
                        resourceTable.put(wrkRce.getParent(), pRce);
                    }
                    flag = true;
                } else {
                    // there is no parent set to self
                    pRce = wrkRce;
                    flag = false;
                }
                if (flag && pRce.isPaused()) {
                    if (quiet) {
                        return;
                    }
                    throw new SafeResourceException(34,
                            "Parent is Paused cannot unpause child", null);
                }
                if (wrkRce.isPaused()) {
                    wrkRce.setPaused(false);
                    SafeStats.resourceUnPaused();

                    if (name.startsWith("WORKER")
                            || name.startsWith("ORIGINALWORKER")) {
                        // nowt
                    } else {
                        m_dbHelper.pauseInDB(name, false);
                    }

                    debug.out("Getting calls waiting for resource", 5);
                    Set s = getCallsWaitingForResource(resourceIdentifier,
                            false);
                    if ((s != null) && !s.isEmpty()) {
                        // cons bounds how many waiting IDs are sent: the entry's maximum, replaced
                        // by the parent's maximum when the parent's connections are below it. E.g.
                        // a maximum of 2 with three waiting calls sends the two lowest IDs; a
                        // maximum of 0 or less never reaches zero and sends all.
                        int cons = wrkRce.getMaximumNumberOfConnections();
                        if (pRce.getConnections() < cons)
                            cons = pRce.getMaximumNumberOfConnections();
                        Iterator ids = s.iterator();
                        StringBuffer bufMsg = new StringBuffer();
                        while (ids.hasNext()) {
                            bufMsg.append(ids.next());
                            bufMsg.append(", ");
                            if (--cons==0)
                                break;
                        }
                        Properties prop = new Properties();
                        prop.setProperty("from", "RESOURCE");
                        prop.setProperty("dest", "QUEUE");
                        prop.setProperty("cmd", "RESOURCEAVAIL");
                        try {
                            m_SubmitSysMsg.send(bufMsg.toString(), prop, JMSPriorities.LOW);
                        } catch (JMSException jex) {
                            SafeLogger.warn(jex,
                                    "error while unPausing Resource");
                        }
                    } else {
                        debug.out("Set was null while unpausing", 5);
                    }
                } else {
                    if (!quiet) {
                        throw new SafeResourceException(10,
                                "Resource Already Unpaused", null);
                    }
                }
            }
        } catch (SafeException e) {
            debug.out(e, 5);
            if (!quiet) {
                throw e;
            }
        } catch (Exception e) {
            debug.out(e, 5);
            if (!quiet) {
                throw new SafeResourceException(13,
                        "Error unpausing resource", e);
            }
        }
    }

    /**
     * Block the resource
     * 
     */
    public void blockResource(String name) throws SafeException {
        // Marks the entry blocked in memory and in the database, then removes every waiting call
        // from the queue manager with a SafeCallException and clears those calls' statuses;
        // checked-out calls keep running. Fails if the entry or its parent is already blocked.
        if (!managerStarted) {
            throw new SafeResourceException(20,
                    "Resource Manager Stopped and cannot accept requests", null);
        }
        Set s = null;
        debug.out("Syncronizing resourceTable for Blocking", 5);
        synchronized (resourceTable) {
            Resource resource = (Resource) resourceTable.get(name);
            // Unlike pausing, blocking caches an uncached entry, so the blocked flag is seen by
            // checkOutResources.
            if (resource == null) {
                resource = m_dbHelper.getResource(name);
                resourceTable.put(name, resource);
            }
            if (resource.isBlocked()) {
                throw new SafeResourceException(35,
                        "Resource Already blocked", null);
            } else {
                String parentName = resource.getParent();
                if (parentName != null) {
                    Resource parent = (Resource) resourceTable.get(parentName);
                    if (parent == null) {
                        parent = m_dbHelper.getResource(parentName);
                        resourceTable.put(parentName, parent);
                    }
                    if (parent.isBlocked()) {
                        throw new SafeResourceException(36,
                                "Parent Resource Already blocked", null);
                    }
                }
            }

            resource.setBlocked(true);
            m_dbHelper.blockInDB(name, true);
            SafeStats.resourceBlocked();
            // Waiting calls are gathered inside the lock but removed from the queue outside it;
            // errors there are only logged.
            s = getCallsWaitingForResource(name, false);
        } // END synch
        debug.out("Synchronizing sqlcon object in block", 5);
        m_dbHelper.blockInDB(name, true);
        debug.out("Getting waiting calls for a resource in block", 5);
        try {
            if (s != null) {
                Iterator i = s.iterator();
                while (i.hasNext()) {
                    int id = ((Integer) i.next()).intValue();
                    // Waiting here means any status other than CHECKED_OUT, so calls holding
                    // reservations are removed as well.
                    SystemManager.INSTANCE.getQueueManager().removeCall(
                            id,
                            new SafeCallException(9,
                                    "Queued Call was removed because" +
                                    " the resource it wanted is now blocked", null));
                    removeResourceForCall(id);
                } // END while
            }// END if
        } catch (Exception ex) {
            SafeLogger.log(ex);
        }
    }

    /**
     * UnBlock the resource
     * 
     */
    public void unBlockResource(String name) throws SafeException {
        // Clears the block in memory and in the database, caching the entry and its parent if
        // needed. It fails if the parent is blocked or the entry is not blocked, logs every
        // failure before throwing, and sends no RESOURCEAVAIL message.
        String resourceIdentifier = "";
        Resource wrkRce = null;
        Resource pRce = null;
        boolean flag = false;

        try {
            if (!managerStarted) {
                throw new SafeResourceException(20,
                        "Resource Manager Stopped and cannot accept requests",
                        null);
            }
            synchronized (resourceTable) {
                resourceIdentifier = name;
                if (resourceTable.containsKey(resourceIdentifier)) {
                    wrkRce = (Resource) resourceTable.get(resourceIdentifier);
                } else {
                    wrkRce = m_dbHelper.getResource(name);
                    resourceTable.put(resourceIdentifier, wrkRce);
                }

                // if there's a parent
                if (wrkRce.getParent() != null) {
                    if (resourceTable.containsKey(wrkRce.getParent())) {
                        pRce = (Resource) resourceTable.get(wrkRce.getParent());
                    } else {
                        pRce = m_dbHelper.getResource(wrkRce.getParent());
                        resourceTable.put(wrkRce.getParent(), pRce);
                    }
                    flag = true;
                } else {
                    // there is no parent set to self
                    pRce = wrkRce;
                    flag = false;
                }

                if (flag && pRce.isBlocked()) {
                    throw new SafeResourceException(37,
                            "Parent is blocked cannot unblock child", null);
                } else if (!wrkRce.isBlocked()) {
                    throw new SafeResourceException(10,
                            "Resource Already UnBlocked", null);
                } else {
                    wrkRce.setBlocked(false);
                    m_dbHelper.blockInDB(name, false);
                    SafeStats.resourceUnBlocked();
                }
            }
        } catch (SafeException e) {
            SafeLogger.log(e);
            throw e;
        } catch (Exception e) {
            SafeLogger.log(e);
            throw new SafeResourceException(13, "Error UnBlocking resource", e);
        }
    }

    /**
     * Method to return a TRUE for success/FALSE for failure for a resource
     * which has been passed in
     */
    public boolean isInDB(String name) {
        // Any exception from the lookup, not only a missing row, is reported as false.
        try {
            m_dbHelper.getResource(name);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes all loaded resources except the workers and purges the queues
     * 
     */
    public void purgeLoadedResources() throws SafeException {
        // Drops every cached entry whose key lacks "WORKER:". "ORIGINALWORKER:" contains that
        // text, so holders are kept too and counted as workers in the statistics. Afterwards all
        // statuses and timers are cleared.
        int wrks = 0;
        try {
            synchronized (resourceTable) {
                // need to create a vector of resource names to remove all the
                // resources
                Vector v = new Vector(0);
                Enumeration e = resourceTable.keys();
                while (e.hasMoreElements()) {
                    String k = (String) e.nextElement();
                    if (k.indexOf("WORKER:") == -1) {
                        v.add(k);
                    } else {
                        wrks++;
                    }
                }
                Iterator i = v.iterator();
                while (i.hasNext()) {
                    String resource = (String) i.next();
                    resourceTable.remove(resource);
                }
                SafeStats.zeroResources(true);
                SafeStats.setNumWorkers(wrks);
            }
            purgeQueues();
        } catch (SafeException se) {
            throw se;
        } catch (Exception e) {
            throw new SafeResourceException(38,
                    "Error purging the Loaded resources", e);
        }
    } // end purgeLoadedResources

    /**
     * Clears the calls and connection counts of all loaded resources and
     * purges the queues
     */
    public void purgeResources() throws SafeException {
        // Keeps every cached entry but empties its call vector and zeroes its connections, then
        // clears all statuses and timers, so afterwards no call holds or waits for anything.
        try {
            synchronized (resourceTable) {
                Enumeration e = resourceTable.elements();
                while (e.hasMoreElements()) {
                    Resource r = (Resource) e.nextElement();
                    r.removeAllCalls();
                    r.setConnections(0);
                    r.setLastAccesed(System.currentTimeMillis());
                }
            }
            SafeStats.zeroResources(false);
            purgeQueues();
        } catch (Exception e) {
            throw new SafeResourceException(39,
                    "Error purging the resources", e);
        }
    } // end purgeResources

    /**
     * Clears the timeout table, resets the timeout checker and clears the call
     * status details
     * 
     */
    private void purgeQueues() throws SafeException {
        // A timeout of -1 with notify makes a sleeping TimeoutChecker end its wait and rescan the
        // now empty table.
        try {
            synchronized (resourceTimeOutTable) {
                resourceTimeOutTable.clear();
                synchronized (timeoutChecker) {
                    timeoutChecker.setNewResourceTimeOut(-1);
                    timeoutChecker.notify();
                }
            }
            statusDetails.clear();
        } catch (Exception e) {
            throw new SafeResourceException(40,
                    "Error purging Queue of the resources", e);
        }
    }// end purgeResourceQueues

    /**
     * Method to return the XML description of the Resources
     */
    public String getAllResourcesAsXML() throws SafeException {
        // Appends a RESOURCE element for each WORKER: entry after the database resources, under
        // group path /SAFE/WORKERS, reporting 1 or 0 for blocked and paused. Holders are left out
        // because their keys start with ORIGINALWORKER.
        StringBuffer rsp = new StringBuffer();
        rsp.append(m_dbHelper.getAllResourcesAsXML());
        synchronized (resourceTable) {
        Iterator i = resourceTable.keySet().iterator();
        while (i.hasNext()) {
            String ident = (String) i.next();
            if (ident.startsWith("WORKER:")) {
                Resource res = (Resource) resourceTable.get(ident);
                rsp.append("<RESOURCE NAME=\"")
                        .append(ident)
                        .append("\" GROUPPATH=\"/SAFE/WORKERS\">\n")
                        .append("<OLDBLOCKED VALUE=\"")
                        .append(res.isBlocked() ? "1" : "0").append("\"/>\n")
                        .append("<OLDPAUSED VALUE=\"")
                        .append(res.isPaused() ? "1" : "0").append("\"/>\n")
                        .append("<PAUSEABLE VALUE=\"1\"/>\n")
                        .append("<TARGET VALUE=\"Worker\"/>\n")
                        .append("<PAUSED VALUE=\"")
                        .append(res.isPaused() ? "1" : "0").append("\"/>\n")
                        .append("<BLOCKED VALUE=\"")
                        .append(res.isBlocked() ? "1" : "0").append("\"/>\n")
                        .append("</RESOURCE>");
            }
        }
        }
        return rsp.toString();
    }

    /**
     * Method to return the Resources stores as a String for displaying on the
     * GUI
     */
    public String getResourceManagerStores() throws SafeException {
        // Builds three HTML tables for display. The first lists timers with call ID, timeout and
        // milliseconds left, negative once overdue and a large negative value for a paused timer
        // whose deadline is -1. The second lists each identifier's calls in sorter order; the
        // third each entry's connections, maximum and flags.
        StringBuffer sbuf = new StringBuffer();
        synchronized (resourceTimeOutTable) {
            Iterator i = resourceTimeOutTable.iterator();
            sbuf.append("<TABLE border=1>");
            while (i.hasNext()) {
                Resource rce = (Resource) i.next();
                sbuf.append("<TR><TD>" + rce.getCallID() + "</TD><TD>"
                        + rce.getTimeOut() + "</TD><TD>"
                        + (rce.getTimeoutin() - System.currentTimeMillis())
                        + "</TD></TR>\n");
            }
            sbuf.append("</TABLE>");

            sbuf.append("<TABLE border=1>");
            // The synchronized map must be locked by hand while iterating its key set, as
            // Collections.synchronizedSortedMap requires.
            synchronized (statusDetails) {
                i = statusDetails.keySet().iterator();
                while (i.hasNext()) {
                    String id = (String) i.next();
                    sbuf.append("<TR><TD>" + id + "</TD><TD><TABLE>");
                    Hashtable callDetails = (Hashtable) statusDetails.get(id);
                    if (callDetails != null) {
                        synchronized (callDetails) {
                            ArrayList listCalls = new ArrayList(callDetails
                                    .values());
                            try {
                                Collections.sort(listCalls, m_callSortNoBump);
                            } catch (NoSuchElementException nex) {

                            }
                            Iterator j = listCalls.iterator();
                            while (j.hasNext()) {
                                CallDetails cd = (CallDetails) j.next();
                                sbuf.append("<TR><TD>" + cd.getCallID()
                                        + "</TD><TD>");
                                ResourceStatus rs = cd.getResourceStatus();
                                sbuf.append(rs.toString() + "</TD></TR>");
                            }
                        }
                    } else {
                        sbuf.append("<tr><td></td></tr>");
                    }
                    sbuf.append("</TABLE></TD></TR>");
                }
            }
        }
        sbuf
                .append("<TABLE border=1><TR><TD>Name</TD><TD>conn</TD><TD>max conn</TD><TD>paused</TD><TD>blocked</TD></TR>");
        synchronized (resourceTable) {
            Enumeration e = resourceTable.keys();
            while (e.hasMoreElements()) {
                Resource r = (Resource) resourceTable.get((String) e
                        .nextElement());
                sbuf.append("<TR><TD>" + r.getName() + "</TD><TD>"
                        + r.getConnections() + "</TD><TD>"
                        + r.getMaximumNumberOfConnections() + "</TD><TD>"
                        + r.isPaused() + "</TD><TD>" + r.isBlocked()
                        + "</TD></TR>");
            }
        }
        sbuf.append("</TABLE>");
        return sbuf.toString();
    } // end getResourceManagerStores

    /**
     * Method which returns the resource object for a given name
     */
    public Resource getInstanciatedResource(String name) throws SafeException {
        // Unlike getResource this returns the live cached object, loading and caching it on first
        // use, so changes made to it affect check-outs.
        Resource rce = null;
        synchronized (resourceTable) {
            if (!resourceTable.containsKey(name)) {
                rce = m_dbHelper.getResource(name);
                resourceTable.put(name, rce);
            } else {
                rce = (Resource) resourceTable.get(name);
            }
        }
        return rce;
    }

    /**
     * Method which translates an internal status to its translated text and
     * returns that
     */
    public String translateStatus(ResourceStatus resourceStatus) {
        // Maps each of the four statuses to text through SystemManager.translate with message
        // numbers 54 to 57; any other value, including null, gives null.
        String status = null;
        if (resourceStatus == ResourceStatus.CHECKED_OUT) {
            status = SystemManager.INSTANCE.translate(54, resourceStatus.toString(), "Resource");
        }
        if (resourceStatus == ResourceStatus.RESERVED) {
            status = SystemManager.INSTANCE.translate(55, resourceStatus.toString(), "Resource");
        }
        if (resourceStatus == ResourceStatus.REQUESTED) {
            status = SystemManager.INSTANCE.translate(56, resourceStatus.toString(), "Resource");
        }
        if (resourceStatus == ResourceStatus.NONE) {
            status = SystemManager.INSTANCE.translate(57, resourceStatus.toString(), "Resource");
        }
        return status;
    }

    /**
     * Method to return information for a resource name
     */
    public String[] getResourceInfo(String name) throws SafeException {
        // Returns eight "KEY=value" strings; an uncached resource is read from the database
        // without being cached. For calls 7 and 9, CALLIDS becomes "CALLIDS=7:" plus 7's
        // translated status, ", 9:" plus 9's, with the trailing ", " cut.
        String data[] = new String[8];
        synchronized (resourceTable) {
            Resource rce = (Resource) resourceTable.get(name);
            if (rce == null) {
                rce = m_dbHelper.getResource(name);
            }
            String t = "";
            if (rce.isPaused()) {
                // get the calls from statusDetails
                // NOT rce.getCallVector which is a namespecific collection
                Hashtable callDetails = (Hashtable) statusDetails.get(rce
                        .getName());
                if (callDetails != null) {
                    synchronized (callDetails) {
                        ArrayList listCalls = new ArrayList(callDetails
                                .values());
                        try {
                            Collections.sort(listCalls, m_callSortNoBump);
                        } catch (NoSuchElementException nex) {

                        }
                        Iterator i = listCalls.iterator();
                        while (i.hasNext()) {
                            CallDetails id = (CallDetails) i.next();
                            String status = translateStatus(id
                                    .getResourceStatus());
                            t += id.getCallID() + ":" + status + ", ";
                        }
                    }
                }
            } else {
                // When not paused, the calls come from the entry's call vector; a call there
                // without a status is logged and left out.
                Vector call = rce.getCallVector();

                Iterator i = call.iterator();
                while (i.hasNext()) {
                    int l = ((Integer) i.next()).intValue();
                    ResourceStatus rs = getStatus(rce.getName(), l);
                    if (rs != null) {
                        String status = translateStatus(rs);
                        if (status != null) {
                            String u = l + ":" + status;
                            t += u + ", ";
                        }
                    } else {
                        SafeLogger.warn("Resource " + rce.getName()
                                + " has no status");
                    }
                }
            }
            data[0] = "TARGET=" + rce.getResourceName();
            data[1] = "CONNECTIONS=" + rce.getConnections();
            data[2] = "LASTACCESSED=" + rce.getLastAccessed();
            data[3] = "PROCESSLEVEL=" + rce.getProcessLevel();
            data[4] = "ISBLOCKED=" + rce.isBlocked();
            data[5] = "ISPAUSED=" + rce.isPaused();
            data[6] = "GROUPPATH=" + rce.getGroupPath();
            String callIDS = "CALLIDS";
            if (t.length() > 0) {
                data[7] = new String(callIDS + "=" + t.substring(0, t.length() - 2));
            } else {
                data[7] = new String(callIDS + "=");
            }
        }
        return data;
    }

    /*
     * Returns the identifiers of the resources that have call details
     */
    public String[] getResourceList() throws SafeException {
        // Copies the key set first so it can iterate without locking the synchronized map; an
        // identifier whose table vanished or is empty is skipped.
        try {
            ArrayList al = new ArrayList();
            ArrayList listResources = new ArrayList(statusDetails.keySet());
            Iterator i = listResources.iterator();
            while (i.hasNext()) {
                String id = (String) i.next();
                if (statusDetails.get(id) != null) {
                    if (((Hashtable) statusDetails.get(id)).isEmpty() == false) {
                        al.add(id);
                    }
                }
            }
            return (String[]) al.toArray(new String[al.size()]);

        } catch (Exception e) {
            throw new SafeResourceException(41,
                    "Error checking if call has checked out resources", e);
        }
    }

    /**
     * True when the call is in the entry's call vector. Reserve and check-out add a connection
     * only when this is false, so the same call is not counted twice. An unknown identifier
     * surfaces as error 42.
     */
    private boolean isWorking(String rceID, int callID) throws SafeException {
        try {
            boolean contains;
            synchronized (resourceTable) {
                Resource rce = (Resource) resourceTable.get(rceID);
                contains = rce.getCallVector().contains(new Integer(callID));
            }
            return contains;
        } catch (Exception e) {
            throw new SafeResourceException(42,
                    "Error checking if call is working against resource", e);
        }
    } // end isWorking

    /**
     * True when the call has any status at all on the identifier, not only REQUESTED.
     */
    private boolean isQueued(String identifier, int callid)
            throws SafeException {
        debug.out("Call Details (is queued) : " + identifier + " : " + callid
                + " : ", 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        boolean result = false;
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            result = callDetails.containsKey(new Integer(callid));
        }
        return result;
    }

    /**
     * Called when you wish to check if any calls have the given status on the
     * resource
     */
    private boolean hasStatus(String identifier, ResourceStatus status)
            throws SafeException {
        return hasStatus(identifier, -1, status);
    }

    /**
     * Called when you wish to check if a given call has the given status on
     * the resource
     */
    private boolean hasStatus(String identifier, int callid,
            ResourceStatus compareResourceStatus) throws SafeException {
        // callid -1 asks whether any call on the identifier has the status; any value below 0
        // takes that branch, as only values above -1 select one call.
        debug.out("Call Details (crs) : " + identifier + " : " + callid + " : "
                + compareResourceStatus, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        boolean result = false;
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else if (callid > -1) {
            CallDetails calldetail = (CallDetails) callDetails
                    .get(new Integer(callid));
            if (calldetail != null) {
                result = calldetail.getResourceStatus().equals(
                        compareResourceStatus);
            }
        } else {
            // Copying into a list snapshots the values under the Hashtable's own lock, so the loop
            // cannot hit a concurrent modification.
            ArrayList listCalls = new ArrayList(callDetails.values());
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext()) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                if (calldetail.getResourceStatus().equals(compareResourceStatus)) {
                    result = true;
                    break;
                }
            }
        }
        debug.out("crs " + result, 5);
        return result;
    }

    /**
     * Returns the IDs of calls holding the given status on the identifier; an empty list when
     * there are none.
     */
    private ArrayList getCallsFromResourceWithStatus(String identifier,
            ResourceStatus status) throws SafeException {
        ArrayList al = new ArrayList();
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);

        if (callDetails != null) {
            ArrayList listCalls = new ArrayList(callDetails.values());
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext()) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                if (calldetail.getResourceStatus().equals(status)) {
                    int id = calldetail.getCallID();
                    al.add(new Integer(id));
                }
            }
        }

        return al;
    } // end getCallsFromResourceWithStatus

    private boolean isCheckedOut(String rceID, int callId) throws SafeException {
        return hasStatus(rceID, callId, ResourceStatus.CHECKED_OUT);
    }

    /**
     * Method will take the callID and return an array of Resource identifies
     */
    private String[] getResourceIdentifiers(int callID) throws SafeException {
        // Lists every identifier on which the call has a status, in HashMap order; an empty array,
        // never null, when there are none.
        Map resStatus = getResourcesForCall(callID);
        if (resStatus == null) {
            return new String[0];
        }
        return (String[]) resStatus.keySet().toArray(
                new String[resStatus.size()]);
    }

    /**
     * True when the call has statuses and each is RESERVED. With FFDL950 set, statuses on WORKER:
     * identifiers are ignored, so a call RESERVED on db1 and REQUESTED on WORKER:node1:3 counts as
     * all reserved. A call with no statuses gives false.
     */
    private boolean isAllReserved(int callID) throws SafeException {
        Map resStatus = getResourcesForCall(callID);
        logdebug("isAllReserved", "resStatus", callID + " : "
                + (resStatus == null ? 0 : resStatus.size()));
        if (resStatus == null) {
            return false;
        }

        if (FFDL950) {
            Iterator<String> rce = resStatus.keySet().iterator();
            while (rce.hasNext()) {
                String rceStr = rce.next();
                logdebug("", "", rceStr);
                if (!rceStr.startsWith("WORKER:")) {
                    ResourceStatus status = (ResourceStatus) resStatus
                            .get(rceStr);
                    logdebug("", "", status.toString());
                    if (status != null
                            && !status.equals(ResourceStatus.RESERVED)) {
                        logdebug("", "allReserved", "false");
                        return false;
                    }
                }
            }
        } else {
            Iterator statuses = resStatus.values().iterator();
            while (statuses.hasNext()) {
                ResourceStatus status = (ResourceStatus) statuses.next();
                if (status != null && !status.equals(ResourceStatus.RESERVED)) {
                    return false;
                }
            }
        }
        logdebug("", "allReserved", "true");
        return true;
    }

    // Called when you wish to retrieve the status of a resource for a call
    private ResourceStatus getStatus(String identifier, int callid)
            throws SafeException {
        debug.out("Call Details (resource status for call) : " + identifier
                + " : " + callid, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        ResourceStatus result = null;
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            CallDetails calldetail = (CallDetails) callDetails
                    .get(new Integer(callid));
            if (calldetail != null) {

                result = calldetail.getResourceStatus();
            }
            if (result == null) {
                debug.out("Exiting getcall with null", 5);
            }
        }
        return result;
    } // end getStatus(String, int)

    // Returns the first call in priority order on the resource with the given
    // status (any status when null), or -1
    private int getNextCallForResource(String identifier,
            ResourceStatus resourceStatus) throws SafeException {
        // The list is sorted with m_callSortNoBump, so the call chosen follows that comparator;
        // the sort is stable, so ties keep Hashtable order.
        debug.out("Call Details (Get call resource status): " + identifier
                + " : " + resourceStatus, 5);
        int callID = -1;
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        if (callDetails != null) {
            ArrayList listCalls = new ArrayList(callDetails.values());
            try {
                Collections.sort(listCalls, m_callSortNoBump);
            } catch (NoSuchElementException nex) {

            }
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext()) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                if (resourceStatus == null
                        || calldetail.getResourceStatus().equals(resourceStatus)) {
                    callID = calldetail.getCallID();
                    break;
                }
            }
        } else {
            debug.out("Calldetails was null", 5);
        }
        return callID;
    } // end getNextCallForResource

    // Will return all calls on the resource that are not checked out
    private Set getCallsWaitingForResource(String identifier,
            boolean allReservedOnly) throws SafeException {
        // allReservedOnly also requires each listed call to be fully reserved, as tested by
        // isAllReserved. Entries with call ID -1 are never listed, and an empty result becomes
        // null, so callers test for null.
        logdebug("getCallsWaitingForResource", "callDetails", "[allReserved "
                + allReservedOnly + "] : " + identifier);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        Set waiting = null;
        if (callDetails == null) {
            logdebug("", "", "Calldetails was null");
        } else {
            ArrayList listCalls = new ArrayList(callDetails.values());
            waiting = new TreeSet();
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext()) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                if ((calldetail.getResourceStatus().equals(ResourceStatus.CHECKED_OUT) == false)
                        && calldetail.getCallID() != -1) {
                    if (allReservedOnly == false
                            || isAllReserved(calldetail.getCallID()))
                        waiting.add(new Integer(calldetail.getCallID()));
                }
            }

        } // end if
        if (waiting != null) {
            if (waiting.size() == 0) {
                waiting = null;
            }
        }
        return waiting;
    } // end getCallsWaitingForResource

    /**
     * Removes the status entry of the call on the resource.
     * 
     * @param identifier
     *            is the Resource Identifier who's entry is to be removed
     * @param callId
     *            is the callID who's entry is to be removed
     */
    private void removeMessages(String identifier, int callId)
            throws SafeException {
        removeResourceStatusForCall(identifier, callId);
    } // end removeMessages

    /**
     * Removes every timer entry for the call, and also any entry whose call vector is empty.
     */
    private void removeTimeoutResource(int callID) throws SafeException {
        boolean notify = false;
        synchronized (resourceTimeOutTable) {
            Iterator i = resourceTimeOutTable.iterator();
            while (i.hasNext()) {
                Resource tmpRce = (Resource) i.next();
                if (((tmpRce.getCallVector().size()) == 0)
                        || tmpRce.getCallID() == callID) {
                    i.remove();
                    notify = true;
                }
            } // end while
        }

        if (notify) {
            synchronized (timeoutCheckerThread) {
                timeoutCheckerThread.notify();
            }
        }
    } // end removeTimeoutResource

    /**
     * Throws error 50 before anything is deleted if any cached resource under the path still has
     * calls in its vector. Otherwise it deletes the rows by ID and removes those names from the
     * cache; uncached resources are deleted without the check.
     */
    public void deleteResourceWithPath(String path) throws SafeException {
        synchronized (resourceTable) {
            Hashtable v = m_dbHelper.getResourcesWithPath(path);
            Vector id = new Vector();
            Iterator i = v.keySet().iterator();
            Resource rce = null;
            String rname = "";
            while (i.hasNext()) {
                Integer in = (Integer) i.next();
                rname = (String) v.get(in);
                rce = (Resource) resourceTable.get(rname);
                if (rce != null) {
                    Vector v1 = rce.getCallVector();
                    if (v1 != null && v1.size() > 0) {
                        throw new SafeResourceException(
                                50,
                                "Resource $1 still has active calls. Purge the resource first.",
                                new String[] { rname }, null, 0, "");
                    }
                }
                id.add(in);
            }
            m_dbHelper.deleteResourceWithPath(id);
            // removeAll on the key set view removes the matching entries from resourceTable
            // itself.
            resourceTable.keySet().removeAll(v.values());
        }
    }

    public String deleteResource(String resourceName) throws SafeException {
        Resource rce = null;
        synchronized (resourceTable) {
            rce = (Resource) resourceTable.get(resourceName);
            if (rce != null) {
                Vector v = rce.getCallVector();
                if (v != null) {
                    if (v.size() > 0) {
                        throw new SafeResourceException(
                                50,
                                "Resource $1 still has active calls. Purge the resource first.",
                                new String[] { resourceName }, null, 0, "");
                    }
                }
            }
            // Removed from the cache, with its aliases, before the database work, so they stay
            // uncached even if the lookups below throw. Returns the reload path of the resource's
            // group.
            resourceTable.remove(resourceName);
            // Entries whose parent is the deleted resource are removed through the values
            // iterator, which takes them out of the table; they are reloaded from the database on
            // next use.
            Iterator i = resourceTable.values().iterator();
            while (i.hasNext()) {
                if (resourceName.equals(((Resource) i.next()).getParent())) {
                    i.remove();
                }
            }
            String rpath = m_dbHelper.getResource(resourceName).getGroupPath();
            m_dbHelper.deleteResource(resourceName);
            rpath = m_dbHelper.getReloadPath(rpath);
            return rpath;
        }
    }

    /**
     * Copies the ID and the three timeouts from the cached child into the caller's Resource, after
     * overrideTimeout has filled any negative child values from the parent.
     */
    private void populateTimouts(Resource fromRce, Resource toRce) {
        toRce.setID(fromRce.getID());
        toRce.setConnectTimeOut(fromRce.getConnectTimeOut());
        toRce.setResponseTimeOut(fromRce.getResponseTimeOut());
        toRce.setTimeOut(fromRce.getTimeOut());
    }

    /**
     * Negative means unset: a child timeout of -1 under a parent with 60000 becomes 60000, while a
     * child value of 0 is kept. The cached child itself is changed, so the inherited value stays
     * for later calls.
     */
    private void overrideTimeout(Resource parent, Resource child) {
        if (child.getTimeOut() < 0) {
            child.setTimeOut(parent.getTimeOut());
        }
        if (child.getConnectTimeOut() < 0) {
            child.setConnectTimeOut(parent.getConnectTimeOut());
        }
        if (child.getResponseTimeOut() < 0) {
            child.setResponseTimeOut(parent.getResponseTimeOut());
        }
        if (child.getNumberConnectRetries() < 0) {
            child.setNumberConnectRetries(parent.getNumberConnectRetries());
        }
        if (child.getNumberOfRetries() < 0) {
            child.setNumberOfRetries(parent.getNumberOfRetries());
        }
    }

    /**
     * This Method fills in all the entries that aren't timeouts
     */
    private void populateResource(Resource fromRce, Resource toRce) {
        // Copies the governing parent's connection settings, process details and pauseable flag
        // into the caller's Resource; without a parent these are the resource's own values.
        toRce.setConnections(fromRce.getConnections());
        toRce.setGroupPath(fromRce.getGroupPath());
        toRce.setLocalPort(fromRce.getLocalPort());
        toRce.setMaximumNumberOfConnections(fromRce
                .getMaximumNumberOfConnections());
        toRce.setNumberConnectRetries(fromRce.getNumberConnectRetries());
        toRce.setNumberOfRetries(fromRce.getNumberOfRetries());
        toRce.setProcessID(fromRce.getProcessID());
        toRce.setProcessLevel(fromRce.getProcessLevel());
        toRce.setProtocol(fromRce.getProtocol());
        toRce.setResourceName(fromRce.getResourceName());
        toRce.setServerPort(fromRce.getServerPort());
        toRce.setPauseable(fromRce.isPauseable());
    }

    /**
     * A null list or name gives false; the match is on the exact parameter name.
     */
    private boolean hasParameter(String name, Vector parameters) {
        if (parameters != null) {
            if (name != null) {
                Iterator i = parameters.iterator();
                while (i.hasNext()) {
                    if (((Parameter) i.next()).getName().equals(name))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Clearing managerRunning ends both background loops after their current wait, then the JMS
     * senders are closed. Errors are swallowed, so this can also run from the constructor's
     * failure path.
     */
    public void shutdown() {
        try {
            managerRunning = false;
            SafeStats.resourceManagerRunning(false);
            synchronized (timeoutCheckerThread) {
                timeoutCheckerThread.notify();
            }
            timeoutChecker.tear();
            m_SubmitSysMsg.tear();
        } catch (Exception e) {
        }
    }

    private void initProp() throws SafeException {
        try {
            this.serverName = m_sysProp.getProperty("SafeServerName");
        } catch (Exception e) {
            throw new SafeResourceException(7,
                    "Error getting Server name", e);
        }

        if (serverName == null) {
            throw new SafeResourceException(7,
                    "Error getting Server name", null);
        }

        m_callSortNoBump = new CallResourcePrioritySorter();
        // The promotion thresholds fall back to 15 and 15, with a warning, when either property is
        // missing or not a number.
        try {
            m_callResPriSort = new CallResourcePrioritySorter(Integer
                    .parseInt(m_sysProp.getProperty("LowPriorityPromotThreshold")),
                    Integer.parseInt(m_sysProp
                            .getProperty("NormalPriorityPromotThreshold")));
        } catch (Exception e) {
            try {
                m_callResPriSort = new CallResourcePrioritySorter(
                        15,
                        15);
                SafeLogger.warn(new SafeResourceException(-1,
                        "Error setting up Priority Promote Thresholds", e), "");
            } catch (Exception ex) {
                throw new SafeResourceException(-1,
                        "Error setting up Priority Promote Thresholds", e);
            }
        }
    }

    /**
     * A deadline of -1 makes TimeoutChecker skip the entry. resumeTimeout restarts the full
     * timeout from now, not the time left: a 30000 ms timeout paused with 5000 ms left resumes
     * with 30000 ms.
     */
    public void pauseTimeout(int callID) {
        synchronized (resourceTimeOutTable) {
            Iterator i = resourceTimeOutTable.iterator();
            while (i.hasNext()) {
                Resource rce = (Resource) i.next();
                if (rce.getCallID() == callID) {
                    rce.setTimeoutin(-1);
                }
            }
        }
    }

    public void resumeTimeout(int callID) {
        synchronized (resourceTimeOutTable) {
            Iterator i = resourceTimeOutTable.iterator();
            while (i.hasNext()) {
                Resource rce = (Resource) i.next();
                if (rce.getCallID() == callID) {
                    rce.setTimeoutin(rce.getTimeOut()
                            + System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Reads the process number from the call's timer entry, so only calls with a timer are found;
     * -1 otherwise.
     */
    public int getProcessID(int callID) {
        synchronized (resourceTimeOutTable) {
            Iterator i = resourceTimeOutTable.iterator();
            while (i.hasNext()) {
                Resource rce = (Resource) i.next();
                if (rce.getCallID() == callID) {
                    return rce.getProcessID();
                }
            }
            return -1;
        }
    }

    /**
     * Returns the remaining timeout per resource for the call
     */
    public Properties getTimeoutsForCall(int callID) {
        // Keys are timer entry names and values are the milliseconds left as Long, floored at 0; a
        // paused timer, whose deadline is -1, also shows 0.
        Properties timeouts = new Properties();
        synchronized (resourceTimeOutTable) {
            long now = System.currentTimeMillis();
            Iterator i = resourceTimeOutTable.iterator();
            while (i.hasNext()) {
                Resource rce = (Resource) i.next();
                if (rce.getCallID() == callID) {
                    long timeRemaining = rce.getTimeoutin() - now;
                    if (timeRemaining < 0) {
                        timeRemaining = 0;
                    }
                    timeouts.put(rce.getName(), new Long(timeRemaining));
                }
            }
        }
        return timeouts;
    }

    /**
     * Background loop that sorts the timer table, sends a RESOURCE command to the isolated process
     * for each expired timer, and gives it a second deadline of twice WorkerFactoryWaitTimeout. If
     * that also passes, the entry is removed and the queue manager is told the call timed out.
     * Between scans it sleeps until the next deadline or ResourceManagerScanTime.
     */
    private class TimeoutChecker implements Runnable {

        private ResourceSorter rceSort = null;
        private long now;
        private SubmitSysMsgInstance mic_SubmitSysMsg;
        /**
         * Pending timeout in ms from checkOutReservedResources, or -1 for none; read and written
         * under this object's monitor, which is also what checkOutReservedResources and
         * purgeQueues notify.
         */
        private long newResourceTimeOut;

        public TimeoutChecker(String topicName, String connectionFactoryName,
                String serverName) throws NamingException, JMSException {
            rceSort = new ResourceSorter();
            // Uses its own JMS sender, separate from the manager's m_SubmitSysMsg.
            mic_SubmitSysMsg = new SubmitSysMsgInstance(topicName,
                    connectionFactoryName, serverName, "RESOURCE");
        }

        void setNewResourceTimeOut(long newResourceTimeOut) {
            this.newResourceTimeOut = newResourceTimeOut;
        }

        long getNewResourceTimeOut() {
            return this.newResourceTimeOut;
        }

        public void tear() {
            mic_SubmitSysMsg.tear();
        }

        public void run() {
            while (managerRunning) {
                long t = 0;
                ArrayList removeList = new ArrayList();
                // The scan holds the table lock, so check-outs adding timers wait until it
                // finishes.
                synchronized (resourceTimeOutTable) {
                    synchronized (this) {
                        // Cleared before scanning, since the scan itself sees every timer added so
                        // far.
                        setNewResourceTimeOut(-1);
                    }

                    try {
                        Collections
                                .sort(resourceTimeOutTable, rceSort);
                    } catch (NoSuchElementException nex) {

                    }
                    now = System.currentTimeMillis();
                    Iterator i = resourceTimeOutTable.iterator();
                    while (i.hasNext()) {
                        Resource rce = (Resource) i.next();
                        t = rce.getTimeoutin();
                        // Paused timers (-1) are skipped; they neither expire nor end the scan.
                        if (t == -1) {
                            continue;
                        }
                        // The first future deadline ends the scan, and t keeps it for computing
                        // the sleep below.
                        if (t > now) {
                            break;
                        }

                        // has the call already been timed out
                        if (rce.isTimedout() == true) {
                            // Second expiry: the stop command was already sent once, so the entry
                            // leaves the table and the call is handed to the queue manager after
                            // the lock is released.
                            i.remove();
                            removeList.add(rce);
                            continue;
                        }

                        SafeLogger.log("Resource timed out. Instructing Isolated Process to kill the call.");
                        Properties prop = new Properties();
                        prop.setProperty("from", "RESOURCE");
                        prop.setProperty("dest", "ISOPROC");
                        prop.setProperty("cmd", "RESOURCE");
                        try {
                            prop.setProperty("pid", rce.getFullProcessID());
                            prop.setProperty("cid", String.valueOf(rce
                                    .getCallID()));
                            mic_SubmitSysMsg.send(
                                    "RESOURCE:" + rce.getCallID(), prop, 7);
                        } catch (JMSException jex) {
                            SafeLogger.log(jex,
                                    "Error while sending timed out resource message");
                        }

                        // E.g. WorkerFactoryWaitTimeout of 30000 gives a grace deadline 60000 ms
                        // from now. The property must be present and numeric, or parsing throws
                        // out of run and the loop ends.
                        rce
                                .setTimeoutin(System.currentTimeMillis() + Long
                                        .parseLong(m_sysProp
                                                .getProperty("WorkerFactoryWaitTimeout")) * 2);
                        rce.setTimedout(true);
                    }
                    // Will have the next resource timeout time in head as it
                    // has been sorted.
                }

                // remove the calls of the entries taken out of the table
                Iterator i = removeList.iterator();
                while (i.hasNext()) {
                    Resource rce = (Resource) i.next();
                    try {
                        SafeLogger.log("Resource timed out but the call is still active. Removing from the queue forcibly.");
                        SystemManager.INSTANCE.getQueueManager().resourceTimeout(
                                rce.getCallID());
                    } catch (SafeException sex) {
                        SafeLogger.log(sex);
                    }
                }

                // t becomes the time from the scan start to the next deadline. If the scan ran to
                // the end, t holds the last entry's past deadline, -1, or 0 for an empty table, so
                // the result is not positive and the scan interval is used.
                t = t - now;

                if (t <= 0) {
                    // ResourceManagerScanTime must be present and numeric; otherwise the
                    // NumberFormatException escapes run and the loop ends.
                    t = new Long(m_sysProp
                            .getProperty("ResourceManagerScanTime"))
                            .longValue();
                }

                try {
                    long remainderTO = 0;
                    // Waits for the next deadline, but the wait can be shortened. The pending
                    // timeout is reset to -1 during the scan and after each shortening; a value
                    // set before the wait begins is applied without waiting. A wake that leaves it at -1
                    // (purgeQueues, or any notify without a new value) ends the wait and forces a
                    // rescan. A positive value from checkOutReservedResources shrinks the wait to
                    // the smaller of that value and the time left. E.g. with 17000 ms left, a new
                    // 5000 ms timeout gives wait(5000). Time left is measured from now, the start
                    // of the scan.
                    do {
                        synchronized (this) {
                            if (getNewResourceTimeOut() < 0)
                                wait(t);
                            remainderTO = (t - (System.currentTimeMillis() - now));
                            if (remainderTO <= 0 || getNewResourceTimeOut() < 0)
                                break;
                            // reset t to min of current t OR remainderTO
                            if (remainderTO > getNewResourceTimeOut())
                                t = getNewResourceTimeOut();
                            else
                                t = remainderTO;
                            setNewResourceTimeOut(-1);
                        }
                    } while (true);
                } catch (InterruptedException ie) {

                }
            } // end while (manager.Running)

        } // end run

    } // end TimeoutChecker

    /**
     * Runs only when FFDL950 is set; see run for the cycle.
     */
    private class StuckResources implements Runnable {
        public StuckResources() {

        }

        /**
         * returns a list of calls wholly waiting on reserved resources
         */
        private ArrayList getListOfWaitingCalls() {
            // Marks each call ID " " while every status seen for it is RESERVED and "x" once any
            // other status appears; "x" is never replaced. So call 5, RESERVED on db1 but
            // REQUESTED on WORKER:node1:3, is excluded, while call 6, RESERVED on db1 and db2, is
            // returned.
            Hashtable ht = new Hashtable();
            ArrayList al;
            Hashtable hasht;
            Iterator<Hashtable> i;
            CallDetails cd;
            // Both levels are copied into lists first so the scan does not iterate live maps; no
            // lock is held while it runs.
            ArrayList statusDetailsCopy = new ArrayList(statusDetails.values());

            i = statusDetailsCopy.iterator();

            while (i.hasNext()) {
                hasht = i.next();
                if (hasht == null) {
                    continue;
                }
                Iterator<CallDetails> j = new ArrayList<CallDetails>(hasht.values()).iterator();
                while (j.hasNext()) {
                    cd = j.next();
                    if (cd.getResourceStatus().equals(ResourceStatus.RESERVED)) {
                        if (!ht.containsKey(String.valueOf(cd.getCallID()))) {
                            ht.put(String.valueOf(cd.getCallID()), " ");
                        }
                    } else {
                        ht.put(String.valueOf(cd.getCallID()), "x");
                    }
                }
            }
            Iterator<String> ity = ht.keySet().iterator();
            al = new ArrayList();
            while (ity.hasNext()) {
                String val = ity.next();
                if (ht.get(val).equals(" ")) {
                    al.add(val);
                }
            }
            ht=null;
            statusDetailsCopy=null;
            ity = null;
            i = null;
            return al;
        }

        /**
         * Logs each call on the identifier with its status in sorter order for the debug dump.
         */
        private void prtDtl(String identifier) {
            if (statusDetails.get(identifier) != null) {
                Hashtable callDetails = (Hashtable) statusDetails
                        .get(identifier);
                ArrayList listCalls = new ArrayList(callDetails.values());
                try {
                    Collections.sort(listCalls, m_callSortNoBump);
                } catch (NoSuchElementException nex) {

                }
                Iterator j = listCalls.iterator();
                while (j.hasNext()) {
                    CallDetails cd = (CallDetails) j.next();
                    logdebug("", "", cd.getCallID() + " ("
                            + cd.getResourceStatus() + ")");
                }
            }
        }

        /**
         * Debug dump of each identifier's connection count and calls, run only above debug level
         * 5.
         */
        private void printAll() {
            ArrayList al2 = new ArrayList(statusDetails.keySet());
            Iterator i = al2.iterator();
            logdebug("StuckResources", "PrintAll", "");
            while (i.hasNext()) {
                String str = (String) i.next();
                synchronized (resourceTable) {
                    logdebug("", str, String
                            .valueOf(((Resource) resourceTable.get(str))
                                    .getConnections()));
                }
                prtDtl(str);
            }
        }

        /**
         * Periodically resends the calls that are waiting only on reserved
         * resources to the queue manager, so that such calls do not get
         * stuck.
         * <p>
         * The interval defaults to 10 seconds.
         */
        public void run() {
            // Any exception ends the loop for good; its stack trace is logged at level 2 and the
            // thread exits.
            try {
                ArrayList i;
                while (managerRunning) {
                    i = getListOfWaitingCalls();
                    Iterator i2 = i.iterator();
                    logdebug("StuckResources", "Run", String.valueOf(i.size()));
                    while (i2.hasNext()) {
                        logdebug("", "", (String) i2.next());
                    }
                    if (i.size() > 0)
                    {
                        logdebug("StuckResources", "Run",
                                "Sending Message to QueueManager");
                        // Same message format as checkInResource, e.g. "5, 6, "; the IDs come from
                        // a Hashtable, so their order is unspecified.
                        StringBuffer bufMsg = new StringBuffer();
                        Iterator ids = i.iterator();
                        while (ids.hasNext()) {
                            bufMsg.append(ids.next());
                            bufMsg.append(", ");
                        }
                        Properties prop = new Properties();
                        prop.setProperty("from", "RESOURCE");
                        prop.setProperty("dest", "QUEUE");
                        prop.setProperty("cmd", "RESOURCEAVAIL");
                        try {
                            m_SubmitSysMsg.send(bufMsg.toString(), prop, JMSPriorities.LOW);
                        } catch (JMSException jex) {
                            SafeLogger.warn(jex,
                                    "Error while checking in resource");
                        }
                    }
                    if (debug.getDebugLevel() > 5) {
                        printAll();
                    }
                    try {
                        // The interval is the com.lanlaria.resourcemanager.stuckresourcetime
                        // system property in milliseconds. The runnable is kept in no field, so
                        // nothing else can notify it and each cycle waits the full interval.
                        synchronized (this) {
                            // defaults to 10 seconds
                            wait(Integer
                                    .parseInt(System
                                            .getProperty(
                                                    "com.lanlaria.resourcemanager.stuckresourcetime",
                                                    "10000")));
                        }
                    } catch (InterruptedException ie) {

                    }
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                logdebug("StuckResources", "Run", sw.toString());
            } finally {
                logdebug("StuckResources", "Run", "Exited");
            }
        }
    }

    public void changeDebugLevel(int level) {
        this.debug.setDebugLevel(level);
    }

    public void changeDebugFilter(String filter) {
        this.debug.setFilter(filter);
    }

    public void changeExcludeDebufFilter(String dbFlt) {
        this.debug.setExFilter(dbFlt);
    }

    /**
     * Returns the call's priority from the first identifier, in the map's sorted key order, that
     * holds a status for it; 4 when the call has no status anywhere.
     */
    public int getCallPriority(int callId) throws SafeException {
        ArrayList listResources = new ArrayList(statusDetails.keySet());
        Iterator resources = listResources.iterator();
        int a;
        while (resources.hasNext()) {
            a = getCallPriority((String) resources.next(), callId);
            if (a != -1) {
                return a;
            }
        }
        return 4;
    }

    /**
     * Sets the priority on every identifier the call has a status on; others are left untouched.
     */
    public void updatePriority(int callId, int priority) throws SafeException {
        ArrayList listResources = new ArrayList(statusDetails.keySet());
        Iterator resources = listResources.iterator();
        while (resources.hasNext()) {
            updatePriority((String) resources.next(), callId, priority);
        }
    }

    /**
     * Removes the call's status from every identifier without statistics updates; identifiers left
     * empty drop out of statusDetails.
     */
    private void removeResourceForCall(int callId) throws SafeException {
        ArrayList listResources = new ArrayList(statusDetails.keySet());
        Iterator resources = listResources.iterator();
        while (resources.hasNext()) {
            removeResourceStatusForCallQuick((String) resources.next(),callId);
        }
    }

    /**
     * Builds identifier-to-status for the call from a snapshot of the keys; returns null rather
     * than an empty map when the call has no status anywhere, and callers test for that.
     */
    private Map getResourcesForCall(int callId) throws SafeException {
        Map resStatus = new HashMap();
        String resource;
        Object obj;
        ArrayList listResources = new ArrayList(statusDetails.keySet());
        Iterator resources = listResources.iterator();
        while (resources.hasNext()) {
            resource = (String) resources.next();
            obj = getStatus(resource, callId);
            if (obj != null) {
                resStatus.put(resource, obj);
            }
        }
        return resStatus.size() == 0 ? null : resStatus;
    }

    /**
     * Reports each call's current status as moving to the given status in the statistics; the
     * stored statuses are not changed.
     */
    private void updateSafeStats(String identifier,
            ResourceStatus resourceStatus) throws SafeException {
        debug.out("Call Details (update safe stats) : " + identifier + " : "
                + resourceStatus, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            ArrayList listCalls = new ArrayList(callDetails.values());
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext()) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                SafeStats.setResourceStatus(calldetail.getResourceStatus(),
                        resourceStatus);
            }
        }
    }

    /**
     * Re-keys a status table from one identifier to another, replacing any table already under the
     * target, and relabels every call with overrideStatus only when FFDL950 is set. The old key
     * still refers to the same table until the caller removes it; with no table, null is stored
     * under the target.
     */
    private void transferResourceStatusBetweenResources(String fromResource,
            String toResource, ResourceStatus overrideStatus)
            throws SafeException {
        debug.out("Call Details (Transfer Resource Status Between Resource) : "
                + fromResource + " : " + toResource + " :  : ", 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(fromResource);
        if (callDetails != null && FFDL950) {
            synchronized (callDetails) {
                Iterator callIterator = callDetails.keySet().iterator();
                while (callIterator.hasNext()) {
                    Object o = callIterator.next();
                    CallDetails calldetail = (CallDetails) callDetails.get(o);
                    calldetail.setResourceStatus(overrideStatus);
                    callDetails.put(o, calldetail);
                }
            }
        }
        statusDetails.put(toResource, callDetails);
    }

    /**
     * Keys are collected first and removed after the scan, so the Hashtable is not changed while
     * its key iterator is open. The table stays under its identifier even when this empties it.
     */
    private void removeCallsforAGivenResourceStatus(String resource,
            ResourceStatus resourceStatus) throws SafeException {
        Hashtable callDetails = (Hashtable) statusDetails.get(resource);
        if (callDetails != null) {
            synchronized (callDetails) {
                Iterator callIterator = callDetails.keySet().iterator();
                Object o;
                CallDetails calldetail;
                ArrayList al = new ArrayList(callDetails.keySet().size());
                while (callIterator.hasNext()) {
                    o = callIterator.next();
                    calldetail = (CallDetails) callDetails.get(o);
                    if (calldetail.getResourceStatus() == resourceStatus) {
                        al.add(o);
                    }
                }
                Iterator i = al.iterator();
                while (i.hasNext()) {
                    callDetails.remove(i.next());
                }
            }
        }
    }

    /**
     * Creates the identifier's table on first use, seeded with the call, and the code then finds
     * that seed: the first RESERVED on a new identifier is reported as null to RESERVED and its
     * priority set. A priority of -1 keeps the stored one; an unchanged status is reported with a
     * null old status.
     */
    private void createOrUpdateResourceStatus(String identifier,
            ResourceStatus resourceStatus, int callid, int priority)
            throws SafeException {
        debug.out("Call Details (Create or update resource status ) : "
                + identifier + " : " + resourceStatus + " : " + callid + " : "
                + priority, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        ResourceStatus oldStatus;
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
            callDetails = new Hashtable();
            callDetails.put(new Integer(callid), new CallDetails(callid,
                    resourceStatus));
            statusDetails.put(identifier, callDetails);
        }

        CallDetails calldetail = null;
        boolean found = false;
        calldetail = (CallDetails) callDetails.get(new Integer(callid));
        if (calldetail != null) {
            oldStatus = calldetail.getResourceStatus();
            debug.out("cours : oldstatus =" + oldStatus, 5);
            if (priority > -1) {
                calldetail.setPriority(priority);
            }
            if (oldStatus.equals(resourceStatus)) {
                oldStatus = null;// Don't wanna set the same status
            } else {
                calldetail.setResourceStatus(resourceStatus);
            }
            SafeStats.setResourceStatus(oldStatus, resourceStatus);
            found = true;
        }
        if (!found) {
            calldetail = new CallDetails(callid, resourceStatus);
            debug.out("cours : new calldetail created", 5);
            if (priority > -1) {
                calldetail.setPriority(priority);
            }
            synchronized (callDetails) {
                callDetails.put(new Integer(callid), calldetail);
            }
            SafeStats.setResourceStatus(null, resourceStatus);
        }
    }

    /**
     * Relabels every call holding compareResourceStatus to resourceStatus and returns the count,
     * e.g. 2 when pausing a resource with two RESERVED calls. Statistics are not updated here.
     */
    private int compareAndChangeResourceStatus(String identifier,
            ResourceStatus resourceStatus, ResourceStatus compareResourceStatus)
            throws SafeException {
        debug.out("Call Details (compare and change resource status) : "
                + identifier + " : " + resourceStatus + " : "
                + compareResourceStatus, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        int num = 0;
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            ArrayList listCalls = new ArrayList(callDetails.values());
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext()) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                if (calldetail.getResourceStatus().equals(compareResourceStatus)) {
                    calldetail.setResourceStatus(resourceStatus);
                    num++;
                }
            }
        }
        return num;
    }

    private void removeResourceStatusForCallQuick(String identifier,
            int callid) throws SafeException {
        removeResourceStatusForCall(identifier, callid, false);
    }

    private void removeResourceStatusForCall(String identifier, int callid)
            throws SafeException {
        removeResourceStatusForCall(identifier, callid, true);
    }

    /**
     * When the removed call was the last one, the identifier itself leaves statusDetails.
     * clearStats reports the old status moving to null in the statistics.
     */
    private void removeResourceStatusForCall(String identifier, int callid,
            boolean clearStats) throws SafeException {
        debug.out("Call Details (remove resource status for call) : "
                + identifier + " : " + callid, 5);
        CallDetails calldetail;
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            synchronized (callDetails) {
                // get call resource tracker
                calldetail = (CallDetails) callDetails.get(new Integer(callid));
                if (calldetail != null) {
                    if (clearStats) {
                        SafeStats.setResourceStatus(calldetail
                                .getResourceStatus(), null);
                    }
                    // remove the call from the resource
                    callDetails.remove(new Integer(callid));
                    if (callDetails.isEmpty()) {
                        statusDetails.remove(identifier);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for an unknown identifier or call; getCallPriority(int) relies on this to move on
     * to the next identifier.
     */
    private int getCallPriority(String identifier, int callid)
            throws SafeException {
        debug.out("Call Details (call priority) : " + identifier + " : "
                + callid, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        int result = -1;
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            CallDetails calldetail = (CallDetails) callDetails.get(new Integer(
                    callid));
            if (calldetail != null) {
                result = calldetail.getPriority();
            }
        }
        return result;
    }

    private void updatePriority(String identifier, int callid, int priority)
            throws SafeException {
        debug.out("Call Details (update priority) : " + identifier + " : "
                + callid + " : " + priority, 5);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        if (callDetails == null) {
            debug.out("Calldetails was null", 5);
        } else {
            CallDetails calldetail = (CallDetails) callDetails.get(new Integer(
                    callid));
            if (calldetail != null) {
                calldetail.setPriority(priority);
            }
        }
    }

    /**
     * Takes reservations from calls of lower priority than the requester: each RESERVED one
     * becomes REQUESTED, leaves the call vector and frees a connection (never below 0). The result
     * is true as soon as one reservation is taken. With FFDL950 the loop ends at that first
     * reservation, in Hashtable order rather than priority order.
     */
    private boolean changePriorityOfResource(String identifier,
            ResourceStatus resourceStatus, int priority,
            ResourceStatus compareResourceStatus, Resource resource)
            throws SafeException {
        logdebug("changePriorityOfResource", "details",
                "Call Details (Change priority of resource) : " + identifier
                        + " : " + resourceStatus + " : " + priority + " : "
                        + compareResourceStatus + " : " + resource);
        Hashtable callDetails = (Hashtable) statusDetails.get(identifier);
        boolean changed = false;
        if (callDetails == null) {
            logdebug("", "", "Calldetails was null");
        } else {
            ArrayList listCalls = new ArrayList(callDetails.values());
            Iterator callIterator = listCalls.iterator();
            while (callIterator.hasNext() && (!changed || !FFDL950)) {
                CallDetails calldetail = (CallDetails) callIterator.next();
                // Only strictly lower priority values are taken: a requester of priority 5 takes
                // from a priority 3 reservation but not from one at 5.
                if (calldetail.getPriority() < priority) {
                    if (calldetail.getResourceStatus()
                            .equals(compareResourceStatus)) {
                        calldetail.setResourceStatus(resourceStatus);
                        logdebug("", "changingPriority", ""
                                + calldetail.getCallID());
                        resource.setConnections(resource.getConnections() - 1);
                        if (resource.getConnections() < 0) {
                            resource.setConnections(0);
                        }
                        // Dropping the call from the vector means it adds a connection again when
                        // it next reserves or checks out, since isWorking is then false.
                        resource.removeCallID(calldetail.getCallID());
                        changed = true;
                    }
                }
            }

            if (changed) {
                Collections.sort(listCalls, m_callResPriSort);
            }
        }
        return changed;
    }
}
