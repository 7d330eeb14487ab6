package com.lanlaria.safe.manager;

import java.security.AccessControlException;
import java.security.Permission;

public class SafeSecurityManager extends SecurityManager{

	
	/**
	 * True when the current thread is outside the SafeWorkers group tree.
	 */
	private boolean accessOK(){
		return (!checkThreadGroup(Thread.currentThread().getThreadGroup()));
	}
	
	// true if the group or one of its ancestors is the "SafeWorkers" group
	private boolean checkThreadGroup(ThreadGroup tg){
		try{
			tg.getParent();

			if(tg.getParent() == null || tg.getName().equals("SafeWorkers")){
				return(tg.getName().equals("SafeWorkers"));
			}
			return(checkThreadGroup(tg.getParent()));
		}
		catch(AccessControlException ace){
			return(false);
		}		
	}
	
    /**
     * Empty bodies let every other permission and access check pass, so checkExit and the
     * refusal to let SafeWorkers threads replace this manager are the only restrictions enforced.
     */
    public void checkPermission(Permission perm){        	
    	if(perm instanceof RuntimePermission && "setSecurityManager".equals(perm.getName()) && !accessOK()){
    		throw new SecurityException("Safe Workers cannot replace the security manager");
    	}
    }
    
    public void checkPermission(Permission perm, Object obj){
    }

    public void checkAccess(Thread thread){
    }
    
    public void checkAccess(ThreadGroup threadGroup){
    }
    
    // the reserved exit code is always allowed; other exits are refused for SafeWorkers threads
    public void checkExit(int exitValue){
    	if(exitValue != 123321123 && !accessOK()){
    		throw new SecurityException("Safe Workers cannot exit the JVM");
    	}
    }

}
