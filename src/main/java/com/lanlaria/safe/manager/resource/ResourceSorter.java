package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.objects.Resource;

import java.util.Comparator;

/**
 * This class is the sorter class for resources
 */
public class ResourceSorter implements Comparator {

	//
	// CLASS CONSTANTS
	//

	/** The string which hold the internal version of this file */
	private static final String INTERNALVERSION = "1.0";

	//
	// PUBLIC METHODS
	//

	/**
	 * Compares two resources by their timeout-in values.
	 * 
	 * @param obj1
	 *            one of the objects to compare
	 * @param obj2
	 *            the other object to compare
	 */
	@Override
	public int compare(Object obj1, Object obj2) {
		try {
			Long req1 = new Long(((Resource) obj1).getTimeoutin());
			Long req2 = new Long(((Resource) obj2).getTimeoutin());
			return req1.compareTo(req2);
		} catch (Exception e) {
			return 0;
		}
	}

} // end of ResourceSorter
