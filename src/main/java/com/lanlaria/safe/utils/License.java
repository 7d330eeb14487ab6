package com.lanlaria.safe.utils;

/**
 * Interface for all product licensing checks.
 *
 */

public interface License
{
   boolean isLicensed();

   /**
    * This takes no argument, so each implementation decides which feature it reports.
    */
   boolean hasFeature();

}
