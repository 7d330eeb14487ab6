/*
 * Runs a console demo that builds a StringConverter registry and parses each type and text pair in
 * a fixed table, printing the result's class and value or the ParseException message.
 * makeConverter must run before the loop, since parse only finds converters registered by then.
 * Each pair goes through parse with an N64 suffix, so the text is Base64-encoded there and decoded
 * again inside the chosen converter before it is parsed.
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

import java.text.ParseException;

public class Example {

  private Example() {
    super();
  }

  /**
   * Pairs of registered type name and input text. Some rows fail on purpose: java.lang.NoFoo has
   * no converter, "99999999999999999" is outside the Integer range but fits a Long, "128" is one
   * above the largest Byte, and "45/98/2001" is rejected by the non-lenient date pattern.
   */
  private final static String[][] EXAMPLES = {
      {"java.lang.NoFoo",       "foobar"},
      {"java.lang.Boolean",     "true"},
      {"java.lang.Boolean",     "0"},
      {"java.lang.Boolean",     "yes"},
      {"java.lang.Boolean",     "Nyet comrade!"},
      {"java.lang.Integer",     "     8656"},
      {"java.lang.Integer",     "-98"},
      {"java.lang.Integer",     "123     "},
      {"java.lang.Integer",     "forty-two"},
      {"java.lang.Integer",     "99999999999999999"},
      {"java.lang.Long",        "99999999999999999"},
      {"java.lang.Short",       "12345"},
      {"java.lang.Byte",        "127"},
      {"java.lang.Byte",        "128"},
      {"java.lang.String",      "hello, world!"},
      {"java.lang.Double",      "1.0"},
      {"java.lang.Double",      "-6786724.68"},
      {"java.lang.Double",      "1e4"},
      {"java.lang.Double",      "7.0-9.1"},
      {"java.lang.Double",      ""},
      {"java.lang.Float",       "5.1"},
      {"java.lang.Float",       "5.1f"},
      {"java.lang.Float",       "5.1f   "},
      {"java.lang.Float",       "0f"},
      {"java.lang.Float",       "2e-2f"},
      {"java.lang.Date",        "23/02/2001"},
      {"java.lang.Date",        "     23/02/2001"},
      {"java.lang.Date",        "3/2/2001"},
      {"java.lang.Date",        "23.02.2001"},
      {"java.lang.Date",        "01/01/1234"},
      {"java.lang.Date",        "1/6/2000"},
      {"java.lang.Date",        "45/98/2001"},
      {"java.lang.Date",        "2001-02-06"},
      {"java.lang.Date",        "23/02/2001 10:30"}
  };

  public static void main(String[] args) {
    StringConverter strConv = makeConverter();
    System.out.println("----------");
    for (int i=0; i<EXAMPLES.length; i++) {
      // The printed type lacks the N64 suffix, but an unregistered type's error message shows it,
      // for example "No converter registered for type: java.lang.NoFooN64!".
      System.out.println("Parsing '"+EXAMPLES[i][1]+"' as '"+EXAMPLES[i][0]+"'...");
      Object obj = null;
      try {
        // No value in the table is null, so parse never takes its null shortcut here and obj is
        // set whenever no exception is thrown. The values are plain text, hence the N64 suffix.
        obj = strConv.parse(EXAMPLES[i][0] + "N64", EXAMPLES[i][1]);
        System.out.print("returned: ");
        // The class printed is the converter's result type, not the table's type name, so Float
        // rows print java.lang.Double.
        System.out.print(obj.getClass().getName());
        System.out.print(": ");
        System.out.println(obj.toString());
      } catch (ParseException e) {
        System.out.println("NOT CONVERTABLE: "+e.getMessage());
      }
      System.out.println("----------");
    }
    System.out.println("Done.");

  }

  private static StringConverter makeConverter() {
    StringConverter strConv = new StringConverter();
    strConv.setConverter("java.lang.Boolean", ConvBoolean.INSTANCE);
    strConv.setConverter("java.lang.Byte", ConvByte.INSTANCE);
    strConv.setConverter("java.lang.Short", ConvShort.INSTANCE);
    strConv.setConverter("java.lang.Integer", ConvInteger.INSTANCE);
    strConv.setConverter("java.lang.Long", ConvLong.INSTANCE);
    strConv.setConverter("java.lang.String", ConvString.INSTANCE);
    strConv.setConverter("java.lang.Double", ConvDouble.INSTANCE);
    // Float is served by ConvDouble, so "5.1" under java.lang.Float comes back as a Double.
    strConv.setConverter("java.lang.Float", ConvDouble.INSTANCE);
    // The demo registers dates under java.lang.Date, so the table's Date rows look up that key,
    // unlike PrePopulate which uses java.util.Date.
    strConv.setConverter("java.lang.Date", new ConvDate("dd/MM/yyyy"));
    return strConv;
  }

}
