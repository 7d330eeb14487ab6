package com.lanlaria.safe.utils;

/**
 * This class extends the api version of the class for backwards compatible with 
 * code referencing the com.lanlaria.safe.utils package
 *
 */
public class Logger extends com.lanlaria.safe.api.utils.Logger
{
	
}
