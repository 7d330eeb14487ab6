/*
 * Registers a fixed set of converters in a given StringConverter: the boxed primitives, String and
 * java.util.Date. The StringConverter(true) constructor calls go on the new instance.
 */
package com.lanlaria.utils.conv;

import com.lanlaria.utils.conv.converters.ConvBoolean;
import com.lanlaria.utils.conv.converters.ConvByte;
import com.lanlaria.utils.conv.converters.ConvDate;
import com.lanlaria.utils.conv.converters.ConvDouble;
import com.lanlaria.utils.conv.converters.ConvInteger;
import com.lanlaria.utils.conv.converters.ConvLong;
import com.lanlaria.utils.conv.converters.ConvShort;
import com.lanlaria.utils.conv.converters.ConvString;

/**
 * <p>Title: PrePopulate</p>
 *
 * <p>Description: Used to initialise the StringConverter instances</p>
 */

public class PrePopulate {

  public PrePopulate() {
  }

  /**
   * Each setConverter call replaces any converter already stored under the same key, so calling go
   * after custom registrations overwrites those nine entries.
   */
  public static void go(StringConverter strConv ) {

    strConv.setConverter("java.lang.Boolean", ConvBoolean.INSTANCE);
    strConv.setConverter("java.lang.Byte", ConvByte.INSTANCE);
    strConv.setConverter("java.lang.Short", ConvShort.INSTANCE);
    strConv.setConverter("java.lang.Integer", ConvInteger.INSTANCE);
    strConv.setConverter("java.lang.Long", ConvLong.INSTANCE);
    strConv.setConverter("java.lang.String", ConvString.INSTANCE);
    strConv.setConverter("java.lang.Double", ConvDouble.INSTANCE);
    // Float values are parsed by ConvDouble and come back as Double.
    strConv.setConverter("java.lang.Float", ConvDouble.INSTANCE);
    // Each call builds its own ConvDate, and that one formatter is shared by every user of this
    // registry.
    strConv.setConverter("java.util.Date", new ConvDate("dd/MM/yyyy"));

  }

}
