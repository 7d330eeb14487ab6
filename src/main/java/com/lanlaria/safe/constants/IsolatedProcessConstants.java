package com.lanlaria.safe.constants;

/**
 * Constants that are used to indicate the internal status of an isolated call.
 * 
 *
 */
public class IsolatedProcessConstants 
{

	
	/**
	 * Some of these names, such as ACCEPTING and SUSPECT, also appear as int constants in
	 * ProcessStatus. The string and int forms are not interchangeable.
	 */
	public static final String ACCEPTING = "Accepting";
	public static final String SUSPECT = "Suspect";
	public static final String INACTIVE = "Inactive";
	public static final String DIED = "Died";
	public static final String ROUGE = "Rouge";
	public static final String STARTMARKER = "###SAFEDATASTART###";
	public static final String ENDMARKER = "###SAFEDATAEND###";
	
	
		
	/**
	 * This is a constants holder class.
	 */
	IsolatedProcessConstants() {}
	
}
