package axiom.safe.utils;

/**
 * Adds no members; all behaviour comes from the superclass.
 */
public class Logger extends com.lanlaria.safe.utils.Logger
{


/**
 * We extend on com.lanlaria.safe.utils.Logger
 * here
 */ 

}
