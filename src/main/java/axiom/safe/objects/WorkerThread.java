package axiom.safe.objects;

import com.lanlaria.safe.manager.SafeWorker;

/**
 * Is a helper WorkerThread    
 */
public class WorkerThread
      extends Thread
{
/** Class Version */   
      private static final String INTERNALVERSION = "1.0";

/** Worker ID */
   private int workerID;

/**
 * Creats a new WorkerThread
 * @param worker is the managed immediate worker 
 */
   public WorkerThread(SafeWorker worker)
   {
      // The worker is passed to Thread as the Runnable this thread executes.
      super(worker);
      // The ID is copied once, so a later change to the worker's ID is not reflected here.
      workerID = worker.getId();
   }

/**
 * Gets allocated worker ID
 * @return id of worker
 */
   public int getWorkerID()
   { return workerID; } 
}
