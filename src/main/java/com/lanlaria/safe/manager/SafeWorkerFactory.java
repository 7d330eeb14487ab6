package com.lanlaria.safe.manager;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeFactoryException;
import com.lanlaria.safe.exceptions.UnavailableResourceException;
import com.lanlaria.safe.listeners.TaskEvent;
import com.lanlaria.safe.listeners.TaskListener;
import com.lanlaria.safe.listeners.WorkerEvent;
import com.lanlaria.safe.listeners.WorkerListener;
import com.lanlaria.safe.manager.interfaces.FactoryInterface;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.WorkerThread;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.conv.StringConverter;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.event.EventListenerList;

public class SafeWorkerFactory implements TaskListener {
	private static final String INTERNALVERSION = "1.3";

	private List m_lstAvailable = new ArrayList(); // contains SafeWorkers
													// available
	private List m_lstUsed = new ArrayList(); // contains SafeWorkers on the
												// processing thread
	private List m_inLimbo = new ArrayList();
	/**
	 * Static, so every factory instance shares it and getFactoryInfo reports the size passed to
	 * the most recently constructed factory.
	 */
	private static int m_poolSize; // size of the pool
	private int m_waitTimeout = 0; //time to wait - set by property
	private Debug db; // debug object
	private StringConverter m_sc;
	private String m_lang;

	// events
	private EventListenerList m_listeners = new EventListenerList();

	// possible to define a pool of threads to use instead of calling a new
	// thread per function call
	private WorkerThread[] wrkTh;
	private Thread m_thread;
	private boolean m_suspect=false;
	
	/**
	 * Builds the pool and starts every worker thread at once. obj must implement FactoryInterface
	 * or construction fails, and any failure is wrapped as SafeFactoryException code 1.
	 */
	public SafeWorkerFactory(int size, Object obj) throws SafeException {
		db = SafeInternalDebug.getDebug(this.getClass()); // set output flow
		try {
			Properties prop = ((FactoryInterface) obj).getSystemProperties();
			if (!prop.getProperty("NoSecurityManager","false").equals("true")) {
				try {
					db.out("Setting security Manager", 5);
					System.setSecurityManager(new SafeSecurityManager());
					db.out("Security Manger set", 5);
				} catch (Exception ex) {
					try {
						db.out(ex, 5);
					} catch (Exception ex2) {
						ex.printStackTrace();
					}
				}
			}
			ClassLoader ldr = ((FactoryInterface) obj).getClassLoader();
			
			m_sc = ((FactoryInterface)obj).getConverter();
			m_lang = ((FactoryInterface)obj).getLang();			
			SafeWorker l_worker = null;
			m_poolSize = size;
			wrkTh = new WorkerThread[m_poolSize];
			db.out("SafeWorker Factory 1", 2);
			// timeout to wait for a worker that is in use to stop
			m_waitTimeout = Integer.parseInt(prop
					.getProperty("WorkerFactoryWaitTimeout"));
			// create the Worker threads
			ThreadGroup tg = new ThreadGroup("SafeWorkers");
			int i;
			for (i = 0; i < m_poolSize; i++) {
				l_worker = new SafeWorker(this, prop.getProperty("FunctionPrefix"),ldr);
				wrkTh[i] = new WorkerThread(tg, l_worker);
				wrkTh[i].start(); // do not need to go through the available
									// pool - it is the beginning
				// add it to the available list of workers
				m_lstAvailable.add(l_worker);
			}
			db.out("Created " + i + " workers", 5);
			// The owner gets the factory's A-OK, last call and suspect events only if it
			// implements WorkerListener.
			if (obj instanceof com.lanlaria.safe.listeners.WorkerListener) {
				addTaskListener((WorkerListener) obj);
			}
		} catch (Exception ex) {
			throw new SafeFactoryException(1, "Error Initializing Safe Worker Factory",ex);
		}
	}

