/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanlaria.safe.utils;

public class SafeSystemSupport {
}
