/*
 * Thread that runs a SafeWorker in a given thread group and remembers that worker's id, read once
 * at construction.
 */
package com.lanlaria.safe.objects;

import com.lanlaria.safe.manager.SafeWorker;

public class WorkerThread extends Thread {
	
	private static final String INTERNALVERSION = "1.0"; 

	private int workerID;
	
	public WorkerThread(ThreadGroup tg, SafeWorker worker) {
		super(tg, worker);
		this.workerID = worker.getId();
	}
	
	public int getWorkerID() {
		return this.workerID;
	}
}