	/**
	 * returns the first available worker
	 * @param listener task listener to add to the worker, may be null
	 * @return the allocated worker
	 */
	public SafeWorker getWorker(TaskListener listener) throws SafeException {
		// Locks are taken in the order m_lstUsed, then m_lstAvailable, then the worker, then
		// m_inLimbo. Keep this order everywhere to avoid deadlock.
		synchronized (m_lstUsed) {
			try {
				SafeWorker allocated = null;
				synchronized (m_lstAvailable) {
					// Fails at once with code 5 instead of waiting for a worker to come back.
					if (m_lstAvailable.size() == 0)
						throw new UnavailableResourceException(5,
								"No SafeWorker available",null);
					db.out("Getting worker from available list of "
							+ m_lstAvailable.size(), 5);
					// Takes the head of the list. premove appends returned workers, so the
					// longest-idle worker is reused first.
					allocated = (SafeWorker) m_lstAvailable.get(0);
					m_lstAvailable.remove(0);
				}
				m_lstUsed.add(allocated);
				if (listener != null) {
					allocated.addTaskListener(listener);
				}
				db.out("Allocating worker " + allocated.getId(), 2);
				return allocated;
			} catch (SafeException sex) {
				throw sex;
			} catch (Exception ex) {
				throw new SafeFactoryException(2,"Error getting a worker from pool",ex);
			}
		}
	}

	/**
	 * Each count is read under its own lock, so the four values may not come from one consistent
	 * moment.
	 */
	public String[] getFactoryInfo() throws SafeException {
		String[] data = new String[4];
		try {
			synchronized (m_lstAvailable) {
				data[0] = "NumberAvailable=" + String.valueOf(m_lstAvailable.size());
			}
			synchronized (m_lstUsed) {
				data[1] = "NumberInUse=" + String.valueOf(m_lstUsed.size());
			}
			synchronized(m_inLimbo) {
				data[2] = "NumberInLimbo=" + String.valueOf(m_inLimbo.size());
			}
			data[3] = "PoolSize=" + String.valueOf(m_poolSize);
			return data;
		} catch (Exception ex) {
			throw new SafeFactoryException(8,"Error getting worker info",ex);
		}
	}

	// fired once a worker starts to process a call
	public void taskStarted(TaskEvent e) throws SafeException {
		db.out("Worker " + e.getWorker().getId() + " started processing call "
				+ e.getRequest().getId(), 2);
	}

	// once SafeWorker fails of timeout this will be fired
	public void taskFailed(TaskEvent e, Throwable ex) throws SafeException {
		synchronized (m_lstUsed) {
			SafeWorker worker = e.getWorker();
			synchronized (worker) {
				db.out("Worker " + worker.getId()
						+ " failed to process call " + e.getRequest().getId(),
						2);
				remove(worker); // release the SafeWorker
			}
		}
	}

	// once the Safeworker completes this will be fired
	public void taskCompleted(TaskEvent e) throws SafeException {
		synchronized (m_lstUsed) {
			SafeWorker worker = e.getWorker();
			synchronized (worker) {
				db.out("Worker " + worker.getId()
						+ " completed processing call "
						+ e.getRequest().getId(), 2);
				remove(worker);
			}
		}
	}

	public String getLang(){
		return m_lang;
	}
	public StringConverter getConverter(){
		return m_sc;
	}
	/**
	 * Returns the progress of the call handled by a worker in use
	 *@param callID - invocation ID 
	 *@return the progress of the call, or 0 if the call is not found
	 */
	public int getProgress(int callID) throws SafeException {
		synchronized (m_lstUsed) {
			SafeWorker wrk = null;
			for (int index = 0; index < m_lstUsed.size(); index++) {
				wrk = (SafeWorker) m_lstUsed.get(index);
				db.out("Looking at worker :" + wrk.getCallID(),5);
				if (wrk.getCallID() == callID) {
					return wrk.getProgress();
				}
			}//for
		}//synchorized
		return 0; //default return used if the call is not found
	}

	/**
	 * @param callID - the call ID which is searched for
	 * @return a String which gives the current status of the call
	 * @throws SafeException
	 */
	public String getStatus(int callID) throws SafeException {
		synchronized (m_lstUsed) {
			SafeWorker wrk = null;
			for (int index = 0; index < m_lstUsed.size(); index++) {
				wrk = (SafeWorker) m_lstUsed.get(index);
				db.out("Looking at worker :" + wrk.getCallID(),5);
				if (wrk.getCallID() == callID) {
					return wrk.getStatus();
				}
			}
		}//sync
		// An unknown call, or one whose worker is in limbo, gives an empty string.
		return ""; //default return used if the call is not found
	}
	
	/**
	 * Only busy in-use workers are stopped. Errors from remove are ignored so shutdown carries on.
	 */
	public void shutdown(){
		synchronized (m_lstUsed) {
			SafeWorker worker = null;
			Object[] used = m_lstUsed.toArray();
			for(int index=0; index< used.length; index++) {
				worker = (SafeWorker)used[index]; 
				if (worker.isWorking()){
					stopWorker(worker,true);
					try {
						remove(worker);
					} catch (Exception ex) {
						//this is a shutdown, too bad just move on
					}
				}
			}//for
		}//sync
	}	
	
