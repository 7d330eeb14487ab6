package com.lanlaria.safe.values;

import java.io.Serializable;

/**
 * An isolated process as the client API names it; it has no XML form of its own.
 */
public class APIIsolatedProcess implements Serializable
{
}
