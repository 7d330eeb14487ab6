package com.lanlaria.safe.api.utils;

import java.io.Writer;
import java.util.Vector;

/**
* <p>
* <code>Debug</code>: ouput class<br>
* <br>
* Thi class outputs any given string or exception towards
* <br>
* any kind of writer.
* <br>
* Any implementaion of this class should make sure that every
* <br>
* string pushed into the output is outputted atomically to avoid
* <br>
* dirty output
*	<br><br>
* @see          Writer
* @see          Vector
* @see         	com.lanlaria.utils.Debug
*/
public class Debug extends com.lanlaria.utils.Debug
{


   /**
   * Default constructor
   * 
   */
   public Debug(){}


	/**
   * Constructor initilize logger with the given writer<br>
   *  and the Class obj that will be caught in any output<br>
   * @param cls as Class
   * @param wr Vector containing the Writers for log output
   */
   public Debug(Class cls,Vector wr)
	{
		// Every constructor hands its arguments straight to com.lanlaria.utils.Debug.
		// SafeDebug.getDebug builds instances through this Vector form, passing its static writer
		// pool.
		super(cls,wr);		
   }
   
    
   /**
	* Constructor initilize logger with the given writer<br>
	*  and the Class obj that will be caught in any output<br>
	* @param cls as Class
	* @param wr Writer for log output
	*/
   public Debug(Class cls,Writer wr)
	{
      // This single-Writer form leaves SafeDebug's shared pool untouched, unlike
      // SafeDebug.getDebug(Class, Writer), which replaces it.
      super(cls,wr);		
   }
   
   
   /**
	* Constructor initilize logger<br>
   * by using the given debug object to get writer and default settings<br>
	*  Class obj that will be caught in any output<br>
	* @param cls as Class
	* @param db the debug object to take default values from
	*/
	public Debug(Class cls,Debug db)		
	{
      // db only serves as the source of writers and default settings; cls still names the class
      // shown in this instance's output.
      super(cls,db);
   }	
		
	/** 
   * Returns the debug level
   * @return the current debuglevel as int
   */	
	public int getDebugLevel(){ return super.getDebugLevel(); }

	/** 
   * Sets a new debuglevel
   * @param debugLevel as int
   */	
	public void setDebugLevel(int debugLevel){ super.setDebugLevel(debugLevel);	}

	/**
	* Indicates if outout will contain the logtime
   * @param displayDate as boolean
   */	
	public void setDisplayDate(boolean displayDate)	{	super.setDisplayDate(displayDate); }
	
	/**
	* Setup a new filter
	* Every message that does not match the set filter will be ignored<br>
	* @param filter message filter for debug output
   */	
	public void setFilter(String filter){ super.setFilter(filter); }

	/**
	* Setup a new filter to be excluded from output
	* Every message that does matches the set filter will be ignored<br>
	* @param excludeFilter message filter to exclude from the debug output
   */	
	public void setExFilter	(String excludeFilter) { super.setExFilter(excludeFilter); }


	// Output Functions
	/**
   * Outputs a given Exception towards the Writer<br>
   * the output should be and will be ignored depending on the current level
   * @param ex Exception the exception to be output
   * @param level int the static debuglevel of this output
   */
   public void out(Exception ex,int level){ super.out(ex,level); }

		/**
   * Outputs a Message to the writer<br>
   * the output should be and will be ignored depending on the current level
   * @param msg String the message to be output
   * @param level int the static debuglevel of this output
   */
   public void out(String msg,int level){ super.out(msg,level); }


}