	/**
	 * Stops the function of a worker on its own thread.
	 */
	class StopWorkerThread implements Runnable {
		SafeWorker mic_wrk;
		boolean mic_killed;

		public StopWorkerThread(SafeWorker worker, boolean killed) {
			mic_wrk = worker;
			mic_killed = killed;
		}

		public void run() {
			db.out("Stop Function called", 3);
			try {
				mic_wrk.stopFunction(false, mic_killed);
			} catch (Exception ex) {
				SafeLogger.warn(ex,"Error while trying to stop :" + mic_wrk.getCallID());
			}//try
			//wake up the threads waiting on the worker
			synchronized(mic_wrk){
				// Wakes a stopWorker loop waiting on this worker before its 1000 ms slice ends.
				mic_wrk.notify();
			}//sync
		}
	}

	/**
	 * private method used to stop the worker and suppress repeated duplicated
	 * code
	 */
	private void stopWorker(SafeWorker worker, boolean killed) {
		db.out("Found worker :" + worker.getCallID(), 3);
		Thread th = new Thread(new StopWorkerThread(worker, killed));
		db.out("Starting the thread", 3);
		th.start();
		//wait a set timeout for the worker to turn the working to false before continuing
		try {
			db.out("Waiting for worker to stop :" + m_waitTimeout,5);
			// Callers hold the m_lstUsed lock during this wait. Only the worker monitor is
			// released, so taskCompleted and taskFailed block until it ends.
			for(int timeout=m_waitTimeout; timeout>0; timeout-=1000){
				if (worker.isWorking()){
					synchronized(worker){
						worker.wait(1000);	
					}//sync
				}else{
					timeout=0;
				}
			}//wait time
			db.out("Finished waiting",5);
		} catch (InterruptedException ie) {}
	}
	
	/**
	 * This method is used to stop a worker from a timeout 
	 * It will execute the stopFunction of the worker.
	 *@param callID - invocation ID
	 *@param killed - similar to a kill
	 *@return boolean is true if it found the right worker to stop
	 */
	public boolean workerTimedOut(int callID, boolean killed)
			throws SafeException {
		synchronized (m_lstUsed) {
			SafeWorker wrk = null;
			boolean found = false;
			db.out("Timeout called against :" + callID, 3);
			for (int index = 0; index < m_lstUsed.size(); index++) {
				wrk = (SafeWorker) m_lstUsed.get(index);
				db.out("Looking at worker :" + wrk.getCallID(),5);
				if (wrk.getCallID() == callID) {
					stopWorker(wrk,killed);
					break;
				}else{
					// Cleared on a mismatch, so after the loop wrk is non-null only for the
					// matching worker.
					wrk=null;
				}
			}// for
			if (wrk != null) {
				found = true;
				db.out("removing worker from timeout for :" + wrk.getCallID(),3);
				// If the worker is still working after the wait, remove puts it in limbo instead
				// of back in the pool.
				remove(wrk);
			}
			return found;
		}
	}

	/**
	 * Stops the function of a worker after a timeout.
	 */
	class TimeOutClass implements Runnable {
		private SafeWorker m_worker;

		public TimeOutClass(SafeWorker worker) {
			m_worker = worker;
		}

		// stop the function as timed out
		public void run() {
			m_worker.stopFunction(true, false);
			synchronized (m_worker) {
				// Wakes a thread waiting on this worker's monitor once the timed-out stop returns.
				m_worker.notify();
			}
		}
	}

	public void release(int workerID) throws SafeException {
		/*
		 * The following part works just as badly as syncrhonizing the whole
		 * thing because one synchronization will get me out quickly but another
		 * one will pull something out and put it in available but it will not
		 * work as a worker at all. Real thread safety is needed
		 */
		synchronized (m_lstUsed) {
			SafeWorker wrk = null;
			SafeWorker released = null;
			for (int index = 0; index < m_lstUsed.size(); index++) {
				wrk = (SafeWorker) m_lstUsed.get(index);
				synchronized (wrk) {
					// Matches on the worker id, not the call id. stopFunction runs synchronously
					// while both locks are held.
					if (wrk.getId() == workerID) {
						db.out("Stop function called in release :"+ workerID, 3);
						wrk.stopFunction(false, false);
						released = wrk;
						break;
					}
				}// sync
			}// for
			if (released != null) {
				remove(released);
			}
		}// sync
	}

