package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.objects.ProcessObject;

import java.util.Comparator;

/**
 * Class created to sort a list of ProcessObject by their lastPinged value.
 * The one with the lowest pinged value will be over the list of the others.
 */
class ProcessSorter implements Comparator {
    
    private final static String INTERNALVERSION = "1.0";

    /**
     * default constructor
     */
    public ProcessSorter() {
    }

    /**
     * When comparing two ProcessObject used a getLastedPinged value to determine the major of them.
     * if the object being compared is rogue it will have the lowest value.
     * @param o1 An ProcessObject 
     * @param o2 An ProcessObject
     * @return an int, 1: if only the second ProcessObject is rogue, or neither or both are and it was pinged before the first one, -1: in the same cases with the two swapped, 0 otherwise
     */
    public int compare(Object o1, Object o2) {
        //o1 and o2 are inversed at the check time
        try{
            //Just in case somebody has added
            //other Objects to the ProcessList being sent to compare
            ProcessObject p1 = (ProcessObject)o2;
            // The arguments are swapped, which gives ascending last ping. With o1 pinged at 1000
            // and o2 at 2000 the result is -1, so the oldest comes first.
            ProcessObject p2 = (ProcessObject)o1;

            // When exactly one of them is rogue, the rogue one sorts ahead of the other.
            if(p1.isRogue() != p2.isRogue())
                return p1.isRogue() ? 1 : -1;
            
            if(p1.getLastedPinged() > p2.getLastedPinged())
                return -1;

            if(p1.getLastedPinged() < p2.getLastedPinged())
                return 1;

            return 0;
        }catch(Exception ex) {
            // A non-ProcessObject, or any other failure, counts as equal.
            return 0;
        }
    }
}
