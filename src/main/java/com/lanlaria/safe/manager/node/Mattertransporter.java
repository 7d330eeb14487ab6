/*
 * Converts a DBProcessObject to one space-separated line and back. deMaterialize writes sixteen
 * fields in a fixed order: id, name, command, five integer sizes and types, seven flags, and the
 * class to execute. The text fields are URL-encoded, so a space inside them becomes "+" and cannot
 * split the line. reMaterialize reads the same positions back, so any change to the order must be
 * made in both methods.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.utils.StrUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Mattertransporter converts DBProcessObjects to and from a space separated string.
 * @version	    1.0
 */
public class Mattertransporter
	{
	private static final String INTERNALVERSION	= "1.0";
	
	//Mattertransporter cannot be instantiated
	private Mattertransporter()
		{
		}
		
    /**
     * Adds the version of this class to the given properties
     */
    public void getVersion(Properties version)
    {
        version.setProperty(this.getClass().getPackage().getName() + "." + 
                this.getClass().getName(), INTERNALVERSION);
    }
		
	public static String deMaterialize(DBProcessObject po)
		{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append(String.valueOf(po.getprocessID()));
		sbuf.append(" ");
		sbuf.append(URLEncoder.encode(po.getName()));
		sbuf.append(" ");
		sbuf.append(URLEncoder.encode(po.getCommand()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.getProcessType()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.getProcessLocation()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.getFactorySize()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.getClusterSize()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.getMaxSize()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isActive()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isAccepting()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isKilled()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isRogue()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isSuspect()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isStartup()));
		sbuf.append(" ");
		sbuf.append(String.valueOf(po.isShutdown()));
		sbuf.append(" ");
		// With no class to execute, the line ends in the separator alone, leaving an empty last
		// field; reMaterialize then leaves the class unset.
		if(po.getClassToExecute() != null)
			{
			sbuf.append(URLEncoder.encode(po.getClassToExecute()));
			}
			
		return sbuf.toString();
		}
		
		/**
		 * Returns null on any parse failure, such as fewer than fifteen fields or a non-numeric
		 * size. A flag is true only for the exact text "true"; anything else reads as false.
		 */
		public static DBProcessObject reMaterialize(String encoded)
			{
			try
				{
				String[] temp = StrUtils.split(encoded, " ", true);
				DBProcessObject po = new DBProcessObject(Integer.parseInt(temp[0]), URLDecoder.decode(temp[1]));
				po.setCommand(URLDecoder.decode(temp[2]));
				po.setProcessType(Integer.parseInt(temp[3]));
				po.setProcessLocation(Integer.parseInt(temp[4]));
				po.setFactorySize(Integer.parseInt(temp[5]));
				po.setClusterSize(Integer.parseInt(temp[6]));
				po.setMaxSize(Integer.parseInt(temp[7]));
				po.setActive(temp[8].equals("true"));
				po.setAccepting(temp[9].equals("true"));
				po.setKilled(temp[10].equals("true"));
				po.setRogue(temp[11].equals("true"));
				po.setSuspect(temp[12].equals("true"));
				po.setStartup(temp[13].equals("true"));
				po.setShutdown(temp[14].equals("true"));
				// The sixteenth field is optional, so both a missing and an empty last field are
				// accepted.
				if(temp.length > 15 && temp[15].length() > 0)
					{
					po.setClassToExecute(URLDecoder.decode(temp[15]));
					}
				
				return po;
				}
			catch(Exception ex)
				{
				return null;
				}
			}
			
	}