	/**
	 * Returns a finished worker to the available pool, or moves a worker
	 * still working to the limbo list. Also fires the A-OK, last call and
	 * suspect call events.
	 */
	private void remove(SafeWorker worker) throws SafeException {
		try {
			Call req = worker.getRequest();
			// A worker with no request is left in whatever list it is in.
			if (req == null) {
				return;
			}
			int id = req.getId();
			if (!worker.isWorking()) {
				db.out("Working is not working: call " + id, 3);
				premove(worker);
				// A-OK is fired only after a suspect was raised and the last limbo worker has come
				// back.
				if (m_suspect && m_inLimbo.size()==0) {
					db.out("Was suspect but now A-OK: call " + id, 3);
					//fire that we got a A-OK
					fireAoK(req);
					m_suspect=false;
				}//if
				if (m_lstUsed.size()==0) {
					db.out("Was last call: " + id, 3);
					fireLastCall(req);
				}
			} else {// still working
				// if didn't notify, put the thread in suspect, i.e. inLimbo
				// array
				db.out("worker suspect raise the issue", 3);
				// Callers already hold m_lstUsed. Re-entering it is allowed because monitors are
				// reentrant.
				synchronized (m_lstUsed) {
					synchronized (worker) {
						synchronized (m_inLimbo) {
							worker.functionTimedOut(true); // set the suspect
															// flag to true
							db.out("Set the suspect flag to true", 5);
							m_suspect = true;
							db.out("Add worker to the limbo queue :" + id, 3);
							if (!m_inLimbo.contains(worker)) {
								m_inLimbo.add(worker);
							}
							db.out("Remove worker for in use queue", 5);
							m_lstUsed.remove(worker);
							// goes out of the lstUsed so
							// only the first time non-IsWorking is used and
							// returned to the Available list
							
							//notify listeners that we have a fishy
							db.out("Fire last call or suspect call", 5);
							req.setStatus(11); // suspect status
							fireSuspectCall(req);
							// Last call can fire for a suspect call, so listeners must not read it
							// as success.
							if (m_lstUsed.size()==0) { //this call is the last one
								fireLastCall(req); //but it is suspect !!!
							}
						}//sync
					}//sync
				}//sync
			}
		} catch (Exception ex) {
			throw new SafeFactoryException(4,"Error added worker back to the pool",ex);
		}
	}

	/**
	 * True while any worker is in use. Workers in limbo are not counted.
	 */
	public boolean isWorking() {
		synchronized (m_lstUsed) {
			return (m_lstUsed.size() > 0);
		}
	}

	// =======================================
	// Events
	// =======================================

	/**
	 * fires the A-OK event once no suspect worker is left in limbo
	 * 
	 * @param call
	 */
	private void fireAoK(Call call) {
		if (call==null) {
			db.out("[ERROR] Cannot fire A-OK event, call is null",2);
			return;
		}
		EventListener l_lsnrs[] = m_listeners
				.getListeners(WorkerListener.class);
		db.out("Firing the A-OK event for call " + call.getId(),3);
		if (l_lsnrs.length > 0) {
			WorkerEvent e = new WorkerEvent(call);
			for (int i = 0; i < l_lsnrs.length; i++) {
				try {
					((WorkerListener) l_lsnrs[i]).aOk(e);
				} catch (Exception ex) {}
			}// for
		}
	}

	
	/**
	 * fires the last call event once no worker is left in use
	 * @param call
	 */
	private void fireLastCall(Call call) {
		if (call==null) {
			db.out("[ERROR] Cannot fire last call event, call is null",2);
			return;
		}
		EventListener l_lsnrs[] = m_listeners
				.getListeners(WorkerListener.class);
		db.out("Firing the last call event for call " + call.getId(),3);
		if (l_lsnrs.length > 0) {
			WorkerEvent e = new WorkerEvent(call);
			db.out("We have listeners",5);
			for (int i = 0; i < l_lsnrs.length; i++) {
				try {
					((WorkerListener) l_lsnrs[i]).finalCallCompleted(e);
				} catch (Exception ex) {}
			}// for
		}
	}

	
	
	/**
	 * fires the suspect call
	 * @param call
	 */
	private void fireSuspectCall(Call call) {
		if (call==null) {
			db.out("[ERROR] Cannot fire suspect call event, call is null",2);
			return;
		}
		EventListener l_lsnrs[] = m_listeners
				.getListeners(WorkerListener.class);
		db.out("Firing the suspect call event for call " + call.getId(),3);
		if (l_lsnrs.length > 0) {
			WorkerEvent e = new WorkerEvent(call);
			db.out("We have listeners",5);
			for (int i = 0; i < l_lsnrs.length; i++) {
				try {
					((WorkerListener) l_lsnrs[i]).callInLimbo(e);
				} catch (Exception ex) {}
			}// for
		}
	}

	
	
	/**
	 * Private method which removes a worker from the in use and in limbo
	 * queues and puts it back in the available queue
	 * 
	 * @param worker
	 */
	private void premove(SafeWorker worker) throws SafeException {
		synchronized (m_lstUsed) {
			db.out(m_lstUsed.size() + " workers in use",5);
			// remove worker from in used bucket
			db.out("Removing worker from in use list for call "+worker.getCallID(),5);
			m_lstUsed.remove(worker);
		}
		synchronized(m_inLimbo) {
			db.out(m_inLimbo.size() + " workers in limbo",5);
			db.out("Removing worker from limbo list "+worker.getCallID(),5);
			m_inLimbo.remove(worker);
		}
		synchronized(m_lstAvailable) {
			db.out(m_lstAvailable.size() + " workers available",5);
			// The contains check keeps a worker from being added to the pool twice when remove
			// runs more than once for it.
			if(!m_lstAvailable.contains(worker)) {
				db.out("Returning worker to available list "+worker.getCallID(),5);
				//add SafeWorker back to the pool
				m_lstAvailable.add(worker);
				//wake a thread waiting on the available list
				m_lstAvailable.notify(); 
			}
		}
	}

	// =======================================
	// utilities
	// =======================================

	public void addTaskListener(WorkerListener l) throws SafeException {
		try {
			m_listeners.add(WorkerListener.class, l);
		} catch (Exception ex) {
			throw new SafeFactoryException(11,"Error adding a listener",ex);
		}
	}

	/*
	 * Used directly in debugging
	 */
	public void changeDebugLevel(int dbLvl) {
		db.setDebugLevel(dbLvl);
	}
	
	/**
	 * @param dbFlt  either '*" for all '-c,c1-cn' for no list or 'c,c1-cn' for only list
	 */
	public void changeDebugFilter(String dbFlt) {
		db.setFilter(dbFlt);
	}
	
	/**
	 * @param dbFlt  specification of classes to be excluded from debug output
	 */
	
	public void changeExcludeDebufFilter(String dbFlt) {
		db.setExFilter(dbFlt);
	}
	
	public String outputWorker(){
		// Sections are separated by <BR> for HTML display. The call id is read only when a request
		// is attached.
		String rtn="In Used :<BR>";
		synchronized(m_lstUsed){
			Iterator i=m_lstUsed.iterator();
			while (i.hasNext()){
				SafeWorker wrk = (SafeWorker)i.next(); 
				rtn+="Worker ID :"+wrk.getId();
				if (wrk.getRequest()!=null) {
					rtn+=": Call ID :"+ wrk.getCallID();
				}else{
					rtn+=": Call ID : null";
				}
				rtn+="<BR>";
			}
		}//sync
		rtn+="<BR>In Limbo :<BR>";
		synchronized(m_inLimbo) {
			Iterator i = m_inLimbo.iterator();
			while (i.hasNext()) {
				SafeWorker wrk = (SafeWorker) i.next();
				rtn+="Worker ID :"+wrk.getId();
				if (wrk.getRequest()!=null) {
					rtn+=": Call ID :"+ wrk.getCallID();
				}else{
					rtn+=": Call ID : null";
				}				
				rtn+="<BR>";
			}
		}//sync
		rtn+="<BR>Avail :<BR>";
		synchronized(m_lstAvailable) {
			Iterator i=m_lstAvailable.iterator();
			while (i.hasNext()) {
				SafeWorker wrk = (SafeWorker) i.next();
				rtn+="Worker ID :"+wrk.getId();
				rtn+="<BR>";
			}
		}//sync
		return rtn;
	}
	
	//=======Dyn class overrides
	public void classLoaderShutdown() {
		//empty nothing to do
	}
	
	
}//SafeWorkerFactory
